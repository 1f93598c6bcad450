/*
 * Loads a list of activity entries from the API in the background and shows them as clickable rows
 * that open BetAnalysisContentActivity. onCreate wires the views and starts BetAnalysisLoadTask.
 * Its doInBackground parses the JSON reply into this activity's seven parallel arrays, and
 * onPostExecute turns those arrays into list rows on the UI thread. AsyncTask runs doInBackground
 * before onPostExecute, so the arrays are filled before showResult reads them. A status of "true"
 * fills the list, "false" logs the failed call and shows the server message, and anything else
 * shows a generic error dialog.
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
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BetAnalysisActivity extends AppCompatActivity {

    /**
     * Made visible by onPreExecute and hidden in showResult; it stays visible if the result
     * arrives while the activity is finishing or changing configuration.
     */
    RelativeLayout loadingPanel;
    ImageView backImageView;
    Button filterButton;
    private ListView listView;
    private SimpleAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Adapter rows, rebuilt on each successful load; row i comes from index i of the parallel
     * arrays, which the item click listener relies on.
     */
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();

    /**
     * Parallel arrays indexed by entry position: parseResponse replaces all seven with arrays of
     * one length, so index i across them describes one entry. They start empty, so ids.length is 0
     * before any load.
     */
    String[] ids = new String[]{};
    String[] titles = new String[]{};
    String[] images = new String[]{};
    String[] links = new String[]{};
    String[] descriptions = new String[]{};
    String[] startTimes = new String[]{};
    String[] viewCounts = new String[]{};
    String filterText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bet_analysis);

        // Init
        loadingPanel = (RelativeLayout) findViewById(R.id.betAnalysis_RLayout_loadingPanel);
        listView = (ListView) findViewById(R.id.betAnalysis_listView);
        filterButton = (Button) findViewById(R.id.betAnalysis_button_filter);
        backImageView = (ImageView) findViewById(R.id.betAnalysis_imageView_back);

        // OnClick
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish() so the slide animation replaces the default exit
                // transition.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // call api
        BetAnalysisLoadTask loadTask = new BetAnalysisLoadTask(this);
        // The argument reaches ApiClient.fetchNewsDetail through doInBackground and parseResponse.
        loadTask.execute("tournament");

    }

    /**
     * Non-static so it can write the activity's arrays and views directly; it keeps a reference to
     * the activity while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private class BetAnalysisLoadTask extends AsyncTask<String, Integer, String> {
        /**
         * Defaults are empty strings, so the equals checks and AppUtils calls below never see
         * null fields.
         */
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        String data = "";
        /**
         * Stays null when data has no activity key, which parseResponse treats as zero entries.
         */
        JSONArray activities = null;
        String serverNowTime = "";
        /**
         * The activity passed in onCreate; used as the dialog context and as the source of the
         * LoginActivity intents.
         */
        private final Context context;

        BetAnalysisLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            loadingPanel.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg) {
            // Runs off the UI thread, so parseResponse only fills fields and arrays; all view work
            // waits for onPostExecute.
            return parseResponse(arg);
        }

        @Override
        protected void onPostExecute(String response) {
            showResult(response);
        }

        /**
         * Returns the local status rather than this.status, so any exception partway through
         * leaves the return value null even if the field was already set. A reply that is not
         * JSON, or an entry missing one of the seven keys, therefore ends in the generic error
         * branch of showResult.
         */
        protected String parseResponse(String... arg) {
            String httpResult = ApiClient.fetchNewsDetail(arg);
            String status = null;

            try {
                JSONObject json = new JSONObject(httpResult);
                // isNull is true both for a missing key and for JSON null, so absent fields keep
                // their empty-string defaults.
                if (!json.isNull("status")) {
                    this.status = json.getString("status");
                }
                if (!json.isNull("err_id")) {
                    this.errId = json.getString("err_id");
                }
                if (!json.isNull("err_code")) {
                    this.errCode = json.getString("err_code");
                }
                if (!json.isNull("err_msg")) {
                    this.errMsg = json.getString("err_msg");
                }
                if (!json.isNull("data")) {
                    // The data value is parsed again as a JSON object; if it is not an object, the
                    // constructor throws and the method returns null.
                    this.data = json.getString("data");
                    JSONObject dataObject = new JSONObject(this.data);
                    if (!dataObject.isNull("activity")) {
                        this.activities = new JSONArray(dataObject.getString("activity"));
                    }
                    if (!dataObject.isNull("server_now_time")) {
                        this.serverNowTime = dataObject.getString("server_now_time");
                    }

                    // Every array is reallocated to the same size, even to 0, so a reply without
                    // entries clears the data of the previous load. Example: three entries give
                    // seven arrays of length 3, filled at indexes 0 to 2.
                    int size = 0;
                    if (this.activities != null) {
                        size = this.activities.length();
                    }
                    ids = new String[size];
                    titles = new String[size];
                    images = new String[size];
                    links = new String[size];
                    descriptions = new String[size];
                    startTimes = new String[size];
                    viewCounts = new String[size];
                    for (int i = 0; i < size; i++) {
                        // getString throws when a key is missing, which ends the loop and makes
                        // the method return null.
                        ids[i] = this.activities.getJSONObject(i).getString("id");
                        titles[i] = this.activities.getJSONObject(i).getString("title");
                        images[i] = this.activities.getJSONObject(i).getString("image");
                        links[i] = this.activities.getJSONObject(i).getString("link");
                        descriptions[i] = this.activities.getJSONObject(i).getString("description");
                        startTimes[i] = this.activities.getJSONObject(i).getString("start_at");
                        viewCounts[i] = this.activities.getJSONObject(i).getString("view_count");
                    }
                }

                // Reached only when parsing finished without an exception.
                status = this.status;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return status;
        }

        protected void showResult(String status) {
            super.onPostExecute(status);
            // Skips dialogs and the adapter for an activity that is being torn down.
            if (isFinishing() || isChangingConfigurations()) return;
            loadingPanel.setVisibility(View.GONE);

            // Compared as strings; a null status from a parse failure, and any other value, fall
            // through to the last branch.
            if ("true".equals(status)) {

                // One calendar is reused for every row; the locale sets calendar rules only, and
                // the time zone is the device default.
                Calendar calendar = Calendar.getInstance( Locale.CHINA);
                items = new ArrayList<>();
                int size = ids.length;
                for (int i = 0; i < size; i++) {
                    HashMap item = new HashMap<String, String>();
                    item.put("title", titles[i]);
                    item.put("image", images[i]);
                    item.put("link", links[i]);
                    item.put("description", descriptions[i]);
                    // start_at is in seconds and setTimeInMillis takes milliseconds, so 2 seconds
                    // becomes 2000 ms; the value must parse as a long.
                    calendar.setTimeInMillis(Long.parseLong(startTimes[i]) * 1000L);
                    item.put("start_at", DateFormat.format("yyyy-MM-dd", calendar).toString());
                    item.put("view_count", viewCounts[i]);
                    items.add(item);
                }

                // ListView
                adapter = new SimpleAdapter(
                        BetAnalysisActivity.this,
                        items,
                        R.layout.listview_betanalysis,
                        new String[]{"title", "description", "start_at", "view_count"},
                        new int[]{R.id.betAnalysis_textView_title, R.id.betAnalysis_textView_desc, R.id.betAnalysis_textView_date, R.id.betAnalysis_textView_viewsCount}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        // A null image URL is passed on as an empty string.
                        String url = ((items.get(position).get("image") != null) ? items.get(position).get("image") : "");

                        ImageView imageView = (ImageView) view.findViewById(R.id.betAnalysis_imageView);

                        // Loads into the possibly recycled ImageView, so a reused row gets the
                        // image for its new position.
                        com.squareup.picasso.Picasso.with(parent.getContext()).load(url).into(imageView);
                        return view;
                    }

                };

                listView.setAdapter(adapter);

                // Position i indexes the parallel arrays directly, which holds because items were
                // built in array order and the list has no header rows.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id", ids[i]);
                        bundle.putString("title", titles[i]);
                        bundle.putString("link", links[i]);

                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(BetAnalysisActivity.this, BetAnalysisContentActivity.class);
                        startActivity(intent);
                    }
                });

            } else if ("false".equals(status)) {

                // Timestamp for the error log, formatted as year/month/day hour:minute:second in
                // the device default time zone.
                String currentTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                // An instance is built before the static insert call. It is not kept.
                new ApiErrorLogDao(BetAnalysisActivity.this);
                // Records the device model, the client OS and the details of the last failed
                // request that ApiClient kept.
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, currentTime);

                // On this code, both cancelling the dialog and the login button open LoginActivity
                // and close this screen.
                if ("710101".equals(this.errCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this.context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(this.errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(BetAnalysisLoadTask.this.context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                    dialog.setPositiveButton(getResources().getString(R.string.message_login), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(BetAnalysisLoadTask.this.context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.create().show();
                    // Runs as soon as the dialog is shown, not when the user responds to it.
                    AppUtils.deleteCache(this.context);

                } else {
                    // For codes that AppUtils.isAllowedCode accepts, the dialog has no button;
                    // only cancelling it opens LoginActivity.
                    if (AppUtils.isAllowedCode(this.errCode)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this.context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(this.errMsg);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(BetAnalysisLoadTask.this.context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        dialog.create().show();
                        // Uses the activity itself instead of this.context; both refer to the same
                        // activity, since onCreate passes this.
                        AppUtils.deleteCache(BetAnalysisActivity.this);

                    } else {
                        // Other codes only show the server message; dismissing it leaves the user
                        // on this screen with the loading panel hidden.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this.context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(this.errMsg);
                        dialog.create().show();
                    }
                }

            } else {

                // Reached on a parse failure or on any status other than true or false; shows the
                // generic api_error_message instead of the server text.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this.context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.message_title));
                dialog.setMessage(getResources().getString(R.string.api_error_message));
                dialog.create().show();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Paired with onPause below, so each resume of this screen is matched by a pause for the
        // analytics library.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
