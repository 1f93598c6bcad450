/*
 * Shows the user's email address and, when the intent marks it as not yet verified, lets the user
 * submit it so a verification email is sent. onCreate reads the intent extras, locks or unlocks
 * the field, and starts a background task from the submit button. The task sends the account and
 * email through ApiClient.verifyEmail, parses the JSON reply into its own fields, then shows a
 * dialog on the main thread chosen by the status and error code. The progress dialog is an
 * activity field that is created in onPreExecute and dismissed in showResult.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ProfileEditEmailActivity extends AppCompatActivity {
    private ImageView backButton;
    private EditText emailEditText;
    private Button submitButton;
    private ProgressDialog progressDialog;
    private RelativeLayout verifyEmailLayout;

    /**
     * These default to empty strings, but getStringExtra returns null for a missing key, so after
     * onCreate any of them can be null.
     */
    String isVerifyEmail = "", isVerifiedEmail = "", email = "";
    /**
     * Static, and reassigned from the application in every onCreate; it is used by the submit
     * click and by onResume.
     */
    private static Tracker analyticsTracker;
    TextView lockHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_editemail);

        UmengApplication application = (UmengApplication) ProfileEditEmailActivity.this.getApplication();
        analyticsTracker = application.getTracker();

        lockHintView = (TextView) findViewById(R.id.textView13);
        backButton = (ImageView) findViewById(R.id.email_imageView_back);
        emailEditText = (EditText) findViewById(R.id.email_editText_email);
        submitButton = (Button) findViewById(R.id.email_button_submit);
        verifyEmailLayout = (RelativeLayout) findViewById(R.id.profile_layout_showVerifyEmail);

        // Without an extras bundle all three strings keep their empty defaults, so the field shows
        // empty and is locked.
        if (getIntent() != null && getIntent().getExtras()!=null) {
            isVerifyEmail = getIntent().getStringExtra("IsVerifyEmail");
            isVerifiedEmail = getIntent().getStringExtra("isVerifiedEmail");
            email = getIntent().getStringExtra("email");
        }

        emailEditText.setText(email);

        // Only the exact string "false" unlocks editing. "true", an empty string and null all
        // disable the field, hide submit and show the lock hint.
        if ("false".equals(isVerifyEmail)) {
            emailEditText.setEnabled(true);
            submitButton.setVisibility(View.VISIBLE);

        }else{
            emailEditText.setEnabled(false);
            submitButton.setVisibility(View.GONE);
            lockHintView.setText(R.string.profile_editname_label_lock);

        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileEditEmailActivity.this.finish();
                // Called after finish so the closing activity plays the slide-to-right animation.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        submitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // This local shadows the email field, so the text as typed now is sent, not the
                // value that came in the intent.
                String email = emailEditText.getText().toString();
                // Empty input gets the blank error and non-empty input that fails isValidEmail
                // gets the format error; neither starts a request. A string of spaces is not
                // treated as blank here.
                if (!"".equals(email)){
                    if (AppUtils.isValidEmail(email)) {
                        String account = AppUtils.readAccount(ProfileEditEmailActivity.this);
                        // account and email become params[0] and params[1] of doInBackground and
                        // go unchanged to ApiClient.verifyEmail. The analytics events below are
                        // sent at once, before the reply is known.
                        new ProfileEditEmailActivity.SendVerificationEmailTask(ProfileEditEmailActivity.this).execute(account, email);
                        MobclickAgent.onEvent(ProfileEditEmailActivity.this, "send_verification_email");
                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("send_verification_email")
                                .build());
                    } else {
                        emailEditText.setError(getResources().getString(R.string.editText_email_error));
                    }
                }else{
                    emailEditText.setError(getResources().getString(R.string.editText_blank_error));
                }
            }
        });

    }

    @SuppressLint("StaticFieldLeak")
    private class SendVerificationEmailTask extends AsyncTask<String, Boolean, String> {
        private final Context context;
        /**
         * sendRequest fills these on the background thread, and showResult reads them on the main
         * thread; AsyncTask runs onPostExecute only after doInBackground returns.
         */
        String status="", errId="", errCode="", errMsg="";

        SendVerificationEmailTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Kept in the activity field so that showResult can dismiss it.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * A key that is absent or JSON null keeps its empty default. If the reply cannot be
         * parsed, the exception is caught and null is returned. For example,
         * {"status":"false","err_code":"710101"} yields status "false" and errCode "710101".
         */
        protected String sendRequest(String... params) {
            String result = null;
            String responseText = ApiClient.verifyEmail(params);

            try {
                JSONObject jsonObject = new JSONObject(responseText);
                if (!jsonObject.isNull("status")) {
                    status = jsonObject.getString("status");
                }

                if (!jsonObject.isNull("err_id")) {
                    errId = jsonObject.getString("err_id");
                }

                if (!jsonObject.isNull("err_code")) {
                    errCode = jsonObject.getString("err_code");
                }

                if (!jsonObject.isNull("err_msg")) {
                    errMsg = jsonObject.getString("err_msg");
                }

                // A reply with no status gives "" rather than null, and showResult sends both to
                // its generic error branch.
                result = status;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void showResult(String status) {
            super.onPostExecute(status);

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // "true" means the email was sent, "false" means the server reported an error, and
            // anything else, including null, means the call or the parse failed.
            if ("true".equals(status)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.message_title));
                dialog.setMessage(getResources().getString(R.string.profile_editemail_message_success));
                dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The result is set before finish so the caller gets RESULT_OK. Cancelling
                        // this dialog with the back key skips this handler, so the activity stays
                        // open and sets no result.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                dialog.create().show();
            } else if ("false".equals(status)) {

                // Every "false" reply is logged with the device model, the last failed request
                // recorded by ApiClient and a local timestamp, whatever the error code.
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String date = df.format(new Date());
                ApiErrorLogDao apiErrorLogDao = new ApiErrorLogDao(ProfileEditEmailActivity.this);
                apiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, date);

                // With this code the user is sent to login. A cancel (back key, outside tap) does
                // the same as the button. The activity finishes in both cases.
                if ("710101".equals(errCode)){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            ProfileEditEmailActivity.this.finish();
                        }
                    });
                    dialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            ProfileEditEmailActivity.this.finish();
                        }
                    });
                    dialog.create().show();

                    // The cache is deleted right after the dialog is shown. It does not wait for
                    // the user, who is sent to login by the dialog.
                    AppUtils.deleteCache(context);
                }else if (AppUtils.isAllowedCode(errCode)){
                    // For codes accepted by AppUtils.isAllowedCode, logout runs right after the
                    // dialog is shown. Cache deletion waits until the dialog is dismissed in any
                    // way, and the activity itself is not finished.
                    AlertDialog.Builder message = new AlertDialog.Builder(context, R.style.alertDialog);
                    message.setTitle(getResources().getString(R.string.message_title));
                    message.setMessage(errMsg);
                    message.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppUtils.deleteCache(context);
                        }
                    });
                    message.create().show();

                    AppUtils.logout(ProfileEditEmailActivity.this);

                }else {
                    // Any other error code shows the server's message with no buttons and leaves
                    // the activity open, so the user can edit the address and submit again.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.create().show();
                }
            } else {
                // Reached on a null or unexpected status, for example an unparsable reply, and
                // shows a generic API error instead of a server message.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.message_title));
                dialog.setMessage(getResources().getString(R.string.api_error_message));
                dialog.create().show();
            }
        }
    }

    /********** GA **********/
    @Override
    public void onResume(){
        super.onResume();
        // The screen name is set before the screen view is sent so the hit is recorded against
        // "ProfileEmail".
        analyticsTracker.setScreenName("ProfileEmail");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Paired with MobclickAgent.onPause in onPause so Umeng can time the session on this
        // screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a press (ACTION_DOWN) is checked. When the keyboard is hidden the event is
        // consumed, so that tap does not reach the view under it; otherwise it is dispatched as
        // usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // getCurrentFocus may return null, but isTouchOutsideEditText then returns false, so
            // v.getWindowToken() is only called on a non-null view.
            if ( isTouchOutsideEditText( v, ev ) ) {
                if ( hideKeyboard( v.getWindowToken() ) ) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    private boolean isTouchOutsideEditText( View v, MotionEvent ev ) {
        if ( v != null && ( v instanceof EditText ) ) {
            // The bounds are in window coordinates and are compared with the event's x and y. The
            // checks are strict, so a touch exactly on an edge counts as outside. For a field at
            // left 40, top 200, 300 wide and 50 tall, (100, 230) is inside and (100, 250) is
            // outside.
            int coords[] = new int[]{ 0, 0 };
            v.getLocationInWindow( coords );
            int left = coords[ 0 ];
            int top = coords[ 1 ];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !( ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom );
        }
        // A non-text view, or no focus at all, never counts as outside, so the keyboard is left
        // alone.
        return false;
    }

    private boolean hideKeyboard( IBinder windowToken ) {
        if ( windowToken != null ) {
            InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
            // Returns true only when the keyboard was actually hidden; this decides whether
            // dispatchTouchEvent consumes the touch.
            return imm.hideSoftInputFromWindow( windowToken, InputMethodManager.HIDE_NOT_ALWAYS );
        } else {
            return false;
        }
    }
}
