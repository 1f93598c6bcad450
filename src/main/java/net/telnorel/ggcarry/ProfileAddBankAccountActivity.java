/*
 * Shows a form for adding a withdrawal bank account and sends it to the server. onCreate looks up
 * the views and starts LoadBankListTask, which fetches the bank list in the background. That task
 * fills nine parallel k* arrays, where index i in every array describes the same bank, and then
 * fills the spinner from kBankNames, so a spinner position is also an array index. The submit
 * click checks the form, reads the selected bank's row from those arrays and passes it with the
 * typed fields to SubmitBankAccountTask. Both tasks share the progressDialog field and handle
 * server errors the same way: log the error, then choose a dialog by err_code.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tasks are inner classes, so they read and replace the activity's fields directly. The k* arrays
 * are assigned only by LoadBankListTask, and the submit handler reads them.
 */
public class ProfileAddBankAccountActivity extends AppCompatActivity {
    private Spinner bankSpinner;
    private SpinnerAdapter spinnerAdapter;
    private EditText accountNameInput, accountNumberInput, provinceInput, cityInput, branchInput;
    private ProgressDialog progressDialog;
    private ArrayList<HashMap<String, String>> bankList = new ArrayList<HashMap<String, String>>();
    /**
     * Static, but reassigned from the application in every onCreate. onResume and the submit
     * handler use it only after that assignment.
     */
    private static Tracker analyticsTracker;
    Button submitButton;
    ImageView backImage;
    /**
     * Starts empty. parseBankList replaces this array and its eight siblings with new arrays of
     * the same length, so they stay index-aligned with each other and with the spinner.
     */
    String kBankIds[] = new String[]{};
    String kBankCodes[] = new String[]{};
    String kCurrencyCodes[] = new String[]{};
    String kEnglishNames[] = new String[]{};
    String kImageUrls[] = new String[]{};
    String kBankNames[] = new String[]{};
    String kCharges[] = new String[]{};
    String kSupportedAmounts[] = new String[]{};
    String kBankSiteUrls[] = new String[]{};

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView (R.layout.activity_profile_addbankaccount);

        // 取得共用的 analytics tracker
        UmengApplication application = (UmengApplication) getApplication();
        analyticsTracker = application.getTracker();

        bankSpinner = (Spinner) findViewById(R.id.bank_spinner_list);
        submitButton = (Button) findViewById(R.id.bank_button_submit);
        accountNameInput = (EditText) findViewById(R.id.bank_accountName);
        accountNumberInput = (EditText) findViewById(R.id.bank_account);
        provinceInput = (EditText) findViewById(R.id.bank_province);
        cityInput = (EditText) findViewById(R.id.bank_city);
        branchInput = (EditText) findViewById(R.id.bank_branch);
        backImage = (ImageView) findViewById(R.id.bank_imageView_back);

        // 以正規表示式限制輸入內容
        accountNameInput.addTextChangedListener(new RegexInputWatcher(accountNameInput, "[^\u4e00-\u9fa5]"));
        provinceInput.addTextChangedListener(new RegexInputWatcher(provinceInput, "[^\u4e00-\u9fa5]"));
        cityInput.addTextChangedListener(new RegexInputWatcher(cityInput, "[^\u4e00-\u9fa5]"));
        branchInput.addTextChangedListener(new RegexInputWatcher(branchInput, "[^\u4e00-\u9fa5]"));

        // A one-element array, so the cached value is the only argument
        // ApiClient.fetchWithdrawalBanks receives.
        String params[] = { AppUtils.readCache(this) };

        // Runs asynchronously; onCreate goes on to set the listeners before the list arrives.
        new LoadBankListTask(this).execute(params);

