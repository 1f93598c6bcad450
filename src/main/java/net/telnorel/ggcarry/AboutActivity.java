/*
 * Shows the about screen and closes it with finish() when the back text view is tapped. onResume
 * and onPause forward each lifecycle change to MobclickAgent, so the analytics library sees every
 * resume matched by a pause while this screen is visible.
 */
package net.telnorel.ggcarry;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends AppCompatActivity {

    TextView backTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Init
        backTextView = (TextView) findViewById(R.id.about_textView_back);

        // OnClick
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
