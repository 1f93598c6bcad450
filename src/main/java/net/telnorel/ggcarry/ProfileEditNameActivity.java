/*
 * Shows the user's real name and, while it is unverified, lets them submit it to the server. On
 * launch the screen reads three intent extras and unlocks the name field and submit button only
 * when "IsVerifyRealName" is exactly "false". Submit passes the cached value and the typed name to
 * SaveNameTask, which calls ApiClient off the main thread, parses the JSON reply into its fields,
 * then picks a dialog from the parsed status on the main thread. The activity also hides the soft
 * keyboard when a touch lands outside the focused EditText, and reports screen views and the save
 * event to Umeng and Google Analytics.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 提交真实姓名页面
 */

public class ProfileEditNameActivity extends AppCompatActivity {

    /**
     * Shared by SaveNameTask: created in onPreExecute and dismissed in showResult, so it is only
     * valid once a task has started.
     */
    private ProgressDialog progressDialog;
    private ImageView backImageView;
    private EditText nameEditText;
    private Button submitButton;
    private LinearLayout tipLayout;
    private RelativeLayout verifyNameLayout;
    private TextView lockTextView;
    String isVerifyRealName = "";
    String isVerifiedUserName = "";
    String userName = "";

    /**
     * Static, but reassigned in every onCreate; onResume depends on that assignment having already
     * happened.
     */
    private static com.google.android.gms.analytics.Tracker analyticsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_editname);


        analyticsTracker = ((UmengApplication) getApplication()).getTracker();

        backImageView = (ImageView) findViewById(R.id.profile_imageView_back);
        nameEditText = (EditText) findViewById(R.id.profile_editText_name);
        submitButton = (Button) findViewById(R.id.profile_button_submit);
        tipLayout = (LinearLayout) findViewById(R.id.profile_LLayout_tip);
        verifyNameLayout = (RelativeLayout) findViewById(R.id.profile_layout_showVerifyName);
        lockTextView = (TextView) findViewById(R.id.profile_textView_lock);

        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                // A missing extra yields null here. Only the exact string "false" unlocks editing,
                // so null, "" (no extras) or "true" all lock the field.
                isVerifyRealName = getIntent().getStringExtra("IsVerifyRealName");
                isVerifiedUserName = getIntent().getStringExtra("isVerifiedUserName");
                userName = getIntent().getStringExtra("user_name");
            }
        }

        nameEditText.setText(userName);
        nameEditText.addTextChangedListener(new RegexInputWatcher(nameEditText));

        // 如果沒綁定真實姓名的話
        if ("false".equals(isVerifyRealName)) {
            nameEditText.setEnabled(true);
            tipLayout.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            lockTextView.setVisibility(View.GONE);

        } else {

            nameEditText.setEnabled(false);
            tipLayout.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            lockTextView.setVisibility(View.VISIBLE);
        }

        backImageView.setOnClickListener(new ToProfileClickListener());

        submitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                String name = nameEditText.getText().toString();

                // Only the empty string is rejected, so text made only of spaces is still sent.
                if (!"".equals(name)) {

                    // Order matters: performRequest reads the name from index 1 and hands the
                    // whole array to ApiClient.updateRealName.
                    String[] send = {AppUtils.readCache(ProfileEditNameActivity.this),
                            name};
                    //開始呼叫
                    new SaveNameTask(ProfileEditNameActivity.this).execute(send);

                    // Logged as soon as the task starts, before the server answers, so both
                    // analytics services count attempts rather than successes.
                    com.umeng.analytics.MobclickAgent.onEvent(ProfileEditNameActivity.this, "save_real_name");

                    analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("save_real_name")
                            .build());

                } else {
                    nameEditText.setError(getResources().getString(R.string.editText_blank_error));
                }


            }
        });
    }

    /**
     * Closes the screen without setting a result and plays a left-to-right slide.
     */
    private class ToProfileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }

    /**
     * The Task to save name.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveNameTask extends AsyncTask<String, Void, String> {

        private final Context context;
        /**
         * Filled by performRequest in the background and read by showResult on the main thread;
         * keys absent or null in the reply leave these as empty strings.
         */
        String status = "";
        String err_id = "";
        String err_code = "";
        String err_msg = "";
        String data = "";
        /**
         * Holds the submitted name for the success dialog's result, separate from the activity's
         * own userName field.
         */
        String userName = "";

        @Override
        protected String doInBackground(String... args) {
            return performRequest(args);
        }

        @Override
        protected void onPostExecute(String result) {

            showResult(result);
        }

        SaveNameTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        /**
         * Returns "ok" when the reply parses and null when any exception is thrown. showResult
         * ignores this value and branches on the status field parsed from the JSON.
         */
        protected String performRequest(String... args) {

            String response = ApiClient.updateRealName(args);
            String status = "ok";

            try {
                // A null or non-JSON response throws here and is caught, so this.status stays ""
                // and showResult falls through to the generic error message.
                JSONObject json = new JSONObject(response);
                if (!json.isNull("status")) {
                    this.status = json.getString("status");
                }
                if (!json.isNull("err_id")) {
                    this.err_id = json.getString("err_id");
                }
                if (!json.isNull("err_code")) {
                    this.err_code = json.getString("err_code");
                }
                if (!json.isNull("err_msg")) {
                    this.err_msg = json.getString("err_msg");
                }
                if (!json.isNull("data")) {
                    this.data = json.getString("data");
                }

                // Set only after parsing succeeds, so a failed parse leaves the name empty, but
                // that case never reaches the success dialog.
                this.userName = args[1];

            } catch (Exception ex) {
                ex.printStackTrace();
                status = null;
            }

            return status;

        }

        /**
         * Dismisses the progress dialog first, then branches three ways on the parsed status:
         * exactly "true", exactly "false", or anything else.
         */
        protected void showResult(String status) {
            super.onPostExecute(status);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if ("true".equals(this.status)) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);


            /*  AlertDialog 按鈕的事件 */
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.profile_editname_message_success));

                // No cancel listener is set, so only this button returns the result and closes the
                // screen; dismissing the dialog any other way leaves the screen open.
                builder.setPositiveButton(
                        getResources().getString(R.string.message_buttton_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                                // The submitted name goes back under "user_name", the same key
                                // this screen reads on entry.
                                setResult(RESULT_OK, new Intent().putExtra("user_name", userName));

                                finish();

                            }

                        }
                );

                AlertDialog alert = builder.create();
                alert.show();

            } else if ("false".equals(this.status)) {
                //每次error記錄下時間
                SimpleDateFormat sDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String str = sDate.format(curDate);

                ApiErrorLogDao dao = new ApiErrorLogDao(ProfileEditNameActivity.this);
                // Stores the device model, the request details ApiClient keeps in its static
                // last-error fields, and the timestamp, for every "false" status whatever the
                // error code.
                dao.insert(
                        Build.MODEL,
                        ApiClient.clientOs,
                        ApiClient.lastErrorUrl,
                        ApiClient.lastErrorMethod,
                        ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody,
                        str);

                // This error code is handled by sending the user to the login screen and clearing
                // the cache.
                if ("710101".equals(this.err_code)) {
                    //未登入或已登出之重新登入動作
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);

                    builder.setTitle(getResources().getString(R.string.message_title));
                    // The dialog text comes from the server's err_msg, so it can be empty if the
                    // reply had none.
                    builder.setMessage(err_msg);

                    // Runs when the dialog is cancelled by back press or an outside tap, so those
                    // ways out of this dialog lead to the login screen too, not only the button.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();

                        }
                    });

                    builder.setPositiveButton(
                            getResources().getString(R.string.message_login),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {


                                    Intent intent = new Intent();
                                    intent.setClass(context, LoginActivity.class);
                                    startActivity(intent);

                                    finish();
                                }

                            }
                    );

                    AlertDialog alert = builder.create();
                    alert.show();

                    // Runs as soon as the dialog is shown, before the user responds, so the cache
                    // is gone whichever way the dialog closes.
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(this.err_code)) {
                    //特定錯誤碼時先跳出訊息，取消後登出
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);

                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(err_msg);

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });


                    AlertDialog alert = builder.create();
                    alert.show();
                    // As in the login branch, the cache is cleared right away, before the dialog
                    // is cancelled.
                    AppUtils.deleteCache(ProfileEditNameActivity.this);
                } else {
                    //警告訊息顯示
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);

                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(err_msg);

                    AlertDialog alert = builder.create();
                    alert.show();
                }

            } else {
                //通用錯誤訊息
                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);

                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));

                AlertDialog alert = builder.create();
                alert.show();

            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with MobclickAgent.onPause below so Umeng can time each visit; the Google screen
        // view is sent on every resume.
        com.umeng.analytics.MobclickAgent.onResume(this);
        analyticsTracker.setScreenName("ProfileRealName");
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }


    /**
     * On a finger-down outside the focused EditText, the keyboard is hidden. If hiding succeeds
     * the touch is consumed and never reaches the views underneath; otherwise it is dispatched as
     * usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 获得当前得到焦点的View
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, event)) {
                if (hideKeyboard(v.getWindowToken())) {
                    return true;
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * window bounds. With the field at (40,200) and 300x60 in size, a touch at (100,230) is inside
     * and gives false, while (100,300) gives true. The strict comparisons count the exact edges as
     * outside.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        boolean val = false;
        if (v != null && v instanceof EditText) {
            int coordinates[] = {0, 0};
            v.getLocationInWindow(coordinates);
            int x = coordinates[0];
            int y = coordinates[1];
            int bottomY = y + v.getHeight();
            int rightX = x + v.getWidth();
            if (!(event.getX() > x && event.getX() < rightX && event.getY() > y && event.getY() < bottomY)) {
                val = true;
            }
        }

        return val;
    }

    /**
     * True only when a window token exists and the input method manager reports that it actually
     * hid the keyboard.
     */
    private boolean hideKeyboard(IBinder ibinder) {
        if (ibinder != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(ibinder, InputMethodManager.HIDE_NOT_ALWAYS);
        }

        return false;

    }
}
