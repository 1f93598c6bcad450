/*
 * Shows the user's messages in three tabbed lists, each inside its own swipe-to-refresh layout,
 * and lets the user open or delete a message. A LoadMessagesTask runs on creation, on every swipe
 * refresh, after a successful delete and when the detail screen returns RESULT_OK. It calls
 * ApiClient.fetchUserInfo in the background, then on the main thread splits the response's
 * activity array by type into three sets of parallel string arrays held in activity fields.
 * showMessages builds one SimpleAdapter per tab from those arrays, while the tab buttons only
 * switch visibility and colors and read the same arrays for the no-data hint. DeleteMessageTask
 * calls ApiClient.removeUserNews and reloads on success, and both tasks log "false" responses with
 * ApiErrorLogDao and pick an alert by err_code.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields are shared by the tab listeners, the lifecycle callbacks and the two inner tasks. All
 * of these run on the main thread except the two doInBackground methods, and requestDelete writes
 * only its own task's fields.
 */
public class MessageActivity extends AppCompatActivity {
    /**
     * Row maps for the adapter being built. showMessages replaces this list before each tab's
     * adapter, so each adapter keeps its own list, and after a successful load this field holds
     * the type3 rows.
     */
    ArrayList<HashMap<String, String>> messageItems = new ArrayList<HashMap<String, String>>();
    /**
     * Parallel arrays for type "1" messages: index i in every type1 array is the same message and
     * also row i of type1ListView, because showMessages adds rows in array order. They start
     * empty, so a tab button pressed before the first load shows the no-data hint.
     */
    String type1Ids[] = new String[]{};
    String type1Types[] = new String[]{};
    String type1StartTimes[] = new String[]{};
    String type1Titles[] = new String[]{};
    String type1Contents[] = new String[]{};
    String type1ReadFlags[] = new String[]{};
    String type1Links[] = new String[]{};

    /**
     * Same layout for type "2" messages, shown in type2ListView.
     */
    String type2Ids[] = new String[]{};
    String type2Types[] = new String[]{};
    String type2StartTimes[] = new String[]{};
    String type2Titles[] = new String[]{};
    String type2Contents[] = new String[]{};
    String type2ReadFlags[] = new String[]{};
    String type2Links[] = new String[]{};

    /**
     * Same layout for type "3" messages, shown in type3ListView.
     */
    String type3Ids[] = new String[]{};
    String type3Types[] = new String[]{};
    String type3StartTimes[] = new String[]{};
    String type3Titles[] = new String[]{};
    String type3Contents[] = new String[]{};
    String type3ReadFlags[] = new String[]{};
    String type3Links[] = new String[]{};

    /**
     * Request code for MessageContentActivity. onActivityResult reloads the lists only when a
     * result arrives with this code and RESULT_OK.
     */
    int messageDetailRequestCode = 7000;
    SimpleAdapter listAdapter;
    /**
     * These three tab keys are only compared with currentType in the shown code, so their spelling
     * matters only for those equality checks.
     */
    String personalType = "persional";
    String activityType = "activity";
    String systemType = "system";
    /**
     * Key of the visible tab. initViews sets it to personalType and the tab buttons change it, and
     * showMessages uses it to pick which tab's count drives the no-data hint.
     */
    String currentType = "";
    /**
     * Set to true when any message row is opened and not reset afterwards. The back button returns
     * it as the string "true" or "false" in the GET_MESSAGE extra.
     */
    boolean hasReadMessage = false;
    /**
     * Replaced by each LoadMessagesTask.onPreExecute and dismissed in fetchMessages, so it refers
     * to the dialog of the most recently started load.
     */
    private ProgressDialog progressDialog;
    private ImageView backImage, noDataImage;
    private Button type1Button, type2Button, type3Button;
    private View type1Indicator, type2Indicator, type3Indicator;
    private ListView type1ListView, type2ListView, type3ListView;
    private TextView noDataText;
    private SwipeRefreshLayout type1RefreshLayout, type2RefreshLayout, type3RefreshLayout;
    /**
     * First visible row of type1ListView, saved in onPause. onResume restores it, and showMessages
     * applies it to all three lists after each successful load.
     */
    private int scrollPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // The refresh layouts are looked up before initViews because initViews sets their
        // visibility and would otherwise dereference null fields.
        type1RefreshLayout = (SwipeRefreshLayout) findViewById(R.id.message_type1_refresh_layout);
        type2RefreshLayout = (SwipeRefreshLayout) findViewById(R.id.message_type2_refresh_layout);
        type3RefreshLayout = (SwipeRefreshLayout) findViewById(R.id.message_type3_refresh_layout);
        initViews();
        setupTabListeners();
        // The cached value is read once here. The same array is reused by the initial load and by
        // all three refresh listeners, so later refreshes do not read the cache again.
        final String params[] = new String[]{AppUtils.readCache(MessageActivity.this)};
        // An AsyncTask instance can execute only once, so every load, here and in each listener,
        // creates a new LoadMessagesTask.
        LoadMessagesTask loadMessagesTask = new LoadMessagesTask(MessageActivity.this);
        loadMessagesTask.execute(params);

