/*
 * Displays one message that another screen chose and passed in through intent extras. A "personal"
 * message shows plain text and a date, with a back button that closes the screen. Every other type
 * loads the given link in an embedded WebView with back, forward and close controls. In both cases
 * a background task then asks ApiClient.markNewsRead to flag the message id as read, passing the
 * value from AppUtils.readCache as the first parameter. A single progress dialog is shown while a
 * page loads and dismissed when it finishes.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MessageContentActivity extends AppCompatActivity {

    //ProgressDialog 相關宣告
    private ProgressDialog progressDialog;

    //View 元件區
    ImageView backButton;
    ImageView nextButton;
    ImageView closeButton;
    RelativeLayout dateLayout;
    TextView titleView;
    TextView dateView;
    TextView contentView;
    WebView webView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_content);

        progressDialog = new ProgressDialog(MessageContentActivity.this, R.style.progressDialog);

        //取得各 View 註冊
        backButton = findViewById(R.id.messageContent_imageView_back);
        nextButton = findViewById(R.id.messageContent_imageView_next);
        closeButton = findViewById(R.id.messageContent_imageView_close);
        dateView = findViewById(R.id.messageContent_textView_date);
        titleView = findViewById(R.id.messageContent_textView_title);
        contentView = findViewById(R.id.messageContent_textView_content);
        webView = findViewById(R.id.messageContent_webView);
        dateLayout = findViewById(R.id.messageContent_RLayout_date);

        //取得傳入參數
        String type = "",id= "", title= "", content= ""
                , date= "", link= ""
                ;
        // The empty-string defaults survive only when there are no extras at all. If extras exist
        // but a key is missing, getStringExtra returns null and that null replaces the default.
        if (getIntent().getExtras() != null) {
            type = getIntent().getStringExtra("type");
            id = getIntent().getStringExtra("id");
            title = getIntent().getStringExtra("title");
            content = getIntent().getStringExtra("content");
            date = getIntent().getStringExtra("date");
            link = getIntent().getStringExtra("link");
        }

        //初始化 View 狀態
        nextButton.setVisibility(View.GONE);
        // Every optional view starts hidden, so each branch below only turns on the views it
        // needs.
        closeButton.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        dateLayout.setVisibility(View.GONE);

        //根據型態作處理
        switch (type) { //個人訊息
            // A switch on a null String throws NullPointerException, so any caller that passes
            // extras must include "type".
            case "personal":
                titleView.setText(getResources().getString(R.string.member_message_title));
                dateLayout.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(content);
                dateView.setText(date);
                //返回
                backButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // The result is set before finish so the caller receives RESULT_OK. The
                        // transition override follows finish so that it applies to this exit.
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }

                });
                break;
            default:
                nextButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                titleView.setText(title);
                webView.setVisibility(View.VISIBLE);
                // In this branch, back and forward move through the WebView's own history instead
                // of leaving the screen; only the close button ends the activity.
                loadWebPage(link);
                //關閉
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        setResult(RESULT_OK);
                        finish();
                    }

                });
                //返回
                backButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // When there is no earlier page the tap does nothing, so the user has to
                        // press close to leave.
                        if(webView.canGoBack())
                            webView.goBack();
                    }

                });
                //下一頁
                nextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        if(webView.canGoForward())
                            webView.goForward();
                    }

                });
                break;
        }

        //執行設定已讀並載入內容
        String[] taskParams = new String[]{AppUtils.readCache(MessageContentActivity.this), id};
        new MarkReadTask(MessageContentActivity.this).execute(taskParams);
    }

    private void loadWebPage(String link){
        // Set to INVISIBLE, which keeps the layout space but hides the view until a page reports
        // it is finished, so the transparent view never shows a half-drawn page.
        webView.setVisibility(View.INVISIBLE);
        // Progress Dialog
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                progressDialog.show();

                if(newProgress == 100) {
                    progressDialog.dismiss();
                    webView.setVisibility(View.VISIBLE);
                }

            }
        });

        //透明背景
        webView.setBackgroundColor(Color.TRANSPARENT);
        //管理網頁顯示與後退
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MessagePageClient());
        WebSettings webSettings = webView.getSettings();
        //设置WebView属性
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(link);
    }

    /**
     * Runs the mark-read request off the UI thread. doInBackground delegates to parseResponse and
     * onPostExecute delegates to handleResult, with casts because the raw AsyncTask type is used.
     */
    @SuppressLint("StaticFieldLeak")
    private class MarkReadTask extends AsyncTask {

        /**
         * Each field starts empty and is overwritten only for keys that are present in the reply
         * with a non-null value.
         */
        String status = "", errId = "", errCode = "", errMsg = "", data = "";
        MarkReadTask(Context context) {
            this.context = context;
        }
        private final Context context;

        protected void onPreExecute() {
        }

        /**
         * Returns "ok" once the reply parses as a JSON object and all present fields are read. On
         * any exception it prints the trace and returns null, keeping whatever fields were set
         * before the failure.
         */
        protected String parseResponse(String... params) {

            String responseMessage = ApiClient.markNewsRead(params);
            String result = null;

            try {
                JSONObject res = new JSONObject(responseMessage);

                if (!res.isNull("status"))
                    status = res.getString("status");
                if (!res.isNull("err_id"))
                    errId = res.getString("err_id");
                if (!res.isNull("err_code"))
                    errCode = res.getString("err_code");
                if (!res.isNull("err_msg"))
                    errMsg = res.getString("err_msg");
                if (!res.isNull("data"))
                    data = res.getString("data");

                result = "ok";

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        protected void handleResult(String result) {
            // Hands the result to AsyncTask's base onPostExecute; nothing else is done with the
            // outcome here.
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives the String[] itself as its Object[] argument, so this cast holds.
            return parseResponse((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((String) o);
        }

    }

    //管理網頁顯示與後退
    private class MessagePageClient extends WebViewClient {
        // 网页開始顯示
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressDialog.show();
        }
        // 當重新載入 URL 時
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every followed link inside this WebView and returns true, so the system
            // browser is never opened and each load passes through onPageStarted and
            // onPageFinished.
            view.loadUrl(url);
            return true;
        }
        // 网页顯示完成
        @Override
        public void onPageFinished(WebView view, String url) {
            // Reveals the view that loadWebPage hid and closes the dialog that onPageStarted
            // opened.
            webView.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }
    }

    public void onResume() {
        super.onResume();
        //友盟統計發送
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        //友盟統計發送
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

}
