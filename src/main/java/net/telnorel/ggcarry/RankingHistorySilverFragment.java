/*
 * Shows a ranking history list that is reloaded for a week or month period, using the silver
 * layout and view ids. Once the host activity is created, it looks up the week and month buttons,
 * the list and the no-data layout, then starts a RankingHistorySilverTask for the week period with
 * rank type "1" and reward type "2". A button press stores the new period, swaps the button
 * colours and launches a new task with the rank and reward types unchanged. Each task fetches text
 * on a worker thread, then on the UI thread fills the fragment's parallel arrays and builds a
 * SimpleAdapter that reads them by position. The arrays, the list view and the shared
 * progressDialog field carry state between these steps.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple fragment.
 * Activities that contain this fragment must implement the
 * {@link SilverFragmentListener} interface.
 */
public class RankingHistorySilverFragment extends android.support.v4.app.Fragment {

    /**
     * Host activity cast to SilverFragmentListener when attached; cleared again in onDetach().
     */
    private SilverFragmentListener listener;
    /**
     * Assigned in onActivityCreated. It serves as the context for each task and as the root for
     * every findViewById, so views are found anywhere in the activity's window.
     */
    private Activity activity;
    /**
     * A new adapter is assigned after each successful reply that holds at least one entry.
     */
    private SimpleAdapter adapter;
    /**
     * One field for all tasks: onPreExecute stores a new dialog here, and showResult dismisses
     * whatever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Rows for SimpleAdapter, each keyed "label", "range" and "reward_point"; rebuilt as a new
     * list for every displayed reply.
     */
    private ArrayList<HashMap<String, String>> rankHistoryItems = new ArrayList<HashMap<String, String>>();

    /**
     * Week and month buttons choose the period; their background colour shows which one is
     * selected.
     */
    private Button weekButton;
    private Button monthButton;
    private Button todayBetModeButton;
    private Button rankModeButton;

    private ListView rankHistoryListView;

    /**
     * Each reply leaves one of noDataLayout and rankHistoryListView visible and the other
     * invisible.
     */
    private LinearLayout noteLayout;
    private LinearLayout extraLayout;
    private LinearLayout noDataLayout;

    private TextView nameTextView;
    private TextView eventNameTextView;
    private TextView rangeTextView;
    private TextView idTextView;

    /**
     * Period values sent as the second request parameter.
     */
    String weekPeriod = "week";
    String monthPeriod = "month";

    /**
     * Rank and reward types sent as the third and fourth parameters. The defaults here are "1" and
     * "2", and no code in this file switches to the alternate values.
     */
    String defaultRankType = "1";
    String alternateRankType = "2";

    String alternateRewardType = "1";
    String defaultRewardType = "2";

    /**
     * Empty until onActivityCreated sets them, before any request is made.
     */
    String selectedPeriod = "";
    String selectedRankType = "";
    String selectedRewardType = "";

    /**
     * Parallel arrays: position i in each of the nine holds one field of entry i in
     * user_rank_history. They are replaced together in parseResponse, and rows read only ranks,
     * the dates, rewardTypes and rewardPoints.
     */
    String[] raceStartDates = new String[0];
    String[] raceEndDates = new String[0];
    String[] raceNames = new String[0];
    String[] ranks = new String[0];
    String[] games = new String[0];
    String[] currencies = new String[0];
    String[] amounts = new String[0];
    String[] rewardTypes = new String[0];
    String[] rewardPoints = new String[0];



