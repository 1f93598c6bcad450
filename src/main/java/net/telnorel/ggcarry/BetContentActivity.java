/*
 * Shows one betting room: it loads the user's gold and silver balances and the room's details from
 * the API, lists the room's results with their bet totals, counts down to the room's end time, and
 * lets the user pick a result, choose a currency, enter an amount and place a bet. onCreate wires
 * the views, fonts and listeners in that order, and then loadInitialData starts two
 * BalanceLoadTask runs and one RoomLoadTask. RoomLoadTask copies the room JSON into activity
 * fields that the submit handler, the description button and the list adapter read later, so the
 * bet checks depend on a room load having succeeded. The user's choices live in selectedResult,
 * selectedPosition and currencyType, and BetSubmitTask sends them; on success the user can reload
 * the page or return to the caller. Each task returns early when the activity is finishing, and a
 * "false" status reply is written to ApiErrorLogDao before its error dialog is shown, some of
 * which lead to the login page.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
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
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The BetContent page
 */
public class BetContentActivity extends AppCompatActivity {
    /**
     * All the declare of variables
     */
    private ListView resultListView;
    private SwipeRefreshLayout refreshLayout;
    private TextView goldCountText;
    private TextView silverCountText;
    private TextView roomNameText;
    private TextView totalGoldText;
    private TextView totalSilverText;
    private TextView minAmountText;
    private TextView maxAmountText;
    private TextView waitPayoutText;
    private TextView lastTimeText;
    private LinearLayout lastTimeLayout;
    ImageView csIcon;
    ImageView lastTimeIcon;
    ImageView roomBackgroundImage;
    Button descButton;
    Button goldButton;
    Button silverButton;
    Button closeButton;
    Button submitButton;
    ImageView coinIcon;
    ImageView clearAmountIcon;
    ImageView backIcon;
    EditText voteAmountInput;
    /**
     * Rows for the result list, one map per result with the keys result, amount and
     * virtual_amount. Each successful room load replaces this list and builds a new adapter over
     * it, and the adapter's getCount reads this field directly.
     */
    ArrayList<HashMap<String, String>> resultList =  new ArrayList<>();
    SimpleAdapter resultAdapter;
    SharedPreferences prefs;
    RelativeLayout newUserPanel;
    RelativeLayout rightBubble;
    RelativeLayout bottomBubble;
    View rightMaskView;
    View bottomMaskView;
    RelativeLayout mainLayout;
    /**
     * Keeps the running countdown so that a later room load and onDestroy can cancel it.
     */
    BetCountdownTimer countdownTimer;
    /**
     * Shared by BetSubmitTask and RoomLoadTask. Each onPreExecute replaces it with a new dialog,
     * so it refers to the dialog of the task started most recently, and that is the one later
     * dismissed.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the "first_pref" preferences after each successful room load; true until the user
     * taps the tutorial panel away once.
     */
    boolean isFirstIn =false;
    /**
     * Starts as the room_id intent extra and is overwritten by the room_id of each room reply.
     * Swipe refresh, bet submission and the back result all use this current value.
     */
    String roomId = "";
    String cashPayout = "";
    String coinPayout = "";
    String payoutAnswer = "";
    String contestName = "";
    String contestTime = "";
    String contestLogo = "";
    String roomName = "";
    String roomLogo = "";
    /**
     * Bet limits as text, from bottom_line and max_bottom_line. The submit handler parses both
     * with Integer.valueOf, so they must hold whole-number text, which only a room load that
     * carried them provides; until then they are empty strings.
     */
    String minBottomLine = "";
    String maxBottomLine = "";
    String optionName = "";
    String optionId = "";
    String description = "";
    String questions = "";
    String startTime = "";
    /**
     * Room totals in the two currencies; onRoomResult shows them in the header with anything after
     * the decimal point cut off.
     */
    String totalVotedVirtualPoint = "";
    String totalVirtualReward = "";
    String totalVotedPoint = "";
    String totalReward = "";
    /**
     * Room end time as the server sends it; onRoomResult cuts it at "GTM" and parses it to start
     * the countdown.
     */
    String endTime = "";
    /**
     * Parallel arrays: index i of each describes the same result. They are replaced together by a
     * reply that carries results, so their lengths always match.
     */
    String[] resultNames = {};
    String[] resultAmounts = {};
    String[] resultVirtualAmounts = {};
    String imagePath = "";
    View headerView;
    View footerView;
    RelativeLayout loadingPanel;
    RelativeLayout keyboardTopLayout;
    /**
     * Only activity results with this request code are handled in onActivityResult.
     */
    int requestCode = 2222;
    int shortDelay = 1000;
    int longDelay = 2000;
    /**
     * Currency codes sent with a bet. currencyType holds one of them and starts as the gold code
     * until the silver button is pressed.
     */
    String goldCurrency = "1";
    String silverCurrency = "2";
    /**
     * Name of the chosen result. It may arrive preset from the sel_result extra; it is set by a
     * row tap and cleared after a successful bet. The submit handler refuses to send a bet while
     * it is empty.
     */
    String selectedResult = "";
    String currencyType = goldCurrency;
    /**
     * The amount text taken when Submit is pressed. onBetResult reads it again to build the
     * success dialog and then clears it.
     */
    String betAmount = "";
    String tempAmount = "";
    /**
     * List index of the tapped result row, header excluded. -9 matches no row, so nothing is
     * highlighted by index until a row is tapped.
     */
    int selectedPosition = -9;
    /**
     * Static, so every instance of this page shares one tracker; initViews reassigns it on each
     * create.
     */
    private static com.google.android.gms.analytics.Tracker tracker;

    @Override
    public void onResume() {
        super.onResume();
        // Reports the page as resumed to the Umeng analytics agent; it is paired with the onPause
        // call below.
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown, and closes the loading dialog of a request whose result will no
        // longer be shown here.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bet_content);

        /**
         * Call all the initial methods
         */
        initViews();
        // The order matters: initViews must run first, because the fonts and listeners use the
        // views it finds and loadInitialData sends the roomId it reads from the intent.
        initFonts();
        initListeners();
        loadInitialData();
    }

