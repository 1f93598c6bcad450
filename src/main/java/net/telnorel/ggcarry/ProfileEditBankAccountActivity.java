/*
 * Shows the member's saved bank accounts in a list and lets them open the add-account screen while
 * fewer than five exist. onCreate wires the buttons and starts BankAccountLoadTask with the string
 * from AppUtils.readCache. The task fetches and parses on a background thread via
 * ApiClient.fetchWithdrawalAccountBanks, fills the activity's parallel per-field arrays, then on
 * the UI thread turns them into list rows or shows an empty or error state. Index i in every array
 * describes the same account, and ids.length drives both the list layout and the add-button limit.
 * A successful return from the add screen sets hasChanged and reloads, and the back button then
 * reports RESULT_OK to the caller.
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
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class ProfileEditBankAccountActivity extends AppCompatActivity {

    /**
     * Shared by the load task: it is created and shown in onPreExecute and dismissed in
     * showResult, so a new load replaces the previous dialog reference.
     */
    private ProgressDialog progressDialog;

    private ListView bankListView;

    private ImageView backButton;

    private ImageView addButton;

    private LinearLayout noDataLayout;

    /**
     * Hidden once the list holds five or more accounts, the same limit the add button enforces.
     */
    private RelativeLayout addBankLayout;

    /**
     * Row data for the SimpleAdapter. Each map uses the keys BankTitle, BankCity, BankAccount and
     * BankAccountName, which must match the from-array given to the adapter.
     */
    private ArrayList<HashMap<String, String>> bankItems = new ArrayList<>();
    private SimpleAdapter bankAdapter;

    /**
     * Parallel arrays filled by the load task, one slot per account in server order. They start
     * empty, so before the first load ids.length is 0 and the add button is allowed. If a response
     * has no data, they keep the values of the previous load.
     */
    String[] ids = {};
    String[] codes = {};
    String[] names = {};
    String[] bankAccountIds = {};
    String[] memberCodes = {};
    String[] accountHolderNames = {};
    String[] accountNumbers = {};
    String[] bankNames = {};
    String[] bankNamesEn = {};
    String[] bankNamesLocal = {};
    String[] provinces = {};
    String[] cities = {};
    String[] branches = {};
    String[] swiftCodes = {};
    String[] bankAddresses = {};
    String[] bankTelNos = {};
    String[] currencyCodes = {};
    String[] updateBys = {};
    String[] updateAts = {};
    String[] nationIds = {};
    String[] nations = {};
    String[] isChineseBanks = {};
    String[] isDefaults = {};
    String[] types = {};
    /**
     * Display form of each account number, built in parseResponse, so the full number never
     * reaches the list rows.
     */
    String[] maskedAccountNumbers = {};

    /**
     * Ties startActivityForResult in the add button to the check in onActivityResult.
     */
    int addRequestCode = 1001;

    /**
     * Set only after the add screen returns RESULT_OK. The back button uses it to tell the caller
     * that the account list changed.
     */
    boolean hasChanged = false;

    /**
     * bankaccount list task
     */
    @SuppressLint("StaticFieldLeak")
    private class BankAccountLoadTask extends AsyncTask<String, Void, String> {
        /**
         * Holds the parsed data array of the last response that had one.
         */
        JSONArray bankAccounts;

        /**
         * Each starts empty so a key absent or null in the response leaves it as "". An empty
         * errorCode then matches neither "710101" nor, presumably, an allowed code.
         */
        String status = "";
        String errorId = "";
        String errorCode = "";
        String errorMessage = "";

        private final Context context;

        /**
         * The context is used for the progress dialog, alert dialogs, the adapter and the login
         * intent, so it is expected to be this activity.
         */
        BankAccountLoadTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Shown before doInBackground starts and dismissed in showResult whatever the outcome.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        /**
         * Runs on the background thread. It returns the response's status string, or null if
         * anything throws, such as a non-JSON response or an account missing one of the read keys.
         * Because JSONObject.getString throws on absent keys, a single incomplete account makes
         * the whole load return null.
         */
        protected String parseResponse(String... params) {
            String result = null;
            String response = ApiClient.fetchWithdrawalAccountBanks(params);

            try {
                JSONObject responseJson = new JSONObject(response);
                if (!responseJson.isNull("status")) {
                    status = responseJson.getString("status");
                }
                if (!responseJson.isNull("err_id")) {
                    errorId = responseJson.getString("err_id");
                }
                if (!responseJson.isNull("err_code")) {
                    errorCode = responseJson.getString("err_code");
                }
                if (!responseJson.isNull("err_msg")) {
                    errorMessage = responseJson.getString("err_msg");
                }
                // Every array is reallocated to the new size before filling, so all of them stay
                // the same length as ids.
                if (!responseJson.isNull("data")) {
                    bankAccounts = new JSONArray(responseJson.getString("data"));
                    int accountSize = bankAccounts.length();

                    ids = new String[accountSize];
                    codes = new String[accountSize];
                    names = new String[accountSize];
                    bankAccountIds = new String[accountSize];
                    memberCodes = new String[accountSize];
                    accountHolderNames = new String[accountSize];
                    accountNumbers = new String[accountSize];
                    bankNames = new String[accountSize];
                    bankNamesEn = new String[accountSize];
                    bankNamesLocal = new String[accountSize];
                    provinces = new String[accountSize];
                    cities = new String[accountSize];
                    branches = new String[accountSize];
                    swiftCodes = new String[accountSize];
                    bankAddresses = new String[accountSize];
                    bankTelNos = new String[accountSize];
                    currencyCodes = new String[accountSize];
                    updateBys = new String[accountSize];
                    updateAts = new String[accountSize];
                    nationIds = new String[accountSize];
                    nations = new String[accountSize];
                    isChineseBanks = new String[accountSize];
                    isDefaults = new String[accountSize];
                    types = new String[accountSize];
                    maskedAccountNumbers = new String[accountSize];

                    for (int i = 0; i < accountSize; i++)
                    {
                        ids[i] = bankAccounts.getJSONObject(i).getString("IIDD");
                        codes[i] = bankAccounts.getJSONObject(i).getString("Code");
                        names[i] = bankAccounts.getJSONObject(i).getString("Name");
                        bankAccountIds[i] = bankAccounts.getJSONObject(i).getString("BankAccountID");
                        memberCodes[i] = bankAccounts.getJSONObject(i).getString("MemberCode");
                        accountHolderNames[i] = bankAccounts.getJSONObject(i).getString("AccountHolderName");
                        accountNumbers[i] = bankAccounts.getJSONObject(i).getString("AccountNumber");
                        bankNames[i] = bankAccounts.getJSONObject(i).getString("BankName");
                        bankNamesEn[i] = bankAccounts.getJSONObject(i).getString("BankNameEn");
                        bankNamesLocal[i] = bankAccounts.getJSONObject(i).getString("BankNameLocal");
                        provinces[i] = bankAccounts.getJSONObject(i).getString("Province");
                        cities[i] = bankAccounts.getJSONObject(i).getString("City");
                        branches[i] = bankAccounts.getJSONObject(i).getString("Branch");
                        swiftCodes[i] = bankAccounts.getJSONObject(i).getString("SWIFTCode");
                        bankAddresses[i] = bankAccounts.getJSONObject(i).getString("BankAddress");
                        bankTelNos[i] = bankAccounts.getJSONObject(i).getString("BankTelNo");
                        currencyCodes[i] = bankAccounts.getJSONObject(i).getString("CurrencyCode");
                        updateBys[i] = bankAccounts.getJSONObject(i).getString("UpdateBy");
                        updateAts[i] = bankAccounts.getJSONObject(i).getString("UpdateAt");
                        nationIds[i] = bankAccounts.getJSONObject(i).getString("NationID");
                        nations[i] = bankAccounts.getJSONObject(i).getString("Nation");
                        isChineseBanks[i] = bankAccounts.getJSONObject(i).getString("IsChineseBank");
                        isDefaults[i] = bankAccounts.getJSONObject(i).getString("IsDefault");
                        types[i] = bankAccounts.getJSONObject(i).getString("Type");
                        // Masking keeps the first three and last three characters. For example
                        // "1234567890" becomes "123 ***** 890", while "1234" (four characters or
                        // fewer) is shown unchanged.
                        String accountNumber = bankAccounts.getJSONObject(i).getString("AccountNumber");

                        if (accountNumber.length() > 4){
                            String maskedAccountNumber = accountNumber.substring(0, 3) + " ***** "
                                    + accountNumber.substring(accountNumber.length()-3, accountNumber.length());

                            maskedAccountNumbers[i] = maskedAccountNumber;
                        } else {
                            maskedAccountNumbers[i] = accountNumber;
                        }

                    }
                }

                // Reached only when parsing finished without an exception, so the status is
                // "true", "false" or "" here.
                result = status;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the UI thread after the background work. It is the only place the arrays are
         * turned into rows and views are changed.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) { progressDialog.dismiss(); }

            // The user may have cancelled the progress dialog and left; no dialog can show then.
            if (isFinishing()) { return; }

            // A null result from a parse failure fails this test and falls through to the generic
            // API error dialog below.
            if ("true".equals(result)) {

                // A fresh list per load, so rows from an earlier load are not appended to.
                bankItems = new ArrayList<>();
                int size = ids.length;
                // At the five-account limit, the add-bank area is hidden and the list is shown.
                // The no-data layout is left as it was.
                if (size >= 5) {
                    addBankLayout.setVisibility(View.GONE);
                    bankListView.setVisibility(View.VISIBLE);
                    for (int i = 0; i < size; i++) {
                        HashMap<String, String> item = new HashMap<>();
                        item.put("BankTitle", bankNames[i] + "-" + branches[i]);
                        item.put("BankCity", provinces[i] + " " + cities[i]);
                        item.put("BankAccount", maskedAccountNumbers[i]);
                        item.put("BankAccountName", accountHolderNames[i]);
                        bankItems.add(item);
                    }

                    bankAdapter = new SimpleAdapter(
                            context,
                            bankItems,
                            R.layout.listview_bankaccount,
                            new String[]{"BankTitle", "BankCity", "BankAccount", "BankAccountName"},
                            new int[]{R.id.banklist_textView_bankTitle, R.id.banklist_textView_city
                                    , R.id.banklist_textView_bankAccount, R.id.banklist_textView_bankAccountName}
                    );

                    bankListView.setAdapter(bankAdapter);

                } else if(size == 0) {
                    bankListView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);

                } else {
                    // One to four accounts: the list is shown, the empty state hidden, and the
                    // add-bank area left visible.
                    bankListView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);

                    for (int i = 0; i < size; i++) {
                        HashMap<String, String> item = new HashMap<>();
                        item.put("BankTitle", bankNames[i] + "-" + branches[i]);
                        item.put("BankCity", provinces[i] + " " + cities[i]);
                        item.put("BankAccount", maskedAccountNumbers[i]);
                        item.put("BankAccountName", accountHolderNames[i]);
                        bankItems.add(item);
                    }

                    bankAdapter = new SimpleAdapter(
                            context,
                            bankItems,
                            R.layout.listview_bankaccount,
                            new String[]{"BankTitle", "BankCity", "BankAccount", "BankAccountName"},
                            new int[]{R.id.banklist_textView_bankTitle, R.id.banklist_textView_city
                                    , R.id.banklist_textView_bankAccount, R.id.banklist_textView_bankAccountName}
                    );

                    bankListView.setAdapter(bankAdapter);
                }

            } else {
                // Any non-"true" result hides the list and shows the empty state before a dialog
                // explains why.
                bankListView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);

                // "false" means the server answered with an error. The failed request details kept
                // in ApiClient are logged with the device model and a local timestamp such as
                // 2024/01/31 09:05:00 in this format.
                if("false".equals(result)) {
                    String errorDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());

                    new ApiErrorLogDao(ProfileEditBankAccountActivity.this);

                    ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs,
                            ApiClient.lastErrorUrl, ApiClient.lastErrorMethod,
                            ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, errorDate);

                    // For this code, both cancelling the dialog and tapping the login button open
                    // LoginActivity and close this screen. The cache is cleared right after the
                    // dialog is shown.
                    if ("710101".equals(errorCode)) {
                        AlertDialog.Builder build = new AlertDialog.Builder(context, R.style.alertDialog);
                        build.setTitle(getResources().getString(R.string.message_title));
                        build.setMessage(errorMessage);
                        build.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent nextIntent = new Intent();
                                nextIntent.setClass(context, LoginActivity.class);
                                startActivity(nextIntent);
                                finish();
                            }
                        });
                        build.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                Intent nextIntent = new Intent();
                                nextIntent.setClass(context, LoginActivity.class);
                                startActivity(nextIntent);
                                finish();
                            }
                        });
                        build.create().show();
                        AppUtils.deleteCache(context);
                    } else if(AppUtils.isAllowedCode(errorCode)) {
                        AlertDialog.Builder build = new AlertDialog.Builder(context, R.style.alertDialog);
                        build.setTitle(getResources().getString(R.string.message_title));
                        build.setMessage(errorMessage);
                        build.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppUtils.logout(context);
                            }
                        });
                        build.create().show();
                        AppUtils.deleteCache(ProfileEditBankAccountActivity.this);
                    } else {
                        // For any other server error code, the server's message is shown and the
                        // user stays on this screen.
                        AlertDialog.Builder build = new AlertDialog.Builder(context, R.style.alertDialog);
                        build.setTitle(getResources().getString(R.string.message_title));
                        build.setMessage(errorMessage);
                        build.create().show();
                    }
                } else {
                    // Reached when parsing failed and the result is null, or when the status was
                    // neither "true" nor "false". The fixed api_error_message is shown instead of
                    // a server message.
                    AlertDialog.Builder build = new AlertDialog.Builder(context, R.style.alertDialog);
                    build.setTitle(getResources().getString(R.string.message_title));
                    build.setMessage(getResources().getString(R.string.api_error_message));
                    build.create().show();
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // The AsyncTask callback delegates to showResult, so the UI handling can be reached by
            // name.
            showResult(s);
        }

        @Override
        protected String doInBackground(String... params) {
            // The params are the single cached string from readCache, passed straight to the API
            // client.
            return parseResponse(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_editbankaccount);

        bankListView = findViewById(R.id.bank_listView);

        backButton = findViewById(R.id.bank_imageView_back);

        addButton = findViewById(R.id.bank_imageView_add);

        noDataLayout = findViewById(R.id.bankaccount_LLayout_showNoData);
        // Kept invisible, not gone, until the first load decides between list and empty state.
        noDataLayout.setVisibility(View.INVISIBLE);

        addBankLayout = findViewById(R.id.add_banklayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is set only when an account was added during this visit, so the caller
                // can skip a refresh otherwise.
                if (hasChanged) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    finish();
                }
                // Called after finish so this screen leaves with the left-to-right animation.
                ProfileEditBankAccountActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

            }
        });

        addButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent intent;
                // Same five-account limit as showResult. It uses the arrays from the last
                // successful load, so it counts whatever that load returned.
                if(ids.length >= 5) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditBankAccountActivity.this, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(getResources().getString(R.string.profile_editbankaccount_message_outOfCount));
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                        // The button only closes the dialog. No other action is taken.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.create().show();
                } else {
                    intent = new Intent();
                    intent.setClass(ProfileEditBankAccountActivity.this, ProfileAddBankAccountActivity.class);
                    // The result comes back in onActivityResult with addRequestCode.
                    startActivityForResult(intent, addRequestCode);
                }
            }
        });

        // The cached value is wrapped in a one-element array because AsyncTask.execute takes
        // varargs that become doInBackground's params.
        String[] cacheResult = {AppUtils.readCache(this)};

        BankAccountLoadTask bankAccountLoadTask = new BankAccountLoadTask(this);
        bankAccountLoadTask.execute(cacheResult);

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful add triggers a reload. A cancelled add screen leaves the list and
        // hasChanged as they are.
        if (requestCode == addRequestCode && resultCode == RESULT_OK) {
            hasChanged = true;
            // A new task is created because an AsyncTask instance can be executed only once.
            String[] cacheResult = {AppUtils.readCache(this)};
            BankAccountLoadTask bankAccountLoadTask = new BankAccountLoadTask(this);
            bankAccountLoadTask.execute(cacheResult);
        }
    }

    @Override
    public void onResume() {
        super.onResume();//Umeng Analysis
        // Paired with MobclickAgent.onPause in onPause so each visible period of this screen is
        // reported as a session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();//Umeng Analysis
        MobclickAgent.onPause(this);
    }
}
