/*
 * Shows a description passed in by the launching intent in a scrollable text view, with a back
 * image that closes the screen. Resume and pause are reported to MobclickAgent.
 */
package net.telnorel.ggcarry;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class BetBettingDescActivity extends AppCompatActivity {

    private TextView contentTextView;
    private ImageView backButton;
    private ImageView imageView;
    String description = "";
    String imgPath = "";
    String optionId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bet_bettingdesc);

        // Extras are read only when the intent carries a bundle. Otherwise the fields keep their
        // empty defaults. A key missing from the bundle gives null from getString, which replaces
        // the empty default.
        if (getIntent() != null && getIntent().getExtras() != null) {
            description = getIntent().getExtras().getString("description");
            imgPath = getIntent().getExtras().getString("img_path");
            optionId = getIntent().getExtras().getString("option_id");
        }

        backButton = (ImageView) findViewById(R.id.betDesc_imageView_back);
        contentTextView = (TextView) findViewById(R.id.betDesc_textView_content);
        imageView = (ImageView) findViewById(R.id.betDesc_imageView);
        contentTextView.setText(description);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BetBettingDescActivity.this.finish();
            }
        });
        // Lets the text view scroll by itself when the description is taller than the view.
        contentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call below so the analytics library can time how long this
        // screen stays visible.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
