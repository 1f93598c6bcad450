/*
 * Runs a withdrawal screen: it loads the withdrawal limits, the member's bank accounts and the
 * member's verification status from the server, then checks an entered amount and submits it with
 * the chosen account. onActivityCreated binds the views and listeners and, when a cached login
 * value exists, calls loadData, which starts the rule task and the bank-account task. The
 * bank-account task starts the user-info task only after a successful reply, because the user-info
 * step reads the accounts it stored. Each of the four AsyncTask inner classes parses its JSON
 * reply into fields on a background thread, then on the UI thread either shows the data or takes
 * one of the shared error paths chosen by status and err_code. The tasks share state through
 * fragment fields: the limits, the parallel account arrays, the verification flags and a single
 * progress dialog.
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
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host context must implement OnFragmentInteractionListener, or onAttach throws. Its
 * application object must be an UmengApplication for the tracker cast to work, and a successful
 * withdrawal casts the host to PaymentActivity.
 */
public class WithdrawalFragment extends android.support.v4.app.Fragment {
    /**
     * Static, so it is shared by every instance and outlives each one. It is reassigned on each
     * call to onActivityCreated().
     */
    private static Tracker tracker;
    /**
     * Holds the host cast in onAttach while the fragment is attached; onDetach resets it to null.
     */
    private OnFragmentInteractionListener listener;
    /**
     * One dialog shared by all four tasks, created in onActivityCreated, so no task may start
     * before that. Each onPreExecute shows it and each result handler dismisses it if it is
     * showing, so when tasks overlap, the first one to finish hides it while the others still run.
     */
    private ProgressDialog progressDialog;
    /**
     * Host captured in onActivityCreated. Views are looked up through it and every task gets it as
     * its Context, so the field still holds the host after getActivity() starts returning null on
     * detach.
     */
    Activity activity;
    /**
     * UserInfoTask makes exactly one of verifyOkLayout and verifyFailLayout visible and hides the
     * other.
     */
    private LinearLayout verifyOkLayout;
    private LinearLayout verifyFailLayout;
    private TextView ruleText;
    private TextView bankTitleText;
    private TextView cityText;
    private TextView bankAccountText;
    private TextView bankAccountNameText;
    /**
     * Read as raw text on submit. Validation errors are shown on it with setError, and
     * WithdrawTask clears it after a successful withdrawal.
     */
    private EditText amountEdit;
    private ArrayList<HashMap<String, String>> bankAccountItems = new ArrayList<>();
    private Spinner bankAccountSpinner;
    private SpinnerAdapter spinnerAdapter;
    /**
     * Hidden at start and whenever the spinner reports no selection; onItemSelected shows it
     * filled with the chosen account.
     */
    private RelativeLayout bankCardLayout;
    private Button submitButton;

    /**
     * Each verification row (real name, mobile, email, bank account) has a value text, a status
     * text, a "get" icon made visible in the complete state and a "go" icon made visible in the
     * missing state. UserInfoTask fills the first three rows and BankAccountTask fills the fourth.
     */
    private TextView realNameText;
    private TextView mobileText;
    private TextView emailText;
    private TextView accountText;
    private TextView realNameStatusText;
    private TextView mobileStatusText;
    private TextView emailStatusText;
    private TextView accountStatusText;
    private ImageView realNameGetIcon;
    private ImageView realNameGoIcon;
    private ImageView mobileGetIcon;
    private ImageView mobileGoIcon;
    private ImageView emailGetIcon;
    private ImageView emailGoIcon;
    private ImageView accountGetIcon;
    private ImageView accountGoIcon;

    /**
     * Each of these rows gets a click listener only in its unfilled or unverified branch, and the
     * listener opens the matching edit screen.
     */
    private RelativeLayout goRealNameLayout;
    private RelativeLayout goMobileLayout;
    private RelativeLayout goEmailLayout;
    private RelativeLayout goBankAccountLayout;

    /**
     * Withdrawal limits as the server sends them, stored by WithdrawalRuleTask on its background
     * thread. They stay "" until that reply arrives, and the submit check accepts them only when
     * they are whole numbers of up to nine digits.
     */
    String maxAmount = "";
    String minAmount = "";
    /**
     * Rule text built from three string resources around the two bounds. With MinBal 100 and
     * MaxBal 5000 it reads rule1 + "100" + rule2 + "5000" + rule3.
     */
    String ruleMessage = "";
    /**
     * These arrays are parallel, with one slot per bank account in the order the server lists
     * them. BankAccountTask replaces all of them together at the same length, so one index
     * addresses the same account in every array and in the spinner. They start empty, so until
     * accounts load, any index is out of range.
     */
    String[] accountIds = new String[]{};
    String[] codes = new String[]{};
    String[] names = new String[]{};
    String[] bankAccountIds = new String[]{};
    String[] memberCodes = new String[]{};
    String[] holderNames = new String[]{};
    String[] accountNumbers = new String[]{};
    String[] bankNames = new String[]{};
    String[] bankNamesEn = new String[]{};
    String[] bankNamesLocal = new String[]{};
    String[] provinces = new String[]{};
    String[] cities = new String[]{};
    String[] branches = new String[]{};
    String[] swiftCodes = new String[]{};
    String[] bankAddresses = new String[]{};
    String[] bankTelNos = new String[]{};
    String[] currencyCodes = new String[]{};
    String[] updateBys = new String[]{};
    String[] updateAts = new String[]{};
    String[] nationIds = new String[]{};
    String[] nations = new String[]{};
    String[] isChineseBanks = new String[]{};
    String[] isDefaults = new String[]{};
    String[] types = new String[]{};
    /**
     * Spinner labels in the form "holder - number", using the masked number when the account
     * number has more than four characters.
     */
    String[] accountLabels = new String[]{};
    /**
     * Account numbers as shown on the bank card, masked by the same rule as accountLabels.
     */
    String[] maskedAccountNumbers = new String[]{};
    /**
     * Spinner position of the last selected account. Submit uses it to pick one entry from every
     * parallel array. It keeps its last value when the spinner reports nothing selected.
     */
    int selectedIndex = 0;