    private void initViews() {
        //Get the analytics tracker
        tracker = ((UmengApplication) getApplication()).getTracker();

        //Initial the variables
        backIcon = (ImageView)findViewById(R.id.betContent_imageView_back);
        csIcon = (ImageView)findViewById(R.id.betContent_imageView_cs);
        keyboardTopLayout = (RelativeLayout) findViewById(R.id.betContent_RLayout_keyboardTop);
        loadingPanel = (RelativeLayout) findViewById(R.id.betContent_RLayout_loadingPanel);
        newUserPanel = (RelativeLayout) findViewById(R.id.betContent_RLayout_newUser);
        rightBubble = (RelativeLayout) findViewById(R.id.betContent_RLayout_bubbleRight);
        bottomBubble = (RelativeLayout) findViewById(R.id.betContent_RLayout_bubbleBottom);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.bet_content_refresh_layout);
        resultListView = (ListView)findViewById(R.id.betContent_listView_results);
        goldButton = (Button)findViewById(R.id.betContent_button_changeGold);
        silverButton = (Button)findViewById(R.id.betContent_button_changeSilver);
        closeButton = (Button)findViewById(R.id.betContent_button_close);
        LayoutInflater inflaterHeader = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header and footer are inflated without a parent and then handed to the list, which
        // lays them out as its first and last rows.
        headerView = inflaterHeader.inflate(R.layout.listview_betcontent_header, null, false);
        LayoutInflater inflaterFooter = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflaterFooter.inflate(R.layout.listview_betcontent_footer, null, false);
        rightMaskView = findViewById(R.id.betContent_view_mask_right);
        bottomMaskView = findViewById(R.id.betContent_view_mask_bottom);
        // The header becomes list position 0, which is why the item click handler subtracts one.
        // The footer stays until a load finds that the room has already ended.
        resultListView.addHeaderView(headerView);
        resultListView.addFooterView(footerView);
        mainLayout = (RelativeLayout)resultListView.getRootView().findViewById(R.id.betContent_RLayout_main);
        descButton = (Button)resultListView.getRootView().findViewById(R.id.betContent_button_desc);
        goldCountText = (TextView)resultListView.getRootView().findViewById(R.id.betContent_textView_goldCount);
        silverCountText = (TextView)resultListView.getRootView().findViewById(R.id.betContent_textView_silverCount);
        roomNameText = (TextView)resultListView.getRootView().findViewById(R.id.betContent_textView_name);
        totalGoldText = (TextView)resultListView.getRootView().findViewById(R.id.betContent_textView_totalGold);
        totalSilverText = (TextView)resultListView.getRootView().findViewById(R.id.betContent_textView_totalSilver);
        minAmountText = (TextView)resultListView.getRootView().findViewById(R.id.betContent_textView_tipMinAmount);
        maxAmountText = (TextView)resultListView.getRootView().findViewById(R.id.betContent_textView_tipMaxAmount);
        waitPayoutText = (TextView)resultListView.getRootView().findViewById(R.id.betContent_textView_waitpayout);
        lastTimeIcon = (ImageView)resultListView.getRootView().findViewById(R.id.betContent_imageView_lasttime);
        lastTimeText = (TextView)resultListView.getRootView().findViewById(R.id.betContent_textView_lasttime);
        lastTimeLayout = (LinearLayout)resultListView.getRootView().findViewById(R.id.betContent_LLayout_showLastTime);
        roomBackgroundImage = (ImageView)resultListView.getRootView().findViewById(R.id.betContent_imageView_roomBackground);
        voteAmountInput = (EditText)resultListView.getRootView().findViewById(R.id.betContent_editText_voteAmount);
        coinIcon = (ImageView)resultListView.getRootView().findViewById(R.id.betContent_imageView_coin);
        clearAmountIcon = (ImageView)resultListView.getRootView().findViewById(R.id.betContent_imageView_clearAmount);
        submitButton = (Button)resultListView.getRootView().findViewById(R.id.betContent_button_submit);

        // Each extra falls back to a default when the intent has no extras or lacks the key. An
        // empty room_id is still sent to the balance and room requests.
        roomId = (getIntent().getExtras() != null && getIntent().getExtras().get("room_id") != null)
                ? getIntent().getStringExtra("room_id") : "";

        // Without a room_type extra, the bet_label_done string is used. waitPayoutText shows this
        // text once the room has ended or the countdown finishes.
        String roomType = (getIntent().getExtras() != null && getIntent().getExtras().get("room_type") != null)
                ? getIntent().getStringExtra("room_type") : getResources().getString(R.string.bet_label_done);

        // A preset result name makes getView highlight the row whose name matches, even before any
        // row is tapped.
        selectedResult = (getIntent().getExtras() != null && getIntent().getExtras().get("sel_result") != null)
                ? getIntent().getStringExtra("sel_result") : "";

