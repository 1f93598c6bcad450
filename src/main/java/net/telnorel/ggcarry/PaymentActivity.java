/*
 * Hosts the deposit and withdrawal screens as two tabbed fragments, and shows the user's account,
 * avatar and gold and silver balances. On create it binds the views and, if a cached token exists,
 * runs UserInfoTask. Only a successful answer from that task wires the click listeners, picks the
 * starting tab, sets the font and starts loading balances, so the screen does nothing until then.
 * Balances come from two BalanceTask runs, one per account type, which refreshTask repeats every
 * three minutes through the shared handler until onDestroy removes it. Both tasks log a failed
 * request and then show a dialog whose follow-up depends on the error code.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Listens for both fragments' interaction callbacks, and handles the activity results that tell it
 * to reload or switch tabs.
 */
public class PaymentActivity extends FragmentActivity implements DepositFragment.OnFragmentInteractionListener, WithdrawalFragment.OnFragmentInteractionListener {
    /**
     * Each fragment is created once in bindViews and reused on every tab switch, so a fragment
     * keeps its fields across switches.
     */
    private android.support.v4.app.Fragment depositFragment;
    private android.support.v4.app.Fragment withdrawalFragment;

    private Button depositButton;
    private Button withdrawalButton;
    private View depositView;
    private View withdrawalView;
    private Button historyButton;
    private TextView closeText;
    private TextView userIdText;
    private TextView goldCountText;
    private TextView silverCountText;
    private ImageView csImage;
    CircleImageView profileImage;

    /**
     * Holds the tab currently shown: 0 for deposit, 1 for withdrawal. showTab and onActivityResult
     * read it to decide whether to reload in place or switch.
     */
    int tabIndex;
    final int depositTab = 0;
    final int withdrawalTab = 1;
    /**
     * onActivityResult checks results against these codes; a result with any other code is
     * ignored.
     */
    int depositRequestCode = 4000;
    int withdrawalRequestCode = 4001;
    /**
     * UserInfoTask fills this from the response's user_name on its background thread.
     */
    String userName = "";

    /**
     * The handler is created while the activity is built on the main thread, so refreshTask always
     * runs on the UI thread and may start AsyncTasks.
     */
    private Handler handler = new Handler();
    private AsyncTask<String, Void, String> userInfoTask;
    // Reloads the gold and silver balances every three minutes
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Rescheduling itself after each run makes the refresh periodic, every 180000 ms (3 ×
            // 60 × 1000). onDestroy stops the cycle by removing the pending callback.
            handler.postDelayed(this, 3 * 60 * 1000);
        }