    /**
     * Verification flags from the user-info reply, kept as the strings the server sent. They are
     * compared only against "true" and "false", and the edit-screen listeners read them again when
     * tapped. They stay "" when a key is absent.
     */
    String verifyMobile = "";
    String verifyEmail = "";
    String verifyRealName = "";
    String verifiedMobile = "";
    String verifiedEmail = "";
    String isVerifiedUserName = "";
    /**
     * Passed to every startActivityForResult call here (bank account, real name, mobile, email).
     * The calls go through the activity, so the host activity's onActivityResult receives the
     * result, not this fragment.
     */
    int requestCode = 4001;

    /**
     * The framework re-creates fragments through this no-argument constructor, so setup state has
     * to come from lifecycle callbacks, never from constructor parameters.
     */
    public WithdrawalFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing is prepared here; all setup waits for onActivityCreated, where the inflated
        // layout is reachable through the activity.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_withdrawal, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the interface. The exception message
        // includes the context's toString().
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener set in onAttach(Context) so the fragment holds no reference to the
        // old host.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // tracker is static and is assigned only in onActivityCreated(), so that must have run
        // before this point in the process.
        tracker.setScreenName("Withdrawal");
        // Sends a screen-view hit on every resume, so coming back from one of the edit screens
        // counts as a new view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // All setup happens here, because views are found through the host activity and need the
        // fragment's layout already attached to it.
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        // The cast requires the application class to be UmengApplication, otherwise it throws
        // ClassCastException. Reassigning the static field points any other instance at this same
        // tracker.
        tracker = ((UmengApplication) activity.getApplication()).getTracker();
        // Built with the activity as its context and a custom style. The four tasks only show and
        // dismiss it, never replace it.
        progressDialog = new ProgressDialog(activity, R.style.progressDialog);

        // Lookups go through the activity's whole view tree rather than this fragment's root, so
        // if another view in the activity uses the same ID, that view can be returned instead.
        verifyFailLayout = (LinearLayout) activity
                .findViewById(R.id.withdrawal_LLayout_verify_fail);
        verifyOkLayout = (LinearLayout) activity
                .findViewById(R.id.withdrawal_LLayout_verify_ok);
        ruleText = (TextView) activity
                .findViewById(R.id.withdrawal_textView_rule);
        bankTitleText = (TextView) activity
                .findViewById(R.id.withdrawal_textView_bankTitle);
        cityText = (TextView) activity
                .findViewById(R.id.withdrawal_textView_city);
        bankAccountText = (TextView) activity
                .findViewById(R.id.withdrawal_textView_bankAccount);
        bankAccountNameText = (TextView) activity
                .findViewById(R.id.withdrawal_textView_bankAccountName);
        amountEdit = (EditText) activity
                .findViewById(R.id.withdrawal_editText_amount);
        bankAccountSpinner = (Spinner) activity
                .findViewById(R.id.withdrawal_spinner_bankAccount);
        bankCardLayout = (RelativeLayout) activity
                .findViewById(R.id.withdrawal_RLayout_bankCard);
        submitButton = (Button) activity.findViewById(R.id.withdrawal_button_submit);
        // The bank card stays hidden until the spinner reports a selection.
        bankCardLayout.setVisibility(View.GONE);

        realNameText = (TextView) activity.findViewById(R.id.withdrawal_textView_realName);
        mobileText = (TextView) activity.findViewById(R.id.withdrawal_textView_mobile);
        emailText = (TextView) activity.findViewById(R.id.withdrawal_textView_email);
        accountText = (TextView) activity.findViewById(R.id.withdrawal_textView_account);

        realNameStatusText = (TextView) activity.findViewById(R.id.withdrawal_textView_realName_status);
        mobileStatusText = (TextView) activity.findViewById(R.id.withdrawal_textView_mobile_status);
        emailStatusText = (TextView) activity.findViewById(R.id.withdrawal_textView_email_status);
        accountStatusText = (TextView) activity.findViewById(R.id.withdrawal_textView_account_status);

