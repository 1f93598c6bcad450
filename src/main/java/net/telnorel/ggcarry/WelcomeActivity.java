/*
 * Keeps the welcome layout on screen for WELCOME_DELAY_MILLIS using a main-thread Handler, then
 * starts LoginActivity and finishes itself. onDestroy cancels the pending Runnable, so a screen
 * closed early never opens the login screen.
 */
package net.telnorel.ggcarry;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Welcome step between the splash (or MainActivity's update path) and the login screen. It shows
 * its layout for a moment, then opens LoginActivity with every extra it was given. Without a
 * "from" of its own it adds from="start", so LoginActivity shows its "not now" label and logs the
 * skip events; a push launch keeps from="push".
 */
public class WelcomeActivity extends AppCompatActivity {

    private static final long WELCOME_DELAY_MILLIS = 1000;

    private Handler handler = new Handler();

    private Runnable openLogin = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent();
            intent.setClass(WelcomeActivity.this, LoginActivity.class);

            // Extras are copied before "from" is checked, so a caller's non-empty "from" passes
            // through unchanged; an absent or empty one becomes "start".
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }

            String from = getIntent().getStringExtra("from");
            if (from == null || "".equals(from)) {
                intent.putExtra("from", "start");
            }

            startActivity(intent);
            // finish() takes this screen off the back stack, so Back on the login screen does not
            // return here.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        handler.postDelayed(openLogin, WELCOME_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openLogin);
        super.onDestroy();
    }
}
