/*
 * Lets the user pick one of four sort orders and any subset of game types, then returns them to
 * the caller as an activity result. onCreate reads the caller's extras and starts FilterLoadTask,
 * which fetches the game-type list through ApiClient on a background thread. The task fills the
 * shared gameTypes and selectedTypes arrays and, on success, binds one switch per type. The order
 * choice and the submitted type list are both kept in the "first_filter" preferences, so the next
 * visit restores them. API failures are logged through ApiErrorLogDao and shown in dialogs, and
 * some of those dialogs send the user to login or log out.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BetFilterActivity extends AppCompatActivity {
    private static BetFilterActivity instance = new BetFilterActivity();
    private Activity activity;
    private ImageView backImageView;
    private LinearLayout filterLayout;
    private Button submitButton;
    private Button endTimeButton;
    private Button totalGoldButton;
    private Button totalSilverButton;
    private Button waitPayoutButton;
    private ListView typeListView;
    private SimpleAdapter typeAdapter;
    private ArrayList<HashMap<String, String>> typeItems = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * gameTypes holds every type from the server. selectedTypes has the same length and holds the
     * type name at an index while that type is chosen, or an empty string when it is not.
     */
    String[] gameTypes = new String[0];
    /**
     * The order codes "1" to "4" match the cases in highlightButton and the ints 1 to 4 stored
     * under isFirstIn_filterint.
     */
    String endTimeOrder = "1";
    String totalGoldOrder = "2";
    String totalSilverOrder = "3";
    String waitPayoutOrder = "4";
    /**
     * The value returned as order_type when the user submits.
     */
    String selectedOrder = "1";
    /**
     * Built by the submit handler as a comma-terminated list, such as "A,C,".
     */
    String selectedGameTypes = "";
    String[] selectedTypes = new String[0];
    String searchString = "";
    String gameType = "";
    String orderType = "";

    /**
     * The "first_filter" file keeps two keys: isFirstIn_filterint for the sort order and
     * isFirstIn_filter for the comma-joined game types.
     */
    SharedPreferences prefs;
    String savedFilter;
    Integer savedFilterInt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bet_filter);

        backImageView = (ImageView) findViewById(R.id.bet_imageView_back);
        submitButton = (Button) findViewById(R.id.bet_button_submit);
        typeListView = (ListView) findViewById(R.id.bet_listview_type);
        endTimeButton = (Button) findViewById(R.id.bet_button_endTime);
        totalGoldButton = (Button) findViewById(R.id.bet_button_totalGold);
        totalSilverButton = (Button) findViewById(R.id.bet_button_totalSilver);
        waitPayoutButton = (Button) findViewById(R.id.bet_button_waitPayout);

        // Copies the caller's search text, game type and order when the intent has extras.
        if (getIntent().getExtras() != null) {
            searchString = getIntent().getExtras().getString("result_search_str");
            gameType = getIntent().getExtras().getString("result_game_type");
            orderType = getIntent().getExtras().getString("result_order_type");
        }

        // execute runs onPreExecute at once, so the loading dialog appears now. The result is
        // delivered on the main thread only after onCreate returns, so the listeners and order
        // buttons below are already set up by then.
        new BetFilterActivity.FilterLoadTask(this).execute();

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setupFilter ();
        highlightButton(selectedOrder);
    }

    /**
     * Restores the saved sort order, then wires each order button to update, repaint and persist
     * the choice.
     */
    private void setupFilter () {

        //第一次进入：endTimeOrder
        prefs = getSharedPreferences("first_filter", 0);

        // Yields 0 when nothing was saved yet. 0, 1 or any value outside 2 to 4 falls through to
        // endTimeOrder, while a saved 3, for example, selects totalSilverOrder "3".
        savedFilterInt = prefs.getInt("isFirstIn_filterint", 0);

        if (savedFilterInt == 4) {
            selectedOrder = waitPayoutOrder;
            highlightButton (selectedOrder);
        } else if (savedFilterInt == 2) {
            selectedOrder = totalGoldOrder;
            highlightButton (selectedOrder);
        } else if (savedFilterInt == 3) {
            selectedOrder = totalSilverOrder;
            highlightButton (selectedOrder);
        } else {
            selectedOrder = endTimeOrder;
            highlightButton (selectedOrder);
        }


        // Each of the four listeners below does the same three things with its own code: set
        // selectedOrder, repaint the buttons, and store the matching int with apply, which writes
        // asynchronously.
        endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                selectedOrder = endTimeOrder;
                highlightButton (selectedOrder);
                SharedPreferences.Editor editor = prefs.edit();//获取编辑器
                editor.putInt("isFirstIn_filterint", 1);
                editor.apply();
            }
        });

        totalGoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                selectedOrder = totalGoldOrder;
                highlightButton (selectedOrder);
                SharedPreferences.Editor editor = prefs.edit();//获取编辑器
                editor.putInt("isFirstIn_filterint", 2);
                editor.apply();
            }
        });

        totalSilverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                selectedOrder = totalSilverOrder;
                highlightButton (selectedOrder);
                SharedPreferences.Editor editor = prefs.edit();//获取编辑器
                editor.putInt("isFirstIn_filterint", 3);
                editor.apply();
                //保存信息isFirstIn入sharepreference，是3
            }
        });

        waitPayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                selectedOrder = waitPayoutOrder;
                highlightButton (selectedOrder);
                SharedPreferences.Editor editor = prefs.edit();//获取编辑器
                editor.putInt("isFirstIn_filterint", 4);
                editor.apply();
            }
        });
    }

    /**
     * Gives the chosen button the checked drawable and white text, and the other three the
     * unchecked drawable and black text. A code outside "1" to "4" leaves every button as it was.
     */
    private void highlightButton (String orderType) {
        switch (orderType) {
            case "1":
                endTimeButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_ckecked));
                endTimeButton.setTextColor(getResources().getColor(R.color.colorWhite));
                totalGoldButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                totalSilverButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                waitPayoutButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                totalGoldButton.setTextColor(getResources().getColor(R.color.colorBlack));
                totalSilverButton.setTextColor(getResources().getColor(R.color.colorBlack));
                waitPayoutButton.setTextColor(getResources().getColor(R.color.colorBlack));
                break;
            case "2":
                totalGoldButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_ckecked));
                totalGoldButton.setTextColor(getResources().getColor(R.color.colorWhite));
                endTimeButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                totalSilverButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                waitPayoutButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                endTimeButton.setTextColor(getResources().getColor(R.color.colorBlack));
                totalSilverButton.setTextColor(getResources().getColor(R.color.colorBlack));
                waitPayoutButton.setTextColor(getResources().getColor(R.color.colorBlack));
                break;
            case "3":
                totalSilverButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_ckecked));
                totalSilverButton.setTextColor(getResources().getColor(R.color.colorWhite));
                endTimeButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                totalGoldButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                waitPayoutButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                endTimeButton.setTextColor(getResources().getColor(R.color.colorBlack));
                totalGoldButton.setTextColor(getResources().getColor(R.color.colorBlack));
                waitPayoutButton.setTextColor(getResources().getColor(R.color.colorBlack));
                break;
            case "4":
                waitPayoutButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_ckecked));
                waitPayoutButton.setTextColor(getResources().getColor(R.color.colorWhite));
                endTimeButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                totalGoldButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                totalSilverButton.setBackground(getResources().getDrawable(R.drawable.button_shape_betfilter_unckecked));
                endTimeButton.setTextColor(getResources().getColor(R.color.colorBlack));
                totalGoldButton.setTextColor(getResources().getColor(R.color.colorBlack));
                totalSilverButton.setTextColor(getResources().getColor(R.color.colorBlack));
                break;
        }
    }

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running no longer shows its result here, so its loading dialog is closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class FilterLoadTask extends AsyncTask<String, String, String> {
        /**
         * Filled from the response on the background thread and read back in showResult on the
         * main thread.
         */
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        String data = "";
        private final Context context;

        FilterLoadTask(Context c) {
            this.context=c;
        }

        @Override
        protected void onPreExecute() {
            // Kept in the activity field so that both showResult and onDestroy can dismiss it.
            progressDialog = new ProgressDialog(this.context, R.style.progressDialog);
            progressDialog.show();
        }

        protected String doInBackground(String... args) {
            // Called with the empty argument array, because the task is started by execute with no
            // arguments.
            String jsonResult = ApiClient.fetchBetTypes(args);
            String result = "";
            try {
                // Each top-level key is copied only when present and non-null. showResult branches
                // on the status field, which is set here before data is parsed. So a failure
                // parsing data still leaves status as the server sent it, and result stays empty.
                JSONObject originalObject = new JSONObject(jsonResult);
                if (!originalObject.isNull("status")) {
                    status = originalObject.getString("status");
                }
                if (!originalObject.isNull("err_id")) {
                    errId = originalObject.getString("err_id");
                }
                if (!originalObject.isNull("err_code")) {
                    errCode = originalObject.getString("err_code");
                }
                if (!originalObject.isNull("err_msg")) {
                    errMsg = originalObject.getString("err_msg");
                }
                if (!originalObject.isNull("data")) {
                    data = originalObject.getString("data");
                }

                // data holds a JSON object. Reading game_type with getString and parsing it again
                // accepts it either as a nested array or as a string holding one.
                JSONObject jsonObject = new JSONObject(data);
                JSONArray gameTypeArray = null;
                if (!jsonObject.isNull("game_type")) {
                    gameTypeArray = new JSONArray(jsonObject.getString("game_type"));
                }
                int gameTypeCount = 0;

                if (gameTypeArray != null) { gameTypeCount = gameTypeArray.length(); }

                // Both arrays get one slot per type, or zero slots when game_type is missing. With
                // three types, both get length 3, and every type starts out selected.
                gameTypes = new String[gameTypeCount];
                selectedTypes = new String[gameTypeCount];

                for (int i = 0; i < gameTypeCount; i++) {
                    gameTypes[i] = gameTypeArray.getString(i);
                    selectedTypes[i] = gameTypeArray.getString(i);
                }
                result = status;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * Runs on the main thread. It closes the dialog, then builds the type list on success or
         * shows an error dialog on failure.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);
            // Stops if the activity is finishing or being recreated. The dialog is then left for
            // onDestroy to close.
            if (isFinishing() || isChangingConfigurations()) return;
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if ("true".equals(status)) {
                // One map per type under the key "type", which the adapter binds to each row's
                // switch text.
                typeItems = new ArrayList<HashMap<String, String>>();
                for (int i = 0, len = gameTypes.length; i < len; i++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("type", gameTypes[i]);
                    typeItems.add(item);
                }

                prefs = getSharedPreferences("first_filter", 0);
                //第一次进入：空
                savedFilter = prefs.getString("isFirstIn_filter", "");
                // For example, "A,B," splits to ["A","B"] because trailing empty strings are
                // dropped. A never-saved empty string splits to [""], which is read below as "no
                // saved choice", so every type stays on.
                final String[] savedTypes = savedFilter.split(",");
                // getView sees only the rows laid out, so the types left out of the saved list are
                // cleared here for every row, as the row check below does for the rows it shows.
                for (int i = 0; i < gameTypes.length; i++) {
                    if (!Arrays.asList(savedTypes).contains(gameTypes[i]) && !Arrays.asList(savedTypes).contains("")) {
                        selectedTypes[i] = "";
                    }
                }

                // Each position gets its own view type, with at least one since the list needs one
                // or more. A recycled convertView is therefore always the earlier view of the same
                // row, still carrying its switch state and listener.
                typeAdapter = new SimpleAdapter(BetFilterActivity.this, typeItems, R.layout.listview_bettype, new String[]{"type"}, new int[]{R.id.betType_switch}) {
                    @Override
                    public int getViewTypeCount() {
                        return Math.max(getCount(), 1);
                    }

                    @Override
                    public int getItemViewType(int position) {
                        return position;
                    }

                    @Override
                    public View getView (final int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        final Switch switchView = (Switch) view.findViewById(R.id.betType_switch);
                        // Runs only when a row is first inflated: it sets the switch from the
                        // saved list and attaches the listener once.
                        if (convertView == null) {
                               if (Arrays.asList(savedTypes).contains(switchView.getText().toString())) {
                                     switchView.setChecked(true);
                                } else {
                                   if (Arrays.asList(savedTypes).contains("")) {
                                     switchView.setChecked(true);
                                   } else {
                                   switchView.setChecked(false);
                                   selectedTypes[position] = "";
                                   }
                               }

                            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged (CompoundButton switchButton, boolean isChecked) {
                                    // Checking stores the switch text in this row's slot.
                                    // Unchecking clears the slot and scans all slots. If none is
                                    // left, the switch is turned back on, the name is restored and
                                    // an alert is shown, so at least one type always stays chosen.
                                    // Turning the switch back on calls this listener again with
                                    // the switch on, which writes the same name.
                                    if (switchView.isChecked()) {
                                        selectedTypes[position] = switchView.getText().toString();
                                    } else {
                                        selectedTypes[position] = "";
                                        boolean isSelectedEmpty = true;
                                        for (int i = 0, len = selectedTypes.length; i < len; i++) {
                                            if (!"".equals(selectedTypes[i])) { isSelectedEmpty = false; }
                                        }

                                        if (isSelectedEmpty) {
                                            switchView.setChecked(true);
                                            selectedTypes[position] = switchView.getText().toString();
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BetFilterActivity.this, R.style.alertDialog);
                                            alertDialogBuilder.setTitle(getResources().getString(R.string.message_title));
                                            alertDialogBuilder.setMessage(getResources().getString(R.string.betFilter_gametype_message));
                                            alertDialogBuilder.create().show();
                                        }
                                    }
                                }
                            });
                        }
                        return view;
                    }
                };
                typeListView.setAdapter(typeAdapter);


                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Appends each non-empty slot with a trailing comma. Slots ["A","","C"]
                        // give "A,C,", in the same form that the split above reads back.
                        for (int i = 0, len = selectedTypes.length; i < len; i++) {
                            if (!"".equals(selectedTypes[i])) {
                                selectedGameTypes += selectedTypes[i] + ",";
                            }
                        }

                        SharedPreferences.Editor editor = prefs.edit();//获取编辑器
                        editor.putString("isFirstIn_filter", selectedGameTypes);
                        editor.apply();

                        // Returns an empty search string, the joined types and the chosen order to
                        // the caller, then closes this screen.
                        Intent intent = new Intent();
                        intent.putExtra("search_str", "");
                        intent.putExtra("game_type", selectedGameTypes);
                        intent.putExtra("order_type", selectedOrder);
                        intent.setClass(BetFilterActivity.this, MainActivity.class);
                        setResult(RESULT_OK, intent);
                        BetFilterActivity.this.finish();
                    }
                });

            } else if ("false".equals(status)) {
                // Stores the device model, client OS, last failing request details from ApiClient
                // and a local timestamp as one error-log entry.
                String timeString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                new ApiErrorLogDao(BetFilterActivity.this);
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, timeString);

                // This code ends the session. Either cancelling the dialog or pressing its button
                // opens the login screen and closes this one.
                if ("710101".equals(errCode)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.message_title));
                    alertDialogBuilder.setMessage(errMsg);
                    alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                    alertDialogBuilder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    alertDialogBuilder.create().show();
                    // The cache is cleared right after the dialog is shown, while it is still on
                    // screen.
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errCode)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.message_title));
                    alertDialogBuilder.setMessage(errMsg);
                    alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    alertDialogBuilder.create().show();
                    AppUtils.deleteCache(BetFilterActivity.this);
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.message_title));
                    alertDialogBuilder.setMessage(errMsg);
                    alertDialogBuilder.create().show();
                }
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.alertDialog);
                alertDialogBuilder.setTitle(getResources().getString(R.string.message_title));
                alertDialogBuilder.setMessage(getResources().getString(R.string.api_error_message));
                alertDialogBuilder.create().show();
            }
        }
    }
}