        realNameGetIcon = (ImageView) activity.findViewById(R.id.withdrawal_imageView_realName_get);
        realNameGoIcon = (ImageView) activity.findViewById(R.id.withdrawal_imageView_realName_go);
        mobileGetIcon = (ImageView) activity.findViewById(R.id.withdrawal_imageView_mobile_get);
        mobileGoIcon = (ImageView) activity.findViewById(R.id.withdrawal_imageView_mobile_go);
        emailGetIcon = (ImageView) activity.findViewById(R.id.withdrawal_imageView_email_get);
        emailGoIcon = (ImageView) activity.findViewById(R.id.withdrawal_imageView_email_go);
        accountGetIcon = (ImageView) activity.findViewById(R.id.withdrawal_imageView_account_get);
        accountGoIcon = (ImageView) activity.findViewById(R.id.withdrawal_imageView_account_go);

        goRealNameLayout = (RelativeLayout) activity.findViewById(R.id.withdrawal_RLayout_goRealName);
        goMobileLayout = (RelativeLayout) activity.findViewById(R.id.withdrawal_RLayout_goMobile);
        goEmailLayout = (RelativeLayout) activity.findViewById(R.id.withdrawal_RLayout_goEmail);
        goBankAccountLayout = (RelativeLayout) activity.findViewById(R.id.withdrawal_RLayout_goBankAccount);

