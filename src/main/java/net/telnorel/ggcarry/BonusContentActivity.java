/*
 * Shows one bonus item's page in a WebView under a header with its title and link, and reports the
 * item to the server as opened. onCreate reads the id, title and link extras, loads the link
 * through loadPage and starts MarkReadTask with the cached token and the id. After each page
 * finishes, BonusWebViewClient injects the functions startBet and registerNow, which call JsBridge
 * through the name "native". The bridge then sets RESULT_OK with a "return" extra and finishes,
 * handing the choice back to the activity that started this one.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class BonusContentActivity extends AppCompatActivity {

    WebView webView;
    TextView titleView;
    TextView linkView;
    ImageView closeButton;
    ImageView previousButton;
    ImageView nextButton;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_content);

        // Assign String with bundle data
        String title = "";
        String link = "";
        String id = "";

        if (getIntent().getExtras() != null) {
            // Each missing extra falls back to "", so setText and loadUrl never receive null from
            // these values.
            title = (getIntent().getExtras().getString("title")==null)?"":getIntent().getExtras().getString("title");
            link = (getIntent().getExtras().getString("link")==null)?"":getIntent().getExtras().getString("link");
            id = (getIntent().getExtras().getString("id")==null)?"":getIntent().getExtras().getString("id");
        }

        // Created once and shared by every page load; BonusWebViewClient shows it when a page
        // starts and dismisses it when the page finishes.
        progressDialog = new ProgressDialog(this, R.style.progressDialog);
        titleView = (TextView) findViewById(R.id.bonusContent_textView_title);
        linkView = (TextView) findViewById(R.id.bonusContent_textView_link);
        closeButton = (ImageView) findViewById(R.id.bonusContent_imageView_close);
        previousButton = (ImageView) findViewById(R.id.bonusContent_imageView_pre);
        nextButton = (ImageView) findViewById(R.id.bonusContent_imageView_next);
        webView = (WebView) findViewById(R.id.bonusContent_webView);

        titleView.setText(title);
        linkView.setText(link);
        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Load webUrl page
        loadPage(link);

        // Call api with the cached token and the bonus id
        String token = AppUtils.readCache(BonusContentActivity.this);
        // MarkReadTask expects the token first and the item id second.
        String[] params = {token, id};
        new MarkReadTask(BonusContentActivity.this).execute(params);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go back
                if (webView.canGoBack()) {
                    // goBack and goForward walk the WebView's own history, which holds every link
                    // followed in this view because shouldOverrideUrlLoading keeps navigation
                    // inside it.
                    webView.goBack();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go forward
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage(String link) {
        // The view stays hidden until onPageFinished makes it visible, so a half-rendered page
        // never shows over the transparent background.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressDialog.show();
                if (newProgress == 100) {
                    progressDialog.dismiss();
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new BonusWebViewClient());
        WebSettings webSettings=webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // Exposes JsBridge to page scripts as the global object native; only its methods marked
        // @JavascriptInterface can be called from JavaScript.
        webView.addJavascriptInterface(new JsBridge(), "native");
        webView.loadUrl(link);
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
     * Reports the opened item in the background through ApiClient.markNewsRead and keeps the
     * response fields on the task. The returned "ok" means only that the reply parsed as JSON; any
     * exception returns null.
     */
    @SuppressLint("StaticFieldLeak")
    private class MarkReadTask extends AsyncTask<String, Void, String> {

        private final Context context;
        String status = "";
        String errorId = "";
        String errorCode = "";
        String errorMessage = "";
        String data = "";

        MarkReadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String[] params) {
            return requestContent(params);
        }

        protected String requestContent(String[] params) {
            String result = null;
            String jsonString = ApiClient.markNewsRead(params);

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if(!jsonObject.isNull("status")) status = jsonObject.getString("status");
                if(!jsonObject.isNull("err_id")) errorId = jsonObject.getString("err_id");
                if(!jsonObject.isNull("err_code")) errorCode = jsonObject.getString("err_code");
                if(!jsonObject.isNull("err_msg")) errorMessage = jsonObject.getString("err_msg");
                if(!jsonObject.isNull("data"))  data = jsonObject.getString("data");
                result = "ok";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    private class BonusWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading every link in this same WebView keeps navigation out of an external browser
            // and adds each page to the history used by the previous and next buttons.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page load, so each page gets startBet and registerNow as globals. A
            // page that calls either one reaches JsBridge.responseResult with "bet" or "register".
            String scriptTemplate="javascript:" +
                    "function startBet(){return native.responseResult('bet');} "+
                    "function registerNow(){return native.responseResult('register');} ";
            view.loadUrl(scriptTemplate);

            webView.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }

    }

    private class JsBridge {

        /**
         * Called from page JavaScript on a WebView thread, not the main thread. "bet" always
         * returns RESULT_OK with return=bet and closes the screen. "register" does the same only
         * when readCache yields an empty token and does nothing when a token is cached; any other
         * code is ignored.
         */
        @JavascriptInterface
        public void responseResult(final String reqCode){

            Intent requestIntent = new Intent();

            switch (reqCode) {
                case "register":
                    String token = AppUtils.readCache(BonusContentActivity.this);
                    if("".equals(token)) {
                        requestIntent.putExtra("return", "register");
                        setResult(Activity.RESULT_OK, requestIntent);
                        finish();
                    }
                    break;
                case "bet":
                    requestIntent.putExtra("return", "bet");
                    setResult(Activity.RESULT_OK, requestIntent);
                    finish();
                    break;
                default:
                    break;
            }

        }
    }

}
