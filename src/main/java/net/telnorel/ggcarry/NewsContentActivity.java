/*
 * Opens one news item in a WebView with previous, next and close controls; the item is chosen from
 * parallel arrays of ids, links and titles passed in. Loading a link registers a NativeBridge for
 * page scripts. After each page finishes, startBet and registerNow functions that call the bridge
 * are injected, so a page can end this screen with a "return" extra of "bet" or "register". A
 * background task meanwhile asks ApiClient.markNewsRead to mark the selected id as read.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class NewsContentActivity extends AppCompatActivity {

    //ProgressDialog 相關宣告
    private ProgressDialog progressDialog;

    //View 元件區
    private SimpleAdapter adapter;
    private WebView webView;
    ImageView prevButton;
    ImageView nextButton;
    ImageView closeButton;
    TextView titleView;
    TextView linkView;
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();

    //傳入參數
    String selectedId = "";
    String selectedLink = "";
    String selectedTitle = "";
    int count = 0;
    String[] ids = new String[] {};
    String[] links = new String[] {};
    String[] titles = new String[] {};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_content);

        progressDialog = new ProgressDialog(NewsContentActivity.this, R.style.progressDialog);

        //取得各 View 註冊
        prevButton = findViewById(R.id.newsContent_imageView_pre);
        nextButton = findViewById(R.id.newsContent_imageView_next);
        closeButton = findViewById(R.id.newsContent_imageView_close);
        titleView = findViewById(R.id.newsContent_textView_title);
        linkView = findViewById(R.id.newsContent_textView_link);
        webView = findViewById(R.id.newsContent_webView);

        //取得傳入參數
        selectedId = getIntent().getStringExtra("selId");
        selectedLink = getIntent().getStringExtra("selLink");
        selectedTitle = getIntent().getStringExtra("selTitle");
        // The three arrays are read as parallel lists with one entry per news item. The id array
        // must be present, because its length is read right away.
        ids = getIntent().getStringArrayExtra("id");
        links = getIntent().getStringArrayExtra("link");
        titles = getIntent().getStringArrayExtra("title");

        count = ids.length;

        //關閉
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Closing returns RESULT_OK without extras, which the caller can tell apart from a
                // bridge result that carries "return".
                setResult(RESULT_OK);
                finish();
            }

        });

        loadWebPage(selectedLink);
        titleView.setText(selectedTitle);
        linkView.setText(selectedLink);

        //執行設定已讀並載入內容
        String[] taskParams = new String[]{AppUtils.readCache(NewsContentActivity.this), selectedId};
        // The cached value goes first, then the selected id, which is the order
        // ApiClient.markNewsRead receives them in.
        new MarkReadTask(NewsContentActivity.this).execute(taskParams);

        //返回
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Moves back only within the WebView's history; on the first page the tap does
                // nothing.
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

    }

    private void loadWebPage(String link){
        // Kept invisible until a page finishes, so the transparent view never shows partial
        // content.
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
        webView.setWebViewClient(new NewsPageClient());
        WebSettings webSettings = webView.getSettings();
        //设置WebView属性
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        //Js調用
        webView.addJavascriptInterface(new NativeBridge(), "native");
        //讀取
        webView.loadUrl(link);
    }

    private class NativeBridge {
        // 供網頁 JS 呼叫
        @JavascriptInterface
        public void responseResult(String param) {
            // Only "register" and "bet" have an effect; any other value is ignored. "bet" always
            // ends the screen. "register" ends it only when the cache read is empty, which is the
            // not-logged-in case. Both send the parameter back as the "return" extra with
            // RESULT_OK.
            Intent intent = new Intent();

            switch (param) {
                case "register": //註冊
                    if ("".equals(AppUtils.readCache(NewsContentActivity.this))) { //未登入
                        intent.putExtra("return", param);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                case "bet": //投注
                    intent.putExtra("return", param);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    }

    /**
     * Runs the mark-read call off the UI thread. doInBackground returns the "ok" or null from
     * parseResponse, and no completion handler is defined here.
     */
    @SuppressLint("StaticFieldLeak")
    private class MarkReadTask extends AsyncTask {

        String status = "", errId = "", errCode = "", errMsg = "", data = "";
        MarkReadTask(Context context) {
            this.context = context;
        }
        private final Context context;

        protected void onPreExecute() {
        }

        /**
         * Returns "ok" when the reply parses as JSON; otherwise it prints the exception and
         * returns null. Reply fields are copied only when they are present and non-null.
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

        @Override
        protected Object doInBackground(Object[] params) {
            // execute passes the String[] itself as the Object[] argument, so this cast holds.
            return parseResponse((String[]) params);
        }
    }

    //管理網頁顯示與後退
    private class NewsPageClient extends WebViewClient {
        // 网页開始顯示
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressDialog.show();
        }
        // 當重新載入 URL 時
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Keeps every navigation inside this WebView and returns true so no outside browser is
            // launched. Each new page then goes through onPageStarted and onPageFinished again.
            view.loadUrl(url);
            return true;
        }
        // 网页顯示完成
        @Override
        public void onPageFinished(WebView view, String url) {
            // Defines startBet and registerNow again after every load, because each navigation
            // discards earlier script state. The page's own controls can then call them to reach
            // NativeBridge.responseResult.
            view.loadUrl("javascript:" +
                    "function startBet(){" +
                    "return " +
                    "native" + "." + "responseResult('" + "bet" + "');" +
                    "} " +
                    "function registerNow(){" +
                    "return " +
                    "native" + "." + "responseResult('" + "register" + "');" +
                    "} "
            );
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
