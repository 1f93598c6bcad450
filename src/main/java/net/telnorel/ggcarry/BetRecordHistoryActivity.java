/*
 * Shows the user's bet records in two tabs, "inplay" and "fpk", each with its own date-range row
 * and list. Creating the activity, switching tabs and confirming a date range each start a fresh
 * BetRecordLoader with the cached value, the tab's type code and its start and end dates. The
 * loader fetches on a worker thread, then on the main thread parses the JSON into that type's
 * parallel arrays and builds a SimpleAdapter for the list of the tab named by currentType.
 * currentType is the shared state that decides which tab's fields a date pick updates and which
 * arrays and list a result fills. A response whose status is not "true" shows the no-data view and
 * a dialog, and a "false" status also logs the failed request.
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
 * Registers itself as the range listener when it builds the picker, so a confirmed range comes
 * back through onDateRangeSet.
 */
public class BetRecordHistoryActivity extends AppCompatActivity implements DateRangePickerDialog.OnDateRangeSetListener {

    private static com.google.android.gms.analytics.Tracker analyticsTracker;
    private ImageView backImage;
    private ListView inplayListView;
    private ListView fpkListView;
    private Button inplayTabButton;
    private Button fpkTabButton;
    private View inplayTabView;
    private View fpkTabView;
    /**
     * Rows for the SimpleAdapter, each a map keyed contest, option, amount, win_value and
     * datetime; showResult replaces it with a new list on each successful load.
     */
    private ArrayList<HashMap<String,String>> records = new ArrayList<HashMap<String,String>>();
    private RelativeLayout noDataLayout;
    private Button goBetButton;
    Integer selectedIndex;
    private LinearLayout inplayLayout;
    private Button inplayStartTimeButton;
    private Button inplayEndTimeButton;
    private LinearLayout fpkLayout;
    private Button fpkStartTimeButton;
    private Button fpkEndTimeButton;
    /**
     * Date parts for the fpk range in Calendar form, so the month is zero-based; they preselect
     * the picker and are kept in step with fpkStartDate and fpkEndDate.
     */
    int fpkStartYear,fpkStartMonth,fpkStartDay,fpkEndYear,fpkEndMonth,fpkEndDay;
    /**
     * Same as the fpk parts, for the inplay range.
     */
    int inplayStartYear,inplayStartMonth,inplayStartDay,inplayEndYear,inplayEndMonth,inplayEndDay;
    /**
     * Each loader creates a new dialog in onPreExecute and stores it here; parseResponse and
     * onDestroy dismiss whichever dialog is stored at that moment.
     */
    private ProgressDialog progressDialog;
    private SimpleAdapter adapter;
    SharedPreferences sharedPrefs;

