/*
 * Shows a week or month leaderboard with the user's own rank, avatar and a countdown to the next
 * refresh. Once the host activity is created, the fragment looks up its views through the
 * activity. It then starts UserInfoTask for the avatar and RankingLoadTask for the weekly ranking,
 * and wires the week, month, history and reward buttons. Each RankingLoadTask fetches in the
 * background, then parses the reply on the main thread into the fragment's shared fields and
 * arrays. From those it rebuilds the list, the user row and the RankingCountDownTimer. Error
 * replies record the last failed API call and show a dialog, one of which opens the login screen.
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
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lint's fragment check is suppressed because the class also declares a constructor that takes an
 * argument.
 */
@SuppressLint("ValidFragment")
public class RankingSilverFragment extends Fragment {

    /**
     * Set in onActivityCreated and used by every listener and task for view lookups, dialogs and
     * starting activities.
     */
    private Activity activity;
    /**
     * Shared by all RankingLoadTask runs: each onPreExecute replaces it with a new dialog, so
     * later dismiss calls reach the dialog of the most recently started load.
     */
    ProgressDialog progressDialog;
    private Button weekButton;
    private Button monthButton;
    private ListView rankListView;
    CircleImageView profileImage;
    private LinearLayout noDataLayout;
    private LinearLayout noLoginLayout;
    private LinearLayout loginLayout;
    private TextView userNoText;
    private TextView userNameText;
    private TextView userScoreText;
    private TextView freshTimeText;

    SimpleAdapter rankingAdapter;
    /**
     * Replaced by a new list on each successful load, with one map per row whose keys rank,
     * account and amount the adapter binds to the row's three text views.
     */
    ArrayList<HashMap<String, String>> rankingList = new ArrayList<>();

    /**
     * Sent as the period parameter of the ranking request; selectedPeriod holds one of these two
     * values, and updateRankingUi compares it with them to color the buttons.
     */
    String weekPeriod = "week";
    String monthPeriod = "month";

    /**
     * Requests are built from typeCode and subType, which onActivityCreated copies into the
     * selected fields; nothing in this class assigns those selected fields afterwards.
     */
    String typeCode = "1";
    String typeCodeAlt = "2";
    String subTypeAlt = "1";
    String subType = "2";
    String selectedPeriod = "";
    String selectedTypeCode = "";
    String selectedSubType = "";
    String startDate = "";
    /**
     * endDate is a yyyy-MM-dd day that drives the refresh countdown; an empty value hides the
     * countdown text.
     */
    String endDate = "";

    /**
     * Parallel arrays indexed by row: entry i of each describes the same ranking row, and getView
     * reads rankRanks by list position to pick the medal icon.
     */
    String[] rankAccounts = {};
    String[] rankAmounts = {};
    String[] rankRanks = {};

    /**
     * The user's own row; onActivityCreated writes these placeholders into the text views before
     * the first load, and userAccount is also the one account left unmasked in the list.
     */
    String userAccount = "-";
    String userAmount = "-";
    String userAvatar = "";
    String userCreateTime = "";
    String userRank = "-";
    String userRankUid = "";

    /**
     * Filled from the ranking reply; an empty username after a successful load switches the user
     * area to the not-logged-in layout.
     */
    String uid = "";
    String username = "";

    /**
     * Kept so that a new load and onDestroy can cancel the running countdown before it writes to
     * freshTimeText again.
     */
    RankingCountDownTimer countDownTimer;

    /**
     * Set on attach and cleared on detach; the interface declares no methods, so attaching only
     * checks that the host implements it.
     */
    private RankingFragmentListener listener;
    /**
     * Passed to the activity's startActivityForResult, so the result from RankingRewardActivity is
     * delivered to the host activity's onActivityResult with this code, not to this fragment.
     */
    int rewardRequestCode = 4000;

    /**
     * The bundle argument is not read, so this builds the same state as the no-argument
     * constructor.
     */
    @SuppressLint("ValidFragment")
    public RankingSilverFragment(Bundle bundle) {
    }

