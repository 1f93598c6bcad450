/*
 * Lets a signed-in user change their password. The submit handler checks the three fields locally,
 * then passes the cached value and both passwords to a background task that calls the API and
 * parses its JSON reply. The task's status string decides the outcome on the UI thread: "true"
 * shows a success dialog that leads back to MainActivity and logs out, and "false" records the
 * failed request and shows the server message with follow-up that depends on the error code. Any
 * other result shows a generic API error. A touch outside the focused text field hides the soft
 * keyboard.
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

import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ProfileEditPasswordActivity extends AppCompatActivity {

    private ImageView backImage;
    private Button submitButton;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    /**
     * Created in PasswordSubmitTask.onPreExecute and dismissed in its onPostExecute, so it stays
     * null until the first valid submit.
     */
    private ProgressDialog progressDialog;
    /**
     * Static, so every instance shares it and each onCreate reassigns it. The submit handler sends
     * an analytics event through it, so onCreate must run first.
     */
    private static Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_editpassword);

        // getApplication() must return a UmengApplication, or this cast throws ClassCastException
        // and the screen fails to open.
        UmengApplication application = (UmengApplication) getApplication();
        tracker = application.getTracker();
        backImage = (ImageView) findViewById(R.id.password_imageView_back);
        oldPasswordInput = (EditText) findViewById(R.id.password_editText_oriPwd);
        newPasswordInput = (EditText) findViewById(R.id.password_editText_newPwd);
        confirmPasswordInput = (EditText) findViewById(R.id.password_editText_comPwd);
        submitButton = (Button) findViewById(R.id.password_button_submit);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The enter and exit animations reverse the usual forward transition, so the
                // screen slides back out to the right.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        submitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                String oriPwd = oldPasswordInput.getText().toString();
                String newPwd = newPasswordInput.getText().toString();
                String comPwd = confirmPasswordInput.getText().toString();
                // Length and equality checks run only when all three fields are non-empty.
                // Otherwise every blank field gets its own error, so several can show at once.
                // Text is not trimmed, so a field of spaces counts as filled.
                if (!"".equals(oriPwd) && !"".equals(newPwd) && !"".equals(comPwd)) {
                    // The checks stop at the first failure, so each tap marks one field. For
                    // example, old "12345" with new "1" marks only the old field, because 5 < 6
                    // fails first.
                    if (oriPwd.length() < 6) {
                        oldPasswordInput.setError(getResources().getString(R.string.login_label_signuppassworderr));
                    } else if (newPwd.length() < 6) {
                        newPasswordInput.setError(getResources().getString(R.string.login_label_signuppassworderr));
                    } else if (comPwd.length() < 6) {
                        confirmPasswordInput.setError(getResources().getString(R.string.login_label_signuppassworderr));
                    } else if (newPwd.equals(oriPwd)) { // newPwd 不能同 oldPwd
                        // Both the new and confirm fields get the same-password error, so the user
                        // sees which pair clashes.
                        confirmPasswordInput.setError(getResources().getString(R.string.resetPassword_hint_newPassworderr));
                        newPasswordInput.setError(getResources().getString(R.string.resetPassword_hint_newPassworderr));
                    } else {
                        confirmPasswordInput.setHintTextColor(getResources().getColor(R.color.colorRanking_Left_clicked));
                        // Only reached when all three fields have at least 6 characters and the
                        // new password differs from the old one. The confirm field is checked last
                        // and is never sent to the server.
                        if (newPwd.equals(comPwd)) {
                            // The order cached value, old password, new password is the parameter
                            // order handed to ApiClient.updatePassword.
                            String[] params = {AppUtils.readCache(ProfileEditPasswordActivity.this), oriPwd, newPwd};
                            new PasswordSubmitTask(ProfileEditPasswordActivity.this).execute(params);
                            // Both analytics events fire as soon as the request starts, whatever
                            // the server later replies.
                            MobclickAgent.onEvent(ProfileEditPasswordActivity.this, "save_new_password");
                            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("save_new_password").build());
                        } else {
                            confirmPasswordInput.setError(getResources().getString(R.string.profile_editpassword_message_notMatch));
                        }
                    }
                } else {
                    if ("".equals(oriPwd))
                        oldPasswordInput.setError(getResources().getString(R.string.editText_blank_error));
                    if ("".equals(newPwd))
                        newPasswordInput.setError(getResources().getString(R.string.editText_blank_error));
                    if ("".equals(comPwd))
                        confirmPasswordInput.setError(getResources().getString(R.string.editText_blank_error));
                }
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
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked. When the keyboard is actually hidden, the event is consumed
        // and never reaches the views, so that first tap does nothing else.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // isTouchOutside returns false for a null focus view, so v is non-null whenever
            // hideKeyboard is reached.
            if (isTouchOutside(v, ev)) {
                if (hideKeyboard(v.getWindowToken())) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True only when the focused view is an EditText and the touch lies outside its window
     * rectangle. The comparisons are strict, so edges count as outside. For example, a field at
     * left 40, top 200, sized 300x80 has a bottom of 280: a touch at y 250 is inside, and one at y
     * 280 is outside.
     */
    private boolean isTouchOutside(View v, MotionEvent event) {
        boolean isOutside = false;
        if (v != null && (v instanceof EditText)) {
            int leftTop[] = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                isOutside = false;
            } else {
                isOutside = true;
            }
        }
        return isOutside;
    }

    /**
     * Returns the result of hideSoftInputFromWindow, which is true only if the keyboard was
     * actually hidden. A null token returns false, so the touch is passed on normally.
     */
    private boolean hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            return im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private class PasswordSubmitTask extends AsyncTask<String, Integer, String> {
        private final Context context;
        /**
         * Each field starts empty, so a reply without that key leaves "" and later code-equality
         * checks simply fail to match.
         */
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";

        PasswordSubmitTask(Context ctx) {
            context = ctx;
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        protected String doInBackground(String... params) {
            return parseResponse(params);
        }

        /**
         * Returns the reply's status string. A missing or non-JSON reply makes the JSONObject
         * constructor throw, so null is returned and onPostExecute shows the generic API error.
         */
        protected String parseResponse(String... params) {
            String response = ApiClient.updatePassword(params);
            try {
                JSONObject jObj = new JSONObject(response);
                // isNull is true both for an absent key and for a JSON null, so either case keeps
                // the default "".
                if (!jObj.isNull("status")) status = jObj.getString("status");
                if (!jObj.isNull("err_id")) errId = jObj.getString("err_id");
                if (!jObj.isNull("err_code")) errCode = jObj.getString("err_code");
                if (!jObj.isNull("err_msg")) errMsg = jObj.getString("err_msg");
                return status;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //cancels the ProgressDialog
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only the exact string "true" counts as success. The dialog has no cancel listener,
            // so dismissing it with back leaves the user on this screen without logging out.
            if ("true".equals(result)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.profile_editpassword_message_success));
                builder.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(context, MainActivity.class);
                        startActivity(intent);
                        // The order is start MainActivity, close this screen, then log out.
                        finish();
                        AppUtils.logout(context);
                    }
                });
                builder.create().show();
            } else if ("false".equals(result)) {
                // The local time is recorded as year/month/day hour:minute:second and stored with
                // the failed request.
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String created = df.format(new Date());
                // Reads the request details that ApiClient kept in static fields from its last
                // failed call. They are only meaningful if this request was the one that set them.
                ApiErrorLogDao apiErrorLogDao = new ApiErrorLogDao(ProfileEditPasswordActivity.this);
                apiErrorLogDao.insert(Build.MODEL
                        , ApiClient.clientOs
                        , ApiClient.lastErrorUrl
                        , ApiClient.lastErrorMethod
                        , ApiClient.lastErrorHeaders
                        , ApiClient.lastErrorBody
                        , created);

                // For 710101 the server message is shown and the cache is cleared. Cancelling the
                // dialog (back or an outside tap), or pressing the login button, opens
                // LoginActivity and closes this screen.
                if ("710101".equals(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.create().show();
                    // The cache is deleted as soon as the dialog is shown, before the user presses
                    // anything.
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errCode)) {
                    // This dialog has no buttons, so logout runs only when it is cancelled. The
                    // cache is deleted right away regardless.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            AppUtils.logout(context);
                        }
                    });
                    builder.create().show();
                    AppUtils.deleteCache(ProfileEditPasswordActivity.this);
                } else {
                    // Other error codes only show the server message, which is empty if the reply
                    // had no err_msg.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.create().show();
                }
            } else {
                // Reached for a null result (the request or parsing failed) or for any status
                // other than "true" or "false".
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));
                builder.create().show();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LogoutTask extends AsyncTask<String, Integer, String> {
        private final Context context;
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";

        LogoutTask(Context ctx) {
            context = ctx;
        }

        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {
            return parseResponse(params);
        }

        protected String parseResponse(String... params) {
            String response = ApiClient.logout(params);
            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.isNull("status")) status = jObj.getString("status");
                if (!jObj.isNull("err_id")) errId = jObj.getString("err_id");
                if (!jObj.isNull("err_code")) errCode = jObj.getString("err_code");
                if (!jObj.isNull("err_msg")) errMsg = jObj.getString("err_msg");
                return status;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ("true".equals(result)) {
                AppUtils.clearCookies(context);
                AppUtils.deleteCache(context);
                // setResult is called before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            } else if ("false".equals(result)) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String created = df.format(new Date());
                ApiErrorLogDao apiErrorLogDao = new ApiErrorLogDao(ProfileEditPasswordActivity.this);
                apiErrorLogDao.insert(Build.MODEL
                        , ApiClient.clientOs
                        , ApiClient.lastErrorUrl
                        , ApiClient.lastErrorMethod
                        , ApiClient.lastErrorHeaders
                        , ApiClient.lastErrorBody
                        , created);

                // Failure handling matches PasswordSubmitTask: the request is logged, then the
                // dialog depends on whether the code is 710101, allowed by AppUtils.isAllowedCode,
                // or something else.
                if ("710101".equals(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.create().show();
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            AppUtils.logout(context);
                        }
                    });
                    builder.create().show();
                    AppUtils.deleteCache(ProfileEditPasswordActivity.this);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.create().show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));
                builder.create().show();
            }
        }
    }
}