        /**
         * Assign the room type to TextView
         */
        waitPayoutText.setText(roomType);
    }

    private void initFonts() {
        /**
         * Load custom fonts
         */
        Typeface impactFont = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
        // Only the header balances and totals get this font here; the list rows get theirs in the
        // adapter's getView.
        goldCountText.setTypeface(impactFont);
        silverCountText.setTypeface(impactFont);
        totalGoldText.setTypeface(impactFont);
        totalSilverText.setTypeface(impactFont);
    }

    private void initListeners() {
        /**
         * Swipe to refresh content
         */
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once, and the progress dialog shown by
                // RoomLoadTask stands in for it. A swipe reloads only the room, not the balances.
                refreshLayout.setRefreshing(false);
                String token = AppUtils.readCache(BetContentActivity.this);
                // The current roomId field is used, which may already have been replaced by the
                // server's room_id from an earlier load.
                String[] roomParams = new String[]{token, roomId};
                new RoomLoadTask(BetContentActivity.this).execute(roomParams);
            }
        });
        /**
         * Click "Back" icon
         */
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * Go to Main page
                 */
                Intent nextIntent = new Intent();
                // The caller gets back the latest room id and the currently chosen result name. An
                // empty name means no result is chosen.
                nextIntent.putExtra("ContentRoomId", roomId);
                nextIntent.putExtra("ContentSelResult", selectedResult);
                nextIntent.setClass(BetContentActivity.this, MainActivity.class);
                // The caller receives RESULT_OK with the current room id and the selected result
                // name as extras.
                setResult(RESULT_OK, nextIntent);
                finish();
            }
        });

        descButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * Go to game description page
                 */
                Intent nextIntent = new Intent();
                // These three values come from the last room load and stay empty strings if no
                // load has set them.
                nextIntent.putExtra("description", description);
                nextIntent.putExtra("img_path", imagePath);
                nextIntent.putExtra("option_id", optionId);
                nextIntent.setClass(BetContentActivity.this, BetBettingDescActivity.class);
                startActivity(nextIntent);

                //Click description button in umeng analytics
                com.umeng.analytics.MobclickAgent.onEvent(BetContentActivity.this, "fpk_game_explanation");
                //Click the detail description info in GA
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("fpk_game_explanation")
                        .build());
            }
        });
        /**
         * Click "CS" icon
         */
        csIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * Go to CS page
                 */
                Intent nextIntent = new Intent();
                // Opens the customer service page on top of this one; this page stays open
                // underneath.
                nextIntent.setClass(BetContentActivity.this, CSActivity.class);
                startActivity(nextIntent);
                //Click cs button in umeng analytics
                com.umeng.analytics.MobclickAgent.onEvent(BetContentActivity.this, "live_chat_from_fpk_detail");
                //Click cs button in GA
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("live_chat_from_fpk_detail")
                        .build());
            }
        });
        clearAmountIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the amount is cleared; the chosen result and currency stay as they are.
                voteAmountInput.setText("");
            }
        });
        /**
         * Click "Submit" button
         */
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // betAmount is set before any check, so it holds even an empty or out-of-range
                // entry until the next submit or a successful bet.
                betAmount = voteAmountInput.getText().toString();

                /**
                 * Validate the bet amount and the selected result exist
                 */
                if (!("".equals(betAmount)) && !("".equals(selectedResult))) {
                    String tmpBetAmount = voteAmountInput.getText().toString();
                    /**
                     * Validate the bet amount is between min and max bottom line
                     */
                    // The amount is read as a double, so one too long for an int is still compared
                    // and gets the maximum message.
                    if (Double.valueOf(tmpBetAmount) <= Integer.valueOf(maxBottomLine) && Double.valueOf(tmpBetAmount) >= Integer.valueOf(minBottomLine)) {
                        /**
                         * Call the place bet API
                         */
                        String token = AppUtils.readCache(BetContentActivity.this);
                        // The six values are passed to ApiClient.placeBet as one array in this
                        // order: token, currency code, result name, room id, amount, contest name.
                        String[] betParams = new String[]{token, currencyType, selectedResult, roomId, betAmount, contestName};
                        new BetSubmitTask(BetContentActivity.this).execute(betParams);
                        /**
                         * Clear the user input
                         */
                        voteAmountInput.setText("");
                    }
                    /**
                     * Show the alert message if bet amount smaller than min bottom line
                     */
                    if (Double.valueOf(tmpBetAmount) < Integer.valueOf(minBottomLine)) {
                        // The alert cannot be dismissed by back or by tapping outside; the OK
                        // button only closes it and sends nothing.
                        AlertDialog.Builder alertBox = new AlertDialog.Builder(BetContentActivity.this, R.style.alertDialog);
                        alertBox.setTitle(getResources().getString(R.string.message_title));
                        alertBox.setMessage(getResources().getString(R.string.bet_message_blank_min_error) + minBottomLine);
                        alertBox.setCancelable(false);
                        alertBox.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog alertDialog = alertBox.create();
                        alertDialog.show();
                    }
                    /**
                     * Show the alert message if bet amount larger than max bottom line
                     */
                    if (Double.valueOf(tmpBetAmount) > Integer.valueOf(maxBottomLine)) {
                        // Same dialog as the minimum case, with the maximum appended to the
                        // message text.
                        AlertDialog.Builder alertBox = new AlertDialog.Builder(BetContentActivity.this, R.style.alertDialog);
                        alertBox.setTitle(getResources().getString(R.string.message_title));
                        alertBox.setMessage(getResources().getString(R.string.bet_message_blank_max_error) + maxBottomLine);
                        alertBox.setCancelable(false);
                        alertBox.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog alertDialog = alertBox.create();
                        alertDialog.show();
                    }
                } else {
                    if ("".equals(betAmount)) {
                        // Shows the inline error on the amount field; no dialog is used for an
                        // empty amount.
                        voteAmountInput.setError(getResources().getString(R.string.editText_blank_error));
                    }

                    if ("".equals(selectedResult)) {
                        // Alert for a missing result, shown even when the amount was entered.
                        AlertDialog.Builder alertBox = new AlertDialog.Builder(BetContentActivity.this, R.style.alertDialog);
                        alertBox.setTitle(getResources().getString(R.string.message_title));
                        alertBox.setMessage(getResources().getString(R.string.bet_message_blank_option_error));
                        alertBox.setCancelable(false);
                        alertBox.setPositiveButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog alertDialog = alertBox.create();
                        alertDialog.show();
                    }
                }
                //Hide the keyboard
                InputMethodManager immKeyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden after every submit attempt, whether or not a bet was
                // sent.
                immKeyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        voteAmountInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                final int screenHeight = getWindow().getDecorView().getRootView().getHeight();
                // The root view's height minus the bottom of the visible frame approximates the
                // keyboard height. Example: a root height of 1920 and a visible bottom of 1100
                // give 820, so the bar is shown; with the keyboard closed, the difference stays
                // small.
                final int heightDifference = screenHeight - r.bottom;

                // This runs on every global layout pass, so the bar follows the keyboard as it
                // opens and closes.
                updateKeypadVisibility(heightDifference);
            }
        });
        /**
         * Click gold size button
         */
        goldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * Change the keyboard style to gold
                 */
                currencyType = goldCurrency;
                // The gold button takes the clicked left style with white text and the silver
                // button the unclicked style; the silver handler below mirrors this.
                coinIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_gold));
                goldButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_left_clicked));
                goldButton.setTextColor(getResources().getColor(R.color.colorWhite));
                silverButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_right_unclicked));
                silverButton.setTextColor(getResources().getColor(R.color.colorKeyboardButtonUnchecked));
            }
        });
        /**
         * Click silver size button
         */
        silverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * Change the keyboard style to silver
                 */
                currencyType = silverCurrency;
                // Switches the coin icon to silver; bets submitted from now on carry the silver
                // currency code.
                coinIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                goldButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_left_unclicked));
                goldButton.setTextColor(getResources().getColor(R.color.colorKeyboardButtonUnchecked));
                silverButton.setBackground(getResources().getDrawable(R.drawable.button_bet_keyboard_right_clicked));
                silverButton.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        });
        /**
         * Click close button
         */
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * Hide the keyboard
                 */
                InputMethodManager immKeyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                immKeyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Hides the bar right away instead of waiting for the layout listener to notice
                // that the keyboard has gone.
                hideKeypad();
            }
        });
    }

    private void loadInitialData() {
        /**
         * Load the gold balance data
         */
        String[] goldParams = new String[]{AppUtils.readCache(this), "gold"};
        // On current Android versions AsyncTask.execute queues tasks on one shared serial
        // executor, so the gold, silver and room requests run one after another in the order
        // started, and each applies its own result on the main thread.
        new BalanceLoadTask(BetContentActivity.this).execute(goldParams);
        /**
         * Load the silver balance data
         */
        String[] silverParams = new String[]{AppUtils.readCache(this), "silver"};
        // A separate task for the second currency; its balanceType decides which header text it
        // fills.
        new BalanceLoadTask(BetContentActivity.this).execute(silverParams);
        /**
         * Load the rooms data
         */
        String[] roomParams = new String[]{AppUtils.readCache(this), roomId};
        // Sent with the roomId from the intent; the reply may replace that field with the server's
        // room id.
        new RoomLoadTask(BetContentActivity.this).execute(roomParams);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super is called first. Results with another request code, or not RESULT_OK, are ignored.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            // The RESULT extra selects the action; an unknown value falls to the default case and
            // does nothing.
            String result = data.getStringExtra("RESULT");
            Intent nextIntent = new Intent();
            switch(result) {
                case "RESULT_DEPOSIT":
                    // Opens the payment page in deposit mode and closes this page.
                    nextIntent.setClass(BetContentActivity.this, PaymentActivity.class);
                    nextIntent.putExtra("from", "deposit");
                    startActivity(nextIntent);
                    finish();
                    break;
                case "RESULT_CONTINUE":
                    /**
                     * Load the gold balance data
                     */
                    String[] goldParams = new String[]{AppUtils.readCache(this), "gold"};
                    new BalanceLoadTask(BetContentActivity.this).execute(goldParams);
                    /**
                     * Load the silver balance data
                     */
                    String[] silverParams = new String[]{AppUtils.readCache(this), "silver"};
                    new BalanceLoadTask(BetContentActivity.this).execute(silverParams);
                    /**
                     * Load the rooms data
                     */
                    String refreshRoomId = getIntent().getStringExtra("room_id");
                    String[] roomParams = new String[]{AppUtils.readCache(this), refreshRoomId};
                    new RoomLoadTask(BetContentActivity.this).execute(roomParams);
                    break;
                case "RESULT_CLOSE":
                    nextIntent.setClass(BetContentActivity.this, MainActivity.class);
                    // Returns RESULT_OK without extras, so unlike the back icon, the caller gets
                    // no room id or chosen result.
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    private void showFirstRunTutorial() {
        // The panel is tinted and the two mask views are colored only while the tutorial shows;
        // dismissing resets all three to colorNone.
        newUserPanel.setBackgroundColor(getResources().getColor(R.color.colorUserTutorial));
        rightMaskView.setBackgroundColor(getResources().getColor(R.color.colorRankingListTitle));
        bottomMaskView.setBackgroundColor(getResources().getColor(R.color.colorRankingListTitle));
        newUserPanel.setVisibility(View.VISIBLE);
        // Raised above the list so that it takes the taps meant to close it.
        newUserPanel.bringToFront();
        newUserPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * Save the isFirstIn Preferences
                 */
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isFirstIn_BetContent", false);
                // apply writes in the background; the flag reads false on the next visit, so the
                // tutorial is shown only until this first tap.
                editor.apply();

                /**
                 * Dismiss the tutorial
                 */
                newUserPanel.setVisibility(View.GONE);
                newUserPanel.setBackgroundColor(getResources().getColor(R.color.colorNone));
                rightMaskView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                bottomMaskView.setBackgroundColor(getResources().getColor(R.color.colorNone));
            }
        });
    }

    private void updateKeypadVisibility(int heightDifference) {
        /**
         * Validate the if keyboard visible
         */
        if (heightDifference > 144) {
            keyboardTopLayout.setVisibility(View.VISIBLE);
        } else {
            keyboardTopLayout.setVisibility(View.GONE);
        }
    }

    private void hideKeypad() {
        // Only the bar is hidden; the keyboard itself is closed by the caller.
        keyboardTopLayout.setVisibility(View.GONE);
    }

    /**
     * Sends one bet. onPreExecute shows the shared progress dialog, doInBackground calls the API
     * and parses the reply into this task's status and error fields, and onPostExecute passes the
     * result to onBetResult on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class BetSubmitTask extends AsyncTask<String, Void, String> {

        /**
         * Set by parseBetResponse on the background thread and read only afterwards in
         * onBetResult. They stay empty strings when a key is missing or null, or when the reply is
         * not JSON.
         */
        String status = "";
        String errorId = "";
        String errorCode = "";
        String errorMessage = "";
        /**
         * The activity that started the task; the dialogs are built on it.
         */
        private final Context context;

        BetSubmitTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared field, so onBetResult and onDestroy dismiss this dialog unless a
            // room load has started since.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... betParams) {
            return parseBetResponse(betParams);
        }

        @Override
        protected void onPostExecute(String result) {
            onBetResult(result);
        }

        /**
         * Returns "ok" once the reply parses as JSON and null on any exception, including a null
         * response. onBetResult branches on the status field, not on this return value.
         */
        protected String parseBetResponse(String... betParams) {
            String returnStatus = null;
            String response = ApiClient.placeBet(betParams);

            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.isNull("status")) {
                    status = jObj.getString("status");
                }

                if (!jObj.isNull("err_id")) {
                    errorId = jObj.getString("err_id");
                }

                if (!jObj.isNull("err_code")) {
                    errorCode = jObj.getString("err_code");
                }

                if (!jObj.isNull("err_msg")) {
                    errorMessage = jObj.getString("err_msg");
                }

                // Set only after all four fields are read, so a thrown JSONException leaves the
                // return value null.
                returnStatus = "ok";

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return returnStatus;
        }

        protected void onBetResult(String result) {
            super.onPostExecute(result);
            // When the page is closing, no dialog is touched; the progress dialog is left for
            // onDestroy to dismiss.
            if (isFinishing() || isChangingConfigurations()) return;

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Three outcomes: status "true" shows the success dialog; "false" logs the request and
            // shows the server's error; anything else, including an empty status from a reply that
            // did not parse, shows the generic API error.
            if ("true".equals(status)) {
                // Stays 0 if currencyType matches neither code, and the dialog's total then equals
                // the bet alone.
                int totalBetAmount = 0;
                /**
                 * Check the current bet is gold or silver
                 */
                if (currencyType.equals(goldCurrency)) {
                    com.umeng.analytics.MobclickAgent.onEvent(BetContentActivity.this, "fpk_detail_bet_gold");
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("fpk_detail_bet_gold")
                            .build());
                    // The header total comes from the last room load with decimals already cut, so
                    // parseInt gets whole-number text; it does not yet include this bet.
                    totalBetAmount = Integer.parseInt(totalGoldText.getText().toString());
                }

                if (currencyType.equals(silverCurrency)) {
                    com.umeng.analytics.MobclickAgent.onEvent(BetContentActivity.this, "fpk_detail_bet_silver");
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("fpk_detail_bet_silver")
                            .build());
                    totalBetAmount = Integer.parseInt(totalSilverText.getText().toString());
                }

                /**
                 * Check User Input
                 */
                if ("".equals(voteAmountInput)) {
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(BetContentActivity.this, R.style.alertDialog);
                    alertBox.setTitle(getResources().getString(R.string.message_title));
                    alertBox.setMessage(getResources().getString((R.string.bet_message_blank_option_error)));
                    alertBox.setCancelable(false);
                    alertBox.setPositiveButton(getResources().getString((R.string.message_buttton_ok)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog alertDialog = alertBox.create();
                    alertDialog.show();
                }

                // The new total is the bet plus the header total. Example: a bet of "200" with a
                // header total of "1500" gives "1700". betAmount must be whole-number text for
                // parseInt.
                String allAmount = String.valueOf(Integer.parseInt(betAmount) + totalBetAmount);

                AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                alertBox.setTitle(getResources().getString(R.string.betBetting_message_success_title));

                LayoutInflater betResultLayoutFactory = LayoutInflater.from(BetContentActivity.this);
                // The layout is inflated without a parent and used as the dialog body, showing the
                // bet amount and the new total.
                View betResultLayout = betResultLayoutFactory.inflate(R.layout.dialog_bet_result, null);
                TextView betAmountText = (TextView)betResultLayout.findViewById(R.id.textView_betAmount);
                betAmountText.setText(betAmount);
                TextView allAmountText = (TextView)betResultLayout.findViewById(R.id.textView_allAmount);
                allAmountText.setText(allAmount);
                ImageView coinImage = (ImageView)betResultLayout.findViewById(R.id.imageView_coin);
                ImageView allCoinImage = (ImageView)betResultLayout.findViewById(R.id.imageView_coin_all);

                /**
                 * Check the current bet is gold or silver
                 */
                if (currencyType.equals(silverCurrency)) {
                    // The layout's coin images stay as they are for gold and are switched to
                    // silver icons only for a silver bet.
                    coinImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                    allCoinImage.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
                }
                alertBox.setView(betResultLayout);

                // set negative button - optional
                alertBox.setNegativeButton(getResources().getString(R.string.betBetting_message_success_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reloads both balances and the room, so the header totals and balances
                        // include the bet just placed.
                        loadInitialData();
                    }
                });

                alertBox.setPositiveButton(getResources().getString(R.string.betBetting_message_success_continueBet), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Returns RESULT_OK without extras to the caller and closes this page.
                        setResult(RESULT_OK);
                        finish();
                    }
                });

                AlertDialog alertDialog = alertBox.create();
                alertDialog.show();

                // These are cleared after the dialog is shown, so the next submit asks for a
                // result again unless a row is tapped.
                selectedResult = "";
                betAmount = "";
            } else if ("false".equals(status)) {
                // Local time of the failure, stored with the error log entry.
                String logTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                ApiErrorLogDao errorLogDao = new ApiErrorLogDao(BetContentActivity.this);
                // Stores the device model, client OS and ApiClient's lastError request details in
                // the local error log.
                errorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, logTime);

                // This error code clears the cache and leads to LoginActivity, both from the
                // button and when the dialog is cancelled.
                if ("710101".equals(errorCode)) {
                    /**
                     * Go to Login page
                     */
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertBox.setTitle(getResources().getString(R.string.message_title));
                    alertBox.setMessage(errorMessage);
                    alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent nextIntent = new Intent();
                            nextIntent.setClass(context, LoginActivity.class);
                            startActivity(nextIntent);
                            finish();
                        }
                    });
                    alertBox.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent nextIntent = new Intent();
                            nextIntent.setClass(context, LoginActivity.class);
                            startActivity(nextIntent);
                            finish();
                        }
                    });
                    AlertDialog alertDialog = alertBox.create();
                    alertDialog.show();
                    alertBox.setCancelable(false);
                    // The cache is deleted right after the dialog is shown, before the user
                    // answers it.
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errorCode)) {
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertBox.setTitle(getResources().getString(R.string.message_title));
                    alertBox.setMessage(errorMessage);
                    alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Intent nextIntent = new Intent();
                            nextIntent.setClass(context, LoginActivity.class);
                            startActivity(nextIntent);
                            finish();
                        }
                    });

                    AlertDialog alertDialog = alertBox.create();
                    alertDialog.show();
                    AppUtils.deleteCache(context);
                } else {
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertBox.setTitle(getResources().getString(R.string.message_title));
                    alertBox.setMessage(errorMessage);
                    // A plain error keeps the user here; OK only closes the dialog.
                    alertBox.setCancelable(false);
                    // set negative button - optional
                    alertBox.setNegativeButton(getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // For this code the dialog gains a deposit button, and the OK button is
                    // replaced by a cancel button, because the builder keeps only the last
                    // negative button set. The failure is also reported to both analytics
                    // services.
                    if ("500610006".equals(errorCode)) {
                        alertBox.setCancelable(false);
                        alertBox.setPositiveButton(getResources().getString(R.string.betBetting_message_error_goDeposit), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent nextIntent = new Intent();
                                nextIntent.setClass(context, PaymentActivity.class);
                                // Opens the payment page without a "from" extra and leaves this
                                // page open, unlike the RESULT_DEPOSIT path, which closes it.
                                startActivity(nextIntent);
                            }
                        });

                        alertBox.setNegativeButton(getResources().getString(R.string.message_buttton_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        com.umeng.analytics.MobclickAgent.onEvent(context, "fpk_failed");
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("fpk_failed")
                                .build());
                    }
                    AlertDialog alertDialog = alertBox.create();
                    alertDialog.show();
                }
            } else {
                // Shown when the status is neither "true" nor "false". It has no buttons, so back
                // or a tap outside closes it.
                AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                alertBox.setTitle(getResources().getString(R.string.message_title));
                alertBox.setMessage(getResources().getString(R.string.api_error_message));
                AlertDialog alertDialog = alertBox.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Counts down to the room's end. Each tick writes the remaining days, hours, minutes and
     * seconds into the header, and onFinish swaps the countdown for the room type label.
     */
    public class BetCountdownTimer extends CountDownTimer {

        BetCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            // Hides the countdown row and shows the room type label that initViews set from the
            // intent.
            lastTimeLayout.setVisibility(View.GONE);
            waitPayoutText.setVisibility(View.VISIBLE);
        }

        @SuppressLint("SetTextI18n")
        public void onTick(long millisUntilFinished) {
            lastTimeLayout.setVisibility(View.VISIBLE);
            lastTimeLayout.setVisibility(View.VISIBLE);
            String dayLabel = getResources().getString(R.string.betContents_label_day);
            String hourLabel = getResources().getString(R.string.betContents_label_hour);
            String minLabel = getResources().getString(R.string.betContents_label_min);
            String secLabel = getResources().getString(R.string.betContents_label_sec);
            // Each part is taken from the same millisecond count. Example: 90061000 ms gives 1
            // day, 25 % 24 = 1 hour, 1501 % 60 = 1 minute and 90061 % 60 = 1 second.
            String days = String.valueOf(millisUntilFinished / 86400000);
            String hours = String.valueOf(millisUntilFinished / 3600000 % 24);
            String mins = String.valueOf(millisUntilFinished / 60000 % 60);
            String sec = String.valueOf(millisUntilFinished / 1000 % 60);

            // Units come from string resources, and each number is followed directly by its unit
            // label.
            lastTimeText.setText(days + dayLabel + " " + hours + hourLabel + " " + mins + minLabel + " " + sec + secLabel);
            //Change the icon and the color if less than one day is left
            if ("0".equals(days)) {
                lastTimeIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_list_timerred));
                lastTimeText.setTextColor(getResources().getColor(R.color.colorLastTime));
            } else {
                lastTimeIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_list_timer));
                lastTimeText.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        }
    }

    /**
     * Loads one balance, selected by the second parameter, "gold" or "silver". It shows no
     * progress dialog, so its replies never dismiss the shared one.
     */
    @SuppressLint("StaticFieldLeak")
    private class BalanceLoadTask extends AsyncTask<String, Void, String> {

        String status = "";
        String errorId = "";
        String errorCode = "";
        String errorMessage = "";
        /**
         * Raw balance text from the reply; onBalanceResult formats it with
         * AppUtils.formatWithOneDecimal before showing it.
         */
        String data = "";
        /**
         * Copied from the parameters in the background and read in onBalanceResult to choose the
         * header field.
         */
        String balanceType = "";
        private final Context context;

        BalanceLoadTask(Context context) {
            this.context = context;
        }

        /**
         * Nothing is shown while a balance loads.
         */
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... balanceParams) {
            return parseBalanceResponse(balanceParams);
        }

        @Override
        protected void onPostExecute(String result) {
            onBalanceResult(result);
        }

        /**
         * Returns the reply's status: null if any exception is thrown, and an empty string if the
         * status key is missing or null.
         */
        protected String parseBalanceResponse(String... balanceParams) {
            String returnStatus = null;
            // params[1] is read after the request; "gold" or "silver" decides which header text
            // receives the value.
            String response = ApiClient.fetchBalance(balanceParams);

            /**
             * Check balance type, "gold" or "silver"
             */
            balanceType = balanceParams[1];

            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.isNull("status")) {
                    status = jObj.getString("status");
                }

                if (!jObj.isNull("err_id")) {
                    errorId = jObj.getString("err_id");
                }

                if (!jObj.isNull("err_code")) {
                    errorCode = jObj.getString("err_code");
                }

                if (!jObj.isNull("err_msg")) {
                    errorMessage = jObj.getString("err_msg");
                }

                if (!jObj.isNull("data")) {
                    data = jObj.getString("data");
                }
                // Set only after all fields are read, so a parse failure leaves the result null.
                returnStatus = status;

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return returnStatus;
        }

        protected void onBalanceResult(String result) {
            super.onPostExecute(result);
            // Skips all view and dialog work once the page is closing.
            if (isFinishing() || isChangingConfigurations()) return;
            if ("true".equals(result)) {
                // Formatted once; a balanceType other than "gold" or "silver" discards the value.
                String parsedBalance = AppUtils.formatWithOneDecimal(data);
                if ("gold".equals(balanceType)) {
                    goldCountText.setText(parsedBalance);
                }
                if ("silver".equals(balanceType)) {
                    silverCountText.setText(parsedBalance);
                }
            } else if ("false".equals(result)) {
                String logTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                ApiErrorLogDao errorLogDao = new ApiErrorLogDao(BetContentActivity.this);
                errorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, logTime);

                // Here setCancelable(false) is called before create, so back and outside taps
                // cannot close the dialog; the login button is the only way out, and the cache is
                // deleted as it is shown.
                if ("710101".equals(errorCode)) {
                    /**
                     * Go to Login page
                     */
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertBox.setTitle(getResources().getString(R.string.message_title));
                    alertBox.setMessage(errorMessage);
                    alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent nextIntent = new Intent();
                            nextIntent.setClass(context, LoginActivity.class);
                            startActivity(nextIntent);
                            finish();
                        }
                    });
                    alertBox.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent nextIntent = new Intent();
                            nextIntent.setClass(context, LoginActivity.class);
                            startActivity(nextIntent);
                            finish();
                        }
                    });
                    alertBox.setCancelable(false);
                    AlertDialog alertDialog = alertBox.create();
                    alertDialog.show();
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errorCode)) {
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertBox.setTitle(getResources().getString(R.string.message_title));
                    alertBox.setMessage(errorMessage);
                    // When the dialog goes away by any means, AppUtils.logout runs with the
                    // context.
                    alertBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    AlertDialog alertDialog = alertBox.create();
                    alertDialog.show();
                    // The cache is deleted as soon as the dialog is shown, not when it is
                    // dismissed.
                    AppUtils.deleteCache(BetContentActivity.this);
                } else {
                    // Any other server error shows its message with no buttons and keeps the page
                    // open.
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertBox.setTitle(getResources().getString(R.string.message_title));
                    alertBox.setMessage(errorMessage);
                    AlertDialog alertDialog = alertBox.create();
                    alertDialog.show();
                }
            } else {
                AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                alertBox.setTitle(getResources().getString(R.string.message_title));
                alertBox.setMessage(getResources().getString(R.string.api_error_message));
                AlertDialog alertDialog = alertBox.create();
                alertDialog.show();
            }
        }
    }


    /**
     * Loads the room. Only the request runs in the background; parsing happens in onPostExecute on
     * the main thread, and onRoomResult then fills the header, the list, the countdown and the
     * tutorial.
     */
    @SuppressLint("StaticFieldLeak")
    private class RoomLoadTask extends AsyncTask<String, Void, String> {

        String status = "";
        String errorId = "";
        String errorCode = "";
        String errorMessage = "";
        /**
         * Parsed parts of the reply. They are kept on the task, but only the activity fields
         * copied from them are used afterwards.
         */
        JSONObject roomInfo = null;
        JSONObject roomData;
        JSONArray roomArray = null;
        private final Context context;

        RoomLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared dialog field; a swipe refresh or reload shows a new dialog each
            // time.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... roomParams) {
            // Returns the raw reply body; nothing is parsed off the main thread.
            return ApiClient.fetchBetDetail(roomParams);
        }

        @Override
        protected void onPostExecute(String result) {
            // Parses first, then acts on the returned status. A null from a failed parse reaches
            // the generic error branch.
            onRoomResult(parseRoomResponse(result));
        }

        /**
         * Returns the reply's status: null if any exception is thrown, including a partly read
         * results array.
         */
        protected String parseRoomResponse(String response) {
            String returnStatus = null;

            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.isNull("status")) {
                    status = jObj.getString("status");
                }

                if (!jObj.isNull("err_id")) {
                    errorId = jObj.getString("err_id");
                }

                if (!jObj.isNull("err_code")) {
                    errorCode = jObj.getString("err_code");
                }

                if (!jObj.isNull("err_msg")) {
                    errorMessage = jObj.getString("err_msg");
                }

                if (!jObj.isNull("data")) {
                    // Activity fields are written here, on the main thread from onPostExecute, so the
                    // list and the submit handler never see them half replaced. A key that is
                    // missing or null keeps the value from the previous load.
                    roomData = new JSONObject(jObj.getString("data"));

                    // Base path for images; the background URL and the description page both use
                    // it.
                    if (!roomData.isNull("img_path")) {
                        imagePath = roomData.getString("img_path");
                    }

                    if (!roomData.isNull("room")) {
                        roomInfo = new JSONObject(roomData.getString("room"));

                        if (!roomInfo.isNull("room_id")) {
                            // Overwrites roomId, so later refreshes and bets use the server's id.
                            roomId = roomInfo.getString("room_id");
                        }

                        if (!roomInfo.isNull("cash_payout")) {
                            cashPayout = roomInfo.getString("cash_payout");
                        }

                        if (!roomInfo.isNull("coin_payout")) {
                            coinPayout = roomInfo.getString("coin_payout");
                        }

                        if (!roomInfo.isNull("payout_answer")) {
                            payoutAnswer = roomInfo.getString("payout_answer");
                        }

                        if (!roomInfo.isNull("contest")) {
                            contestName = roomInfo.getString("contest");
                        }

                        if (!roomInfo.isNull("contest_time")) {
                            contestTime = roomInfo.getString("contest_time");
                        }

                        if (!roomInfo.isNull("contest_logo")) {
                            contestLogo = roomInfo.getString("contest_logo");
                        }

                        if (!roomInfo.isNull("room_name")) {
                            roomName = roomInfo.getString("room_name");
                        }

                        if (!roomInfo.isNull("room_logo")) {
                            roomLogo = roomInfo.getString("room_logo");
                        }

                        if (!roomInfo.isNull("bottom_line")) {
                            // bottom_line becomes the minimum and max_bottom_line the maximum for
                            // the submit checks.
                            minBottomLine = roomInfo.getString("bottom_line");
                        }

                        if (!roomInfo.isNull("max_bottom_line")) {
                            maxBottomLine = roomInfo.getString("max_bottom_line");
                        }

                        if (!roomInfo.isNull("option")) {
                            optionName = roomInfo.getString("option");
                        }

                        if (!roomInfo.isNull("option_id")) {
                            optionId = roomInfo.getString("option_id");
                        }

                        if (!roomInfo.isNull("description")) {
                            description = roomInfo.getString("description");
                        }

                        if (!roomInfo.isNull("questions")) {
                            questions = roomInfo.getString("questions");
                        }

                        if (!roomInfo.isNull("start_time")) {
                            startTime = roomInfo.getString("start_time");
                        }

                        if (!roomInfo.isNull("total_voted_virtual_point")) {
                            totalVotedVirtualPoint = roomInfo.getString("total_voted_virtual_point");
                        }

                        if (!roomInfo.isNull("total_virtual_reward")) {
                            totalVirtualReward = roomInfo.getString("total_virtual_reward");
                        }

                        if (!roomInfo.isNull("total_voted_point")) {
                            totalVotedPoint = roomInfo.getString("total_voted_point");
                        }

                        if (!roomInfo.isNull("total_reward")) {
                            totalReward = roomInfo.getString("total_reward");
                        }

                        if (!roomInfo.isNull("end_time")) {
                            endTime = roomInfo.getString("end_time");
                        }

                        // Without a results key, the arrays from the previous load are kept.
                        if (!roomInfo.isNull("results")) {
                            roomArray = new JSONArray(roomInfo.getString("results"));
                            int arrayLength = roomArray.length();
                            // All three arrays are replaced together with the new length. If an
                            // entry then throws, the arrays stay partly filled with nulls and the
                            // status is left null.
                            resultNames = new String[arrayLength];
                            resultAmounts = new String[arrayLength];
                            resultVirtualAmounts = new String[arrayLength];

                            for (int i = 0; i < arrayLength; i++) {
                                // Each entry must carry result, amount and virtual_amount;
                                // getString throws JSONException for a missing key, which the
                                // catch below handles.
                                resultNames[i] = roomArray.getJSONObject(i).getString("result");

                                // Whole amounts only: "250.75" becomes "250" and "300" stays
                                // "300".
                                if (roomArray.getJSONObject(i).getString("amount").contains(".")) {
                                    resultAmounts[i] = roomArray.getJSONObject(i).getString("amount").split("\\.")[0];
                                } else {
                                    resultAmounts[i] = roomArray.getJSONObject(i).getString("amount");
                                }

                                if (roomArray.getJSONObject(i).getString("virtual_amount").contains(".")) {
                                    resultVirtualAmounts[i] = roomArray.getJSONObject(i).getString("virtual_amount").split("\\.")[0];
                                } else {
                                    resultVirtualAmounts[i] = roomArray.getJSONObject(i).getString("virtual_amount");
                                }
                            }
                        }
                    }
                }
                // Set only after the whole data object is copied, so any failure above leaves the
                // status null.
                returnStatus = status;

            } catch (Exception ex) {
                // The exception is only printed; fields written before it keep their new values.
                ex.printStackTrace();
            }

            return returnStatus;
        }

        protected void onRoomResult(String result) {
            super.onPostExecute(result);
            // Leaves the progress dialog for onDestroy when the page is closing.
            if (isFinishing() || isChangingConfigurations()) return;

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if ("true".equals(result)) {
                // The limits are shown as text, exactly as the server sent them.
                minAmountText.setText(minBottomLine);
                maxAmountText.setText(maxBottomLine);
                roomNameText.setText(roomName);
                /**
                 * Format total bet amount without decimal
                 */
                if (totalVotedPoint.contains(".")) {
                    // Cut at the first decimal point: "1234.56" shows as "1234". onBetResult later
                    // parses this text as an int.
                    totalGoldText.setText(totalVotedPoint.split("\\.")[0]);
                } else {
                    totalGoldText.setText(totalVotedPoint);
                }

                if (totalVotedVirtualPoint.contains(".")) {
                    totalSilverText.setText(totalVotedVirtualPoint.split("\\.")[0]);
                } else {
                    totalSilverText.setText(totalVotedVirtualPoint);
                }

                // The URL is the image base path, then "/list/", then the option id and ".png".
                String backgroundUrl = imagePath + "/list/" + optionId + ".png";
                roomBackgroundImage.setImageURI(Uri.parse(imagePath + "/list/" + optionId + ".png"));
                // Picasso loads the background, scaled with fit and centerCrop; on failure the
                // default room image is shown.
                com.squareup.picasso.Picasso.with(BetContentActivity.this).load(backgroundUrl).error(getResources().getDrawable(R.drawable.symbols_images_roomdefault)).fit().centerCrop().into(roomBackgroundImage);

                /**
                 * Assign the result list
                 */
                resultList = new ArrayList<>();
                // Builds one row map per result; the three arrays have the same length, so the
                // same index applies to each.
                for (int i = 0; i < resultNames.length; i++) {
                    HashMap<String, String> mapRoom = new HashMap<>();
                    mapRoom.put("result", resultNames[i]);
                    mapRoom.put("amount", String.valueOf(resultAmounts[i]));
                    mapRoom.put("virtual_amount", String.valueOf(resultVirtualAmounts[i]));
                    resultList.add(mapRoom);
                }

                // Everything from the first "GTM" on is dropped, and a string without it is kept
                // whole. Parsing and formatting again with the same pattern produces the
                // "yyyy-MM-dd HH:mm:ss" form that Timestamp.valueOf reads. SimpleDateFormat.parse
                // also ignores any text after the seconds. An end time that is missing or does not
                // parse is taken as the current time, so no time is counted down.
                String parsedEndTime = endTime.split("GTM")[0];
                // The same pattern is used to parse the end time and to format both sides of the
                // comparison.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String mFinalEndTime = dateFormat.format(new Date());
                try {
                    Date mEndTimeDate = dateFormat.parse(parsedEndTime);
                    mFinalEndTime = dateFormat.format(mEndTimeDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Timestamp mEndTimestamp = Timestamp.valueOf(mFinalEndTime);
                Timestamp currentTimestamp = Timestamp.valueOf(dateFormat.format(new Date()));
                // Both timestamps are formatted to whole seconds, so the difference is a multiple
                // of 1000. Example: an end time 90 seconds after now gives 90000 ms.
                long mRemainTime = mEndTimestamp.getTime() - currentTimestamp.getTime();
                // The timer ticks once per second. Android's CountDownTimer calls onFinish at once
                // when the remaining time is zero or negative, so a room that has already ended
                // shows the room type label straight away. The timer of an earlier load is stopped
                // first, so only one writes the label.
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                }
                // Ticks every 1000 ms until the remaining time runs out.
                countdownTimer = new BetCountdownTimer(mRemainTime, 1000);
                countdownTimer.start();

                // Binds the three map keys to the result name, gold total and silver total text
                // views of each row.
                resultAdapter = new SimpleAdapter(
                        BetContentActivity.this,
                        resultList,
                        R.layout.listview_betcontent,
                        new String[]{"result", "amount", "virtual_amount"},
                        new int[]{R.id.betContent_textView_result, R.id.betContent_textView_goldCount, R.id.betContent_textView_silverCount}
                ) {
                    @Override
                    public int getViewTypeCount() {
                        // One view type per row, and at least one, because a list's view type
                        // count must not be below one, even for an empty list.
                        return Math.max(getCount(), 1);
                    }

                    @Override
                    public int getItemViewType(int i) {
                        // Giving each position its own type means a recycled row view is only ever
                        // reused for the same position.
                        return i;
                    }

                    @Override
                    public int getCount() {
                        // Reads the field, which at this point is the list built just above.
                        return resultList.size();
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The base adapter fills the three bound texts; the code below only sets
                        // fonts and colors.
                        View view = super.getView(position, convertView, parent);

                        TextView text_itemText = (TextView) view.findViewById(R.id.betContent_textView_result);
                        TextView text_total = (TextView) view.findViewById(R.id.betContent_textView_total);
                        TextView text_goldCount = (TextView) view.findViewById(R.id.betContent_textView_goldCount);
                        TextView text_silverCount = (TextView) view.findViewById(R.id.betContent_textView_silverCount);
                        TextView text_gold = (TextView) view.findViewById(R.id.betContent_textView_gold);
                        TextView text_silver = (TextView) view.findViewById(R.id.betContent_textView_silver);

                        // Both fonts are loaded from assets each time a row is bound.
                        Typeface bubbleTotalFont = Typeface.createFromAsset(getAssets(), "fonts/hyzhuzichaorantiw.ttf");
                        text_total.setTypeface(bubbleTotalFont);

                        Typeface impactFont = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
                        text_goldCount.setTypeface(impactFont);
                        text_silverCount.setTypeface(impactFont);

                        // A row is highlighted if it is the tapped index or its name equals
                        // selectedResult, so a result preset from the intent or kept from earlier
                        // stays white after a reload.
                        if ((position == selectedPosition) || (selectedResult.equals(resultNames[position]))) {
                            text_itemText.setTextColor(getResources().getColor(R.color.colorWhite));
                            text_total.setTextColor(getResources().getColor(R.color.colorWhite));
                            text_goldCount.setTextColor(getResources().getColor(R.color.colorWhite));
                            text_silverCount.setTextColor(getResources().getColor(R.color.colorWhite));
                            text_gold.setTextColor(getResources().getColor(R.color.colorWhite));
                            text_silver.setTextColor(getResources().getColor(R.color.colorWhite));
                        } else {
                            text_itemText.setTextColor(getResources().getColor(R.color.colorGray));
                            text_total.setTextColor(getResources().getColor(R.color.colorGray));
                            text_goldCount.setTextColor(getResources().getColor(R.color.colorGray));
                            text_silverCount.setTextColor(getResources().getColor(R.color.colorGray));
                            text_gold.setTextColor(getResources().getColor(R.color.colorGray));
                            text_silver.setTextColor(getResources().getColor(R.color.colorGray));
                        }
                        return view;
                    }
                };

                // A new adapter is set on each load, so the view type count is read again for the
                // new row count.
                resultListView.setAdapter(resultAdapter);
                resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //Skip the header and footer rows of the list
                        int resultIndex = position - 1;
                        if (resultIndex < 0 || resultIndex >= resultNames.length) {
                            return;
                        }
                        selectedPosition = resultIndex;
                        // The name, not the index, is what a bet sends and what is returned to the
                        // caller.
                        selectedResult = resultNames[selectedPosition];

                        // Rebinds the rows so that the old highlight turns gray and the tapped row
                        // turns white.
                        resultAdapter.notifyDataSetChanged();
                        // Choosing another result clears the amount already entered.
                        voteAmountInput.setText("");

                    }
                });

                /**
                 * Check the time is over room end time or not
                 */
                if (currentTimestamp.after(mEndTimestamp)) {
                    // Only a current time strictly after the end time counts as ended; then the
                    // countdown row is hidden and the room type label is shown.
                    lastTimeLayout.setVisibility(View.GONE);
                    waitPayoutText.setVisibility(View.VISIBLE);

                    // The footer row is taken out of the list once the room has ended; later ended
                    // loads find it already gone.
                    resultListView.removeFooterView(footerView);
                } else {
                    // The room is still open: the countdown row is shown in place of the label.
                    lastTimeLayout.setVisibility(View.VISIBLE);
                    waitPayoutText.setVisibility(View.GONE);
                }
                /**
                 * Check the first entry of this page
                 */
                prefs = getSharedPreferences("first_pref", 0);
                isFirstIn = prefs.getBoolean("isFirstIn_BetContent", true);
                if (isFirstIn) {
                    // Shown after every successful load until the user taps the panel once.
                    showFirstRunTutorial();
                }
            } else if ("false".equals(result)) {
                String logTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                ApiErrorLogDao errorLogDao = new ApiErrorLogDao(BetContentActivity.this);
                errorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, logTime);

                // Same as in the balance task: the dialog cannot be cancelled, the login button
                // opens the login page and closes this one, and the cache is deleted as the dialog
                // is shown.
                if ("710101".equals(errorCode)) {
                    /**
                     * Go to Login page
                     */
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertBox.setTitle(getResources().getString(R.string.message_title));
                    alertBox.setMessage(errorMessage);
                    alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent nextIntent = new Intent();
                            nextIntent.setClass(context, LoginActivity.class);
                            startActivity(nextIntent);
                            finish();
                        }
                    });
                    alertBox.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent nextIntent = new Intent();
                            nextIntent.setClass(context, LoginActivity.class);
                            startActivity(nextIntent);
                            finish();
                        }
                    });
                    alertBox.setCancelable(false);
                    AlertDialog alertDialog = alertBox.create();
                    alertDialog.show();
                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errorCode)) {
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertBox.setTitle(getResources().getString(R.string.message_title));
                    alertBox.setMessage(errorMessage);
                    // Any dismissal of this dialog runs AppUtils.logout with the context.
                    alertBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    AlertDialog alertDialog = alertBox.create();
                    alertDialog.show();
                    // The cache is deleted as soon as the dialog is shown, before the user
                    // dismisses it.
                    AppUtils.deleteCache(BetContentActivity.this);
                } else {
                    /**
                     * Others error message
                     */
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                    alertBox.setTitle(getResources().getString(R.string.message_title));
                    alertBox.setMessage(errorMessage);

                    AlertDialog alertDialog = alertBox.create();
                    alertDialog.show();
                }
            } else {
                // Reached when the status is neither "true" nor "false", including a reply that
                // failed to parse; the page keeps its previous content.
                AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.alertDialog);
                alertBox.setTitle(getResources().getString(R.string.message_title));
                alertBox.setMessage(getResources().getString(R.string.api_error_message));
                AlertDialog alertDialog = alertBox.create();
                alertDialog.show();
            }
        }
    }
}