    // 後台回傳資料
    String[] fpkBetIds = {};
    /**
     * Parallel arrays: index i of every fpk array comes from the i-th object of the response's
     * data array, and parseResponse resizes all thirteen together. They start empty, so their
     * length reads 0 before the first load.
     */
    String[] fpkBettingAmounts = {};
    String[] fpkCreateTimes = {};
    String[] fpkCurrencies = {};
    String[] fpkGames = {};
    String[] fpkGuessOptions = {};
    String[] fpkRaces = {};
    String[] fpkRooms = {};
    String[] fpkSns = {};
    String[] fpkStatuses = {};
    String[] fpkUids = {};
    String[] fpkWinlossAmounts = {};
    String[] fpkRoomTitles = {};
    /**
     * Parallel arrays for the inplay tab, filled by the same rules as the fpk arrays.
     */
    String[] inplayBetIds = {};
    String[] inplayBettingAmounts = {};
    String[] inplayCreateTimes = {};
    String[] inplayCurrencies = {};
    String[] inplayGames = {};
    String[] inplayGuessOptions = {};
    String[] inplayRaces = {};
    String[] inplayRooms = {};
    String[] inplaySns = {};
    String[] inplayStatuses = {};
    String[] inplayUids = {};
    String[] inplayWinlossAmounts = {};
    String[] inplayRoomTitles = {};
    /**
     * These codes are sent as the second request parameter and are compared with currentType and
     * with the loader's params[1]; the two values differ, so at most one branch of each paired if
     * runs.
     */
    String fpkType = "1";
    String inplayType = "2";
    /**
     * Dates as yyyy-MM-dd strings; initViews sets the defaults and onDateRangeSet replaces them,
     * and they are sent as the third and fourth request parameters.
     */
    String fpkStartDate = "",fpkEndDate = "",inplayStartDate = "",inplayEndDate = "";
    /**
     * Starts empty; initViews sets it to inplayType before the first load, and only the tab
     * buttons change it afterwards.
     */
    String currentType = "";//目前選擇的類型 (inplay or fpk)
    /**
     * Stored in the dialog's pickMode; when the end code is passed, the picker also gets the start
     * date as its default date.
     */
    int startPickerCode = 0;
    int endPickerCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bet_record_history);

        // Must run before setListeners, which attaches to the views found here, and before the
        // first load, which otherwise would send the empty date strings.
        initViews();
        setListeners();
        // The first load is for inplay, matching the tab that initViews makes visible.
        String[] params = {AppUtils.readCache(this), inplayType, inplayStartDate, inplayEndDate};
        new BetRecordLoader(this).execute(params);
    }


    /**
     * Binds the views, fills both default ranges in strings, date parts and button labels, then
     * shows the inplay tab as selected.
     */
    private void initViews() {
        backImage = (ImageView) findViewById(R.id.betHistory_imageView_back);
        inplayListView = (ListView) findViewById(R.id.betHistory_listView_inplay);
        fpkListView = (ListView) findViewById(R.id.betHistory_listView_fpk);
        inplayTabButton = (Button) findViewById(R.id.betHistory_button_inplay);
        fpkTabButton = (Button) findViewById(R.id.betHistory_button_fpk);
        inplayTabView = findViewById(R.id.betHistory_view_inplay);
        fpkTabView = findViewById(R.id.betHistory_view_fpk);
        noDataLayout = (RelativeLayout) findViewById(R.id.betHistory_RLayout_nodata);
        goBetButton = (Button) findViewById(R.id.betHistory_button_goBet);
        inplayLayout = (LinearLayout) findViewById(R.id.betHistory_LLayout_inplay);
        inplayStartTimeButton = (Button) findViewById(R.id.betHistory_button_inplay_startTime);
        inplayEndTimeButton = (Button) findViewById(R.id.betHistory_button_inplay_endTime);
        fpkLayout = (LinearLayout) findViewById(R.id.betHistory_LLayout_fpk);
        fpkStartTimeButton = (Button) findViewById(R.id.betHistory_button_fpk_startTime);
        fpkEndTimeButton = (Button) findViewById(R.id.betHistory_button_fpk_endTime);

        //inplay 預設為近三天, fpk 預設為今天
        Calendar calendar = Calendar.getInstance();
        Calendar threeDaysAgo = Calendar.getInstance();
        // Subtracts 3 from the day of month through a lenient Calendar, so on the 2nd of a month
        // the day becomes -1 and rolls back into the previous month instead of failing.
        threeDaysAgo.set(threeDaysAgo.get(Calendar.YEAR), threeDaysAgo.get(Calendar.MONTH), (threeDaysAgo.get(Calendar.DAY_OF_MONTH))-3);
        // Produces the same yyyy-MM-dd pattern that onDateRangeSet uses, so requests carry one
        // date format whichever path set them.
        CharSequence threeDaysAgoText = DateFormat.format("yyyy-MM-dd", threeDaysAgo.getTime());
        CharSequence todayText = DateFormat.format("yyyy-MM-dd", calendar.getTime());
        inplayStartDate = String.valueOf(threeDaysAgoText);
        inplayEndDate = String.valueOf(todayText);
        fpkStartDate = String.valueOf(todayText);
        fpkEndDate = String.valueOf(todayText);
        // The fpk range starts and ends on today, so both sets of fpk parts copy the same
        // calendar.
        fpkStartYear = calendar.get(Calendar.YEAR);
        fpkStartMonth = calendar.get(Calendar.MONTH);
        fpkStartDay = calendar.get(Calendar.DAY_OF_MONTH);
        fpkEndYear = calendar.get(Calendar.YEAR);
        fpkEndMonth = calendar.get(Calendar.MONTH);
        fpkEndDay = calendar.get(Calendar.DAY_OF_MONTH);
        inplayStartYear = threeDaysAgo.get(Calendar.YEAR);
        inplayStartMonth = threeDaysAgo.get(Calendar.MONTH);
        inplayStartDay = threeDaysAgo.get(Calendar.DAY_OF_MONTH);
        inplayEndYear = calendar.get(Calendar.YEAR);
        inplayEndMonth = calendar.get(Calendar.MONTH);
        inplayEndDay = calendar.get(Calendar.DAY_OF_MONTH);
        inplayStartTimeButton.setText(inplayStartDate);
        inplayEndTimeButton.setText(inplayEndDate);
        fpkStartTimeButton.setText(fpkStartDate);
        fpkEndTimeButton.setText(fpkEndDate);

        // Puts the screen into the same state the inplay tab button sets, so the first view
        // matches the first load.
        currentType = inplayType;
        fpkLayout.setVisibility(View.GONE);
        inplayLayout.setVisibility(View.VISIBLE);
        inplayListView.setVisibility(View.VISIBLE);
        // The lists switch with INVISIBLE, keeping their place in the layout, while the date rows
        // switch with GONE and are removed from it.
        fpkListView.setVisibility(View.INVISIBLE);
        noDataLayout.setVisibility(View.INVISIBLE);
        inplayTabView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
        fpkTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
        inplayTabButton.setTextColor(getResources().getColor(R.color.colorYellow));
        fpkTabButton.setTextColor(getResources().getColor(R.color.colorWhite));
    }

    private void setListeners() {
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Runs after finish so the closing screen uses the slide-out animation instead of
                // the default transition.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        // Opens MainActivity and finishes this screen, so going back does not return here.
        goBetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(BetRecordHistoryActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        inplayStartTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start and end buttons of a tab pass the same stored range; only the pick
                // code differs.
                showDateRangePicker(startPickerCode, inplayStartYear, inplayStartMonth, inplayStartDay, inplayEndYear, inplayEndMonth, inplayEndDay);
            }
        });
        inplayEndTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateRangePicker(endPickerCode, inplayStartYear, inplayStartMonth, inplayStartDay, inplayEndYear, inplayEndMonth, inplayEndDay);
            }
        });
        fpkStartTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateRangePicker(startPickerCode, fpkStartYear, fpkStartMonth, fpkStartDay, fpkEndYear, fpkEndMonth, fpkEndDay);
            }
        });
        fpkEndTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateRangePicker(endPickerCode, fpkStartYear, fpkStartMonth, fpkStartDay, fpkEndYear, fpkEndMonth, fpkEndDay);
            }
        });

        // Switching tabs reloads each time, even when the tab already has rows, using that tab's
        // stored range.
        inplayTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noDataLayout.setVisibility(View.INVISIBLE);
                fpkLayout.setVisibility(View.GONE);
                inplayLayout.setVisibility(View.VISIBLE);
                inplayListView.setVisibility(View.VISIBLE);
                fpkListView.setVisibility(View.INVISIBLE);
                inplayTabView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                fpkTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                inplayTabButton.setTextColor(getResources().getColor(R.color.colorYellow));
                fpkTabButton.setTextColor(getResources().getColor(R.color.colorWhite));
                // Set before the load starts because showResult reads currentType to choose the
                // arrays and list to fill.
                currentType = inplayType;
                String[] params = {AppUtils.readCache(BetRecordHistoryActivity.this), inplayType, inplayStartDate, inplayEndDate};
                new BetRecordLoader(BetRecordHistoryActivity.this).execute(params);
            }
        });
        fpkTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noDataLayout.setVisibility(View.INVISIBLE);
                fpkLayout.setVisibility(View.VISIBLE);
                inplayLayout.setVisibility(View.GONE);
                inplayListView.setVisibility(View.INVISIBLE);
                fpkListView.setVisibility(View.VISIBLE);
                inplayTabView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                fpkTabView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                inplayTabButton.setTextColor(getResources().getColor(R.color.colorWhite));
                fpkTabButton.setTextColor(getResources().getColor(R.color.colorYellow));
                currentType = fpkType;
                String[] params = {AppUtils.readCache(BetRecordHistoryActivity.this), fpkType, fpkStartDate, fpkEndDate};
                new BetRecordLoader(BetRecordHistoryActivity.this).execute(params);
            }
        });
    }

    @Override
    public void onDateRangeSet(DateRangePickerDialog dialog, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        // One Calendar is reused for both ends; set keeps the current time of day, but the pattern
        // prints only the date.
        Calendar calendar = Calendar.getInstance();

        calendar.set(startYear, startMonth, startDay);
        String startDate = simpleDate.format(calendar.getTime());
        calendar.set(endYear, endMonth, endDay);
        String endDate = simpleDate.format(calendar.getTime());

        // Only the tab in currentType takes the range, so a pick made on one tab never changes the
        // other tab's dates.
        if(inplayType.equals(currentType)){
            inplayStartTimeButton.setText(startDate);
            inplayEndTimeButton.setText(endDate);
            inplayStartDate = startDate;
            inplayEndDate = endDate;
            inplayStartYear = startYear;
            inplayStartMonth = startMonth;
            inplayStartDay = startDay;
            inplayEndYear = endYear;
            inplayEndMonth = endMonth;
            inplayEndDay = endDay;

            String[] params = {AppUtils.readCache(BetRecordHistoryActivity.this), inplayType, inplayStartDate, inplayEndDate};
            new BetRecordLoader(BetRecordHistoryActivity.this).execute(params);
        }
        if(fpkType.equals(currentType)){
            fpkStartTimeButton.setText(startDate);
            fpkEndTimeButton.setText(endDate);
            fpkStartDate = startDate;
            fpkEndDate = endDate;
            fpkStartYear = startYear;
            fpkStartMonth = startMonth;
            fpkStartDay = startDay;
            fpkEndYear = endYear;
            fpkEndMonth = endMonth;
            fpkEndDay = endDay;
            String[] params = {AppUtils.readCache(BetRecordHistoryActivity.this), fpkType, fpkStartDate, fpkEndDate};
            new BetRecordLoader(BetRecordHistoryActivity.this).execute(params);
        }
    }


    /**
     * Opens the range picker preset to the given range and capped at today, and installs a confirm
     * listener that narrows the allowed end once a start is picked.
     */
    private void showDateRangePicker(int pickCode, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay){
        // These calendars are final so the confirm listener can read and change them after this
        // method returns.
        final Calendar today = Calendar.getInstance();
        final Calendar minCal = Calendar.getInstance();
        final Calendar maxCal = Calendar.getInstance();

        final DateRangePickerDialog dialog = DateRangePickerDialog.newInstance(BetRecordHistoryActivity.this, startYear, startMonth, startDay, endYear, endMonth, endDay);
        // Caps selection at today, so no future date can be chosen before a start is confirmed.
        dialog.setMaxDate(today);
        dialog.setHighlightColor(getResources().getColor(R.color.colorHint));
        dialog.setStartLabel(getResources().getString(R.string.betRecord_label_startDate));
        dialog.setEndLabel(getResources().getString(R.string.betRecord_label_endDate));
        dialog.setRangeEnabled(true);
        dialog.show(getFragmentManager(), "Datepickerdialog");
        dialog.pickMode = pickCode;
        // For an end pick the dialog is given the stored start date as its default date.
        if(pickCode == endPickerCode){
            Calendar calendar = Calendar.getInstance();
            calendar.set(startYear, startMonth, startDay);
            dialog.setDefaultDate(calendar);
        }

        // 選定起始日後, 結束日最多為起始日後 30 天且不超過今天
        dialog.setOnDateRangeConfirmListener(new DateRangePickerDialog.DateRangeConfirmListener() {
            @Override
            public void onConfirm() {
                // Reads the values the dialog holds at the moment of confirmation; they give the
                // base day for the 30-day limit.
                DatePickerModel.DateRangeValues selectedValues = dialog.getRangeValues();
                int pickedYear = selectedValues.getYear();
                int pickedMonth = selectedValues.getMonth();
                int pickedDay = selectedValues.getDay();

                // The limit is applied only while the dialog's first tab is current; confirming on
                // any other tab leaves the range and limits unchanged.
                if(dialog.tabHost.getCurrentTab() == 0) {
                    // pickedDay + 30 relies on lenient Calendar rollover, so picking the 20th of a
                    // 30-day month makes maxCal the 20th of the next month.
                    minCal.set(pickedYear, pickedMonth, pickedDay + 1);
                    maxCal.set(pickedYear, pickedMonth, pickedDay + 30);

                    // Example: a start picked 10 days ago gives a maxCal 20 days ahead, which is
                    // after today, so the end is clamped to today; a start picked 40 days ago
                    // keeps start plus 30 as both end and maximum.
                    if (maxCal.after(today)) {
                        dialog.setSelectedRange(BetRecordHistoryActivity.this, pickedYear, pickedMonth, pickedDay, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                        dialog.setMaxDate(today);
                    } else {
                        dialog.setSelectedRange(BetRecordHistoryActivity.this, pickedYear, pickedMonth, pickedDay, pickedYear, pickedMonth, pickedDay + 30);
                        dialog.setMaxDate(maxCal);
                    }
                    // Range mode is enabled again and the highlight switches from the hint color
                    // set when the dialog opened to yellow once a start is confirmed.
                    dialog.setRangeEnabled(true);
                    dialog.setHighlightColor(getResources().getColor(R.color.colorYellow));
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Umeng session statistics need each onResume call paired with the onPause call below for
        // the same activity.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running no longer shows its result here, so its loading dialog is closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The inner task holds the activity through its outer reference and its context field, so
     * lint's leak warning is suppressed; showResult checks isFinishing before it touches views.
     */
    @SuppressLint("StaticFieldLeak")
    private class BetRecordLoader extends AsyncTask {
        /**
         * Each stays at its initial value unless the response has that key with a non-null value;
         * showResult branches on errCode and shows errMsg.
         */
        String responseStatus = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        JSONArray data = null;
        /**
         * The activity itself, used for the progress dialog, the alert dialogs and the login
         * intent.
         */
        private final Context context;
        /**
         * The request's params: cache value, type, start date, end date.
         */
        String[] params;

        BetRecordLoader(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is up before the
            // request starts.
            progressDialog = new ProgressDialog(this.context, R.style.progressDialog);
            progressDialog.show();
        }

        /**
         * Runs on the main thread from onPostExecute, so the lists never read the arrays while
         * they are replaced.
         */
        protected String parseResponse(String response) {
            // Returns the "status" value, an empty string when that key is missing or null, or
            // null when anything throws, for example a body that is not JSON or a record lacking
            // one of the thirteen keys. When "data" is absent or null, the arrays keep their
            // previous contents.
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (! jsonObject.isNull("status"))
                    responseStatus = jsonObject.getString("status");
                if (! jsonObject.isNull("err_id"))
                    errId = jsonObject.getString("err_id");
                if (! jsonObject.isNull("err_code"))
                    errCode = jsonObject.getString("err_code");
                if (! jsonObject.isNull("err_msg"))
                    errMsg = jsonObject.getString("err_msg");
                if (! jsonObject.isNull("data")) {
                    // getString on an array value yields its JSON text, which is parsed again into
                    // a JSONArray.
                    data = new JSONArray(jsonObject.getString("data"));
                    int dataLength = data.length();
                    // The type that was requested, params[1], picks the arrays to fill, not
                    // currentType, so the result lands in the arrays of the tab it was fetched
                    // for.
                    if (fpkType.equals(params[1])) {
                        fpkBetIds = new String[dataLength];
                        fpkBettingAmounts = new String[dataLength];
                        fpkCreateTimes = new String[dataLength];
                        fpkCurrencies = new String[dataLength];
                        fpkGames = new String[dataLength];
                        fpkGuessOptions = new String[dataLength];
                        fpkRaces = new String[dataLength];
                        fpkRooms = new String[dataLength];
                        fpkSns = new String[dataLength];
                        fpkStatuses = new String[dataLength];
                        fpkUids = new String[dataLength];
                        fpkWinlossAmounts = new String[dataLength];
                        fpkRoomTitles = new String[dataLength];
                        for (int i = 0; i < dataLength; i++) {
                            fpkBetIds[i] = data.getJSONObject(i).getString("bet_id");
                            fpkBettingAmounts[i] = data.getJSONObject(i).getString("betting_amount");
                            fpkCreateTimes[i] = data.getJSONObject(i).getString("create_time");
                            fpkCurrencies[i] = data.getJSONObject(i).getString("currency");
                            fpkGames[i] = data.getJSONObject(i).getString("game");
                            fpkGuessOptions[i] = data.getJSONObject(i).getString("guess_option");
                            fpkRaces[i] = data.getJSONObject(i).getString("race");
                            fpkRooms[i] = data.getJSONObject(i).getString("room");
                            fpkSns[i] = data.getJSONObject(i).getString("sn");
                            fpkStatuses[i] = data.getJSONObject(i).getString("status");
                            fpkUids[i] = data.getJSONObject(i).getString("uid");
                            fpkWinlossAmounts[i] = data.getJSONObject(i).getString("winloss_amount");
                            fpkRoomTitles[i] = data.getJSONObject(i).getString("roomtitle");
                        }
                    }
                    if (inplayType.equals(params[1])) {
                        inplayBetIds = new String[dataLength];
                        inplayBettingAmounts = new String[dataLength];
                        inplayCreateTimes = new String[dataLength];
                        inplayCurrencies = new String[dataLength];
                        inplayGames = new String[dataLength];
                        inplayGuessOptions = new String[dataLength];
                        inplayRaces = new String[dataLength];
                        inplayRooms = new String[dataLength];
                        inplaySns = new String[dataLength];
                        inplayStatuses = new String[dataLength];
                        inplayUids = new String[dataLength];
                        inplayWinlossAmounts = new String[dataLength];
                        inplayRoomTitles = new String[dataLength];
                        // Each field is read with getString, which throws when a key is missing,
                        // leaving the arrays resized and filled only up to that record.
                        for (int j = 0; j < dataLength; j++) {
                            inplayBetIds[j] = data.getJSONObject(j).getString("bet_id");
                            inplayBettingAmounts[j] = data.getJSONObject(j).getString("betting_amount");
                            inplayCreateTimes[j] = data.getJSONObject(j).getString("create_time");
                            inplayCurrencies[j] = data.getJSONObject(j).getString("currency");
                            inplayGames[j] = data.getJSONObject(j).getString("game");
                            inplayGuessOptions[j] = data.getJSONObject(j).getString("guess_option");
                            inplayRaces[j] = data.getJSONObject(j).getString("race");
                            inplayRooms[j] = data.getJSONObject(j).getString("room");
                            inplaySns[j] = data.getJSONObject(j).getString("sn");
                            inplayStatuses[j] = data.getJSONObject(j).getString("status");
                            inplayUids[j] = data.getJSONObject(j).getString("uid");
                            inplayWinlossAmounts[j] = data.getJSONObject(j).getString("winloss_amount");
                            inplayRoomTitles[j] = data.getJSONObject(j).getString("roomtitle");
                        }
                    }
                }
                // The finally block below still runs before this value is returned, so the
                // progress dialog is closed on success and on failure.
                return responseStatus;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute passed the String array as its varargs, so the cast holds; params is kept
            // for parseResponse, which reads the type from params[1].
            this.params = (String[]) params;
            // The fetch result is handed unchanged to onPostExecute, which casts it to String.
            return ApiClient.fetchBetRecordHistory(this.params);
        }

        @Override
        protected void onPostExecute(Object object) {
            // Parsing happens here on the main thread, then the status decides how showResult
            // renders.
            showResult(parseResponse((String) object));
        }

        protected void showResult(String status) {
            super.onPostExecute(status);
            // The progress dialog is already closed by parseResponse, so stopping here leaves no
            // dialog up when the activity is going away or being recreated.
            if (isFinishing() || isChangingConfigurations()) return;
            // Only the exact string "true" counts as success; an empty status, a null from a parse
            // failure or "false" all go to the else branch.
            if ("true".equals(status)) {
                records = new ArrayList<HashMap<String,String>>();
                int datalength = 0;
                if(fpkType.equals(currentType)){
                    datalength = fpkBetIds.length;
                }
                if(inplayType.equals(currentType)){
                    datalength = inplayBetIds.length;
                }

                // An empty result still builds and sets an empty adapter, so rows of an earlier
                // load are cleared along with showing the no-data view.
                if(datalength == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                }else{
                    noDataLayout.setVisibility(View.INVISIBLE);
                }

                if(fpkType.equals(currentType)){
                    for (int i = 0; i < datalength; i++) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("contest", fpkRoomTitles[i]);
                        item.put("option", fpkGuessOptions[i]);
                        item.put("amount", AppUtils.formatWithTwoDecimals(fpkBettingAmounts[i]));
                        item.put("win_value", AppUtils.formatWithTwoDecimals(fpkWinlossAmounts[i]));
                        // Keeps the first ten characters, so a value shaped like yyyy-MM-dd
                        // HH:mm:ss shows as yyyy-MM-dd; create_time needs at least ten characters
                        // here.
                        item.put("datetime", fpkCreateTimes[i].substring(0, 10));
                        records.add(item);
                    }
                }

                if(inplayType.equals(currentType)){
                    for (int i = 0; i < datalength; i++) {
                        HashMap<String,String> item = new HashMap<String,String>();
                        item.put("contest",inplayRoomTitles[i]);
                        item.put("option",inplayGuessOptions[i]);
                        item.put("amount", AppUtils.formatWithTwoDecimals(inplayBettingAmounts[i]));
                        item.put("win_value",AppUtils.formatWithTwoDecimals(inplayWinlossAmounts[i]));
                        item.put("datetime",inplayCreateTimes[i].substring(0,10));
                        records.add(item);
                    }
                }

                // The key array and the id array pair up by position: contest, option, amount,
                // win_value and datetime go to the contest, gameType, amount, winAmount and date
                // views in that order.
                adapter = new SimpleAdapter(
                        BetRecordHistoryActivity.this,
                        records,
                        R.layout.listview_betrecord,
                        new String[]{"contest", "option", "amount", "win_value", "datetime"},
                        new int[]{
                                R.id.betRecord_textView_contest,
                                R.id.betRecord_textView_gameType,
                                R.id.betRecord_textView_amount,
                                R.id.betRecord_textView_winAmount,
                                R.id.betRecord_textView_date}) {
                    @Override
                    public View getView(int position, View convertView, final ViewGroup parent) {
                        // The base call binds the five text fields and reuses convertView when one
                        // is given; the override only adds the icons and the font.
                        View v = super.getView(position, convertView, parent);
                        ImageView imageView1 = (ImageView)v.findViewById(R.id.betRecord_imageView_pointType1);
                        ImageView imageView2 = (ImageView)v.findViewById(R.id.betRecord_imageView_pointType2);
                        String currency = "";

                        // Rows were built in array order, so a row position is also the index into
                        // the currency array of the same tab.
                        if(fpkType.equals(currentType)){
                            currency = fpkCurrencies[position];
                        }
                        if(inplayType.equals(currentType)){
                            currency = inplayCurrencies[position];
                        }
                        // A currency of "1" shows the gold icon in both slots; any other value,
                        // including an empty one, shows the silver icon.
                        if("1".equals(currency)) {
                            imageView1.setBackground(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                            imageView2.setBackground(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                        }else{
                            imageView1.setBackground(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                            imageView2.setBackground(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                        }
                        // The font from the assets folder is applied to the amount, win amount and
                        // date views of every row that is bound.
                        Typeface impact = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
                        TextView amountTextView = (TextView)v.findViewById(R.id.betRecord_textView_amount);
                        TextView winamountTextView = (TextView)v.findViewById(R.id.betRecord_textView_winAmount);
                        TextView dateTextView = (TextView)v.findViewById(R.id.betRecord_textView_date);
                        amountTextView.setTypeface(impact);
                        winamountTextView.setTypeface(impact);
                        dateTextView.setTypeface(impact);
                        return v;
                    }
                };
                // The adapter goes only to the list of the tab in currentType; the other list
                // keeps whatever adapter it had.
                if(fpkType.equals(currentType)) {
                    fpkListView.setAdapter(adapter);
                }
                if(inplayType.equals(currentType)) {
                    inplayListView.setAdapter(adapter);
                }
            } else {
                // On failure the no-data view and the current tab's date row are shown; the lists
                // and their adapters are left as they were.
                if(fpkType.equals(currentType)) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    inplayLayout.setVisibility(View.GONE);
                    fpkLayout.setVisibility(View.VISIBLE);
                }
                if(inplayType.equals(currentType)) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    fpkLayout.setVisibility(View.GONE);
                    inplayLayout.setVisibility(View.VISIBLE);
                }
                if ("false".equals(status)) {
                    // Local time with seconds is stored beside the request details that ApiClient
                    // kept from the failed call, plus the device model.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String errorTime = timeFormat.format(new Date());
                    ApiErrorLogDao apiErrorLogDao = new ApiErrorLogDao(BetRecordHistoryActivity.this);
                    apiErrorLogDao.insert(android.os.Build.MODEL, ApiClient.clientOs,
                            ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, errorTime);
                    // For this code, both cancelling the dialog and pressing its button open
                    // LoginActivity and finish this screen. The cache is deleted right after the
                    // dialog is shown, before the user acts.
                    if ("710101".equals(errCode)) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.alertDialog);
                        alert.setTitle(getResources().getString(R.string.message_title));
                        alert.setMessage(errMsg);
                        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        alert.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        alert.create().show();
                        AppUtils.deleteCache(context);
                    } else if (AppUtils.isAllowedCode(errCode)) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.alertDialog);
                        alert.setTitle(getResources().getString(R.string.message_title));
                        alert.setMessage(errMsg);
                        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                AppUtils.logout(context);
                            }
                        });
                        alert.create().show();
                        AppUtils.deleteCache(BetRecordHistoryActivity.this);
                    } else {
                        // Any other error code only shows the server's message and leaves the user
                        // on this screen.
                        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.alertDialog);
                        alert.setTitle(getResources().getString(R.string.message_title));
                        alert.setMessage(errMsg);
                        alert.create().show();
                    }
                } else {
                    // A status that is neither "true" nor "false", such as an empty or null one,
                    // shows the generic API error text and logs nothing.
                    AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.alertDialog);
                    alert.setTitle(getResources().getString(R.string.message_title));
                    alert.setMessage(getResources().getString(R.string.api_error_message));
                    alert.create().show();
                }
            }
        }
    }
}