        // Spinner item selection Listener
        bankSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
                }
                @Override
                public void onNothingSelected (AdapterView<?> arg0) {
                }
            }
        );

        submitButton.setOnClickListener(
            new AppUtils.ThrottledClickListener() {
                @Override
                public void onThrottledClick (View view) {
                    // Checks do not return early, so one click can flag both empty fields and also
                    // show the alert.
                    boolean isVaild = true;
                    // The index into the k* arrays below, which fill the spinner. It is -1 while the
                    // spinner has no bank list (not loaded yet, or the request failed).
                    int position = bankSpinner.getSelectedItemPosition();
                    String accountname = accountNameInput.getText().toString();
                    String account = accountNumberInput.getText().toString();
                    String province = provinceInput.getText().toString();
                    String city = cityInput.getText().toString();
                    String branch = branchInput.getText().toString();

                    // 檢查欄位是否為空
                    if ("".equals(accountname) || "".equals(account)) {
                        isVaild = false;
                        if ("".equals(accountname)) {
                            accountNameInput.setError(getResources().getString(R.string.editText_blank_error));
                        }

                        if ("".equals(account)) {
                            accountNumberInput.setError(getResources().getString(R.string.editText_blank_error));
                        }
                    }

                    // The alert reuses the generic API error text, since a negative position means
                    // the bank list never filled the spinner.
                    if (position < 0) {
                        isVaild = false;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProfileAddBankAccountActivity.this, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(getResources().getString(R.string.api_error_message));
                        alertDialog.create().show();
                    }

                    // Reached only with position >= 0. The params are positional: 0 is the cache,
                    // 1 the name, 2 the number, 3–11 the selected bank's nine fields in
                    // declaration order, and 12–14 province, city and branch. For example, with
                    // three banks listed and the second one picked, position is 1 and every k*[1]
                    // is sent.
                    if (isVaild) {
                        String params[] = {
                            AppUtils.readCache(ProfileAddBankAccountActivity.this),
                            accountname,
                            account,
                            kBankIds[position],
                            kBankCodes[position],
                            kCurrencyCodes[position],
                            kEnglishNames[position],
                            kImageUrls[position],
                            kBankNames[position],
                            kCharges[position],
                            kSupportedAmounts[position],
                            kBankSiteUrls[position],
                            province,
                            city,
                            branch
                        };

                        // The task starts first. Both analytics events are then sent on every
                        // valid click, whether or not the server later accepts the account.
                        new SubmitBankAccountTask(ProfileAddBankAccountActivity.this).execute(params);
                        MobclickAgent.onEvent(ProfileAddBankAccountActivity.this, "withdraw_add_bank_submit");
                        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("withdraw_add_bank_submit").build());
                    }
                }
            }
        );

        backImage.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    // overridePendingTransition is called right after finish so the slide
                    // animation applies to this exit.
                    finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sent on every resume, so coming back from another screen counts as a new screen view.
        analyticsTracker.setScreenName("ProfileAddBank");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Paired with MobclickAgent.onPause below, so Umeng can time the session of this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    // 點擊其他地方收起鍵盤
    @Override
    public boolean dispatchTouchEvent (MotionEvent event) {
        // Only ACTION_DOWN is handled. When the keyboard is hidden, the touch returns true and is
        // consumed, so that tap does not reach the view under it. In every other case it is
        // dispatched as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();

            // Because of the short-circuit, a null focused view never reaches getWindowToken:
            // isTouchOutsideView returns false for null.
            if (isTouchOutsideView(view, event)
                && hideKeyboard(view.getWindowToken())) {
                return true;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its
     * rectangle in window coordinates. For example, an EditText at left 20, top 100, 300 wide and
     * 50 high is inside for x in (20, 320) and y in (100, 150). The bounds are strict, so a tap at
     * exactly y = 150 counts as outside.
     */
    private boolean isTouchOutsideView (View view, MotionEvent ev) {
        if ((view != null) && (view instanceof EditText)) {
            int location[] = { 0, 0 };

            view.getLocationInWindow(location);

            int left = location[0];
            int top = location[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();

            if ((ev.getX() > left) && (ev.getX() < right)
                && (ev.getY() > top) && (ev.getY() < bottom)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the boolean from hideSoftInputFromWindow, or false for a null token;
     * dispatchTouchEvent uses it to decide whether to consume the touch.
     */
    private boolean hideKeyboard (IBinder token) {
        if (token != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            return inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }

        return false;
    }

    //******************** Web API Calls ********************
    @SuppressLint("StaticFieldLeak")
    private class LoadBankListTask extends AsyncTask<String, Void, String> {
        /**
         * Written by parseBankList on the background thread and read by showBankList on the UI
         * thread afterwards. A key missing from the response leaves its field as the empty string.
         */
        String status = "", err_id = "", err_code = "", err_msg = "";
        private final Context context;

        LoadBankListTask (Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Assigned to the shared activity field. showBankList later dismisses whatever dialog
            // that field holds at that moment.
            progressDialog = new ProgressDialog(this.context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground (String... params) {
            // Runs off the UI thread, so the k* arrays are replaced from a background thread
            // before onPostExecute reads them.
            return parseBankList(params);
        }

        @Override
        protected void onPostExecute(String status) {
            showBankList(status);
        }

        /**
         * The returned local status stays null if the response cannot be parsed or any bank entry
         * lacks one of the nine keys. If the exception comes mid-loop, the arrays are already
         * replaced and partly filled, but the null status keeps the spinner from being rebuilt.
         */
        protected String parseBankList(String... params) {
            String status = null;
            String result = ApiClient.fetchWithdrawalBanks(params);

            try {
                JSONObject json = new JSONObject(result);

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
                    // Read as a string and parsed again, so this works whether "data" holds a JSON
                    // array or a string containing one.
                    JSONArray jsonArray = new JSONArray(json.getString("data"));
                    int size = jsonArray.length();
                    kBankIds = new String[size];
                    kBankCodes = new String[size];
                    kCurrencyCodes = new String[size];
                    kEnglishNames = new String[size];
                    kImageUrls = new String[size];
                    kBankNames = new String[size];
                    kCharges = new String[size];
                    kSupportedAmounts = new String[size];
                    kBankSiteUrls = new String[size];

                    // getString throws when a key is missing, so one incomplete bank entry sends
                    // the whole parse to the catch block.
                    for(int i = 0; i < size; i++) {
                        kBankIds[i] = jsonArray.getJSONObject(i).getString("Id");
                        kBankCodes[i] = jsonArray.getJSONObject(i).getString("Code");
                        kCurrencyCodes[i] = jsonArray.getJSONObject(i).getString("CurrencyCode");
                        kEnglishNames[i] = jsonArray.getJSONObject(i).getString("EnglishName");
                        kImageUrls[i] = jsonArray.getJSONObject(i).getString("ImageUrl");
                        kBankNames[i] = jsonArray.getJSONObject(i).getString("Name");
                        kCharges[i] = jsonArray.getJSONObject(i).getString("Charges");
                        kSupportedAmounts[i] = jsonArray.getJSONObject(i).getString("SupportedAmounts");
                        kBankSiteUrls[i] = jsonArray.getJSONObject(i).getString("BankSiteUrl");
                    }
                }

                // Reached only when no exception was thrown; this copies the status field, which
                // may still be "" if the response had no status.
                status = this.status;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return status;
        }

        protected void showBankList (String status) {
            // AsyncTask's own onPostExecute does nothing, so this call has no effect on the flow
            // below.
            super.onPostExecute(status);

            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The adapter shows kBankNames, so position i in the spinner matches index i in every
            // k* array. An empty "data" array gives an empty spinner, which leaves the submit
            // position at -1.
            if("true".equals(status)) { //fetch success
                // bank spinner adapter
                ArrayAdapter<String> bankSpinnerAdapter = new ArrayAdapter<String>(context, R.layout.spinner_bank_list, kBankNames);

                bankSpinnerAdapter.setDropDownViewResource(R.layout.spinner_bank_dropdown_item);
                bankSpinner.setAdapter(bankSpinnerAdapter);
            } else if ("false".equals(status)) {
                // The timestamp uses a year/month/day pattern with 24-hour time, in the device's
                // default locale and time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());
                String createtime = formatter.format(curDate);
                new ApiErrorLogDao(ProfileAddBankAccountActivity.this);

                // Logs the device model, ApiClient's client OS value and its last-error URL,
                // method, headers and body, together with the timestamp, for every "false" status.
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, createtime);

                // For this code, the login button or cancelling the dialog (back or an outside
                // tap) opens LoginActivity and finishes this screen. The cache is deleted right
                // after show(), while the dialog is still on screen.
                if ("710101".equals(err_code)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);

                    alertDialog.setTitle(ProfileAddBankAccountActivity.this.getResources().getString(R.string.message_title));
                    alertDialog.setMessage(err_msg);
                    alertDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();

                                intent.setClass(context, LoginActivity.class);
                                ProfileAddBankAccountActivity.this.startActivity(intent);
                                ProfileAddBankAccountActivity.this.finish();
                            }
                        }
                    );
                    alertDialog.setPositiveButton(
                        ProfileAddBankAccountActivity.this.getResources().getString(R.string.message_login),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                Intent intent = new Intent();

                                intent.setClass(context, LoginActivity.class);
                                ProfileAddBankAccountActivity.this.startActivity(intent);
                                ProfileAddBankAccountActivity.this.finish();
                            }
                        }
                    );
                    alertDialog.create().show();
                    AppUtils.deleteCache(context);
                } else {
                    // For codes that AppUtils.isAllowedCode accepts, the dialog has no buttons, so
                    // only a cancel (back or an outside tap) dismisses it, and that calls
                    // AppUtils.logout. The cache is deleted as soon as the dialog is shown.
                    if (AppUtils.isAllowedCode(err_code)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);

                        alertDialog.setTitle(ProfileAddBankAccountActivity.this.getResources().getString(R.string.message_title));
                        alertDialog.setMessage(err_msg);
                        alertDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel (DialogInterface dialog) {
                                    AppUtils.logout(context);
                                }
                            }
                        );
                        alertDialog.create().show();
                        AppUtils.deleteCache(ProfileAddBankAccountActivity.this);
                    } else {
                        // Any other error code only shows the server's err_msg. The screen stays
                        // open and the cache is kept.
                        AlertDialog.Builder updateAlertDialog = new AlertDialog.Builder(context, R.style.alertDialog);

                        updateAlertDialog.setTitle(ProfileAddBankAccountActivity.this.getResources().getString(R.string.message_title));
                        updateAlertDialog.setMessage(err_msg);
                        updateAlertDialog.create().show();
                    }
                }
            } else {
                // Covers a null status (parse failure), an empty status (missing key), and any
                // value other than "true" or "false". Nothing is logged in this case.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);

                alertDialog.setTitle(ProfileAddBankAccountActivity.this.getResources().getString(R.string.message_title));
                alertDialog.setMessage(ProfileAddBankAccountActivity.this.getResources().getString(R.string.api_error_message));
                alertDialog.create().show();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SubmitBankAccountTask extends AsyncTask<String, Void, String> {
        String status = "", err_id = "", err_code = "", err_msg = "";
        private final Context context;

        SubmitBankAccountTask (Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared progressDialog field, so showSubmitResult dismisses this dialog.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground (String... params) {
            return parseSubmitResult(params);
        }

        @Override
        protected void onPostExecute(String status) {
            showSubmitResult(status);
        }

        protected String parseSubmitResult(String... params) {
            String status = null;
            // Forwards the fifteen positional params built by the submit click unchanged.
            String result = ApiClient.addWithdrawalBankAccount(params);

            try {
                JSONObject json = new JSONObject(result);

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

                // Stays null when parsing fails, which sends showSubmitResult to the generic error
                // branch.
                status = this.status;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return status;
        }

        protected void showSubmitResult (String status) {
            super.onPostExecute(status);

            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // RESULT_OK is set before finish so that a caller waiting for a result receives it.
            // Every other branch leaves the form open so the user can resubmit.
            if("true".equals(status)) {
                setResult(Activity.RESULT_OK);
                ProfileAddBankAccountActivity.this.finish();
            } else if("false".equals(status)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());
                String createtime = formatter.format(curDate);
                new ApiErrorLogDao(ProfileAddBankAccountActivity.this);

                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, createtime);

                // Same handling as in LoadBankListTask: the login button or a cancel leads to
                // LoginActivity, and the cache is cleared right after show().
                if ("710101".equals(err_code)) {
                    AlertDialog.Builder updateAlertDialog = new AlertDialog.Builder(context, R.style.alertDialog);

                    updateAlertDialog.setTitle(ProfileAddBankAccountActivity.this.getResources().getString(R.string.message_title));
                    updateAlertDialog.setMessage(err_msg);
                    updateAlertDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();

                                intent.setClass(context, LoginActivity.class);
                                ProfileAddBankAccountActivity.this.startActivity(intent);
                                ProfileAddBankAccountActivity.this.finish();
                            }
                        }
                    );
                    updateAlertDialog.setPositiveButton(
                        ProfileAddBankAccountActivity.this.getResources().getString(R.string.message_login),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                Intent intent = new Intent();

                                intent.setClass(context, LoginActivity.class);
                                ProfileAddBankAccountActivity.this.startActivity(intent);
                                ProfileAddBankAccountActivity.this.finish();
                            }
                        }
                    );
                    updateAlertDialog.create().show();
                    AppUtils.deleteCache(context);
                } else {
                    // Same as the bank-list task: for codes that isAllowedCode accepts, a cancel
                    // logs out, and the cache is deleted once the dialog is shown.
                    if(AppUtils.isAllowedCode(err_code)) {
                        AlertDialog.Builder updateAlertDialog = new AlertDialog.Builder(context, R.style.alertDialog);

                        updateAlertDialog.setTitle(ProfileAddBankAccountActivity.this.getResources().getString(R.string.message_title));
                        updateAlertDialog.setMessage(err_msg);
                        updateAlertDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    AppUtils.logout(context);
                                }
                            }
                        );
                        updateAlertDialog.create().show();
                        AppUtils.deleteCache(ProfileAddBankAccountActivity.this);
                    } else {
                        AlertDialog.Builder updateAlertDialog = new AlertDialog.Builder(context, R.style.alertDialog);

                        updateAlertDialog.setTitle(ProfileAddBankAccountActivity.this.getResources().getString(R.string.message_title));
                        updateAlertDialog.setMessage(err_msg);
                        updateAlertDialog.create().show();
                    }
                }
            } else {
                // Null or unexpected statuses get the generic message, and the form stays filled
                // in for another try.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);

                alertDialog.setTitle(ProfileAddBankAccountActivity.this.getResources().getString(R.string.message_title));
                alertDialog.setMessage(ProfileAddBankAccountActivity.this.getResources().getString(R.string.api_error_message));
                alertDialog.create().show();
            }
        }
    }
}
