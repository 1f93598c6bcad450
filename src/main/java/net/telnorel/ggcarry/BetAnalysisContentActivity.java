/*
 * Shows one bet-analysis article: the page at the link passed in the launching intent loads into a
 * WebView, while a background task reports the article id to the server through
 * ApiClient.markNewsRead. onCreate reads the intent extras, wires the back button, sets up and
 * loads the WebView, then starts ContentFetchTask. The task parses the JSON reply into its own
 * string fields on the worker thread. handleResult then reads those fields on the main thread and
 * either does nothing, or shows an error dialog (logging the failed call when status is "false"),
 * or sends the user to the login screen.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class BetAnalysisContentActivity extends AppCompatActivity {
    WebView webView;
    TextView titleView;
    ImageView backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bet_analysis_content);


        // Both default to empty, so the WebView and the request get a non-null URL and id even
        // when the intent has no extras.
        String newsId = "";
        String newsLink = "";
        titleView = (TextView) findViewById(R.id.betAnalysisContent_textView_title);
        if(getIntent().getExtras() != null){
            newsId = getIntent().getExtras().getString("id") == null? "" : getIntent().getExtras().getString("id");
            if(getIntent().getExtras().getString("title") != null) {
                titleView.setText(getIntent().getExtras().getString("title"));
            }
            newsLink = getIntent().getExtras().getString("link") == null? "" : getIntent().getExtras().getString("link");
        }

        backView = (ImageView) findViewById(R.id.betAnalysisContent_imageView_back);
        webView = (WebView) findViewById(R.id.betAnalysisContent_webView);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Runs right after finish so the closing uses the left-in, right-out slide instead
                // of the default transition.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        //configure webview
        configureWebView(newsLink);

        // The order matters: the cached value goes first and the article id second, because the
        // whole array is handed to ApiClient.markNewsRead as its parameters.
        String[] params = new String[]{AppUtils.readCache(BetAnalysisContentActivity.this), newsId};
        new ContentFetchTask(this).execute(params);


    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(String newsLink) {
        // An ARGB value with zero alpha makes the WebView transparent until the page paints, so
        // the layout behind it shows through.
        webView.setBackgroundColor(0x00000000);
        webView.setWebChromeClient(new WebChromeClient());
        // Without this client, links tapped in the page could open outside the app instead of in
        // this view.
        webView.setWebViewClient(new BetAnalysisContentActivity.UrlLoadingClient());
        WebSettings webSettings = webView.getSettings();
        // Needs the SetJavaScriptEnabled lint suppression on the method, since loaded pages may
        // run scripts.
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(newsLink);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics agent sees when this screen is shown
        // and hidden.
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);

    }

    private class UrlLoadingClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            // Loading the URL here and returning true keeps every navigation inside this same
            // WebView.
            v.loadUrl(url);
            return true;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ContentFetchTask extends AsyncTask<String, Void, String> {
        /**
         * These fields carry the parsed reply from doInBackground to onPostExecute; any key that
         * is missing or JSON null leaves its field as the empty string.
         */
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        String data = "";

        private final Context context;

        @Override
        protected void onPreExecute() {
        }

        ContentFetchTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchAndParse(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String fetchAndParse(String... params) {
            // Runs on the worker thread; the network call and the parsing stay off the main
            // thread.
            String response = ApiClient.markNewsRead(params);
            String responseString = null;
            try{
                // A reply that is not valid JSON, or is null, throws here; the catch leaves every
                // field empty and the method returns null.
                JSONObject apiResponse = new JSONObject(response);
                if(!apiResponse.isNull("status"))
                    status = apiResponse.getString("status");

                if(!apiResponse.isNull("err_id"))
                    errId = apiResponse.getString("err_id");

                if(!apiResponse.isNull("err_code"))
                    errCode = apiResponse.getString("err_code");

                if(!apiResponse.isNull("err_msg"))
                    errMsg = apiResponse.getString("err_msg");

                if(!apiResponse.isNull("data"))
                    data = apiResponse.getString("data");

                responseString = "ok";
            }catch (Exception e){
                e.printStackTrace();
            }
            // The result only marks whether parsing succeeded; handleResult ignores it and
            // branches on status instead.
            return responseString;
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            // No dialog is built for an activity that is finishing or being recreated, since it
            // would have no live window to attach to.
            if (isFinishing() || isChangingConfigurations()) return;

            // Example: a reply with status "true" does nothing, status "false" with err_code
            // "710101" forces login, and a reply without status falls to the generic message.
            if("true".equals(status)){
                // nothing to do on success
            }else if("false".equals(status)){
                //InsertApiLog
                String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                new ApiErrorLogDao(BetAnalysisContentActivity.this);
                // Stores the failed request details kept in ApiClient's static fields, together
                // with the device model and a local timestamp in year/month/day 24-hour form.
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, time);
                // error code that sends the user back to login
                if("710101".equals(errCode)){
                    // The button, or cancelling the dialog with back or an outside tap, leads to the
                    // login screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent i = new Intent();
                            i.setClass(context, LoginActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent();
                            i.setClass(context, LoginActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });
                    builder.create().show();
                    // The cache is cleared as soon as the dialog shows, before the user taps
                    // anything, so it is gone whichever way the dialog is left.
                    AppUtils.deleteCache(context);
                }else if(AppUtils.isAllowedCode(errCode)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent i = new Intent();
                            i.setClass(context, LoginActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });
                    builder.create().show();
                    AppUtils.deleteCache(BetAnalysisContentActivity.this);
                }else{
                    // Any other error code only shows the server's message, and the user stays on
                    // the article.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.create().show();
                }
            }else{
                // Reached when status is neither "true" nor "false", including when parsing failed
                // and status stayed empty; a fixed message is shown and nothing is logged.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                builder.setMessage(getResources().getString(R.string.api_error_message));
                builder.create().show();
            }

        }
    }


}
