/*
 * Shows a week or month leaderboard with the user's own rank, score and a countdown to the next
 * refresh, plus the profile avatar. onActivityCreated binds the views and starts a ProfileTask and
 * a RankingTask with the cached value; the week and month buttons, and a push identifier given at
 * construction, start new RankingTasks for the chosen period. Each RankingTask fetches off the
 * main thread, then parseRanking writes the fragment's shared fields and showRanking renders them,
 * restarting the RankingCountDownTimer. Both tasks dismiss the one shared ProgressDialog, and
 * onDestroy cancels the timer so it stops writing to the view.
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

@SuppressLint("ValidFragment")
public class RankingInPlayFragment extends android.support.v4.app.Fragment {
  private LinearLayout loginLayout, noLoginLayout, noDataLayout;
  private ListView rankingListView;
  private Button weekButton, monthButton;
  private TextView userRankText, userNameText, userScoreText, freshTimeText;
  private Activity activity;
  private OnFragmentInteractionListener listener;
  /**
   * period values are sent as the second request parameter. The my* fields start at "-" so the
   * header shows placeholders until a reply arrives, and they keep their last values across
   * requests.
   */
  String weekPeriod = "week",
          monthPeriod = "month",
          alternateRankType = "1",
          defaultRankType = "2",
          defaultRewardType = "1",
          alternateRewardType = "2",
          currentPeriod = "",
          currentRankType = "",
          currentRewardType = "",
          startDate = "", endDate = "",
          myAccount = "-",
          myAmount = "-",
          myAvatar = "",
          myCreateTime = "",
          myRank = "-",
          myUid = "",
          uid = "",
          username = "";

  /**
   * These are parallel arrays of equal length, with index i describing one ranking entry. They are
   * replaced only when rank_data is present; a response without it keeps them and shows no data.
   */
  String[] rankAccounts = {}, rankAmounts = {}, rankPlaces = {};
  SimpleAdapter mySimpleAdapter;
  ArrayList<HashMap<String, String>> mylistItem = new ArrayList<>();
  /**
   * Passed to the activity's startActivityForResult, so the reward screen's result goes to the
   * hosting activity's onActivityResult, not to this fragment.
   */
  int requestCode = 4000;
  String pushIdentifier = "";
  /**
   * One spinner shared by both tasks, shown only once at first load; whichever task finishes first
   * hides it, and later period switches run without it.
   */
  ProgressDialog dialog;
  /**
   * Holds at most one running timer; showRanking cancels the old one before starting a new one.
   */
  RankingCountDownTimer countDownTimer;
  CircleImageView profileImage;
  @SuppressLint("ValidFragment")
  public RankingInPlayFragment(Bundle bundle) {
    if (bundle != null) {
      pushIdentifier = bundle.getString("push_identifier", "");
    }

  }

  public RankingInPlayFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_ranking_inplay, container, false);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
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
    activity = getActivity();
    profileImage = (CircleImageView) activity.findViewById(R.id.ranking_inplay_circleImage_profile);
    // The profile request starts before the dialog is assigned, which still works because
    // showProfile runs on the main thread only after this method returns, by then dialog is set.
    new ProfileTask(activity).execute(new String[]{AppUtils.readCache(activity)});
    dialog = new ProgressDialog(activity, R.style.progressDialog);
    dialog.show();

    weekButton = (Button) activity.findViewById(R.id.ranking_inplay_button_week);
    monthButton = (Button) activity.findViewById(R.id.ranking_inplay_button_month);
    rankingListView = (ListView) activity.findViewById(R.id.ranking_inplay_listView);
    noDataLayout = (LinearLayout) activity.findViewById(R.id.rankingList_inplay_LLayout_noData);
    noLoginLayout = (LinearLayout) activity.findViewById(R.id.ranking_inplay_LLayout_noLogin);
    loginLayout = (LinearLayout) activity.findViewById(R.id.ranking_inplay_LLayout_login);
    userRankText = (TextView) activity.findViewById(R.id.ranking_inplay_textView_userNo);
    userNameText = (TextView) activity.findViewById(R.id.ranking_inplay_textView_userName);
    userScoreText = (TextView) activity.findViewById(R.id.ranking_inplay_textView_userScore);
    freshTimeText = (TextView) activity.findViewById(R.id.ranking_textView_inplay_freshTime);
    Button historyButton = (Button) activity.findViewById(R.id.ranking_inplay_button_history);
    Button rewardButton = (Button) activity.findViewById(R.id.ranking_inplay_button_reward);

    // Shows the "-" placeholders until the first reply fills the header.
    userRankText.setText(myRank);
    userNameText.setText(myAccount);
    userScoreText.setText(myAmount);

    // The first load always asks for the week board. The rank and reward types sent here are
    // never changed by the shown code, so every request sends the same pair. Parameters go in a
    // fixed order: cached value, period, rank type, reward type.
    currentPeriod = weekPeriod;
    currentRankType = defaultRankType;
    currentRewardType = defaultRewardType;
    new RankingTask(activity).execute(new String[]{AppUtils.readCache(activity), currentPeriod, currentRankType, currentRewardType});

    // Switching period toggles the two colors and starts a new request; earlier requests are not
    // cancelled, so when several are in flight the one finishing last decides what is shown.
    weekButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        currentPeriod = weekPeriod;
        weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
        monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
        new RankingTask(activity).execute(new String[]{AppUtils.readCache(activity), currentPeriod, currentRankType, currentRewardType});
      }
    });

    monthButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        currentPeriod = monthPeriod;
        weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
        monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
        new RankingTask(activity).execute(new String[]{AppUtils.readCache(activity), currentPeriod, currentRankType, currentRewardType});
      }
    });

    // Opens the history screen with no extras and expects no result.
    historyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent();
        intent.setClass(activity, RankingHistoryActivity.class);
        activity.startActivity(intent);
      }
    });

    rewardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent();
        intent.setClass(activity, RankingRewardActivity.class);
        activity.startActivityForResult(intent, requestCode);
      }
    });

    // Runs after the default week request has already started, so a push adds a second request:
    // "WeeklyRanking" repeats the week request and "MonthlyRanking" switches to month. Any other
    // identifier changes nothing.
    if (!"".equals(pushIdentifier)) {
      switch (pushIdentifier) {
        case "WeeklyRanking":
          currentPeriod = weekPeriod;
          weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
          monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
          new RankingTask(activity).execute(new String[]{AppUtils.readCache(activity), currentPeriod, currentRankType, currentRewardType});
          break;
        case "MonthlyRanking":
          currentPeriod = monthPeriod;
          weekButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_unClicked));
          monthButton.setBackgroundColor(getResources().getColor(R.color.colorRanking_Left_clicked));
          new RankingTask(activity).execute(new String[]{AppUtils.readCache(activity), currentPeriod, currentRankType, currentRewardType});
          break;
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
  }

  /**
   * Declares no methods, so it only marks which hosts onAttach accepts.
   */
  public interface OnFragmentInteractionListener {
  }

  @SuppressLint("StaticFieldLeak")
  private class RankingTask extends AsyncTask {
    private final Context context;
    String status = "", errId = "", errCode = "", errMsg = "";
    JSONObject data = null, date = null, userRank = null;
    JSONArray rankData = null;

    RankingTask(Context context) {
      this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return ApiClient.fetchRanking((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
      showRanking(parseRanking((String) o));
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * This runs on the main thread in onPostExecute, with the reply that doInBackground fetched,
     * and writes the fragment's own fields (uid, username, dates, my* values, rank arrays), which
     * showRanking and the list rows then read.
     */
    protected String parseRanking(String response) {
      String parseResult;
      try {
        // isNull is true for a missing key as well as a JSON null, so absent keys leave each field
        // at its earlier value.
        JSONObject jsonObject = new JSONObject(response);
        if (!jsonObject.isNull("status")) {
          status = jsonObject.getString("status");
        }
        if (!jsonObject.isNull("err_id")) {
          errId = jsonObject.getString("err_id");
        }
        if (!jsonObject.isNull("err_code")) {
          errCode = jsonObject.getString("err_code");
        }
        if (!jsonObject.isNull("err_msg")) {
          errMsg = jsonObject.getString("err_msg");
        }
        if (!jsonObject.isNull("data")) {
          // Re-parses data from its string form; getString returns the text of a nested object, so
          // this works whether data arrives as an object or as a string holding JSON.
          data = new JSONObject(jsonObject.getString("data"));
          // uid and username are overwritten only when present, so a reply without username keeps
          // the previous one, and that value drives the login layouts in showRanking.
          if (!data.isNull("uid")) {
            uid = data.getString("uid");
          }
          if (!data.isNull("username")) {
            username = data.getString("username");
          }
          if (!data.isNull("date")) {
            // Missing start or end dates become "", which hides the countdown; a reply without
            // date keeps the previous endDate.
            date = new JSONObject(data.getString("date"));
            startDate = date.isNull("start_date") ? "" : date.getString("start_date");
            endDate = date.isNull("end_date") ? "" : date.getString("end_date");
          }
          if (!data.isNull("user_rank")) {
            userRank = new JSONObject(data.getString("user_rank"));
            myAccount = userRank.isNull("account") ? "" : userRank.getString("account");
            myAmount = userRank.isNull("amount") ? "" : userRank.getString("amount");
            myAvatar = userRank.isNull("avatar") ? "" : userRank.getString("avatar");
            myCreateTime = userRank.isNull("create_time") ? "" : userRank.getString("create_time");
            myRank = userRank.isNull("rank") ? "" : userRank.getString("rank");
            myUid = userRank.isNull("uid") ? "" : userRank.getString("uid");
          } else {
            // With no user_rank the header shows the plain username, a score of "0" and rank "-";
            // myAvatar, myCreateTime and myUid keep their previous values.
            myAccount = username;
            myAmount = "0";
            myRank = "-";
          }
          if (!data.isNull("rank_data")) {
            // The three arrays are replaced together so index i stays aligned. An element that is
            // not an object throws, and the whole reply then counts as failed with a null result.
            rankData = new JSONArray(data.getString("rank_data"));
            int rankLength = rankData.length();
            rankAccounts = new String[rankLength];
            rankAmounts = new String[rankLength];
            rankPlaces = new String[rankLength];
            for (int i = 0; i < rankLength; i++) {
              rankAccounts[i] = rankData.getJSONObject(i).isNull("account") ? "" : rankData.getJSONObject(i).getString("account");
              rankAmounts[i] = rankData.getJSONObject(i).isNull("amount") ? "" : rankData.getJSONObject(i).getString("amount");
              rankPlaces[i] = rankData.getJSONObject(i).isNull("rank") ? "" : rankData.getJSONObject(i).getString("rank");
              // The spinner goes away as soon as the first entry is read; an empty array leaves it
              // for showRanking to dismiss.
              if (dialog.isShowing()) {
                dialog.dismiss();
              }
            }
          }
        }
        // "ok" is returned even when status is "false". showRanking decides by status, and treats
        // a null result (a reply that failed to parse) as an error.
        parseResult = "ok";
      } catch (Exception ex) {
        ex.printStackTrace();
        parseResult = null;
      }
      return parseResult;
    }

    protected void showRanking(String result) {
      // AsyncTask's own onPostExecute is called here with the parse result, after parseRanking has
      // already run.
      super.onPostExecute(result);
      if (dialog.isShowing()) {
        dialog.dismiss();
      }

      // When the fragment has been detached before the reply arrives nothing is shown, though
      // parseRanking has already updated the fields.
      if (getActivity() != null) {
        // Three outcomes. "true" from a reply that parsed fills the screen, and "false" reports the
        // error and shows the server's message. Any other status, including "" left by a failed
        // parse, and a "true" reply that failed to parse show the generic API error text.
        if ("true".equals(status) && result != null) {
          //倒數計時
          if ("".equals(endDate)) {
            freshTimeText.setVisibility(View.INVISIBLE);
          } else {
            freshTimeText.setVisibility(View.VISIBLE);
            // endDate is a date only, so midnight is appended; the parse and format round trip
            // turns a lenient form such as single-digit month or day into the zero-padded pattern
            // Timestamp.valueOf needs.
            String dateString = endDate + " " + "00:00:00";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String endDateTime = null;
            try {
              endDateTime = sdf.format(sdf.parse(dateString));
            } catch (ParseException e) {
              e.printStackTrace();
            }
            Timestamp endTimestamp = Timestamp.valueOf(endDateTime);
            // The current time goes through the same pattern, dropping milliseconds, so both sides
            // are whole seconds read in the default time zone.
            String nowTimeGet = sdf.format(new Date());
            Timestamp nowTime = Timestamp.valueOf(nowTimeGet);
            long timeToEnd = endTimestamp.getTime() - nowTime.getTime();

            if (countDownTimer != null) {
              countDownTimer.cancel();
            }
            // Adding one day counts down to the end of the end date rather than its start.
            // Example: six hours before that midnight, timeToEnd is 21600000 and the timer runs
            // 108000000 ms, shown as one day and six hours. A total of zero or less finishes at
            // once and shows zeros.
            countDownTimer = new RankingCountDownTimer(timeToEnd + 86400000, 1000);
            countDownTimer.start();
          }

          userRankText.setText(myRank);
          userNameText.setText(myAccount);
          userScoreText.setText(myAmount);

          //判斷是否登入
          if ("".equals(username)) {
            noLoginLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.INVISIBLE);
          } else {
            noLoginLayout.setVisibility(View.INVISIBLE);
            loginLayout.setVisibility(View.VISIBLE);
          }

          //判斷是否有排行榜
          mylistItem = new ArrayList<>();
          // A response with no rank_data, or an empty one, shows the no-data layout.
          int length = rankData == null ? 0 : rankAccounts.length;
          if (length == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            rankingListView.setVisibility(View.INVISIBLE);
            dialog.dismiss();
          } else {
            noDataLayout.setVisibility(View.INVISIBLE);
            rankingListView.setVisibility(View.VISIBLE);
            dialog.dismiss();
            for (int i = 0; i < length; i++) {
              HashMap<String, String> map = new HashMap<>();
              map.put("rank", rankPlaces[i]);
              String accountsText = rankAccounts[i];
              // Entries other than the user's own are masked. "player42" becomes "pla***". An
              // account of three characters or fewer keeps only its first character, so "abc"
              // becomes "a***", and an empty one shows as "***". The own row is found by exact
              // match with myAccount.
              if (!myAccount.equals(accountsText)) {
                if (accountsText.length() > 3) {
                  accountsText = accountsText.substring(0, 3) + "***";
                } else {
                  accountsText = accountsText.substring(0, Math.min(1, accountsText.length())) + "***";
                }
              }
              map.put("account", accountsText);
              map.put("amount", rankAmounts[i]);
              mylistItem.add(map);
            }
            if (dialog.isShowing()) {
              dialog.dismiss();
            }
          }

          // The three keys fill the rank, player and score TextViews in that order. The adapter
          // and the arrays read in getView are rebuilt in the same main-thread call, so row
          // positions match rankPlaces indexes.
          mySimpleAdapter = new SimpleAdapter(activity, mylistItem,R.layout.listview_ranking,new String[] {"rank","account","amount"}
                  ,new int[] {R.id.rankingList_textView_no,R.id.rankingList_textView_player,R.id.rankingList_textView_score}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
              View view = super.getView(position, convertView, parent);
              ImageView imageView = (ImageView) view.findViewById(R.id.taskList_imageView_star);
              TextView textView = (TextView) view.findViewById(R.id.rankingList_textView_no);
              LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.rankingList_LLayout_title);
              View viewLine = view.findViewById(R.id.rankingList_view_underLine);
              // Rows are recycled through convertView, so every branch sets visibility explicitly;
              // otherwise a reused row would keep the underline or medal of the row it last
              // showed.
              if (position == 0) {
                viewLine.setVisibility(View.VISIBLE);
              } else {
                viewLine.setVisibility(View.GONE);
              }
              if (rankPlaces.length != 0) {
                // Ranks "1", "2" and "3" replace the number with a medal image; any other rank,
                // including "", shows the number text and hides the image.
                if ("1".equals(rankPlaces[position])) {
                  imageView.setVisibility(View.VISIBLE);
                  textView.setVisibility(View.INVISIBLE);
                  imageView.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardfirst));
                } else if ("2".equals(rankPlaces[position])) {
                  imageView.setVisibility(View.VISIBLE);
                  textView.setVisibility(View.INVISIBLE);
                  imageView.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardsecond));
                } else if ("3".equals(rankPlaces[position])) {
                  imageView.setVisibility(View.VISIBLE);
                  textView.setVisibility(View.INVISIBLE);
                  imageView.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_images_rewardthird));
                } else {
                  imageView.setVisibility(View.INVISIBLE);
                  textView.setVisibility(View.VISIBLE);
                }
              }
              return view;
            }
          };
          rankingListView.setAdapter(mySimpleAdapter);
        } else if ("false".equals(status)) {
          // The failure time is recorded with a slash pattern, unlike the dash pattern used for
          // parsing dates above.
          final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
          final String nowDateTime = simpleDateFormat.format(new Date());
          new ApiErrorLogDao(activity);
          // Stores the last failed request details kept by ApiClient, with the device model and
          // the time, before any dialog is shown.
          ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, nowDateTime);
          // This code gets a dialog whose dismissal, by its button, back or an outside touch,
          // opens LoginActivity and finishes the host. The cache is deleted right after show,
          // before the user reacts.
          if ("710101".equals(errCode)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
            builder.setTitle(getResources().getString(R.string.message_title));
            builder.setMessage(errMsg);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent();
                intent.setClass(context, LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
              }
            });
            builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // The button dismisses the dialog, and the dismiss listener opens LoginActivity.
              }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            AppUtils.deleteCache(context);
          } else if (AppUtils.isAllowedCode(errCode)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
            builder.setTitle(getResources().getString(R.string.message_title));
            builder.setMessage(errMsg);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                AppUtils.logout(context);
              }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            AppUtils.deleteCache(activity);
          } else {
            // Any other error code only shows the server's message.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
            builder.setTitle(getResources().getString(R.string.message_title));
            builder.setMessage(errMsg);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
          }
        } else {
          // Reached for any status other than "true" or "false", and for a "true" reply that
          // failed to parse.
          AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
          builder.setTitle(getResources().getString(R.string.message_title));
          builder.setMessage(getResources().getString(R.string.api_error_message));
          AlertDialog alertDialog = builder.create();
          alertDialog.show();
        }
      }
    }
  }

  /**
   * Label strings are read through getResources when the timer is built, so it must be created
   * while the fragment is attached.
   */
  public class RankingCountDownTimer extends CountDownTimer {
    String freshText = getResources().getString(R.string.ranking_next_fresh);
    String dayText = getResources().getString(R.string.betContents_label_day);
    String hourText = getResources().getString(R.string.betContents_label_hour);
    String minText = getResources().getString(R.string.betContents_label_min);

    RankingCountDownTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // Splits the remaining time into whole days, hours and minutes. Example: 108000000 ms gives
      // day 1, hour 30 % 24 = 6, minute 1800 % 60 = 0. Ticks come every second, but the text
      // changes only once a minute.
      long day = millisUntilFinished / 86400000;
      long hour = (millisUntilFinished / 3600000) % 24;
      long minute = (millisUntilFinished / 60000) % 60;
      String daySplit = String.valueOf(day);
      String hourSplit = String.valueOf(hour);
      String minSplit = String.valueOf(minute);
      freshTimeText.setText(freshText + " " + daySplit + dayText + " " + hourSplit + hourText + " " + minSplit + minText);
    }

    @Override
    public void onFinish() {
      // Shows zeros for all three units once the countdown ends; no new request is started here.
      freshTimeText.setText(freshText + " 0" + dayText + " 0" + hourText + " 0" + minText);
    }
  }

  @SuppressLint("StaticFieldLeak")
  private class ProfileTask extends AsyncTask {
    private final Context context;
    String status = "", errId = "", errCode = "", errMsg = "";

    JSONObject data = null;
    String uid = "", account = "", userName = "", sex = "",
            address = "", birthday = "", tel = "", email = "",
            avatar = "", inviteCode = "", step = "", userIp = "",
            createTime = "", isVerifyMobile = "", isVerifyEmail = "",
            isVerifyRealName = "", avatarBase64 = "";

    ProfileTask(Context context) {
      this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    protected String parseProfile(String... params) {
      // Sends the cached value passed at start; a reply that fails to parse leaves dataStatus null
      // and every field at "".
      String response = ApiClient.fetchAccountInfo(params);
      String dataStatus = null;
      try {
        JSONObject jsonObject = new JSONObject(response);
        if (!jsonObject.isNull("status")) {
          status = jsonObject.getString("status");
        }
        if (!jsonObject.isNull("err_id")) {
          errId = jsonObject.getString("err_id");
        }
        if (!jsonObject.isNull("err_code")) {
          errCode = jsonObject.getString("err_code");
        }
        if (!jsonObject.isNull("err_msg")) {
          errMsg = jsonObject.getString("err_msg");
        }
        if (!jsonObject.isNull("data")) {
          data = new JSONObject(jsonObject.getString("data"));
          if (!data.isNull("uid")) {
            uid = data.getString("uid");
          }
          if (!data.isNull("account")) {
            account = data.getString("account");
          }
          if (!data.isNull("user_name")) {
            userName = data.getString("user_name");
          }
          if (!data.isNull("sex")) {
            sex = data.getString("sex");
          }
          if (!data.isNull("address")) {
            address = data.getString("address");
          }
          if (!data.isNull("birthday")) {
            birthday = data.getString("birthday");
          }
          if (!data.isNull("tel")) {
            tel = data.getString("tel");
          }
          if (!data.isNull("email")) {
            email = data.getString("email");
          }
          if (!data.isNull("avatar")) {
            avatar = data.getString("avatar");
          }
          if (!data.isNull("invite_code")) {
            inviteCode = data.getString("invite_code");
          }
          if (!data.isNull("step")) {
            step = data.getString("step");
          }
          if (!data.isNull("user_ip")) {
            userIp = data.getString("user_ip");
          }
          if (!data.isNull("create_time")) {
            createTime = data.getString("create_time");
          }
          if (!data.isNull("IsVerifyMobile")) {
            isVerifyMobile = data.getString("IsVerifyMobile");
          }
          if (!data.isNull("IsVerifyEmail")) {
            isVerifyEmail = data.getString("IsVerifyEmail");
          }
          if (!data.isNull("IsVerifyRealName")) {
            isVerifyRealName = data.getString("IsVerifyRealName");
          }
          if (!data.isNull("avatar_base64")) {
            avatarBase64 = data.getString("avatar_base64");
          }
        }
        dataStatus = "ok";
      } catch (Exception e) {
        e.printStackTrace();
      }
      return dataStatus;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return parseProfile((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
      showProfile((String) o);
    }

    protected void showProfile(String result) {
      super.onPostExecute(result);
      // Dismisses the shared spinner too, so a profile reply arriving first hides it before the
      // ranking is shown.
      if (dialog.isShowing()) {
        dialog.dismiss();
      }

      // The result string is not checked; an empty avatarBase64, from a failed fetch or no avatar,
      // keeps the layout's default image, and a detached fragment updates nothing.
      if (getActivity() != null && !"".equals(avatarBase64)) {
        profileImage.setImageBitmap(AppUtils.decodeBase64Image(avatarBase64));
      }
    }
  }
}