        type1RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, which leaves the task's progress dialog as
                // the only loading indicator. Each refresh reloads all three tabs, not just this
                // one.
                type1RefreshLayout.setRefreshing(false);
                LoadMessagesTask loadMessagesTask = new LoadMessagesTask(MessageActivity.this);
                loadMessagesTask.execute(params);
            }
        });

        type2RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same as the type1 refresh: the spinner is turned off, then a fresh task reloads
                // every tab.
                type2RefreshLayout.setRefreshing(false);
                LoadMessagesTask loadMessagesTask = new LoadMessagesTask(MessageActivity.this);
                loadMessagesTask.execute(params);
            }
        });

        type3RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same as the other refresh listeners, reusing the params captured in onCreate.
                type3RefreshLayout.setRefreshing(false);
                LoadMessagesTask loadMessagesTask = new LoadMessagesTask(MessageActivity.this);
                loadMessagesTask.execute(params);
            }
        });
    }

    /**
     * Finds the remaining views and sets the starting state: the type1 list and refresh layout are
     * shown, the other two are hidden, and personalType is the current tab. The other lists are
     * made INVISIBLE while their refresh layouts are GONE.
     */
    private void initViews() {
        backImage = (ImageView) findViewById(R.id.message_imageView_back);
        type1Button = (Button) findViewById(R.id.message_button_type1);
        type2Button = (Button) findViewById(R.id.message_button_type2);
        type3Button = (Button) findViewById(R.id.message_button_type3);
        type1ListView = (ListView) findViewById(R.id.message_listView_type1);
        type2ListView = (ListView) findViewById(R.id.message_listView_type2);
        type3ListView = (ListView) findViewById(R.id.message_listView_type3);
        type1Indicator = findViewById(R.id.message_view_type1);
        type2Indicator = findViewById(R.id.message_view_type2);
        type3Indicator = findViewById(R.id.message_view_type3);
        noDataImage = (ImageView) findViewById(R.id.message_imageView_nodata);
        noDataText = (TextView) findViewById(R.id.message_textView_nodata);
        type1ListView.setVisibility(View.VISIBLE);
        type2ListView.setVisibility(View.INVISIBLE);
        type3ListView.setVisibility(View.INVISIBLE);
        type1RefreshLayout.setVisibility(View.VISIBLE);
        type2RefreshLayout.setVisibility(View.GONE);
        type3RefreshLayout.setVisibility(View.GONE);
        currentType = personalType;
    }

    /**
     * Wires the back image and the three tab buttons. Each tab handler repeats one pattern with
     * its own views and arrays, so a change to one usually needs the other two.
     */
    private void setupTabListeners() {
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Passes hasReadMessage back as a string extra so the caller can tell whether any
                // message was opened during this visit.
                setResult(RESULT_OK, new Intent().putExtra("GET_MESSAGE", String.valueOf(hasReadMessage)));
                finish();
                // Called after finish so the slide-out animation replaces the default exit
                // transition.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        type1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only visibility and colors change here. Nothing is fetched, so the tab shows
                // whatever the last load put into its adapter.
                currentType = personalType;
                type1RefreshLayout.setVisibility(View.VISIBLE);
                type2RefreshLayout.setVisibility(View.GONE);
                type3RefreshLayout.setVisibility(View.GONE);
                type1ListView.setVisibility(View.VISIBLE);
                type2ListView.setVisibility(View.INVISIBLE);
                type3ListView.setVisibility(View.INVISIBLE);
                // The selected tab gets a yellow indicator and yellow text, and the other two get
                // colorNone indicators and white text.
                type1Indicator.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                type2Indicator.setBackgroundColor(getResources().getColor(R.color.colorNone));
                type3Indicator.setBackgroundColor(getResources().getColor(R.color.colorNone));
                type1Button.setTextColor(getResources().getColor(R.color.colorYellow));
                type2Button.setTextColor(getResources().getColor(R.color.colorWhite));
                type3Button.setTextColor(getResources().getColor(R.color.colorWhite));
                // The no-data image and text are shared by all tabs, so they are recomputed from
                // the selected tab's id count. For example, zero type1 ids shows both, and one or
                // more hides them.
                if (type1Ids.length == 0) {
                    noDataImage.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataImage.setVisibility(View.INVISIBLE);
                    noDataText.setVisibility(View.INVISIBLE);
                }
            }
        });

        type2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same switch as the type1 button, using the activity key and the type2 views and
                // arrays.
                currentType = activityType;
                type1RefreshLayout.setVisibility(View.GONE);
                type2RefreshLayout.setVisibility(View.VISIBLE);
                type3RefreshLayout.setVisibility(View.GONE);
                type1ListView.setVisibility(View.INVISIBLE);
                type2ListView.setVisibility(View.VISIBLE);
                type3ListView.setVisibility(View.INVISIBLE);
                type1Indicator.setBackgroundColor(getResources().getColor(R.color.colorNone));
                type2Indicator.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                type3Indicator.setBackgroundColor(getResources().getColor(R.color.colorNone));
                type1Button.setTextColor(getResources().getColor(R.color.colorWhite));
                type2Button.setTextColor(getResources().getColor(R.color.colorYellow));
                type3Button.setTextColor(getResources().getColor(R.color.colorWhite));
                if (type2Ids.length == 0) {
                    noDataImage.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataImage.setVisibility(View.INVISIBLE);
                    noDataText.setVisibility(View.INVISIBLE);
                }
            }
        });

        type3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same switch again, using the system key and the type3 views and arrays.
                currentType = systemType;
                type1RefreshLayout.setVisibility(View.GONE);
                type2RefreshLayout.setVisibility(View.GONE);
                type3RefreshLayout.setVisibility(View.VISIBLE);
                type1ListView.setVisibility(View.INVISIBLE);
                type2ListView.setVisibility(View.INVISIBLE);
                type3ListView.setVisibility(View.VISIBLE);
                type1Indicator.setBackgroundColor(getResources().getColor(R.color.colorNone));
                type2Indicator.setBackgroundColor(getResources().getColor(R.color.colorNone));
                type3Indicator.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                type1Button.setTextColor(getResources().getColor(R.color.colorWhite));
                type2Button.setTextColor(getResources().getColor(R.color.colorWhite));
                type3Button.setTextColor(getResources().getColor(R.color.colorYellow));
                if (type3Ids.length == 0) {
                    noDataImage.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataImage.setVisibility(View.INVISIBLE);
                    noDataText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail screen is always started with messageDetailRequestCode. A RESULT_OK reply
        // reloads every tab with a freshly read cache value, so the unread badges come from the
        // server again.
        if (resultCode == RESULT_OK && requestCode == messageDetailRequestCode) {
            String params[] = new String[]{AppUtils.readCache(MessageActivity.this)};
            LoadMessagesTask loadMessagesTask = new LoadMessagesTask(MessageActivity.this);
            loadMessagesTask.execute(params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng analytics session tracking, paired with the onPause call below.
        com.umeng.analytics.MobclickAgent.onResume(this);
        // Only type1ListView is restored here. The other two lists get scrollPosition only when
        // showMessages runs after a load.
        this.type1ListView.setSelection(scrollPosition);
        System.out.println("滚动到原来的位置：" + scrollPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
        // Saves the first visible row of type1ListView only, whichever tab is showing.
        this.scrollPosition = this.type1ListView.getFirstVisiblePosition();
        System.out.println("onPause记住当前位置：" + scrollPosition);
    }

    /**
     * Loads all messages in three steps: it shows a progress dialog, fetches in the background
     * with the cached value as args[0], then parses and rebuilds all three lists on the main
     * thread. The response fields are kept on the task so showMessages can read errorCode and
     * errorMessage after fetchMessages has set them.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadMessagesTask extends AsyncTask<String, Object, String> {
        private final Context context;
        /**
         * These default to empty strings, so a response without err_code or err_msg compares as ""
         * and shows an empty message.
         */
        String status = "", errorId = "", errorCode = "", errorMessage = "", data = "";
        /**
         * Stays null when data has no activity key, which makes fetchMessages treat the message
         * list as empty.
         */
        JSONArray activityArray = null;
        String serverNowTime = "";

        LoadMessagesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // A new dialog is created on every run and stored in the activity field so that
            // fetchMessages can dismiss it.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Only the network call runs off the main thread. The raw response string is passed
            // unchanged to onPostExecute.
            return ApiClient.fetchUserInfo(args);
        }

        @Override
        protected void onPostExecute(String result) {
            // The return value of fetchMessages, either the status string or null, selects the
            // branch in showMessages.
            showMessages(fetchMessages(result));
        }

        /**
         * Runs on the main thread, before showMessages. It splits the fetched messages into the
         * three array sets by "type", and returns the response status, or null if parsing threw.
         */
        protected String fetchMessages(String response) {
            try {
                // A response that is not a JSON object throws here. The catch below turns any
                // exception into a null return, which shows the generic API error.
                JSONObject jsonObject = new JSONObject(response);
                if (!jsonObject.isNull("status"))
                    status = jsonObject.getString("status");
                if (!jsonObject.isNull("err_id"))
                    errorId = jsonObject.getString("err_id");
                if (!jsonObject.isNull("err_code"))
                    errorCode = jsonObject.getString("err_code");
                if (!jsonObject.isNull("err_msg"))
                    errorMessage = jsonObject.getString("err_msg");
                // When data is null, the type arrays keep their previous contents, so a "true"
                // status still redraws the lists from the last load.
                if (!jsonObject.isNull("data")) {
                    data = jsonObject.getString("data");
                    JSONObject dataObject = new JSONObject(data);
                    if (!dataObject.isNull("activity"))
                        activityArray = new JSONArray(dataObject.getString("activity"));
                    if (!dataObject.isNull("server_now_time"))
                        serverNowTime = dataObject.getString("server_now_time");
                    // Each type array is sized for the worst case, where every message has that
                    // type, and is trimmed after the loop.
                    int length;
                    if (activityArray != null) {
                        length = activityArray.length();
                    } else {
                        length = 0;
                    }
                    type1Ids = new String[length];
                    type1Types = new String[length];
                    type1StartTimes = new String[length];
                    type1Titles = new String[length];
                    type1Contents = new String[length];
                    type1ReadFlags = new String[length];
                    type1Links = new String[length];

                    type2Ids = new String[length];
                    type2Types = new String[length];
                    type2StartTimes = new String[length];
                    type2Titles = new String[length];
                    type2Contents = new String[length];
                    type2ReadFlags = new String[length];
                    type2Links = new String[length];

                    type3Ids = new String[length];
                    type3Types = new String[length];
                    type3StartTimes = new String[length];
                    type3Titles = new String[length];
                    type3Contents = new String[length];
                    type3ReadFlags = new String[length];
                    type3Links = new String[length];
                    // Split the messages by type: 1 personal, 2 activity, 3 system
                    int index1 = 0, index2 = 0, index3 = 0;
                    // For messages with types 1, 2, 1, 3, 9, the loop ends with index1 = 2, index2
                    // = 1 and index3 = 1. The type "9" message lands in no array, and each slot
                    // past its index stays null until the trim.
                    for (int i = 0; i < length; i++) {
                        // Type is compared as a string. getString converts a numeric 1 in the JSON
                        // to "1", so a numeric type matches as well.
                        String type = activityArray.getJSONObject(i).getString("type");

                        if ("1".equals(type)) {
                            // Keys are case-sensitive, and the title is read from "Title". If any
                            // of the seven keys is missing, JSONException aborts the whole parse
                            // and the method returns null.
                            type1Ids[index1] = activityArray.getJSONObject(i).getString("id");
                            type1Types[index1] = activityArray.getJSONObject(i).getString("type");
                            type1StartTimes[index1] = activityArray.getJSONObject(i).getString("start_at");
                            type1Titles[index1] = activityArray.getJSONObject(i).getString("Title");
                            type1Contents[index1] = activityArray.getJSONObject(i).getString("content");
                            type1ReadFlags[index1] = activityArray.getJSONObject(i).getString("is_read");
                            type1Links[index1] = activityArray.getJSONObject(i).getString("link");
                            index1++;
                        }
                        if ("2".equals(type)) {
                            type2Ids[index2] = activityArray.getJSONObject(i).getString("id");
                            type2Types[index2] = activityArray.getJSONObject(i).getString("type");
                            type2StartTimes[index2] = activityArray.getJSONObject(i).getString("start_at");
                            type2Titles[index2] = activityArray.getJSONObject(i).getString("Title");
                            type2Contents[index2] = activityArray.getJSONObject(i).getString("content");
                            type2ReadFlags[index2] = activityArray.getJSONObject(i).getString("is_read");
                            type2Links[index2] = activityArray.getJSONObject(i).getString("link");
                            index2++;
                        }
                        if ("3".equals(type)) {
                            type3Ids[index3] = activityArray.getJSONObject(i).getString("id");
                            type3Types[index3] = activityArray.getJSONObject(i).getString("type");
                            type3StartTimes[index3] = activityArray.getJSONObject(i).getString("start_at");
                            type3Titles[index3] = activityArray.getJSONObject(i).getString("Title");
                            type3Contents[index3] = activityArray.getJSONObject(i).getString("content");
                            type3ReadFlags[index3] = activityArray.getJSONObject(i).getString("is_read");
                            type3Links[index3] = activityArray.getJSONObject(i).getString("link");
                            index3++;
                        }

                    }
                    // Arrays.copyOf with the final count drops the null tail, so each array length
                    // equals the number of messages of that type. The tab buttons and showMessages
                    // rely on those lengths.
                    type1Ids = Arrays.copyOf(type1Ids, index1);
                    type1Types = Arrays.copyOf(type1Types, index1);
                    type1StartTimes = Arrays.copyOf(type1StartTimes, index1);
                    type1Titles = Arrays.copyOf(type1Titles, index1);
                    type1Contents = Arrays.copyOf(type1Contents, index1);
                    type1ReadFlags = Arrays.copyOf(type1ReadFlags, index1);
                    type1Links = Arrays.copyOf(type1Links, index1);

                    type2Ids = Arrays.copyOf(type2Ids, index2);
                    type2Types = Arrays.copyOf(type2Types, index2);
                    type2StartTimes = Arrays.copyOf(type2StartTimes, index2);
                    type2Titles = Arrays.copyOf(type2Titles, index2);
                    type2Contents = Arrays.copyOf(type2Contents, index2);
                    type2ReadFlags = Arrays.copyOf(type2ReadFlags, index2);
                    type2Links = Arrays.copyOf(type2Links, index2);

                    type3Ids = Arrays.copyOf(type3Ids, index3);
                    type3Types = Arrays.copyOf(type3Types, index3);
                    type3StartTimes = Arrays.copyOf(type3StartTimes, index3);
                    type3Titles = Arrays.copyOf(type3Titles, index3);
                    type3Contents = Arrays.copyOf(type3Contents, index3);
                    type3ReadFlags = Arrays.copyOf(type3ReadFlags, index3);
                    type3Links = Arrays.copyOf(type3Links, index3);
                }
                // status is "" when the response has no status key, and showMessages then takes
                // its generic-error branch.
                return status;
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // The dialog is dismissed whether parsing succeeded or threw, and before the
                // return value reaches showMessages.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            return null;
        }

        /**
         * Rebuilds all three list adapters when status is "true", and otherwise reports the error.
         * Rows are added in array order, so an adapter position is also the index into that tab's
         * arrays, which the row listeners rely on.
         */
        protected void showMessages(String status) {
            super.onPostExecute(status);
            if ("true".equals(status)) {
                // One Calendar is reused for every row and is also captured by the type1 read
                // listener. Locale.CHINA sets only the locale, so dates use the device's default
                // time zone.
                Calendar calendar = Calendar.getInstance(Locale.CHINA);
                int personalLength, activityLength, systemLength;
                messageItems = new ArrayList<HashMap<String, String>>();
                personalLength = type1Ids.length;
                for (int i = 0; i < personalLength; i++) {

                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("Title", type1Titles[i]);
                    // start_at is read as whole seconds and multiplied by 1000 to get
                    // milliseconds; for example, "120" becomes 120000. A non-numeric value makes
                    // Long.parseLong throw.
                    calendar.setTimeInMillis(Long.parseLong(type1StartTimes[i]) * 1000);
                    String dateTime = android.text.format.DateFormat.format("yyyy-MM-dd", calendar).toString();
                    item.put("start_at", dateTime);

                    messageItems.add(item);
                }
                // The keys "Title" and "start_at" bind to the title and date text views of
                // listview_message. getView is overridden to add each row's listeners and unread
                // badge.
                listAdapter = new SimpleAdapter(MessageActivity.this, messageItems, R.layout.listview_message, new String[]{"Title", "start_at"}, new int[]{R.id.message_textView_title, R.id.message_textView_date}) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // super.getView binds the texts and may reuse convertView, so every
                        // listener and visibility below is set again on each bind. Otherwise a
                        // recycled row would keep another message's state.
                        View view = super.getView(position, convertView, parent);
                        ImageView goImage = (ImageView) view.findViewById(R.id.message_imageView_go);
                        RelativeLayout removeLayout = (RelativeLayout) view.findViewById(R.id.message_RLayout_remove);
                        goImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                            }
                        });
                        ImageView removeImage = (ImageView) view.findViewById(R.id.message_imageView_remove);
                        removeImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                                builder.setMessage(getResources().getString(R.string.member_message_confirmRemove));
                                builder.setPositiveButton(getResources().getString(R.string.member_message_removeOk), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // position is captured when the row is bound, and type1Ids
                                        // is read when OK is pressed. The delete request receives
                                        // the cached value and that message's id.
                                        String params[] = new String[]{AppUtils.readCache(MessageActivity.this), type1Ids[position]};
                                        DeleteMessageTask deleteMessageTask = new DeleteMessageTask(MessageActivity.this);
                                        deleteMessageTask.execute(params);
                                    }
                                });
                                builder.setNegativeButton(getResources().getString(R.string.member_message_removeCancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                builder.create().show();
                            }
                        });

                        final Button unreadButton = (Button) view.findViewById(R.id.message_button_unread);
                        // A read flag of "0" shows the unread badge, and any other value hides it.
                        if ("0".equals(type1ReadFlags[position])) {
                            unreadButton.setVisibility(View.VISIBLE);
                        } else {
                            unreadButton.setVisibility(View.INVISIBLE);
                        }

                        LinearLayout readLayout = (LinearLayout) view.findViewById(R.id.message_RLayout_read);
                        readLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The badge is hidden only in this row view. The arrays still hold
                                // "0" until the reload that follows a RESULT_OK from the detail
                                // screen.
                                unreadButton.setVisibility(View.INVISIBLE);
                                Intent intent = new Intent();
                                intent.putExtra("type", "personal");
                                intent.putExtra("id", type1Ids[position]);
                                intent.putExtra("title", type1Titles[position]);
                                intent.putExtra("content", type1Contents[position]);
                                // Only personal messages send a formatted date; the type2 and
                                // type3 listeners send an empty string.
                                calendar.setTimeInMillis(Long.parseLong(type1StartTimes[position]) * 1000);
                                String dateTime = android.text.format.DateFormat.format("yyyy-MM-dd", calendar).toString();
                                intent.putExtra("date", dateTime);
                                intent.putExtra("link", type1Links[position]);
                                intent.setClass(MessageActivity.this, MessageContentActivity.class);
                                // Started for result so that onActivityResult can match
                                // messageDetailRequestCode and reload.
                                startActivityForResult(intent, messageDetailRequestCode);
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                hasReadMessage = true;
                            }
                        });

                        TextView titleTextView = (TextView) view.findViewById(R.id.message_textView_title);
                        // SimpleAdapter binds the title as plain text. The text is read back and
                        // reparsed with Html.fromHtml so that HTML markup in titles is rendered.
                        titleTextView.setText(Html.fromHtml(titleTextView.getText().toString()));
                        return view;
                    }
                };
                // The listAdapter field is overwritten by the next two tabs, but each ListView
                // keeps the adapter set on it here.
                type1ListView.setAdapter(listAdapter);
                // scrollPosition is taken from type1ListView, yet it is applied to every list.
                type1ListView.setSelection(scrollPosition);
                // A new list is needed because the type1 adapter still holds the previous one.
                messageItems = new ArrayList<HashMap<String, String>>();
                activityLength = type2Ids.length;
                for (int i = 0; i < activityLength; i++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("Title", type2Titles[i]);
                    calendar.setTimeInMillis(Long.parseLong(type2StartTimes[i]) * 1000);
                    String dateTime = android.text.format.DateFormat.format("yyyy-MM-dd", calendar).toString();
                    item.put("start_at", dateTime);

                    messageItems.add(item);
                }
                // Same adapter as for type1, but it reads the type2 arrays, and its read listener
                // sends type "activity" with an empty date.
                listAdapter = new SimpleAdapter(MessageActivity.this, messageItems, R.layout.listview_message, new String[]{"Title", "start_at"}, new int[]{R.id.message_textView_title, R.id.message_textView_date}) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ImageView goImage = (ImageView) view.findViewById(R.id.message_imageView_go);
                        RelativeLayout removeLayout = (RelativeLayout) view.findViewById(R.id.message_RLayout_remove);
                        goImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                            }
                        });
                        ImageView removeImage = (ImageView) view.findViewById(R.id.message_imageView_remove);
                        removeImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                                builder.setMessage(getResources().getString(R.string.member_message_confirmRemove));
                                builder.setPositiveButton(getResources().getString(R.string.member_message_removeOk), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Uses type2Ids, matching this adapter's rows.
                                        String params[] = new String[]{AppUtils.readCache(MessageActivity.this), type2Ids[position]};
                                        DeleteMessageTask deleteMessageTask = new DeleteMessageTask(MessageActivity.this);
                                        deleteMessageTask.execute(params);
                                    }
                                });
                                builder.setNegativeButton(getResources().getString(R.string.member_message_removeCancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                builder.create().show();
                            }
                        });

                        final Button unreadButton = (Button) view.findViewById(R.id.message_button_unread);
                        LinearLayout readLayout = (LinearLayout) view.findViewById(R.id.message_RLayout_read);
                        if ("0".equals(type2ReadFlags[position])) {
                            unreadButton.setVisibility(View.VISIBLE);
                        } else {
                            unreadButton.setVisibility(View.INVISIBLE);
                        }
                        readLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                unreadButton.setVisibility(View.INVISIBLE);
                                Intent intent = new Intent();
                                intent.putExtra("type", "activity");
                                intent.putExtra("id", type2Ids[position]);
                                intent.putExtra("title", type2Titles[position]);
                                intent.putExtra("content", type2Contents[position]);
                                intent.putExtra("date", "");
                                intent.putExtra("link", type2Links[position]);
                                intent.setClass(MessageActivity.this, MessageContentActivity.class);
                                startActivityForResult(intent, messageDetailRequestCode);
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                hasReadMessage = true;
                            }
                        });
                        TextView titleTextView = (TextView) view.findViewById(R.id.message_textView_title);
                        titleTextView.setText(Html.fromHtml(titleTextView.getText().toString()));
                        return view;
                    }
                };
                type2ListView.setAdapter(listAdapter);
                type2ListView.setSelection(scrollPosition);
                messageItems = new ArrayList<HashMap<String, String>>();
                systemLength = type3Ids.length;
                for (int i = 0; i < systemLength; i++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("Title", type3Titles[i]);
                    calendar.setTimeInMillis(Long.parseLong(type3StartTimes[i]) * 1000);
                    String dateTime = android.text.format.DateFormat.format("yyyy-MM-dd", calendar).toString();
                    item.put("start_at", dateTime);

                    messageItems.add(item);
                }
                // Same adapter again for the type3 arrays, and its read listener sends type
                // "system".
                listAdapter = new SimpleAdapter(MessageActivity.this, messageItems, R.layout.listview_message, new String[]{"Title", "start_at"}, new int[]{R.id.message_textView_title, R.id.message_textView_date}) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ImageView goImage = (ImageView) view.findViewById(R.id.message_imageView_go);
                        RelativeLayout removeLayout = (RelativeLayout) view.findViewById(R.id.message_RLayout_remove);
                        goImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                            }
                        });
                        ImageView removeImage = (ImageView) view.findViewById(R.id.message_imageView_remove);
                        removeImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                                builder.setMessage(getResources().getString(R.string.member_message_confirmRemove));
                                builder.setPositiveButton(getResources().getString(R.string.member_message_removeOk), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String params[] = new String[]{AppUtils.readCache(MessageActivity.this), type3Ids[position]};
                                        DeleteMessageTask deleteMessageTask = new DeleteMessageTask(MessageActivity.this);
                                        deleteMessageTask.execute(params);
                                    }
                                });
                                builder.setNegativeButton(getResources().getString(R.string.member_message_removeCancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                builder.create().show();
                            }
                        });

                        final Button unreadButton = (Button) view.findViewById(R.id.message_button_unread);
                        LinearLayout readLayout = (LinearLayout) view.findViewById(R.id.message_RLayout_read);
                        if ("0".equals(type3ReadFlags[position])) {
                            unreadButton.setVisibility(View.VISIBLE);
                        } else {
                            unreadButton.setVisibility(View.INVISIBLE);
                        }
                        readLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                unreadButton.setVisibility(View.INVISIBLE);
                                Intent intent = new Intent();
                                intent.putExtra("type", "system");
                                intent.putExtra("id", type3Ids[position]);
                                intent.putExtra("title", type3Titles[position]);
                                intent.putExtra("content", type3Contents[position]);
                                intent.putExtra("date", "");
                                intent.putExtra("link", type3Links[position]);
                                intent.setClass(MessageActivity.this, MessageContentActivity.class);
                                startActivityForResult(intent, messageDetailRequestCode);
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                hasReadMessage = true;
                            }
                        });

                        TextView titleTextView = (TextView) view.findViewById(R.id.message_textView_title);
                        titleTextView.setText(Html.fromHtml(titleTextView.getText().toString()));
                        return view;
                    }
                };
                type3ListView.setAdapter(listAdapter);
                type3ListView.setSelection(scrollPosition);
                // Only the current tab's count drives the shared no-data hint. The three checks
                // exclude each other because currentType holds one key at a time.
                if (personalType.equals(currentType)) {
                    if (personalLength == 0) {
                        noDataImage.setVisibility(View.VISIBLE);
                        noDataText.setVisibility(View.VISIBLE);
                    } else {
                        noDataImage.setVisibility(View.INVISIBLE);
                        noDataText.setVisibility(View.INVISIBLE);
                    }
                }
                if (activityType.equals(currentType)) {
                    if (activityLength == 0) {
                        noDataImage.setVisibility(View.VISIBLE);
                        noDataText.setVisibility(View.VISIBLE);
                    } else {
                        noDataImage.setVisibility(View.INVISIBLE);
                        noDataText.setVisibility(View.INVISIBLE);
                    }
                }
                if (systemType.equals(currentType)) {
                    if (systemLength == 0) {
                        noDataImage.setVisibility(View.VISIBLE);
                        noDataText.setVisibility(View.VISIBLE);
                    } else {
                        noDataImage.setVisibility(View.INVISIBLE);
                        noDataText.setVisibility(View.INVISIBLE);
                    }
                }
            } else if ("false".equals(status)) {
                // Failure time for the error log, formatted in the device's default time zone.
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String errorTime = df.format(new Date());
                // The constructor runs with this activity before insert is called on the class
                // itself.
                new ApiErrorLogDao(MessageActivity.this);
                // Logs the device model together with the request details that ApiClient kept from
                // its last failed call.
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, errorTime);
                // Error code 710101 sends the user to LoginActivity. Cancelling the dialog or
                // pressing its positive button starts the login screen once and finishes this
                // activity.
                if ("710101".equals(errorCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.create().show();
                    // The cache is cleared as soon as the dialog is shown, not when the user
                    // responds to it.
                    AppUtils.deleteCache(context);
                } else if(AppUtils.isAllowedCode(errorCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    // The dialog has no buttons, so logout runs only when the user cancels it,
                    // for example with back or a touch outside.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    builder.create().show();
                    // Cleared at once, as in the 710101 branch.
                    AppUtils.deleteCache(MessageActivity.this);
                } else {
                    // Any other error code only shows err_msg, with no navigation and no cache
                    // change.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    builder.create().show();
                }
            } else {
                // This branch covers null from a parse failure, "" from a missing status, and any
                // other value, and shows the generic api_error_message.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));
                builder.create().show();
            }
        }
    }

    /**
     * Deletes one message, with the cached value and the message id as args. Unlike
     * LoadMessagesTask, its parsing also runs in the background, and it shows no progress dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private class DeleteMessageTask extends AsyncTask<String, Object, String> {
        private final Context context;
        /**
         * Written on the background thread by requestDelete and read on the main thread by
         * showResult after AsyncTask delivers the result.
         */
        String status = "", errorId = "", errorCode = "", errorMessage = "", data = "";

        DeleteMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            return requestDelete(args);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected String requestDelete(String... args) {
            // A response that is not a JSON object makes the constructor below throw, and the
            // method returns null.
            String response = ApiClient.removeUserNews(args);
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
                // data is stored, but the result depends only on status.
                if (!jsonObject.isNull("data"))
                    data = jsonObject.getString("data");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Returns "" when the response lacks status, which showResult treats as the generic
            // error.
            return status;
        }

        protected void showResult(String status) {
            super.onPostExecute(status);
            // On success all lists reload from the server with a freshly read cache value, so the
            // deleted row disappears only after that load.
            if ("true".equals(status)) {
                String params[] = new String[]{AppUtils.readCache(MessageActivity.this)};
                LoadMessagesTask loadMessagesTask = new LoadMessagesTask(MessageActivity.this);
                loadMessagesTask.execute(params);
            } else if ("false".equals(status)) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String errorTime = df.format(new Date());
                new ApiErrorLogDao(MessageActivity.this);
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, errorTime);
                // Same 710101 handling as LoadMessagesTask: the login screen opens on cancel or on
                // the positive button, and the cache is cleared at once.
                if ("710101".equals(errorCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.create().show();
                    AppUtils.deleteCache(context);
                }else if(AppUtils.isAllowedCode(errorCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    // Unlike the load task, logout is tied to dismiss, which fires on cancel and
                    // on any other dismissal of this dialog.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    builder.create().show();
                    AppUtils.deleteCache(MessageActivity.this);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    builder.create().show();
                }
            } else {
                // Covers null from requestDelete and any status other than "true" or "false".
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));
                builder.create().show();
            }
        }
    }
}