    public RankingSilverFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only inflates the layout; the views are looked up later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ranking_silver, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement RankingFragmentListener throws a
        // RuntimeException, so the fragment cannot be added there.
        if (context instanceof RankingFragmentListener) {
            listener = (RankingFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Must be implemented by activities that contain this fragment.
     */
    public interface RankingFragmentListener {
    }

    /**
     * Views are found with activity.findViewById, which works here because this fragment's layout
     * is already part of the activity's hierarchy by the time this callback runs.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        profileImage = (CircleImageView) activity.findViewById(R.id.ranking_silver_circleImage_profile);
        String token = AppUtils.readCache(activity);
        // The avatar fetch runs beside the ranking load; it writes only its own task fields and
        // profileImage, so the two do not touch each other's state.
        new UserInfoTask(activity).execute(new String[]{ token });

        weekButton = (Button) activity.findViewById(R.id.ranking_silver_button_week);
        monthButton = (Button) activity.findViewById(R.id.ranking_silver_button_month);
        rankListView = (ListView) activity.findViewById(R.id.ranking_silver_listView);
        noDataLayout = (LinearLayout) activity.findViewById(R.id.rankingList_silver_LLayout_noData);
        noLoginLayout = (LinearLayout) activity.findViewById(R.id.ranking_silver_LLayout_noLogin);
        loginLayout = (LinearLayout) activity.findViewById(R.id.ranking_silver_LLayout_login);
        userNoText = (TextView) activity.findViewById(R.id.ranking_silver_textView_userNo);
        userNameText = (TextView) activity.findViewById(R.id.ranking_silver_textView_userName);
        userScoreText = (TextView) activity.findViewById(R.id.ranking_silver_textView_userScore);
        freshTimeText = (TextView) activity.findViewById(R.id.ranking_textView_silver_freshTime);
        Button historyButton = (Button) activity.findViewById(R.id.ranking_silver_button_history);
        Button rewardButton = (Button) activity.findViewById(R.id.ranking_silver_button_reward);

        // Shows the placeholder values until a successful load replaces them.
        userNoText.setText(userRank);
        userNameText.setText(userAccount);
        userScoreText.setText(userAmount);

        // The first load always asks for the weekly ranking; the week button's highlight is set
        // from selectedPeriod once that load succeeds.
        selectedPeriod = weekPeriod;
        selectedTypeCode = typeCode;
        selectedSubType = subType;

        //取得排行榜的数据
        String[] param = { AppUtils.readCache(activity), selectedPeriod, selectedTypeCode, selectedSubType };
        new RankingLoadTask(activity).execute(param);

        // Each tap starts a new load with the freshly read token; the colors change at once and
        // are set again from selectedPeriod when the reply arrives.
        weekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPeriod = weekPeriod;
                weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
                monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
                String token = AppUtils.readCache(activity);
                String[] param = { token, selectedPeriod, selectedTypeCode, selectedSubType };
                new RankingLoadTask(activity).execute(param);
            }
        });

        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPeriod = monthPeriod;
                weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
                monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
                String token = AppUtils.readCache(activity);
                String[] param = { token, selectedPeriod, selectedTypeCode, selectedSubType };
                new RankingLoadTask(activity).execute(param);
            }
        });

        // Opens the history screen as a plain activity start, with no result expected.
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, RankingHistoryActivity.class);
                activity.startActivity(intent);
            }
        });

        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, RankingRewardActivity.class);
                activity.startActivityForResult(intent, rewardRequestCode);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer write to freshTimeText after the fragment is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Loads one ranking page: onPreExecute shows a progress dialog, doInBackground calls
     * ApiClient, and onPostExecute parses the reply and updates the UI. The params are the token,
     * period, type code and sub type, in that order. Status, error and JSON holders are per task,
     * so each run starts them empty, while the parsed ranking values go into the fragment's
     * fields.
     */
    @SuppressLint("StaticFieldLeak")
    private class RankingLoadTask extends AsyncTask {
        private final Context context;
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        JSONObject dataObject = null;
        JSONObject dateObject = null;
        JSONArray rankArray = null;
        JSONObject userRankObject = null;
        RankingLoadTask(Context context) { this.context = context; }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] obj) {
            // execute received one String[], and Java passes an array given to an Object varargs
            // parameter as the array itself, so the same String[] arrives here and the cast
            // succeeds.
            String[] param = (String[]) obj;
            //取得排行榜的数据
            return ApiClient.fetchRankingList(param);
        }

        @Override
        protected void onPostExecute(Object obj) {
            String sResponse = (String) obj;
            // The reply is parsed here, on the main thread where the list rows read the arrays.
            updateRankingUi(parseRankingResponse(sResponse));
        }

        /**
         * Returns "ok" when the whole reply parsed and null when any JSON step threw; status and
         * error fields keep whatever was read before the failure, which updateRankingUi then uses
         * to pick a branch.
         */
        protected String parseRankingResponse(String sResponse) {
            try {
                //解析Json API
                JSONObject jsonObject;
                jsonObject = new JSONObject(sResponse);
                // Each key is read only when present and not null, so an absent key leaves the
                // task's empty-string default in place.
                if (!jsonObject.isNull("status")) { status = jsonObject.getString("status"); }
                if (!jsonObject.isNull("err_id")) { errId = jsonObject.getString("err_id"); }
                if (!jsonObject.isNull("err_code")) { errCode = jsonObject.getString("err_code"); }
                if (!jsonObject.isNull("err_msg")) { errMsg = jsonObject.getString("err_msg"); }
                if (!jsonObject.isNull("data")) {
                    // The value is fetched as a string and parsed again, which works both for a
                    // nested object, whose string form is its JSON text, and for a JSON string.
                    dataObject = new JSONObject(jsonObject.getString("data"));
                    if (!dataObject.isNull("uid")) { uid = dataObject.getString("uid"); }
                    // If the reply omits username, the value from the previous load stays and
                    // still decides the login layout.
                    if (!dataObject.isNull("username")) { username = dataObject.getString("username"); }

                    if (!dataObject.isNull("date")) {
                        dateObject = new JSONObject(dataObject.getString("date"));
                        // A missing start or end date becomes "", and an empty endDate hides the
                        // countdown text.
                        startDate = dateObject.isNull("start_date") ? "" : dateObject.getString("start_date");
                        endDate = dateObject.isNull("end_date") ? "" : dateObject.getString("end_date");
                    }
                    if (!dataObject.isNull("user_rank")) {
                        userRankObject = new JSONObject(dataObject.getString("user_rank"));
                        userAccount = userRankObject.isNull("account") ? "" : userRankObject.getString("account");
                        userAmount = userRankObject.isNull("amount") ? "" : userRankObject.getString("amount");
                        userAvatar = userRankObject.isNull("avatar") ? "" : userRankObject.getString("avatar");
                        userCreateTime = userRankObject.isNull("create_time") ? "" : userRankObject.getString("create_time");
                        userRank = userRankObject.isNull("rank") ? "" : userRankObject.getString("rank");
                        userRankUid = userRankObject.isNull("uid") ? "" : userRankObject.getString("uid");
                    } else {
                        userAccount = username;
                        userAmount = "0";
                        userRank = "-";
                    }

                    // The three arrays are replaced together only when rank_data is present, so
                    // they always have equal length. Without rank_data the previous load's entries
                    // remain, and updateRankingUi shows the no-data layout.
                    if (!dataObject.isNull("rank_data")) {
                        rankArray = new JSONArray(dataObject.getString("rank_data"));
                        int rankCount = rankArray.length();
                        rankAccounts = new String[rankCount];
                        rankAmounts = new String[rankCount];
                        rankRanks = new String[rankCount];

                        for (int i = 0; i < rankCount; i++) {
                            rankAccounts[i] = rankArray.getJSONObject(i).isNull("account") ? "" : rankArray.getJSONObject(i).getString("account");
                            rankAmounts[i] = rankArray.getJSONObject(i).isNull("amount") ? "" : rankArray.getJSONObject(i).getString("amount");
                            rankRanks[i] = rankArray.getJSONObject(i).isNull("rank") ? "" : rankArray.getJSONObject(i).getString("rank");
                            // The dialog is closed once the first row is parsed, so with an empty
                            // rank_data it stays open until updateRankingUi closes it.
                            if(progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                    }
                }
                return "ok";
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the main thread with the parse result; super.onPostExecute is AsyncTask's
         * default, which does nothing.
         */
        protected void updateRankingUi(String response) {
            super.onPostExecute(response);
            // Skip if the fragment is no longer attached
            if(getActivity() == null) { return; }
            // Closing the dialog before branching keeps the progress spinner from sitting over the
            // error dialogs shown below.
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The branch follows status, and whether the response is null (a reply that failed to
            // parse). Any value other than "true" or "false", including "" when status was never
            // read, and a "true" whose reply failed to parse show the generic API error message.
            if ("true".equals(status) && response != null) {

                if ("".equals(endDate)) {
                    freshTimeText.setVisibility(View.INVISIBLE);
                } else {
                    freshTimeText.setVisibility(View.VISIBLE);
                    // Appending midnight and parsing with the full pattern turns the day into the
                    // yyyy-MM-dd HH:mm:ss text that Timestamp.valueOf accepts.
                    String dateTimeEnd = endDate + " 00:00:00";
                    long cutIntervalTime;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String cutTimeStr = null;
                    try {
                        cutTimeStr = dateFormat.format(dateFormat.parse(dateTimeEnd));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Timestamp cutTimestamp = Timestamp.valueOf(cutTimeStr);

                    // The current time is formatted and read back the same way, so both timestamps
                    // use the device time zone at whole-second precision.
                    Timestamp nowTimestamp = Timestamp.valueOf(dateFormat.format(new Date()));
                    cutIntervalTime = cutTimestamp.getTime() - nowTimestamp.getTime();

                    // Any earlier countdown is cancelled first, so two timers never take turns
                    // writing the text.
                    if (countDownTimer != null) { countDownTimer.cancel(); }
                    // Adding one day (86,400,000 ms) counts to the end of the end date rather than
                    // its start. Example: at 10:00 on that day the difference is -10 hours, and
                    // adding 24 leaves 14 hours to count down.
                    countDownTimer = new RankingCountDownTimer(cutIntervalTime + 86400000, 1000);
                    countDownTimer.start();
                }

                userNoText.setText(userRank);
                userNameText.setText(userAccount);
                userScoreText.setText(userAmount);

                // The highlight follows selectedPeriod as it stands when the reply is handled.
                if(selectedPeriod.equals(weekPeriod)){
                    weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
                    monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
                }
                if(selectedPeriod.equals(monthPeriod)){
                    weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
                    monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
                }

                // An empty username, which is also the default when no reply ever carried one,
                // shows the not-logged-in layout instead of the user's row.
                if("".equals(username)){
                    noLoginLayout.setVisibility(View.VISIBLE);
                    loginLayout.setVisibility(View.INVISIBLE);
                }else{
                    noLoginLayout.setVisibility(View.INVISIBLE);
                    loginLayout.setVisibility(View.VISIBLE);
                }

                rankingList = new ArrayList<>();
                // The count depends on this task's rankArray, which starts null in every task and
                // is set only when this reply had rank_data; the fragment's arrays alone do not
                // decide it.
                int rankCount = rankArray == null ? 0 : rankAccounts.length;
                if (rankCount == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    rankListView.setVisibility(View.INVISIBLE);
                    progressDialog.dismiss();

                } else {
                    noDataLayout.setVisibility(View.INVISIBLE);
                    rankListView.setVisibility(View.VISIBLE);
                    progressDialog.dismiss();
                    for (int i = 0; i < rankCount; i++) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("rank", rankRanks[i]);

                        // Mask every account except the current user's own
                        String account = rankAccounts[i];
                        // Only the row whose account equals userAccount stays readable. An account
                        // longer than three characters keeps its first three, e.g. "player9"
                        // becomes "pla***". One of three or fewer keeps only one, e.g. "abc"
                        // becomes "a***", and an empty one shows as "***".
                        if(!userAccount.equals(account)) {
                            if(account.length() > 3)
                                account = account.substring(0, 3) + "***";
                            else
                                account = account.substring(0, Math.min(1, account.length())) + "***";
                        }
                        hashMap.put("account", account);
                        hashMap.put("amount", rankAmounts[i]);

                        rankingList.add(hashMap);
                    }
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // Each row binds rank, account and amount from its map into the row's three text
                // views, matched by position in the from and to arrays.
                rankingAdapter = new SimpleAdapter(activity, rankingList,
                        R.layout.listview_ranking, new String[]{"rank", "account", "amount"}, new int[]{R.id.rankingList_textView_no, R.id.rankingList_textView_player, R.id.rankingList_textView_score}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent){
                        // Drawing a row also closes the dialog in case it is still showing when
                        // the list first appears.
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        View v = super.getView(position, convertView, parent);
                        ImageView starImage = (ImageView) v.findViewById(R.id.taskList_imageView_star);
                        TextView textView = (TextView) v.findViewById(R.id.rankingList_textView_no);
                        LinearLayout titleLLayout = (LinearLayout) v.findViewById(R.id.rankingList_LLayout_title);
                        View underLine = v.findViewById(R.id.rankingList_view_underLine);

                        // Only the first row shows the underline view; both cases are set so that
                        // a recycled row view does not keep the other state.
                        if(position==0) {
                            underLine.setVisibility(View.VISIBLE);
                        } else {
                            underLine.setVisibility(View.GONE);
                        }

                        // Ranks "1" to "3" replace the number with a medal image, and any other
                        // rank shows the number. Each branch sets both views, so a recycled row
                        // from a medal position shows its number again. Positions line up with
                        // rankRanks because rankingList was built from the same indices.
                        if(rankRanks.length != 0) {
                            if("1".equals(rankRanks[position])) {
                                starImage.setVisibility(View.VISIBLE);
                                textView.setVisibility(View.INVISIBLE);
                                starImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardfirst));
                            }
                            else if("2".equals(rankRanks[position])) {
                                starImage.setVisibility(View.VISIBLE);
                                textView.setVisibility(View.INVISIBLE);
                                starImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardsecond));
                            }
                            else if("3".equals(rankRanks[position])){
                                starImage.setVisibility(View.VISIBLE);
                                textView.setVisibility(View.INVISIBLE);
                                starImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardthird));
                            }
                            else {
                                starImage.setVisibility(View.INVISIBLE);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        return v;
                    }
                };

                rankListView.setAdapter(rankingAdapter);

            } else if ("false".equals(status)) {
                // The device time, in yyyy/MM/dd HH:mm:ss, is stored with the device model and
                // ApiClient's record of the last failed request.
                String mobileTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());

                //将日志写入Api操作的失败日志中
                new ApiErrorLogDao(activity);
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod
                        , ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, mobileTime);
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // For this one error code the server message is shown and AppUtils.deleteCache
                // runs at once; dismissing the dialog by any means opens LoginActivity and
                // finishes the host activity.
                if ("710101".equals(errCode)) {
                    //跳账号异常提示
                    AlertDialog.Builder exDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    exDialog.setTitle(getResources().getString(R.string.message_title));
                    exDialog.setMessage(errMsg);
                    exDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                    exDialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The button dismisses the dialog, and the dismiss listener opens LoginActivity.
                        }
                    });
                    exDialog.create().show();

