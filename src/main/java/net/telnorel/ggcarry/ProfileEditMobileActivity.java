/*
 * Lets the user enter a mobile number, request a verification code for it, and then submit the
 * number with that code. The intent extra "tel" decides whether the current number is shown or
 * whether the screen switches to its no-number texts. The get-code button starts
 * RequestVerifyCodeTask and a 30-second VerifyCodeCountDownTimer that keeps the button disabled.
 * The submit button checks both inputs, starts SaveMobileTask and logs an analytics event. Both
 * tasks parse status and err_* fields on a background thread, then show a success, error, login,
 * logout or generic dialog on the UI thread. The tasks and timer share the activity's
 * progressDialog, countDownTimer and static analyticsTracker fields.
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
import android.os.CountDownTimer;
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ProfileEditMobileActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;
    private EditText mobileEditText;
    private EditText verifyCodeEditText;
    ImageView backImageView;
    Button submitButton;
    Button getVerifyCodeButton;
    TextView oriMobileLabel;
    TextView oriMobileNumberText;
    TextView mobileLabel;
    RelativeLayout verifyMobileLayout;

    String mobile = "";
    String isVerifiedMobile = "";

    /**
     * Shared by every instance of this activity because it is static; it is built once when the
     * class loads.
     */
    private static com.google.i18n.phonenumbers.PhoneNumberUtil phoneNumberUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();

    /**
     * Static, but reassigned from the application in each onCreate, so onResume and the submit
     * handler depend on onCreate having run first.
     */
    private static com.google.android.gms.analytics.Tracker analyticsTracker;

    /**
     * Holds the most recently started countdown so onDestroy can cancel it; it stays null until
     * the first accepted code request.
     */
    ProfileEditMobileActivity.VerifyCodeCountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_editmobile);

        UmengApplication application = (UmengApplication) getApplication();
        analyticsTracker = application.getTracker();

        backImageView = (ImageView)findViewById(R.id.mobile_imageView_back);
        mobileEditText = (EditText)findViewById(R.id.mobile_editText_mobile);
        verifyCodeEditText = (EditText)findViewById(R.id.mobile_editText_verifyCode);
        submitButton = (Button)findViewById(R.id.mobile_button_submit);
        getVerifyCodeButton = (Button)findViewById(R.id.mobile_button_getVerifyCode);
        oriMobileLabel = (TextView) findViewById(R.id.mobile_textView_showOriMobile);
        oriMobileNumberText = (TextView) findViewById(R.id.mobile_textView_showOriMobileNumber);
        mobileLabel = (TextView) findViewById(R.id.mobile_textView_mobile);
        verifyMobileLayout = (RelativeLayout) findViewById(R.id.mobile_RLayout_showVerifyMobile);

        // The field keeps the number passed in by the caller, while the click handlers read the
        // typed number into locals of the same name. If the "tel" extra is absent, getStringExtra
        // returns null, "".equals(null) is false, and the else branch runs instead of the
        // no-number layout.
        mobile = this.getIntent().getStringExtra("tel");
        isVerifiedMobile = this.getIntent().getStringExtra("isVerifiedMobile");

        //簡訊驗證
        if("".equals(mobile)){
            // An empty "tel" extra hides both original-number views and switches the label and
            // submit button to their no-number texts.
            oriMobileLabel.setVisibility(View.GONE);
            oriMobileNumberText.setVisibility(View.GONE);
            mobileLabel.setText(getResources().getString(R.string.profile_editmobile_label_mobile));
            submitButton.setText(getResources().getString(R.string.profile_editmobile_button_submit));
        }else{
            oriMobileNumberText.setText(mobile);
        }

        //返回
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish so the slide animation replaces the default exit
                // transition of this screen.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        //取得驗證碼
        getVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the typed value into a local, leaving the field set from the intent
                // unchanged.
                String mobile = mobileEditText.getText().toString();

                if("".equals(mobile)){
                    mobileEditText.setError(getResources().getString(R.string.editText_blank_error));
                }else{
                    // The blank check comes first, so an empty field shows the blank error rather
                    // than the format error.
                    if(AppUtils.isValidPhoneNumber(mobile)){
                        // The order matters: the value from AppUtils.readCache comes first and the
                        // typed number second, and ApiClient.verifyMobile receives them in that
                        // order.
                        String[] params = { AppUtils.readCache(ProfileEditMobileActivity.this), mobile };
                        //呼叫request verify code
                        new ProfileEditMobileActivity.RequestVerifyCodeTask(ProfileEditMobileActivity.this).execute(params);

                        //倒數
                        getVerifyCodeButton.setClickable(false);
                        // The button is disabled as soon as the request is sent, not when it
                        // returns. A failed request still waits out the full countdown before the
                        // user can retry.
                        getVerifyCodeButton.setTextColor(getResources().getColor(R.color.colorHint));

                        // 30 * 1000 = 30,000 ms in total with a tick every 1,000 ms. Only onFinish
                        // makes the button clickable again.
                        countDownTimer = new ProfileEditMobileActivity.VerifyCodeCountDownTimer(30 * 1000, 1000);
                        countDownTimer.start();
                    }else{
                        mobileEditText.setError(getResources().getString(R.string.editText_mobile_error));
                    }
                }
            }
        });

        //驗證手機
        submitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                    // Locals shadow the field. Both blank checks run independently, so two empty
                    // fields get two errors at once.
                    String mobile = mobileEditText.getText().toString();
                    String verifyCode = verifyCodeEditText.getText().toString();

                    if ("".equals(mobile) || "".equals(verifyCode)) {
                        if ("".equals(mobile)) {
                            mobileEditText.setError(getResources().getString(R.string.editText_blank_error));
                        }

                        if ("".equals(verifyCode)) {
                            verifyCodeEditText.setError(getResources().getString(R.string.editText_blank_error));
                        }
                    } else {
                        // The code check runs before the number check. With a bad code and a bad
                        // number, only the code error is shown, and the number is checked on the
                        // next tap.
                        if (!AppUtils.isFourDigitCode(verifyCode)) {
                            verifyCodeEditText.setError(getResources().getString(R.string.editText_validNo_error));
                        }else{
                            if (!AppUtils.isValidPhoneNumber(mobile)) {
                                mobileEditText.setError(getResources().getString(R.string.editText_mobile_error));
                            } else {
                                // The argument order is the readCache value, then the number, then
                                // the code, matching how ApiClient.verifyByMobile is called in
                                // sendSaveMobileRequest.
                                String[] params = {AppUtils.readCache(ProfileEditMobileActivity.this), mobile, verifyCode};
                                new ProfileEditMobileActivity.SaveMobileTask(ProfileEditMobileActivity.this).execute(params);

                                //save LOG
                                com.umeng.analytics.MobclickAgent.onEvent(ProfileEditMobileActivity.this, "verify_save_mobile");
                                //For Google Analytics
                                analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                        .setCategory("Action")
                                        .setAction("verify_save_mobile")
                                        .build());
                            }
                        }
                    }
                }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        //For Google Analytics
        //把螢幕名字傳給Google Analytics
        analyticsTracker.setScreenName("ProfileMobile");
        // The screen name is set on the tracker before the hit is built, so this screen view is
        // reported under "ProfileMobile".
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        //For Umeng Analytics
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        //For Umeng Analytics
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the countdown so its ticks no longer write to the button of a closed screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked. If a focused EditText is tapped outside and the keyboard
        // really hides, the event is consumed and the tapped view never receives it. Otherwise
        // normal dispatch runs.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isOutsideEditText(v, ev)) {
                if (hideKeyboard(v.getWindowToken())) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 觸碰位置在目前焦點的EditText之外時回傳true
    private boolean isOutsideEditText(View v, MotionEvent ev) {
        // Any focused view that is not an EditText, or no focus at all, counts as inside, so no
        // keyboard hiding happens.
        if (v != null && (v instanceof EditText)) {
            int[] location = new int[] { 0, 0 };
            // The window coordinates of the view are compared with the event's coordinates as seen
            // at the activity's dispatch level.
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The comparisons are strict, so edges count as outside. For a field at left 40 with
            // width 200, x = 100 is inside, while x = 40 and x = 240 are both outside.
            return !(ev.getX() > left && ev.getX() < right &&
                    ev.getY() > top && ev.getY() < bottom);
        } else {
            return false;
        }
    }

    /**
     * Returns false for a null token without calling the input method service. Otherwise it
     * returns whatever hideSoftInputFromWindow reports.
     */
    private boolean hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED. In that
            // case the call returns false and the touch is dispatched normally.
            return imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    /**
     * A non-static inner task, so its callbacks can use the activity's resources, dialogs and
     * finish. The status and err_* fields are written in doInBackground and read in the result
     * callback, and they start as "" so absent keys stay empty.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveMobileTask extends AsyncTask {
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";

        private final Context context;

        SaveMobileTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The activity-level progressDialog is created here and dismissed in showSaveResult.
            // It is shown on the UI thread before the background request begins.
            progressDialog = new ProgressDialog(this.context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because execute was given a String[] as its varargs array.
            return sendSaveMobileRequest((String[]) params);
        }

        protected String sendSaveMobileRequest(String... params) {
            //API驗證手機號碼
            String responseString = ApiClient.verifyByMobile(params);
            try{
                // Any failure here, including a body that is not JSON, is caught and returns null,
                // which showSaveResult treats as the generic API error.
                JSONObject jsonObject = new JSONObject(responseString);
                // isNull is true both for a missing key and for a JSON null. getString turns a
                // non-string value into text, so a boolean true becomes "true".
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
                return status;
            }catch (Exception ex){
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object s) {
            String status = (String) s;
            this.showSaveResult(status);
        }

        protected void showSaveResult(String status) {
            super.onPostExecute(status);

            // The progress dialog is closed before any result dialog is built, whatever the
            // outcome.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            // Three outcomes: "true" means success, "false" is a server-reported error handled by
            // errCode, and anything else, including null, gets the generic API error message.
            if("true".equals(status)){
                //驗證成功
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.alertDialog);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.profile_editmobile_message_success));
                builder.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //回傳RESULT_OK給上一頁
                        setResult(RESULT_OK);
                        finish();
                    }

                });
                builder.create().show();
            }else if ("false".equals(status)) {
                //取得timeStamp
                String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());

                //傳送錯誤報告
                ApiErrorLogDao errorReporter = new ApiErrorLogDao(ProfileEditMobileActivity.this);
                // The error record is filled from ApiClient's static fields as they stand at this
                // moment, together with the device model.
                errorReporter.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, timeStamp);

                //判斷是否要跳出提示訊息
                if ("710101".equals(errCode)) {
                    //跳轉到登入頁
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    // errMsg comes straight from the server response and is "" if err_msg was
                    // missing or null.
                    builder.setMessage(errMsg);
                    // The user can leave this dialog by the button, the back key or an outside
                    // tap. Each of these leads to LoginActivity once and closes this screen.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            ProfileEditMobileActivity.this.startActivity(intent);
                            ProfileEditMobileActivity.this.finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            ProfileEditMobileActivity.this.startActivity(intent);
                            ProfileEditMobileActivity.this.finish();
                        }
                    });
                    builder.create().show();
                    // The cache is cleared as soon as the dialog is shown, before the user
                    // responds to it.
                    AppUtils.deleteCache(context);
                } else {
                    // Covers codes accepted by AppUtils.isAllowedCode. This dialog has no buttons,
                    // so it closes by being cancelled, and onDismiss then calls AppUtils.logout.
                    if (AppUtils.isAllowedCode(errCode)) {
                        //登出
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.alertDialog);
                        builder.setTitle(getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppUtils.logout(context);
                            }
                        });
                        builder.create().show();
                        AppUtils.deleteCache(ProfileEditMobileActivity.this);
                    } else {
                        //跳提示訊息
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.alertDialog);
                        builder.setTitle(getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        builder.create().show();
                    }
                }
            } else {
                // This path is reached when the response could not be parsed or its status was
                // neither "true" nor "false".
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.alertDialog);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));
                builder.create().show();
            }
        }
    }

    /**
     * Same parsing and error routing as SaveMobileTask, but it shows no progress dialog; the
     * running countdown on the button is the only feedback.
     */
    @SuppressLint("StaticFieldLeak")
    private class RequestVerifyCodeTask extends AsyncTask{
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";

        private final Context context;

        RequestVerifyCodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Object doInBackground(Object[] params) {
            return sendVerifyCodeRequest((String[]) params);
        }

        protected String sendVerifyCodeRequest(String... params) {
            //API取得驗證碼
            String responseString = ApiClient.verifyMobile(params);
            try{
                JSONObject jsonObject = new JSONObject(responseString);
                // As in SaveMobileTask, missing or null keys leave the fields at "", and
                // non-string values are converted to text.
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
                return status;
            }catch (Exception ex){
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object s) {
            String status = (String) s;
            this.showVerifyCodeResult(status);
        }

        protected void showVerifyCodeResult(String status) {
            super.onPostExecute(status);

            // A "true" status only confirms that the request was accepted; the entered code is
            // checked later by SaveMobileTask.
            if("true".equals(status)){
                //收到簡訊
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.alertDialog);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.profile_editmobile_message_getVerifyCode_success));
                // The empty listener only adds an OK button, which closes the dialog and does
                // nothing else.
                builder.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            }else if ("false".equals(status)) {
                //取得timeStamp
                String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());

                //傳送錯誤報告
                ApiErrorLogDao errorReporter = new ApiErrorLogDao(ProfileEditMobileActivity.this);
                // The error record is written before the errCode branches, so every "false" status
                // is logged, whichever dialog follows.
                errorReporter.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, timeStamp);

                //判斷是否要跳出提示訊息
                if ("710101".equals(errCode)) {
                    //跳轉到登入頁
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    // Cancelling by the back key or an outside tap leads to LoginActivity just
                    // like the button does, so each way out of this dialog closes this screen.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            ProfileEditMobileActivity.this.startActivity(intent);
                            ProfileEditMobileActivity.this.finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            ProfileEditMobileActivity.this.startActivity(intent);
                            ProfileEditMobileActivity.this.finish();
                        }
                    });
                    builder.create().show();
                    // As in SaveMobileTask, the cache is cleared right after the dialog is shown.
                    AppUtils.deleteCache(context);
                } else {
                    if (AppUtils.isAllowedCode(errCode)) {
                        //登出
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.alertDialog);
                        builder.setTitle(getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        // Any way this button-less dialog closes triggers the logout.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppUtils.logout(context);
                            }
                        });
                        builder.create().show();
                        AppUtils.deleteCache(ProfileEditMobileActivity.this);
                    } else {
                        //跳提示訊息
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.alertDialog);
                        builder.setTitle(getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        builder.create().show();
                    }
                }
            }else {
                // Reached on a parse failure or an unexpected status; the countdown keeps running
                // regardless.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.alertDialog);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));
                builder.create().show();
            }
        }
    }

    /**
     * Created from the get-code click handler on the UI thread, so its callbacks update the button
     * directly.
     */
    public class VerifyCodeCountDownTimer extends CountDownTimer {
        VerifyCodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores what the click handler changed: clickability, text color and the original
            // label.
            getVerifyCodeButton.setClickable(true);
            getVerifyCodeButton.setTextColor(getResources().getColor(R.color.colorWhite));
            getVerifyCodeButton.setText(getResources().getString(R.string.profile_editmobile_button_getVerificationCode));
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            // millisUntilFinished / 1000 is integer division, so a tick with 29,400 ms left shows
            // 29, and values under 1,000 would show 0.
            getVerifyCodeButton.setText(getResources().getString(R.string.profile_editmobile_button_verifyCode) + "(" + millisUntilFinished / 1000 + ")");
        }
    }
}
