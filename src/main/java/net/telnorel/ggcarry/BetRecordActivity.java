/*
 * Shows bet records in two tabs, the in-play tab with type "2" and the FPK tab with type "1", each
 * with its own date range. onCreate builds the views with default ranges and loads the in-play
 * tab. A tab click, or a range confirmed in DateRangePickerDialog and delivered to onDateRangeSet,
 * starts a new BetRecordLoadTask with {sid, type, startDate, endDate}. The task fetches through
 * ApiClient in the background, then on the main thread fills that type's parallel arrays from the
 * JSON reply and either rebuilds the list adapter or shows an error dialog. currentType is the
 * shared state that decides which tab's dates, arrays and list each step reads and writes.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import net.telnorel.ggcarry.daterangepicker.date.DatePickerModel;
import net.telnorel.ggcarry.daterangepicker.date.DateRangePickerDialog;

/**
 * Implements OnDateRangeSetListener and passes itself to DateRangePickerDialog.newInstance;
 * onDateRangeSet then receives the chosen range.
 */
public class BetRecordActivity extends AppCompatActivity implements DateRangePickerDialog.OnDateRangeSetListener {

    private ImageView backImage;

    private ListView inplayListView;

    private ListView fpkListView;

    private Button inplayTabButton;

    private Button fpkTabButton;

    private View inplayTabIndicator;

    private View fpkTabIndicator;

    private RelativeLayout noDataLayout;

    private Button goBetButton;

    private LinearLayout inplayLayout;

    private Button inplayStartButton;

    private Button inplayEndButton;

    private LinearLayout fpkLayout;

    private Button fpkStartButton;

    private Button fpkEndButton;

    private ProgressDialog progressDialog;

    /**
     * Static, so every instance shares it; onCreate sets it, and the go-bet click handler is its
     * only user.
     */
    private static com.google.android.gms.analytics.Tracker analyticsTracker;

    SharedPreferences prefs;
    Integer firstInBetFlag;

    /**
     * Rows for the list on screen, one map per record keyed by the adapter's from-keys; showResult
     * replaces it with a new list on each successful load.
     */
    ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();

    /**
     * Rebuilt by each successful load and set on the current tab's list; its getView reads
     * currentType's point-type array by row position.
     */
    SimpleAdapter adapter;

    /**
     * Six parallel FPK arrays: index x in each holds one field of the same record, so all six have
     * the length of the last reply's data array. They start empty so that a length check sees zero
     * before any load.
     */
    String[] fpkPointTypes = new String[0];
    String[] fpkAmounts = new String[0];
    String[] fpkWinValues = new String[0];
    String[] fpkRoomIds = new String[0];
    String[] fpkContests = new String[0];
    String[] fpkDateTimes = new String[0];

    /**
     * In-play counterparts of the FPK arrays, filled the same way when the request type was
     * inplayType.
     */
    String[] inplayPointTypes = new String[0];
    String[] inplayAmounts = new String[0];
    String[] inplayWinValues = new String[0];
    String[] inplayRoomIds = new String[0];
    String[] inplayContests = new String[0];
    String[] inplayDateTimes = new String[0];

    /**
     * Type codes sent as the second request parameter and compared with currentType and params[1];
     * the two must differ for the tab branches to stay exclusive.
     */
    String fpkType = "1";
    String inplayType = "2"; //即時

    /**
     * Range bounds as yyyy-MM-dd text, sent as the third and fourth request parameters and shown
     * on the date buttons.
     */
    String fpkStartDate = "";
    String fpkEndDate = "";

    String inplayStartDate = "";
    String inplayEndDate = "";

    /**
     * Holds fpkType or inplayType. initViews and the tab clicks set it; onDateRangeSet, showResult
     * and getView read it to choose which tab's state to use.
     */
    String currentType = ""; //Inplay or FPK

    /**
     * Numeric copies of the ranges used to seed the picker; months are zero-based Calendar months,
     * so January is 0.
     */
    int fpkStartYear, fpkStartMonth, fpkStartDay;
    int fpkEndYear, fpkEndMonth, fpkEndDay;
    int inplayStartYear, inplayStartMonth, inplayStartDay;
    int inplayEndYear, inplayEndMonth, inplayEndDay;