                    //删除登录缓存
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errCode)) {
                    // For codes that AppUtils.isAllowedCode accepts, the message is shown and the
                    // cache is deleted; logout runs only if the dialog is cancelled, since it has
                    // no buttons.
                    AlertDialog.Builder apiErrorDialogAllowed = new AlertDialog.Builder(context, R.style.alertDialog);
                    apiErrorDialogAllowed.setTitle(getResources().getString(R.string.message_title));
                    apiErrorDialogAllowed.setMessage(errMsg);
                    apiErrorDialogAllowed.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    apiErrorDialogAllowed.create().show();
                    AppUtils.deleteCache(activity);
                } else {
                    // Any other error code shows the server message and takes no further action.
                    AlertDialog.Builder apiErrorDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    apiErrorDialog.setTitle(getResources().getString(R.string.message_title));
                    apiErrorDialog.setMessage(errMsg);
                    apiErrorDialog.create().show();
                }
            } else {
                // Shows the fixed api_error_message string rather than errMsg.
                AlertDialog.Builder genericErrorDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                genericErrorDialog.setTitle(getResources().getString(R.string.message_title));
                genericErrorDialog.setMessage(getResources().getString(R.string.api_error_message));
                genericErrorDialog.create().show();
            }
        }
    }

    /**
     * Counts down to the next ranking refresh and writes the remaining days, hours and minutes
     * into freshTimeText at each interval. The label strings are read from resources when the
     * timer is built, which happens only in updateRankingUi after the attached check.
     */
    public class RankingCountDownTimer extends CountDownTimer {
        String nextFreshText = getResources().getString(R.string.ranking_next_fresh);
        String dayLabel = getResources().getString(R.string.betContents_label_day);
        String hourLabel = getResources().getString(R.string.betContents_label_hour);
        String minuteLabel = getResources().getString(R.string.betContents_label_min);

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link CountDownTimer#onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link CountDownTimer#onTick(long)} callbacks.
         */
        RankingCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onTick(long millisUntilFinished) {

            // Each unit is the remainder left by the larger unit, and seconds are dropped.
            // Example: 93,784,000 ms gives 1 day, 26 % 24 = 2 hours and 1,563 % 60 = 3 minutes.
            String mDay = String.valueOf(millisUntilFinished / 86400000);
            String mHour = String.valueOf(millisUntilFinished / 3600000 % 24);
            String mMinute = String.valueOf(millisUntilFinished / 60000 % 60);
            freshTimeText.setText(nextFreshText + " " + mDay + dayLabel + " " + mHour + hourLabel + " " + mMinute + minuteLabel);
        }

        @Override
        public void onFinish() {
            // onTick is not called at zero, so the finished state is written here as all zeros.
            freshTimeText.setText(nextFreshText + " 0" + dayLabel + " 0" + hourLabel + " 0" + minuteLabel);
        }
    }

    /**
     * Fetches the account info and sets the profile image from it. Unlike RankingLoadTask, both
     * the request and the parse run in doInBackground, and onPostExecute only touches the view.
     * showAvatar decides from avatar and avatarBase64 alone, not from status.
     */
    @SuppressLint("StaticFieldLeak")
    private class UserInfoTask extends AsyncTask {
        private final Context context;
        UserInfoTask(Context context) { this.context = context; }
        String status = "", errId = "", errCode = "", errMsg = "";
        JSONObject data = null;
        String uid = "", account = "", userName = "", sex = "", address ="", birthday = "", tel = "", email = "";
        String avatar = "", inviteCode = "", step = "", userIp = "", createTime = ""
                , isVerifyMobile = "", isVerifyEmail = "", isVerifyRealName = "";
        String avatarBase64 = "";
        @Override
        protected void onPreExecute() { }

        @Override
        protected Object doInBackground(Object[] obj) {
            String[] param = (String[]) obj;
            // The param array holds the single token passed in onActivityCreated.
            return parseUserInfo(param);
        }

        @Override
        protected void onPostExecute(Object obj) {
            String sResponse = (String) obj;
            showAvatar(sResponse);
        }
        /**
         * Returns "ok" when the reply parsed and null otherwise; each string field stays "" unless
         * the reply carries its key with a non-null value.
         */
        protected String parseUserInfo(String... param) {
            String sResponse;
            sResponse = ApiClient.fetchAccountInfo(param);
            try {
                JSONObject jsonObject;
                jsonObject = new JSONObject(sResponse);
                if(!jsonObject.isNull("status")){ status = jsonObject.getString("status"); }
                if(!jsonObject.isNull("err_id")){ errId = jsonObject.getString("err_id"); }
                if(!jsonObject.isNull("err_code")){ errCode = jsonObject.getString("err_code"); }
                if(!jsonObject.isNull("err_msg")){ errMsg = jsonObject.getString("err_msg"); }
                if(!jsonObject.isNull("data")) {
                    data = new JSONObject(jsonObject.getString("data"));
                    if (!data.isNull("uid")) { uid = data.getString("uid"); }
                    if (!data.isNull("account")) { account = data.getString("account"); }
                    if (!data.isNull("user_name")) { userName = data.getString("user_name"); }
                    if (!data.isNull("sex")) { sex = data.getString("sex"); }
                    if (!data.isNull("address")) { address = data.getString("address"); }
                    if (!data.isNull("birthday")) { birthday = data.getString("birthday"); }

                    if (!data.isNull("tel")) { tel = data.getString("tel"); }
                    if (!data.isNull("email")) { email = data.getString("email"); }
                    if (!data.isNull("avatar")) { avatar = data.getString("avatar"); }
                    if (!data.isNull("invite_code")) { inviteCode = data.getString("invite_code"); }
                    if (!data.isNull("step")) { step = data.getString("step"); }
                    if (!data.isNull("user_ip")) { userIp = data.getString("user_ip"); }
                    if (!data.isNull("create_time")) { createTime = data.getString("create_time"); }

                    if (!data.isNull("IsVerifyMobile")) { isVerifyMobile = data.getString("IsVerifyMobile"); }
                    if (!data.isNull("IsVerifyEmail")) { isVerifyEmail = data.getString("IsVerifyEmail"); }
                    if (!data.isNull("IsVerifyRealName")) { isVerifyRealName = data.getString("IsVerifyRealName"); }

                    if (!data.isNull("avatar_base64")) { avatarBase64 = data.getString("avatar_base64"); }
                }
                return "ok";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
         * Sets the image only when both avatar and avatarBase64 are non-empty, and otherwise
         * leaves the current image. It runs on the main thread, where changing profileImage is
         * allowed.
         */
        protected void showAvatar(String response) {
            super.onPostExecute(response);
            if(!"".equals(avatar) && !"".equals(avatarBase64)) {
                profileImage.setImageBitmap(AppUtils.decodeBase64Image(avatarBase64));
            }
        }
    }
}
