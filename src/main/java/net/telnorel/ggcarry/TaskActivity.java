/*
 * Shows a list of tasks fetched through ApiClient and lets the user claim the reward of a finished
 * task. onCreate starts LoadTasksTask, which fetches the list off the main thread. Back on the
 * main thread it copies each task's fields into the parallel arrays and builds one list row per
 * task through a SimpleAdapter. A row whose status is "1" gets a submit button that starts
 * SubmitTaskTask with that row's member id, and a successful claim sets taskClaimed and starts a
 * new LoadTasksTask. Both tasks share the progressDialog field and handle a "false" status the
 * same way: they log the failed request, then show an alert chosen by the error code.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskActivity extends AppCompatActivity {

    ImageView backImageView;

    private TextView countTextView;
    private ListView taskListView;
    private LinearLayout noDataLayout;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Rows handed to the SimpleAdapter, one map per task with the keys title, content, rewardPoint
     * and progress_target; showTasks replaces the whole list on each successful load.
     */
    ArrayList<HashMap<String, String>> taskItems = new ArrayList<HashMap<String, String>>();
    /**
     * Parallel arrays indexed by task position: element i of each belongs to row i. parseTasks
     * replaces all fifteen together with arrays of one length, storing "" for any missing or
     * JSON-null field. The length of memberIds decides how many rows showTasks builds.
     */
    String[] memberIds = new String[]{};
    String[] taskIds = new String[]{};
    String[] taskNames = new String[]{};
    String[] taskDescriptions = new String[]{};
    String[] taskImages = new String[]{};
    String[] taskGames = new String[]{};
    String[] taskMainTypes = new String[]{};
    String[] taskStatuses = new String[]{};
    String[] taskProgresses = new String[]{};
    String[] taskTargets = new String[]{};
    String[] taskSorts = new String[]{};
    String[] categoryIds = new String[]{};
    String[] categoryNames = new String[]{};
    String[] rewardTypes = new String[]{};
    String[] rewardPoints = new String[]{};
    /**
     * Number of tasks whose status is "1"; showTasks resets and recounts it on every successful
     * load and shows it in countTextView.
     */
    int completedCount = 0;

    SimpleAdapter taskAdapter;

    /**
     * Shared by both tasks: each onPreExecute replaces it with a new dialog, and each result
     * handler dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Becomes true after a successful claim and is returned under GET_TASK, as the string "true"
     * or "false", when the back image is pressed.
     */
    boolean taskClaimed = false;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task);

        backImageView = (ImageView) findViewById(R.id.task_imageView_back);
        taskListView = (ListView) findViewById(R.id.task_listView);
        countTextView = (TextView) findViewById(R.id.task_textView_count);
        noDataLayout = (LinearLayout) findViewById(R.id.task_LLayout_noData);

        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setResult must run before finish so the caller receives the extra;
                // String.valueOf turns the flag into "true" or "false".
                TaskActivity.this.setResult(RESULT_OK, new Intent().putExtra("GET_TASK", String.valueOf(taskClaimed)));
                TaskActivity.this.finish();
                // Called right after finish so the closing screen slides out to the right instead
                // of using the default transition.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        // The cache is read once here, and the same params array is reused by every
        // pull-to-refresh, so a refresh sends the value read at creation.
        final String cache = AppUtils.readCache(this);
        final String[] params = {cache};
        new LoadTasksTask(this).execute(params);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.task_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once; the progress dialog of the new LoadTasksTask
                // shows the loading state instead.
                refreshLayout.setRefreshing(false);//stop refresh icon
                new LoadTasksTask(TaskActivity.this).execute(params);
            }
        });

    }

    /**
     * Raw AsyncTask: doInBackground returns the response string, and onPostExecute parses and
     * renders it on the main thread. The status and error fields start as "" and are overwritten
     * only by keys that are present and not null.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadTasksTask extends AsyncTask {

        private final Context context;
        String status = "", errorId = "", errorCode = "", errorMessage = "";
        JSONArray tasks = null;

        LoadTasksTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request starts, so the dialog covers the list
            // while it loads.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Only the request runs off the main thread. parseTasks reassigns the arrays on the
            // main thread, where the list reads them.
            return ApiClient.fetchTasks((String[])params);
        }

        @Override
        protected void onPostExecute(Object status) {
            // parseTasks returns the status text, or null on any parse failure, and showTasks
            // branches on that value.
            showTasks (parseTasks((String)status));
        }

        /**
         * Example: {"status":"true","data":[{"task_name":"A","progress":"2.0","target":"5"}]}
         * gives length 1, taskNames[0]="A", taskProgresses[0]="2.0", taskTargets[0]="5" and "" for
         * every other field. Any exception, such as a null result, invalid JSON or a data value
         * that is not an array, sets status to null. If "data" is absent or null, the arrays keep
         * their previous contents.
         */
        protected String parseTasks(String result){
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.isNull("status")) {
                    status = jsonObject.getString("status");
                }
                if (!jsonObject.isNull("err_id")) {
                    errorId = jsonObject.getString("err_id");
                }
                if (!jsonObject.isNull("err_code")) {
                    errorCode = jsonObject.getString("err_code");
                }
                if (!jsonObject.isNull("err_msg")) {
                    errorMessage = jsonObject.getString("err_msg");
                }
                if (!jsonObject.isNull("data")) {
                    // getString returns the array's JSON text, which is then parsed again as a
                    // JSONArray.
                    tasks = new JSONArray(jsonObject.getString("data"));

                    int length = tasks.length();

                    memberIds = new String[length];
                    taskIds = new String[length];
                    taskNames = new String[length];
                    taskDescriptions = new String[length];
                    taskImages = new String[length];
                    taskGames = new String[length];
                    taskMainTypes = new String[length];
                    taskStatuses = new String[length];
                    taskProgresses = new String[length];
                    taskTargets = new String[length];
                    taskSorts = new String[length];
                    categoryIds = new String[length];
                    categoryNames = new String[length];
                    rewardTypes = new String[length];
                    rewardPoints = new String[length];

                    for(int i=0;i<length;i++){
                        // isNull is true both for a missing key and for JSON null, so either
                        // becomes "". getString turns numbers into text, for example 3 becomes "3"
                        // and 2.5 becomes "2.5".
                        memberIds[i] = (tasks.getJSONObject(i).isNull("task_member_id") ? "" : tasks.getJSONObject(i).getString("task_member_id"));
                        taskIds[i] = (tasks.getJSONObject(i).isNull("task_id") ? "" : tasks.getJSONObject(i).getString("task_id"));
                        taskNames[i] = (tasks.getJSONObject(i).isNull("task_name") ? "" : tasks.getJSONObject(i).getString("task_name"));
                        taskDescriptions[i] = (tasks.getJSONObject(i).isNull("task_desc") ? "" : tasks.getJSONObject(i).getString("task_desc"));
                        taskImages[i] = (tasks.getJSONObject(i).isNull("task_image") ? "" : tasks.getJSONObject(i).getString("task_image"));
                        taskGames[i] = (tasks.getJSONObject(i).isNull("task_game") ? "" : tasks.getJSONObject(i).getString("task_game"));
                        taskMainTypes[i] = (tasks.getJSONObject(i).isNull("task_main_type") ? "" : tasks.getJSONObject(i).getString("task_main_type"));
                        taskStatuses[i] = (tasks.getJSONObject(i).isNull("status") ? "" : tasks.getJSONObject(i).getString("status"));
                        taskProgresses[i] = (tasks.getJSONObject(i).isNull("progress") ? "" : tasks.getJSONObject(i).getString("progress"));
                        taskTargets[i] = (tasks.getJSONObject(i).isNull("target") ? "" : tasks.getJSONObject(i).getString("target"));
                        taskSorts[i] = (tasks.getJSONObject(i).isNull("sort") ? "" : tasks.getJSONObject(i).getString("sort"));
                        categoryIds[i] = (tasks.getJSONObject(i).isNull("category_id") ? "" : tasks.getJSONObject(i).getString("category_id"));
                        categoryNames[i] = (tasks.getJSONObject(i).isNull("category_name") ? "" : tasks.getJSONObject(i).getString("category_name"));
                        rewardTypes[i] = (tasks.getJSONObject(i).isNull("reward_type") ? "" : tasks.getJSONObject(i).getString("reward_type"));
                        rewardPoints[i] = (tasks.getJSONObject(i).isNull("reward_point") ? "" : tasks.getJSONObject(i).getString("reward_point"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = null;
            }
            return status;
        }

        /**
         * Branches three ways: "true" renders the list, "false" logs the request and shows the
         * server's message, and anything else, including the null from a parse failure, shows the
         * generic api_error_message.
         */
        protected void showTasks(String status){
            super.onPostExecute(status);
            // The dialog is dismissed before any alert is shown.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if ("true".equals(status)) {

                // A fresh list and, below, a fresh adapter are built on each load, so the ListView
                // is given a new adapter instead of being notified of changes.
                taskItems = new ArrayList<HashMap<String, String>>();

                // Row count comes from memberIds; parseTasks sizes every array the same, so
                // indexing the others by i stays in range.
                int length = memberIds.length;
                // With zero tasks the list is hidden, the no-data layout is shown and the count
                // reads 0.
                if (0 == length) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    taskListView.setVisibility(View.GONE);
                    countTextView.setText(String.valueOf(0));
                } else {
                    noDataLayout.setVisibility(View.GONE);
                    taskListView.setVisibility(View.VISIBLE);

                    // Reset first so that a reload does not add to the previous count.
                    completedCount = 0;

                    for(int i=0; i<length;i++){
                        HashMap<String, String> taskMap = new HashMap<String, String>();
                        taskMap.put("title", taskNames[i]);
                        taskMap.put("content", taskDescriptions[i]);
                        taskMap.put("rewardPoint", rewardPoints[i]);
                        // Keeps only the integer part: "3.0" becomes "3" and "12.75" becomes "12",
                        // while "4" is unchanged. split takes a regex, so the dot must be escaped.
                        // The combined text reads like "3 / 10".
                        String progress = taskProgresses[i];
                        if(progress.contains(".")){
                            progress = progress.split("\\.")[0];
                        }
                        String target = taskTargets[i];
                        if(target.contains(".")){
                            target = target.split("\\.")[0];
                        }
                        taskMap.put("progress_target", progress + " / " + target);


                        taskItems.add(taskMap);

                        // Only status "1" counts as completed; every other value, including "", is
                        // skipped.
                        if("1".equals(taskStatuses[i])){
                            completedCount++;
                        }
                    }

                    countTextView.setText(String.valueOf(completedCount));

                    // SimpleAdapter binds the four map keys to the four text views in the same
                    // order. The getView override then sets the remaining widgets of each row from
                    // the arrays at the same position.
                    taskAdapter = new SimpleAdapter(context, taskItems, R.layout.listview_task, new String[]{"title", "content", "rewardPoint", "progress_target"}, new int[]{R.id.taskList_textView_title, R.id.taskList_textView_content, R.id.taskList_textView_rewardPoint, R.id.taskList_textView_progressTarget}){
                        @Override
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            // super.getView may reuse convertView from another row, so each widget
                            // touched below is set explicitly for this row rather than left in its
                            // previous state.
                            View view = super.getView(position, convertView, parent);

                            // The typeface is loaded from the asset file on every getView call and
                            // applied only to the reward point text.
                            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");

                            TextView rewardPointTextView = (TextView) view.findViewById(R.id.taskList_textView_rewardPoint);
                            rewardPointTextView.setTypeface(typeface);

                            ImageView starImageView = (ImageView) view.findViewById(R.id.taskList_imageView_star);
                            ImageView rewardTypeImageView = (ImageView) view.findViewById(R.id.taskList_imageView_rewardType);

                            Button submitButton = (Button) view.findViewById(R.id.taskList_button_submit);
                            TextView progressTargetTextView = (TextView) view.findViewById(R.id.taskList_textView_progressTarget);

                            // task title
                            TextView titleTextView = (TextView) view.findViewById(R.id.taskList_textView_title);
                            // The title view was filled from taskNames[position], so an empty task
                            // name hides the view instead of leaving a blank line.
                            if("".equals(titleTextView.getText().toString())){
                                titleTextView.setVisibility(View.GONE);
                            } else {
                                titleTextView.setVisibility(View.VISIBLE);
                            }

                            // Status "0" dims the star (alpha 100 of 255), shows the progress text
                            // and hides the submit button. Status "1" shows the star at full
                            // alpha, shows the button and hides the progress.
                            if("0".equals(taskStatuses[position])){
                                starImageView.setAlpha(100);
                                submitButton.setVisibility(View.GONE);
                                progressTargetTextView.setVisibility(View.VISIBLE);
                            }
                            if("1".equals(taskStatuses[position])){
                                starImageView.setAlpha(255);
                                submitButton.setVisibility(View.VISIBLE);
                                progressTargetTextView.setVisibility(View.GONE);
                            }

                            // Both views are made visible first, so that on a reused row only the
                            // default branch below hides them.
                            rewardPointTextView.setVisibility(View.VISIBLE);
                            rewardTypeImageView.setVisibility(View.VISIBLE);

                            // Reward type "1", "2" or "3" picks one of three coin drawables. Any
                            // other value, including "", hides both the icon and the point text.
                            switch(rewardTypes[position]) {
                                case "1":
                                    rewardTypeImageView.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_rocket));
                                    break;
                                case "2":
                                    rewardTypeImageView.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                                    break;
                                case "3":
                                    rewardTypeImageView.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                                    break;
                                default:
                                    rewardPointTextView.setVisibility(View.INVISIBLE);
                                    rewardTypeImageView.setVisibility(View.INVISIBLE);
                            }

                            // A new listener is attached on every getView so that it captures this
                            // row's position. The click reads the cache fresh and sends it
                            // together with memberIds[position].
                            submitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
                                @Override
                                public void onThrottledClick(View view) {
                                    String cache = AppUtils.readCache(TaskActivity.this);
                                    String memberId = memberIds[position];
                                    String[] params = {cache, memberId};
                                    new SubmitTaskTask (TaskActivity.this).execute(params);
                                }
                            });

                            return view;
                        }
                    };

                    taskListView.setAdapter(taskAdapter);

                }
            } else if ("false".equals(status)) {

                //Log API error
                String phone_model = Build.MODEL;
                // The request details are read from the static fields ApiClient keeps, stored with
                // the device model and the local time in yyyy/MM/dd HH:mm:ss format. A row is
                // inserted for every "false" status, before the error code is checked.
                String phone_os = ApiClient.clientOs;
                String message_url = ApiClient.lastErrorUrl;
                String message_method = ApiClient.lastErrorMethod;
                String message_header = ApiClient.lastErrorHeaders;
                String message_body = ApiClient.lastErrorBody;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String date = sdf.format(new Date());
                new ApiErrorLogDao(TaskActivity.this).insert(phone_model, phone_os, message_url, message_method, message_header, message_body, date);

                // This code ends the session. The cache is cleared, and cancelling the dialog or
                // pressing its button opens LoginActivity once and finishes this screen.
                if("710101".equals(errorCode)) {
                    // This dialog uses the alertDialog style, and both its cancel listener and its
                    // login button open LoginActivity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.create().show();
                    // show() does not block, so the cache is deleted while the dialog is still on
                    // screen, before the user responds.
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errorCode) == true){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    // Cancellable Dialog
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    builder.create().show();
                    AppUtils.deleteCache(TaskActivity.this);
                } else {
                    // Any other error code only shows the server's message; the screen stays open
                    // and the cache is kept.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    builder.create().show();
                }
            } else {
                // A null or unknown status shows the generic message and writes no log entry.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));
                builder.create().show();
            }
        }
    }

    /**
     * Claims one task's reward. On success it sets taskClaimed and reloads the list.
     */
    @SuppressLint("StaticFieldLeak")
    private class SubmitTaskTask extends AsyncTask {

        private final Context context;
        String status = "", errorId = "", errorCode = "", errorMessage = "", data = "";


        SubmitTaskTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Unlike LoadTasksTask, both the request and the JSON parsing run here off the main
            // thread; parseResponse writes only this task's own fields, which showResult reads
            // afterward.
            return parseResponse ((String[])params);
        }

        @Override
        protected void onPostExecute(Object status) {
            showResult ((String)status);
        }

        /**
         * params is {cache, memberId} as built in the row click listener. A response such as
         * {"status":"false","err_code":"X","err_msg":"M"} sets status, errorCode and errorMessage.
         * Any exception sets status to null.
         */
        protected String parseResponse(String... params){
            String result = ApiClient.claimTaskReward(params);
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.isNull("status")) {
                    status = jsonObject.getString("status");
                }
                if (!jsonObject.isNull("err_id")) {
                    errorId = jsonObject.getString("err_id");
                }
                if (!jsonObject.isNull("err_code")) {
                    errorCode = jsonObject.getString("err_code");
                }
                if (!jsonObject.isNull("err_msg")) {
                    errorMessage = jsonObject.getString("err_msg");
                }
                if (!jsonObject.isNull("data")) {
                    data = jsonObject.getString("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = null;
            }
            return status;
        }

        protected void showResult(String status){
            super.onPostExecute(status);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On success the toast is shown, the flag is set, and a new LoadTasksTask shows its
            // own progress dialog and redraws the list with updated statuses.
            if ("true".equals(status)) {
                Toast.makeText(context, getResources().getString(R.string.task_get_success), Toast.LENGTH_SHORT).show();
                //reload task data
                taskClaimed = true;
                // The cache is read again here rather than reused from onCreate.
                String cache = AppUtils.readCache(TaskActivity.this);
                String[] params = {cache};
                new LoadTasksTask(TaskActivity.this).execute(params);
            } else if ("false".equals(status)) {

                //Log API error
                String phone_model = Build.MODEL;
                // Same logging and error-code branches as in LoadTasksTask.showTasks.
                String phone_os = ApiClient.clientOs;
                String message_url = ApiClient.lastErrorUrl;
                String message_method = ApiClient.lastErrorMethod;
                String message_header = ApiClient.lastErrorHeaders;
                String message_body = ApiClient.lastErrorBody;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String date = sdf.format(new Date());
                new ApiErrorLogDao(TaskActivity.this).insert(phone_model, phone_os, message_url, message_method, message_header, message_body, date);

                if("710101".equals(errorCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.create().show();
                    // As above, the cache is deleted as soon as the dialog is shown.
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errorCode) == true){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    // Cancellable Dialog
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    builder.create().show();
                    // The cache is deleted immediately; the logout waits for the dialog to be
                    // cancelled.
                    AppUtils.deleteCache(TaskActivity.this);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errorMessage);
                    builder.create().show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));
                builder.create().show();
            }
        }
    }

    /**
     * The MobclickAgent resume and pause reports are made in pairs, one for each lifecycle
     * callback of this activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
