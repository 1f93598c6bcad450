/*
 * Shows the user's deposit and withdrawal history in two tabs. Each tab has its own date range,
 * and both ranges start as today. onCreate finds the views, wires the listeners and loads
 * deposits. After that, tapping a tab or confirming a range in the picker starts the matching
 * AsyncTask with the AppUtils.readCache value and that tab's start and end dates. Each task fills
 * the activity's parallel string arrays in the background, then on the main thread either turns
 * them into rows for a SimpleAdapter or shows an error dialog. currentTab decides which tab a
 * picked range goes to, and both tasks share the progressDialog, records and adapter fields.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.telnorel.ggcarry.daterangepicker.date.DatePickerModel;
import net.telnorel.ggcarry.daterangepicker.date.DateRangePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own range-picker listener, so every confirmed range arrives in
 * onDateRangeSet whichever tab opened the picker.
 */
public class PaymentHistoryActivity extends AppCompatActivity implements DateRangePickerDialog.OnDateRangeSetListener {
    private ImageView backButton;
    private ListView depositList, withdrawalList;
    private Button depositButton, withdrawalButton;
    private View depositTabView, withdrawalTabView;
    private RelativeLayout noDataLayout;
    private LinearLayout depositLayout, withdrawalLayout;
    private TextView noDataText;
    private Button depositStartButton, depositEndButton, withdrawalStartButton, withdrawalEndButton;
    /**
     * Shared by both tasks. Each onPreExecute replaces it, and each background step dismisses
     * whichever dialog the field holds when that step ends.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced with a new list and a new adapter on every successful load of either tab, so they
     * describe only the most recent load.
     */
    private ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
    private SimpleAdapter adapter;
    /**
     * Parallel arrays: index i in every deposit array describes the i-th record of the last parsed
     * deposit response. requestDeposits replaces all ten together, so they share one length. They
     * start empty, so zero rows are shown before any parse.
     */
    String[] depositAmounts = new String[0];
    String[] depositCharges = new String[0];
    String[] depositCurrencyCodes = new String[0];
    String[] depositPaymentMethodIds = new String[0];
    String[] depositStatuses = new String[0];
    String[] depositStatusIds = new String[0];
    String[] depositSubmittedAt = new String[0];
    String[] depositTransactionIds = new String[0];
    String[] depositTransactionTypes = new String[0];
    String[] depositPaymentMethodNames = new String[0];
    /**
     * Withdrawal counterparts of the deposit arrays, with the same rules; requestWithdrawals
     * replaces them as a set.
     */
    String[] withdrawalAmounts = new String[0];
    String[] withdrawalCharges = new String[0];
    String[] withdrawalCurrencyCodes = new String[0];
    String[] withdrawalPaymentMethodIds = new String[0];
    String[] withdrawalStatuses = new String[0];
    String[] withdrawalStatusIds = new String[0];
    String[] withdrawalSubmittedAt = new String[0];
    String[] withdrawalTransactionIds = new String[0];
    String[] withdrawalTransactionTypes = new String[0];
    String[] withdrawalPaymentMethodNames = new String[0];
    /**
     * Tab identifiers. The click handlers copy them into currentTab, and onDateRangeSet compares
     * against them with equals.
     */
    String depositTab = "1";
    String withdrawalTab = "2";
    /**
     * Dates as yyyy-MM-dd text. They go to the load tasks as the second and third params and are
     * shown on the range buttons; initViews sets all four to today.
     */
    String depositStartDate = "", depositEndDate = "";
    String withdrawalStartDate = "", withdrawalEndDate = "";
    String currentTab = "";
    /**
     * The same ranges held as numbers to seed the picker. The month follows Calendar's zero-based
     * MONTH, so 0 is January and 11 is December. Each string and its three numbers must change
     * together, or the picker would open on a range different from the one last requested.
     */
    int depositStartYear, depositStartMonth, depositStartDay;
    int depositEndYear, depositEndMonth, depositEndDay;
    int withdrawalStartYear, withdrawalStartMonth, withdrawalStartDay;
    int withdrawalEndYear, withdrawalEndMonth, withdrawalEndDay;
    /**
     * Passed to showDateRangePicker as pickMode. Only endPickMode changes behaviour there: it
     * makes the picker default to the range start.
     */
    int startPickMode = 0;
    int endPickMode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history);
        initViews();
        bindClickListeners();

        // initViews must run first. It sets the deposit dates to today, so the first request
        // covers today only; if this ran earlier, both dates would be sent as "".
        new DepositLoadTask(this).execute(new String[]{AppUtils.readCache(this), depositStartDate, depositEndDate});
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.payment_imageView_back);
        depositList = (ListView) findViewById(R.id.payment_listView_deposit);
        withdrawalList = (ListView) findViewById(R.id.payment_listView_withdrawal);
        depositButton = (Button) findViewById(R.id.payment_button_deposit);
        withdrawalButton = (Button) findViewById(R.id.payment_button_withdrawal);
        depositTabView = findViewById(R.id.payment_view_deposit);
        withdrawalTabView = findViewById(R.id.payment_view_withdrawal);
        noDataLayout = (RelativeLayout) findViewById(R.id.payment_RLayout_nodata);
        noDataText = (TextView) findViewById(R.id.payment_textView_nodata);

        depositLayout = (LinearLayout) findViewById(R.id.payment_LLayout_deposit);
        depositStartButton = (Button) findViewById(R.id.payment_button_deposit_startTime);
        depositEndButton = (Button) findViewById(R.id.payment_button_deposit_endTime);

        withdrawalLayout = (LinearLayout) findViewById(R.id.payment_LLayout_withdrawal);
        withdrawalStartButton = (Button) findViewById(R.id.payment_button_withdrawal_startTime);
        withdrawalEndButton = (Button) findViewById(R.id.payment_button_withdrawal_endTime);

        // The starting visibility matches the deposit tab being selected. The no-data view stays
        // hidden until a load result shows it.
        depositList.setVisibility(View.VISIBLE);
        withdrawalList.setVisibility(View.INVISIBLE);
        withdrawalLayout.setVisibility(View.GONE);
        depositLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.INVISIBLE);

        // Selects the deposit tab so that a range picked before any tab tap is applied to
        // deposits.
        currentTab = depositTab;

        // A single Calendar read gives the same day for all four strings and all twelve numbers,
        // even if the clock passes midnight during setup.
        final Calendar calendar = Calendar.getInstance();
        CharSequence todayText = DateFormat.format("yyyy-MM-dd", calendar.getTime());
        depositStartDate = String.valueOf(todayText);
        depositEndDate = String.valueOf(todayText);
        withdrawalStartDate = String.valueOf(todayText);
        withdrawalEndDate = String.valueOf(todayText);
        withdrawalStartYear = calendar.get(Calendar.YEAR);
        withdrawalStartMonth = calendar.get(Calendar.MONTH);
        withdrawalStartDay = calendar.get(Calendar.DAY_OF_MONTH);
        withdrawalEndYear = calendar.get(Calendar.YEAR);
        withdrawalEndMonth = calendar.get(Calendar.MONTH);
        withdrawalEndDay = calendar.get(Calendar.DAY_OF_MONTH);
        depositStartYear = calendar.get(Calendar.YEAR);
        depositStartMonth = calendar.get(Calendar.MONTH);
        depositStartDay = calendar.get(Calendar.DAY_OF_MONTH);
        depositEndYear = calendar.get(Calendar.YEAR);
        depositEndMonth = calendar.get(Calendar.MONTH);
        depositEndDay = calendar.get(Calendar.DAY_OF_MONTH);

        depositStartButton.setText(depositStartDate);
        depositEndButton.setText(depositEndDate);
        withdrawalStartButton.setText(withdrawalStartDate);
        withdrawalEndButton.setText(withdrawalEndDate);
    }

    private void bindClickListeners() {
        // Closes the screen. The slide animation is set right after finish so it applies to this
        // exit.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        // All four range buttons open the same picker seeded with their own tab's stored range.
        // Start and end buttons of a tab differ only in pickMode.
        depositStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDateRangePicker(startPickMode, depositStartYear, depositStartMonth, depositStartDay, depositEndYear, depositEndMonth, depositEndDay);
            }
        });

        depositEndButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDateRangePicker(endPickMode, depositStartYear, depositStartMonth, depositStartDay, depositEndYear, depositEndMonth, depositEndDay);
            }
        });

        withdrawalStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDateRangePicker(startPickMode, withdrawalStartYear, withdrawalStartMonth, withdrawalStartDay, withdrawalEndYear, withdrawalEndMonth, withdrawalEndDay);
            }
        });

        withdrawalEndButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDateRangePicker(endPickMode, withdrawalStartYear, withdrawalStartMonth, withdrawalStartDay, withdrawalEndYear, withdrawalEndMonth, withdrawalEndDay);
            }
        });

        // Switches views and colours to the deposit tab. currentTab is set before the load, so a
        // range picked afterwards updates deposit fields. Every tap reloads, using the stored
        // deposit range rather than today.
        depositButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                withdrawalLayout.setVisibility(View.GONE);
                depositLayout.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.INVISIBLE);
                depositList.setVisibility(View.VISIBLE);
                withdrawalList.setVisibility(View.INVISIBLE);
                depositTabView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                withdrawalTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                depositButton.setTextColor(getResources().getColor(R.color.colorYellow));
                withdrawalButton.setTextColor(getResources().getColor(R.color.colorWhite));
                currentTab = depositTab;

                new DepositLoadTask(PaymentHistoryActivity.this).execute(new String[]{AppUtils.readCache(PaymentHistoryActivity.this), depositStartDate, depositEndDate});
            }
        });

        // Mirror of the deposit tab handler: shows the withdrawal views, records the tab and
        // reloads withdrawals with their stored range.
        withdrawalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                withdrawalLayout.setVisibility(View.VISIBLE);
                depositLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.INVISIBLE);
                depositList.setVisibility(View.INVISIBLE);
                withdrawalList.setVisibility(View.VISIBLE);
                depositTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                withdrawalTabView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                depositButton.setTextColor(getResources().getColor(R.color.colorWhite));
                withdrawalButton.setTextColor(getResources().getColor(R.color.colorYellow));
                currentTab = withdrawalTab;

                new WithdrawalLoadTask(PaymentHistoryActivity.this).execute(new String[]{AppUtils.readCache(PaymentHistoryActivity.this), withdrawalStartDate, withdrawalEndDate});
            }
        });
    }

    /**
     * Turns the picked fields into yyyy-MM-dd text, stores both the text and the numbers on the
     * current tab's fields, updates its buttons and reloads only that tab.
     */
    @Override
    public void onDateRangeSet (DateRangePickerDialog view, int yearStart, int monthStart, int dayStart, int yearEnd, int monthEnd, int dayEnd) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // One Calendar is reused for both ends. set changes only year, month and day, and the
        // pattern prints only the date, so the time of day has no effect. The month value 0 prints
        // as 01 because MM counts from 1 while Calendar counts from 0.
        Calendar cal = Calendar.getInstance();
        cal.set(yearStart, monthStart, dayStart);
        String startDate = sdf.format(cal.getTime());
        cal.set(yearEnd, monthEnd, dayEnd);
        String endDate = sdf.format(cal.getTime());

        // currentTab holds one identifier at a time, so at most one of the two blocks runs for a
        // given pick.
        if (depositTab.equals(currentTab)) {
            depositStartButton.setText(startDate);
            depositEndButton.setText(endDate);
            depositStartDate = startDate;
            depositEndDate = endDate;
            depositStartYear = yearStart;
            depositStartMonth = monthStart;
            depositStartDay = dayStart;
            depositEndYear = yearEnd;
            depositEndMonth = monthEnd;
            depositEndDay = dayEnd;

            new DepositLoadTask(PaymentHistoryActivity.this).execute(new String[]{AppUtils.readCache(PaymentHistoryActivity.this), depositStartDate, depositEndDate});
        }

        if (withdrawalTab.equals(currentTab)) {
            withdrawalStartButton.setText(startDate);
            withdrawalEndButton.setText(endDate);
            withdrawalStartDate = startDate;
            withdrawalEndDate = endDate;
            withdrawalStartYear = yearStart;
            withdrawalStartMonth = monthStart;
            withdrawalStartDay = dayStart;
            withdrawalEndYear = yearEnd;
            withdrawalEndMonth = monthEnd;
            withdrawalEndDay = dayEnd;
            new WithdrawalLoadTask(PaymentHistoryActivity.this).execute(new String[]{AppUtils.readCache(PaymentHistoryActivity.this), withdrawalStartDate, withdrawalEndDate});
        }
    }

    /**
     * Opens the range picker seeded with one tab's current range, with today as the latest
     * pickable date. pickMode is startPickMode or endPickMode. The chosen range comes back
     * through onDateRangeSet, which routes it by currentTab.
     */
    private void showDateRangePicker(int pickMode, int yearStart, int monthStart, int dayStart, int yearEnd, int monthEnd, int dayEnd) {
        // All three start as the current moment. today caps the range. minCal and maxCal are
        // captured by the confirm listener below and set again on each confirm.
        final Calendar today = Calendar.getInstance();
        final Calendar minCal = Calendar.getInstance();
        final Calendar maxCal = Calendar.getInstance();

        // The dialog is built with this activity as its listener, so a completed range is
        // delivered to onDateRangeSet.
        DateRangePickerDialog dialog = DateRangePickerDialog.newInstance(PaymentHistoryActivity.this, yearStart, monthStart, dayStart, yearEnd, monthEnd, dayEnd);
        dialog.setMaxDate(today);
        dialog.setHighlightColor(getResources().getColor(R.color.colorHint));
        dialog.setStartLabel(getResources().getString(R.string.betRecord_label_startDate));
        dialog.setEndLabel(getResources().getString(R.string.betRecord_label_endDate));
        dialog.setRangeEnabled(true);
        dialog.show(getFragmentManager(), "Datepickerdialog");
        // Recorded on the dialog after show, along with the mode the caller asked for.
        dialog.pickMode = pickMode;

        // For an end pick, the dialog's default date is the current range start. Calendar.set
        // keeps the present time of day, and only the date fields change.
        if (pickMode == endPickMode) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(yearStart, monthStart, dayStart);
            dialog.setDefaultDate(calendar);
        }

        dialog.setOnDateRangeConfirmListener(new DateRangePickerDialog.DateRangeConfirmListener(){
            public void onConfirm() {
                // Reads the date just confirmed in the dialog. The block below runs only while the
                // dialog's first tab (index 0) is showing, and then it reshapes the range from
                // that date.
                DatePickerModel.DateRangeValues values = dialog.getRangeValues();
                int year = values.getYear();
                int monthOfYear = values.getMonth();
                int dayOfMonth = values.getDay();

                if (0 == dialog.tabHost.getCurrentTab()) {
                    // The end of the range is at most 90 days after the chosen start and never later than today
                    minCal.set(year, monthOfYear, dayOfMonth + 1);
                    // dayOfMonth + 90 can exceed the month's length, and the lenient Calendar
                    // rolls it forward. For example, day 15 becomes day 105 of that month, which
                    // lands in a later month. If that point is after today, the end is clamped to
                    // today and today stays the limit. Otherwise, the end is 90 days on and maxCal
                    // becomes the limit.
                    maxCal.set(year, monthOfYear, dayOfMonth + 90);
                    if (maxCal.after(today)) {
                        dialog.setSelectedRange(PaymentHistoryActivity.this, year, monthOfYear, dayOfMonth, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
                        dialog.setMaxDate(today);
                    } else {
                        dialog.setSelectedRange(PaymentHistoryActivity.this, year, monthOfYear, dayOfMonth, year, monthOfYear, dayOfMonth+90);
                        dialog.setMaxDate(maxCal);
                    }
                    // Re-enables the range and switches the highlight to yellow after the
                    // selection has been replaced.
                    dialog.setRangeEnabled(true);
                    dialog.setHighlightColor(getResources().getColor(R.color.colorYellow));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library sees this screen's visible time.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Fetches deposit history off the main thread. Params are, in order: the
     * AppUtils.readCache value, the start date and the end date. doInBackground writes the
     * deposit arrays and the status and error fields. onPostExecute reads them on the main thread
     * after that step has finished.
     */
    @SuppressLint("StaticFieldLeak")
    private class DepositLoadTask extends AsyncTask {
        /**
         * A new task is created per load, so these start as "" each time. requestDeposits fills
         * each one only when the response has that key with a non-null value.
         */
        String status = "", errId = "", errCode = "", errMsg = "";
        JSONArray dataArray = null;
        /**
         * The activity that started the task. It is used for the progress and alert dialogs and as
         * the source of the login intent.
         */
        private final Context context;

        DepositLoadTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on the main thread before the background step. It stores the dialog in the shared
         * field so requestDeposits can dismiss it.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        /**
         * The task is a raw AsyncTask. Callers pass a String[] as the whole varargs array, so the
         * array here is really a String[] and the cast succeeds.
         */
        protected Object doInBackground(Object[] params) {
            return requestDeposits((String[]) params);
        }

        /**
         * result is "ok" when parsing finished, and null when any step threw.
         */
        protected void onPostExecute(Object result) {
            showDepositResult((String) result);
        }

        /**
         * The branch depends on status, and on the background step's result: a "true" status whose
         * records did not parse (null result) is shown as a failure.
         */
        protected void showDepositResult(String result) {
            super.onPostExecute(result);
            if ("true".equals(status) && result != null) {
                records = new ArrayList<HashMap<String, String>>();
                // All ten arrays share one length, so any of them gives the count. result != null
                // ensures the loop in requestDeposits finished, so no entry is left null.
                int recordsCount = depositTransactionIds.length;
                if (recordsCount == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    noDataText.setText(getResources().getString(R.string.paymentHistory_label_deposit_nodata));
                } else {
                    noDataLayout.setVisibility(View.INVISIBLE);
                }

                for (int i = 0; i < recordsCount; i++) {
                    HashMap<String, String> record = new HashMap<String, String>();
                    record.put("content", depositTransactionIds[i]);
                    record.put("amount", depositAmounts[i]);
                    record.put("paytype", depositPaymentMethodNames[i]);
                    // Keeps the text before the first "T". A timestamp such as "...T10:20:30"
                    // shows only its date part, and a value without "T" is kept whole.
                    record.put("date", depositSubmittedAt[i].split("T")[0]);
                    record.put("status", depositStatuses[i]);
                    records.add(record);
                }

                // Each key is bound to the view id in the same position: content, amount, paytype,
                // date, then the status button, whose text is set like any TextView.
                adapter = new SimpleAdapter(
                        PaymentHistoryActivity.this,
                        records,
                        R.layout.listview_payment_history,
                        new String[]{"content", "amount", "paytype", "date", "status"},
                        new int[]{R.id.payment_textView_content, R.id.payment_textView_amount, R.id.payment_textView_paytype, R.id.payment_textView_date, R.id.payment_button_status}
                ){
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        // The font is loaded from assets on each getView call. Only the amount and
                        // date texts get it.
                        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");

                        TextView amountText = (TextView) view.findViewById(R.id.payment_textView_amount);
                        TextView dateText = (TextView) view.findViewById(R.id.payment_textView_date);

                        amountText.setTypeface(face);
                        dateText.setTypeface(face);

                        return view;
                    }
                };
                depositList.setAdapter(adapter);
            } else {
                // On failure the deposit views stay selected, and the no-data view is revealed
                // behind the dialog.
                noDataLayout.setVisibility(View.VISIBLE);
                withdrawalLayout.setVisibility(View.GONE);
                depositLayout.setVisibility(View.VISIBLE);

                if ("false".equals(status)) {
                    // Timestamp for the error log. Its format differs from the yyyy-MM-dd used for
                    // the filter.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String currentTime = simpleDateFormat.format(new Date());
                    // The DAO is constructed with this activity, and the instance is not kept.
                    // insert is then called statically with ApiClient's last-error fields and the
                    // device model.
                    new ApiErrorLogDao(PaymentHistoryActivity.this);
                    ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, currentTime);

                    // This error code sends the user back to the login screen
                    if ("710101".equals(errCode)) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        // Its button and a cancel (back or an outside touch) both open the login
                        // screen and close this activity.
                        builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.show();
                        // The cache is cleared as soon as the dialog is shown, not when the user
                        // answers it.
                        AppUtils.deleteCache(context);
                    } else if (AppUtils.isAllowedCode(errCode)) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                AppUtils.logout(context);
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.show();
                        AppUtils.deleteCache(PaymentHistoryActivity.this);
                    } else {
                        // Any other error code only shows the server's message. It leaves the
                        // cache and the session as they are.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        Dialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    // Status is neither "true" nor "false", for example "" after a failed request
                    // or an unreadable body, or it is "true" but the records did not parse.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(getResources().getString(R.string.api_error_message));
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        /**
         * Runs on the background thread and fills the fields that showDepositResult reads
         * afterwards. A null or non-JSON body, a non-array "data" or a record missing any of the
         * ten keys throws, and the result is null.
         */
        protected String requestDeposits(String... params) {
            String responseBody = ApiClient.fetchDepositHistory(params);

            try {
                JSONObject json = new JSONObject(responseBody);

                // isNull is true both for a missing key and for a JSON null, so either case keeps
                // the "" default.
                if (!json.isNull("status")) {
                    status = json.getString("status");
                }
                if (!json.isNull("err_id")) {
                    errId = json.getString("err_id");
                }
                if (!json.isNull("err_code")) {
                    errCode = json.getString("err_code");
                }
                if (!json.isNull("err_msg")) {
                    errMsg = json.getString("err_msg");
                }
                if (!json.isNull("data") || "true".equals(status)) {
                    // getString returns the JSON text when "data" is an array, and the text itself
                    // when "data" holds a string. Re-parsing it here accepts both forms. A "true"
                    // status without "data" means no records, so the arrays are emptied.
                    dataArray = new JSONArray(json.isNull("data") ? "[]" : json.getString("data"));
                    // Example: a "data" array of two objects gives all ten arrays length 2, filled
                    // at indexes 0 and 1.
                    int recordsCount = dataArray.length();
                    depositAmounts = new String[recordsCount];
                    depositCharges = new String[recordsCount];
                    depositCurrencyCodes = new String[recordsCount];
                    depositPaymentMethodIds = new String[recordsCount];
                    depositStatuses = new String[recordsCount];
                    depositStatusIds = new String[recordsCount];
                    depositSubmittedAt = new String[recordsCount];
                    depositTransactionIds = new String[recordsCount];
                    depositTransactionTypes = new String[recordsCount];
                    depositPaymentMethodNames = new String[recordsCount];

                    for (int i = 0; i < recordsCount; i++) {
                        // getString returns a number as text, so an Amount of 100.5 is stored as
                        // "100.5". A record without one of these keys throws, and the arrays keep
                        // the values filled before it.
                        depositAmounts[i] = dataArray.getJSONObject(i).getString("Amount");
                        depositCharges[i] = dataArray.getJSONObject(i).getString("Charges");
                        depositCurrencyCodes[i] = dataArray.getJSONObject(i).getString("CurrencyCode");
                        depositPaymentMethodIds[i] = dataArray.getJSONObject(i).getString("PaymentMethodId");
                        depositStatuses[i] = dataArray.getJSONObject(i).getString("Status");
                        depositStatusIds[i] = dataArray.getJSONObject(i).getString("StatusId");
                        depositSubmittedAt[i] = dataArray.getJSONObject(i).getString("SubmittedAt");
                        depositTransactionIds[i] = dataArray.getJSONObject(i).getString("TransactionId");
                        depositTransactionTypes[i] = dataArray.getJSONObject(i).getString("TransactionType");
                        depositPaymentMethodNames[i] = dataArray.getJSONObject(i).getString("PaymentMethodName");
                    }
                }

                // Only a non-null marker. The parsed data itself travels through the fields.
                return "ok";
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on success and on exception alike, and acts on whatever dialog the shared
                // field holds at that moment.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Withdrawal counterpart of DepositLoadTask. It uses the same params, fields and result rules,
     * but it calls the withdrawal endpoint, fills the withdrawal arrays and shows them in
     * withdrawalList.
     */
    @SuppressLint("StaticFieldLeak")
    private class WithdrawalLoadTask extends AsyncTask {
        String status = "", errId = "", errCode = "", errMsg = "";
        JSONArray dataArray = null;
        private final Context context;

        WithdrawalLoadTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            // Replaces the shared progressDialog, the same field the deposit task uses, so the
            // background step can dismiss it.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        protected Object doInBackground(Object[] params) {
            // The caller passes a String[] as the whole varargs array, so the cast from Object[]
            // succeeds.
            return requestWithdrawals((String[]) params);
        }

        protected void onPostExecute(Object result) {
            showWithdrawalResult((String) result);
        }

        protected void showWithdrawalResult(String result) {
            super.onPostExecute(result);
            // The branch depends on status and on the parse result, as with deposits. The list and
            // its adapter are rebuilt on each load.
            if ("true".equals(status) && result != null) {
                records = new ArrayList<HashMap<String, String>>();
                // Every withdrawal array shares this length. A non-null result means all of their
                // entries were filled.
                int recordsCount = withdrawalTransactionIds.length;
                if (recordsCount == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    noDataText.setText(getResources().getString(R.string.paymentHistory_label_withdrawal_nodata));
                } else {
                    noDataLayout.setVisibility(View.INVISIBLE);
                }

                for (int i = 0; i < recordsCount; i++) {
                    HashMap<String, String> record = new HashMap<String, String>();
                    record.put("content", withdrawalTransactionIds[i]);
                    record.put("amount", withdrawalAmounts[i]);
                    record.put("paytype", withdrawalPaymentMethodNames[i]);
                    // Keeps only the text before the first "T" of SubmittedAt, or the whole value
                    // when it has no "T".
                    record.put("date", withdrawalSubmittedAt[i].split("T")[0]);
                    record.put("status", withdrawalStatuses[i]);
                    records.add(record);
                }

                adapter = new SimpleAdapter(
                        PaymentHistoryActivity.this,
                        records,
                        R.layout.listview_payment_history,
                        new String[]{"content", "amount", "paytype", "date", "status"},
                        new int[]{R.id.payment_textView_content, R.id.payment_textView_amount, R.id.payment_textView_paytype, R.id.payment_textView_date, R.id.payment_button_status}
                ){
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        // Only the amount and date texts get the asset font, loaded again on each
                        // getView call.
                        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");

                        TextView amountText = (TextView) view.findViewById(R.id.payment_textView_amount);
                        TextView dateText = (TextView) view.findViewById(R.id.payment_textView_date);

                        amountText.setTypeface(face);
                        dateText.setTypeface(face);

                        return view;
                    }
                };
                withdrawalList.setAdapter(adapter);
            } else {
                // On failure the withdrawal views stay selected, and the no-data view shows behind
                // the dialog.
                noDataLayout.setVisibility(View.VISIBLE);
                depositLayout.setVisibility(View.GONE);
                withdrawalLayout.setVisibility(View.VISIBLE);

                if ("false".equals(status)) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String currentTime = simpleDateFormat.format(new Date());
                    // Logs ApiClient's last-error details with the device model and the current
                    // time before any dialog is shown.
                    new ApiErrorLogDao(PaymentHistoryActivity.this);
                    ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, currentTime);

                    // This error code sends the user back to the login screen
                    if ("710101".equals(errCode)) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        // A cancel, not only the button, opens the login screen and closes this
                        // activity.
                        builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });

                        Dialog dialog = builder.create();
                        dialog.show();
                        // The cache is cleared right after the dialog appears, before the user
                        // chooses.
                        AppUtils.deleteCache(context);
                    } else if (AppUtils.isAllowedCode(errCode)) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                AppUtils.logout(context);
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.show();
                        AppUtils.deleteCache(PaymentHistoryActivity.this);
                    } else {
                        // For any other code the server's message is shown, and the cache and
                        // session are left as they are.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        Dialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    // Reached when status is neither "true" nor "false", such as "" after a failed
                    // request, or when it is "true" but the records did not parse.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(getResources().getString(R.string.api_error_message));
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        /**
         * Background step filling the withdrawal fields. Any exception, including one from a null
         * or unparseable body, makes the result null.
         */
        protected String requestWithdrawals(String... params) {
            String responseBody = ApiClient.fetchWithdrawalHistory(params);

            try {
                JSONObject json = new JSONObject(responseBody);
                // A missing key or a JSON null leaves the matching field at "".
                if (!json.isNull("status")) {
                    status = json.getString("status");
                }
                if (!json.isNull("err_id")) {
                    errId = json.getString("err_id");
                }
                if (!json.isNull("err_code")) {
                    errCode = json.getString("err_code");
                }
                if (!json.isNull("err_msg")) {
                    errMsg = json.getString("err_msg");
                }
                if (!json.isNull("data") || "true".equals(status)) {
                    // Same parsing as the deposit task, accepting "data" either as an array or as
                    // a string holding array text, and no "data" on a "true" status as no records.
                    dataArray = new JSONArray(json.isNull("data") ? "[]" : json.getString("data"));
                    // The withdrawal arrays are all replaced at this length before the loop fills
                    // them. Example: three records give arrays of length 3.
                    int recordsCount = dataArray.length();
                    withdrawalAmounts = new String[recordsCount];
                    withdrawalCharges = new String[recordsCount];
                    withdrawalCurrencyCodes = new String[recordsCount];
                    withdrawalPaymentMethodIds = new String[recordsCount];
                    withdrawalStatuses = new String[recordsCount];
                    withdrawalStatusIds = new String[recordsCount];
                    withdrawalSubmittedAt = new String[recordsCount];
                    withdrawalTransactionIds = new String[recordsCount];
                    withdrawalTransactionTypes = new String[recordsCount];
                    withdrawalPaymentMethodNames = new String[recordsCount];

                    for (int i = 0; i < recordsCount; i++) {
                        // Numeric values come back as their text form. A missing key throws, and
                        // the arrays keep the entries filled so far.
                        withdrawalAmounts[i] = dataArray.getJSONObject(i).getString("Amount");
                        withdrawalCharges[i] = dataArray.getJSONObject(i).getString("Charges");
                        withdrawalCurrencyCodes[i] = dataArray.getJSONObject(i).getString("CurrencyCode");
                        withdrawalPaymentMethodIds[i] = dataArray.getJSONObject(i).getString("PaymentMethodId");
                        withdrawalStatuses[i] = dataArray.getJSONObject(i).getString("Status");
                        withdrawalStatusIds[i] = dataArray.getJSONObject(i).getString("StatusId");
                        withdrawalSubmittedAt[i] = dataArray.getJSONObject(i).getString("SubmittedAt");
                        withdrawalTransactionIds[i] = dataArray.getJSONObject(i).getString("TransactionId");
                        withdrawalTransactionTypes[i] = dataArray.getJSONObject(i).getString("TransactionType");
                        withdrawalPaymentMethodNames[i] = dataArray.getJSONObject(i).getString("PaymentMethodName");
                    }
                }

                // A non-null marker that lets showWithdrawalResult tell a complete parse from a
                // failed one.
                return "ok";
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Dismisses the dialog in the shared field whether parsing succeeded or threw.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
