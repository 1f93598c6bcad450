/*
 * Shows a weekly or monthly leaderboard with the user's own row and a countdown to the end of the
 * ranking period. When the host activity is created, views are looked up through the activity, a
 * ProfileTask loads the avatar, and a RankingTask fetches the ranking for the selected type,
 * category and subcategory; the week and month buttons change the type and fetch again.
 * RankingTask parses the response on a background thread into fragment fields (user row, date
 * range, parallel account, amount and rank arrays). Its onPostExecute then reads those fields to
 * fill the views, rebuild the list adapter and restart the countdown timer, or shows an error
 * dialog chosen by the response status and error code. The host must implement
 * OnFragmentInteractionListener, and onDestroy cancels the timer.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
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
 * Fragment state lives in package-private fields that the inner tasks and the timer read and write
 * directly.
 */
@SuppressLint("ValidFragment")
public class RankingFragment extends android.support.v4.app.Fragment {

    /**
     * Rows for the list adapter, each map keyed by rank, account and amount; rebuilt from scratch
     * on every successful response.
     */
    ArrayList<HashMap<String, String>> rankingList   = new ArrayList<>();
    /**
     * Shared by every RankingTask: each onPreExecute stores a new dialog here, and each
     * onPostExecute dismisses whatever dialog this field holds when it runs.
     */
    ProgressDialog                     progressDialog;

    /**
     * Set only after a successful response with a non-empty end date; a previous timer is
     * cancelled before a new one replaces it, and onDestroy cancels the last one.
     */
    RankingCountDownTimer countDownTimer;
    private OnFragmentInteractionListener          listener;
    private Activity                               activity;
    CircleImageView                                profileImage;
    private Button                                 weekButton;
    private Button                                 monthButton;
    private ListView                               rankingListView;
    private LinearLayout                           noLoginLayout, loginLayout, noDataLayout;
    private TextView                               userNoText, userNameText, userScoreText, freshTimeText;
    SimpleAdapter adapter;

    /**
     * Values sent as the ranking type; selectedType holds one of these two and decides which of
     * the week and month buttons is highlighted.
     */
    String    weekType           = "week";
    String    monthType          = "month";
    String    categoryId         = "1";
    String    categoryIdAlt      = "2";
    String    subCategoryId      = "1";
    String    subCategoryIdAlt   = "2";
    /**
     * Current request parameters, set to week, category 1 and subcategory 1 in onActivityCreated;
     * the buttons change only selectedType.
     */
    String    selectedType       = "";
    String    selectedCategoryId = "";
    String    selectedSubCategoryId = "";
    /**
     * Date range written by RankingTask from the response's date object; an empty endDate hides
     * the countdown, and both keep their previous values when a response has no date object.
     */
    String    startDate          = "";
    String    endDate            = "";
    /**
     * Parallel arrays from rank_data: index i of each array belongs to the same row, and all three
     * are reallocated to the response's length together.
     */
    String[] accounts = new String[0];
    String[] amounts = new String[0];
    String[] ranks = new String[0];
    /**
     * The user's own row; the dash defaults are shown before the first response, and RankingTask
     * overwrites them from user_rank or, when that is absent, from username with score 0 and rank
     * dash.
     */
    String userAccount          = "-";
    String userAmount           = "-";
    String userAvatar           = "";
    String userCreateTime       = "";
    String userRank             = "-";
    String userUid              = "";
    /**
     * Filled from the response's uid and username; an empty username selects the not-logged-in
     * layout.
     */
    String uid                  = "";
    String username             = "";

    /**
     * Request code passed with the reward screen's startActivityForResult.
     */
    int requestCode = 4000;

    public RankingFragment(Bundle params) {
    }

