/*
 * Runs the deposit screen. After login it loads the user profile, then the deposit account, the
 * transfer-type list and four per-type deposit rules, and builds a four-page tab pager only once
 * all four rule texts exist. Each server call is an AsyncTask subclass that parses JSON off the
 * main thread into task or fragment fields, then branches on the status string on the main thread.
 * The fragment fields are the shared state: account data, parallel bank-list arrays, per-type
 * limits, and view references that each page overwrites as it is created. Submit buttons check
 * input against those limits before starting a submit task, whose result dialogs restore buttons
 * and refresh balances on the host.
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
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host must implement OnFragmentInteractionListener, and the success paths cast it to
 * PaymentActivity to refresh balances. Every view is found through the activity, so the lookups in
 * onActivityCreated need the inflated fragment layout already in the activity's hierarchy.
 */
public class DepositFragment extends android.support.v4.app.Fragment {
    /**
     * Set in onAttach and cleared in onDetach. The interface has no methods, so its only effect
     * here is the host type check.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Strip views under the tabs; highlightTab paints one of them yellow and the other three
     * colorNone.
     */
    View	bcTabView,
            qqTabView,
            lbTabView,
            ccTabView;
    LinearLayout rootLayout;
    /**
     * Each of these references points at the view in whichever page that contains it was inflated
     * last, because the pager adapters reassign them on every instantiateItem.
     */
    TextView	bankTitleView,
            cityView,
            bankAccountNameView,
            bankAccountView,
            accountLast5View,
            lbRuleView,
            otherRuleView,alipayNoteView;
    Spinner	transferTypeSpinner;
    /**
     * The bc, qq, cc and jd pages inflate the same layout, so these fields point into the last of
     * those pages to be built, not the one on screen. For that reason the submit listeners look
     * the fields up again from their own page before reading them.
     */
    EditText	depositAmountEdit,
            depositNameEdit,
            otherAmountEdit,
            cardNumberEdit,
            cardPinEdit;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    ViewPager lbViewPager;
    CirclePageIndicator pageIndicator;
    /**
     * otherSubmitButton2 is looked up only on the cash-card page. lbSubmitButton2 stands in for
     * lbSubmitButton while a local-bank request runs.
     */
    Button	lbSubmitButton,
            otherSubmitButton,
            lbSubmitButton2,
            otherSubmitButton2;
    ImageView	otherDescriptionImage,
            lbDescriptionImage;
    /**
     * The verify and notVerify pairs are toggled by whether userName is empty: one becomes VISIBLE
     * and the other GONE.
     */
    LinearLayout	mainLayout,
            tabLineLayout,
            verifyLayout,
            notVerifyLayout,
            cardLayout,
            verifyLbLayout,
            notVerifyLbLayout;
    RelativeLayout	goRealNameLayout,
            goRealNameLbLayout;
    /**
     * Built in onActivityCreated with the progressDialog style; the result handlers dismiss it
     * only if it is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * The activity's progress bar, hidden whenever a deposit page is instantiated.
     */
    private ProgressBar progressBar;
    private Activity activity;
    private static com.google.android.gms.analytics.Tracker tracker;

    private ArrayList<HashMap<String, String>> recordList = new ArrayList<HashMap<String, String>>();

    /**
     * The account fields come from the first entry of BankAccountTask's array, and the Old* fields
     * come from that same entry. All start as "", so the step pages can render them before, or
     * without, a successful fetch. redirectUrl holds the RedirectUrl of the last SubmitDepositTask
     * response. The array fields are parallel: index i of each describes the same transfer type
     * from BankListTask, and spinner positions index into all of them.
     */
    String	accountHolderName = "",
            accountNo = "",
            phoneNumber = "",
            bankLogId = "",
            bankName = "",
            branch = "",
            city = "",
            enBankName = "",
            province = "",
            oldAccountHolderName = "",
            oldAccountNumber = "",
            oldBankName = "",
            oldBranch = "",
            oldCity = "",
            oldEnBankName = "",
            oldProvince = "",
            redirectUrl = "",
            bankIds[] = {},
            bankCodes[] = {},
            bankNames[] = {},
            currencyCodes[] = {},
            sortings[] = {},
            activeFlags[] = {},
            displayNames[] = {};
    /**
     * One field with two meanings. The spinner writes an index into the parallel bank arrays,
     * while the real-name links write a tab position. LocalBankDepositTask and the submit
     * parameters read it as a bank index, and the tab build reads it as a page position.
     */
    int selectedIndex = 0;
    private SpinnerAdapter spinnerAdapter;
    /**
     * Every DepositRuleTask writes minBalance and maxBalance as scratch values. The pages read the
     * per-type rule texts and limits copied from them. An empty rule text means that type's rule
     * has not arrived, and showRulesResult waits on exactly that.
     */
    String maxBalance = "",
            minBalance = "",
            bcRuleText = "",
            qqRuleText = "",
            lbRuleText = "",
            ccRuleText = "";
    /**
     * Limits per type parsed from MinBal and MaxBal. They stay 0 until their rule arrives. The bc,
     * qq and lb amount checks accept both end values.
     */
    long	bcMin = 0,
            bcMax = 0,
            qqMin = 0,
            qqMax = 0,
            lbMin = 0,
            lbMax = 0,
            ccMin = 0,
            ccMax = 0;
    /**
     * Page positions that DepositPagerAdapter.instantiateItem compares against, in the order lb,
     * bc, qq, cc, jd.
     */
    int lbTabIndex = 0,
            bcTabIndex = 1,
            qqTabIndex = 2,
            ccTabIndex = 3,
            jdTabIndex = 4;
    /**
     * Type codes sent as the second DepositRuleTask parameter and as the PayType extra for the
     * description screen. DepositRuleTask compares its result with string literals, not with these
     * fields.
     */
    String	payTypeLb = "LB",
            payTypeBc = "BC",
            payTypeQq = "QQ",
            payTypeCc = "CC",
            payTypeJdp = "JDP";

