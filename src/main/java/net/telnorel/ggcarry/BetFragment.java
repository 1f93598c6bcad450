/*
 * Runs a betting screen inside its host activity, with two modes: an embedded web page for live
 * play, and a list of rooms that can be bet on from their rows. loadList switches the visible
 * views for a mode and starts InplayLoadTask or FpkLoadTask. Each task parses the server's JSON on
 * completion, then loads the web view or rebuilds the row adapter, and both start BalanceTask once
 * per coin to refresh the gold and silver counts. A row bet passes from an option radio button to
 * a coin button, then the amount field and the submit button, then BetLimitTask for the room's
 * limits, and finally BetSubmitTask. The selection fields, the parsed room arrays and the
 * keyboard-panel references are fragment fields shared by these tasks and listeners, so each list
 * load replaces the arrays that the rows index by position.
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
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BetFragment extends android.support.v4.app.Fragment {

    /**
     * Set in onActivityCreated; the tasks, listeners and helpers below use it for view lookups,
     * preferences, dialogs and starting activities, so none of them can run before that call.
     */
    private Activity activity;
    private OnFragmentInteractionListener listener;
    private LinearLayout mainLayout;
    private LinearLayout buttonLayout;
    private LinearLayout subBarLayout;
    /**
     * Shown and brought to front by both list tasks before they run; FpkLoadTask hides it once its
     * reply is handled, while in inplay mode it is hidden by the web page's progress reaching 100.
     */
    RelativeLayout loadingPanel;
    /**
     * Covers the inplay page when the cached login is empty; tapping it reports the tap and offers
     * a dialog leading to LoginActivity.
     */
    RelativeLayout inplayNotLoginPanel;
    RelativeLayout newUserFpkPanel;
    RelativeLayout newUserInplayPanel;
    RelativeLayout fpkBubbleBottom;
    RelativeLayout fpkBubbleLeft;
    RelativeLayout fpkBubbleRight;
    RelativeLayout inplayBubbleLeft;
    RelativeLayout inplayBubbleRight;
    private RelativeLayout newUserInplayLayout;
    /**
     * Part of the inplay tutorial; tapping it stores that the tutorial was seen and removes the
     * tints and panels shown by showInplayTutorial.
     */
    RelativeLayout inplayTutorialMask;
    private RelativeLayout csPanel;
    private RelativeLayout bonusPanel;
    /**
     * Bar shown instead of the tab buttons and the host's bottom bar while the soft keyboard is
     * open in fpk mode; adjustKeyboard and hideKeyboardPanel switch between the two.
     */
    RelativeLayout keyboardTopPanel;
    /**
     * Created anew by each BetSubmitTask in onPreExecute and dismissed when that task's result
     * arrives, or in onDestroy if the fragment goes first.
     */
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout refreshLayout;
    private ListView fpkListView;
    private WebView inplayWebView;
    private ImageView inplayBackImage;
    private TextView goldCountText;
    private TextView silverCountText;
    private TextView goldText;
    private TextView silverText;
    private ImageView goldImage;
    private ImageView silverImage;
    private Button fpkButton;
    private Button inplayButton;
    private Button filterButton;
    private Button analysisButton;
    /**
     * One map per room, rebuilt by FpkLoadTask from roomIds and the arrays beside it; the
     * adapter's getItem and each row's setup read it by position.
     */
    private ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
    /**
     * Parallel arrays holding one room per index, all replaced together by parseFpkResponse. Row
     * listeners read them by adapter position, so their length must match resultList, which is
     * built from roomIds.length.
     */
    String[] contests = new String[0];
    String[] options = new String[0];
    String[] optionIds = new String[0];
    String[] descriptions = new String[0];
    String[] roomNames = new String[0];
    String[] roomIds = new String[0];
    String[] endTimes = new String[0];
    String[] cashPayouts = new String[0];
    String[] coinPayouts = new String[0];
    String[] payoutAnswers = new String[0];
    String[] amounts = new String[0];
    String[] virtualAmounts = new String[0];
    String[] results = new String[0];
    String[] urls = new String[0];
    String[] totalVotedPoints = new String[0];
    String[] totalVotedVirtualPoints = new String[0];
    String[] totalPointRewards = new String[0];
    String[] totalVirtualPointRewards = new String[0];
    String[] roomTypes = new String[0];
    /**
     * Base path read from the reply's img_path; a row's option image url is this path followed by
     * /list/, the option_id and .png.
     */
    String imagePath = "";
    private SimpleAdapter resultAdapter;
    /**
     * The two request codes must stay distinct, because onActivityResult routes results by
     * them.
     */
    int filterRequestCode = 2000;
    int contentRequestCode = 2001;
    /**
     * The current list filter, sent with every fpk load and handed to BetFilterActivity as result_
     * extras. A filter result or the fpk tab click replaces all three together.
     */
    String searchStr = "";
    String gameType = "";
    String orderType = "";
    /**
     * Compared with each room's room_type. Done, send and prepare rooms show a status label
     * instead of the end time and disable their options; any other value leaves the row open for
     * betting.
     */
    String roomTypeCode101 = "101";
    String roomTypeCode102 = "102";
    String roomTypeDone = "103";
    String roomTypePrepare = "104";
    String roomTypeSend = "105";
    /**
     * Read from isFirstIn_FPK in first_pref, where an unset key reads as true; only the read made
     * after a successful list load decides whether the fpk tutorial shows.
     */
    boolean isFirstFpk = false;
    boolean isFirstInplay = false;
    /**
     * Default for the three saved filter keys, so a filter that was never saved reads back as this
     * value.
     */
    String filterDefault = "";
    String filterStr = "";
    String filterGame = "";
    String filterOrder = "";
    /**
     * The pages left in the inplay web view. historyIndex counts the entries in use; the array
     * doubles when it is full.
     */
    String[] historyUrls = new String[20];
    int historyIndex = 0;
    /**
     * Host of the inplay start page, taken from the url the server returned; InplayWebViewClient
     * compares each link with it to tell the embedded site's own links from outside ones.
     */
    String inplayHost = "";
    /**
     * Values stored in selectedCoin and sent as the coin field of a bet; the balance requests use
     * the words gold and silver instead.
     */
    String goldCoinCode = "1";
    String silverCoinCode = "2";
    /**
     * Room limits from BetLimitTask, kept as strings and parsed as int in checkBetLimit; each is
     * set only when the reply contains it.
     */
    String minBet = "";
    String maxBet = "";
    /**
     * The amount field and coin icon of the row whose field last gained focus; the keyboard bar's
     * buttons and adjustKeyboard act on these rather than on a row chosen by position.
     */
    EditText amountEditText;
    ImageView selectedCoinImage;
    /**
     * The amount and coin-choice layouts of the row where a coin was last picked;
     * hideKeyboardPanel and a new option selection swap them back to the coin choice.
     */
    LinearLayout amountLayout;
    LinearLayout coinTypeLayout;
    Button goldButton;
    Button silverButton;
    Button closeButton;
    /**
     * goldCoinCode, silverCoinCode, or empty before any coin is picked; it decides which room
     * total becomes payout, which icons the success dialog shows and which analytics event is
     * sent.
     */
    String selectedCoin = "";
    /**
     * Fields of the bet in progress. The submit button fills them, an option selection also sets
     * selectedOption, and closing a success dialog clears them.
     */
    String selectedOption = "";
    String selectedRoomId = "";
    String betAmount = "";
    String selectedContest = "";
    String payout = "";
    /**
     * Static mode flags set together by loadList, so exactly one is true after any load;
     * adjustKeyboard acts only in fpk mode, and the inplay page becomes visible only in inplay
     * mode.
     */
    static boolean isFpkMode = false;
    static boolean isInplayMode = false;
    /**
     * Room id and selection returned by BetContentActivity in its result extras; empty when the
     * result carries no extras.
     */
    String contentRoomId = "";
    String selectionResult = "";
    /**
     * The first_pref store that holds the tutorial flags and the tab marker; both list tasks
     * assign it again before reading the tutorial flags.
     */
    SharedPreferences firstPrefs;
    SharedPreferences filterPrefs;
    /**
     * isFirstIn_Bet read once at start with 0 as default; the fpk tab writes 1 and the inplay tab
     * writes 2.
     */
    Integer isFirstInBet;
    /**
     * Static and reassigned on every call to onActivityCreated().
     */
    private static com.google.android.gms.analytics.Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * Inflates without attaching to the container; views are looked up later through the activity
     * in onActivityCreated, not through this returned view.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bet, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws when the host does not implement OnFragmentInteractionListener. onDetach() clears the
        // listener again.
        if (context instanceof OnFragmentInteractionListener)
            listener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A bet still running no longer shows its result here, so its loading dialog is closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Looks up views through the host activity rather than this fragment's view, so ids from the
     * activity's own layout, such as the main_ panels, resolve as well. The screen always opens in
     * inplay mode.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        // The application object must be UmengApplication, or this cast throws and the fragment
        // cannot start.
        tracker = ((UmengApplication)activity.getApplication()).getTracker();

        mainLayout = (LinearLayout) activity.findViewById(R.id.bet_LLayout_main);
        loadingPanel = (RelativeLayout) activity.findViewById(R.id.bet_RLayout_loadingPanel);
        inplayNotLoginPanel = (RelativeLayout) activity.findViewById(R.id.bet_RLayout_inplay_notLogin);
        newUserFpkPanel = (RelativeLayout) activity.findViewById(R.id.bet_RLayout_newUser_fpk);
        newUserInplayPanel = (RelativeLayout) activity.findViewById(R.id.bet_RLayout_newUser_inplay);
        fpkBubbleBottom = (RelativeLayout) activity.findViewById(R.id.bet_RLayout_fpk_bubbleBottom);
        fpkBubbleLeft = (RelativeLayout) activity.findViewById(R.id.bet_RLayout_fpk_bubbleLeft);
        fpkBubbleRight = (RelativeLayout) activity.findViewById(R.id.bet_RLayout_fpk_bubbleRight);
        inplayBubbleRight = (RelativeLayout) activity.findViewById(R.id.bet_RLayout_inplay_bubbleRight);
        newUserInplayLayout = (RelativeLayout) activity.findViewById(R.id.main_RLayout_newUser_inplay);
        inplayTutorialMask = (RelativeLayout) activity.findViewById(R.id.bet_RLayout_inplay_tutorialMask);
        csPanel = (RelativeLayout) activity.findViewById(R.id.main_RLayout_cs);
        bonusPanel = (RelativeLayout) activity.findViewById(R.id.main_RLayout_bonus);
        buttonLayout = (LinearLayout) activity.findViewById(R.id.bet_LLayout_button);
        subBarLayout = (LinearLayout) activity.findViewById(R.id.bet_LLayout_subBar);
        fpkListView = (ListView) activity.findViewById(R.id.bet_listView_fpk);
        filterButton = (Button) activity.findViewById(R.id.bet_button_filter);
        analysisButton = (Button) activity.findViewById(R.id.bet_button_analysis);
        inplayWebView = (WebView) activity.findViewById(R.id.bet_webView_inplay);
        inplayBackImage = (ImageView) activity.findViewById(R.id.bet_imageView_inplay_back);
        goldCountText = (TextView) activity.findViewById(R.id.bet_textView_goldCount);
        silverCountText = (TextView) activity.findViewById(R.id.bet_textView_silverCount);
        goldText = (TextView) activity.findViewById(R.id.bet_textView_gold);
        silverText = (TextView) activity.findViewById(R.id.bet_textView_silver);
        goldImage = (ImageView) activity.findViewById(R.id.bet_imageView_gold);
        silverImage = (ImageView) activity.findViewById(R.id.bet_imageView_silver);
        inplayButton = (Button) activity.findViewById(R.id.bet_button_inplay);
        fpkButton = (Button) activity.findViewById(R.id.bet_button_fpk);
        refreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.bet_fpk_refresh_layout);
        keyboardTopPanel = (RelativeLayout) activity.findViewById(R.id.bet_RLayout_keyboardTop);
        goldButton = (Button) activity.findViewById(R.id.bet_button_changeGold);
        silverButton = (Button) activity.findViewById(R.id.bet_button_changeSilver);
        closeButton = (Button) activity.findViewById(R.id.bet_button_close);
        // Hidden until the fpk branch of loadList shows it; the inplay branch hides it again.
        subBarLayout.setVisibility(View.GONE);

        // Mode 0 is Context.MODE_PRIVATE.
        firstPrefs = activity.getSharedPreferences("first_pref", 0);
        isFirstInBet = firstPrefs.getInt("isFirstIn_Bet", 0);

        // Starts the first inplay load before the listeners below are attached; its onPostExecute
        // is posted to the main thread, so it runs only after this method returns.
        loadList("inplay", searchStr, gameType, orderType);

        // Runs on every layout pass of the main layout, so the soft keyboard opening or closing is
        // detected as a change in the visible window frame rather than through an event.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {

                Rect r = new Rect();

                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                // positive when the soft keyboard covers part of the window
                int screenHeight = activity.getWindow().getDecorView().getRootView().getHeight();
                // Worked case: with a root height of 1920 and a visible bottom of 1000, 1920 -
                // 1000 - 144 = 776, so the keyboard bar appears; with the visible bottom at 1920
                // the result is -144 and the normal bars return.
                int keypadHeight = screenHeight - r.bottom - 144;

                adjustKeyboard(keypadHeight);
            }
        });

        // The swipe spinner stops at once and the loading panel shown by FpkLoadTask takes its
        // place; the current filter is reused for the reload.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(false);
                loadList("fpk", searchStr, gameType, orderType);
            }
        });

        applyFonts();

        // Each tab tap reloads from the server; nothing loaded for the other mode is reused.
        inplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadList("inplay", searchStr, gameType, orderType);
                // Writes 2 under isFirstIn_Bet; the fpk tab writes 1 under the same key.
                SharedPreferences.Editor firstEditor = firstPrefs.edit();
                firstEditor.putInt("isFirstIn_Bet", 2);
                firstEditor.apply();
            }
        });

        fpkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the filter saved by the last filter result. filterPrefs is assigned
                // here, and onActivityResult writes through it. The filter button is made
                // visible only by the fpk branch of loadList.
                filterPrefs = activity.getSharedPreferences("first_filter", 0);
                filterStr = filterPrefs.getString("isFirstIn_filterstr", filterDefault);
                filterGame = filterPrefs.getString("isFirstIn_filtergame", filterDefault);
                filterOrder = filterPrefs.getString("isFirstIn_filterorder", filterDefault);
                if(filterGame != "") {
                    searchStr = filterStr;
                    gameType = filterGame;
                    orderType = filterOrder;
                    loadList("fpk", searchStr, gameType, orderType);
                }else{
                    searchStr = "";
                    gameType = "";
                    orderType = "";
                    loadList("fpk", searchStr, gameType, orderType);
                }
                SharedPreferences.Editor firstEditor = firstPrefs.edit();
                firstEditor.putInt("isFirstIn_Bet", 1);
                firstEditor.apply();

            }
        });

        // Started through the activity with a plain request code, so the activity receives the
        // result and must forward it to this fragment's onActivityResult for the new filter to
        // apply.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setClass(activity, BetFilterActivity.class);
                intent.putExtra("result_search_str", searchStr);
                intent.putExtra("result_game_type", gameType);
                intent.putExtra("result_order_type", orderType);
                activity.startActivityForResult(intent, filterRequestCode);
            }
        });

        analysisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(activity, BetAnalysisActivity.class);
                activity.startActivity(intent);
            }
        });

        // Reports the tap to both analytics services, then offers LoginActivity; accepting
        // finishes the host activity and clears the cached login, while the other button only
        // closes the dialog.
        inplayNotLoginPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(activity, "login_from_inplay");
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("login_from_inplay").build());
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.message_title));
                dialog.setMessage(getResources().getString(R.string.ranking_label_noLogin));
                dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(activity, LoginActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                        // After this the cached login is empty, which every check in this file
                        // reads as being logged out.
                        AppUtils.deleteCache(activity);
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.logout_message_button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.create().show();
            }
        });

        // Steps back through historyUrls by loading the newest saved page and popping it. For
        // example, with two pages saved, a tap loads entry 1 and leaves historyIndex at 1. The
        // back image hides when the page being returned to is on inplayHost, since that is where
        // the history starts.
        inplayBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(historyIndex != 0) {
                    if (historyUrls[historyIndex - 1].contains(inplayHost)) {
                        inplayBackImage.setVisibility(View.GONE);
                    }
                    inplayWebView.loadUrl(historyUrls[historyIndex - 1]);
                    historyIndex -= 1;
                }
            }
        });

        // Keyboard-bar switch: it changes selectedCoin, the focused row's coin icon and the two
        // buttons' look; adjustKeyboard redraws the same look from selectedCoin each time the
        // keyboard appears.
        goldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCoin = goldCoinCode;
                if (selectedCoinImage != null) {
                    selectedCoinImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                }
                goldButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_left_clicked));
                goldButton.setTextColor(getResources().getColor(R.color.colorWhite));
                silverButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_right_unclicked));
                silverButton.setTextColor(getResources().getColor(R.color.colorKeyboardButtonUnchecked));
            }
        });

        silverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCoin = silverCoinCode;
                if (selectedCoinImage != null) {
                    selectedCoinImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                }
                goldButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_left_unclicked));
                goldButton.setTextColor(getResources().getColor(R.color.colorKeyboardButtonUnchecked));
                silverButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_right_clicked));
                silverButton.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        });

        // Hides the soft keyboard and restores the normal bars; a row whose amount is still empty
        // slides back to its coin choice.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager methodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                methodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                hideKeyboardPanel();

            }
        });
    }

    /**
     * Both handled results reload the fpk list with the filter in effect after the branch; other
     * request codes or result codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The filter screen's result replaces the current filter and reloads. The three values are
        // then saved under the isFirstIn_filter keys, which the fpk tab click reads back later.
        if (requestCode == filterRequestCode && resultCode == activity.RESULT_OK) {

            searchStr = intent.getStringExtra("search_str");
            gameType = intent.getStringExtra("game_type");
            orderType = intent.getStringExtra("order_type");
            loadList("fpk", searchStr, gameType, orderType);

            SharedPreferences.Editor filterEditor = filterPrefs.edit();
            filterEditor.putString("isFirstIn_filterstr", searchStr);
            filterEditor.putString("isFirstIn_filtergame", gameType);
            filterEditor.putString("isFirstIn_filterorder", orderType);
            filterEditor.apply();

        }

        // Returning from a room page reloads the list first, then keeps the room id and selection
        // that the page returned; each value falls back to empty when the intent or its extras are
        // absent.
        if (requestCode == contentRequestCode && resultCode == activity.RESULT_OK) {

            loadList("fpk", searchStr, gameType, orderType);

            contentRoomId = intent != null && intent.getExtras() != null ? intent.getExtras().getString("ContentRoomId") : "";
            selectionResult = intent != null && intent.getExtras() != null ? intent.getExtras().getString("ContentSelResult") : "";

        }
    }

    /**
     * Only fpk and inplay are handled, so any other type leaves the screen unchanged. Each branch
     * sets the static mode flags, then the visibility, then starts a new task, so several loads
     * can be in flight at once and each applies its result when it arrives.
     */
    private void loadList(String type, String searchStr, String gameType, String orderType) {

        switch (type) {

            case "fpk":

                isFpkMode = true;
                isInplayMode = false;

                inplayBackImage.setVisibility(View.GONE);
                inplayNotLoginPanel.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                fpkListView.setVisibility(View.VISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                analysisButton.setVisibility(View.GONE);
                inplayWebView.setVisibility(View.GONE);
                subBarLayout.setVisibility(View.VISIBLE);
                goldCountText.setVisibility(View.VISIBLE);
                silverCountText.setVisibility(View.VISIBLE);
                goldText.setVisibility(View.VISIBLE);
                silverText.setVisibility(View.VISIBLE);
                goldImage.setVisibility(View.VISIBLE);
                silverImage.setVisibility(View.VISIBLE);

                // Read here and again in FpkLoadTask after the rows exist; only that later read
                // decides whether the tutorial shows.
                isFirstFpk = activity.getSharedPreferences("first_pref", 0).getBoolean("isFirstIn_FPK", true);

                // The tab background image marks the active tab: tab_two_right for fpk and
                // tab_two_left for inplay.
                buttonLayout.setBackground(getResources().getDrawable(R.drawable.tab_two_right));
                // Parameters in order: cached login, search text, game type, order type, passed on
                // as one array to ApiClient.searchBets.
                String[] params = {AppUtils.readCache(activity), searchStr, gameType, orderType};
                new FpkLoadTask(activity).execute(params);

                break;

            case "inplay":

                isFpkMode = false;
                isInplayMode = true;

                inplayBackImage.setVisibility(View.GONE);
                // Brought to front so that, once shown by a link to another host, the back image
                // sits above the web view.
                inplayBackImage.bringToFront();
                inplayNotLoginPanel.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);
                fpkListView.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                analysisButton.setVisibility(View.VISIBLE);
                // Colour 0 is fully transparent, so the page is drawn over whatever lies behind
                // the web view.
                inplayWebView.setBackgroundColor(0);
                // Kept hidden until the chrome client set by InplayLoadTask sees progress 100, and
                // only if inplay mode is still active at that moment.
                inplayWebView.setVisibility(View.GONE);
                subBarLayout.setVisibility(View.GONE);
                // INVISIBLE keeps these views' space in the bar, unlike GONE, so the layout does
                // not shift when switching modes.
                goldCountText.setVisibility(View.INVISIBLE);
                silverCountText.setVisibility(View.INVISIBLE);
                goldText.setVisibility(View.INVISIBLE);
                silverText.setVisibility(View.INVISIBLE);
                goldImage.setVisibility(View.INVISIBLE);
                silverImage.setVisibility(View.INVISIBLE);

                buttonLayout.setBackground(getResources().getDrawable(R.drawable.tab_two_left));
                // Only the cached login is sent for the inplay page.
                String[] iParams = {AppUtils.readCache(activity)};
                new InplayLoadTask(activity).execute(iParams);

                break;
        }
    }

    /**
     * Handles link navigation inside the inplay page. A link on inplayHost resets the history and
     * hides the back image; any other link saves the page being left and shows the back image.
     * Example: from the start page, tapping a link to another host stores the start page as entry
     * 0 and sets historyIndex to 1.
     */
    private class InplayWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains(inplayHost)) {
                inplayBackImage.setVisibility(View.GONE);
                historyUrls = new String[20];
                historyIndex = 0;
            } else {
                inplayBackImage.setVisibility(View.VISIBLE);
                // With all 20 slots used, the 21st save first copies the array to 40 slots and
                // then stores at index 20.
                if (historyIndex == historyUrls.length) historyUrls = Arrays.copyOf(historyUrls, historyIndex * 2);
                // Saves the page being left, read from the web view, not the target url.
                historyUrls[historyIndex] = inplayWebView.getUrl();
                historyIndex += 1;
            }
            // Returning true means WebView itself does not navigate; the explicit loadUrl then
            // loads the target in the same view.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Fetches the url of the inplay page. Its fields are written by the parse on the background
     * thread and read in onPostExecute, which AsyncTask runs on the main thread after
     * doInBackground returns.
     */
    @SuppressLint("StaticFieldLeak")
    private class InplayLoadTask extends AsyncTask {

        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        String data = "";
        private final Context context;

        InplayLoadTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            loadingPanel.setVisibility(View.VISIBLE);
            loadingPanel.bringToFront();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return parseInplayResponse((String[]) params);
        }

        /**
         * Returns the reply's status string, or null when the reply cannot be parsed as JSON. A
         * key that is missing or JSON null leaves its field empty.
         */
        protected String parseInplayResponse(String... params) {

            String response = ApiClient.fetchInplayIframe(params);

            try {
                JSONObject jsonResult = new JSONObject(response);

                if (!jsonResult.isNull("status")) {
                    status = jsonResult.getString("status");
                }

                if (!jsonResult.isNull("err_id")) {
                    errId = jsonResult.getString("err_id");
                }

                if (!jsonResult.isNull("err_code")) {
                    errCode = jsonResult.getString("err_code");
                }

                if (!jsonResult.isNull("err_msg")) {
                    errMsg = jsonResult.getString("err_msg");
                }

                if (!jsonResult.isNull("data")) {
                    data = jsonResult.getString("data");
                }

                return status;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Stops when the fragment is no longer attached, since getResources and the views
            // below need an attached fragment.
            if (getActivity() == null) return;
            if ("true".equals(result)) {
                // Keeps the loading panel up and the page hidden while loading; at 100 the panel
                // goes and the page shows only if the user has not switched to fpk in the
                // meantime.
                inplayWebView.setWebChromeClient(new WebChromeClient() {
                    public void onProgressChanged(WebView view, int progress) {
                        if (progress == 100) {
                            loadingPanel.setVisibility(RelativeLayout.GONE);
                            if (isInplayMode) {
                                inplayWebView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            loadingPanel.setVisibility(RelativeLayout.VISIBLE);
                            inplayWebView.setVisibility(View.GONE);
                        }
                    }
                });
                inplayWebView.setWebViewClient(new InplayWebViewClient());
                inplayWebView.getSettings().setJavaScriptEnabled(true);
                inplayWebView.loadUrl(data);
                try {
                    // inplayHost is taken from the returned url; a malformed url leaves the host
                    // unchanged.
                    URL inplayUrl = new URL(data);
                    inplayHost = inplayUrl.getHost();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // The tutorial shows while isFirstIn_INPLAY is unset or still true.
                firstPrefs = activity.getSharedPreferences("first_pref", 0);
                isFirstInplay = firstPrefs.getBoolean("isFirstIn_INPLAY", true);

                if (isFirstInplay) {
                    showInplayTutorial();
                }

                // An empty login shows the not-logged-in panel over the page; otherwise each
                // balance is fetched by its own task.
                if ("".equals(AppUtils.readCache(activity))) {
                    inplayNotLoginPanel.setVisibility(View.VISIBLE);
                    inplayNotLoginPanel.bringToFront();
                } else {
                    String[] params = {AppUtils.readCache(activity), "gold"};
                    new BalanceTask(activity).execute(params);
                    String[] params1 = {AppUtils.readCache(activity), "silver"};
                    new BalanceTask(activity).execute(params1);
                }

            } else if ("false".equals(result)) {
                // A false status is first logged with the device model, the last request details
                // kept by ApiClient, and the local time formatted as yyyy/MM/dd HH:mm:ss. errCode
                // 710101 then shows the server message and leads to LoginActivity when the dialog
                // is cancelled or by its button. Codes accepted by AppUtils.isAllowedCode lead there
                // only when the dialog is cancelled. Any other code just shows the message.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String apiErrTime = sdf.format(new Date());
                ApiErrorLogDao logDao = new ApiErrorLogDao(activity);
                logDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, apiErrTime);
                if ("710101".equals(errCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });

                    dialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });

                    dialog.create().show();
                    // The login cache is cleared as soon as the dialog is shown, before the user
                    // answers it.
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(activity, LoginActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(activity);
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.create().show();
                }
            } else {
                // A null result, from a reply that could not be parsed, or any status other than
                // true or false shows the generic api error message.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.message_title));
                dialog.setMessage(getResources().getString(R.string.api_error_message));
                dialog.create().show();
            }
        }
    }

    /**
     * Loads the room list. doInBackground only fetches and returns the raw reply string, and
     * parseFpkResponse runs in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class FpkLoadTask extends AsyncTask {

        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        String data = "";
        JSONArray rooms = null;
        private final Context context;

        FpkLoadTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            loadingPanel.setVisibility(View.VISIBLE);
            loadingPanel.bringToFront();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return ApiClient.searchBets((String[]) params);
        }

        /**
         * Runs on the main thread from onPostExecute, so the rows and their listeners never read
         * the arrays while they are replaced.
         */
        protected String parseFpkResponse(String response) {

            try {
                JSONObject jsonResult = new JSONObject(response);

                if (!jsonResult.isNull("status")) {
                    status = jsonResult.getString("status");
                }

                if (!jsonResult.isNull("err_id")) {
                    errId = jsonResult.getString("err_id");
                }

                if (!jsonResult.isNull("err_code")) {
                    errCode = jsonResult.getString("err_code");
                }

                if (!jsonResult.isNull("err_msg")) {
                    errMsg = jsonResult.getString("err_msg");
                }

                if (!jsonResult.isNull("data")) {
                    data = jsonResult.getString("data");

                    // data arrives as a JSON string and is parsed a second time to reach img_path
                    // and rooms.
                    JSONObject jsonData = new JSONObject(data);

                    if (!jsonData.isNull("img_path")) {
                        imagePath = jsonData.getString("img_path");
                    }

                    if (!jsonData.isNull("rooms")) {
                        // rooms is read with getString and reparsed, which accepts either a nested
                        // array or a string holding one, since org.json coerces the value to text.
                        rooms = new JSONArray(jsonData.getString("rooms"));
                    }

                    // When data has no rooms, roomsLength is 0 and all nineteen arrays become
                    // empty, so the list shows no rows. The arrays are replaced only when data is
                    // present.
                    int roomsLength = (rooms != null ? rooms.length() : 0);
                    contests = new String[roomsLength];
                    options = new String[roomsLength];
                    optionIds = new String[roomsLength];
                    descriptions = new String[roomsLength];
                    roomNames = new String[roomsLength];
                    roomIds = new String[roomsLength];
                    endTimes = new String[roomsLength];
                    cashPayouts = new String[roomsLength];
                    coinPayouts = new String[roomsLength];
                    payoutAnswers = new String[roomsLength];
                    amounts = new String[roomsLength];
                    virtualAmounts = new String[roomsLength];
                    results = new String[roomsLength];
                    urls = new String[roomsLength];
                    totalVotedPoints = new String[roomsLength];
                    totalVotedVirtualPoints = new String[roomsLength];
                    totalPointRewards = new String[roomsLength];
                    totalVirtualPointRewards = new String[roomsLength];
                    roomTypes = new String[roomsLength];

                    // Every room key is required: getString throws on a missing key, the catch
                    // returns null, and the whole load ends with the generic error dialog.
                    for (int ii = 0; ii < roomsLength; ii++) {
                        contests[ii] = rooms.getJSONObject(ii).getString("contest");
                        options[ii] = rooms.getJSONObject(ii).getString("option");
                        optionIds[ii] = rooms.getJSONObject(ii).getString("option_id");
                        descriptions[ii] = rooms.getJSONObject(ii).getString("description");
                        roomNames[ii] = rooms.getJSONObject(ii).getString("room_name");
                        roomIds[ii] = rooms.getJSONObject(ii).getString("room_id");
                        endTimes[ii] = rooms.getJSONObject(ii).getString("end_time");
                        cashPayouts[ii] = rooms.getJSONObject(ii).getString("cash_payout");
                        coinPayouts[ii] = rooms.getJSONObject(ii).getString("coin_payout");
                        payoutAnswers[ii] = rooms.getJSONObject(ii).getString("payout_answer");
                        amounts[ii] = rooms.getJSONObject(ii).getString("amount");
                        virtualAmounts[ii] = rooms.getJSONObject(ii).getString("virtual_amount");
                        results[ii] = rooms.getJSONObject(ii).getString("result");
                        urls[ii] = rooms.getJSONObject(ii).getString("url");
                        totalVotedPoints[ii] = rooms.getJSONObject(ii).getString("totoal_voted_point");
                        totalVotedVirtualPoints[ii] = rooms.getJSONObject(ii).getString("total_voted_virtual_point");
                        totalPointRewards[ii] = rooms.getJSONObject(ii).getString("totoal_point_reward");
                        totalVirtualPointRewards[ii] = rooms.getJSONObject(ii).getString("total_virtual_point_reward");
                        roomTypes[ii] = rooms.getJSONObject(ii).getString("room_type");
                    }
                }

                // Returns the status read from the reply, whether or not data was present.
                return status;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void onPostExecute(Object result) {
            // The raw reply is parsed here on the main thread; result then holds the status string
            // or null.
            result = parseFpkResponse((String) result);
            super.onPostExecute(result);
            if (getActivity() == null) return;
            // Hidden before the status is checked, so the panel also closes when the load fails.
            loadingPanel.setVisibility(View.GONE);
            if ("true".equals(result)) {
                // A new list rather than a cleared one; the previous adapter keeps its own list
                // until setAdapter replaces it.
                resultList = new ArrayList<>();
                int roomsLength = roomIds.length;
                for (int ii = 0; ii < roomsLength; ii++) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("option", options[ii]);
                    item.put("option_id", optionIds[ii]);
                    StringBuilder resultsBuilder = new StringBuilder("");
                    try {
                        // A room's result field is a JSON array of choice labels, joined here with
                        // newlines: [A, B, C] becomes A, newline, B, newline, C with no trailing
                        // newline. A value that does not parse leaves the entry empty.
                        JSONArray resultArray = new JSONArray(results[ii]);
                        for (int iii = 0; iii < resultArray.length(); iii++) {
                            if (iii == resultArray.length() - 1) {
                                resultsBuilder.append(resultArray.getString(iii));
                            } else {
                                resultsBuilder.append(resultArray.getString(iii)).append("\n");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    item.put("result", String.valueOf(resultsBuilder));
                    item.put("room_name", roomNames[ii]);
                    item.put("room_id", roomIds[ii]);
                    // Keeps only the text before the first space; a value with no space is kept
                    // whole.
                    String[] endTimeArray = endTimes[ii].split(" ");
                    item.put("end_time", endTimeArray[0]);
                    item.put("totoal_voted_point", totalVotedPoints[ii]);
                    item.put("total_voted_virtual_point", totalVotedVirtualPoints[ii]);
                    item.put("room_type", roomTypes[ii]);
                    resultList.add(item);
                }
                // SimpleAdapter binds only these four keys into the four text views; everything
                // else in a row is set up by hand in getView.
                resultAdapter = new SimpleAdapter(activity, resultList, R.layout.listview_bet_fpk, new String[]{"room_name", "end_time", "totoal_voted_point", "total_voted_virtual_point"}, new int[]{R.id.bet_textView_roomName, R.id.bet_textView_endTime, R.id.bet_textView_goldCount, R.id.bet_textView_silverCount}) {
                    @Override
                    public Object getItem(int position) {
                        return resultList.get(position);
                    }

                    // one view type per row, so a row view is only ever reused for its own position
                    @Override
                    public int getViewTypeCount() {
                        // Math.max keeps the count at 1 or more, since ListView requires at least
                        // one view type even when there are no rows.
                        return Math.max(getCount(), 1);
                    }

                    @Override
                    public int getItemViewType(int position) {
                        return position;
                    }

                    @Override
                    public View getView(final int position, View convertView, final ViewGroup parent) {
                        // The setup below runs once per row view; a reused view comes back
                        // unchanged, carrying the listeners it got here.
                        if (convertView == null) {
                            // A freshly inflated view is handed to SimpleAdapter so that it binds
                            // the four mapped texts into that view.
                            convertView = super.getView(position, LayoutInflater.from(context).inflate(R.layout.listview_bet_fpk, null), parent);

                            // The typefaces are loaded from assets again for each new row view.
                            Typeface chineseFont = Typeface.createFromAsset(activity.getAssets(), "fonts/hyzhuzichaorantiw.ttf");
                            TextView totalText = (TextView) convertView.findViewById(R.id.bet_textView_total);
                            totalText.setTypeface(chineseFont);

                            Typeface impactFont = Typeface.createFromAsset(activity.getAssets(), "fonts/impact.ttf");
                            TextView goldCountText = (TextView) convertView.findViewById(R.id.bet_textView_goldCount);
                            TextView silverCountText = (TextView) convertView.findViewById(R.id.bet_textView_silverCount);
                            goldCountText.setTypeface(impactFont);
                            silverCountText.setTypeface(impactFont);

                            final RelativeLayout doneLayout = (RelativeLayout) convertView.findViewById(R.id.bet_RLayout_done);
                            final LinearLayout endTimeLayout = (LinearLayout) convertView.findViewById(R.id.bet_LLayout_endtime);
                            final ImageView optionImage = (ImageView) convertView.findViewById(R.id.bet_imageView_option);
                            final RadioGroup optionGroup = (RadioGroup) convertView.findViewById(R.id.bet_radioGroup_option);
                            final LinearLayout coinTypeView = (LinearLayout) convertView.findViewById(R.id.bet_LLayout_coinType);
                            final LinearLayout betAmountLayout = (LinearLayout) convertView.findViewById(R.id.bet_LLayout_betAmount);
                            final LinearLayout goldButtonLayout = (LinearLayout) convertView.findViewById(R.id.bet_button_gold);
                            final LinearLayout silverButtonLayout = (LinearLayout) convertView.findViewById(R.id.bet_button_silver);
                            final LinearLayout detailLayout = (LinearLayout) convertView.findViewById(R.id.bet_LLayout_goDetail);
                            final Button submitButton = (Button) convertView.findViewById(R.id.bet_button_submit);
                            final EditText amountEdit = (EditText) convertView.findViewById(R.id.bet_editText_amount);
                            final ImageView selectedCoinView = (ImageView) convertView.findViewById(R.id.bet_imageView_selCoin);
                            final TextView doneText = (TextView) convertView.findViewById(R.id.bet_textView_done);

                            // The room type decides the header: done, send and prepare replace the
                            // end time with their label, and any other type shows the end time.
                            final String rType = resultList.get(position).get("room_type");

                            if (roomTypeDone.equals(rType)) {
                                endTimeLayout.setVisibility(View.GONE);
                                doneLayout.setVisibility(View.VISIBLE);
                                doneText.setText(getResources().getString(R.string.bet_label_done));
                            } else if (roomTypeSend.equals(rType)) {
                                endTimeLayout.setVisibility(View.GONE);
                                doneLayout.setVisibility(View.VISIBLE);
                                doneText.setText(getResources().getString(R.string.bet_label_send));
                            } else if (roomTypePrepare.equals(rType)) {
                                endTimeLayout.setVisibility(View.GONE);
                                doneLayout.setVisibility(View.VISIBLE);
                                doneText.setText(getResources().getString(R.string.bet_label_prepare));
                            } else {
                                endTimeLayout.setVisibility(View.VISIBLE);
                                doneLayout.setVisibility(View.GONE);
                            }

                            final String optionId;
                            if (resultList.get(position).get("option_id") != null) {
                                optionId = resultList.get(position).get("option_id");
                            } else {
                                optionId = "";
                            }
                            // Example: with imagePath p and option_id 7 the url is p/list/7.png.
                            // Picasso shows the default drawable while loading and also when the
                            // load fails.
                            String imageFile = imagePath + "/list/" + optionId + ".png";
                            com.squareup.picasso.Picasso.with(parent.getContext())
                                    .load(imageFile)
                                    .placeholder(getResources().getDrawable(R.drawable.symbols_images_betlistdefault))
                                    .error(getResources().getDrawable(R.drawable.symbols_images_betlistdefault))
                                    .fit()
                                    .centerCrop()
                                    .into(optionImage);

                            try {
                                // Adds one radio button per entry of the room's result array, each
                                // followed by a one-pixel divider view; removeAllViews first
                                // clears what the layout itself placed in the group.
                                JSONArray resultArray = new JSONArray(results[position]);
                                optionGroup.removeAllViews();
                                for (int i = 0; i < resultArray.length(); i++) {
                                    RadioButton radioButton = (RadioButton) activity.getLayoutInflater().inflate(R.layout.radio_button_bet, null);
                                    radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    radioButton.setText(resultArray.getString(i));
                                    // While logged out, tapping a choice opens LoginActivity; when
                                    // logged in, the tap only checks the choice.
                                    radioButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if ("".equals(AppUtils.readCache(activity))) {
                                                Intent intent = new Intent();
                                                intent.setClass(activity, LoginActivity.class);
                                                activity.startActivity(intent);
                                            }
                                        }
                                    });
                                    // For done, send and prepare rooms each choice is disabled,
                                    // along with both coin buttons.
                                    if (roomTypeDone.equals(rType) || roomTypeSend.equals(rType) || roomTypePrepare.equals(rType)) {
                                        radioButton.setEnabled(false);
                                        goldButtonLayout.setEnabled(false);
                                        silverButtonLayout.setEnabled(false);
                                    }
                                    optionGroup.addView(radioButton);
                                    View divider = new View(activity);
                                    divider.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                                    divider.setBackgroundColor(getResources().getColor(R.color.colorUnderLine));
                                    optionGroup.addView(divider);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Logged out, it opens LoginActivity and reports login_from_fpk to
                            // both analytics services. Logged in, it opens the room page unless
                            // the room is in prepare state. The room type is sent as its display
                            // label, which is empty for open rooms, and sel_result is the last
                            // option selected in any row.
                            detailLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if ("".equals(AppUtils.readCache(activity))) {
                                        Intent intent = new Intent();
                                        intent.setClass(activity, LoginActivity.class);
                                        activity.startActivity(intent);
                                        com.umeng.analytics.MobclickAgent.onEvent(activity, "login_from_fpk");
                                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("login_from_fpk").build());
                                    } else if (!roomTypePrepare.equals(rType)) {
                                        final String roomId = roomIds[position];
                                        final String roomType = rType;
                                        String roomTypeStr = "";
                                        if (roomTypeDone.equals(roomType)) {
                                            roomTypeStr = getResources().getString(R.string.bet_label_done);
                                        } else if (roomTypeSend.equals(roomType)) {
                                            roomTypeStr = getResources().getString(R.string.bet_label_send);
                                        } else if (roomTypePrepare.equals(roomType)) {
                                            roomTypeStr = getResources().getString(R.string.bet_label_prepare);
                                        }
                                        Intent intent = new Intent();
                                        intent.putExtra("room_id", roomId);
                                        intent.putExtra("room_type", roomTypeStr);
                                        intent.putExtra("sel_result", selectedOption);
                                        intent.setClass(activity, BetContentActivity.class);
                                        activity.startActivityForResult(intent, contentRequestCode);
                                    }
                                }
                            });

                            // Choosing an option stores its label. If some amount field has had
                            // focus, the row where a coin was last picked then slides back from
                            // its amount field to its coin choice, and that row may differ from
                            // this one.
                            optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    int selectedId = optionGroup.getCheckedRadioButtonId();
                                    // The group gives its radio buttons generated ids when they
                                    // are added, and the checked one is found through the activity
                                    // by that id.
                                    RadioButton selectedButton = (RadioButton) activity.findViewById(selectedId);
                                    selectedOption = selectedButton.getText().toString();
                                    if (amountEditText != null) {
                                        amountLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.out_to_right));
                                        amountLayout.setVisibility(View.INVISIBLE);
                                        coinTypeLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.in_from_left));
                                        coinTypeLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            // Needs a login and a checked option. With both, it records gold,
                            // slides the coin choice out and the amount field in, focuses the
                            // field and asks for the keyboard. This row's layouts become
                            // amountLayout and coinTypeLayout so the keyboard bar can undo the
                            // swap. Without an option it keeps the coin choice and shows an error
                            // dialog.
                            goldButtonLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int selectedId = optionGroup.getCheckedRadioButtonId();
                                    RadioButton selectedButton = (RadioButton) activity.findViewById(selectedId);
                                    if ("".equals(AppUtils.readCache(activity))) {
                                        Intent intent = new Intent();
                                        intent.setClass(activity, LoginActivity.class);
                                        activity.startActivity(intent);
                                    } else {
                                        if (selectedButton != null) {
                                            selectedCoin = goldCoinCode;
                                            selectedCoinView.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                                            coinTypeView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.out_to_left));
                                            coinTypeView.setVisibility(View.INVISIBLE);
                                            betAmountLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.in_from_right));
                                            betAmountLayout.setVisibility(View.VISIBLE);
                                            amountEdit.requestFocus();
                                            coinTypeLayout = coinTypeView;
                                            amountLayout = betAmountLayout;
                                            InputMethodManager methodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            methodManager.showSoftInput(amountEdit, InputMethodManager.SHOW_IMPLICIT);
                                        } else {
                                            coinTypeView.setVisibility(View.VISIBLE);
                                            betAmountLayout.setVisibility(View.INVISIBLE);
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.alertDialog);
                                            dialog.setMessage(getResources().getString(R.string.bet_message_blank_option_error));
                                            dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                            dialog.create().show();
                                        }
                                    }
                                }
                            });

                            // Mirrors the gold handler, using silverCoinCode and the silver icon.
                            silverButtonLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int selectedId = optionGroup.getCheckedRadioButtonId();
                                    RadioButton selectedButton = (RadioButton) activity.findViewById(selectedId);
                                    if ("".equals(AppUtils.readCache(activity))) {
                                        Intent intent = new Intent();
                                        intent.setClass(activity, LoginActivity.class);
                                        activity.startActivity(intent);
                                    } else {
                                        if (selectedButton != null ) {
                                            selectedCoin = silverCoinCode;
                                            selectedCoinView.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                                            coinTypeView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.out_to_left));
                                            coinTypeView.setVisibility(View.INVISIBLE);
                                            betAmountLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.in_from_right));
                                            betAmountLayout.setVisibility(View.VISIBLE);
                                            amountEdit.requestFocus();
                                            InputMethodManager methodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            methodManager.showSoftInput(amountEdit, InputMethodManager.SHOW_IMPLICIT);
                                            coinTypeLayout = coinTypeView;
                                            amountLayout = betAmountLayout;
                                        } else {
                                            coinTypeView.setVisibility(View.VISIBLE);
                                            betAmountLayout.setVisibility(View.INVISIBLE);
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.alertDialog);
                                            dialog.setMessage(getResources().getString(R.string.bet_message_blank_option_error));
                                            dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                            dialog.create().show();
                                        }
                                    }
                                }
                            });

                            // Copies this row's room, contest, choice and typed amount into the
                            // shared bet fields, then asks BetLimitTask for the room's limits;
                            // BetSubmitTask starts only after those limits are checked.
                            submitButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    int selectedId = optionGroup.getCheckedRadioButtonId();
                                    RadioButton selectedButton = (RadioButton) activity.findViewById(selectedId);
                                    selectedOption = selectedButton.getText().toString();
                                    selectedRoomId = roomIds[position];
                                    // selectedContest takes this row's contest value, not its
                                    // option_id. It becomes the last element of the BetSubmitTask
                                    // parameters.
                                    selectedContest = contests[position];
                                    betAmount = amountEdit.getText().toString();
                                    // payout takes this room's total for the chosen coin:
                                    // totoal_voted_point for gold, total_voted_virtual_point for
                                    // silver. With no coin chosen it keeps its previous value.
                                    if(selectedCoin.equals(goldCoinCode)) {
                                        payout = totalVotedPoints[position];
                                    }
                                    if(selectedCoin.equals(silverCoinCode)) {
                                        payout = totalVotedVirtualPoints[position];
                                    }

                                    // An empty amount is marked on the field, as the room page
                                    // does, and sends nothing.
                                    String[] params = {AppUtils.readCache(activity), selectedRoomId};
                                    if ("".equals(betAmount)) {
                                        amountEdit.setError(getResources().getString(R.string.editText_blank_error));
                                    } else {
                                        new BetLimitTask(activity).execute(params);
                                    }

                                    // The keyboard is hidden whether or not a request was sent.
                                    InputMethodManager methodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    methodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                            });

                            // When this row's field gains focus, the field and the row's coin icon
                            // become the targets of the keyboard bar's buttons and of
                            // adjustKeyboard.
                            amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        amountEditText = amountEdit;
                                        selectedCoinImage = selectedCoinView;
                                    }
                                }
                            });
                        }

                        return convertView;
                    }
                };
                // A new adapter on each load makes the list rebuild every row view, so row
                // listeners always close over the current arrays.
                fpkListView.setAdapter(resultAdapter);
                resultAdapter.notifyDataSetChanged();

                // This read, made after the rows exist, decides whether the fpk tutorial shows; it
                // is shown while the flag is unset or true.
                firstPrefs = activity.getSharedPreferences("first_pref", 0);
                isFirstFpk = firstPrefs.getBoolean("isFirstIn_FPK", true);

                if (isFirstFpk) {
                    showFpkTutorial();
                }

                // Balances are refreshed after each successful load, one task per coin, whether or
                // not a login is cached.
                String[] params = {AppUtils.readCache(activity), "gold"};
                new BalanceTask(activity).execute(params);
                String[] params1 = {AppUtils.readCache(activity), "silver"};
                new BalanceTask(activity).execute(params1);

            } else if ("false".equals(result)) {
                // A false status is logged and answered with the same three errCode branches as
                // InplayLoadTask, using the same dialogs and login redirects.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String apiErrTime = sdf.format(new Date());
                ApiErrorLogDao logDao = new ApiErrorLogDao(activity);
                logDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, apiErrTime);
                if ("710101".equals(errCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });

                    dialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });

                    dialog.create().show();
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(activity, LoginActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(activity);
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.create().show();
                }
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.message_title));
                dialog.setMessage(getResources().getString(R.string.api_error_message));
                dialog.create().show();
            }
        }
    }

    /**
     * Sets the tab and balance-count fonts once; each row view loads the same fonts again in
     * getView.
     */
    private void applyFonts() {
        Typeface chineseFont = Typeface.createFromAsset(activity.getAssets(), "fonts/hyzhuzichaorantiw.ttf");
        inplayButton.setTypeface(chineseFont);
        fpkButton.setTypeface(chineseFont);
        Typeface impactFont = Typeface.createFromAsset(activity.getAssets(), "fonts/impact.ttf");
        goldCountText.setTypeface(impactFont);
        silverCountText.setTypeface(impactFont);
    }

    /**
     * Tints the host's top and bottom bars and shows the fpk tutorial panel above everything else.
     * One tap stores isFirstIn_FPK as false and undoes the tints, using the firstPrefs that
     * FpkLoadTask assigned just before calling this.
     */
    private void showFpkTutorial() {
        if (activity != null) {
            activity.findViewById(R.id.main_LLayout_buttomBar).setBackgroundColor(getResources().getColor(R.color.colorUserTutorial));
            activity.findViewById(R.id.main_RLayout_topBar).setBackgroundColor(getResources().getColor(R.color.colorUserTutorial));
            newUserFpkPanel.setVisibility(View.VISIBLE);
            newUserFpkPanel.bringToFront();
            newUserFpkPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor firstEditor = firstPrefs.edit();
                    firstEditor.putBoolean("isFirstIn_FPK", false);
                    firstEditor.apply();
                    newUserFpkPanel.setVisibility(View.GONE);
                    activity.findViewById(R.id.main_LLayout_buttomBar).setBackgroundColor(getResources().getColor(R.color.colorNone));
                    activity.findViewById(R.id.main_RLayout_topBar).setBackgroundColor(getResources().getColor(R.color.colorNone));
                }
            });
        }
    }

    /**
     * Shows the host's inplay panel and this fragment's mask, tints the host bars and the cs
     * panel. Tapping either the mask or the host panel stores isFirstIn_INPLAY as false and undoes
     * every change made here.
     */
    private void showInplayTutorial() {
        if (activity != null) {
            activity.findViewById(R.id.main_RLayout_newUser_inplay).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.main_RLayout_newUser_inplay).bringToFront();
            activity.findViewById(R.id.main_LLayout_buttomBar).setBackgroundColor(getResources().getColor(R.color.colorUserTutorial));
            activity.findViewById(R.id.main_RLayout_topBar).setBackgroundColor(getResources().getColor(R.color.colorUserTutorial));
            activity.findViewById(R.id.main_RLayout_cs).setBackgroundColor(getResources().getColor(R.color.colorUserTutorialMask));
            inplayTutorialMask.setVisibility(View.VISIBLE);
            inplayTutorialMask.bringToFront();
            inplayTutorialMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor firstEditor = firstPrefs.edit();
                    firstEditor.putBoolean("isFirstIn_INPLAY", false);
                    firstEditor.apply();
                    activity.findViewById(R.id.main_RLayout_newUser_inplay).setVisibility(View.GONE);
                    activity.findViewById(R.id.main_LLayout_buttomBar).setBackgroundColor(getResources().getColor(R.color.colorNone));
                    activity.findViewById(R.id.main_RLayout_topBar).setBackgroundColor(getResources().getColor(R.color.colorNone));
                    activity.findViewById(R.id.main_RLayout_cs).setBackgroundColor(getResources().getColor(R.color.colorNone));
                    inplayTutorialMask.setVisibility(View.GONE);
                }
            });
            activity.findViewById(R.id.main_RLayout_newUser_inplay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor firstEditor = firstPrefs.edit();
                    firstEditor.putBoolean("isFirstIn_INPLAY", false);
                    firstEditor.apply();
                    activity.findViewById(R.id.main_RLayout_newUser_inplay).setVisibility(View.GONE);
                    activity.findViewById(R.id.main_LLayout_buttomBar).setBackgroundColor(getResources().getColor(R.color.colorNone));
                    activity.findViewById(R.id.main_RLayout_topBar).setBackgroundColor(getResources().getColor(R.color.colorNone));
                    activity.findViewById(R.id.main_RLayout_cs).setBackgroundColor(getResources().getColor(R.color.colorNone));
                    inplayTutorialMask.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fetches one balance; the parameters are the cached login and the word gold or silver. The
     * parse returns ok for any reply it can read, while showBalance acts only on a true status, so
     * a failed request leaves the count as it was.
     */
    @SuppressLint("StaticFieldLeak")
    private class BalanceTask extends AsyncTask {

        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        String data = "";
        String coinType = "";
        private final Context context;

        BalanceTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return parseBalanceResponse((String[]) params);
        }

        protected String parseBalanceResponse(String... params) {

            String response = ApiClient.fetchBalance(params);
            // coinType is taken from the second parameter and decides which count showBalance
            // updates.
            coinType = params[1];

            try {
                JSONObject jsonResult = new JSONObject(response);

                if (!jsonResult.isNull("status")) {
                    status = jsonResult.getString("status");
                }

                if (!jsonResult.isNull("err_id")) {
                    errId = jsonResult.getString("err_id");
                }

                if (!jsonResult.isNull("err_code")) {
                    errCode = jsonResult.getString("err_code");
                }

                if (!jsonResult.isNull("err_msg")) {
                    errMsg = jsonResult.getString("err_msg");
                }

                if (!jsonResult.isNull("data")) {
                    data = jsonResult.getString("data");
                }

                return "ok";

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void showBalance(String result) {
            super.onPostExecute(result);
            if ("true".equals(status)) {
                // The value from data is formatted by AppUtils.formatWithOneDecimal and written to
                // the count that matches coinType.
                String balanceStr = AppUtils.formatWithOneDecimal(data);
                if("gold".equals(coinType)) {
                    goldCountText.setText(balanceStr);
                }
                if("silver".equals(coinType)) {
                    silverCountText.setText(balanceStr);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            showBalance((String) result);
        }
    }

    /**
     * Places the bet. Parameters in order: login, coin code, option label, room id, amount,
     * contest. The progress dialog is shown for the length of the request.
     */
    @SuppressLint("StaticFieldLeak")
    private class BetSubmitTask extends AsyncTask {

        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        private final Context context;

        BetSubmitTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return parseBetResponse((String[]) params);
        }

        protected String parseBetResponse(String... params) {

            String response = ApiClient.placeBet(params);

            try {
                JSONObject jsonResult = new JSONObject(response);

                if (!jsonResult.isNull("status")) {
                    status = jsonResult.getString("status");
                }

                if (!jsonResult.isNull("err_id")) {
                    errId = jsonResult.getString("err_id");
                }

                if (!jsonResult.isNull("err_code")) {
                    errCode = jsonResult.getString("err_code");
                }

                if (!jsonResult.isNull("err_msg")) {
                    errMsg = jsonResult.getString("err_msg");
                }

                return "ok";

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The progress dialog is dismissed before the attach check, so it closes even when the
         * fragment is already gone.
         */
        protected void showBetResult(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (getActivity() == null) return;
            if ("true".equals(status)) {
                // The dialog's total is payout plus amount as whole numbers: with payout 200 and
                // amount 50 it shows 50 and 250.
                int betPayout = Integer.parseInt(payout);
                int betInit = Integer.parseInt(betAmount);
                int betEnd = betPayout + betInit;
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.betBetting_message_success_title));
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_bet_result, null);
                TextView betAmountText = (TextView) dialogView.findViewById(R.id.textView_betAmount);
                betAmountText.setText(betAmount);
                TextView allAmountText = (TextView) dialogView.findViewById(R.id.textView_allAmount);
                allAmountText.setText(String.valueOf(betEnd));
                ImageView coinImage = (ImageView) dialogView.findViewById(R.id.imageView_coin);
                ImageView coinImageAll = (ImageView) dialogView.findViewById(R.id.imageView_coin_all);
                if(selectedCoin.equals(goldCoinCode)) {
                    coinImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                    coinImageAll.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "fpk_quick_bet_gold");
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("fpk_quick_bet_gold").build());
                }
                if(selectedCoin.equals(silverCoinCode)) {
                    coinImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                    coinImageAll.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "fpk_quick_bet_silver");
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("fpk_quick_bet_silver").build());
                }
                dialog.setView(dialogView);
                // Closing the success dialog clears the bet fields and reloads the list with the
                // current filter, which fetches the room totals again.
                dialog.setNegativeButton(getResources().getString(R.string.betBetting_message_success_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        selectedOption = "";
                        selectedRoomId = "";
                        selectedContest = "";
                        betAmount = "";
                        payout = "";

                        loadList("fpk", searchStr, gameType, orderType);
                    }
                });
                // The builder's show creates and shows the dialog in one call.
                dialog.show();
            } else if ("false".equals(status)) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String apiErrTime = sdf.format(new Date());
                ApiErrorLogDao logDao = new ApiErrorLogDao(activity);
                logDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, apiErrTime);
                if ("710101".equals(errCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            // Login is started through this fragment, unlike in the list tasks,
                            // which start it through the activity.
                            BetFragment.this.startActivity(intent);
                            activity.finish();
                        }
                    });

                    dialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            BetFragment.this.startActivity(intent);
                            activity.finish();
                        }
                    });

                    dialog.create().show();
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errCode)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            BetFragment.this.startActivity(intent);
                            activity.finish();
                        }
                    });
                    dialog.create().show();
                    AppUtils.deleteCache(context);
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                    dialog.setTitle(getResources().getString(R.string.message_title));
                    dialog.setMessage(errMsg);
                    dialog.setNegativeButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    // For this errCode alone the dialog gains a button leading to PaymentActivity,
                    // the OK button is replaced by a cancel button, since a second negative button
                    // replaces the first, and fpk_failed is reported to both analytics services.
                    if("500610006".equals(errCode)) {
                        dialog.setPositiveButton(getResources().getString(R.string.betBetting_message_error_goDeposit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(context, PaymentActivity.class);
                                BetFragment.this.startActivity(intent);
                            }
                        });
                        dialog.setNegativeButton(getResources().getString(R.string.message_buttton_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        com.umeng.analytics.MobclickAgent.onEvent(context, "fpk_failed");
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("fpk_failed").build());
                    }
                    dialog.create().show();
                }
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.message_title));
                dialog.setMessage(getResources().getString(R.string.api_error_message));
                dialog.create().show();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            showBetResult((String) result);
        }
    }

    /**
     * Fetches a room's detail to read its minimum and maximum bet; checkBetLimit then compares the
     * typed amount with them before any bet is sent.
     */
    @SuppressLint("StaticFieldLeak")
    private class BetLimitTask extends AsyncTask {

        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        JSONObject data = null;
        JSONObject room = null;
        JSONArray rooms = null;
        private final Context context;

        BetLimitTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return parseLimitResponse((String[]) params);
        }

        protected String parseLimitResponse(String... params) {

            String response = ApiClient.fetchBetDetail(params);

            try {
                JSONObject jsonResult = new JSONObject(response);

                if (!jsonResult.isNull("status")) {
                    status = jsonResult.getString("status");
                }

                if (!jsonResult.isNull("err_id")) {
                    errId = jsonResult.getString("err_id");
                }

                if (!jsonResult.isNull("err_code")) {
                    errCode = jsonResult.getString("err_code");
                }

                if (!jsonResult.isNull("err_msg")) {
                    errMsg = jsonResult.getString("err_msg");
                }

                if (!jsonResult.isNull("data")) {
                    // data and room both arrive as nested JSON strings, and each is parsed again
                    // to reach the two limits.
                    data = new JSONObject(jsonResult.getString("data"));
                    if (!data.isNull("room")) {
                        room = new JSONObject(data.getString("room"));
                        if (!room.isNull("bottom_line")) {
                            minBet = room.getString("bottom_line");
                        }
                        if (!room.isNull("max_bottom_line")) {
                            maxBet = room.getString("max_bottom_line");
                        }
                    }
                }

                // Returns the reply's status; checkBetLimit compares the amount only when it is
                // true.
                return status;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void checkBetLimit(String result) {
            super.onPostExecute(result);
            if (getActivity() == null) return;
            // Without this room's limits the amount is not checked: the server's message, or the
            // generic one when the request failed, is shown instead.
            if (!"true".equals(result)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.message_title));
                dialog.setMessage("false".equals(result) ? errMsg : getResources().getString(R.string.api_error_message));
                dialog.create().show();
                return;
            }
            // Both bounds are inclusive. With minBet "10" and maxBet "100", an amount of 10, 50 or
            // 100 starts BetSubmitTask, 5 shows the minimum message and 150 shows the maximum
            // message. The three checks are independent ifs, and only the first one sends a
            // request. The amount is read as a double, so one too long for an int gets the maximum
            // message.
            if(Double.valueOf(betAmount) <= Integer.valueOf(maxBet) && Double.valueOf(betAmount) >= Integer.valueOf(minBet)) {
                // The bet is assembled from the fragment's fields as they stand when the limit
                // reply arrives, not as they were when submit was tapped.
                String[] params = {AppUtils.readCache(activity), selectedCoin, selectedOption, selectedRoomId, betAmount, selectedContest};
                new BetSubmitTask(activity).execute(params);
            }
            if(Double.valueOf(betAmount) < Integer.valueOf(minBet)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.message_title));
                dialog.setMessage(getResources().getString(R.string.bet_message_blank_min_error) + minBet);
                dialog.setCancelable(false);
                dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.create().show();
            }
            if(Double.valueOf(betAmount) > Integer.valueOf(maxBet)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.alertDialog);
                dialog.setTitle(getResources().getString(R.string.message_title));
                dialog.setMessage(getResources().getString(R.string.bet_message_blank_max_error) + maxBet);
                dialog.setCancelable(false);
                dialog.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.create().show();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            checkBetLimit((String) result);
        }
    }

    /**
     * Acts only in fpk mode. A positive height swaps the tab bar and the host's bottom bar for the
     * keyboard bar and redraws the coin switch from selectedCoin; zero or below restores them.
     * Repeated calls of the same sign leave the same state, which matters because every layout
     * pass calls it.
     */
    private void adjustKeyboard(int keyboardHeight) {

        if (isFpkMode) {
            if (keyboardHeight > 0) {
                keyboardTopPanel.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
                activity.findViewById(R.id.main_LLayout_buttomBar).setVisibility(View.GONE);
                // An empty selectedCoin matches neither branch, so the switch buttons keep their
                // current look.
                if (selectedCoin.equals(goldCoinCode)) {
                    if (selectedCoinImage != null) {
                        selectedCoinImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                    }
                    goldButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_left_clicked));
                    goldButton.setTextColor(getResources().getColor(R.color.colorWhite));
                    silverButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_right_unclicked));
                    silverButton.setTextColor(getResources().getColor(R.color.colorKeyboardButtonUnchecked));
                }
                if (selectedCoin.equals(silverCoinCode)) {
                    if (selectedCoinImage != null) {
                        selectedCoinImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                    }
                    goldButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_left_unclicked));
                    goldButton.setTextColor(getResources().getColor(R.color.colorKeyboardButtonUnchecked));
                    silverButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_right_clicked));
                    silverButton.setTextColor(getResources().getColor(R.color.colorWhite));
                }
                // Focus goes back to the amount field that last had it, so typed input continues
                // in that row.
                if (amountEditText != null) {
                    amountEditText.requestFocus();
                }
            } else {
                keyboardTopPanel.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                activity.findViewById(R.id.main_LLayout_buttomBar).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Restores the tab bar and the host's bottom bar. A row whose amount is empty slides back to
     * its coin choice; a row that has an amount stays on it.
     */
    private void hideKeyboardPanel() {
        keyboardTopPanel.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.main_LLayout_buttomBar).setVisibility(View.VISIBLE);
        if (amountEditText != null) {
            String restoreStr = amountEditText.getText().toString();
            if ("".equals(restoreStr)) {
                amountLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.out_to_right));
                amountLayout.setVisibility(View.INVISIBLE);
                coinTypeLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.in_from_left));
                coinTypeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
