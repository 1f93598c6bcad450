/*
 * Shows the FAQ layout, closes itself when the back text is tapped, and reports its resume and
 * pause to the MobclickAgent analytics agent.
 */
package net.telnorel.ggcarry;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * FAQ page opened from MainActivity's drawer: a title and a back control that finishes.
 */
public class FAQActivity extends AppCompatActivity {

    TextView backTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        backTextView = (TextView) findViewById(R.id.faq_textView_back);

        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The agent expects onResume and onPause in pairs for each screen, so both calls must
        // follow the lifecycle together.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