    /**
     * Written by UserInfoTask from user_name. An empty value selects the not-verified layouts on
     * every page that checks it; a non-empty value pre-fills the depositor name on step two.
     */
    String userName = "";
    /**
     * Used for both the real-name screen and the payment web view. Both launches call
     * startActivityForResult on the activity, so the result goes to the activity's
     * onActivityResult rather than this fragment's.
     */
    int requestCode = 4000;
    /**
     * Guards the one-time tab build in showRulesResult. loadUserInfo resets it so that a reload
     * can build again.
     */
    boolean tabsInitialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates without attaching to the container. The view lookups wait until onActivityCreated.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_deposit, container, false);
    }

    /**
     * Throws a RuntimeException when the host lacks the interface, so a wrong host fails at attach
     * time rather than later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops the host reference once the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Looks up the top-level views through the activity and hides the content until the tabs are
     * built. It then starts the load chain only when a cached login value exists. The tracker is
     * assigned here, before onResume reads it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // tracker is static, so every instance shares the one taken from UmengApplication here,
        // and onResume() uses it.
        tracker  = ((UmengApplication) activity.getApplication()).getTracker();
        progressDialog = new ProgressDialog(activity, R.style.progressDialog);
        mainLayout = activity.findViewById(R.id.deposit_LLayout_main);
        mainLayout.setVisibility(View.INVISIBLE);
        tabLineLayout = activity.findViewById(R.id.deposit_LLayout_tabLine);
        tabLineLayout.setVisibility(View.INVISIBLE);
        progressBar = activity.findViewById(R.id.progressBar);
        bcTabView = activity.findViewById(R.id.payment_deposit_view_BC);
        qqTabView = activity.findViewById(R.id.payment_deposit_view_QQ);
        lbTabView = activity.findViewById(R.id.payment_deposit_view_LB);
        ccTabView = activity.findViewById(R.id.payment_deposit_view_CC);
        viewPager = activity.findViewById(R.id.viewpager_deposit);
        tabLayout = activity.findViewById(R.id.tablayout_deposit);
        // White for unselected tab text and yellow for the selected tab.
        tabLayout.setTabTextColors(getResources().getColor(R.color.colorWhite),getResources().getColor(R.color.colorYellow));
        if (!"".equals(AppUtils.readCache(activity))) {//已登入
            loadUserInfo();
        } else {
            // With no cached value there is no session to load, so AppUtils.logout runs and no
            // task starts.
            AppUtils.logout(activity);
        }
        // The starting strip state, the same as highlightTab(0).
        bcTabView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
        qqTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
        lbTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
        ccTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
    }

    /**
     * Starts the load chain. It resets the build guard and hides the content, then runs
     * UserInfoTask, whose success queues the account, bank-list and four rule tasks. The rule
     * texts are not cleared here, so on a repeat call they are already non-empty, and the first
     * successful rule result rebuilds the tabs.
     */
    void loadUserInfo() {
        tabsInitialized = false;
        mainLayout.setVisibility(View.INVISIBLE);
        tabLineLayout.setVisibility(View.INVISIBLE);
        // The cached value is the only parameter passed to ApiClient.fetchAccountInfo.
        String[] strings = {AppUtils.readCache(activity)};
        new UserInfoTask(activity).execute(strings);
    }

    /**
     * Each case paints exactly one strip view yellow and resets the other three to colorNone.
     */
    private void highlightTab(int position) {
        switch (position){
            case 0:
                bcTabView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                qqTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                lbTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                ccTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                break;
            case 1:
                bcTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                qqTabView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                lbTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                ccTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                break;
            case 2:
                bcTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                qqTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                lbTabView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                ccTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                break;
            case 3:
                bcTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                qqTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                lbTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                ccTabView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                break;
            // A position outside 0 to 3 leaves the strip colors as they were.
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the static tracker, which onActivityCreated() sets before this runs.
        tracker.setScreenName("Deposit");
        // Sends one screen-view hit on every resume, so returning from a child screen counts
        // again.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Has no methods; onAttach uses it only as a type check on the host.
     */
    interface OnFragmentInteractionListener {
    }

    /**
     * Fetches the profile with the cached value and, on a "true" status, starts every other load.
     * Of the parsed data, only userName leaves the task; the other data values stay in task
     * fields.
     */
    @SuppressLint("StaticFieldLeak")
    private class UserInfoTask extends AsyncTask<String, Integer, String> {
        /**
         * Each field stays "" unless the response carries that key. A status still empty after
         * parsing means the response could not be read, and the handler then shows the generic API
         * error.
         */
        String  status ="",
                errorId ="",
                errorCode ="",
                errorMessage="";
        JSONObject dataObject = null;
        String  uid = "",
                account = "",
                sex = "",
                address = "",
                birthday = "",
                tel = "",
                email = "",
                avatar = "",
                inviteCode = "",
                step = "",
                userIp = "",
                createTime = "",

                verifyMobile ="",
                verifyEmail ="",
                verifyRealName ="";

        private final Context context;

        UserInfoTask(Context context) {
            this.context = context;
        }
        /**
         * Runs off the main thread. A key is copied only when it is present and not JSON null, so
         * absent keys keep their empty defaults. Any exception, including an unreadable response,
         * is caught and returns null, while status keeps whatever was parsed before the failure.
         */
        protected String doInBackground(String... strings) {
            String result;
            String response = ApiClient.fetchAccountInfo(strings);
            try {
                JSONObject obj = new JSONObject(response);
                if (!obj.isNull("status")) {
                    status = obj.getString("status");
                }
                if (!obj.isNull("err_id")) {
                    errorId = obj.getString("err_id");
                }
                if (!obj.isNull("err_code")) {
                    errorCode = obj.getString("err_code");
                }
                if (!obj.isNull("err_msg")) {
                    errorMessage = obj.getString("err_msg");
                }
                if (!obj.isNull("data")) {
                    // getString returns the JSON text of the data value, which is then parsed
                    // again as an object.
                    dataObject = new JSONObject(obj.getString("data"));
                    if (!dataObject.isNull("uid")) {
                        uid = dataObject.getString("uid");
                    }
                    if (!dataObject.isNull("account")) {
                        account = dataObject.getString("account");
                    }
                    if (!dataObject.isNull("user_name")) {
                        // The only data value written to a fragment field instead of a task field.
                        userName = dataObject.getString("user_name");
                    }
                    if (!dataObject.isNull("sex")) {
                        sex = dataObject.getString("sex");
                    }
                    if (!dataObject.isNull("address")) {
                        address = dataObject.getString("address");
                    }
                    if (!dataObject.isNull("birthday")) {
                        birthday = dataObject.getString("birthday");
                    }
                    if (!dataObject.isNull("tel")) {
                        tel = dataObject.getString("tel");
                    }
                    if (!dataObject.isNull("email")) {
                        email = dataObject.getString("email");
                    }
                    if (!dataObject.isNull("avatar")) {
                        avatar = dataObject.getString("avatar");
                    }
                    if (!dataObject.isNull("invite_code")) {
                        inviteCode = dataObject.getString("invite_code");
                    }
                    if (!dataObject.isNull("step")) {
                        step = dataObject.getString("step");
                    }
                    if (!dataObject.isNull("user_ip")) {
                        userIp = dataObject.getString("user_ip");
                    }
                    if (!dataObject.isNull("create_time")) {
                        createTime = dataObject.getString("create_time");
                    }
                    if (!dataObject.isNull("IsVerifyMobile")) {
                        verifyMobile = dataObject.getString("IsVerifyMobile");
                    }
                    if (!dataObject.isNull("IsVerifyEmail")) {
                        verifyEmail = dataObject.getString("IsVerifyEmail");
                    }
                    if (!dataObject.isNull("IsVerifyRealName")) {
                        verifyRealName = dataObject.getString("IsVerifyRealName");
                    }
                }
                // Marks that parsing finished. showUserInfoResult branches on status, not on this
                // return value.
                result = "ok";
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        protected void onPostExecute(String result) {
            this.showUserInfoResult(result);
        }

        /**
         * Runs on the main thread. On "true" it queues six tasks, each given the cached value:
         * account, bank list, and the lb, bc, qq and cc rules in that order. On "false" it records
         * the failed call and chooses a dialog by errorCode. Any other status, including the empty
         * default, shows the generic error.
         */
        protected void showUserInfoResult(String result) {
            super.onPostExecute(result);
            // A detached fragment skips everything, including starting the follow-up tasks.
            if (getActivity() == null) {
                return;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if ("true".equals(status)){
                String	bankParam[] = {AppUtils.readCache(activity)};
                new BankAccountTask(activity).execute(bankParam);
                String	bankListParams[] = {AppUtils.readCache(activity)};
                new BankListTask(activity).execute(bankListParams);
                // Each rule task receives the cached value and a type code; DepositRuleTask reads
                // index 1 as that type.
                String	lbRuleParams[] = {
                        AppUtils.readCache(activity),
                        payTypeLb
                };
                new DepositRuleTask(activity).execute(lbRuleParams);
                String	bcRuleParams[] = {
                        AppUtils.readCache(activity),
                        payTypeBc
                };
                new DepositRuleTask(activity).execute(bcRuleParams);
                String	qqRuleParams[] = {
                        AppUtils.readCache(activity),
                        payTypeQq
                };
                new DepositRuleTask(activity).execute(qqRuleParams);
                String	ccRuleParams[] = {
                        AppUtils.readCache(activity),
                        payTypeCc
                };
                new DepositRuleTask(activity).execute(ccRuleParams);
            } else if ("false".equals(status)) {
                // The error row records the device model, the client OS, and the URL, method,
                // headers and body of ApiClient's last failed request, stamped with the local
                // time.
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String dateTime = format.format(new Date());
                ApiErrorLogDao dao = new ApiErrorLogDao(activity);
                dao.insert(Build.MODEL, ApiClient.clientOs,
                        ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody, dateTime);
                // On this code, both cancelling the dialog and pressing its button open
                // LoginActivity and finish the activity.
                if ("710101".equals(errorCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                    dialog.setPositiveButton(getResources().getString(
                            R.string.message_login),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(context, LoginActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            });
                    dialog.create().show();
                    // The cached value is deleted right after the dialog appears, whichever way
                    // the user later leaves it.
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errorCode)) {
                    // For codes that AppUtils.isAllowedCode accepts, the cache is cleared before
                    // the dialog is shown. This dialog has no button, and cancelling it calls
                    // AppUtils.logout.
                    AppUtils.deleteCache(activity);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    dialog.create().show();
                } else {
                    // Any other failure code shows the server's message with no further action.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.create().show();
                }
            } else {
                // Reached when status is neither "true" nor "false", for example when the response
                // failed to parse and status stayed "".
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(
                        R.string.message_title));
                dialog.setMessage(getResources().getString(
                        R.string.api_error_message));
                dialog.create().show();
            }
        }
    }

    /**
     * Sends a local-bank transfer using the 25 values built by the step-two submit button, then
     * shows a success dialog or runs the usual failure handling. Its success path reads bankCodes
     * at selectedIndex, so that index must still point at the chosen bank entry.
     */
    @SuppressLint("StaticFieldLeak")
    private class LocalBankDepositTask extends AsyncTask<String, Integer, String> {
        String	status  	= "",
                errorId 	= "",
                errorCode	= "",
                errorMessage= "";
        JSONObject	dataObject = null;
        /**
         * The amount echoed by the server, appended on a new line to the Alipay success message.
         */
        String  amount = "";

        private final Context context;

        LocalBankDepositTask(Context context) {
            this.context = context;
        }

        /**
         * Follows the same parsing pattern as the other tasks. Only data.Amount is read from the
         * payload.
         */
        protected String doInBackground(String... param) {
            String result;
            String response = ApiClient.submitLocalBankDeposit(param);
            try {
                JSONObject obj = new JSONObject(response);
                if (!obj.isNull("status")) {
                    status = obj.getString("status");
                }
                if (!obj.isNull("err_id")) {
                    errorId = obj.getString("err_id");
                }
                if (!obj.isNull("err_code")) {
                    errorCode = obj.getString("err_code");
                }
                if (!obj.isNull("err_msg")) {
                    errorMessage = obj.getString("err_msg");
                }
                if (!obj.isNull("data")) {
                    dataObject = new JSONObject(obj.getString("data"));
                    if (!dataObject.isNull("Amount")) {
                        amount = dataObject.getString("Amount");
                    }
                }
                result = "ok";
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        protected void onPostExecute(String result) {
            this.showDepositResult(result);
        }

        protected void showDepositResult(String result) {
            super.onPostExecute(result);
            // All UI work is skipped when getActivity() yields null.
            if (getActivity() == null) {
                return;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On success, the amount field is cleared if it exists, a dialog is chosen by the
            // selected bank code, and the host's balances are refreshed.
            if ("true".equals(status)) {
                if (depositAmountEdit != null) {
                    depositAmountEdit.setText("");
                }
                // An "Alipay" code shows the server amount, with a button that restores the submit
                // button and opens the payment history. Any other code shows a plain confirmation
                // whose button only restores the submit button.
                if(bankCodes[selectedIndex].equals("Alipay")) {
                    AlertDialog.Builder deposit_dialog = new AlertDialog.Builder(activity, R.style.alertDialog);
                    deposit_dialog.setMessage(getResources().getString(R.string.payment_message_content_lb)+"\n"+amount);
                    deposit_dialog.setPositiveButton(getResources().getString(R.string.payment_message_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    lbSubmitButton.setVisibility(View.VISIBLE);
                                    lbSubmitButton2.setVisibility(View.GONE);
                                    Intent historyIntent = new Intent();
                                    historyIntent.setClass(activity, PaymentHistoryActivity.class);
                                    startActivity(historyIntent);
                                    // Slide-in animation for the history screen.
                                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                }
                            });
                    // Not cancelable, so the button is the only way to close it, and that is what
                    // brings lbSubmitButton back.
                    deposit_dialog.setCancelable(false);
                    deposit_dialog.create().show();
                }
                else {
                    AlertDialog.Builder LB_dialog = new AlertDialog.Builder(activity, R.style.alertDialog);
                    LB_dialog.setMessage(getResources().getString(R.string.payment_deposit_LB_success));
                    LB_dialog.setPositiveButton(getResources().getString(R.string.payment_message_button_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    lbSubmitButton.setVisibility(View.VISIBLE);
                                    lbSubmitButton2.setVisibility(View.GONE);
                                }
                            }
                    );
                    LB_dialog.setCancelable(false);
                    LB_dialog.create().show();
                }
                ((PaymentActivity) getActivity()).refreshBalances();
            } else if ("false".equals(status)) {
                // A "false" result restores the submit button at once so the user can retry.
                lbSubmitButton.setVisibility(View.VISIBLE);
                lbSubmitButton2.setVisibility(View.GONE);
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String dateTime = format.format(new Date());
                ApiErrorLogDao dao = new ApiErrorLogDao(activity);
                dao.insert(Build.MODEL, ApiClient.clientOs,
                        ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody, dateTime);
                // Handled the same way as in UserInfoTask: the user is sent to LoginActivity and
                // the cache is removed.
                if ("710101".equals(errorCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                    dialog.setPositiveButton(getResources().getString(
                            R.string.message_login),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(context, LoginActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            });
                    dialog.create().show();
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errorCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    dialog.create().show();
                } else {
                    // This branch and the generic one below build their dialog without the
                    // alertDialog style.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.create().show();
                }
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(getResources().getString(
                        R.string.message_title));
                dialog.setMessage(getResources().getString(
                        R.string.api_error_message));
                dialog.create().show();
            }
        }
    }

    /**
     * Loads the transfer types into the seven parallel arrays that feed the step-two spinner and
     * the submit values. On success nothing more happens here; the spinner picks the arrays up
     * when step two is inflated.
     */
    @SuppressLint("StaticFieldLeak")
    private class BankListTask extends AsyncTask<String, Integer, String> {
        String	status  	= "",
                errorId 	= "",
                errorCode	= "",
                errorMessage= "";
        JSONArray	dataArray = null;

        private final Context context;

        BankListTask(Context context) {
            this.context = context;
        }

        /**
         * Passes its parameters straight to ApiClient.fetchDepositTransferTypes. Status and error
         * fields are copied only when present, as in the other tasks.
         */
        protected String doInBackground(String... param) {
            String result;
            String response = ApiClient.fetchDepositTransferTypes(param);
            try {
                JSONObject obj = new JSONObject(response);
                if (!obj.isNull("status")) {
                    status = obj.getString("status");
                }
                if (!obj.isNull("err_id")) {
                    errorId = obj.getString("err_id");
                }
                if (!obj.isNull("err_code")) {
                    errorCode = obj.getString("err_code");
                }
                if (!obj.isNull("err_msg")) {
                    errorMessage = obj.getString("err_msg");
                }
                if (!obj.isNull("data")) {
                    // The arrays are replaced by new ones of the response length, so a reload
                    // returning three entries leaves exactly three. getString throws on any
                    // missing key, which sends control to the catch.
                    dataArray = new JSONArray(obj.getString("data"));
                    int length = dataArray.length();
                    bankIds			= new String[length];
                    bankCodes		= new String[length];
                    bankNames 		= new String[length];
                    currencyCodes	= new String[length];
                    sortings		= new String[length];
                    activeFlags 	= new String[length];
                    displayNames	= new String[length];

                    for(int i=0; i<length; i++) {
                        // Index i of every array comes from the same JSON object i, which keeps
                        // the arrays aligned.
                        bankIds[i]			= dataArray.getJSONObject(i).getString("ID");
                        bankCodes[i]		= dataArray.getJSONObject(i).getString("Code");
                        bankNames[i]		= dataArray.getJSONObject(i).getString("Name");
                        currencyCodes[i]	= dataArray.getJSONObject(i).getString("CurrencyCode");
                        sortings[i]			= dataArray.getJSONObject(i).getString("Sorting");
                        activeFlags[i]		= dataArray.getJSONObject(i).getString("IsActive");
                        displayNames[i]		= dataArray.getJSONObject(i).getString("DisplayName");
                    }
                }
                result = "ok";
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        protected void onPostExecute(String result) {
            this.showBankListResult(result);
        }

        /**
         * Failure handling matches the other tasks, except that the isAllowedCode branch deletes
         * the cache after showing its dialog.
         */
        protected void showBankListResult(String result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }
            // The arrays were already filled in doInBackground, so success needs no action here.
            if ("true".equals(status)) {
                // success needs no further handling here
            } else if ("false".equals(status)) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String dateTime = format.format(new Date());
                ApiErrorLogDao dao = new ApiErrorLogDao(activity);
                dao.insert(Build.MODEL, ApiClient.clientOs,
                        ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody, dateTime);
                if ("710101".equals(errorCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                    dialog.setPositiveButton(getResources().getString(
                            R.string.message_login),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(context, LoginActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            });
                    dialog.create().show();
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errorCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(activity);
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.create().show();
                }
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder( context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(
                        R.string.message_title));
                dialog.setMessage(getResources().getString(
                        R.string.api_error_message));
                dialog.create().show();
            }
        }
    }

    /**
     * Fetches the deposit account and copies its first entry into fragment fields. Step one of the
     * local-bank pager and the local-bank submit read those fields.
     */
    @SuppressLint("StaticFieldLeak")
    private class BankAccountTask extends AsyncTask<String, Integer, String> {
        String	status  	= "",
                errorId 	= "",
                errorCode	= "",
                errorMessage= "";
        JSONArray	dataArray = null;

        private final Context context;

        BankAccountTask(Context context) {
            this.context = context;
        }

        protected String doInBackground(String... strings) {
            String result;
            String response = ApiClient.fetchDepositAccounts(strings);
            try {
                JSONObject obj = new JSONObject(response);
                if (!obj.isNull("status")) {
                    status = obj.getString("status");
                }
                if (!obj.isNull("err_id")) {
                    errorId = obj.getString("err_id");
                }
                if (!obj.isNull("err_code")) {
                    errorCode = obj.getString("err_code");
                }
                if (!obj.isNull("err_msg")) {
                    errorMessage = obj.getString("err_msg");
                }
                if (!obj.isNull("data")) {
                    // Only element 0 is read. An empty array makes getJSONObject(0) throw, which
                    // is caught and leaves the fields as they were.
                    dataArray = new JSONArray(obj.getString("data"));
                    accountHolderName	= dataArray.getJSONObject(0).getString("AccountHolderName");
                    accountNo 			= dataArray.getJSONObject(0).getString("AccountNo");
                    phoneNumber			= dataArray.getJSONObject(0).getString("PhoneNumber");
                    bankLogId 			= dataArray.getJSONObject(0).getString("BankLogID");
                    bankName 			= dataArray.getJSONObject(0).getString("BankName");
                    branch	 			= dataArray.getJSONObject(0).getString("Branch");
                    city 				= dataArray.getJSONObject(0).getString("City");
                    enBankName 			= dataArray.getJSONObject(0).getString("EnBankName");
                    province 			= dataArray.getJSONObject(0).getString("Province");
                    // The Old* values come from the same entry and are passed through unchanged in
                    // the local-bank submit.
                    oldAccountHolderName= dataArray.getJSONObject(0).getString("OldAccountHolderName");
                    oldAccountNumber 	= dataArray.getJSONObject(0).getString("OldAccountNumber");
                    oldBankName 		= dataArray.getJSONObject(0).getString("OldBankName");
                    oldBranch			= dataArray.getJSONObject(0).getString("OldBranch");
                    oldCity		 		= dataArray.getJSONObject(0).getString("OldCity");
                    oldEnBankName 		= dataArray.getJSONObject(0).getString("OldEnBankName");
                    oldProvince 		= dataArray.getJSONObject(0).getString("OldProvince");
                }
                result = "ok";
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        protected void onPostExecute(String result) {
            this.showBankAccountResult(result);
        }

        /**
         * The fields were filled in doInBackground. This method only handles failures, in the same
         * way as BankListTask.
         */
        protected void showBankAccountResult(String result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }

            if ("true".equals(status)) {
                // success needs no further handling here
            } else if ("false".equals(status)) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String dateTime = format.format(new Date());
                    ApiErrorLogDao dao = new ApiErrorLogDao(activity);
                    dao.insert(Build.MODEL, ApiClient.clientOs,
                            ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders,
                            ApiClient.lastErrorBody, dateTime);
                    if ("710101".equals(errorCode)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(
                                R.string.message_title));
                        dialog.setMessage(errorMessage);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        });
                        dialog.setPositiveButton(getResources().getString(
                                R.string.message_login),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setClass(context, LoginActivity.class);
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }
                                });
                        dialog.create().show();
                        AppUtils.deleteCache(context);
                    } else if (AppUtils.isAllowedCode(errorCode)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(
                                R.string.message_title));
                        dialog.setMessage(errorMessage);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                AppUtils.logout(context);
                            }
                        });
                        dialog.create().show();
                        AppUtils.deleteCache(activity);
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(
                                R.string.message_title));
                        dialog.setMessage(errorMessage);
                        dialog.create().show();
                    }
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(
                        R.string.message_title));
                dialog.setMessage(getResources().getString(
                        R.string.api_error_message));
                dialog.create().show();
            }
        }
    }

    /**
     * Submits online, QQ, cash-card and jing_dong deposits. The parameters are the cached value,
     * the type, the amount, the card number and the card PIN; the last two are empty for non-card
     * types. Because it returns the status itself, the handler branches on the return value, which
     * is null when parsing failed.
     */
    @SuppressLint("StaticFieldLeak")
    private class SubmitDepositTask extends AsyncTask<String, Integer, String> {
        String	status  	= "",
                errorId 	= "",
                errorCode	= "",
                errorMessage= "",
                rawData		= "",
                paymentType	= "";

        private final Context context;

        SubmitDepositTask(Context context) {
            this.context = context;
        }

        protected String doInBackground(String... strings) {
            String result;
            // Read before the call, so the result handler knows the type even when the response
            // cannot be read.
            paymentType = strings[1];
            String response = ApiClient.submitOtherDeposit(strings);
            try {
                JSONObject obj = new JSONObject(response);
                if (!obj.isNull("status")) {
                    status = obj.getString("status");
                }
                if (!obj.isNull("err_id")) {
                    errorId = obj.getString("err_id");
                }
                if (!obj.isNull("err_code")) {
                    errorCode = obj.getString("err_code");
                }
                if (!obj.isNull("err_msg")) {
                    errorMessage = obj.getString("err_msg");
                }
                if (!obj.isNull("data")) {
                    rawData = obj.getString("data");
                    JSONObject jData = new JSONObject(rawData);
                    // getString throws when RedirectUrl is absent, so a data object without it
                    // makes the result null and leads to the generic error. The URL is kept in a
                    // fragment field for the web view launch.
                    redirectUrl = jData.getString("RedirectUrl");
                }
                result = status;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        protected void onPostExecute(String result) {
            this.showSubmitResult(result);
        }

        protected void showSubmitResult(String result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }
            // Cash cards finish inside the app. Every other successful type is handed to
            // PaymentWebViewActivity together with the redirect URL.
            if ("true".equals(result)) {
                if ("cash_card".equals(paymentType)){
                    // The three fields are cleared only when all three are set. The cash-card page
                    // and each submit click assign them.
                    if (otherAmountEdit != null
                            && cardNumberEdit != null
                            && cardPinEdit != null) {
                        otherAmountEdit.setText("");
                        cardNumberEdit.setText("");
                        cardPinEdit.setText("");
                    }
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(getResources().getString(
                            R.string.payment_deposit_success));
                    dialog.setPositiveButton(getResources().getString(
                            R.string.message_buttton_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    otherSubmitButton.setVisibility(View.VISIBLE);
                                    otherSubmitButton2.setVisibility(View.GONE);
                                }
                            });
                    dialog.create().show();
                    ((PaymentActivity) getActivity()).refreshBalances();
                } else {
                    // Launched through the activity with requestCode 4000, so the web view's
                    // result goes to the activity.
                    Intent intent = new Intent();
                    intent.putExtra("url", redirectUrl);
                    intent.setClass(activity, PaymentWebViewActivity.class);
                    activity.startActivityForResult(intent,requestCode);
                }
            } else if ("false".equals(result)) {
                // The first button is restored for every type. The second is changed only for
                // cash_card, the one page that looks it up.
                otherSubmitButton.setVisibility(View.VISIBLE);
                if ("cash_card".equals(paymentType)) otherSubmitButton2.setVisibility(View.GONE);
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String dateTime = format.format(new Date());
                ApiErrorLogDao dao = new ApiErrorLogDao(activity);
                dao.insert(Build.MODEL, ApiClient.clientOs,
                        ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody, dateTime);
                // There is no 710101 branch here. Codes accepted by isAllowedCode clear the cache
                // and log out on cancel; any other code just shows the message.
                if (AppUtils.isAllowedCode(errorCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(activity);
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.create().show();
                }
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(
                        R.string.message_title));
                dialog.setMessage(getResources().getString(
                        R.string.api_error_message));
                dialog.create().show();
            }
        }
    }

    /**
     * Fetches the min/max rule for one type, then builds that type's rule text and numeric limits.
     * It builds the tab pager once all four texts exist. One load runs four instances, each with
     * its own paymentType.
     */
    @SuppressLint("StaticFieldLeak")
    private class DepositRuleTask extends AsyncTask<String, Integer, String> {
        String	status  	= "",
                errorId 	= "",
                errorCode	= "",
                errorMessage= "";
        JSONObject	dataObject = null;
        String paymentType	= "";

        private final Context context;

        DepositRuleTask(Context context) {
            this.context = context;
        }

        protected String doInBackground(String... strings) {
            String result;
            String response = ApiClient.fetchDepositSetting(strings);
            // Index 1 is the type code sent with the request. A code other than the four matched
            // below updates only minBalance and maxBalance.
            paymentType = strings[1];
            try {
                JSONObject obj = new JSONObject(response);
                if (!obj.isNull("status")) {
                    status = obj.getString("status");
                }
                if (!obj.isNull("err_id")) {
                    errorId = obj.getString("err_id");
                }
                if (!obj.isNull("err_code")) {
                    errorCode = obj.getString("err_code");
                }
                if (!obj.isNull("err_msg")) {
                    errorMessage = obj.getString("err_msg");
                }
                if (!obj.isNull("data")) {
                    dataObject = new JSONObject(obj.getString("data"));
                    // minBalance and maxBalance are shared fragment fields. A response without
                    // MinBal or MaxBal reuses the value left by the previous rule response.
                    if (!dataObject.isNull("MinBal")) {
                        minBalance = dataObject.getString("MinBal");
                    }
                    if (!dataObject.isNull("MaxBal")) {
                        maxBalance = dataObject.getString("MaxBal");
                    }
                    if ("BC".equals(paymentType))  {
                        // Example: MinBal 100 and MaxBal 50000 give the text depositRule1 + "100"
                        // + depositRule2 + "50000" + depositRule3, and limits of 100 and 50000.
                        // The text is assigned before parsing, so a value that Long.valueOf
                        // rejects, such as "100.5", leaves the text set but throws before the
                        // limits change.
                        bcRuleText = getResources().getString(R.string.payment_label_depositRule1)
                                + minBalance
                                + getResources().getString(R.string.payment_label_depositRule2)
                                + maxBalance
                                + getResources().getString(R.string.payment_label_depositRule3);
                        bcMin = Long.valueOf(minBalance);
                        bcMax = Long.valueOf(maxBalance);
                    }
                    if ("QQ".equals(paymentType)) {
                        qqRuleText = getResources().getString(R.string.payment_label_depositRule1)
                                + minBalance
                                + getResources().getString(R.string.payment_label_depositRule2)
                                + maxBalance
                                + getResources().getString(R.string.payment_label_depositRule3);
                        qqMin = Long.valueOf(minBalance);
                        qqMax = Long.valueOf(maxBalance);
                    }
                    if ("LB".equals(paymentType)) {
                        lbRuleText = getResources().getString(R.string.payment_label_depositRule1)
                                + minBalance
                                + getResources().getString(R.string.payment_label_depositRule2)
                                + maxBalance
                                + getResources().getString(R.string.payment_label_depositRule3);
                        lbMin = Long.valueOf(minBalance);
                        lbMax = Long.valueOf(maxBalance);
                    }
                    if ("CC".equals(paymentType)) {
                        ccRuleText = getResources().getString(R.string.payment_label_depositRule1)
                                + minBalance
                                + getResources().getString(R.string.payment_label_depositRule2)
                                + maxBalance
                                + getResources().getString(R.string.payment_label_depositRule3);
                        ccMin = Long.valueOf(minBalance);
                        ccMax = Long.valueOf(maxBalance);
                    }
                }
                // Returns the status, but showRulesResult reads the status field directly, so
                // after a late exception it still follows that field.
                result = status;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        protected void onPostExecute(String result) {
            this.showRulesResult(result);
        }

        protected void showRulesResult(String result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }
            if ("true".equals(status)) {
                // tabs are built once all four rule texts have arrived
                if (Objects.equals(bcRuleText, "")
                        || Objects.equals(qqRuleText, "")
                        || Objects.equals(lbRuleText, "")
                        || Objects.equals(ccRuleText, "")) {
                    return;
                } else {
                    // Further successful results after the build return here, so the adapter and
                    // listeners are set once per load.
                    if (tabsInitialized) {
                        return;
                    } else {
                        tabsInitialized = true;
                        // The pager and tab layout are linked both ways: swiping pages selects
                        // tabs, and tapping tabs moves the pager.
                        viewPager.setAdapter(new DepositPagerAdapter());
                        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
                        // onTabSelected moves the pager and repaints the tab backgrounds;
                        // onTabUnselected clears input errors on the fields of the other pages.
                        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {
                                viewPager.setCurrentItem(tab.getPosition());
                                highlightTab(tab.getPosition());
                            }
                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {
                                if (otherAmountEdit != null) otherAmountEdit.setError(null);
                                if (cardNumberEdit != null) cardNumberEdit.setError(null);
                                if (cardPinEdit != null) cardPinEdit.setError(null);
                            }
                            @Override
                            public void onTabReselected(TabLayout.Tab tab) {
                            }
                        });
                        // selectedIndex chooses the opening page and the strip highlight; it is 0
                        // on the first load.
                        viewPager.setCurrentItem(selectedIndex);
                        highlightTab(selectedIndex);
                        // The main layouts stay invisible from onActivityCreated() and
                        // loadUserInfo() until this point.
                        mainLayout.setVisibility(View.VISIBLE);
                        tabLineLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("false".equals(status)) {
                // The rule tasks record the failure like the others but have no 710101 branch.
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String dateTime = format.format(new Date());
                ApiErrorLogDao dao = new ApiErrorLogDao(activity);
                dao.insert(Build.MODEL, ApiClient.clientOs,
                        ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody, dateTime);
                // Codes accepted by isAllowedCode get a dialog that logs out on cancel; unlike the
                // other tasks, the cache is not deleted here.
                if (AppUtils.isAllowedCode(errorCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    dialog.create().show();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(
                            R.string.message_title));
                    dialog.setMessage(errorMessage);
                    dialog.create().show();
                }
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(
                        R.string.message_title));
                dialog.setMessage(getResources().getString(
                        R.string.api_error_message));
                dialog.create().show();
            }
        }
    }

    /**
     * Builds the deposit pages on demand. Each page writes its views into the shared fragment
     * fields, so those fields describe the page instantiated most recently. ViewPager also creates
     * the neighbours of the current page, so the fields can change without the user visiting those
     * pages.
     */
    class DepositPagerAdapter extends android.support.v4.view.PagerAdapter {
        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity test is
            // enough.
            return object == view ;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles are "Item 1" to "Item 4".
            return "Item " + (position + 1);
        }

        /**
         * Compares the position with the tab index fields in turn, inflates that page's layout,
         * adds it to the container and returns it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // The local-bank page holds the rule text, the description link, the verified or
            // not-verified block, and an inner two-step pager with a dot indicator.
            if(position == lbTabIndex)
            {
                view = getLayoutInflater().inflate(R.layout.tabitem_deposit_lb, container, false);
                lbDescriptionImage = view.findViewById(R.id.deposit_imageView_LBDescription);
                lbViewPager = view.findViewById(R.id.viewpager_deposit_lb);
                depositAmountEdit = view.findViewById(R.id.deposit_editText_depositAmount);
                depositNameEdit = view.findViewById(R.id.deposit_editText_depositName);
                lbRuleView = view.findViewById(R.id.deposit_lb_textView_rule);
                pageIndicator = view.findViewById(R.id.deposit_lb_circlePageindicator);
                verifyLbLayout	= view.findViewById(R.id.deposit_LLayout_verify_lb);
                notVerifyLbLayout = view.findViewById(R.id.deposit_LLayout_notVerify_lb);
                // Hidden as soon as any page exists, since pages are built only after every rule
                // has arrived.
                progressBar.setVisibility(View.GONE);
                // An empty userName means no real name, so the page shows the link to
                // ProfileEditNameActivity instead of the form.
                if ("".equals(userName)) {
                    verifyLbLayout.setVisibility(View.GONE);
                    notVerifyLbLayout.setVisibility(View.VISIBLE);
                    goRealNameLbLayout = view.findViewById(R.id.deposit_RLayout_goRealName_lb);
                    goRealNameLbLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves this page's position so the next tab build opens it.
                            selectedIndex = position;
                            Intent intent = new Intent();
                            intent.setClass(activity, ProfileEditNameActivity.class);
                            // The extras tell the edit screen that the name is unverified and
                            // empty.
                            intent.putExtra("IsVerifyRealName","false");
                            intent.putExtra("user_name","");
                            activity.startActivityForResult(intent,requestCode);
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    });
                } else {
                    verifyLbLayout.setVisibility(View.VISIBLE);
                    notVerifyLbLayout.setVisibility(View.GONE);
                }
                lbDescriptionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Tells the description screen which type to explain.
                        intent.putExtra("PayType",payTypeLb);
                        intent.setClass(activity, DepositDescriptionActivity.class);
                        activity.startActivity(intent);
                    }
                });
                lbRuleView.setText(lbRuleText);
                // The step pages come from LocalBankPagerAdapter, which reassigns
                // depositAmountEdit and depositNameEdit from its own layouts.
                lbViewPager.setAdapter(new LocalBankPagerAdapter());
                pageIndicator.setViewPager(lbViewPager);
                pageIndicator.setOnPageChangeListener(
                        new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                                // Page 1 is step two. Selecting it attaches a RegexInputWatcher to
                                // depositNameEdit, which at that moment holds whichever step page
                                // set it last.
                                if(position == 1)
                                {
                                    depositNameEdit.addTextChangedListener(new RegexInputWatcher(depositNameEdit));
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                        }
                );
                container.addView(view);
            }
            else if(position == bcTabIndex)
            {
                // The online-bank page uses the shared layout with the card block hidden and the
                // bc rule and limits; it submits as online_bank.
                final View view1 = getLayoutInflater().inflate(R.layout.tabitem_deposit_other, container, false);
                otherDescriptionImage = view1.findViewById(R.id.deposit_imageView_otherDescription);
                otherSubmitButton = view1.findViewById(R.id.deposit_other_submit);
                otherRuleView = view1.findViewById(R.id.deposit_other_textView_rule);
                otherAmountEdit = view1.findViewById(R.id.deposit_editText_other_amount);
                cardLayout = view1.findViewById(R.id.deposit_other_LLayout_card);
                // INVISIBLE keeps the card block's space in the layout while hiding its contents.
                cardLayout.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                verifyLayout = view1.findViewById(R.id.deposit_LLayout_verify);
                notVerifyLayout = view1.findViewById(R.id.deposit_LLayout_notVerify);
                if ("".equals(userName)) {
                    verifyLayout.setVisibility(View.GONE);
                    notVerifyLayout.setVisibility(View.VISIBLE);
                    goRealNameLayout = view1.findViewById(R.id.deposit_RLayout_goRealName);
                    goRealNameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The same real-name link as on the lb page, saving this page's
                            // position.
                            selectedIndex = position;
                            Intent intent = new Intent();
                            intent.setClass(activity, ProfileEditNameActivity.class);
                            intent.putExtra("IsVerifyRealName","false");
                            intent.putExtra("user_name","");
                            activity.startActivityForResult(intent,requestCode);
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    });
                } else {
                    verifyLayout.setVisibility(View.VISIBLE);
                    notVerifyLayout.setVisibility(View.GONE);
                }
                otherRuleView.setText(bcRuleText);
                otherDescriptionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("PayType",payTypeBc);
                        intent.setClass(activity, DepositDescriptionActivity.class);
                        activity.startActivity(intent);
                    }
                });
                otherSubmitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        // Looks the fields up again in this page's own view, because the shared
                        // fields may point into another page built from the same layout.
                        otherAmountEdit = view1.findViewById(R.id.deposit_editText_other_amount);
                        cardNumberEdit = view1.findViewById(R.id.deposit_editText_cardNumber);
                        cardPinEdit = view1.findViewById(R.id.deposit_editText_cardPin);
                        String amount = otherAmountEdit.getText().toString();
                        // The pattern allows 0 to 18 digits, so "12a" or "-5" get the amount
                        // error, while "" passes on to the blank check below.
                        if (!amount.matches("\\d{0,18}")) {
                            otherAmountEdit.setError(getResources().getString(R.string.betBetting_toast_errorAmount));
                        } else if (!"".equals(amount)) {
                            // Only whole numbers of up to 18 digits get here, and Long.valueOf reads
                            // every one of them.
                            long amountValue = Long.valueOf(otherAmountEdit.getText().toString());
                            // An amount below bcMin or above bcMax gets an error naming the limit,
                            // a cleared field and an out-of-range event. Example with limits 100
                            // and 50000: "99" shows the less-amount text followed by 100.
                            if (amountValue < bcMin) {
                                String error = getResources().getString(R.string.payment_deposit_lessAmount)+bcMin;
                                otherAmountEdit.setError(error);
                                otherAmountEdit.setText("");
                                com.umeng.analytics.MobclickAgent.onEvent(activity, "deposit_online_out_of_range");
                                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder(
                                ).setCategory("Action").setAction("deposit_online_out_of_range").build());
                            } else if (amountValue>bcMax) {
                                String error = getResources().getString(R.string.payment_deposit_overAmount)+bcMax;
                                otherAmountEdit.setError(error);
                                otherAmountEdit.setText("");
                                com.umeng.analytics.MobclickAgent.onEvent(activity, "deposit_online_out_of_range");
                                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder(
                                ).setCategory("Action").setAction("deposit_online_out_of_range").build());
                            } else if(amountValue%100==0) {
                                // An in-range amount that is a multiple of 100, such as 500, is
                                // not submitted. Instead, a non-cancelable dialog shows the amount
                                // twice, and its button clears the field. An amount such as 550
                                // goes on to the submit below.
                                AlertDialog.Builder bc_dialog = new AlertDialog.Builder(activity, R.style.alertDialog);
                                bc_dialog.setTitle(getResources().getString(R.string.payment_message_title));
                                bc_dialog.setMessage(String.format(getResources().getString(R.string.payment_message_content_bc),amount,amount));
                                bc_dialog.setPositiveButton(getResources().getString(R.string.payment_message_button),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                otherAmountEdit.setText("");
                                            }
                                        });
                                bc_dialog.setCancelable(false);
                                bc_dialog.create().show();
                            } else {
                                // The card number and PIN are empty for this type.
                                String	paramStrings[] = {
                                        AppUtils.readCache(activity),
                                        "online_bank",
                                        amount,
                                        "",
                                        ""
                                };
                                new SubmitDepositTask(activity).execute(paramStrings);
                                com.umeng.analytics.MobclickAgent.onEvent(activity, "deposit_online_submit");
                                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder(
                                ).setCategory("Action").setAction("deposit_online_submit").build());
                            }
                        } else {
                            otherAmountEdit.setError(getResources().getString(R.string.editText_blank_error));
                        }
                    }
                });
                container.addView(view1);
                view = view1;
            }
            else if(position == qqTabIndex)
            {
                // The QQ page uses the same layout and checks as bc, but with the qq limits and no
                // multiple-of-100 branch; it submits as qq_pay.
                final View view1 = getLayoutInflater().inflate(R.layout.tabitem_deposit_other, container, false);
                otherDescriptionImage = view1.findViewById(R.id.deposit_imageView_otherDescription);
                otherSubmitButton = view1.findViewById(R.id.deposit_other_submit);
                otherRuleView = view1.findViewById(R.id.deposit_other_textView_rule);
                otherAmountEdit = view1.findViewById(R.id.deposit_editText_other_amount);
                cardLayout = view1.findViewById(R.id.deposit_other_LLayout_card);
                cardLayout.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                verifyLayout = view1.findViewById(R.id.deposit_LLayout_verify);
                notVerifyLayout = view1.findViewById(R.id.deposit_LLayout_notVerify);
                if ("".equals(userName)) {
                    verifyLayout.setVisibility(View.GONE);
                    notVerifyLayout.setVisibility(View.VISIBLE);
                    goRealNameLayout = view1.findViewById(R.id.deposit_RLayout_goRealName);
                    goRealNameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedIndex = position;
                            Intent intent = new Intent();
                            intent.setClass(activity, ProfileEditNameActivity.class);
                            intent.putExtra("IsVerifyRealName","false");
                            intent.putExtra("user_name","");
                            activity.startActivityForResult(intent,requestCode);
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    });
                } else {
                    verifyLayout.setVisibility(View.VISIBLE);
                    notVerifyLayout.setVisibility(View.GONE);
                }
                otherRuleView.setText(qqRuleText);
                otherDescriptionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("PayType",payTypeQq);
                        intent.setClass(activity, DepositDescriptionActivity.class);
                        activity.startActivity(intent);
                    }
                });
                otherSubmitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        // Looked up again from this page for the same reason as on the bc page.
                        otherAmountEdit = view1.findViewById(R.id.deposit_editText_other_amount);
                        cardNumberEdit = view1.findViewById(R.id.deposit_editText_cardNumber);
                        cardPinEdit = view1.findViewById(R.id.deposit_editText_cardPin);
                        String amount = otherAmountEdit.getText().toString();
                        if (!amount.matches("\\d{0,18}")) {
                            otherAmountEdit.setError(getResources().getString(R.string.betBetting_toast_errorAmount));
                        } else if (!"".equals(amount)) {
                            // Whichever side is out of range sets its error and clears the field,
                            // and one out-of-range event is logged. Example with limits 10 and
                            // 3000: "5" fails only the first test and shows the less-amount text
                            // followed by 10.
                            if(Long.valueOf(amount)<qqMin || Long.valueOf(amount)>qqMax) {
                                if (Long.valueOf(amount)<qqMin) {
                                    otherAmountEdit.setError(getResources().getString(R.string.payment_deposit_lessAmount)+qqMin);
                                    otherAmountEdit.setText("");
                                }
                                if (Long.valueOf(amount)>qqMax) {
                                    otherAmountEdit.setError(getResources().getString(R.string.payment_deposit_overAmount)+qqMax);
                                    otherAmountEdit.setText("");
                                }
                                com.umeng.analytics.MobclickAgent.onEvent(activity, "deposit_qq_out_of_range");
                                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder(
                                ).setCategory("Action").setAction("deposit_qq_out_of_range").build());
                            } else {
                                String	paramStrings[] = {
                                        AppUtils.readCache(activity),
                                        "qq_pay",
                                        amount,
                                        "",
                                        ""
                                };
                                new SubmitDepositTask(activity).execute(paramStrings);
                                com.umeng.analytics.MobclickAgent.onEvent(activity, "deposit_qq_submit");
                                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder(
                                ).setCategory("Action").setAction("deposit_qq_submit").build());
                            }
                        } else {
                            otherAmountEdit.setError(getResources().getString(R.string.editText_blank_error));
                        }
                    }
                });
                container.addView(view1);
                view = view1;
            }
            else if(position == ccTabIndex)
            {
                // The cash-card page is the only page that shows the card block and that looks up
                // the second submit button and the card fields when built. Its rule text is blank,
                // and the amount is checked only for being non-empty.
                final View view1 = getLayoutInflater().inflate(R.layout.tabitem_deposit_other, container, false);
                otherDescriptionImage = view1.findViewById(R.id.deposit_imageView_otherDescription);
                otherSubmitButton = view1.findViewById(R.id.deposit_other_submit);
                otherSubmitButton2 = view1.findViewById(R.id.deposit_other_submit2);
                otherRuleView = view1.findViewById(R.id.deposit_other_textView_rule);
                otherAmountEdit = view1.findViewById(R.id.deposit_editText_other_amount);
                cardNumberEdit = view1.findViewById(R.id.deposit_editText_cardNumber);
                cardPinEdit = view1.findViewById(R.id.deposit_editText_cardPin);
                cardLayout = view1.findViewById(R.id.deposit_other_LLayout_card);
                // VISIBLE here, unlike on the other pages, so the number and PIN fields can be
                // filled in.
                cardLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                verifyLayout = view1.findViewById(R.id.deposit_LLayout_verify);
                notVerifyLayout = view1.findViewById(R.id.deposit_LLayout_notVerify);
                if ("".equals(userName)) {
                    verifyLayout.setVisibility(View.GONE);
                    notVerifyLayout.setVisibility(View.VISIBLE);
                    goRealNameLayout = view1.findViewById(R.id.deposit_RLayout_goRealName);
                    goRealNameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedIndex = position;
                            Intent intent = new Intent();
                            intent.setClass(activity, ProfileEditNameActivity.class);
                            intent.putExtra("IsVerifyRealName","false");
                            intent.putExtra("user_name","");
                            activity.startActivityForResult(intent,requestCode);
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    });
                } else {
                    verifyLayout.setVisibility(View.VISIBLE);
                    notVerifyLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
                otherRuleView.setText("");
                otherDescriptionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("PayType",payTypeCc);
                        intent.setClass(activity, DepositDescriptionActivity.class);
                        activity.startActivity(intent);
                    }
                });
                otherSubmitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        otherAmountEdit = view1.findViewById(R.id.deposit_editText_other_amount);
                        cardNumberEdit = view1.findViewById(R.id.deposit_editText_cardNumber);
                        cardPinEdit = view1.findViewById(R.id.deposit_editText_cardPin);
                        // Looked up again for the same reason as the edit fields.
                        otherSubmitButton = view1.findViewById(R.id.deposit_other_submit);
                        String	amount 	= otherAmountEdit.getText().toString(),
                                number 	= cardNumberEdit.getText().toString(),
                                pin		= cardPinEdit.getText().toString();
                        // All three fields must be non-empty. A number under 16 characters or a
                        // PIN under 10 each gets its own error and brings the first button back.
                        // Only a 16-character number with a 10-character PIN is submitted, with
                        // the buttons swapped while the request runs. Example: a 15-character
                        // number with a valid PIN shows only the number error.
                        if (!"".equals(amount) && !"".equals(number) && !"".equals(pin)) {
                            if (number.length() < 16) {
                                cardNumberEdit.setError(getResources().getString(R.string.payment_hint_serialnumber));
                                otherSubmitButton.setVisibility(View.VISIBLE);
                                otherSubmitButton2.setVisibility(View.GONE);
                            }
                            if (pin.length() < 10) {
                                cardPinEdit.setError(getResources().getString(R.string.payment_hint_password));
                                otherSubmitButton.setVisibility(View.VISIBLE);
                                otherSubmitButton2.setVisibility(View.GONE);
                            }
                            if (number.length() == 16 && pin.length() == 10) {
                                otherSubmitButton.setVisibility(View.GONE);
                                otherSubmitButton2.setVisibility(View.VISIBLE);
                                String	paramStrings[] = {
                                        AppUtils.readCache(activity),
                                        "cash_card",
                                        amount,
                                        number,
                                        pin
                                };
                                new SubmitDepositTask(activity).execute(paramStrings);
                                com.umeng.analytics.MobclickAgent.onEvent(activity, "deposit_firecard_submit");
                                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder(
                                ).setCategory("Action").setAction("deposit_firecard_submit").build());
                            }
                        }
                        else{
                            // Each blank field gets its own error, so one click marks every
                            // missing field.
                            if ("".equals(amount)) {
                                otherAmountEdit.setError(getResources().getString(R.string.editText_blank_error));
                            }
                            if ("".equals(number)) {
                                cardNumberEdit.setError(getResources().getString(R.string.editText_blank_error));
                            }
                            if ("".equals(pin)) {
                                cardPinEdit.setError(getResources().getString(R.string.editText_blank_error));
                            }
                        }
                    }
                });
                container.addView(view1);
                view = view1;
            }
            else if(position == jdTabIndex)
            {
                // The jing_dong page uses the same layout with the card block hidden and the bc
                // rule text. It has no real-name check, and submitting needs only a non-empty
                // amount.
                final View view1 = getLayoutInflater().inflate(R.layout.tabitem_deposit_other, container, false);
                otherDescriptionImage = view1.findViewById(R.id.deposit_imageView_otherDescription);
                otherSubmitButton = view1.findViewById(R.id.deposit_other_submit);
                otherRuleView = view1.findViewById(R.id.deposit_other_textView_rule);
                otherAmountEdit = view1.findViewById(R.id.deposit_editText_other_amount);
                cardLayout = view1.findViewById(R.id.deposit_other_LLayout_card);
                cardLayout.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                otherRuleView.setText(bcRuleText);
                otherDescriptionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("PayType",payTypeJdp);
                        intent.setClass(activity, DepositDescriptionActivity.class);
                        activity.startActivity(intent);
                    }
                });
                otherSubmitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        otherAmountEdit = view1.findViewById(R.id.deposit_editText_other_amount);
                        cardNumberEdit = view1.findViewById(R.id.deposit_editText_cardNumber);
                        cardPinEdit = view1.findViewById(R.id.deposit_editText_cardPin);
                        String amount = otherAmountEdit.getText().toString();
                        if (!"".equals(amount)) {
                            String	paramStrings[] = {
                                    AppUtils.readCache(activity),
                                    "jing_dong",
                                    amount,
                                    "",
                                    ""
                            };
                            new SubmitDepositTask(activity).execute(paramStrings);
                        } else {
                            otherAmountEdit.setError(getResources().getString(R.string.editText_blank_error));
                        }
                    }
                });
                container.addView(view1);
                view = view1;
            }
            return view;
        }

        /**
         * Removes the page view. The shared fields keep pointing at it until another page
         * reassigns them.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Holds the two steps of the local-bank transfer: step one shows the target account, and step
     * two collects the amount, name and transfer type and submits them.
     */
    class LocalBankPagerAdapter extends android.support.v4.view.PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return  object == view ;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Item " + (position + 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // Position 1 and any other value build step two.
            switch (position) {
                case 0:
                    view = getLayoutInflater().inflate(R.layout.tabitem_deposit_lb_step1, container, false);
                    bankTitleView 	= view.findViewById(R.id.deposit_textView_bankTitle);
                    cityView 		= view.findViewById(R.id.deposit_textView_city);
                    bankAccountNameView 	= view.findViewById(R.id.deposit_textView_bankAccountName);
                    bankAccountView 		= view.findViewById(R.id.deposit_textView_bankAccount);
                    depositNameEdit = view.findViewById(R.id.deposit_editText_depositName);
                    // These values come from BankAccountTask and are "" until it succeeds; the
                    // city line then shows a single space from the two empty parts.
                    bankTitleView.setText(bankName);
                    cityView.setText(String.format("%s %s", province, city));
                    bankAccountView.setText(accountNo);
                    bankAccountNameView.setText(accountHolderName);
                    container.addView(view);
                    break;
                case 1:
                default:
                    view = getLayoutInflater().inflate(R.layout.tabitem_deposit_lb_step2, container, false);
                    accountLast5View= view.findViewById(R.id.deposit_textView_accountLast5);
                    depositAmountEdit = view.findViewById(R.id.deposit_editText_depositAmount);
                    transferTypeSpinner	= view.findViewById(R.id.deposit_spinner_type);
                    depositNameEdit = view.findViewById(R.id.deposit_editText_depositName);
                    // Shows the last five characters, so "1234567890" gives "67890". An accountNo
                    // shorter than five characters, "" when no account arrived, is shown whole.
                    accountLast5View.setText(accountNo.substring(Math.max(0, accountNo.length() - 5), accountNo.length()));
                    lbSubmitButton = view.findViewById(R.id.deposit_lb_button_submit);
                    lbSubmitButton2 = view.findViewById(R.id.deposit_lb_button_submit2);
                    alipayNoteView = view.findViewById(R.id.ALIpay_note);
                    // A known real name pre-fills the depositor name.
                    if (!"".equals(userName) && depositNameEdit != null) {
                        depositNameEdit.setText(userName);
                    }
                    // displayNames feeds the spinner, so spinner positions are indexes into all
                    // the parallel bank arrays. An empty array gives an empty spinner.
                    ArrayAdapter<String> bankAdapter = new ArrayAdapter<>(activity, R.layout.spinner_deposit_transfer_type_list,displayNames);
                    bankAdapter.setDropDownViewResource(R.layout.spinner_deposit_dropdown_item);
                    transferTypeSpinner.setAdapter(bankAdapter);
                    transferTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Writes selectedIndex as a bank index.
                            selectedIndex = position;
                            // The "Alipay" code decides both the note shown here and which success
                            // dialog LocalBankDepositTask shows.
                            if(bankCodes[position].equals("Alipay")) {
                                alipayNoteView.setVisibility(View.VISIBLE);
                            } else {
                                alipayNoteView.setVisibility(View.GONE);
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    // Reads the step-two fields, runs the checks below in order, and starts
                    // LocalBankDepositTask only when every check passes.
                    lbSubmitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            String	amount = depositAmountEdit.getText().toString(),
                                    name = depositNameEdit.getText().toString();
                            if (!amount.matches("\\d{0,18}")) {
                                depositAmountEdit.setError(getResources().getString(R.string.betBetting_toast_errorAmount));
                            } else if (!"".equals(amount) && !"".equals(name)) {
                                // Both limits are inclusive: with lbMin 100 and lbMax 50000, "100"
                                // and "50000" are submitted and "99" is not.
                                if (Long.valueOf(amount)>=lbMin && Long.valueOf(amount)<=lbMax) {
                                    // 25 values in this order: the cached value, the amount, the
                                    // name, the nine current account fields, the seven Old*
                                    // fields, then six bank-list values at selectedIndex. The
                                    // display name is not sent.
                                    String 	paramStrings[] = {
                                            AppUtils.readCache(activity),
                                            amount,
                                            name,
                                            accountHolderName,
                                            accountNo,
                                            phoneNumber,
                                            bankLogId,
                                            bankName,
                                            branch,
                                            city,
                                            enBankName,
                                            province,
                                            oldAccountHolderName,
                                            oldAccountNumber,
                                            oldBankName,
                                            oldBranch,
                                            oldCity,
                                            oldEnBankName,
                                            oldProvince,
                                            bankIds[selectedIndex],
                                            bankCodes[selectedIndex],
                                            bankNames[selectedIndex],
                                            currencyCodes[selectedIndex],
                                            sortings[selectedIndex],
                                            activeFlags[selectedIndex]
                                    };
                                    new LocalBankDepositTask(activity).execute(paramStrings);
                                    // The second button shows while the request runs.
                                    // LocalBankDepositTask swaps the buttons back on a "false"
                                    // result or when its success dialog's button is pressed.
                                    lbSubmitButton.setVisibility(View.GONE);
                                    lbSubmitButton2.setVisibility(View.VISIBLE);
                                    com.umeng.analytics.MobclickAgent.onEvent(activity, "deposit_local_bank_submit");
                                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder(
                                    ).setCategory("Action").setAction("deposit_local_bank_submit").build());
                                } else {
                                    // When lbMin is not above lbMax only one of these can fire.
                                    // The error goes on the amount field, and the attempt is
                                    // logged as out of range.
                                    if (Long.valueOf(amount)<lbMin) {
                                        depositAmountEdit.setError(getResources().getString(R.string.payment_deposit_lessAmount)+lbMin);
                                        depositAmountEdit.setFocusable(true);
                                    }
                                    if (Long.valueOf(amount)>lbMax)	{
                                        depositAmountEdit.setError(getResources().getString(R.string.payment_deposit_overAmount)+lbMax);
                                        depositAmountEdit.setFocusable(true);
                                    }
                                    com.umeng.analytics.MobclickAgent.onEvent(activity, "deposit_local_bank_out_of_range");
                                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder(
                                    ).setCategory("Action").setAction("deposit_local_bank_out_of_range").build());
                                }
                            } else {
                                // A blank amount and a blank name are flagged separately, so both
                                // can be marked at once.
                                if("".equals(amount))  {
                                    depositAmountEdit.setError(getResources().getString(R.string.editText_blank_error));
                                    depositAmountEdit.setFocusable(true);
                                }
                                if("".equals(name)) {
                                    depositNameEdit.setError(getResources().getString(R.string.editText_blank_error));
                                    depositNameEdit.setFocusable(true);
                                }
                            }
                        }
                    });
                    container.addView(view);
                    break;
            }
            return view;
        }

        /**
         * Removes the step page view from the inner pager.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