    public RankingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; all views are looked up later in onActivityCreated through the activity,
        // so these ids must be unique in the activity's whole view hierarchy.
        return inflater.inflate(R.layout.fragment_ranking_fpk, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener interface has no methods, so this check only enforces that the host
        // declares it; any other host fails fast with a RuntimeException.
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
        listener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are resolved through the activity, which by this point contains the inflated
        // fragment view.
        activity = getActivity();
        // Resolved before ProfileTask starts because its onPostExecute writes the decoded avatar
        // into this view.
        profileImage           = activity.findViewById(R.id.ranking_fpk_circleImage_profile);

        // The cached value from AppUtils.readCache is the only argument for the profile request.
        new ProfileTask(activity).execute(AppUtils.readCache(activity));

        weekButton        = activity.findViewById(R.id.ranking_fpk_button_week);
        monthButton       = activity.findViewById(R.id.ranking_fpk_button_month);
        rankingListView   = activity.findViewById(R.id.ranking_fpk_listView);
        noDataLayout      = activity.findViewById(R.id.rankingList_fpk_LLayout_noData);
        noLoginLayout     = activity.findViewById(R.id.ranking_fpk_LLayout_noLogin);
        loginLayout       = activity.findViewById(R.id.ranking_fpk_LLayout_login);
        userNoText        = activity.findViewById(R.id.ranking_fpk_textView_userNo);
        userNameText      = activity.findViewById(R.id.ranking_fpk_textView_userName);
        userScoreText     = activity.findViewById(R.id.ranking_fpk_textView_userScore);
        freshTimeText     = activity.findViewById(R.id.ranking_textView_fpk_freshTime);

        Button historyButton        = activity.findViewById(R.id.ranking_fpk_button_history);
        Button rewardButton         = activity.findViewById(R.id.ranking_fpk_button_reward);

        // Shows the field defaults, a dash for rank, account and score, until the first response
        // replaces them.
        userNoText.setText(userRank);
        userNameText.setText(userAccount);
        userScoreText.setText(userAmount);

        //默认显示周排名 第一个分类 第一个子分类
        selectedType       = weekType;
        selectedCategoryId = categoryId;
        selectedSubCategoryId = subCategoryId;

        // Positional arguments for ApiClient.fetchRankingData: cache value, type, category,
        // subcategory. Both button listeners build the same order, so keep the three places in
        // step.
        String[] params = {
                AppUtils.readCache(activity),
                selectedType,
                selectedCategoryId,
                selectedSubCategoryId,
        };

        new RankingTask(activity).execute(params);

        // Switches to the weekly ranking and refetches with the current category and subcategory;
        // the highlight is set here at once and set again from selectedType when the response
        // succeeds.
        weekButton.setOnClickListener(v -> {
            selectedType = weekType;
            weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
            monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
            String[] params1 = {AppUtils.readCache(activity), selectedType, selectedCategoryId, selectedSubCategoryId};
            new RankingTask(activity).execute(params1);
        });

        // Monthly counterpart of the week listener, with the highlight colours swapped.
        monthButton.setOnClickListener(v -> {
            selectedType = monthType;
            weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
            monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
            String[] params1 = {AppUtils.readCache(activity), selectedType, selectedCategoryId, selectedSubCategoryId};
            new RankingTask(activity).execute(params1);
        });

        // Opens the history screen with no extras.
        historyButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(activity, RankingHistoryActivity.class);
            activity.startActivity(intent);
        });

        rewardButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(activity, RankingRewardActivity.class);
            // Started on the activity rather than the fragment, so the result for this request
            // code is delivered to the activity's onActivityResult.
            activity.startActivityForResult(intent, requestCode);
        });
    }

    /**
     * Marker only: declares no methods, and onAttach requires the host context to implement it.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops ticks that would otherwise keep writing into freshTimeText after the fragment is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Counts down to the end of the ranking period in days, hours and minutes; seconds are never
     * shown, though RankingTask creates it to tick every second.
     */
    public class RankingCountDownTimer extends CountDownTimer {

        /**
         * Label strings are resolved once when the timer is constructed, which needs the fragment
         * attached; RankingTask creates the timer only after checking getActivity().
         */
        String freshText = getResources().getString(R.string.ranking_next_fresh);
        String dayLabel = getResources().getString(R.string.betContents_label_day);
        String hourLabel = getResources().getString(R.string.betContents_label_hour);
        String minuteLabel = getResources().getString(R.string.betContents_label_min);

        RankingCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {

            // Whole days, then the leftover hours and minutes: for 90061000 ms, 90061000/86400000
            // is 1 day, 90061000/3600000 is 25 and mod 24 gives 1 hour, and 90061000/60000 is 1501
            // and mod 60 gives 1 minute; leftover seconds are truncated.
            String day = String.valueOf(millisUntilFinished / 86400000);
            String hour = String.valueOf(millisUntilFinished / 3600000 % 24);
            String minute = String.valueOf(millisUntilFinished / 60000 % 60);

            freshTimeText.setText(freshText + " " + day + dayLabel + " " + hour + hourLabel + " " + minute + minuteLabel);
        }

        public void onFinish() {
            // Shows zero in all three units once the period has run out.
            freshTimeText.setText(freshText + " " + 0 + dayLabel + " " + 0 + hourLabel + " " + 0 + minuteLabel);
        }
    }

    /**
     * Fetches the account profile in the background and, when the response carries a non-empty
     * avatar_base64, shows the decoded image in profileImage.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProfileTask extends AsyncTask<String, Void, String> {
        private final Context context;

        String  status = "";
        String  errId = "";
        String  errCode = "";
        String  errMsg = "";
        JSONObject data = null;
        String userId = "";
        String account = "";
        String userName = "";
        String sex = "";
        String address = "";
        String birthday = "";
        String tel = "";
        String email = "";
        String avatar = "";
        String inviteCode = "";
        String step = "";
        String userIp = "";
        String createTime = "";
        String isVerifyMobile = "";
        String isVerifyEmail = "";
        String isVerifyRealName = "";
        String avatarBase64 = "";

        ProfileTask(Context c){
            this.context = c;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // Any failure while parsing the response is caught below, leaving the remaining fields
            // at their empty defaults and returning null.
            String content = ApiClient.fetchAccountInfo(params);
            try {
                JSONObject jsonObject    = new JSONObject(content);

                // isNull is true both for a missing key and for JSON null, so absent fields keep
                // their empty-string defaults.
                if (!jsonObject.isNull("status")) {
                    status = jsonObject.getString("status");
                } if (!jsonObject.isNull("err_id")) {
                    errId = jsonObject.getString("err_id");
                } if (!jsonObject.isNull("err_code")) {
                    errCode = jsonObject.getString("err_code");
                } if (!jsonObject.isNull("err_msg")) {
                    errMsg = jsonObject.getString("err_msg");
                } if (!jsonObject.isNull("data")) {
                    // The data value is read as a string and parsed again, so this accepts a
                    // nested object or a string holding one.
                    data = new JSONObject(jsonObject.getString("data"));

                    if (!data.isNull("uid")) {
                        userId = data.getString("uid");
                    } if (!data.isNull("account")) {
                        account = data.getString("account");
                    } if (!data.isNull("user_name")) {
                        userName = data.getString("user_name");
                    } if (!data.isNull("sex")) {
                        sex = data.getString("sex");
                    } if (!data.isNull("address")) {
                        address = data.getString("address");
                    } if (!data.isNull("birthday")) {
                        birthday = data.getString("birthday");
                    } if (!data.isNull("tel")) {
                        tel = data.getString("tel");
                    } if (!data.isNull("email")) {
                        email = data.getString("email");
                    } if (!data.isNull("avatar")) {
                        avatar = data.getString("avatar");
                    } if (!data.isNull("invite_code")) {
                        inviteCode = data.getString("invite_code");
                    } if (!data.isNull("step")) {
                        step = data.getString("step");
                    } if (!data.isNull("user_ip")) {
                        userIp = data.getString("user_ip");
                    } if (!data.isNull("create_time")) {
                        createTime = data.getString("create_time");
                    } if (!data.isNull("IsVerifyMobile")) {
                        isVerifyMobile = data.getString("IsVerifyMobile");
                    } if (!data.isNull("IsVerifyEmail")) {
                        isVerifyEmail = data.getString("IsVerifyEmail");
                    } if (!data.isNull("IsVerifyRealName")) {
                        isVerifyRealName = data.getString("IsVerifyRealName");
                    } if (!data.isNull("avatar_base64")) {
                        avatarBase64 = data.getString("avatar_base64");
                    }
                }

                return "ok";

            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String content) {
            super.onPostExecute(content);

            // The image is set only while getActivity() returns non-null.
            if (getActivity() != null) {

                // An empty avatar_base64 leaves whatever image profileImage already shows.
                if (!"".equals(avatarBase64)) {
                    // 设置图片
                    profileImage.setImageBitmap(AppUtils.decodeBase64Image(avatarBase64));
                }
            }
        }
    }

    /**
     * Fetches one ranking page: shows a progress dialog, parses the response into fragment fields
     * off the main thread, then updates the views or shows an error dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private class RankingTask extends AsyncTask<String, Void, String> {
        private final Context context;

        String  status = "";
        String  errId = "";
        String  errCode = "";
        String  errMsg = "";
        JSONObject data = null;
        JSONObject date = null;
        JSONArray rankData = null;
        JSONObject userRankData = null;

        RankingTask(Context c){
            this.context = c;
        }

        @Override
        protected void onPreExecute() {
            // Built with the activity that onActivityCreated or a button listener passed in as the
            // context.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // params is the four-element array built in onActivityCreated or in a button listener.
            String content = ApiClient.fetchRankingData(params);
            try {
                JSONObject jsonObject    = new JSONObject(content);

                if (!jsonObject.isNull("status")) {
                    status = jsonObject.getString("status");
                } if (!jsonObject.isNull("err_id")) {
                    errId = jsonObject.getString("err_id");
                } if (!jsonObject.isNull("err_code")) {
                    errCode = jsonObject.getString("err_code");
                } if (!jsonObject.isNull("err_msg")) {
                    errMsg = jsonObject.getString("err_msg");
                } if (!jsonObject.isNull("data")) {
                    data = new JSONObject(jsonObject.getString("data"));

                    // These writes go straight into fragment fields, not task fields, so
                    // onPostExecute and the list adapter read them; a field keeps its previous
                    // value when its key is absent.
                    if (!data.isNull("uid")) {
                        uid = data.getString("uid");
                    } if (!data.isNull("username")) {
                        username = data.getString("username");
                    } if (!data.isNull("date")) {
                        date = new JSONObject(data.getString("date"));

                        // A missing start_date or end_date becomes an empty string, and an empty
                        // endDate hides the countdown in onPostExecute.
                        startDate = date.isNull("start_date") ? "" : date.getString("start_date");
                        endDate = date.isNull("end_date") ? "" : date.getString("end_date");
                    } if (!data.isNull("user_rank")) {
                        userRankData    = new JSONObject(data.getString("user_rank"));

                        // Each user_rank field missing from the object becomes an empty string,
                        // unlike the dash defaults used when user_rank itself is absent.
                        userAccount         = userRankData.isNull("account") ? "" : userRankData.getString("account");
                        userAmount          = userRankData.isNull("amount") ? "" : userRankData.getString("amount");
                        userAvatar          = userRankData.isNull("avatar") ? "" : userRankData.getString("avatar");
                        userCreateTime      = userRankData.isNull("create_time") ? "" : userRankData.getString("create_time");
                        userRank            = userRankData.isNull("rank") ? "" : userRankData.getString("rank");
                        userUid             = userRankData.isNull("uid") ? "" : userRankData.getString("uid");

                    } else {
                        // Without user_rank, the user's row falls back to the response username,
                        // score 0 and rank dash.
                        userAccount         = username;
                        userAmount          = "0";
                        userRank            = "-";
                    } if (!data.isNull("rank_data")) {
                        // accounts, amounts and ranks are replaced only when rank_data is present.
                        // A zero-length array leaves them empty, and the no-data layout is shown,
                        // as it is when rank_data is absent.
                        rankData        = new JSONArray(data.getString("rank_data"));

                        // All three arrays are reallocated together, so they have equal length and
                        // each index refers to the same row; a null entry within a row becomes an
                        // empty string.
                        int len         = rankData.length();
                        accounts = new String[len];
                        amounts = new String[len];
                        ranks = new String[len];

                        for (int i = 0; i < len; i++) {
                            accounts[i]  = rankData.getJSONObject(i).isNull("account") ?
                                    "" : rankData.getJSONObject(i).getString("account");
                            amounts[i]   = rankData.getJSONObject(i).isNull("amount") ?
                                    "" : rankData.getJSONObject(i).getString("amount");
                            ranks[i]     = rankData.getJSONObject(i).isNull("rank") ?
                                    "" : rankData.getJSONObject(i).getString("rank");

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }

                return "ok";

            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String content) {
            super.onPostExecute(content);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Skip if the fragment is no longer attached
            if (getActivity() == null) {
                return;
            }

            // The outcome depends on the status field; doInBackground returns "ok" even when
            // status is "false". A failed fetch or parse leaves status empty, or returns null after
            // a "true", and falls through to the generic API error dialog.
            if ("true".equals(status) && content != null) {

                // An empty endDate means no countdown is shown.
                if ("".equals(endDate)) {
                    freshTimeText.setVisibility(View.INVISIBLE);
                } else {
                    freshTimeText.setVisibility(View.VISIBLE);

                    // 距离排名结束的时间
                    String dateString = endDate + " 00:00:00";
                    // endDate is read as a yyyy-MM-dd date and measured from its midnight; parsing
                    // and then formatting again normalises it into the yyyy-MM-dd HH:mm:ss form
                    // that Timestamp.valueOf accepts.
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    String end = null;
                    try {
                        end = dateTimeFormat.format(dateTimeFormat.parse(dateString));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Timestamp endStamp   = Timestamp.valueOf(end);
                    // Formatting the current time through the same pattern drops milliseconds, so
                    // diff is a whole number of seconds.
                    Timestamp startStamp = Timestamp.valueOf(dateTimeFormat.format(new Date()));
                    long diff = endStamp.getTime() - startStamp.getTime();
                    long oneDay = 24 * 60 * 60 * 1000;

                    // 取消上一个计时器
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    //每过一秒更新时间
                    countDownTimer = new RankingCountDownTimer(diff + oneDay, 1000);
                    countDownTimer.start();
                }

                userNoText.setText(userRank);
                userNameText.setText(userAccount);
                userScoreText.setText(userAmount);

                // Re-applies the highlight from selectedType, which is always weekType or
                // monthType here, so exactly one button shows the clicked colour.
                if (selectedType.equals(weekType)) {
                    weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
                    monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
                } if (selectedType.equals(monthType)) {
                    weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
                    monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
                }

                // username is empty until some response supplies it, and then keeps its last value
                // if a later response omits the key.
                if ("".equals(username)) {
                    //未登陆
                    noLoginLayout.setVisibility(View.VISIBLE);
                    loginLayout.setVisibility(View.INVISIBLE);
                } else {
                    //已登陆
                    noLoginLayout.setVisibility(View.INVISIBLE);
                    loginLayout.setVisibility(View.VISIBLE);
                }

                rankingList = new ArrayList<>();
                // rankData is this task's own field, so a response without rank_data counts as
                // zero rows even though accounts may still hold rows from an earlier response.
                int     len = rankData == null ? 0 : accounts.length;
                if (len == 0) {
                    //无数据
                    noDataLayout.setVisibility(View.VISIBLE);
                    rankingListView.setVisibility(View.INVISIBLE);
                    progressDialog.dismiss();
                } else {
                    //有数据
                    noDataLayout.setVisibility(View.INVISIBLE);
                    rankingListView.setVisibility(View.VISIBLE);
                    progressDialog.dismiss();

                    // Builds one map per row from the parallel arrays; the keys match the from
                    // array given to the adapter below.
                    for (int i = 0; i < len; i++) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("rank", ranks[i]);

                        String name = accounts[i];

                        // Every name except the user's own account is masked. Names longer than 3
                        // characters keep their first 3, so "abcdef" becomes "abc***". Shorter
                        // names keep only the first character, so "ab" becomes "a***" and an
                        // empty one shows as "***".
                        if (!userAccount.equals(name)) {
                            if (name.length() > 3) {
                                name = name.substring(0, 3) + "***";
                            } else {
                                name = name.substring(0, Math.min(1, name.length())) + "***";
                            }
                        }

                        map.put("account", name);
                        map.put("amount", amounts[i]);
                        rankingList.add(map);
                    } if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // SimpleAdapter binds the from keys to the to view ids by position: rank to the
                // number text, account to the player text, amount to the score text.
                adapter = new SimpleAdapter(activity, rankingList, R.layout.listview_ranking,
                        new String[] {"rank", "account", "amount"},
                        new int[] {R.id.rankingList_textView_no, R.id.rankingList_textView_player, R.id.rankingList_textView_score} )

                {
                    // Overrides row binding to add the underline and the medal icons on top of the
                    // default text binding.
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ImageView mImageView = view.findViewById(R.id.taskList_imageView_star);
                        TextView mTextView = view.findViewById(R.id.rankingList_textView_no);
                        LinearLayout layout = view.findViewById(R.id.rankingList_LLayout_title);
                        View lineView = view.findViewById(R.id.rankingList_view_underLine);

                        // Only the first row shows the underline; both branches set visibility
                        // because rows are recycled.
                        if (position == 0) {
                            lineView.setVisibility(View.VISIBLE);
                        } else {
                            lineView.setVisibility(View.GONE);
                        }

                        // Reads the fragment's ranks array by list position, not the row map.
                        // Ranks 1 to 3 swap the number for a medal image, and any other rank shows
                        // the number; when ranks is empty, the row's visibilities are left as they
                        // were.
                        if (ranks.length != 0) {
                            if ("1".equals(ranks[position])) {
                                mImageView.setVisibility(View.VISIBLE);
                                mTextView.setVisibility(View.INVISIBLE);
                                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardfirst));
                            } else if ("2".equals(ranks[position])) {
                                mImageView.setVisibility(View.VISIBLE);
                                mTextView.setVisibility(View.INVISIBLE);
                                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardsecond));
                            } else if ("3".equals(ranks[position])) {
                                mImageView.setVisibility(View.VISIBLE);
                                mTextView.setVisibility(View.INVISIBLE);
                                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardthird));
                            } else {
                                mImageView.setVisibility(View.INVISIBLE);
                                mTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        return view;
                    }
                };
                rankingListView.setAdapter(adapter);

            } else if ("false".equals(status)) {
                // Local time stamp stored with the error log entry.
                String mTime            = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                new ApiErrorLogDao(activity);
                // Records the failed request with the device model, the client OS, and the last
                // error URL, method, headers and body held by ApiClient.
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, mTime);

                // For this error code the dialog leads to the login screen: however it is
                // dismissed, the dismiss listener opens LoginActivity and finishes the host
                // activity.
                if ("710101".equals(errCode)) {
                    final AlertDialog.Builder nDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    nDialog.setTitle(getResources().getString(R.string.message_title));
                    nDialog.setMessage(errMsg);

                    nDialog.setOnDismissListener(dialog -> {
                        Intent intent = new Intent();
                        intent.setClass(context, LoginActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    });

                    nDialog.setPositiveButton(getResources().getString(R.string.message_login),
                            (dialog, id) -> {
                                // The button dismisses the dialog, and the dismiss listener opens LoginActivity.
                            });

                    nDialog.create().show();

                    // Runs right after the dialog is shown, before the user responds to it.
                    AppUtils.deleteCache(context);

                } else if (AppUtils.isAllowedCode(errCode)) {

                    /**
                     * show the message and log out when the dialog is cancelled
                     */
                    final AlertDialog.Builder nDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    nDialog.setTitle(getResources().getString(R.string.message_title));
                    nDialog.setMessage(errMsg);

                    // The dialog has no buttons; cancelling it, for example with the back key,
                    // triggers AppUtils.logout.
                    nDialog.setOnCancelListener(dialog -> AppUtils.logout(context));

                    nDialog.create().show();

                    // Deleted at once, as in the branch above; context and activity are the same
                    // object here, since every RankingTask is built with the activity.
                    AppUtils.deleteCache(activity);

                } else {
                    // Any other error code shows only the server message, with no action when the
                    // dialog closes.
                    final AlertDialog.Builder nDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    nDialog.setTitle(getResources().getString(R.string.message_title));
                    nDialog.setMessage(errMsg);

                    nDialog.create().show();
                }

            } else {
                // Covers an empty or unexpected status and a true status whose parsing then
                // failed; it shows the generic API error string instead of errMsg.
                final AlertDialog.Builder nDialog = new AlertDialog.Builder(context, R.style.alertDialog);
                nDialog.setTitle(getResources().getString(R.string.message_title));
                nDialog.setMessage(getResources().getString(R.string.api_error_message));

                nDialog.create().show();
            }
        }
    }
}
