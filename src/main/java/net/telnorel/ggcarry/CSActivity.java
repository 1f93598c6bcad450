/*
 * Opens the customer-service chat page in a WebView, with a back button that closes the screen.
 * The URL is built from three string resources, JavaScript and DOM storage are enabled, and a
 * ProgressDialog follows the page's load progress until it completes or the activity is destroyed.
 */
package net.telnorel.ggcarry;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

public class CSActivity extends AppCompatActivity {

    private WebView webView;
    private ImageView backButton;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cs);

        // **Assign UI
        webView = (WebView) findViewById(R.id.cs_webView);
        backButton = (ImageView) findViewById(R.id.cs_imageView_back);

        // Both IDs are parsed as integers, so these resources must hold plain numbers or parseInt
        // throws. With siteId 12 and planId 3, the URL ends in ?siteId=12&planId=3.
        int siteId = Integer.parseInt(getResources().getString(R.string.CS_siteId));
        int planId = Integer.parseInt(getResources().getString(R.string.CS_planId));
        String url;
        url=getResources().getString(R.string.CS_chatServer)+"?siteId="+siteId+"&planId="+planId;

        // **WebView setup
        progressDialog = new ProgressDialog(this, R.style.progressDialog);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // show is called on every progress update and dismiss only at 100, so the dialog
                // stays up for the whole load.
                progressDialog.show();
                if (newProgress == 100) {
                    progressDialog.dismiss();
                }
            }
        });
        webView.setWebViewClient(new CSWebViewClient());

        // ** Open javascript
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // ** Support zoom
        webSettings.supportZoom();
        webSettings.setBuiltInZoomControls(true);

        // ** Set Database Path
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Before KitKat the WebView database path has to be set explicitly, so it is pointed at
        // the app's own databases directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String dbPath = "/data/data/" + getPackageName() + "/databases/";
            webSettings.setDatabasePath(dbPath);
        }
        webView.loadUrl(url);

        // **UI events
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();//关闭这个Activity
            }
        });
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

    @Override
    protected void onDestroy() {
        // Dismissing here stops the dialog from outliving its window when the activity closes in
        // the middle of a load.
        progressDialog.dismiss();
        super.onDestroy();
    }

    private class CSWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Keeps followed links inside this WebView instead of handing them to a browser.
            view.loadUrl(url);
            return true;
        }
    }

}
