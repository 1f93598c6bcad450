/*
 * Fetches the user's rank history for a chosen period and shows it as a list, or shows a no-data
 * panel and a dialog when the reply can't be used. onActivityCreated finds the views, starts a
 * week request and wires the week and month buttons to repeat the request with the new period.
 * Each request is a RankingHistoryTask: it shows a progress dialog, calls ApiClient off the main
 * thread, then parses the JSON and fills the list on the main thread. The parsed rows live in nine
 * parallel String arrays on the fragment, and the list adapter reads them by row position. The
 * host activity must implement OnFragmentInteractionListener, or attaching throws.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the user's fpk rank history for a week or a month; the week list is requested as soon as
 * onActivityCreated() runs.
 */
public class RankingHistoryFpkFragment extends Fragment {

    /**
     * Period toggles: the selected one gets the clicked colour and the other gets the unclicked
     * colour.
     */
    private Button weekButton;
    private Button monthButton;
    /**
     * noDataLayout is shown in place of the list whenever there are no rows or the request failed.
     */
    private LinearLayout candyHeaderLayout, footerLayout, noDataLayout;
    private ListView historyListView;
    private SimpleAdapter historyAdapter;
    /**
     * Row maps for the SimpleAdapter, rebuilt from scratch on each usable reply.
     */
    private ArrayList<HashMap<String, String>> historyItems = new ArrayList<>();

    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;
    private Activity activity;
    /**
     * Shared by all tasks: onPreExecute stores a new dialog here, and showResult dismisses
     * whichever dialog this holds.
     */
    private ProgressDialog progressDialog;
    private Button fpkButton;
    private Button infoButton;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView maCodeTextView;
    private TextView maCoinTextView;

    /**
     * Period values sent as the second request parameter.
     */
    String weekPeriod = "week", monthPeriod = "month";
    /**
     * Sent as the third and fourth request parameters; onActivityCreated sets both to "1".
     */
    String defaultRankType = "1", alternateRankType = "2", defaultRankCategory = "1", alternateRankCategory = "2";
    /**
     * Current request state, read each time a request is built, so switching the period keeps the
     * type and category.
     */
    String selectedPeriod = "", rankType = "", rankCategory = "";
    /**
     * Parallel arrays with one entry per history row, where index i of each array describes the
     * same race. They start empty, and parseResponse replaces all nine together.
     */
    String[] raceStartDates = new String[]{}, raceEndDates = new String[]{}, races = new String[]{}, ranks = new String[]{}, games = new String[]{}, currencies = new String[]{}, amounts = new String[]{}, rewardTypes = new String[]{}, rewardPoints = new String[]{};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking_history_fpk, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is checked here, so a host without the interface fails at attach time and not
        // later.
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
        // Dropped so the detached fragment keeps no reference to the old activity.
        listener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, so the fragment's inflated layout must already
        // be part of the activity's view tree.
        activity = getActivity();

        weekButton = (Button)activity.findViewById(R.id.rankingHistory_fpk_button_week);
        monthButton = (Button)activity.findViewById(R.id.rankingHistory_fpk_button_month);
        historyListView = (ListView)activity.findViewById(R.id.rankingHistory_fpk_listView);
        noDataLayout = (LinearLayout)activity.findViewById(R.id.rankingHistoryList_fpk_LLayout_noData);

        // The first load always uses the week period with type "1" and category "1".
        selectedPeriod = weekPeriod;
        rankType = defaultRankType;
        rankCategory = defaultRankCategory;
        // Parameters go in a fixed order: the value from AppUtils.readCache, then period, rank
        // type and rank category. ApiClient.fetchRankHistory receives this array as is.
        String[] params = new String[]{AppUtils.readCache(activity), selectedPeriod, rankType, rankCategory};
        new RankingHistoryTask(activity).execute(params);

        weekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply UI changes
                selectedPeriod = weekPeriod;
                weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
                monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));

                // call ranking history
                String[] params = new String[]{AppUtils.readCache(activity), selectedPeriod, rankType, rankCategory};
                // A new task starts on every tap, even when the period did not change.
                new RankingHistoryTask(activity).execute(params);
            }
        });

        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply UI changes
                selectedPeriod = monthPeriod;
                weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
                monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));

                // call ranking history
                String[] params = new String[]{AppUtils.readCache(activity), selectedPeriod, rankType, rankCategory};
                new RankingHistoryTask(activity).execute(params);
            }
        });
    }

    /**
     * Suppresses the lint warning for a non-static AsyncTask, which holds a reference to the
     * fragment until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private class RankingHistoryTask extends AsyncTask<String, Object, String> {
        /**
         * Reply fields belong to each task and start empty, so an earlier reply's status or error
         * code never carries into this one.
         */
        String status = "", errorId = "", errorCode = "", errorMessage = "";
        JSONObject data = null;
        /**
         * Stays null unless the reply contained user_rank_history, and showResult relies on that
         * null to pick the no-data layout.
         */
        JSONArray rankingHistory = null;
        private final Context context;

        /**
         * The context is the activity passed from onActivityCreated and serves the progress
         * dialog, the alerts and the adapter.
         */
        RankingHistoryTask(Context mContext) {
            this.context = mContext;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request starts, so the dialog is already showing
            // while doInBackground waits.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Only the network call runs here, off the main thread. The reply is parsed in
            // onPostExecute, on the main thread where getView reads the arrays.
            return ApiClient.fetchRankHistory(params);

        }

        /**
         * Returns "ok" when the whole reply parsed, or null on any exception, such as malformed
         * JSON or a history element that is not an object. Fields set before the exception keep
         * their values, so status can be "true" even when null is returned.
         */
        protected String parseResponse(String resultString) {


            try {
                JSONObject resultJson = new JSONObject(resultString);

                if (!resultJson.isNull("status")) {
                    status = resultJson.getString("status");
                }
                if (!resultJson.isNull("err_id")) {
                    errorId = resultJson.getString("err_id");
                }
                if (!resultJson.isNull("err_code")) {
                    errorCode = resultJson.getString("err_code");
                }
                if (!resultJson.isNull("err_msg")) {
                    errorMessage = resultJson.getString("err_msg");
                }
                if (!resultJson.isNull("data")) {
                    // getString returns the value as text, so data parses here whether it arrives
                    // as a nested object or as a string that holds JSON. user_rank_history below
                    // is read the same way.
                    data = new JSONObject(resultJson.getString("data"));
                    if (!data.isNull("user_rank_history")) {
                        rankingHistory = new JSONArray(data.getString("user_rank_history"));
                        int length = rankingHistory.length();
                        // All nine arrays are replaced with the same length. When
                        // user_rank_history is absent, the arrays from the previous request are
                        // kept and showResult shows the no-data layout.
                        raceStartDates = new String[length];
                        raceEndDates = new String[length];
                        races = new String[length];
                        ranks = new String[length];
                        games = new String[length];
                        currencies = new String[length];
                        amounts = new String[length];
                        rewardTypes = new String[length];
                        rewardPoints = new String[length];
                        for (int i = 0; i < length; i++) {
                            // isNull is true both for a missing key and for JSON null, and either
                            // case is stored as "". getString turns numbers into text, so a
                            // numeric rank 2 becomes "2" and matches the string checks in getView.
                            raceStartDates[i] = rankingHistory.getJSONObject(i).isNull("race_start_date") ? "" : rankingHistory.getJSONObject(i).getString("race_start_date");
                            raceEndDates[i] = rankingHistory.getJSONObject(i).isNull("race_end_date") ? "" : rankingHistory.getJSONObject(i).getString("race_end_date");
                            races[i] = rankingHistory.getJSONObject(i).isNull("race") ? "" : rankingHistory.getJSONObject(i).getString("race");
                            ranks[i] = rankingHistory.getJSONObject(i).isNull("rank") ? "" : rankingHistory.getJSONObject(i).getString("rank");
                            games[i] = rankingHistory.getJSONObject(i).isNull("game") ? "" : rankingHistory.getJSONObject(i).getString("game");
                            currencies[i] = rankingHistory.getJSONObject(i).isNull("currency") ? "" : rankingHistory.getJSONObject(i).getString("currency");
                            amounts[i] = rankingHistory.getJSONObject(i).isNull("amount") ? "" : rankingHistory.getJSONObject(i).getString("amount");
                            rewardTypes[i] = rankingHistory.getJSONObject(i).isNull("reward_type") ? "" : rankingHistory.getJSONObject(i).getString("reward_type");
                            rewardPoints[i] = rankingHistory.getJSONObject(i).isNull("reward_point") ? "" : rankingHistory.getJSONObject(i).getString("reward_point");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Parsing runs here, on the main thread, so the arrays never change while getView is
            // reading them.
            showResult(parseResponse(result));
        }

        protected void showResult(String result) {
            super.onPostExecute(result);

            // Dismissed before the detached check, so the dialog is closed even when the result is
            // then dropped.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // A detached fragment has no resources or views to update, so the result is ignored.
            if (getActivity() == null)
                return;

            // Only an exact "true" from a reply that parsed fills the list. Anything else,
            // including "" or a null result after a failed parse, shows the no-data layout.
            if ("true".equals(status) && result != null) {

                // When the reply had no user_rank_history, the arrays may still hold an earlier
                // request's rows, so their length is ignored and the count is 0. For example,
                // three history entries give length 3 and three list rows.
                int length = rankingHistory == null ? 0 : raceStartDates.length;

                if (length == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    historyListView.setVisibility(View.INVISIBLE);
                } else {
                    noDataLayout.setVisibility(View.INVISIBLE);
                    historyListView.setVisibility(View.VISIBLE);

                    // A new list each time, so rows from an earlier period are not appended to.
                    historyItems = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        HashMap item = new HashMap();
                        item.put("label", ranks[i]);
                        // Start and end dates are joined with a tilde: "S" and "E" give "S~E".
                        item.put("range", raceStartDates[i] + "~" + raceEndDates[i]);
                        item.put("reward_point", rewardPoints[i]);
                        historyItems.add(item);
                    }

                    // Each key fills the text view at the same index: label goes to the rank text,
                    // range to the range text, reward_point to the point text.
                    historyAdapter = new SimpleAdapter(context,
                            historyItems,
                            R.layout.listview_ranking_history,
                            new String[]{"label", "range", "reward_point"},
                            new int[]{R.id.rankingHistoryList_textView_rank, R.id.rankingHistoryList_textView_range, R.id.rankingHistoryList_textView_point })
                    {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {

                            // The base adapter binds the three texts and may hand back a reused
                            // row, so every image and visibility below is set again on each call.
                            View view = super.getView(position, convertView, parent);

                            ImageView rankImage = (ImageView) view.findViewById(R.id.rankingHistoryList_imageView_rank);
                            ImageView typeImage = (ImageView) view.findViewById(R.id.rankingHistoryList_imageView_type);
                            RelativeLayout pointLayout = (RelativeLayout) view.findViewById(R.id.rankingHistoryList_RLayout_point);
                            TextView rankTextView = (TextView) view.findViewById(R.id.rankingHistoryList_textView_rank);

                            // Ranks "1" to "3" replace the number with a medal image. For example,
                            // "2" shows the second-place drawable and hides the rank text.
                            if ("1".equals(ranks[position])) {
                                rankImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardfirst));
                                rankImage.setVisibility(View.VISIBLE);
                                rankTextView.setVisibility(View.INVISIBLE);
                            } else if ("2".equals(ranks[position])) {
                                rankImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardsecond));
                                rankImage.setVisibility(View.VISIBLE);
                                rankTextView.setVisibility(View.INVISIBLE);
                            } else if ("3".equals(ranks[position])) {
                                rankImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardthird));
                                rankImage.setVisibility(View.VISIBLE);
                                rankTextView.setVisibility(View.INVISIBLE);
                            } else {
                                // A reused row may still carry a medal, so any other rank shows the text again.
                                rankImage.setVisibility(View.INVISIBLE);
                                rankTextView.setVisibility(View.VISIBLE);
                            }

                            // Switching on a String is safe here because parsing never leaves
                            // null. Unknown reward types clear the image a reused row may hold.
                            switch (rewardTypes[position]) {
                                case "1":
                                    typeImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_rocket));
                                    break;
                                case "2":
                                    typeImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                                    break;
                                case "3":
                                    typeImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                                    break;
                                default:
                                    typeImage.setImageDrawable(null);
                                    break;
                            }

                            // Only an exact "0" hides the points; "" or any other value keeps them
                            // visible.
                            if ("0".equals(rewardPoints[position])) {
                                pointLayout.setVisibility(View.INVISIBLE);
                            } else {
                                pointLayout.setVisibility(View.VISIBLE);
                            }

                            return view;
                        }
                    };

                    // A fresh adapter replaces the old one, so the list draws only the new rows.
                    historyListView.setAdapter(historyAdapter);

                }

            } else {
                // Reached for any status other than "true", or for a "true" reply that failed to
                // parse.
                noDataLayout.setVisibility(View.VISIBLE);
                historyListView.setVisibility(View.INVISIBLE);

                // Only a "false" status is logged. The log holds the device model, the client OS
                // and the URL, method, headers and body that ApiClient kept from its last error.
                if ("false".equals(status)) {
                    // Time stamp in the device's default time zone.
                    String currentDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                    new ApiErrorLogDao(activity);
                    ApiErrorLogDao.insert(
                            Build.MODEL,
                            ApiClient.clientOs,
                            ApiClient.lastErrorUrl,
                            ApiClient.lastErrorMethod,
                            ApiClient.lastErrorHeaders,
                            ApiClient.lastErrorBody,
                            currentDateTime
                    );

                    // Code 710101 shows the server's message and sends the user to LoginActivity
                    // once the dialog closes, whichever way it is closed.
                    if ("710101".equals(errorCode)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(errorMessage);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                activity.startActivity(intent);
                                // Finishing the activity keeps it off the back stack behind the
                                // login screen.
                                activity.finish();
                            }
                        });
                        dialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button dismisses the dialog, and the dismiss listener opens LoginActivity.
                            }
                        });
                        dialog.create().show();
                        // The cache is deleted right after the dialog is shown, before the user
                        // closes it.
                        AppUtils.deleteCache(context);
                    } else if(!AppUtils.isAllowedCode(errorCode)){
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                        dialog.setTitle(getResources().getString(R.string.message_title));
                        dialog.setMessage(errorMessage);
                        dialog.create().show();
                    }
                } else {
                    // Any status other than "true" or "false", or a "true" reply that failed to
                    // parse, shows the generic API error text, and nothing is logged.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(getResources().getString(R.string.api_error_message));
                    dialog.create().show();
                }
            }

        }

    }

    /**
     * Declares no methods; onAttach only requires that the host implements it.
     */
    public interface OnFragmentInteractionListener {
    }

}