    public RankingHistorySilverFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_ranking_history_silver, container, false);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching throws when the host lacks the listener, so this fragment only works inside an
        // activity that implements it.
        if (context instanceof SilverFragmentListener) {
            listener = (SilverFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment no longer holds the detached activity.
        listener = null;
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface SilverFragmentListener {

    }

    @Override
    public void onActivityCreated(
            @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lookups go through the activity, so the fragment's layout must already be in the
        // activity's view hierarchy here.
        activity = this.getActivity();
        weekButton = (Button) activity.findViewById(R.id.rankingHistory_silver_button_week);
        monthButton = (Button) activity.findViewById(R.id.rankingHistory_silver_button_month);

        rankHistoryListView = (ListView) activity.findViewById(R.id.rankingHistory_silver_listView);

        noDataLayout = (LinearLayout) activity.findViewById(R.id.rankingHistoryList_silver_LLayout_noData);

        // The initial load uses the week period with the default rank and reward types.
        selectedPeriod = weekPeriod;
        selectedRankType = defaultRankType;
        selectedRewardType = defaultRewardType;
        // Parameter order is fixed: the value from AppUtils.readCache for the activity, then
        // period, rank type and reward type, all passed as-is to ApiClient.fetchRankHistory.
        String[] rankHistoryParams = {AppUtils.readCache(activity), selectedPeriod, selectedRankType,  selectedRewardType};
        RankingHistorySilverTask   rankingHistorySilverTask = new RankingHistorySilverTask(activity);
        // AsyncTask allows one execute per instance, which is why each load constructs a new task.
        rankingHistorySilverTask.execute(rankHistoryParams);



        weekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press sends a new request, even if week is already selected; the colour
                // swap happens immediately, not when the reply comes.
                selectedPeriod = weekPeriod;
                weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
                monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
                // The cache value is read again at each press, so the request carries the current
                // value.
                String[] rankHistoryParams = {AppUtils.readCache(activity), selectedPeriod, selectedRankType,  selectedRewardType};
                RankingHistorySilverTask   rankingHistorySilverTask = new RankingHistorySilverTask (activity);
                rankingHistorySilverTask.execute(rankHistoryParams);
            }
        });

        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the week handler, with the colours swapped the other way.
                selectedPeriod = monthPeriod;
                weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
                monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
                String[] rankHistoryParams = {AppUtils.readCache(activity), selectedPeriod, selectedRankType,  selectedRewardType};
                RankingHistorySilverTask   rankingHistorySilverTask = new RankingHistorySilverTask (activity);
                rankingHistorySilverTask.execute(rankHistoryParams);

            }
        });
    }

    /**
     * Inner class so it can write the fragment's arrays and views directly. Only the network call
     * runs off the UI thread; parseResponse fills the arrays and showResult reads them, both on the
     * UI thread, where getView reads the arrays too.
     */
    @SuppressLint("StaticFieldLeak")
    private class RankingHistorySilverTask extends AsyncTask<String, Void, String> {

        //Json Variables
        String status = "", errorId = "", errorCode ="", errorMessage = "";
        /**
         * These remain null unless this task's reply contains them; showResult reads a null
         * rankHistory as meaning no list was parsed.
         */
        JSONObject data = null;
        JSONArray rankHistory = null;

        /**
         * The activity given at construction; it hosts the progress dialog and is used to inflate
         * the list rows.
         */
        private final Context context;
        RankingHistorySilverTask(Context context){
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background call begins; showResult closes it.
            progressDialog = new ProgressDialog(context,R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread; its return value is handed unchanged to onPostExecute.
            return ApiClient.fetchRankHistory(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // showResult runs only after parsing, so status and the arrays already hold this
            // reply. If the reply is null, the JSONObject constructor throws; the catch makes
            // parseResponse return null, and the no-data layout is shown.
            showResult(parseResponse(result));
        }


        protected String parseResponse(String jsonStr) {

            // Runs on the UI thread with the reply text. Any exception below, such as malformed
            // JSON, is caught and the method returns null.

            try {

                // Get Api Response
                JSONObject apiResponse = new JSONObject(jsonStr);

                // A field is copied only when its key exists and is not JSON null; otherwise the
                // empty default remains. getString converts other types to text, so a boolean true
                // is read as "true".
                if (!apiResponse.isNull("status"))  { status = apiResponse.getString("status"); }
                if (!apiResponse.isNull("err_id"))  { errorId = apiResponse.getString("err_id"); }
                if (!apiResponse.isNull("err_code"))  {errorCode = apiResponse.getString("err_code"); }
                if (!apiResponse.isNull("err_msg"))  {errorMessage = apiResponse.getString("err_msg"); }

                // data and user_rank_history are read as strings and parsed again, so either
                // nested JSON or JSON text is accepted. When either is null, the arrays keep their
                // previous contents and showResult shows the no-data layout.
                if (!apiResponse.isNull("data")) {

                    data = new JSONObject(apiResponse.getString("data"));
                    if (!data.isNull("user_rank_history")) {

                        rankHistory = new JSONArray(data.getString("user_rank_history"));

                        // The nine arrays are resized together to keep indexes aligned; a list
                        // with no elements gives length 0.
                        int length = rankHistory.length();
                        raceStartDates = new String[length];
                        raceEndDates = new String[length];
                        raceNames = new String[length];
                        ranks = new String[length];
                        games = new String[length];
                        currencies = new String[length];
                        amounts = new String[length];
                        rewardTypes = new String[length];
                        rewardPoints = new String[length];

                        // Absent or null keys become "", so no slot is left null. An element that
                        // is not an object throws in getJSONObject, which makes the whole method
                        // return null.
                        for (int i = 0; i < length; i++) {
                            raceStartDates[i] = rankHistory.getJSONObject(i).isNull("race_start_date") ? "" : rankHistory.getJSONObject(i).getString("race_start_date");
                            raceEndDates[i] = rankHistory.getJSONObject(i).isNull("race_end_date") ? "" : rankHistory.getJSONObject(i).getString("race_end_date");
                            raceNames[i] = rankHistory.getJSONObject(i).isNull("race") ? "" : rankHistory.getJSONObject(i).getString("race");
                            ranks[i] = rankHistory.getJSONObject(i).isNull("rank") ? "" : rankHistory.getJSONObject(i).getString("rank");
                            games[i] = rankHistory.getJSONObject(i).isNull("game") ? "" : rankHistory.getJSONObject(i).getString("game");
                            currencies[i] = rankHistory.getJSONObject(i).isNull("currency") ? "" : rankHistory.getJSONObject(i).getString("currency");
                            amounts[i] = rankHistory.getJSONObject(i).isNull("amount") ? "" : rankHistory.getJSONObject(i).getString("amount");
                            rewardTypes[i] = rankHistory.getJSONObject(i).isNull("reward_type") ? "" : rankHistory.getJSONObject(i).getString("reward_type");
                            rewardPoints[i] = rankHistory.getJSONObject(i).isNull("reward_point") ? "" : rankHistory.getJSONObject(i).getString("reward_point");
                        }
                    }
                }

                // "ok" means only that parsing finished; status still decides what is shown.
                return "ok";

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Invoked from onPostExecute on the UI thread with parseResponse's return value.
         */
        protected void showResult(String result){
            super.onPostExecute(result);

            // The dialog is dismissed before the attachment check, so it closes even for a
            // detached fragment.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }


            // Views are touched only while getActivity() is non-null; otherwise the response is dropped once
            // the dialog is closed.
            if(getActivity() != null) {
                // Any status other than exactly "true", including the empty default left when
                // parsing failed early, and a reply that failed to parse (null result) show the
                // no-data layout.
                if ("true".equals(status) && result != null) {
                    // Example: status "true" with two entries gives length 2. A reply lacking data
                    // or user_rank_history keeps rankHistory null, giving 0.
                    int length = rankHistory == null ? 0 : raceStartDates.length;

                    // A successful response with an empty or no list is shown the same way as a
                    // failure.
                    if (length == 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                        rankHistoryListView.setVisibility(View.INVISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.INVISIBLE);
                        rankHistoryListView.setVisibility(View.VISIBLE);
                        // A fresh list ensures no rows from the previous reply are carried over.
                        rankHistoryItems = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < length; i++) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("label", ranks[i]);
                            // The range text is start + "~" + end: "S" and "E" make "S~E", and two
                            // empty strings make "~".
                            map.put("range", raceStartDates[i] + "~" + raceEndDates[i]);
                            map.put("reward_point", rewardPoints[i]);

                            rankHistoryItems.add(map);
                        }

                        // The three keys map in order to the rank, range and point text views. The
                        // getView override adds icons by reading the arrays at the same row
                        // position.
                        adapter = new SimpleAdapter(
                                context,
                                rankHistoryItems,
                                R.layout.listview_ranking_history,
                                new String[]{"label", "range", "reward_point"},
                                new int[]{
                                        R.id.rankingHistoryList_textView_rank,
                                        R.id.rankingHistoryList_textView_range,
                                        R.id.rankingHistoryList_textView_point
                                }) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // The parent call inflates or recycles the row and fills its text
                                // first; the code below then adjusts icons and visibility.
                                View view = super.getView(position, convertView, parent);

                                // customize your view
                                ImageView iv_rank = (ImageView) view.findViewById(R.id.rankingHistoryList_imageView_rank);
                                ImageView iv_type = (ImageView) view.findViewById(R.id.rankingHistoryList_imageView_type);

                                RelativeLayout rl_point = (RelativeLayout) view.findViewById(R.id.rankingHistoryList_RLayout_point);

                                TextView tv_rank = (TextView) view.findViewById(R.id.rankingHistoryList_textView_rank);

                                // Ranks "1" to "3" show a medal image in place of the rank number.
                                if ("1".equals(ranks[position])) {
                                    iv_rank.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardfirst));
                                    iv_rank.setVisibility(View.VISIBLE);
                                    tv_rank.setVisibility(View.INVISIBLE);
                                } else if ("2".equals(ranks[position])) {
                                    iv_rank.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardsecond));
                                    iv_rank.setVisibility(View.VISIBLE);
                                    tv_rank.setVisibility(View.INVISIBLE);
                                } else if ("3".equals(ranks[position])) {
                                    iv_rank.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardthird));
                                    iv_rank.setVisibility(View.VISIBLE);
                                    tv_rank.setVisibility(View.INVISIBLE);
                                } else {
                                    // A recycled row may still be showing a medal, so any rank
                                    // outside "1" to "3" hides the image and shows the number
                                    // again.
                                    iv_rank.setVisibility(View.INVISIBLE);
                                    tv_rank.setVisibility(View.VISIBLE);
                                }

                                // Reward type picks the coin icon. Any other value, including "",
                                // clears the image a reused row may hold.
                                switch (rewardTypes[position]) {
                                    case "1":
                                        iv_type.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_rocket));
                                        break;
                                    case "2":
                                        iv_type.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                                        break;
                                    case "3":
                                        iv_type.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                                        break;
                                    default:
                                        iv_type.setImageDrawable(null);
                                        break;
                                }

                                // The point area is hidden only for exactly "0"; an empty string
                                // or any other value keeps it visible.
                                if ("0".equals(rewardPoints[position])) {
                                    rl_point.setVisibility(View.INVISIBLE);
                                } else {
                                    rl_point.setVisibility(View.VISIBLE);
                                }

                                return view;
                            }

                        };
                        // Assigning the new adapter makes the list redraw from this reply's rows.
                        rankHistoryListView.setAdapter(adapter);
                    }


                } else {

                    // Reached when status is not "true" or parsing failed.
                    noDataLayout.setVisibility(View.VISIBLE);

                    rankHistoryListView.setVisibility(View.INVISIBLE);

                }
            }
        }
    }

}