    /**
     * Written to the dialog's pickMode; showDatePicker compares the mode with endPickMode to
     * decide whether to preset the start date.
     */
    int startPickMode = 0;
    int endPickMode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bet_record);

        // Fetched before any click can happen, because the go-bet handler sends through it.
        analyticsTracker = ((UmengApplication) getApplication()).getTracker();

        // initViews must run first, because setListeners attaches handlers to the views it looks
        // up.
        initViews();
        setListeners();

        // The sid is read from cache on every request, so a cache deleted after an error affects
        // the loads that follow.
        String sid = AppUtils.readCache(this);

        // Initial load for the in-play tab, which initViews made current, using the default dates
        // it just set.
        String[] params = {sid, inplayType, inplayStartDate, inplayEndDate};
        BetRecordLoadTask task = new BetRecordLoadTask(this);
        task.execute(params);
    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.betRecord_imageView_back);

        inplayListView = (ListView) findViewById(R.id.betRecord_listView_inplay);

        fpkListView = (ListView) findViewById(R.id.betRecord_listView_fpk);

        inplayTabButton = (Button) findViewById(R.id.betRecord_button_inplay);

        fpkTabButton = (Button) findViewById(R.id.betRecord_button_fpk);

        inplayTabIndicator = findViewById(R.id.betRecord_view_inplay);

        fpkTabIndicator = findViewById(R.id.betRecord_view_fpk);

        noDataLayout = (RelativeLayout) findViewById(R.id.betRecord_RLayout_nodata);

        goBetButton = (Button) findViewById(R.id.betRecord_button_goBet);

        inplayLayout = (LinearLayout) findViewById(R.id.betRecord_LLayout_inplay);

        inplayStartButton = (Button) findViewById(R.id.betRecord_button_inplay_startTime);

        inplayEndButton = (Button) findViewById(R.id.betRecord_button_inplay_endTime);

        fpkLayout = (LinearLayout) findViewById(R.id.betRecord_LLayout_fpk);

        fpkStartButton = (Button) findViewById(R.id.betRecord_button_fpk_startTime);

        fpkEndButton = (Button) findViewById(R.id.betRecord_button_fpk_endTime);

        // Both calendars start at the current moment; only threeDaysAgo is moved back.
        Calendar c = Calendar.getInstance();
        Calendar threeDaysAgo = Calendar.getInstance();
        // Calendar is lenient by default, so a day below 1 rolls into the previous month: on the
        // 2nd, day -1 becomes the second-to-last day of the month before.
        threeDaysAgo.set(threeDaysAgo.get(Calendar.YEAR), threeDaysAgo.get(Calendar.MONTH), threeDaysAgo.get(Calendar.DATE) - 3);

        CharSequence todayTime = DateFormat.format("yyyy-MM-dd", c.getTime());

        CharSequence threeDaysAgoTime = DateFormat.format("yyyy-MM-dd", threeDaysAgo.getTime());

        // In-play defaults to the three days before today through today, and FPK to today alone.
        inplayStartDate = String.valueOf(threeDaysAgoTime);
        inplayEndDate = String.valueOf(todayTime);

        fpkStartDate = String.valueOf(todayTime);
        fpkEndDate = String.valueOf(todayTime);

        //初始進來時的預設日期

        fpkStartYear = c.get(Calendar.YEAR);
        fpkStartMonth = c.get(Calendar.MONTH);
        fpkStartDay = c.get(Calendar.DATE);

        fpkEndYear = c.get(Calendar.YEAR);
        fpkEndMonth = c.get(Calendar.MONTH);
        fpkEndDay = c.get(Calendar.DATE);

        inplayStartYear = threeDaysAgo.get(Calendar.YEAR);
        inplayStartMonth = threeDaysAgo.get(Calendar.MONTH);
        inplayStartDay = threeDaysAgo.get(Calendar.DATE);

        inplayEndYear = c.get(Calendar.YEAR);
        inplayEndMonth = c.get(Calendar.MONTH);
        inplayEndDay = c.get(Calendar.DATE);

        inplayStartButton.setText(inplayStartDate);
        inplayEndButton.setText(inplayEndDate);

        fpkStartButton.setText(fpkStartDate);
        fpkEndButton.setText(fpkEndDate);

        // Same tab state the in-play tab click sets, so the screen opens on that tab.
        currentType = inplayType;
        fpkLayout.setVisibility(View.GONE);
        inplayLayout.setVisibility(View.VISIBLE);
        inplayListView.setVisibility(View.VISIBLE);
        fpkListView.setVisibility(View.INVISIBLE);
        noDataLayout.setVisibility(View.INVISIBLE);

        inplayTabIndicator.setBackgroundColor(this.getResources().getColor(R.color.colorYellow));
        fpkTabIndicator.setBackgroundColor(this.getResources().getColor(R.color.colorNone));
        inplayTabButton.setTextColor(this.getResources().getColor(R.color.colorYellow));
        fpkTabButton.setTextColor(this.getResources().getColor(R.color.colorWhite));
    }


    /**
     * Wires the back, go-bet, four date and two tab controls; each tab click reloads its tab even
     * when that tab is already shown.
     */
    private void setListeners() {
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish comes before overridePendingTransition so that the slide animation
                // applies to closing this screen.
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        goBetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs = getSharedPreferences("first_pref", MODE_PRIVATE);
                firstInBetFlag = prefs.getInt("isFirstIn_Bet", 0);

                // Sets RESULT_OK before finish, so an activity that started this one for a result
                // receives it.
                setResult(RESULT_OK);

                com.umeng.analytics.MobclickAgent.onEvent(BetRecordActivity.this, "bet_from_empty_ongoing_bets");

                analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("bet_from_empty_ongoing_bets")
                        .build());
                finish();
            }
        });

        inplayStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start and end buttons both pass the tab's whole current range; only the mode
                // differs.
                showDatePicker(startPickMode, inplayStartYear, inplayStartMonth, inplayStartDay, inplayEndYear, inplayEndMonth, inplayEndDay);
            }
        });

        inplayEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(endPickMode, inplayStartYear, inplayStartMonth, inplayStartDay, inplayEndYear, inplayEndMonth, inplayEndDay);
            }
        });


        // The FPK buttons do the same with the FPK range.
        fpkStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(startPickMode, fpkStartYear, fpkStartMonth, fpkStartDay, fpkEndYear, fpkEndMonth, fpkEndDay);
            }
        });

        fpkEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(endPickMode, fpkStartYear, fpkStartMonth, fpkStartDay, fpkEndYear, fpkEndMonth, fpkEndDay);
            }
        });


        inplayTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the FPK filter and list and any earlier no-data view before the new load
                // decides what to show.
                fpkLayout.setVisibility(View.GONE);
                inplayLayout.setVisibility(View.VISIBLE);
                inplayListView.setVisibility(View.VISIBLE);
                fpkListView.setVisibility(View.INVISIBLE);
                noDataLayout.setVisibility(View.INVISIBLE);

                inplayTabIndicator.setBackgroundColor(BetRecordActivity.this.getResources().getColor(R.color.colorYellow));
                fpkTabIndicator.setBackgroundColor(BetRecordActivity.this.getResources().getColor(R.color.colorNone));
                inplayTabButton.setTextColor(BetRecordActivity.this.getResources().getColor(R.color.colorYellow));
                fpkTabButton.setTextColor(BetRecordActivity.this.getResources().getColor(R.color.colorWhite));

                // currentType must change before the task runs, because showResult reads it to
                // pick the arrays and the list.
                currentType = inplayType;

                String sid = AppUtils.readCache(BetRecordActivity.this);
                String[] params = {sid, inplayType, inplayStartDate, inplayEndDate};
                BetRecordLoadTask task = new BetRecordLoadTask(BetRecordActivity.this);
                task.execute(params);
            }
        });

        fpkTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fpkLayout.setVisibility(View.VISIBLE);
                inplayLayout.setVisibility(View.GONE);
                inplayListView.setVisibility(View.INVISIBLE);
                fpkListView.setVisibility(View.VISIBLE);

                noDataLayout.setVisibility(View.INVISIBLE);

                inplayTabIndicator.setBackgroundColor(BetRecordActivity.this.getResources().getColor(R.color.colorNone));
                fpkTabIndicator.setBackgroundColor(BetRecordActivity.this.getResources().getColor(R.color.colorYellow));
                inplayTabButton.setTextColor(BetRecordActivity.this.getResources().getColor(R.color.colorWhite));
                fpkTabButton.setTextColor(BetRecordActivity.this.getResources().getColor(R.color.colorYellow));

                // FPK counterpart of the in-play tab handler; the request uses the FPK range kept
                // from the last pick.
                currentType = fpkType;

                String sid = AppUtils.readCache(BetRecordActivity.this);
                String[] params = {sid, fpkType, fpkStartDate, fpkEndDate};
                BetRecordLoadTask task = new BetRecordLoadTask(BetRecordActivity.this);
                task.execute(params);
            }
        });

    }

    /**
     * Opens the range picker seeded with one tab's range, with zero-based months. Today is the
     * latest selectable date. Confirming the start page narrows the end to at most 30 days after
     * the start.
     */
    private void showDatePicker(final int pickMode, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {

        final Calendar today = Calendar.getInstance();
        final Calendar minDate = Calendar.getInstance();
        final Calendar maxDate = Calendar.getInstance();

        final DateRangePickerDialog dialog = DateRangePickerDialog.newInstance(this, startYear, startMonth, startDay, endYear, endMonth, endDay);
        dialog.setMaxDate(today);
        dialog.setHighlightColor(getResources().getColor(R.color.colorHint));
        dialog.setStartLabel(getResources().getString(R.string.betRecord_label_startDate));
        dialog.setEndLabel(getResources().getString(R.string.betRecord_label_endDate));

        dialog.setRangeEnabled(true);

        dialog.show(getFragmentManager(), "Datepickerdialog");

        dialog.pickMode = pickMode;

        // 選結束日時, 以目前的起始日作為對話框的起始日
        if (pickMode == endPickMode) {
            // Calendar.getInstance followed by set keeps the current time of day; only the date
            // part matters here.
            Calendar defaultDate = Calendar.getInstance();
            defaultDate.set(startYear, startMonth, startDay);
            dialog.setDefaultDate(defaultDate);
        }


        /**
         * 在起始日分頁確認時, 結束日最大為起始日+30, 且不超過今天
         */
        dialog.setOnDateRangeConfirmListener(new DateRangePickerDialog.DateRangeConfirmListener() {
            @Override
            public void onConfirm() {

                // Values the dialog holds at confirm time; this handler treats them as the chosen
                // start date.
                DatePickerModel.DateRangeValues dates = dialog.getRangeValues();

                int minYear = dates.getYear();
                int minMonth = dates.getMonth();
                int minDay = dates.getDay();

                // Only tab 0 of the dialog's tab host narrows the range; confirming on any other
                // tab does nothing here.
                if (dialog.tabHost.getCurrentTab() == 0) {
                    minDate.set(minYear, minMonth, minDay + 1);
                    // The day arithmetic relies on lenient rollover: day 10 plus 30 is day 40,
                    // which Calendar carries into the next month.
                    maxDate.set(minYear, minMonth, minDay + 30);
                    // Example: a start 20 days before today gives a maxDate 10 days after today,
                    // so the end is clamped to today. A start 40 days back gives an end 30 days
                    // after the start, and that day becomes the max.
                    if (maxDate.after(today)) {
                        dialog.setSelectedRange(BetRecordActivity.this, minYear, minMonth, minDay, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                        dialog.setMaxDate(today);

                    } else {
                        dialog.setSelectedRange(BetRecordActivity.this, minYear, minMonth, minDay, minYear, minMonth, minDay + 30);
                        dialog.setMaxDate(maxDate);
                    }
                    dialog.setRangeEnabled(true);
                    dialog.setHighlightColor(getResources().getColor(R.color.colorYellow));
                }

            }
        });
    }


    /**
     * Receives the confirmed range with zero-based months. It saves the range into the current
     * tab's text fields, numeric fields and buttons, then reloads that tab.
     */
    @Override
    public void onDateRangeSet(DateRangePickerDialog dialog, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        // Uses the same pattern as initViews, so the request dates keep one format whichever way
        // they were set.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        Calendar startCal = Calendar.getInstance();
        startCal.set(startYear, startMonth, startDay);
        String startInfo = formatter.format(startCal.getTime());


        Calendar endCal = Calendar.getInstance();
        endCal.set(endYear, endMonth, endDay);
        String endInfo = formatter.format(endCal.getTime());

        // Only one branch runs, because currentType holds one of the two distinct codes.
        if (inplayType.equals(currentType)) {
            inplayStartButton.setText(startInfo);
            inplayEndButton.setText(endInfo);

            inplayStartDate = startInfo;
            inplayEndDate = endInfo;

            inplayStartYear = startYear;
            inplayStartMonth = startMonth;
            inplayStartDay = startDay;

            inplayEndYear = endYear;
            inplayEndMonth = endMonth;
            inplayEndDay = endDay;

            String sid = AppUtils.readCache(BetRecordActivity.this);
            String[] params = {sid, inplayType, inplayStartDate, inplayEndDate};
            BetRecordLoadTask task = new BetRecordLoadTask(BetRecordActivity.this);
            task.execute(params);
        }


        if (fpkType.equals(currentType)) {
            fpkStartButton.setText(startInfo);
            fpkEndButton.setText(endInfo);
            fpkStartDate = startInfo;
            fpkEndDate = endInfo;

            fpkStartYear = startYear;
            fpkStartMonth = startMonth;
            fpkStartDay = startDay;

            fpkEndYear = endYear;
            fpkEndMonth = endMonth;
            fpkEndDay = endDay;

            String sid = AppUtils.readCache(BetRecordActivity.this);
            String[] params = {sid, fpkType, fpkStartDate, fpkEndDate};
            BetRecordLoadTask task = new BetRecordLoadTask(BetRecordActivity.this);
            task.execute(params);
        }
    }


    /**
     * Loads one set of records off the main thread. As an inner, non-static class it reads and
     * writes the activity's fields directly, and the lint warning about holding the activity is
     * suppressed. The params are {sid, type, startDate, endDate}.
     */
    @SuppressLint("StaticFieldLeak")
    private class BetRecordLoadTask extends AsyncTask {
        /**
         * Reply fields; each stays an empty string when the reply lacks it or has it as null.
         */
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";

        private final Context context;

        JSONArray dataArray = null;

        /**
         * Kept from doInBackground so that parseResponse can tell from params[1] which tab's
         * arrays to fill, independent of currentType.
         */
        String[] params;

        @Override
        protected Object doInBackground(Object[] params) {
            // The execute varargs arrive as the String[] the caller built, so this cast holds.
            this.params = (String[]) params;
            return ApiClient.fetchBetRecord(this.params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Parsing happens here and not in doInBackground; the status string it returns decides
            // the branch in showResult.
            showResult(parseResponse((String) result));
        }

        BetRecordLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Stored in the activity field so that parseResponse and onDestroy can dismiss it; a
            // newer task overwrites the reference.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        /**
         * Runs on the main thread from onPostExecute, so the lists never read the arrays while
         * they are replaced.
         */
        protected String parseResponse(String responseMsg) {
            // Returns the reply's status, or null when any step of parsing throws, which leads
            // showResult to the generic error dialog.
            try {
                JSONObject jsonObject = new JSONObject(responseMsg);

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

                // When there is no data key, the arrays keep whatever an earlier load stored.
                if (!jsonObject.isNull("data")) {
                    // getString followed by a reparse works both when data is a JSON array and
                    // when it is a string holding one.
                    dataArray = new JSONArray(jsonObject.getString("data"));

                    int dataLength = dataArray.length();

                    // The request's own type picks the arrays, so a reply for a tab the user has
                    // since left still lands in that tab's arrays.
                    if (fpkType.equals(params[1])) {

                        fpkPointTypes = new String[dataLength];
                        fpkAmounts = new String[dataLength];
                        fpkWinValues = new String[dataLength];
                        fpkRoomIds = new String[dataLength];
                        fpkContests = new String[dataLength];
                        fpkDateTimes = new String[dataLength];

                        // Each item needs all six keys; a missing one makes getString throw, and
                        // the parse ends with null.
                        for (int x = 0; x < dataLength; x++) {
                            fpkPointTypes[x] = dataArray.getJSONObject(x).getString("point_type");
                            fpkAmounts[x] = dataArray.getJSONObject(x).getString("amount");
                            fpkWinValues[x] = dataArray.getJSONObject(x).getString("win_value");
                            fpkRoomIds[x] = dataArray.getJSONObject(x).getString("room_id");
                            fpkContests[x] = dataArray.getJSONObject(x).getString("contest");
                            fpkDateTimes[x] = dataArray.getJSONObject(x).getString("datetime");
                        }
                    }

                    if (inplayType.equals(params[1])) {
                        inplayPointTypes = new String[dataLength];
                        inplayAmounts = new String[dataLength];
                        inplayWinValues = new String[dataLength];
                        inplayRoomIds = new String[dataLength];
                        inplayContests = new String[dataLength];
                        inplayDateTimes = new String[dataLength];

                        for (int x = 0; x < dataLength; x++) {
                            inplayPointTypes[x] = dataArray.getJSONObject(x).getString("point_type");
                            inplayAmounts[x] = dataArray.getJSONObject(x).getString("amount");
                            inplayWinValues[x] = dataArray.getJSONObject(x).getString("win_value");
                            inplayRoomIds[x] = dataArray.getJSONObject(x).getString("room_id");
                            inplayContests[x] = dataArray.getJSONObject(x).getString("contest");
                            inplayDateTimes[x] = dataArray.getJSONObject(x).getString("datetime");
                        }
                    }
                }

                return status;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // finally runs on both the return path and the exception path, so the loading
                // dialog closes however parsing ends.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            return null;
        }

        /**
         * Updates the screen from the parsed status: "true" shows the list for currentType,
         * "false" handles the error code, and anything else, including null, shows a generic error
         * dialog.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);
            // Skips all UI work when the activity is going away, so no list or dialog is touched
            // on a closing window.
            if (isFinishing() || isChangingConfigurations()) return;
            if ("true".equals(result)) {

                // A fresh list on each load, so rows from the previous load are not carried over.
                records = new ArrayList<HashMap<String, String>>();

                int dataLength = 0;

                // The row count comes from currentType's arrays, not from the request type.
                if (fpkType.equals(currentType))
                    dataLength = fpkPointTypes.length;

                if (inplayType.equals(currentType))
                    dataLength = inplayPointTypes.length;

                // Zero rows show the no-data layout; the list still gets an empty adapter below.
                if (dataLength == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    noDataLayout.setVisibility(View.INVISIBLE);
                }

                if (fpkType.equals(currentType)) {
                    for (int x = 0; x < dataLength; x++) {
                        HashMap<String, String> item = new HashMap<String, String>();

                        // The contest key carries room_id and the option key carries contest,
                        // matching the text views in the to-array below.
                        item.put("contest", fpkRoomIds[x]);
                        item.put("option", fpkContests[x]);
                        item.put("amount", AppUtils.formatWithTwoDecimals(fpkAmounts[x]));
                        item.put("win_value", AppUtils.formatWithTwoDecimals(fpkWinValues[x]));
                        item.put("datetime", fpkDateTimes[x]);

                        records.add(item);
                    }
                }

                if (inplayType.equals(currentType)) {
                    for (int x = 0; x < dataLength; x++) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("contest", inplayRoomIds[x]);
                        item.put("option", inplayContests[x]);
                        item.put("amount", AppUtils.formatWithTwoDecimals(inplayAmounts[x]));
                        item.put("win_value", AppUtils.formatWithTwoDecimals(inplayWinValues[x]));
                        item.put("datetime", inplayDateTimes[x]);
                        records.add(item);
                    }
                }

                adapter = new SimpleAdapter(BetRecordActivity.this,
                        records,
                        R.layout.listview_betrecord,
                        new String[]{"contest", "option", "amount", "win_value", "datetime"},
                        new int[]{R.id.betRecord_textView_contest, R.id.betRecord_textView_gameType,
                                R.id.betRecord_textView_amount, R.id.betRecord_textView_winAmount, R.id.betRecord_textView_date}) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // super.getView binds the five text views; the code below adds the coin
                        // icons and the font.
                        View layoutView = super.getView(position, convertView, parent);

                        ImageView pointTypeImage1 = (ImageView) layoutView.findViewById(R.id.betRecord_imageView_pointType1);
                        ImageView pointTypeImage2 = (ImageView) layoutView.findViewById(R.id.betRecord_imageView_pointType2);

                        String pointType = "";

                        if (fpkType.equals(currentType))
                            pointType = fpkPointTypes[position];

                        if (inplayType.equals(currentType))
                            pointType = inplayPointTypes[position];

                        // Point type "1" puts the gold coin on both images; any other value,
                        // including an empty one, gets silver.
                        if ("1".equals(pointType)) {
                                pointTypeImage1.setBackground(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                                pointTypeImage2.setBackground(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                            } else {
                                pointTypeImage1.setBackground(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                                pointTypeImage2.setBackground(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                            }

                        //更換較粗的字體
                        Typeface typeface=Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
                        // The typeface is loaded from assets on each getView call and applied to
                        // the amount, win and date texts.
                        TextView amountText = (TextView) layoutView.findViewById(R.id.betRecord_textView_amount);
                        TextView winAmountText = (TextView) layoutView.findViewById(R.id.betRecord_textView_winAmount);
                        TextView txtDateTime = (TextView) layoutView.findViewById(R.id.betRecord_textView_date);
                        amountText.setTypeface(typeface);
                        winAmountText.setTypeface(typeface);
                        txtDateTime.setTypeface(typeface);

                        return layoutView;


                    }
                };

                // Only the current tab's list gets the new adapter; the other list keeps its
                // previous one.
                if (fpkType.equals(currentType))
                    fpkListView.setAdapter(adapter);

                if (inplayType.equals(currentType))
                    inplayListView.setAdapter(adapter);

            } else if ("false".equals(result)) {

                //insert db api log
                String currentTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                // Logs the failed call with ApiClient's last error fields before the code is
                // examined, so every "false" reply is recorded whatever its code.
                ApiErrorLogDao apiErrorLogDao = new ApiErrorLogDao(BetRecordActivity.this);
                apiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, currentTime);

                // For error code 710101 the cache that AppUtils.readCache takes the sid from is
                // deleted. Both cancelling the dialog and its login button open LoginActivity and
                // close this screen.
                if ("710101".equals(errCode)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);

                    alertDialog.setTitle(BetRecordActivity.this.getResources().getString(R.string.message_title));
                    alertDialog.setMessage(errMsg);
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    alertDialog.setPositiveButton(
                            BetRecordActivity.this.getResources().getString(R.string.message_login),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(context, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                    AlertDialog alertDialog1 = alertDialog.create();
                    alertDialog1.show();
                    // The cache is deleted as soon as the dialog is shown, before the user answers
                    // it.
                    AppUtils.deleteCache(context);

                } else if (AppUtils.isAllowedCode(errCode)) {

                    // Codes that AppUtils.isAllowedCode accepts show errMsg with no button; only
                    // cancelling the dialog calls AppUtils.logout.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);

                    alertDialog.setTitle(BetRecordActivity.this.getResources().getString(R.string.message_title));
                    alertDialog.setMessage(errMsg);
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });

                    AlertDialog alertDialog1 = alertDialog.create();
                    alertDialog1.show();
                    AppUtils.deleteCache(context);

                }else {

                    // Any other error code is shown as no records: the no-data layout and the
                    // current tab's date filter become visible.
                    if (fpkType.equals(currentType)) {
                        noDataLayout.setVisibility(View.VISIBLE);
                        inplayLayout.setVisibility(View.GONE);
                        fpkLayout.setVisibility(View.VISIBLE);
                    }

                    if (inplayType.equals(currentType)) {
                        noDataLayout.setVisibility(View.VISIBLE);
                        fpkLayout.setVisibility(View.GONE);
                        inplayLayout.setVisibility(View.VISIBLE);
                    }

                }


            } else {
                // Reached on a null or unexpected status; the OK button does nothing beyond
                // closing the dialog.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);

                alertDialog.setTitle(BetRecordActivity.this.getResources().getString(R.string.message_title));
                alertDialog.setMessage(BetRecordActivity.this.getResources().getString(R.string.api_error_message));
                alertDialog.setPositiveButton(
                        BetRecordActivity.this.getResources().getString(R.string.message_buttton_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog alertDialog1 = alertDialog.create();
                alertDialog1.show();

            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's resume to Umeng analytics, paired with the onPause call below.
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Counterpart of the onResume report, sent as the screen leaves the foreground.
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running no longer shows its result here, so its loading dialog is closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
