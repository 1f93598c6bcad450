/*
 * Lists bonus and promotion activities fetched from the server and opens the chosen one in
 * BonusContentActivity. onCreate starts a BonusLoadTask, whose background step calls
 * ApiClient.fetchNewsDetail with the parameter "activity". onPostExecute parses the returned JSON
 * into the parallel arrays held by the activity, and showResult turns them into bonusList, which
 * both the SimpleAdapter and the item-click handler read by position. A push extra can make
 * showResult open one item automatically once the list is shown. A RESULT_OK coming back from the
 * content screen is forwarded to this activity's caller before it closes.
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
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BonusActivity extends AppCompatActivity {

    private ListView listView;
    private SimpleAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView closeView;
    /**
     * Rows backing the adapter, one map per item with keys id, title, image, link, description,
     * start_at and view_count. A successful load replaces the whole list, and the adapter is
     * rebuilt from the new one at the same time.
     */
    private ArrayList<HashMap<String, String>> bonusList = new ArrayList<HashMap<String, String>>();
    private ProgressDialog progressDialog;

    /**
     * Parallel arrays filled by loadBonuses, where index i of every array describes the same item.
     * showResult walks them using ids.length as the count.
     */
    String[] ids = new String[] {};
    String[] titles = new String[] {};
    String[] imageUrls = new String[] {};
    String[] links = new String[] {};
    String[] descriptions = new String[] {};
    String[] startTimes = new String[] {};
    String[] viewCounts = new String[] {};
    String status = "";

    /**
     * Shared by manual clicks and the push-triggered launch, so onActivityResult handles both the
     * same way.
     */
    int requestCode = 4000;
    /**
     * Taken from the launching intent. When pushIdentifier is "promotion" in any letter case and
     * pushId is non-empty, the matching item is opened automatically after the list loads.
     */
    String pushId = "";
    String pushIdentifier = "";
    /**
     * Title and link of the item whose id equals pushId, captured during parsing. They stay empty
     * if no item matches, and the automatic launch still happens with those empty values.
     */
    String promotionTitle = "";
    String promotionLink = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus);

        // Extras are read only when the launch intent carries any, so a normal launch keeps both
        // push fields as "".
        if(getIntent().getExtras()!=null) {
            pushId = getIntent().getStringExtra("push_id");
            pushIdentifier = getIntent().getStringExtra("push_identifier");
        }

        closeView = (TextView) findViewById(R.id.bonus_textView_close);
        listView = (ListView) findViewById(R.id.bonus_listView);

        // call info loading method
        String[] params = {"activity"};
        // Every refresh reuses the same one-element params array.
        new BonusLoadTask(BonusActivity.this).execute(params);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.bonus_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, and the task's ProgressDialog covers the
                // reload instead.
                refreshLayout.setRefreshing(false);
                new BonusLoadTask(BonusActivity.this).execute(params);
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // position indexes bonusList directly, which lines up with the adapter rows
                // because the adapter was built from this same list.
                bundle.putString("id", bonusList.get(position).get("id"));
                bundle.putString("title", bonusList.get(position).get("title"));
                bundle.putString("link", bonusList.get(position).get("link"));
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(BonusActivity.this, BonusContentActivity.class);
                // Started for a result so that a bet or register choice made on the content page
                // comes back through onActivityResult.
                startActivityForResult(intent, requestCode);
            }
        });
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        // Only a RESULT_OK reply to requestCode is forwarded. The received Intent, carrying its
        // "return" extra, is passed on as this activity's result and the screen closes, so the
        // caller gets the choice directly.
        if (resCode == RESULT_OK && reqCode == requestCode) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so the Umeng analytics SDK can time the session on
        // this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Loads the list and keeps the parsed response fields on the task instance. A new instance is
     * created for every load because an AsyncTask can be executed only once.
     */
    @SuppressLint("StaticFieldLeak")
    private class BonusLoadTask extends AsyncTask<String, Void, String> {

        private final Context context;
        String status = "";
        String errorId = "";
        String errorCode = "";
        String errorMessage = "";
        String data = "";
        JSONArray activityArray = null;
        String serverNowTime = "";

        BonusLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // ** Show ProgressDialog
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String[] params) {
            // Returns the raw response text; parsing happens later, in onPostExecute on the main
            // thread.
            return ApiClient.fetchNewsDetail(params);
        }

        /**
         * Returns the status string exactly as the server sent it. It returns null when the text
         * is not valid JSON, when an item lacks a required key, or when any other exception
         * occurs, and a null sends showResult to the generic API error dialog.
         */
        protected String loadBonuses(String jsonString) {
            String result = null;

            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                if(!jsonObject.isNull("status")) status = jsonObject.getString("status");
                if(!jsonObject.isNull("err_id")) errorId = jsonObject.getString("err_id");
                if(!jsonObject.isNull("err_code")) errorCode = jsonObject.getString("err_code");
                if(!jsonObject.isNull("err_msg")) errorMessage = jsonObject.getString("err_msg");

                // The arrays are reallocated only when a data object is present; otherwise they
                // keep the contents of the previous load.
                if(!jsonObject.isNull("data")) {
                    data = jsonObject.getString("data");
                    JSONObject dataObject = new JSONObject(data);
                    // getString followed by a new JSONArray accepts the value whether it arrives
                    // as a nested array or as JSON-encoded text.
                    if(!dataObject.isNull("activity")) activityArray = new JSONArray(dataObject.getString("activity"));
                    if(!dataObject.isNull("server_now_time")) serverNowTime = dataObject.getString("server_now_time");

                    // With no activity array the length stays 0, so every array becomes empty and
                    // showResult builds an empty list.
                    int arrayLength = 0;
                    if(activityArray!=null) arrayLength = activityArray.length();
                    ids = new String[arrayLength];
                    titles = new String[arrayLength];
                    imageUrls = new String[arrayLength];
                    links = new String[arrayLength];
                    descriptions = new String[arrayLength];
                    startTimes = new String[arrayLength];
                    viewCounts = new String[arrayLength];

                    for (int i = 0; i < arrayLength; i++) {
                        // Every item must carry all seven keys. A missing key throws
                        // JSONException, which is caught below and turns the whole result into
                        // null.
                        ids[i] = activityArray.getJSONObject(i).getString("id");
                        titles[i] = activityArray.getJSONObject(i).getString("title");
                        imageUrls[i] = activityArray.getJSONObject(i).getString("image");
                        links[i] = activityArray.getJSONObject(i).getString("link");
                        descriptions[i] = activityArray.getJSONObject(i).getString("description");
                        startTimes[i] = activityArray.getJSONObject(i).getString("start_at");
                        viewCounts[i] = activityArray.getJSONObject(i).getString("view_count");

                        // If several items share the pushed id, the last one wins.
                        if(pushId.equals(ids[i])) {
                            promotionLink = links[i];
                            promotionTitle = titles[i];
                        }
                    }
                }

                // result is set only after parsing completes, so a parse that fails partway never
                // reports a status.
                result = status;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // loadBonuses runs here on the main thread, not in doInBackground, so the arrays are
            // written on the same thread that reads them in showResult.
            showResult(loadBonuses(result));
        }

        protected void showResult(String result) {
            super.onPostExecute(result);

            // ** Dismiss ProgressDialog
            if (progressDialog.isShowing()) progressDialog.dismiss();

            // ** Call UI
            if ("true".equals(result)) {

                // One Calendar is reused for every row, with only its time reset per item. The
                // locale argument does not change the time zone, so dates follow the device's
                // default zone.
                Calendar startCalendar = Calendar.getInstance(Locale.CHINA);
                bonusList = new ArrayList<HashMap<String, String>>();
                int listSize = ids.length;

                for (int i = 0; i < listSize; i++) {
                    HashMap<String, String> bonusItem = new HashMap<String, String>();
                    bonusItem.put("id",ids[i]);
                    bonusItem.put("title",titles[i]);
                    bonusItem.put("image",imageUrls[i]);
                    bonusItem.put("link",links[i]);
                    bonusItem.put("description",descriptions[i]);
                    // android.text.format.DateFormat.format(String format, Calendar calendar)
                    startCalendar.setTimeInMillis(Long.parseLong(startTimes[i])*1000);
                    bonusItem.put("start_at", DateFormat.format("yyyy-MM-dd", startCalendar).toString());
                    bonusItem.put("view_count",viewCounts[i]);
                    bonusList.add(bonusItem);
                }

                // ** 取得自訂清單佈局
                adapter = new SimpleAdapter(
                        BonusActivity.this,  // Context
                        bonusList,  // Data
                        R.layout.listview_bonus,  // List item's layout
                        new String[] {"title","description"},  // Map's field
                        new int[] {R.id.bonus_textView_title, R.id.bonus_textView_content}
                ) {
                    // SimpleAdapter binds title and description, and this override then loads the
                    // banner itself, because "image" is not in the from/to mapping.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent){
                        // call super to use default initialize
                        View view = super.getView(position, convertView, parent);

                        ImageView bannerImage = (ImageView) view.findViewById(R.id.bonus_imageView_banner);
                        String bannerUrl = "";
                        Context context = parent.getContext();

                        // adapt image
                        if(bonusList.get(position).get("image") != null) {
                            bannerUrl = bonusList.get(position).get("image");
                        }

                        // Picasso loads the URL asynchronously into the row's ImageView and shows
                        // the default banner drawable if loading fails. Rows without an image URL
                        // make no request.
                        if(!"".equals(bannerUrl)) {
                            com.squareup.picasso.Picasso.with(context).load(bannerUrl)
                                    .error(getResources().getDrawable(R.drawable.symbols_images_bannerdefault))
                                    .into(bannerImage);
                        }
                        return view;
                    }
                };

                listView.setAdapter(adapter);

                // Opens the pushed promotion once, after the list is shown. Clearing pushId
                // afterwards stops later refreshes from opening it again.
                if(!"".equals(pushId) && "promotion".equals(pushIdentifier.toLowerCase())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", pushId);
                    bundle.putString("title", promotionTitle);
                    bundle.putString("link", promotionLink);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(BonusActivity.this, BonusContentActivity.class);
                    startActivityForResult(intent, requestCode);
                    pushId = "";
                }

            } else if("false".equals(result)) {

                // On a server-reported failure, the details of the last failed request kept by
                // ApiClient are logged along with the device model and a local timestamp in
                // yyyy/MM/dd HH:mm:ss form.
                String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                new ApiErrorLogDao(BonusActivity.this);
                ApiErrorLogDao.insert(
                        Build.MODEL,
                        ApiClient.clientOs,
                        ApiClient.lastErrorUrl,
                        ApiClient.lastErrorMethod,
                        ApiClient.lastErrorHeaders,
                        ApiClient.lastErrorBody,
                        timeStamp
                );

                // ** Call UI
                if("710101".equals(errorCode)) {
                    // For error code "710101", cancelling the dialog and pressing its login button
                    // both open LoginActivity and close this screen. The cache is cleared right
                    // after the dialog is shown.
                    AlertDialog.Builder errorLogoutBuilder = new AlertDialog.Builder(context, R.style.alertDialog);
                    errorLogoutBuilder.setTitle(getResources().getString(R.string.message_title));
                    errorLogoutBuilder.setMessage(errorMessage);
                    errorLogoutBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    errorLogoutBuilder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    errorLogoutBuilder.create().show();
                    AppUtils.deleteCache(context);
                }
                else if(AppUtils.isAllowedCode(errorCode)) {
                    // For codes accepted by AppUtils.isAllowedCode, the server message is shown
                    // and AppUtils.logout runs whenever the dialog is dismissed, by any means.
                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context, R.style.alertDialog);
                    errorBuilder.setTitle(getResources().getString(R.string.message_title));
                    errorBuilder.setMessage(errorMessage);
                    errorBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    errorBuilder.create().show();
                    AppUtils.deleteCache(BonusActivity.this);
                }
                else {
                    // Any other failure code shows only the server's err_msg.
                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context, R.style.alertDialog);
                    errorBuilder.setTitle(getResources().getString(R.string.message_title));
                    errorBuilder.setMessage(errorMessage);
                    errorBuilder.create().show();
                }

            } else {
                // Reached when result is null or is a status other than "true" or "false"; a fixed
                // API error text is shown instead of a server message.
                AlertDialog.Builder ajaxBuilder = new AlertDialog.Builder(context, R.style.alertDialog);
                ajaxBuilder.setTitle(getResources().getString(R.string.message_title));
                ajaxBuilder.setMessage(getResources().getString(R.string.api_error_message));
                ajaxBuilder.create().show();
            }
        }

    }

}
