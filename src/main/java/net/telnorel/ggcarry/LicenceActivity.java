/*
 * Shows the licence layout as a simple screen whose back text closes it. It reports each resume
 * and pause to MobclickAgent, so the visible time of this screen is counted between those two
 * calls.
 */
package net.telnorel.ggcarry;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class LicenceActivity extends AppCompatActivity {

    //View 元件區
    private TextView backView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence);
        //取得各 View 註冊
        backView = findViewById(R.id.licence_textView_back);
        //返回
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Ending the activity returns to whatever screen launched it, and no result is
                // set.
                finish();
            }

        });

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
