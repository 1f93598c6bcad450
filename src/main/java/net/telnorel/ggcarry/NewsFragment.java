/*
 * Shows a list of news items fetched from the API, and opens a detail screen either for a tapped
 * item or for the item named by a push notification. onActivityCreated finds the views through the
 * host activity, starts a NewsLoadTask, and wires swipe-to-refresh and item taps. The task fetches
 * JSON off the main thread. Back on the main thread, parseResponse fills the fragment's parallel
 * arrays, and handleResult turns them into rows, shows the first-use tutorial, follows a pending
 * push, or reports an error in a dialog. The arrays and the items list are shared state: each
 * successful load replaces them and taps read them.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple fragment subclass that lists the news.
 * Activities that contain this fragment must implement the
 * {@link NewsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class NewsFragment extends android.support.v4.app.Fragment {
    /**
     * Host activity captured in onActivityCreated; views, dialogs, intents and preferences all go
     * through it, so nothing that uses it may run before that callback.
     */
    private Activity activity;
    private OnFragmentInteractionListener listener;
    private ListView listView;
    private SimpleAdapter adapter;
    /**
     * Rows backing the adapter, one map per item keyed by id, title, image, link, description,
     * start_at and view_count; each successful load replaces the list rather than clearing it.
     */
    private ArrayList<HashMap<String, String>> items =
            new ArrayList<HashMap<String, String>>();
    RelativeLayout loadingPanel;
    RelativeLayout newUserPanel;
    RelativeLayout bubbleBottom;
    RelativeLayout bubbleTop;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Parallel arrays filled by parseResponse; they start empty rather than null, so intents built
     * from them always carry an array.
     */
    String[] ids = {};
    String[] titles = {};
    String[] images = {};
    String[] links = {};
    String[] descriptions = {};
    String[] startTimes = {};
    String[] viewCounts = {};
    String text = "";

    // for tutorial
    SharedPreferences prefs;
    /**
     * Read from preferences after each successful load; stays true until the tutorial panel has
     * been tapped once.
     */
    boolean firstIn = false;

    // for onActivityResult requestCode
    int requestCode = 4000;

    // for push notification
    String pushIdentifier = "";
    /**
     * pushId and pushIdentifier come from the fragment arguments; pushLink and pushTitle are
     * filled when a loaded item's id equals pushId.
     */
    String pushId = "";
    String pushLink = "";
    String pushTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    /**
     * Forwards only while a listener is attached; between onDetach and the next onAttach the call
     * does nothing.
     */
    public void notifyFragmentInteraction(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface fails at attach time rather than
        // later, when an interaction is reported.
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
        // Dropping the reference keeps notifyFragmentInteraction from calling into a host this
        // fragment has left.
        listener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        // Views are found through the activity rather than the fragment's own view, so these ids
        // must be unique in the whole activity hierarchy.
        listView = activity.findViewById(R.id.news_listView);
        loadingPanel =
                activity.findViewById(R.id.news_RLayout_loadingPanel);
        newUserPanel =
                activity.findViewById(R.id.news_RLayout_newUser);
        bubbleBottom =
                activity.findViewById(R.id.news_RLayout_bubbleBottom);
        bubbleTop =
                activity.findViewById(R.id.news_RLayout_bubbleTop);

        final String[] args = new String[] { "news" };
        // The push arguments are read further down in this method, yet parseResponse still sees
        // them: it runs in onPostExecute on the main thread, which cannot happen until this
        // callback returns.
        new NewsLoadTask(activity).execute(args);
        refreshLayout =
                activity.findViewById(R.id.news_refresh_layout);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The swipe spinner is dismissed at once; the loading panel shown in
                        // onPreExecute signals progress instead.
                        refreshLayout.setRefreshing(false);
                        new NewsLoadTask(activity).execute(args);
                    }
                }
        );
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                    ) {
                        Intent intent = new Intent();
                        intent.setClass(activity, NewsContentActivity.class);
                        // position indexes the rows the list shows, which keep their item even
                        // when a later load fails midway through refilling the arrays.
                        intent.putExtra("selId", items.get(position).get("id"));
                        intent.putExtra("selLink", items.get(position).get("link"));
                        intent.putExtra("selTitle", items.get(position).get("title"));
                        // The full id, link and title arrays travel with the selected item, so the
                        // detail screen receives the whole list.
                        intent.putExtra("id", ids);
                        intent.putExtra("link", links);
                        intent.putExtra("title", titles);
                        // Launched through the activity with requestCode 4000, the value
                        // onActivityResult checks before reloading.
                        activity.startActivityForResult(intent, requestCode);
                    }
                }
        );

        // Arguments are optional; without them both push fields stay empty and no push navigation
        // happens.
        if (getArguments() != null) {
            pushIdentifier = getArguments().getString("push_identifier", "");
            pushId = getArguments().getString("push_id", "");
        }
    }

    /**
     * Shows the new user guide until it is tapped away.
     */
    private void showTutorial() {
        // Tints the top bar and masks the bonus and cs areas of the host layout, while the panel
        // is brought in front of the list.
        activity.findViewById(R.id.main_RLayout_topBar).setBackgroundColor(
                getResources().getColor(R.color.colorUserTutorial)
        );
        activity.findViewById(R.id.main_RLayout_bonus).setBackgroundColor(
                getResources().getColor(R.color.colorUserTutorialMask)
        );
        activity.findViewById(R.id.main_RLayout_cs).setBackgroundColor(
                getResources().getColor(R.color.colorUserTutorialMask)
        );
        newUserPanel.setVisibility(View.VISIBLE);
        newUserPanel.bringToFront();
        newUserPanel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // prefs is assigned in handleResult before showTutorial is called, so it
                        // is set here; clearing the flag keeps the tutorial from showing after
                        // later loads, and the three backgrounds are then set to colorNone.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("isFirstIn_News", false);
                        editor.apply();
                        newUserPanel.setVisibility(View.GONE);
                        activity.findViewById(R.id.main_RLayout_topBar).setBackgroundColor(
                                getResources().getColor(R.color.colorNone)
                        );
                        activity.findViewById(R.id.main_RLayout_bonus).setBackgroundColor(
                                getResources().getColor(R.color.colorNone)
                        );
                        activity.findViewById(R.id.main_RLayout_cs).setBackgroundColor(
                                getResources().getColor(R.color.colorNone)
                        );
                    }
                }
        );
    }

    /**
     * onActivityResult
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 要重讀
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            String[] args = new String[] { "news" };
            new NewsLoadTask(this.activity).execute(args);
        }
    }

    /**
     * Loads the news list off the main thread, then fills the fragment's parallel arrays, builds
     * the list and handles push navigation and errors on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class NewsLoadTask extends AsyncTask<String, Object, String> {
        /**
         * Per-task result fields, so each load starts from empty strings and a null activity
         * array, whatever an earlier task parsed.
         */
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        String data = "";
        JSONArray activities = null;
        String serverNowTime = "";
        private final Context context;

        @Override
        protected String doInBackground(String... params) {
            // The only step on the background thread; parsing and all UI work happen in
            // onPostExecute.
            return ApiClient.fetchNewsDetail(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // Parsing runs here on the main thread, so parseResponse writes the fragment's arrays
            // on the same thread that handles taps.
            handleResult(parseResponse(result));
        }

        /**
         * Every call shown passes the host activity, so context and activity refer to the same
         * object in the dialog branches.
         */
        NewsLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Hidden again in handleResult, but only if the fragment is still added.
            loadingPanel.setVisibility(View.VISIBLE);
        }

        /**
         * Returns the server's status string, or null when the response is not valid JSON or any
         * item lacks a required key; a missing status yields an empty string, and handleResult
         * treats both like an unknown status.
         */
        protected String parseResponse(String response) {
            String responseStatus = null;

            try {
                JSONObject jsonObj = new JSONObject(response);

                if (!jsonObj.isNull("status")) {
                    status = jsonObj.getString("status");
                }
                if (!jsonObj.isNull("err_id")) {
                    errId = jsonObj.getString("err_id");
                }
                if (!jsonObj.isNull("err_code")) {
                    errCode = jsonObj.getString("err_code");
                }
                if (!jsonObj.isNull("err_msg")) {
                    errMsg = jsonObj.getString("err_msg");
                }
                if (!jsonObj.isNull("data")) {
                    // data is read as a string and parsed again as an object; when data is absent
                    // the seven arrays keep their previous contents.
                    data = jsonObj.getString("data");

                    JSONObject dataObject = new JSONObject(data);
                    if (!dataObject.isNull("activity")) {
                        activities = new JSONArray(
                                dataObject.getString("activity")
                        );
                    }
                    if (!dataObject.isNull("server_now_time")) {
                        serverNowTime = dataObject.getString("server_now_time");
                    }

                    // A missing activity key gives zero items, so all seven arrays become empty
                    // and a successful load shows an empty list.
                    int itemCounts = activities != null ? activities.length() : 0;
                    // All seven arrays get the same length and index i in each refers to the same
                    // item; handleResult relies on this.
                    ids = new String[itemCounts];
                    titles = new String[itemCounts];
                    images = new String[itemCounts];
                    links = new String[itemCounts];
                    descriptions = new String[itemCounts];
                    startTimes = new String[itemCounts];
                    viewCounts = new String[itemCounts];
                    // Each getString throws if its key is missing, which ends the loop and leaves
                    // the remaining slots of the new arrays null.
                    for (int i = 0; i < itemCounts; i++) {
                        ids[i] = activities.getJSONObject(i).getString("id");
                        titles[i] = activities.getJSONObject(i).getString("title");
                        images[i] = activities.getJSONObject(i).getString("image");
                        links[i] = activities.getJSONObject(i).getString("link");
                        descriptions[i] = activities.getJSONObject(i).getString("description");
                        startTimes[i] = activities.getJSONObject(i).getString("start_at");
                        viewCounts[i] = activities.getJSONObject(i).getString("view_count");

                        // If several items share pushId, the last match wins; with no match,
                        // pushLink and pushTitle keep their earlier values, empty at first.
                        if (pushId.equals(ids[i])) {
                            pushLink = links[i];
                            pushTitle = titles[i];
                        }
                    }
                }
                // Reached only when parsing completed, so a partial parse never reports success.
                responseStatus = status;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseStatus;
        }

        /**
         * Receives parseResponse's result and branches on it: "true" builds the list, "false" logs
         * and reports the server error, and anything else shows the generic API error.
         */
        protected void handleResult(String status) {
            super.onPostExecute(status);
            // A fragment that left the screen while loading has no resources to show a result with.
            if (!isAdded()) {
                return;
            }
            loadingPanel.setVisibility(View.GONE);
            if ("true".equals(status)) {
                // The calendar uses the device's default time zone, so the formatted day can
                // differ between devices in different zones.
                Calendar cal = Calendar.getInstance(Locale.CHINA);
                items = new ArrayList<HashMap<String, String>>();
                for (int i = 0, size = ids.length ; i < size; i++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("id", ids[i]);
                    item.put("title", titles[i]);
                    item.put("image", images[i]);
                    item.put("link", links[i]);
                    item.put("description", descriptions[i]);
                    // start_at must parse as a long count of seconds since the epoch; for example
                    // "86400" becomes 86,400,000 ms before formatting.
                    cal.setTimeInMillis(Long.parseLong(startTimes[i]) * 1000);
                    item.put("start_at", DateFormat.format("yyyy-MM-dd", cal).toString());
                    item.put("view_count", viewCounts[i]);
                    items.add(item);
                }
                // The from/to mapping names title, start_at and view_count, but getView below
                // inflates and fills its own views.
                adapter = new SimpleAdapter(
                    activity,
                    items,
                    R.layout.listview_news_type1,
                    new String[] {
                        "title",
                        "start_at",
                        "view_count"
                    },
                    new int[] {
                        R.id.news_textView_title,
                        R.id.news_textView_date,
                        R.id.news_textView_count
                    }
                ) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The superclass result is not used: each call inflates a new row, so
                        // convertView is never reused.
                        super.getView(position, convertView, parent);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View view;
                        // The first row uses the type1 layout and every later row uses type2,
                        // giving the top item its own look.
                        if (position == 0) {
                            view = inflater.inflate(R.layout.listview_news_type1, null);
                        } else {
                            view = inflater.inflate(R.layout.listview_news_type2, parent, false);
                        }
                        TextView title = (TextView) view.findViewById(R.id.news_textView_title);
                        TextView date = (TextView) view.findViewById(R.id.news_textView_date);
                        TextView count = (TextView) view.findViewById(R.id.news_textView_count);
                        ImageView dateIcon = (ImageView) view.findViewById(R.id.news_imageView_date);

                        // Missing map values show as empty text rather than null.
                        title.setText(
                                items.get(position).get("title") != null
                                        ? items.get(position).get("title")
                                        : ""
                        );
                        date.setText(
                                items.get(position).get("start_at") != null
                                        ? items.get(position).get("start_at")
                                        : ""
                        );
                        count.setText(
                                items.get(position).get("view_count") != null
                                        ? items.get(position).get("view_count")
                                        : ""
                        );
                        // Every row gets the timer icon, whatever layout it was inflated from.
                        dateIcon.setImageDrawable(
                                getResources().getDrawable(R.drawable.item_icon_list_timer)
                        );

                        ImageView imgView = view.findViewById(R.id.news_imageView_banner);
                        String image =
                                items.get(position).get("image") != null
                                        ? items.get(position).get("image")
                                        : "";
                        Drawable drawable = getResources().getDrawable(R.drawable.symbols_images_bannerdefault);
                        // Picasso loads the banner asynchronously and fits it to the view; a
                        // failed load shows the default banner drawable.
                        com.squareup.picasso.Picasso.with(parent.getContext())
                                .load(image)
                                .error(drawable)
                                .fit()
                                .into(imgView);

                        return view;
                    }
                };
                listView.setAdapter(adapter);

                // new user guide
                prefs = activity.getSharedPreferences("first_pref", Context.MODE_PRIVATE);
                // The key defaults to true, so the tutorial appears after every successful load
                // until its panel is tapped.
                firstIn = prefs.getBoolean("isFirstIn_News", true);
                if (firstIn) {
                    showTutorial();
                }

                // open the news item from a push notification
                if (!"".equals(pushId) && "news".equals(pushIdentifier.toLowerCase())) {
                    // Runs only when the arguments named a news push, with the identifier compared
                    // case-insensitively; pushLink and pushTitle are whatever parseResponse found
                    // for pushId.
                    Intent intent = new Intent();
                    intent.setClass(activity, NewsContentActivity.class);
                    intent.putExtra("selId", pushId);
                    intent.putExtra("selLink", pushLink);
                    intent.putExtra("selTitle", pushTitle);
                    intent.putExtra("id", ids);
                    intent.putExtra("link", links);
                    intent.putExtra("title", titles);
                    activity.startActivityForResult(intent, requestCode);
                    // Clearing pushId makes this navigation happen once; later refreshes and
                    // reloads skip it.
                    pushId = "";
                }

            } else if ("false".equals(status)) {
                // The timestamp uses the default locale and time zone of the device.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String timestamp = sdf.format(new Date());

                // The failed request details held in ApiClient's static fields are stored together
                // with the device model, client OS and this timestamp.
                new ApiErrorLogDao(activity);
                ApiErrorLogDao.insert(
                    Build.MODEL,
                    ApiClient.clientOs,
                    ApiClient.lastErrorUrl,
                    ApiClient.lastErrorMethod,
                    ApiClient.lastErrorHeaders,
                    ApiClient.lastErrorBody,
                    timestamp
                );

                // For this code, cancelling the dialog or pressing the login button opens the login
                // screen once and finishes the host activity; the cache is cleared right after the
                // dialog is shown.
                if("710101".equals(errCode)) {
                    AlertDialog.Builder alertDialog
                            = new AlertDialog.Builder(context,
                            R.style.alertDialog);
                    alertDialog.setTitle(
                            getResources().getString(R.string.message_title));
                    alertDialog.setMessage(errMsg);
                    alertDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    Intent intent = new Intent();
                                    intent.setClass(context, LoginActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            }
                    );
                    alertDialog.setPositiveButton(
                            getResources().getString(R.string.message_login),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(context, LoginActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            }
                    );
                    alertDialog.create().show();

                    AppUtils.deleteCache(context);

                } else if (AppUtils.isAllowedCode(errCode)) {
                    // Unlike the code above, this dialog has no button: only cancelling it opens
                    // the login screen and finishes the host, and the cache is cleared through
                    // activity, the same object as context here.
                    AlertDialog.Builder alertDialog
                            = new AlertDialog.Builder(context,
                            R.style.alertDialog);
                    alertDialog.setTitle(
                            getResources().getString(R.string.message_title));
                    alertDialog.setMessage(errMsg);
                    alertDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    Intent intent = new Intent();
                                    intent.setClass(activity, LoginActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            }
                    );
                    alertDialog.create().show();

                    AppUtils.deleteCache(activity);

                } else {
                    // Any other error code shows the server message with no follow-up action.
                    AlertDialog.Builder alertDialog
                            = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertDialog.setTitle(
                            getResources().getString(R.string.message_title));
                    alertDialog.setMessage(errMsg);
                    alertDialog.create().show();
                }

            } else {
                // Reached when the status is null, empty or any value other than "true" or
                // "false"; the server message is not shown, only the app's generic API error text.
                AlertDialog.Builder alertDialog
                        = new AlertDialog.Builder(context, R.style.alertDialog);
                alertDialog.setTitle(
                        getResources().getString(R.string.message_title));
                alertDialog.setMessage(
                        getResources().getString(R.string.api_error_message)
                );
                alertDialog.create().show();
            }
        }
    }

    /**
     * Host activities must implement this; onAttach throws for one that does not.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
