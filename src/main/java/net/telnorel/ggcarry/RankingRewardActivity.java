/*
 * Shows the ranking reward page in a WebView. onCreate starts a background task that reads the
 * RankReward URL from the static-page API reply into rewardUrl, then loads it on the UI thread. On
 * each in-page link, the web client re-adds or removes the "native" JavaScript bridge depending on
 * whether the link shares scheme and host with rewardUrl. After each load it injects startBet and
 * registerNow functions that call the bridge, and the bridge either finishes with a "return" extra
 * or, for "register" with cached data, shows a dialog. The fetch task and the page callbacks share
 * one progress dialog.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class RankingRewardActivity extends AppCompatActivity {

    private WebView webView;
    ImageView backImage;
    private ProgressDialog progressDialog;
    /**
     * Written by the fetch task off the UI thread and read by loadPage and isRewardOrigin. It
     * stays "" if the reply has no RankReward.
     */
    String rewardUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_reward);
        progressDialog = new ProgressDialog(this, R.style.progressDialog);
        backImage = (ImageView) findViewById(R.id.rankingReward_imageView_back);
        webView = (WebView) findViewById(R.id.rankingReward_webView);
        // The page stays hidden until onPageFinished makes it visible.
        webView.setVisibility(View.INVISIBLE);
        // A single empty string is the parameter set passed on to ApiClient.fetchStaticPage.
        String[] params={""};
        new RewardFetchTask(this).execute(params);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage(String url) {
        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                progressDialog.show();
                if (progress == 100) {
                    progressDialog.dismiss();
                }
            }
        });

        // A fully transparent colour, so the layout behind the page shows through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        //配置各种附加功能
        webView.setWebChromeClient(new WebChromeClient());
        // This client keeps link navigation inside the WebView and decides per link whether the
        // bridge stays registered.
        webView.setWebViewClient(new RewardWebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        // "native" is the object name the injected startBet and registerNow functions call.
        webView.addJavascriptInterface(new RewardJsBridge(), "native");
        webView.loadUrl(url);
    }

    private boolean isRewardOrigin(String url) {
        if (url == null || rewardUrl == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(rewardUrl);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Does all of its work in doInBackground, posting page loads and toasts back to the UI thread
     * with runOnUiThread.
     */
    private class RewardFetchTask extends AsyncTask<String, Integer, String> {
        private final Context context;

        public RewardFetchTask(Context ctx) {
            context = ctx;
        }

        protected void onPreExecute() {
            progressDialog.show();
        }
        protected String doInBackground(String... params) {
            return fetchRewardData(params);
        }

        /**
         * The finally block dismisses the dialog shown in onPreExecute on every path, including
         * exceptions. The web client shows it again once the page starts loading.
         */
        protected String fetchRewardData(String... params) {
            try {
                String response = ApiClient.fetchStaticPage(params);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = "";
                    String errCode = "";
                    String errId = "";
                    String errMsg = "";
                    String data = "";

                    if (!jObj.isNull("status")) status = jObj.getString("status");
                    if (!jObj.isNull("err_id")) errId = jObj.getString("err_id");
                    if (!jObj.isNull("err_code")) errCode = jObj.getString("err_code");
                    if (!jObj.isNull("err_msg")) errMsg = jObj.getString("err_msg");
                    // The "data" value is read as a string and parsed again as its own JSON object
                    // to reach RankReward.
                    if (!jObj.isNull("data")) {
                        data = jObj.getString("data");
                        JSONObject pageObj = new JSONObject(data);
                        if (!pageObj.isNull("RankReward")) rewardUrl = pageObj.getString("RankReward");
                    }

                    // Only the status "true" loads the page. Any other status shows errMsg in a
                    // toast, which is empty if the reply had none.
                    if ("true".equals(status)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadPage(rewardUrl);
                            }
                        });
                    } else {
                        // errMsg is reassigned above, so it is copied into a final local that the
                        // anonymous Runnable can capture.
                        final String toastMsg = errMsg;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // "ok" means the reply parsed as JSON, even if its status reported an error.
                    return "ok";
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that is missing or not JSON gets the generic API error message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, getResources().getString(R.string.api_error_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } finally {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            return null;
        }
    }


    private class RewardWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressDialog.show();
        }
        // 在WebView中而不是默认浏览器中显示页面
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The bridge stays exposed only on pages with the same scheme and host as rewardUrl.
            // Loading the url here and returning true keeps navigation in this WebView.
            if (isRewardOrigin(url)) {
                view.addJavascriptInterface(new RewardJsBridge(), "native");
            } else {
                view.removeJavascriptInterface("native");
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // Runs after every page load and defines two global functions, each forwarding a fixed
            // string to the bridge, so the page's own buttons can call them.
            view.loadUrl("javascript:" +
                    "function startBet(){return native.responseResult('bet');} " +
                    "function registerNow(){return native.responseResult('register');} ");
            webView.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }
    }

    private class RewardJsBridge {
        @JavascriptInterface
        public void responseResult(final String result){
            Intent intent = new Intent();
            // Any result other than "register" or "bet" does nothing.
            switch (result) {
                case "register":
                    // With no cached value, the screen closes and returns "register" to the
                    // caller. Otherwise a message is shown and its OK button only closes the
                    // dialog. This runs on the WebView's bridge thread, so the dialog is shown
                    // from the UI thread.
                    if ("".equals(AppUtils.readCache(RankingRewardActivity.this))) {
                        // The caller reads the chosen action from the "return" extra.
                        intent.putExtra("return", result);
                        RankingRewardActivity.this.setResult(RESULT_OK, intent);
                        RankingRewardActivity.this.finish();
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(RankingRewardActivity.this, R.style.alertDialog);
                        builder.setTitle(RankingRewardActivity.this.getResources().getString(R.string.message_title));
                        builder.setMessage(RankingRewardActivity.this.getResources().getString(R.string.ranking_reward_message_register));
                        builder.setPositiveButton(RankingRewardActivity.this.getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                builder.create().show();
                            }
                        });
                    }
                    break;
                case "bet":
                    // "bet" always closes the screen and returns the action to the caller,
                    // whatever the cache holds.
                    intent.putExtra("return", result);
                    RankingRewardActivity.this.setResult(RESULT_OK, intent);
                    RankingRewardActivity.this.finish();
                    break;
            }
        }
    }
}