        void refresh() {
            refreshBalances();
        }
    };
    /**
     * Starts two independent tasks, passing the cached token plus "gold" or "silver". The second
     * parameter later selects which text view gets the result. The two answers can arrive in
     * either order, and each failure shows its own dialog, so both failing gives two dialogs.
     */
    void refreshBalances() {
        String[] goldParams = {AppUtils.readCache(PaymentActivity.this),"gold"};
        new BalanceTask(PaymentActivity.this).execute(goldParams);
        String[] silverParams = {AppUtils.readCache(PaymentActivity.this),"silver"};
        new BalanceTask(PaymentActivity.this).execute(silverParams);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending refresh, so no balance request fires after the activity is gone.
        handler.removeCallbacks(refreshTask);
        // A user info answer that comes after this would start the refresh again.
        if (userInfoTask != null) userInfoTask.cancel(false);

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);

        bindViews();

        // With an empty cached token it logs out straight away. No user info is fetched, so the
        // listeners and balance refresh are never started.
        if ("".equals(AppUtils.readCache(this))) {
            AppUtils.logout(this);
        } else {
            String[] tokenParam = {AppUtils.readCache(this)};
            // The task is kept in a field so that onDestroy can cancel it.
            userInfoTask = new UserInfoTask(this).execute(tokenParam);
        }
    }

    private void applyFont() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
        goldCountText.setTypeface(typeface);
        silverCountText.setTypeface(typeface);
    }

    private void bindViews() {
        depositFragment = new DepositFragment();
        withdrawalFragment = new WithdrawalFragment();

        depositButton = findViewById(R.id.payment_button_deposit);
        withdrawalButton = findViewById(R.id.payment_button_withdrawal);
        depositView = findViewById(R.id.payment_view_deposit);
        withdrawalView = findViewById(R.id.payment_view_withdrawal);
        historyButton = findViewById(R.id.payment_button_goHistory);
        closeText = findViewById(R.id.payment_textView_close);
        userIdText = findViewById(R.id.payment_textView_userId);
        goldCountText = findViewById(R.id.payment_textView_goldCount);
        silverCountText = findViewById(R.id.payment_textView_silverCount);
        csImage = findViewById(R.id.payment_imageView_cs);
        profileImage = findViewById(R.id.payment_circleImage_profile);
    }

    /**
     * Called only from UserInfoTask's success path. The "from" extra chooses the first tab:
     * "withdrawal" opens withdrawal, and "deposit", any other value or a missing extra opens
     * deposit.
     */
    private void setupListeners() {
        String from = "";
        if (getIntent().getStringExtra("from") != null)
            from = getIntent().getStringExtra("from");

        switch (from) {
            case "deposit":
                tabIndex = depositTab;
                break;

            case "withdrawal":
                tabIndex = withdrawalTab;
                break;

            default:
                tabIndex = depositTab;
                break;
        }
        // The first showTab call always commits a fragment transaction, which is what first fills
        // the payment_fragment container.
        showTab(tabIndex);

        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PaymentActivity.this, PaymentHistoryActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        depositButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(depositTab);
            }
        });

        withdrawalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(withdrawalTab);
            }
        });

        csImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PaymentActivity.this, CSActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Colours the selected tab's button and underline view, then replaces the container with that
     * tab's fragment. An index other than 0 or 1 leaves the colours unchanged and falls back to
     * the deposit fragment. Both branches below commit the same replace, so picking the tab
     * already shown still replaces it with the same instance.
     */
    void showTab(int tabIndex) {
        android.support.v4.app.Fragment fragment = depositFragment;
        switch (tabIndex) {

            case depositTab:
                depositButton.setTextColor(getResources().getColor(R.color.colorWhite));
                withdrawalButton.setTextColor(getResources().getColor(R.color.colorHint));
                depositView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                withdrawalView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                fragment = depositFragment;
                break;

            case withdrawalTab:
                depositButton.setTextColor(getResources().getColor(R.color.colorHint));
                withdrawalButton.setTextColor(getResources().getColor(R.color.colorWhite));
                depositView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                withdrawalView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                fragment = withdrawalFragment;
                break;

            default:break;
        }

        if (this.tabIndex == tabIndex) {
            getSupportFragmentManager().beginTransaction().replace(R.id.payment_fragment, fragment).commit();

        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.payment_fragment, fragment).commit();
        }

        // The field is updated only after the transaction, so during the comparison above it still
        // holds the previous tab.
        this.tabIndex = tabIndex;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results act; cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == withdrawalRequestCode) {
                // If the withdrawal tab is already on screen, its fragment reloads its data in
                // place. Otherwise the activity switches to that tab, which replaces the fragment
                // in the container.
                if (tabIndex == withdrawalTab) {
                    ((WithdrawalFragment) withdrawalFragment).loadData();
                } else {
                    // Setting the field before showTab makes showTab's comparison see the same
                    // index; both of its branches commit the same replace either way.
                    tabIndex = withdrawalTab;
                    showTab(tabIndex);
                }
            }
            if (requestCode == depositRequestCode) {
                if (tabIndex == depositTab) {
                    ((DepositFragment) depositFragment).loadUserInfo();
                } else {
                    tabIndex = depositTab;
                    showTab(tabIndex);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng analytics session tracking; onResume and onPause must stay paired so the analytics
        // library can time the page.
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    /**
     * On a finger-down outside the focused EditText it hides the soft keyboard. If the keyboard
     * really was hidden, the touch is consumed so the tap does not also reach the view beneath. If
     * it was already closed, the event is dispatched as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isTouchOutsideEditText(view, event)) {
                if (hideKeyboard(view.getWindowToken())) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns false when nothing is focused or the focused view is not an EditText. The inside
     * test is strict. For example, an EditText at (100, 200) that is 300 wide and 50 high counts a
     * touch as inside only for 100 < x < 400 and 200 < y < 250, so (50, 220) or a touch exactly on
     * an edge counts as outside.
     */
    private boolean isTouchOutsideEditText(View view, MotionEvent event) {
        boolean outside = false;

        if (view != null && view instanceof EditText) {
            int[] scrcoords = new int[] {0, 0};

            view.getLocationInWindow(scrcoords);

            float x1 = scrcoords[0];
            float y1 = scrcoords[1];
            float x2 = x1 + view.getWidth();
            float y2 = y1 + view.getHeight();

            if (event.getX() > x1 && event.getX() < x2 && event.getY() > y1 && event.getY() < y2) {
                outside = false;
            } else {
                outside = true;
            }
        }

        return outside;
    }

    /**
     * A null token (a view no longer attached to a window) returns false, so dispatchTouchEvent
     * passes the touch on. Otherwise the result is whether the input method reports that it hid
     * the keyboard.
     */
    private boolean hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            boolean isHide = manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);

            return isHide;
        }

        return false;
    }

    /**
     * Parses the account response into its own fields on the background thread, then onPostExecute
     * acts on them on the UI thread. Only status, errorCode, errorMessage, account and
     * avatarBase64 steer the UI here; the outer userName is also written.
     */
    @SuppressLint("StaticFieldLeak")
    private class UserInfoTask extends AsyncTask<String, Void, String> {
        private final Context context;
        private String status = "",
                errorId = "",
                errorCode = "",
                errorMessage = "";
        private JSONObject userJson = null;
        private String uid = "",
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
                verifyMobile = "",
                verifyEmail = "",
                verifyRealName = "",
                avatarBase64 = "";

        UserInfoTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            return this.parseResponse(params);
        }

        /**
         * Any exception, such as a null or non-JSON response, returns null. Fields read before the
         * failure keep their values. onPostExecute never checks the returned string and decides
         * only on status, which is still "" if parsing failed before reading it.
         */
        protected String parseResponse(String... params) {
            String response = ApiClient.fetchAccountInfo(params);

            try {
                JSONObject jsonObject = new JSONObject(response);

                if (!jsonObject.isNull("status"))
                    status = jsonObject.getString("status");

                if (!jsonObject.isNull("err_id"))
                    errorId = jsonObject.getString("err_id");

                if (!jsonObject.isNull("err_code"))
                    errorCode = jsonObject.getString("err_code");

                if (!jsonObject.isNull("err_msg"))
                    errorMessage = jsonObject.getString("err_msg");

                // data arrives as a JSON string and is parsed a second time as its own object.
                // Every key is optional, and a missing or null key leaves the field at "".
                if (!jsonObject.isNull("data")) {
                    String data = jsonObject.getString("data");
                    userJson = new JSONObject(data);

                    if (!userJson.isNull("uid"))
                        uid = userJson.getString("uid");

                    if (!userJson.isNull("account"))
                        account = userJson.getString("account");

                    // This writes the outer activity's userName from the background thread, not a
                    // task field.
                    if (!userJson.isNull("user_name"))
                        userName = userJson.getString("user_name");

                    if (!userJson.isNull("sex"))
                        sex = userJson.getString("sex");

                    if (!userJson.isNull("address"))
                        address = userJson.getString("address");

                    if (!userJson.isNull("birthday"))
                        birthday = userJson.getString("birthday");

                    if (!userJson.isNull("tel"))
                        tel = userJson.getString("tel");

                    if (!userJson.isNull("email"))
                        email = userJson.getString("email");

                    if (!userJson.isNull("avatar"))
                        avatar = userJson.getString("avatar");

                    if (!userJson.isNull("invite_code"))
                        inviteCode = userJson.getString("invite_code");

                    if (!userJson.isNull("step"))
                        step = userJson.getString("step");

                    if (!userJson.isNull("user_ip"))
                        userIp = userJson.getString("user_ip");

                    if (!userJson.isNull("create_time"))
                        createTime = userJson.getString("create_time");

                    if (!userJson.isNull("IsVerifyMobile"))
                        verifyMobile = userJson.getString("IsVerifyMobile");

                    if (!userJson.isNull("IsVerifyEmail"))
                        verifyEmail = userJson.getString("IsVerifyEmail");

                    if (!userJson.isNull("IsVerifyRealName"))
                        verifyRealName = userJson.getString("IsVerifyRealName");

                    if (!userJson.isNull("avatar_base64"))
                        avatarBase64 = userJson.getString("avatar_base64");
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return "ok";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On success it shows the account, then enables the UI (listeners, tab, font). If an
            // avatar is present it decodes and shows it. It loads balances at once and schedules
            // the first repeat three minutes later; refreshTask keeps the cycle going after that.
            if ("true".equals(status)) {
                userIdText.setText(account);

                setupListeners();
                applyFont();

                if (!"".equals(avatarBase64))
                    profileImage.setImageBitmap(AppUtils.decodeBase64Image(avatarBase64));

                refreshBalances();
                handler.postDelayed(refreshTask, 3 * 60 * 1000);

            } else if ("false".equals(status)) {
                // Every "false" status writes an error-log row: the device model, the request
                // details ApiClient kept from its last failed call, and a local timestamp
                // formatted like 2024/01/31 14:05:09.
                String currentDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                new ApiErrorLogDao(PaymentActivity.this);
                ApiErrorLogDao.insert(
                        android.os.Build.MODEL,
                        ApiClient.clientOs,
                        ApiClient.lastErrorUrl,
                        ApiClient.lastErrorMethod,
                        ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody,
                        currentDateTime);

                // For error code 710101, both the login button and cancelling the dialog open
                // LoginActivity and finish this screen. The cache is deleted right after the
                // dialog is shown, before the user responds.
                if ("710101".equals(errorCode)) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    errorDialog.setTitle(getResources().getString(R.string.message_title));
                    errorDialog.setMessage(errorMessage);
                    errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    errorDialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    errorDialog.create().show();
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errorCode)) {
                    AppUtils.deleteCache(PaymentActivity.this);
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    errorDialog.setTitle(getResources().getString(R.string.message_title));
                    errorDialog.setMessage(errorMessage);
                    errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    errorDialog.create().show();
                } else {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    errorDialog.setTitle(getResources().getString(R.string.message_title));
                    errorDialog.setMessage(errorMessage);
                    errorDialog.create().show();
                }
            } else {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                errorDialog.setTitle(getResources().getString(R.string.message_title));
                errorDialog.setMessage(getResources().getString(R.string.api_error_message));
                errorDialog.create().show();
            }
        }
    }

    /**
     * Fetches one balance. params[0] is the token and params[1] is the account type ("gold" or
     * "silver"), and the whole array is passed to ApiClient.fetchBalance.
     */
    @SuppressLint("StaticFieldLeak")
    private class BalanceTask extends AsyncTask<String, Void, String> {
        private final Context context;
        private String status = "",
                    errorId = "",
                    errorCode = "",
                    errorMessage = "",
                    data = "",
                    accountType = "";

        BalanceTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return this.parseResponse(params);
        }

        protected String parseResponse(String... params) {
            String response = ApiClient.fetchBalance(params);
            // accountType is recorded before parsing, so onPostExecute knows which balance this
            // was even when the JSON fails.
            accountType = params[1];

            try {
                JSONObject jsonObject = new JSONObject(response);

                if (!jsonObject.isNull("status"))
                    status = jsonObject.getString("status");

                if (!jsonObject.isNull("err_id"))
                    errorId = jsonObject.getString("err_id");

                if (!jsonObject.isNull("err_code"))
                    errorCode = jsonObject.getString("err_code");

                if (!jsonObject.isNull("err_msg"))
                    errorMessage = jsonObject.getString("err_msg");

                // data holds the raw balance string. It is formatted only on success.
                if (!jsonObject.isNull("data"))
                    data = jsonObject.getString("data");

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return "ok";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if ("true".equals(status)) {
                // The balance is formatted to one decimal place by AppUtils before display. An
                // account type other than "gold" or "silver" formats the value but shows it
                // nowhere.
                String balance = AppUtils.formatWithOneDecimal(data);
                if ("gold".equals(accountType)) goldCountText.setText(balance);
                if ("silver".equals(accountType)) silverCountText.setText(balance);

            }  else if ("false".equals(status)) {
                String currentDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                new ApiErrorLogDao(PaymentActivity.this);
                ApiErrorLogDao.insert(
                        Build.MODEL,
                        ApiClient.clientOs,
                        ApiClient.lastErrorUrl,
                        ApiClient.lastErrorMethod,
                        ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody,
                        currentDateTime);

                // Error handling follows the same code-based branches as UserInfoTask. Because
                // refreshBalances starts two of these tasks, one problem such as an expired
                // session can produce two stacked dialogs.
                if ("710101".equals(errorCode)) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    errorDialog.setTitle(getResources().getString(R.string.message_title));
                    errorDialog.setMessage(errorMessage);
                    errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    errorDialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    errorDialog.create().show();
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errorCode)) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    errorDialog.setTitle(getResources().getString(R.string.message_title));
                    errorDialog.setMessage(errorMessage);
                    errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    errorDialog.create().show();
                } else {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    errorDialog.setTitle(getResources().getString(R.string.message_title));
                    errorDialog.setMessage(errorMessage);
                    errorDialog.create().show();
                }
            } else {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                errorDialog.setTitle(getResources().getString(R.string.message_title));
                errorDialog.setMessage(getResources().getString(R.string.api_error_message));
                errorDialog.create().show();
            }
        }
    }
}