        // Setting a non-empty adapter makes the spinner select position 0, which calls
        // onItemSelected with i = 0, so the first account's card appears without user action.
        bankAccountSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Stored for submit; the index i is the same in the spinner, accountLabels
                        // and every parallel array.
                        selectedIndex = i;
                        bankCardLayout.setVisibility(View.VISIBLE);
                        bankTitleText.setText(bankNames[i]);
                        // Province and city are joined with one space, so "P" and "C" display as
                        // "P C".
                        cityText.setText(String.format("%s %s", provinces[i], cities[i]));
                        // The card shows the masked number. The full number only goes into the
                        // submit parameters.
                        bankAccountText.setText(maskedAccountNumbers[i]);
                        bankAccountNameText.setText(holderNames[i]);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // Hides the card but leaves selectedIndex unchanged, so submit still uses
                        // the previous position.
                        bankCardLayout.setVisibility(View.GONE);
                    }
                });

        // The amount checks run in this order: blank, format, bounds present, range. Only when all
        // pass is the request sent.
        submitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Taken as typed, with no trimming, so " 100" fails the digit pattern below.
                String amount = amountEdit.getText().toString();
                if (!"".equals(amount)) {
                    // Both bounds are inclusive. With MinBal 100 and MaxBal 5000, the amounts 100
                    // and 5000 are submitted and 99 gets the less-than error. Amount and bounds
                    // are compared as ints, so an amount that is no whole number of up to 9
                    // digits, or bounds the rule request did not deliver, get an error instead.
                    if (!amount.matches("\\d{1,9}")) {
                        // Examples that land here are "12.5", "-3" and "1234567890", the last one
                        // being ten digits.
                        amountEdit.setError(getResources().getString(R.string.betBetting_toast_errorAmount));
                    } else if (!minAmount.matches("\\d{1,9}") || !maxAmount.matches("\\d{1,9}")) {
                        // A bound sent with a decimal part, such as "100.00", also fails the
                        // pattern and leads here, as does submitting before the rule reply has
                        // arrived.
                        amountEdit.setError(getResources().getString(R.string.api_error_message));
                    } else if (Integer.valueOf(amount) >= Integer.valueOf(minAmount) &&
                            Integer.valueOf(amount) <= Integer.valueOf(maxAmount)) {
                        // The order is fixed: the cached login value, the amount, then 24 fields
                        // of the selected account. ApiClient.submitWithdrawal receives the array
                        // positionally, so inserting or reordering an entry shifts every later
                        // field.
                        String[] params = new String[]{
                                AppUtils.readCache(activity),
                                amount,
                                accountIds[selectedIndex],
                                codes[selectedIndex],
                                names[selectedIndex],
                                bankAccountIds[selectedIndex],
                                memberCodes[selectedIndex],
                                holderNames[selectedIndex],
                                accountNumbers[selectedIndex],
                                bankNames[selectedIndex],
                                bankNamesEn[selectedIndex],
                                bankNamesLocal[selectedIndex],
                                provinces[selectedIndex],
                                cities[selectedIndex],
                                branches[selectedIndex],
                                swiftCodes[selectedIndex],
                                bankAddresses[selectedIndex],
                                bankTelNos[selectedIndex],
                                currencyCodes[selectedIndex],
                                updateBys[selectedIndex],
                                updateAts[selectedIndex],
                                nationIds[selectedIndex],
                                nations[selectedIndex],
                                isChineseBanks[selectedIndex],
                                isDefaults[selectedIndex],
                                types[selectedIndex]
                        };
                        // The task gets the activity as its context, and its result dialogs are
                        // built from it.
                        new WithdrawTask(activity).execute(params);

                        //umeng
                        com.umeng.analytics.MobclickAgent.onEvent(activity, "withdraw_submit");

                        //ga
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("withdraw_submit")
                                .build());
                    } else {
                        // With MinBal 100 and MaxBal 5000, the amount 60 gets the less-amount text
                        // + "100" and 6000 gets the over-amount text + "5000". Because both checks
                        // run, when the bounds are reversed the second setError replaces the
                        // first.
                        if (Integer.valueOf(amount) < Integer.valueOf(minAmount)) {
                            amountEdit.setError(getResources().getString(R.string.payment_deposit_lessAmount) + minAmount);
                        }
                        if (Integer.valueOf(amount) > Integer.valueOf(maxAmount)) {
                            amountEdit.setError(getResources().getString(R.string.payment_deposit_overAmount) + maxAmount);
                        }
                    }
                } else {
                    // An empty field gets its own blank-field error before any format check runs.
                    amountEdit.setError(getResources().getString(R.string.editText_blank_error));
                }

            }
        });
        //check member state and login state
        if (!"".equals(AppUtils.readCache(activity))) {
            // Data loads only when a cached login value exists; an empty value goes to
            // AppUtils.logout and no request is sent.
            loadData();
        } else
            AppUtils.logout(activity);
    }

    /**
     * Starts the rule request and the bank-account request one after the other. Each reads the
     * cached login value again, and their replies may arrive in either order, since each updates
     * separate fields.
     */
    void loadData() {
        // The second argument is a fixed code forwarded unchanged to
        // ApiClient.fetchWithdrawalSetting.
        String[] params = new String[]{AppUtils.readCache(activity), "LB"};
        new WithdrawalRuleTask(activity).execute(params);

        //get banks account
        String[] bankAccountParams = new String[]{AppUtils.readCache(activity)};
        // Only the cached login value is sent. On success, this task's result handler goes on to
        // start UserInfoTask.
        new BankAccountTask(activity).execute(bankAccountParams);
    }

    @SuppressLint("StaticFieldLeak")
    private class WithdrawalRuleTask extends AsyncTask {
        /**
         * Builds the dialogs and LoginActivity intents in showRules; loadData passes in the
         * activity.
         */
        private final Context context;
        /**
         * status, errorCode and errorMessage are written on the background thread and read
         * afterwards by showRules. Each keeps "" when the reply omits the key.
         */
        String status = "";
        String errorId = "";
        String errorCode = "";
        String errorMessage = "";
        JSONObject data = null;

        WithdrawalRuleTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            //show loading animation
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchRules((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showRules((String) o);
        }

        /**
         * Parses the reply into status, error fields and, from data, the two bounds and
         * ruleMessage. Any failure, including a reply that is not JSON, is caught, so result stays
         * null and status keeps whatever was read before the failure.
         */
        protected String fetchRules(String... params) {
            String response = ApiClient.fetchWithdrawalSetting(params);
            String result = null;
            try {
                JSONObject json = new JSONObject(response);
                // isNull is true both for a missing key and for JSON null, so in either case the
                // field keeps its default.
                if (!json.isNull("status")) {
                    status = json.getString("status");
                }
                if (!json.isNull("err_id")) {
                    errorId = json.getString("err_id");
                }
                if (!json.isNull("err_code")) {
                    errorCode = json.getString("err_code");
                }
                if (!json.isNull("err_msg")) {
                    errorMessage = json.getString("err_msg");
                }
                if (!json.isNull("data")) {
                    // getString returns the text of the data value, and it is parsed again here,
                    // so this works whether data arrives as an object or as a string holding JSON.
                    data = new JSONObject(json.getString("data"));
                    if (!data.isNull("MinBal")) {
                        minAmount = data.getString("MinBal");
                    }
                    if (!data.isNull("MaxBal")) {
                        maxAmount = data.getString("MaxBal");
                    }
                    // Built from whatever bounds exist at this point, so a bound missing from the
                    // reply appears as "" inside the text.
                    ruleMessage = getResources().getString(R.string.payment_label_withdrawalRule1) + minAmount +
                            getResources().getString(R.string.payment_label_withdrawalRule2) + maxAmount +
                            getResources().getString(R.string.payment_label_withdrawalRule3);
                }
                // Only marks that no exception occurred. showRules decides from status, not from
                // this value.
                result = "ok";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Dismisses the shared progress dialog, then branches on status. "true" shows the rules,
         * "false" logs the error and picks a dialog by errorCode, and any other value, including
         * "" after a parse failure, shows the generic API error message.
         */
        protected void showRules(String result) {
            super.onPostExecute(result);
            //skip when the fragment is no longer attached
            if (getActivity() != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if ("true".equals(status)) {
                    //show descriptions
                    ruleText.setText(ruleMessage);

                } else if ("false".equals(status)) {
                    //insert API error log
                    String currentDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                    // An instance is built before the static insert. The stored row combines the
                    // device model, ApiClient's client OS and its last failed request's URL,
                    // method, headers and body, plus the local time formatted as year/month/day
                    // hour:minute:second in the default time zone.
                    new ApiErrorLogDao(activity);
                    ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl,
                            ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, currentDate);

                    // With this code, both the login button and a cancel (back or an outside
                    // touch) start LoginActivity and finish the activity.
                    if ("710101".equals(errorCode)) {
                        //show alert and return to the login page
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        });
                        alertDialog.setPositiveButton(getResources().getString(R.string.message_login),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setClass(context, LoginActivity.class);
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }
                                });
                        // The cache is deleted right after show(), without waiting for the user to
                        // respond.
                        alertDialog.create().show();
                        //delete cache
                        AppUtils.deleteCache(context);
                    } else if (AppUtils.isAllowedCode(errorCode)) {
                        //show alert and return to the login page on cancel
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        });
                        alertDialog.create().show();
                        //delete cache
                        AppUtils.deleteCache(activity);
                    } else {
                        //show alert only
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        // Shows the server's message with no button or cancel action; the screen
                        // stays as it was.
                        alertDialog.create().show();
                    }
                }  else {
                    //show dialog
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertDialog.setTitle(getResources().getString(R.string.message_title));
                    alertDialog.setMessage(getResources().getString(R.string.api_error_message));
                    // Reached when status is neither "true" nor "false", for example when the
                    // reply could not be parsed.
                    alertDialog.create().show();
                }
            }
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class BankAccountTask extends AsyncTask {
        private final Context context;
        String status = "";
        String errorId = "";
        String errorCode = "";
        String errorMessage = "";
        JSONArray data;

        BankAccountTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            //show loading animation
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBankAccounts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBankAccounts((String) o);
        }

        /**
         * Parses the reply and, when data is present, replaces every account array with one sized
         * to the data array. Fields are read per entry, and a masked number and spinner label are
         * derived from each one.
         */
        protected String fetchBankAccounts(String... params) {
            String response = ApiClient.fetchWithdrawalAccountBanks(params);
            String result = null;
            try {
                JSONObject json = new JSONObject(response);
                if (!json.isNull("status")) {
                    status = json.getString("status");
                }
                if (!json.isNull("err_id")) {
                    errorId = json.getString("err_id");
                }
                if (!json.isNull("err_code")) {
                    errorCode = json.getString("err_code");
                }
                if (!json.isNull("err_msg")) {
                    errorMessage = json.getString("err_msg");
                }
                if (!json.isNull("data")) {
                    // data is read as text and parsed again as a JSON array. An empty array sets
                    // every account array to length 0.
                    data = new JSONArray(json.getString("data"));
                    int length = data.length();
                    // All 26 arrays are created together at the same length, which keeps the
                    // parallel-array rule. The old arrays are dropped, not merged with the new
                    // ones.
                    accountIds = new String[length];
                    codes = new String[length];
                    names = new String[length];
                    bankAccountIds = new String[length];
                    memberCodes = new String[length];
                    holderNames = new String[length];
                    accountNumbers = new String[length];
                    bankNames = new String[length];
                    bankNamesEn = new String[length];
                    bankNamesLocal = new String[length];
                    provinces = new String[length];
                    cities = new String[length];
                    branches = new String[length];
                    swiftCodes = new String[length];
                    bankAddresses = new String[length];
                    bankTelNos = new String[length];
                    currencyCodes = new String[length];
                    updateBys = new String[length];
                    updateAts = new String[length];
                    nationIds = new String[length];
                    nations = new String[length];
                    isChineseBanks = new String[length];
                    isDefaults = new String[length];
                    types = new String[length];
                    accountLabels = new String[length];
                    maskedAccountNumbers = new String[length];
                    for (int i = 0; i < length; i++) {
                        // Unlike the isNull-guarded reads above, getString throws when a key is
                        // absent. One missing key ends parsing in the catch, the entries after it
                        // stay null, and result stays null.
                        accountIds[i] = data.getJSONObject(i).getString("IIDD");
                        codes[i] = data.getJSONObject(i).getString("Code");
                        names[i] = data.getJSONObject(i).getString("Name");
                        bankAccountIds[i] = data.getJSONObject(i).getString("BankAccountID");
                        memberCodes[i] = data.getJSONObject(i).getString("MemberCode");
                        holderNames[i] = data.getJSONObject(i).getString("AccountHolderName");
                        accountNumbers[i] = data.getJSONObject(i).getString("AccountNumber");
                        bankNames[i] = data.getJSONObject(i).getString("BankName");
                        bankNamesEn[i] = data.getJSONObject(i).getString("BankNameEn");
                        bankNamesLocal[i] = data.getJSONObject(i).getString("BankNameLocal");
                        provinces[i] = data.getJSONObject(i).getString("Province");
                        cities[i] = data.getJSONObject(i).getString("City");
                        branches[i] = data.getJSONObject(i).getString("Branch");
                        swiftCodes[i] = data.getJSONObject(i).getString("SWIFTCode");
                        bankAddresses[i] = data.getJSONObject(i).getString("BankAddress");
                        bankTelNos[i] = data.getJSONObject(i).getString("BankTelNo");
                        currencyCodes[i] = data.getJSONObject(i).getString("CurrencyCode");
                        updateBys[i] = data.getJSONObject(i).getString("UpdateBy");
                        updateAts[i] = data.getJSONObject(i).getString("UpdateAt");
                        nationIds[i] = data.getJSONObject(i).getString("NationID");
                        nations[i] = data.getJSONObject(i).getString("Nation");
                        isChineseBanks[i] = data.getJSONObject(i).getString("IsChineseBank");
                        isDefaults[i] = data.getJSONObject(i).getString("IsDefault");
                        types[i] = data.getJSONObject(i).getString("Type");

                        // Masking keeps the first three and the last three characters, so
                        // "6222021234567890" becomes "622 ***** 890". A number of four characters
                        // or fewer, such as "1234", is shown whole.
                        String accountNumberTmp = data.getJSONObject(i).getString("AccountNumber");
                        if (accountNumberTmp.length() > 4) {
                            String account = accountNumberTmp.substring(0, 3) + " ***** " + accountNumberTmp.substring(accountNumberTmp.length() - 3, accountNumberTmp.length());
                            // The holder name from the same entry goes in front, giving labels
                            // such as "holder - 622 ***** 890".
                            accountLabels[i] = data.getJSONObject(i).getString("AccountHolderName") + " - " + account;
                            maskedAccountNumbers[i] = account;

                        } else {
                            accountLabels[i] = data.getJSONObject(i).getString("AccountHolderName") + " - " + accountNumberTmp;
                            maskedAccountNumbers[i] = accountNumberTmp;
                        }
                    }
                }
                result = "ok";

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * After dismissing the progress dialog, it fills the bank-account row and the spinner on
         * success, or takes the same error paths as the other tasks. UserInfoTask starts only from
         * the success branch.
         */
        protected void showBankAccounts(String result) {
            super.onPostExecute(result);
            //skip when the fragment is no longer attached
            if (getActivity() != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if ("true".equals(status)) {
                    //show data
                    if (accountIds.length != 0) {
                        // The row shows the unmasked number of the first account.
                        accountText.setText(accountNumbers[0]);
                        accountStatusText.setText(getResources().getString(R.string.payment_label_verifyStatus_filled));
                        accountStatusText.setTextColor(getResources().getColor(R.color.colorGreen));
                        accountGoIcon.setVisibility(View.INVISIBLE);
                        accountGetIcon.setVisibility(View.VISIBLE);
                    } else {
                        accountText.setText(getResources().getString(R.string.payment_label_verifyStatus_unfilled));
                        accountStatusText.setText(getResources().getString(R.string.payment_label_verifyStatus_unfilled));
                        accountStatusText.setTextColor(getResources().getColor(R.color.colorPink));
                        accountGetIcon.setVisibility(View.INVISIBLE);
                        accountGoIcon.setVisibility(View.VISIBLE);
                        // The bank-account row becomes tappable only here, when no account exists,
                        // and opens the bank-account edit screen with a slide transition.
                        goBankAccountLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(activity, ProfileEditBankAccountActivity.class);
                                activity.startActivityForResult(intent, requestCode);
                                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        });
                    }
                    //set up spinner
                    ArrayAdapter accountAdapter = new ArrayAdapter<>(activity, R.layout.spinner_deposit_transfer_type_list, accountLabels);
                    accountAdapter.setDropDownViewResource(R.layout.spinner_deposit_dropdown_item);
                    bankAccountSpinner.setAdapter(accountAdapter);

                    String[] params = new String[]{AppUtils.readCache(activity)};
                    // Started here rather than in loadData because showUserInfo reads
                    // accountIds.length, which is reliable only once this task has stored the
                    // accounts.
                    new UserInfoTask(activity).execute(params);
                } else if ("false".equals(status)) {
                    //insert API error log
                    String currentDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                    new ApiErrorLogDao(activity);
                    ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl,
                            ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, currentDate);

                    if ("710101".equals(errorCode)) {
                        //show alert and return to the login page
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        });
                        alertDialog.setPositiveButton(getResources().getString(R.string.message_login),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setClass(context, LoginActivity.class);
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }
                                });
                        alertDialog.create().show();
                        //delete cache
                        AppUtils.deleteCache(context);
                    } else if (AppUtils.isAllowedCode(errorCode)) {
                        //show alert and log out on cancel
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // In this task, cancelling the dialog calls AppUtils.logout
                                // instead of opening LoginActivity directly.
                                AppUtils.logout(context);
                            }
                        });
                        alertDialog.create().show();
                        //delete cache
                        AppUtils.deleteCache(activity);
                    } else {
                        //show alert only
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        alertDialog.create().show();
                    }
                }  else {
                    //show dialog
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertDialog.setTitle(getResources().getString(R.string.message_title));
                    alertDialog.setMessage(getResources().getString(R.string.api_error_message));
                    alertDialog.create().show();
                }
            }

        }

    }

    @SuppressLint("StaticFieldLeak")
    private class UserInfoTask extends AsyncTask {
        private final Context context;
        String status = "";
        String errorId = "";
        String errorCode = "";
        String errorMessage = "";
        JSONObject data = null;
        String userName = "";
        String tel = "";
        String email = "";

        UserInfoTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            //show loading animation
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchUserInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showUserInfo((String) o);
        }

        /**
         * Reads the display values into this task's own fields and the verification flags into the
         * fragment's fields. The edit-screen listeners read those fragment fields later, when
         * tapped.
         */
        protected String fetchUserInfo(String... params) {
            String response = ApiClient.fetchAccountInfo(params);
            String result = null;
            try {
                JSONObject json = new JSONObject(response);
                if (!json.isNull("status")) {
                    status = json.getString("status");
                }
                if (!json.isNull("err_id")) {
                    errorId = json.getString("err_id");
                }
                if (!json.isNull("err_code")) {
                    errorCode = json.getString("err_code");
                }
                if (!json.isNull("err_msg")) {
                    errorMessage = json.getString("err_msg");
                }
                if (!json.isNull("data")) {
                    data = new JSONObject(json.getString("data"));
                    if (!data.isNull("user_name")) {
                        userName = data.getString("user_name");
                    }
                    if (!data.isNull("tel")) {
                        tel = data.getString("tel");
                    }
                    if (!data.isNull("email")) {
                        email = data.getString("email");
                    }
                    if (!data.isNull("IsVerifyMobile")) {
                        verifyMobile = data.getString("IsVerifyMobile");
                    }
                    if (!data.isNull("IsVerifyEmail")) {
                        verifyEmail = data.getString("IsVerifyEmail");
                    }
                    if (!data.isNull("IsVerifyRealName")) {
                        verifyRealName = data.getString("IsVerifyRealName");
                    }
                    if (!data.isNull("isVerifiedMobile")) {
                        verifiedMobile = data.getString("isVerifiedMobile");
                    }
                    if (!data.isNull("isVerifiedEmail")) {
                        verifiedEmail = data.getString("isVerifiedEmail");
                    }
                    if (!data.isNull("isVerifiedUserName")) {
                        isVerifiedUserName = data.getString("isVerifiedUserName");
                    }
                }
                result = "ok";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Dismisses the progress dialog and, on success, sets the verification layout and the
         * three profile rows; otherwise it takes the shared error paths.
         */
        protected void showUserInfo(String result) {
            super.onPostExecute(result);
            //skip when the fragment is no longer attached
            if (getActivity() != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if ("true".equals(status)) {
                    //hide the refill tip
                    if ("true".equals(verifyRealName) && "true".equals(verifyMobile) && accountIds.length != 0) {
                        verifyOkLayout.setVisibility(View.VISIBLE);
                        verifyFailLayout.setVisibility(View.GONE);
                    } else {
                        verifyFailLayout.setVisibility(View.VISIBLE);
                        verifyOkLayout.setVisibility(View.GONE);
                    }

                    //show data
                    realNameText.setText(userName);
                    mobileText.setText(tel);
                    emailText.setText(email);

                    // Only an exact "false" takes this branch. An absent flag ("") takes the else
                    // branch and shows the filled state, though the layout check above still needs
                    // "true".
                    if ("false".equals(verifyRealName)) {
                        realNameText.setText(getResources().getString(R.string.payment_label_verifyStatus_unfilled));
                        realNameStatusText.setText(getResources().getString(R.string.payment_label_verifyStatus_unfilled));
                        realNameStatusText.setTextColor(getResources().getColor(R.color.colorPink));
                        realNameGetIcon.setVisibility(View.GONE);
                        realNameGoIcon.setVisibility(View.VISIBLE);
                        goRealNameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(activity, ProfileEditNameActivity.class);
                                // The edit screen receives the current flags and user name under
                                // the same keys the server used.
                                intent.putExtra("IsVerifyRealName", verifyRealName);
                                intent.putExtra("isVerifiedUserName", isVerifiedUserName);
                                intent.putExtra("user_name", userName);
                                activity.startActivityForResult(intent, requestCode);
                                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        });
                    } else {
                        realNameStatusText.setText(getResources().getString(R.string.payment_label_verifyStatus_filled));
                        realNameStatusText.setTextColor(getResources().getColor(R.color.colorGreen));
                        realNameGoIcon.setVisibility(View.GONE);
                        realNameGetIcon.setVisibility(View.VISIBLE);
                    }

                    if ("false".equals(verifyMobile)) {
                        mobileText.setText(getResources().getString(R.string.payment_label_verifyStatus_unverified));
                        mobileStatusText.setText(getResources().getString(R.string.payment_label_verifyStatus_unverified));
                        mobileStatusText.setTextColor(getResources().getColor(R.color.colorPink));
                        mobileGetIcon.setVisibility(View.GONE);
                        mobileGoIcon.setVisibility(View.VISIBLE);
                        goMobileLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(activity, ProfileEditMobileActivity.class);
                                // The mobile screen gets an empty "tel" extra together with the
                                // current isVerifiedMobile flag.
                                intent.putExtra("tel", "");
                                intent.putExtra("isVerifiedMobile", verifiedMobile);
                                activity.startActivityForResult(intent, requestCode);
                                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        });
                    } else {
                        mobileStatusText.setText(getResources().getString(R.string.payment_label_verifyStatus_verified));
                        mobileStatusText.setTextColor(getResources().getColor(R.color.colorGreen));
                        mobileGoIcon.setVisibility(View.GONE);
                        mobileGetIcon.setVisibility(View.VISIBLE);
                    }

                    // As with the rows above, only an exact "false" marks email as unverified and
                    // attaches the edit listener.
                    if ("false".equals(verifyEmail)) {
                        emailText.setText(getResources().getString(R.string.payment_label_verifyStatus_unverified));
                        emailStatusText.setText(getResources().getString(R.string.payment_label_verifyStatus_unverified));
                        emailStatusText.setTextColor(getResources().getColor(R.color.colorPink));
                        emailGetIcon.setVisibility(View.GONE);
                        emailGoIcon.setVisibility(View.VISIBLE);
                        goEmailLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(activity, ProfileEditEmailActivity.class);
                                intent.putExtra("IsVerifyEmail", verifyEmail);
                                intent.putExtra("isVerifiedEmail", verifiedEmail);
                                intent.putExtra("email", email);
                                activity.startActivityForResult(intent, requestCode);
                                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        });
                    } else {
                        emailStatusText.setText(getResources().getString(R.string.payment_label_verifyStatus_verified));
                        emailStatusText.setTextColor(getResources().getColor(R.color.colorGreen));
                        emailGoIcon.setVisibility(View.GONE);
                        emailGetIcon.setVisibility(View.VISIBLE);
                    }
                } else if ("false".equals(status)) {
                    //insert API error log
                    String currentDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                    new ApiErrorLogDao(activity);
                    ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl,
                            ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, currentDate);

                    if ("710101".equals(errorCode)) {
                        //show alert and return to the login page
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        });
                        alertDialog.setPositiveButton(getResources().getString(R.string.message_login),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setClass(context, LoginActivity.class);
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }
                                });
                        alertDialog.create().show();
                        //delete cache
                        AppUtils.deleteCache(context);
                    } else if (AppUtils.isAllowedCode(errorCode)) {
                        //show alert and log out on cancel
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog calls AppUtils.logout; the cache was
                                // already deleted right after show().
                                AppUtils.logout(context);
                            }
                        });
                        alertDialog.create().show();
                        //delete cache
                        AppUtils.deleteCache(activity);
                    } else {
                        //show alert only
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        alertDialog.create().show();
                    }
                }else {
                    //show dialog
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertDialog.setTitle(getResources().getString(R.string.message_title));
                    alertDialog.setMessage(getResources().getString(R.string.api_error_message));
                    alertDialog.create().show();
                }
            }

        }

    }

    @SuppressLint("StaticFieldLeak")
    private class WithdrawTask extends AsyncTask {
        private final Context context;
        String status = "";
        String errorId = "";
        String errorCode = "";
        String errorMessage = "";
        String data = "";

        WithdrawTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            //show loading animation
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return submitWithdrawal((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showSubmitResult((String) o);
        }

        /**
         * The data value is kept as raw text, and showSubmitResult does not read it. Only status
         * and the error fields decide what is shown.
         */
        protected String submitWithdrawal(String... params) {
            String response = ApiClient.submitWithdrawal(params);
            String result = null;
            try {
                JSONObject json = new JSONObject(response);
                if (!json.isNull("status")) {
                    status = json.getString("status");
                }
                if (!json.isNull("err_id")) {
                    errorId = json.getString("err_id");
                }
                if (!json.isNull("err_code")) {
                    errorCode = json.getString("err_code");
                }
                if (!json.isNull("err_msg")) {
                    errorMessage = json.getString("err_msg");
                }
                if (!json.isNull("data")) {
                    data = json.getString("data");
                }
                result = "ok";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void showSubmitResult(String result) {
            super.onPostExecute(result);
            //skip when the fragment is no longer attached
            if (getActivity() != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Success requires an exact "true" status. Any other value leaves the typed amount
                // in place.
                if ("true".equals(status)) {
                    if (amountEdit != null) {
                        //clean the EditText
                        amountEdit.setText("");
                    }

                    //show message
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.alertDialog);
                    alertDialog.setTitle(getResources().getString(R.string.message_title));
                    // Builder.show() creates and shows its own dialog after this line.
                    alertDialog.setMessage(getResources().getString(R.string.payment_withdrawal_success)).create();
                    alertDialog.show();
                    // The cast requires the object from getActivity() to be a PaymentActivity; any other
                    // type throws ClassCastException.
                    if (getActivity() != null) {
                        ((PaymentActivity) getActivity()).refreshBalances();
                    }
                } else if ("false".equals(status)) {
                    //insert API error log
                    String currentDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                    new ApiErrorLogDao(activity);
                    ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl,
                            ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, currentDate);

                    // The same error handling as the other tasks. Both the login button and a
                    // cancel open LoginActivity, and the cache is deleted right after the dialog
                    // appears.
                    if ("710101".equals(errorCode)) {
                        //show alert and return to the login page
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        });
                        alertDialog.setPositiveButton(getResources().getString(R.string.message_login),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setClass(context, LoginActivity.class);
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }
                                });
                        alertDialog.create().show();
                        //delete cache
                        AppUtils.deleteCache(context);
                    } else if (AppUtils.isAllowedCode(errorCode)) {
                        //show alert and log out on cancel
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                AppUtils.logout(context);
                            }
                        });
                        alertDialog.create().show();
                        //delete cache
                        AppUtils.deleteCache(activity);
                    } else {
                        //show alert only
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        alertDialog.setTitle(getResources().getString(R.string.message_title));
                        alertDialog.setMessage(errorMessage);
                        alertDialog.create().show();
                    }
                } else {
                    //show dialog
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertDialog.setTitle(getResources().getString(R.string.message_title));
                    alertDialog.setMessage(getResources().getString(R.string.api_error_message));
                    alertDialog.create().show();
                }
            }

        }

    }

    /**
     * Declares no methods. onAttach requires the host to implement it, so it works only as a type
     * check.
     */
    interface OnFragmentInteractionListener {

    }
}
