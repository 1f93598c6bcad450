/*
 * Shows a payment page in a WebView with a progress dialog until loading completes. The "url"
 * extra is loaded as HTML markup rather than fetched as an address. Every link containing "http"
 * then opens in the same view, and one containing "depositsuccess" marks the activity result
 * RESULT_OK for the caller.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class PaymentWebViewActivity extends AppCompatActivity {
    ProgressDialog progressDialog;
    WebView webView;
    ImageView backButton;
    String url = "";
    TextView titleText;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_webview);

        progressDialog = new ProgressDialog(this, R.style.progressDialog);
        webView = findViewById(R.id.webview_web);
        backButton = findViewById(R.id.webview_back);
        titleText = findViewById(R.id.webview_textView_title);

        // A missing extra leaves url null.
        url = getIntent().getStringExtra("url");

        webView.setWebViewClient(new PaymentWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            // show() runs on every progress update. Only a progress of 100 dismisses the dialog
            // and makes the WebView visible.
            public void onProgressChanged(WebView view, int progress) {
                progressDialog.show();
                if(progress == 100) {
                    progressDialog.dismiss();
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setInitialScale(100);
        webView.getSettings().setUseWideViewPort(true);

        // loadData treats the string as page content encoded in UTF-8, so the extra must carry
        // HTML, not a link.
        webView.loadData(url, "text/html", "UTF-8");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class PaymentWebViewClient extends WebViewClient {
        /**
         * Always returns true, so the WebView never navigates by itself. Links without "http" are
         * dropped, and the rest are loaded explicitly. setResult only stores the result, which is
         * delivered when the activity finishes.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("http") || url.contains("https")) {
                if (url.contains("depositsuccess"))
                    setResult(Activity.RESULT_OK);
                view.loadUrl(url);

            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog still showing when the activity is destroyed is dismissed, so its window does
        // not outlive the activity.
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        com.umeng.analytics.MobclickAgent.onPause(this);
    }
}
