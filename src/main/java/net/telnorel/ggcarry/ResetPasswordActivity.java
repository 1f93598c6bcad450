/*
 * Runs a three-screen password reset inside one activity by swapping layouts with setContentView
 * and binding the new views after each swap. Step one checks a user id and phone number with the
 * server, step two sends and verifies an SMS code, and step three submits the new password. Values
 * typed on earlier screens stay in activity fields, so later requests and back navigation can
 * reuse them. Each server call runs in its own AsyncTask: it shows the shared progressDialog,
 * parses a JSON reply on the worker thread, then either moves to the next screen or shows an error
 * dialog chosen by error code and network state. Analytics events go to both MobclickAgent and the
 * tracker, and a tap outside a focused EditText closes the soft keyboard.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Static, so listeners and task classes can read it directly. It is set in onCreate from the
     * application's getTracker, and every send in this class assumes that assignment has already
     * run.
     */
    private static Tracker tracker ;
    /**
     * Input carried between the three screens. userId and mobile are first saved on step one's
     * click and are sent by every later request. verificationCode is kept from step two because
     * the reset request in step three sends it again. Empty strings mean nothing has been entered
     * yet, which lets bindStepOne refill its views without null checks.
     */
    String userId = "";
    String mobile = "";
    String verificationCode = "";
    String password = "";
    /**
     * These point into whichever layout is current. After each setContentView they refer to
     * detached views until the matching bind method looks them up again.
     */
    EditText userIdEditText,verificationCodeEditText,passwordEditText,confirmPasswordEditText;
    TextView mobileTextView;
    Button nextStep1Button,nextStep2Button,submitButton,getCodeButton;
    ImageView backImageView1, backImageView2, backImageView3,confirmPasswordImageView;
    /**
     * Shared by all four tasks: each onPreExecute replaces it, and each handleResult dismisses
     * whatever it holds when the result arrives.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the countdown from the latest code request. A new timer is created on each send.
     */
    CodeCountDownTimer codeCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Step one's layout comes first. The other two layouts are swapped in later by task
        // results and back buttons.
        setContentView(R.layout.activity_reset_password_step1);
        // The cast requires the application class to be UmengApplication. The tracker it returns
        // goes into the static field that every analytics call here uses.
        UmengApplication application = (UmengApplication) getApplication();
        tracker = application.getTracker();
        // Only step one's views exist at this point, so only they are bound.
        bindStepOne();

    }

    /**
     * Looks up step one's views in the current layout and wires its buttons. It must run after
     * activity_reset_password_step1 has been set, both at creation and when returning from step
     * two. Filling the views from userId and mobile keeps what the user typed when they come back.
     */
    public void bindStepOne(){

        backImageView1 = findViewById(R.id.resetPassword_imageView_back1);
        userIdEditText = findViewById(R.id.resetPassword_editText_userId);
        mobileTextView = findViewById(R.id.resetPassword_editText_userMobile);
        nextStep1Button = findViewById(R.id.resetPassword_button_nextStep1);
        userIdEditText.setText(userId);
        mobileTextView.setText(mobile);

        nextStep1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The values are saved before validation, so even rejected input is what
                // bindStepOne shows on return.
                userId = userIdEditText.getText().toString();
                mobile = mobileTextView.getText().toString();

                // Both values must be non-empty before the phone format is checked. For example,
                // userId "abc" with an empty mobile skips the network call and marks only the
                // mobile view.
                if (!("".equals(mobile))&&!("".equals(userId))) {

                    // Only a number that passes AppUtils.isValidPhoneNumber reaches the server. A
                    // failing one gets the format error text and a wrong_format event.
                    if (AppUtils.isValidPhoneNumber(mobile)) {

                        CheckUserTask checkUserTask = new CheckUserTask(ResetPasswordActivity.this);
                        // Positional parameters for ApiClient.checkMemberPhone: user id first,
                        // then mobile. The screen changes only when CheckUserTask later reports
                        // "true".
                        String[] params = new String[]{userId, mobile};
                        checkUserTask.execute(params);
                        // The event is logged when the request starts, not when it succeeds.
                        MobclickAgent.onEvent(ResetPasswordActivity.this, "confirm_number");
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("confirm_number")
                                .build());

                    } else {

                        mobileTextView.setError(getResources().getString(R.string.editText_mobile_error));
                        MobclickAgent.onEvent(ResetPasswordActivity.this, "wrong_format");
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("wrong_format")
                                .build());

                    }
                }else {

                    // Each blank field is marked on its own, so when both are empty both show the
                    // error.
                    if("".equals(mobile))
                        mobileTextView.setError(getResources().getString(R.string.editText_blank_error));

                    if("".equals(userId))
                        userIdEditText.setError(getResources().getString(R.string.editText_blank_error));

                }
            }
        });

        // Back on the first screen leaves the activity. overridePendingTransition has to follow
        // finish() so that these two animations replace the default exit transition.
        backImageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetPasswordActivity.this.finish();
                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            }
        });

    }

    /**
     * Binds step two's views after activity_reset_password_step2 has been set, either from a
     * "true" CheckUserTask result or from step three's back button. Step two has its own mobile
     * view, so mobileTextView is looked up again and filled from the saved number.
     */
    public void bindStepTwo(){

        backImageView2 = findViewById(R.id.resetPassword_imageView_back2);
        verificationCodeEditText = findViewById(R.id.resetPassword_editText_userVerificationCode);
        nextStep2Button = findViewById(R.id.resetPassword_button_nextStep2);
        getCodeButton = findViewById(R.id.resetPassword_button_getVerificationCode);
        mobileTextView = findViewById(R.id.resetPassword_editText_userMobile);
        mobileTextView.setText(mobile);

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read again from this screen's view. An edited number therefore
                // replaces the one from step one for this request and for later ones.
                mobile = mobileTextView.getText().toString();

                // Blank input is reported before format. Only a non-empty number that passes
                // AppUtils.isValidPhoneNumber starts a request and a countdown.
                if ("".equals(mobile)) {

                    mobileTextView.setError(getResources().getString(R.string.editText_blank_error));

                }else if(AppUtils.isValidPhoneNumber(mobile)) {

                    // Parameters for ApiClient.requestPasswordReset, in order: the cached value
                    // from AppUtils.readCache, the user id, and the mobile.
                    String[] params = new String[]{AppUtils.readCache(ResetPasswordActivity.this), userId, mobile};
                    SendCodeTask sendCodeTask = new SendCodeTask(ResetPasswordActivity.this);
                    sendCodeTask.execute(params);
                    // The button is disabled at once, whatever the request later returns. Only
                    // CodeCountDownTimer.onFinish makes it clickable again, so no second send can
                    // start during the countdown.
                    getCodeButton.setClickable(false);
                    getCodeButton.setTextColor(getResources().getColor(R.color.colorHint));
                    // 30000 ms in total with 1000 ms ticks. This is a 30-second wait before
                    // another code can be requested, and the seconds left are shown on the button.
                    codeCountDownTimer = new CodeCountDownTimer(30000, 1000);
                    codeCountDownTimer.start();
                    // The same event name is used for the first request and for any later one.
                    MobclickAgent.onEvent(ResetPasswordActivity.this, "reset_password_code_resend");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("reset_password_code_resend")
                            .build());

                }else{
                    mobileTextView.setError(getResources().getString(R.string.editText_mobile_error));

                }
            }
        });

        // Sends the typed code for checking. Only a "true" reply from VerifyCodeTask opens step
        // three.
        nextStep2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saved in the field because step three's reset request sends the same code again.
                verificationCode = verificationCodeEditText.getText().toString();

                if (!("".equals(verificationCode))) {

                    // Non-empty input that fails AppUtils.isFourDigitCode gets its own error text
                    // and sends no request.
                    if (AppUtils.isFourDigitCode(verificationCode)) {

                        VerifyCodeTask verifyCodeTask = new VerifyCodeTask(ResetPasswordActivity.this);
                        // Order expected by ApiClient.verifySms: user id, mobile, code. The mobile
                        // is whatever was last saved, either from step one or from a code request
                        // on this screen.
                        String[] params = new String[]{userId, mobile, verificationCode};

                        verifyCodeTask.execute(params);
                        MobclickAgent.onEvent(ResetPasswordActivity.this, "reset_password_code_verify");
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("reset_password_code_verify")
                                .build());
                    }else {

                        verificationCodeEditText.setError(getResources().getString(R.string.editText_validNo_error));

                    }
                }else{
                    verificationCodeEditText.setError(getResources().getString(R.string.editText_blank_error));

                }


            }
        });

        backImageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step one layout is inflated again and bound. bindStepOne restores userId and
                // mobile into the new views, so what was typed survives.
                setContentView(R.layout.activity_reset_password_step1);
                bindStepOne();
            }
        });

    }

    /**
     * Binds step three after VerifyCodeTask returns "true". The new password is checked on the
     * device and then sent together with every value gathered on the earlier screens.
     */
    public void bindStepThree(){

        backImageView3 = findViewById(R.id.resetPassword_imageView_back3);
        confirmPasswordImageView = findViewById(R.id.resetPassword_imageView_confirmPwd);
        passwordEditText = findViewById(R.id.resetPassword_editText_userPwd);
        confirmPasswordEditText = findViewById(R.id.resetPassword_editText_userConfirmPwd);
        submitButton = findViewById(R.id.resetPassword_button_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read fresh from the views on each click. The checks run in the
                // order blank, match, format, so a mismatch is reported before the password rule
                // is applied.
                if (!"".equals(passwordEditText.getText().toString()) && !"".equals(confirmPasswordEditText.getText().toString())) {

                    if (confirmPasswordEditText.getText().toString().equals(passwordEditText.getText().toString())) {
                        // Saved only once the two entries agree.
                        password = passwordEditText.getText().toString();

                        // AppUtils.isValidPassword decides the format. A failing password gets the
                        // password-rule text and an analytics event, and nothing is sent.
                        if (AppUtils.isValidPassword(password)) {

                            // Parameters in the order ApiClient.confirmPasswordReset reads them:
                            // cached value, code, mobile, new password, user id. They are
                            // positional, so reordering this array changes which value lands in
                            // each slot.
                            String[] params = new String[]{AppUtils.readCache(ResetPasswordActivity.this), verificationCode, mobile, password, userId};
                            ResetPasswordTask resetPasswordTask = new ResetPasswordTask(ResetPasswordActivity.this);
                            resetPasswordTask.execute(params);
                            MobclickAgent.onEvent(ResetPasswordActivity.this, "reset_password_submit");
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("reset_password_submit")
                                    .build());
                        } else {
                            passwordEditText.setError(getResources().getString(R.string.profile_editpassword_message_tip));
                            MobclickAgent.onEvent(ResetPasswordActivity.this, "reset_password_incorrect_password_format");
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("reset_password_incorrect_password_format")
                                    .build());
                        }

                    } else {

                        // On a mismatch only the confirmation field is marked, and the password is
                        // not saved.
                        confirmPasswordEditText.setError(getResources().getString(R.string.editText_confirmPassword_error));
                        MobclickAgent.onEvent(ResetPasswordActivity.this, "reset_password_password_not_match");
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("reset_password_password_not_match")
                                .build());
                    }
                }else{

                    // Each blank field gets its own error, so both are marked when both are empty.
                    if("".equals(passwordEditText.getText().toString()))
                        passwordEditText.setError(getResources().getString(R.string.editText_blank_error));
                    if("".equals(confirmPasswordEditText.getText().toString()))
                        confirmPasswordEditText.setError(getResources().getString(R.string.editText_blank_error));

                }
            }
        });

        backImageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from step three returns to step two with a freshly inflated layout.
                // bindStepTwo does not refill the code view, although the verificationCode field
                // still holds the last value.
                setContentView(R.layout.activity_reset_password_step2);
                bindStepTwo();
            }
        });

    }

    /**
     * Each time the activity comes to the foreground, a screen view named ResetPassword is sent,
     * whichever step is showing, and MobclickAgent.onResume is called. onPause makes the matching
     * onPause call.
     */
    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("ResetPassword");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    // Hide the soft keyboard when touching outside the focused EditText.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the initial press is examined, so a drag or release outside the field does not
        // close the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // isTouchOutsideEditText returns false for a null focus, so v is non-null whenever
            // getWindowToken is called below.
            if (isTouchOutsideEditText(v, event)) {
                // The press is consumed only when a keyboard was actually hidden, so that tap does
                // nothing else. Otherwise it falls through to normal dispatch and reaches the view
                // underneath.
                if (hideKeyboard(v.getWindowToken())) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * True only when the focused view is an EditText and the point lies outside its bounds. No
     * focus, or a focused view of another type, gives false. Bounds come from getLocationInWindow
     * and are compared directly with the event's getX and getY as if both were in the same window
     * coordinates. The inequalities are strict: with the field at x=100 and width 200, x=150 is
     * inside, while x=100 and x=300 count as outside.
     */
    private boolean isTouchOutsideEditText(View view, MotionEvent motionEvent) {
        boolean isOutside = false;

        if (view != null && view instanceof EditText) {
            int scrcoords[] = {0, 0};

            view.getLocationInWindow(scrcoords);
            int x = scrcoords[0];
            int y = scrcoords[1];
            int bottomY = y + view.getHeight();
            int rightX = x + view.getWidth();

            if (!(motionEvent.getX() > x && motionEvent.getX() < rightX && motionEvent.getY() > y && motionEvent.getY() < bottomY)) {
                isOutside = true;
            }
        }
        return isOutside;
    }


    /**
     * Returns true only if InputMethodManager reports that it hid a keyboard for that window. A
     * null token returns false without asking. HIDE_NOT_ALWAYS leaves a keyboard that was shown
     * with SHOW_FORCED open.
     */
    private boolean hideKeyboard(IBinder binder){
        boolean isHidden = false;

        if (binder != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            isHidden = imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return isHidden;
    }

    /**
     * Checks the user id and phone number with the server and, on success, shows step two.
     * AsyncTask runs doInBackground before onPostExecute, so the error fields filled by
     * parseStatus on the worker thread are already set when handleResult reads them on the UI
     * thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckUserTask extends AsyncTask<String, Integer, String> {

        /**
         * These stay empty when a key is absent or null in the reply, so handleResult can compare
         * them without null checks. For example, a reply without err_code leaves errCode as "",
         * which never matches "710101".
         */
        String status = "", errId = "", errCode = "", errMsg = "";

        private final Context context;

        CheckUserTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the activity-wide progressDialog. handleResult dismisses whatever that
            // field holds when this task finishes.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread, so parseStatus may block on the network but must not touch
            // views.
            return parseStatus(params);
        }

        @Override
        protected void onPostExecute(String result){
            handleResult(result);
        }

        /**
         * Returns the reply's status string. If building the JSONObject or reading it throws, the
         * exception is printed and swallowed and null is returned, so a failed request reaches
         * handleResult instead of crashing the task. A reply without status gives "". Both null
         * and "" end up in handleResult's last branch.
         */
        protected String parseStatus(String... params) {

            String response = ApiClient.checkMemberPhone(params);
            String result = null;

            try {
                JSONObject jsonData = new JSONObject(response);
                if (!jsonData.isNull("status"))
                    status = jsonData.getString("status");
                if (!jsonData.isNull("err_id"))
                    errId = jsonData.getString("err_id");
                if (!jsonData.isNull("err_code"))
                    errCode = jsonData.getString("err_code");
                if (!jsonData.isNull("err_msg"))
                    errMsg = jsonData.getString("err_msg");
                result = status;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * True only when there is an active network and it reports connected. handleResult uses it
         * to choose between a connectivity message and a server or generic one.
         */
        private boolean isNetworkAvailable() {

            ConnectivityManager connectivity = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
            return activeInfo != null && activeInfo.isConnected();
        }

        /**
         * Runs on the UI thread with parseStatus's result and splits three ways. "true" shows and
         * binds step two. "false" logs the failed call and shows a dialog chosen by errCode. Any
         * other value, including null from a parse failure, shows a connectivity or generic error
         * dialog.
         */
        protected void handleResult(String result){

            super.onPostExecute(result);
            // Dismissed before any dialog or layout change, so the spinner never stays over the
            // next screen or message.
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            if ("true".equals(result)) {

                setContentView(R.layout.activity_reset_password_step2);
                bindStepTwo();

            } else if ("false".equals(result)) {

                // The log timestamp uses a four-digit year, slash-separated date and 24-hour
                // clock, in the device's default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String timestamp = formatter.format(new Date());
                new ApiErrorLogDao(ResetPasswordActivity.this);

                // The log row records the device model, ApiClient.clientOs, and the URL, method,
                // headers and body that ApiClient kept from its last failed call. It depends on
                // ApiClient having set those fields before this runs.
                ApiErrorLogDao.insert(Build.MODEL,ApiClient.clientOs,ApiClient.lastErrorUrl,ApiClient.lastErrorMethod,ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody,timestamp);

                // Whichever way this dialog closes, through the login button or by being
                // cancelled, it opens LoginActivity once and finishes this screen. The cache is
                // deleted right after show(), without waiting for the user.
                if("710101".equals(errCode)) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(context);

                } else if(AppUtils.isAllowedCode(errCode)) {

                    // For codes accepted by AppUtils.isAllowedCode, the server message is shown
                    // with no buttons, and cancelling it calls AppUtils.logout. The cache is
                    // deleted as soon as the dialog is shown, without waiting for the user.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(ResetPasswordActivity.this);

                }else{

                    // For any other code, having no connection takes precedence: the network text
                    // is shown even if errMsg was filled.
                    if(!isNetworkAvailable()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(getResources().getString(R.string.api_neterr_message));
                        // The OK listener is empty. Pressing it only closes the dialog and leaves
                        // the user on the current step.
                        dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog.create().show();
                    }else {
                        // When connected, the server's own err_msg is shown. It is empty when the
                        // reply had none.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(errMsg);
                        dialog.create().show();

                    }
                }
            }else{
                // Reached for null, "" or any unexpected status. The network message is shown when
                // offline, and otherwise the generic API error text, because there is no server
                // message to show.
                if(!isNetworkAvailable()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(getResources().getString(R.string.api_neterr_message));
                    dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.create().show();
                }else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(getResources().getString(R.string.api_error_message));
                    dialog.create().show();
                }
            }

        }

    }

    /**
     * Sends the new password together with the saved code, mobile and user id. Parsing and failure
     * handling match CheckUserTask. Only the success branch differs: a confirmation dialog whose
     * OK button finishes the activity.
     */
    @SuppressLint("StaticFieldLeak")
    private class ResetPasswordTask extends AsyncTask<String, Integer, String> {

        String status = "", errId = "", errCode = "", errMsg = "";

        private final Context context;

        ResetPasswordTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared progressDialog, in the same way as the other tasks.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return parseStatus(params);
        }

        @Override
        protected void onPostExecute(String result){
            handleResult(result);
        }

        protected String parseStatus(String... params) {

            // ApiClient.confirmPasswordReset receives the five values from bindStepThree in their
            // array order.
            String response = ApiClient.confirmPasswordReset(params);
            String result = null;

            try {
                JSONObject jsonData = new JSONObject(response);
                if (!jsonData.isNull("status"))
                    status = jsonData.getString("status");
                if (!jsonData.isNull("err_id"))
                    errId = jsonData.getString("err_id");
                if (!jsonData.isNull("err_code"))
                    errCode = jsonData.getString("err_code");
                if (!jsonData.isNull("err_msg"))
                    errMsg = jsonData.getString("err_msg");
                result = status;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        private boolean isNetworkAvailable() {

            ConnectivityManager connectivity = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
            return activeInfo != null && activeInfo.isConnected();
        }

        protected void handleResult(String result){

            super.onPostExecute(result);
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            // Only this branch ends the flow normally. Every other outcome leaves step three
            // showing, so the user can submit again.
            if ("true".equals(result)) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.message_title));
                dialog.setMessage(getResources().getString(R.string.resetPassword_message_success));
                dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing here ends the whole reset flow, because all three steps live
                        // in this one activity.
                        finish();
                    }
                });
                dialog.create().show();

            } else if ("false".equals(result)) {

                // Failure logging and dialog choice are the same as in CheckUserTask's "false"
                // branch.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String timestamp = formatter.format(new Date());
                new ApiErrorLogDao(ResetPasswordActivity.this);

                ApiErrorLogDao.insert(Build.MODEL,ApiClient.clientOs,ApiClient.lastErrorUrl,ApiClient.lastErrorMethod,ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody,timestamp);

                // As in CheckUserTask, closing this dialog either way opens LoginActivity and
                // finishes this screen, and the cache is removed right after show().
                if("710101".equals(errCode)) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(context);

                } else if(AppUtils.isAllowedCode(errCode)) {

                    // The server message is shown with no buttons, cancelling it calls
                    // AppUtils.logout, and the cache is deleted immediately.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(ResetPasswordActivity.this);

                }else{

                    // No connection takes precedence over the server's message for codes that are
                    // not handled above.
                    if(!isNetworkAvailable()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(getResources().getString(R.string.api_neterr_message));
                        dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog.create().show();
                    }else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(errMsg);
                        dialog.create().show();

                    }
                }
            }else{
                // Reached for null, "" or any other status, as in CheckUserTask.
                if(!isNetworkAvailable()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(getResources().getString(R.string.api_neterr_message));
                    dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.create().show();
                }else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(getResources().getString(R.string.api_error_message));
                    dialog.create().show();
                }
            }

        }

    }

    /**
     * Checks the SMS code with the server. On "true" it shows step three. On "false" it shows the
     * same dialogs as the other tasks and then records a failed-verification event.
     */
    @SuppressLint("StaticFieldLeak")
    private class VerifyCodeTask extends AsyncTask<String, Integer, String> {

        String status = "", errId = "", errCode = "", errMsg = "";

        private final Context context;

        VerifyCodeTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared progressDialog while the code is being checked.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return parseStatus(params);
        }

        @Override
        protected void onPostExecute(String result){
            handleResult(result);
        }

        protected String parseStatus(String... params) {

            // ApiClient.verifySms gets the user id, mobile and code in that order.
            String response = ApiClient.verifySms(params);
            String result = null;

            try {
                JSONObject jsonData = new JSONObject(response);
                if (!jsonData.isNull("status"))
                    status = jsonData.getString("status");
                if (!jsonData.isNull("err_id"))
                    errId = jsonData.getString("err_id");
                if (!jsonData.isNull("err_code"))
                    errCode = jsonData.getString("err_code");
                if (!jsonData.isNull("err_msg"))
                    errMsg = jsonData.getString("err_msg");
                result = status;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        private boolean isNetworkAvailable() {

            ConnectivityManager connectivity = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
            return activeInfo != null && activeInfo.isConnected();
        }
        protected void handleResult(String result){

            super.onPostExecute(result);
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            // The progress dialog is closed before the layout swap, so it does not cover step
            // three.
            if ("true".equals(result)) {

                // Within this class, step three is shown only from here, so the password form
                // appears only after the server has accepted the code.
                setContentView(R.layout.activity_reset_password_step3);
                bindStepThree();

            } else if ("false".equals(result)) {

                // Failure logging and dialog choice are the same as in CheckUserTask.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String timestamp = formatter.format(new Date());
                new ApiErrorLogDao(ResetPasswordActivity.this);

                ApiErrorLogDao.insert(Build.MODEL,ApiClient.clientOs,ApiClient.lastErrorUrl,ApiClient.lastErrorMethod,ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody,timestamp);

                // As in CheckUserTask, this code leads to LoginActivity whichever way the dialog
                // closes, and the cache is deleted right after show().
                if("710101".equals(errCode)) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(context);

                } else if(AppUtils.isAllowedCode(errCode)) {

                    // Cancelling this dialog calls AppUtils.logout, and the cache is deleted
                    // without waiting for the user.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(ResetPasswordActivity.this);

                }else{

                    // Offline beats the server message here, as in the other tasks.
                    if(!isNetworkAvailable()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(getResources().getString(R.string.api_neterr_message));
                        dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog.create().show();
                    }else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(errMsg);
                        dialog.create().show();

                    }
                }

                // Sent after whichever dialog was shown, and only for an explicit "false". A null
                // or unexpected status below records no failure event.
                MobclickAgent.onEvent(ResetPasswordActivity.this, "reset_password_code_verify_failed");
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("reset_password_code_verify_failed")
                        .build());

            }else{
                // Reached for null, "" or any other status. No failure event is sent from this
                // branch.
                if(!isNetworkAvailable()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(getResources().getString(R.string.api_neterr_message));
                    dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.create().show();
                }else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(getResources().getString(R.string.api_error_message));
                    dialog.create().show();
                }
            }
        }

    }

    /**
     * Asks the server to send a reset code. Its results produce dialogs only and never change the
     * screen.
     */
    @SuppressLint("StaticFieldLeak")
    private class SendCodeTask extends AsyncTask<String, Integer, String> {

        String status = "", errId = "", errCode = "", errMsg = "";

        private final Context context;

        SendCodeTask(Context context){
            this.context = context;
        }



        @Override
        protected void onPreExecute() {

            // Shown over step two while the request runs. The countdown started by the click keeps
            // ticking underneath.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return parseStatus(params);
        }

        @Override
        protected void onPostExecute(String result){
            handleResult(result);
        }

        protected String parseStatus(String... params) {

            // ApiClient.requestPasswordReset receives the cached value, the user id and the
            // mobile.
            String response = ApiClient.requestPasswordReset(params);
            String result = null;

            try {
                JSONObject jsonData = new JSONObject(response);
                if (!jsonData.isNull("status"))
                    status = jsonData.getString("status");
                if (!jsonData.isNull("err_id"))
                    errId = jsonData.getString("err_id");
                if (!jsonData.isNull("err_code"))
                    errCode = jsonData.getString("err_code");
                if (!jsonData.isNull("err_msg"))
                    errMsg = jsonData.getString("err_msg");
                result = status;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        private boolean isNetworkAvailable() {

            ConnectivityManager connectivity = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
            return activeInfo != null && activeInfo.isConnected();
        }

        protected void handleResult(String result){

            super.onPostExecute(result);
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            // Success needs no action beyond closing the spinner. The user now types the code, and
            // the send button stays disabled until the countdown ends.
            if ("true".equals(result)) {



            } else if ("false".equals(result)) {

                // A failed send is logged like the other tasks' failures. The send button stays
                // disabled until the countdown finishes, even after a failure.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String timestamp = formatter.format(new Date());
                new ApiErrorLogDao(ResetPasswordActivity.this);

                ApiErrorLogDao.insert(Build.MODEL,ApiClient.clientOs,ApiClient.lastErrorUrl,ApiClient.lastErrorMethod,ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody,timestamp);

                // As in CheckUserTask, closing this dialog either way opens LoginActivity and
                // finishes the activity.
                if("710101".equals(errCode)) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(context);

                } else if(AppUtils.isAllowedCode(errCode)) {

                    // Cancelling calls AppUtils.logout, and the cache is deleted as soon as the
                    // dialog is shown.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(ResetPasswordActivity.this);

                }else{

                    if(!isNetworkAvailable()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(getResources().getString(R.string.api_neterr_message));
                        dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog.create().show();
                    }else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(errMsg);
                        dialog.create().show();

                    }
                }
            }else{
                // Covers null, "" and unexpected statuses: the network message when offline, and
                // the generic API error otherwise.
                if(!isNetworkAvailable()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(getResources().getString(R.string.api_neterr_message));
                    dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.create().show();
                }else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(getResources().getString(R.string.api_error_message));
                    dialog.create().show();
                }
            }
        }

    }

    /**
     * Drives the waiting period on getCodeButton. Each tick shows the whole seconds left, and
     * onFinish restores the label, colour and clickability that the click in bindStepTwo took
     * away. It reads the getCodeButton field at each callback, so it updates whichever button that
     * field refers to at that moment.
     */
    public class CodeCountDownTimer extends CountDownTimer {

        CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            // Both values are in milliseconds. bindStepTwo passes 30000 and 1000.
            super(millisInFuture, countDownInterval);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates. For example, 29400 ms left shows as "(29)" after the
            // verify-code label.
            getCodeButton.setText(getResources().getString(R.string.profile_editmobile_button_verifyCode) + "(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            // Apart from leaving and re-entering step two, this is the only place that makes the
            // send button clickable again after a request.
            getCodeButton.setClickable(true);
            getCodeButton.setTextColor(getResources().getColor(R.color.colorWhite));
            getCodeButton.setText(getResources().getString(R.string.profile_editmobile_button_getVerificationCode));
        }
    }
}
