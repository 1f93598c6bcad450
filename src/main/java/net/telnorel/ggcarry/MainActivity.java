/*
 * Hosts the app's main screen. A bottom bar swaps four tab fragments into one container, and a
 * side drawer shows the account, balances and shortcuts to other screens. onCreate starts a server
 * config check, binds the views, picks the first tab from the launch extras and calls showTab. A
 * non-empty value from AppUtils.readCache counts as a logged-in session. ProfileTask then loads
 * the account, and on success starts the balance and unread-count requests and a repeating
 * refresh. The inner AsyncTask classes parse JSON into fields and update views in onPostExecute,
 * while the lifecycle callbacks pair the network receiver, force a logout after an hour away, and
 * send a logout request on destroy.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import shared.core.global.GlobalContext;

/**
 * Implements each hosted fragment's listener interface so the fragments can call back into this
 * activity; the shared onFragmentInteraction callback further down has an empty body.
 */
public class MainActivity extends FragmentActivity implements BetFragment.OnFragmentInteractionListener, MemberFragment.OnFragmentInteractionListener, NewsFragment.OnFragmentInteractionListener, RankingFragment.OnFragmentInteractionListener, RankingPagerFragment.OnFragmentInteractionListener, RankingInPlayFragment.OnFragmentInteractionListener ,RankingSilverFragment.RankingFragmentListener {

    /**
     * The only message code uiHandler acts on. Any other code falls to its default case and is
     * ignored.
     */
    private static final int MSG_OPEN_WELCOME = 0;

    /**
     * One bundle is shared as the arguments of every tab fragment. showTab hands this same
     * instance to whichever fragment it shows, so the push extras put here in onCreate reach every
     * tab.
     */
    Bundle extrasBundle = new Bundle();
    /**
     * Index of the tab on screen, one of the tab constants below. Until assigned it is 0, which
     * equals tabBet. showTab writes it after every switch, and click handlers read it to tag
     * analytics events.
     */
    int currentTab;

    /**
     * Each tab fragment is created once in bindMainViews. The same instance is put back into the
     * container whenever its tab is shown again, and onActivityResult forwards results to these
     * instances.
     */
    private android.support.v4.app.Fragment betFragment;
    private android.support.v4.app.Fragment newsFragment;
    private android.support.v4.app.Fragment rankingFragment;
    private android.support.v4.app.Fragment memberFragment;

    /**
     * These are final fields with constant initializers, so they are compile-time constants and
     * can serve as case labels in showTab's switch.
     */
    final int tabBet = 0;
    final int tabNews = 1;
    final int tabRanking = 2;
    final int tabMember = 3;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult to route results.
     * requestBetRecord is used by both the ongoing-bets and the history screen, so a result from
     * either is handled the same way.
     */
    int requestBetFilter = 2000;
    int requestBetContent = 2001;
    int requestBetRecord = 3000;
    int requestBonus = 4000;
    int requestMemberProfile = 5000;
    int requestMemberTask = 7000;
    int requestMemberMessage = 8000;

    /**
     * Count shown on the unread badge. NewsCountTask overwrites it with the server's news count,
     * then UnreadCountTask adds one for each task entry whose status is "1". The badge shows this
     * value plus extraUnreadCount.
     */
    int unreadCount = 0;

    int extraUnreadCount = 0;

    /**
     * Value of the "from" launch extra. It keeps its empty default when the extra is absent, so
     * the string switch in onCreate never receives null, which would throw.
     */
    String fromSource = "";
    /**
     * Push identifiers copied from the launch intent when fromSource is "push". Both are stored in
     * extrasBundle for the tab fragments, and pushIdentifier picks the starting tab.
     */
    String pushId = "";
    String pushIdentifier = "";

    /**
     * Server config values filled by VersionCheckTask on its background thread and read in its
     * onPostExecute on the main thread. A key that is missing or JSON null leaves its field empty.
     */
    String isMaintenance = "";
    String maintenanceDesc = "";
    String latestVersion = "";
    String latestVersionDesc = "";
    String downloadUrl = "";
    String downloadPage = "";
    String upgradeRequired = "";

    RelativeLayout cTabLayout;
    RelativeLayout betLayout;
    RelativeLayout newsLayout;
    RelativeLayout rankingLayout;
    RelativeLayout memberLayout;
    /**
     * Banner that resetBackgrounds hides when the news, ranking or member tab is clicked.
     */
    RelativeLayout newUserInPlayLayout;

    ImageView cTabIcon;
    ImageView betIcon;
    ImageView newsIcon;
    ImageView rankingIcon;
    ImageView memberIcon;

    RelativeLayout csLayout;
    RelativeLayout bonusLayout;
    RelativeLayout topBarLayout;
    LinearLayout bottomBarLayout;

    ImageView bonusIcon;
    ImageView csIcon;
    ImageView spareIcon;

    private TextView cTabText;
    /**
     * Unread badge on the top bar. UnreadCountTask shows it with the total, or makes it INVISIBLE
     * when the total is zero.
     */
    private Button unreadButton;
    private TextView rankText;
    ImageView titleImage;

    private CircleImageView profileImage;
    private TextView userIdText;
    private TextView loginPromptText;
    private TextView goldCountText;
    private TextView silverCountText;
    private TextView bonusCountText;

    private ImageView profileBackground;

    /**
     * Root of the drawer content. The menu click makes it visible before opening the drawer.
     */
    LinearLayout leftMenuLayout;

    LinearLayout goBetLayout;
    LinearLayout goHistoryLayout;
    LinearLayout goStoreLayout;

    Button rechargeButton;
    Button withdrawalButton;

    ImageView aboutIcon;
    ImageView licenceIcon;
    ImageView faqIcon;
    ImageView tutorialIcon;

    /**
     * Wall-clock time of the last onStop, in milliseconds. onResume subtracts it from the current
     * time to decide on the one-hour logout.
     */
    long stoppedAtMillis;

    /**
     * Assigned in bindMainViews. onBackPressed looks it up again before use.
     */
    private DrawerLayout drawerLayout;

    /**
     * Main-thread handler whose one message opens WelcomeActivity with the launch extras and then
     * finishes this screen. The upgrade dialog sends that message with a 2000 ms delay when the
     * download page is not a valid URL.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message)
        {
            switch (message.what) {
                // Copies the launch intent's extras, if any, so the welcome screen receives the
                // same push or source data this screen got.
                case MSG_OPEN_WELCOME:
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, WelcomeActivity.class);

                    // getExtras returns null when the launch intent carries no extras, and in that
                    // case nothing is copied.
                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }

                    MainActivity.this.startActivity(intent);
                    // finish follows startActivity so the welcome screen replaces this one instead
                    // of stacking on top of it.
                    MainActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created on the first onResume and reused afterwards. It is registered on every resume and
     * unregistered on every pause.
     */
    NetWorkStateReceiver netWorkReceiver;

    ProgressDialog progressDialog;

    /**
     * Static analytics tracker taken from the application object in onCreate. The click listeners
     * and onResume send events through it, so they depend on onCreate having assigned it first.
     */
    private static com.google.android.gms.analytics.Tracker tracker;

    /**
     * Posts refreshRunnable on the main thread. ProfileTask schedules it after a successful
     * profile load, and onDestroy removes any pending post.
     */
    private Handler timerHandler = new Handler();
    /**
     * Refreshes the three drawer balances and posts itself again. Once scheduled, it repeats every
     * 3 * 60 * 1000 = 180000 ms until its callbacks are removed.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBalances();
            // reschedule the next refresh after 3 minutes
            timerHandler.postDelayed(this, 3 * 60 * 1000);
        }

        // Delegates to the activity's fetchBalances, which reads the cached value on every call,
        // so each refresh uses whatever value is cached at that moment.
        void refreshBalances() {
            fetchBalances();
        }
    };

    /**
     * Set in onStop and cleared in onResume. The idle-time check therefore runs only when resuming
     * after a stop, not after a pause alone.
     */
    boolean wasStopped = false;

    /**
     * The order matters. The config check and push start are fired first, views are bound before
     * anything uses them, and the starting tab is worked out from the launch extras before showTab
     * swaps in its fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before any click handler or onResume calls tracker.send, since they all read
        // this static field.
        tracker = ((UmengApplication) getApplication()).getTracker();

        // Passes an empty String[] because doInBackground casts its params to String[].
        // fetchConfig itself never reads them.
        new VersionCheckTask(this).execute(new String[0]);

        // Reports an app start to the push library through the global application context, on
        // every creation of this screen.
        com.umeng.message.PushAgent.getInstance(GlobalContext.appContext).onAppStart();

        bindMainViews();
        bindDrawerViews();

        // The extra is read twice, once to test for null and once to copy it. Without it,
        // fromSource stays empty and the default case below applies.
        if (getIntent().getStringExtra("from") != null) {
            fromSource = getIntent().getStringExtra("from");
        }

        // Chooses the starting tab. "member" opens the member tab, "push" chooses from the push
        // identifier, and anything else, including the empty default, opens the bet tab.
        switch (fromSource) {
            case "member":
                currentTab = tabMember;
                break;

            case "push":
                // Missing push extras become empty strings. toLowerCase below therefore cannot hit
                // null, and the bundle always holds both keys.
                pushId = getIntent().getStringExtra("push_id") != null ? getIntent().getStringExtra("push_id") : "";
                pushIdentifier = getIntent().getStringExtra("push_identifier") != null ? getIntent().getStringExtra("push_identifier") : "";

                extrasBundle.putString("push_id", pushId);
                extrasBundle.putString("push_identifier", pushIdentifier);

                // Matching ignores case because the identifier is lower-cased first. For example,
                // "WeeklyRanking" becomes "weeklyranking" and opens the ranking tab. An unknown
                // identifier leaves currentTab at its default 0, the bet tab.
                switch (pushIdentifier.toLowerCase()) {
                    case "other":
                    case "news":
                        currentTab = tabNews;
                        break;

                    case "monthlyranking":
                    case "weeklyranking":
                        currentTab = tabRanking;
                        break;

                    case "betgameresult":
                    case "depositresult":
                    case "payout":
                        // Game result, deposit result and payout pushes all open the member tab.
                        currentTab = tabMember;
                        break;
                    // A promotion push shows the bet tab underneath and at once opens
                    // BonusActivity with the push extras. Its result returns through
                    // onActivityResult under requestBonus.
                    case "promotion":
                        currentTab = tabBet;
                        Intent promotionIntent = new Intent();
                        promotionIntent.putExtras(extrasBundle);
                        promotionIntent.setClass(MainActivity.this, BonusActivity.class);
                        startActivityForResult(promotionIntent, requestBonus);
                        break;
                    default:
                        break;
                }

                break;

            default:
                currentTab = tabBet;
                break;
        }

        // Shows the tab chosen above. showTab highlights its icon, gives the fragment the shared
        // bundle and places it in the container.
        showTab(currentTab);
    }

    /**
     * Looks up the tab bar and top bar views, creates the four tab fragments, and wires the tab
     * and top-bar clicks. When a cached value exists it also starts ProfileTask. That task's
     * onPostExecute touches drawer views bound later by bindDrawerViews. Because onPostExecute
     * runs on the main thread after onCreate returns, those fields are set by then.
     */
    private void bindMainViews() {

        cTabIcon = (ImageView) findViewById(R.id.main_imageView_cTab);
        betIcon = (ImageView) findViewById(R.id.main_imageView_bet);
        newsIcon = (ImageView) findViewById(R.id.main_imageView_news);
        rankingIcon = (ImageView) findViewById(R.id.main_imageView_ranking);
        memberIcon = (ImageView) findViewById(R.id.main_imageView_member);

        cTabLayout = (RelativeLayout) findViewById(R.id.main_RLayout_cTab);
        betLayout = (RelativeLayout) findViewById(R.id.main_RLayout_bet);
        newsLayout = (RelativeLayout) findViewById(R.id.main_RLayout_news);
        rankingLayout = (RelativeLayout) findViewById(R.id.main_RLayout_ranking);
        memberLayout = (RelativeLayout) findViewById(R.id.main_RLayout_member);

        newUserInPlayLayout = (RelativeLayout) findViewById(R.id.main_RLayout_newUser_inplay);

        bottomBarLayout = (LinearLayout) findViewById(R.id.main_LLayout_buttomBar);

        csLayout = (RelativeLayout) findViewById(R.id.main_RLayout_cs);
        bonusLayout = (RelativeLayout) findViewById(R.id.main_RLayout_bonus);
        topBarLayout = (RelativeLayout) findViewById(R.id.main_RLayout_topBar);

        rankText = (TextView)findViewById(R.id.rank);

        titleImage = (ImageView)findViewById(R.id.main_imageView_title);

        bonusIcon = (ImageView) findViewById(R.id.main_imageView_bonus);
        csIcon = (ImageView) findViewById(R.id.main_imageView_cs);

        cTabText = (TextView) findViewById(R.id.main_textView_cTab);

        unreadButton = (Button) findViewById(R.id.main_button_unread);

        // The ranking tab uses the pager fragment, not RankingFragment, even though this activity
        // also implements RankingFragment's listener.
        betFragment = new BetFragment();
        newsFragment = new NewsFragment();
        rankingFragment = new RankingPagerFragment();
        memberFragment = new MemberFragment();

        // The custom tab starts in its logged-out look. ProfileTask changes it to the deposit icon
        // and text once the profile loads.
        cTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_menu_rocket));
        cTabText.setText(getResources().getString(R.string.main_menu_cTab1));

        // Logged-out action of the custom tab: open login and close this screen. finish does not
        // end the method, so the analytics events below still fire. They are tagged by the current
        // tab, and on the bet tab by BetFragment's static mode flags. When both flags are true,
        // two events are sent.
        cTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();

                if (currentTab == tabNews) {
                    com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "signup_from_news");
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("signup_from_news").build());
                }

                if (currentTab == tabBet) {
                    if (BetFragment.isFpkMode) {
                        com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "signup_from_fpk");
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("signup_from_fpk").build());
                    }

                    if (BetFragment.isInplayMode) {
                        com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "signup_from_inplay");
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("signup_from_inplay").build());
                    }
                }
            }
        });

        // A non-empty cached value is treated as a session and sent as the only parameter of the
        // profile request.
        if (!"".equals(AppUtils.readCache(MainActivity.this))) {
            String[] profileParameters = {AppUtils.readCache(MainActivity.this)};
            new ProfileTask(MainActivity.this).execute(profileParameters);
        }


        // Opens BonusActivity for a result. onActivityResult then reads its "return" extra to
        // choose between register, the bet tab and the news fragment.
        bonusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, BonusActivity.class);
                startActivityForResult(intent, requestBonus);

                if (currentTab == tabNews) {
                    com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "promotion_from_news");
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("promotion_from_news").build());
                }
            }
        });

        // Opens the live chat screen without closing this one, then sends the same tab- and
        // mode-tagged events as the custom tab does.
        csIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, CSActivity.class);
                startActivity(intent);

                if (currentTab == tabNews) {
                    com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "livechat_from_news");
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("livechat_from_news").build());
                }

                if (currentTab == tabBet) {
                    if (BetFragment.isFpkMode) {
                        com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "livechat_from_fpk");
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("livechat_from_fpk").build());
                    }

                    if (BetFragment.isInplayMode) {
                        com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "livechat_from_inplay");
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("livechat_from_inplay").build());
                    }
                }
            }
        });

        // The bet tab shows the title image and hides the rank text. Unlike the other three tabs,
        // it does not call resetBackgrounds.
        betLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(tabBet);
                rankText.setVisibility(View.GONE);
                titleImage.setVisibility(View.VISIBLE);
            }
        });

        newsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(tabNews);
                rankText.setVisibility(View.GONE);
                titleImage.setVisibility(View.VISIBLE);

                resetBackgrounds();
            }
        });

        // The ranking tab swaps the title image for the rank text. Every other tab click hides the
        // rank text again.
        rankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(tabRanking);
                rankText.setVisibility(View.VISIBLE);
                titleImage.setVisibility(View.GONE);

                resetBackgrounds();
            }
        });

        memberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(tabMember);
                rankText.setVisibility(View.GONE);
                titleImage.setVisibility(View.VISIBLE);

                resetBackgrounds();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        menuIcon = (ImageView) findViewById(R.id.main_imageView_menu);

        // Opens the drawer, removes any click listener on the drawer content, and applies the
        // count font. It then requests the profile again, so the account, avatar, badge and
        // balances reload each time the drawer opens.
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftMenuLayout.setVisibility(View.VISIBLE);
                drawerLayout.openDrawer(Gravity.START);

                // The same listener removal happens when the drawer is closed from onBackPressed
                // and from a bet-record result.
                leftMenuLayout.setOnClickListener(null);

                applyCountFont();

                if (!"".equals(AppUtils.readCache(MainActivity.this))) {
                    String[] profileParameters = {AppUtils.readCache(MainActivity.this)};
                    new ProfileTask(MainActivity.this).execute(profileParameters);
                }
            }
        });
    }

    /**
     * Hides the new-user in-play banner and sets the top bar, the bottom bar and the two top-bar
     * button areas to colorNone.
     */
    private void resetBackgrounds() {
        newUserInPlayLayout.setVisibility(View.GONE);
        csLayout.setBackgroundColor(this.getResources().getColor(R.color.colorNone));
        bonusLayout.setBackgroundColor(this.getResources().getColor(R.color.colorNone));
        bottomBarLayout.setBackgroundColor(this.getResources().getColor(R.color.colorNone));
        topBarLayout.setBackgroundColor(this.getResources().getColor(R.color.colorNone));
        csLayout.setBackgroundColor(this.getResources().getColor(R.color.colorNone));
    }

    ImageView menuIcon;

    /**
     * Binds the drawer's account header, balance counters, shortcut rows, payment buttons and info
     * icons, and wires their clicks. Rows that need an account check readCache first. When nothing
     * is cached, they send the user to LoginActivity and finish this screen.
     */
    private void bindDrawerViews() {
        leftMenuLayout = (LinearLayout) findViewById(R.id.main_manu_left);

        profileBackground = (ImageView) findViewById(R.id.mainleft_imageView_profileBackground);

        profileImage = (CircleImageView) findViewById(R.id.mainleft_circleImage_profile);

        userIdText = (TextView) findViewById(R.id.mainleft_textView_userId);

        loginPromptText = (TextView) findViewById(R.id.mainleft_textView_showlogin);

        goldCountText = (TextView) findViewById(R.id.mainleft_textView_goldCount);
        silverCountText = (TextView) findViewById(R.id.mainleft_textView_silverCount);
        bonusCountText = (TextView) findViewById(R.id.mainleft_textView_bonusCount);

        goBetLayout = (LinearLayout) findViewById(R.id.mainleft_linearLayout_goBet);
        goHistoryLayout = (LinearLayout) findViewById(R.id.mainleft_linearLayout_goHistory);
        goStoreLayout = (LinearLayout) findViewById(R.id.mainleft_linearLayout_goStore);


        rechargeButton = (Button) findViewById(R.id.mainleft_button_recharge);
        withdrawalButton = (Button) findViewById(R.id.mainleft_button_withdrawal);

        aboutIcon = (ImageView) findViewById(R.id.mainleft_imageView_about);
        licenceIcon = (ImageView) findViewById(R.id.mainleft_imageView_licence);
        faqIcon = (ImageView) findViewById(R.id.mainleft_imageView_faq);
        tutorialIcon = (ImageView)findViewById(R.id.mainleft_imageView_tutorial);


        // Tapping the login prompt replaces this screen with the login screen.
        loginPromptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Both payment buttons open PaymentActivity with "from" set to "deposit" or "withdrawal".
        // Their analytics event is sent on either branch, whether or not a session is cached.
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"".equals(AppUtils.readCache(MainActivity.this))) {
                    Intent intent = new Intent();
                    intent.putExtra("from", "deposit");
                    intent.setClass(MainActivity.this, PaymentActivity.class);

                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

                com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "deposit_from_sidebar");
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("deposit_from_sidebar").build());
            }
        });

        withdrawalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"".equals(AppUtils.readCache(MainActivity.this))) {
                    Intent intent = new Intent();
                    intent.putExtra("from", "withdrawal");
                    intent.setClass(MainActivity.this, PaymentActivity.class);

                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

                com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "withdraw_from_sidebar");
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("withdraw_from_sidebar").build());
            }
        });

        // Closes the drawer only if it is open, then opens the ongoing-bets screen with a slide-in
        // transition. A RESULT_OK from it lands in onActivityResult under requestBetRecord.
        goBetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!"".equals(AppUtils.readCache(MainActivity.this))) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }

                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, BetRecordActivity.class);
                    startActivityForResult(intent, requestBetRecord);
                    // overridePendingTransition must follow the start call to replace the default
                    // animation of that transition.
                    MainActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

                com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "ongoing_bets_from_sidebar");
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("ongoing_bets_from_sidebar").build());
            }
        });

        // Same flow as the ongoing-bets row, but opens the bet history screen under the same
        // request code and sends the same event name.
        goHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!"".equals(AppUtils.readCache(MainActivity.this))) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }

                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, BetRecordHistoryActivity.class);
                    startActivityForResult(intent, requestBetRecord);
                    MainActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

                com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "ongoing_bets_from_sidebar");
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("ongoing_bets_from_sidebar").build());
            }
        });

        // Unlike the other shortcut rows, the store row sends its event only on the logged-in
        // branch, and the store screen is started without a result.
        goStoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!"".equals(AppUtils.readCache(MainActivity.this))) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }

                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, StoreActivity.class);
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                    com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "store_from_sidebar");
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("store_from_sidebar").build());
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });


        // The info icons open their screens with no login check and keep this screen open
        // underneath.
        licenceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, LicenceActivity.class);

                startActivity(intent);
            }
        });


        aboutIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, AboutActivity.class);

                startActivity(intent);
            }
        });

        faqIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, FAQActivity.class);

                startActivity(intent);
            }
        });

        tutorialIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, TutorialActivity.class);

                startActivity(intent);
            }
        });
    }

    /**
     * Resets all four tab icons to their plain drawables, then sets the chosen tab's highlighted
     * drawable and picks its fragment. For example, showTab(2) highlights the ranking icon and
     * places the RankingPagerFragment. An index outside the four constants keeps the newsFragment
     * default but highlights no icon.
     */
    void showTab(int tab) {
        android.support.v4.app.Fragment fragment = newsFragment;

        betIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_menu_bet));
        newsIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_menu_news));
        rankingIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_menu_ranking));
        memberIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_menu_member));

        switch (tab) {
            case tabBet:
                betIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_menu_beton));
                fragment = betFragment;
                break;

            case tabNews:
                newsIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_menu_newson));
                fragment = newsFragment;
                break;

            case tabRanking:
                rankingIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_menu_rankingon));
                fragment = rankingFragment;
                break;

            case tabMember:
                memberIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_menu_memberon));
                fragment = memberFragment;
                break;

            default:
                break;
        }

        // Every tab receives the same bundle instance, so extras put in it in onCreate are visible
        // to whichever fragment is shown.
        fragment.setArguments(extrasBundle);

        // Both branches replace the container with the chosen fragment and commit.
        if (currentTab == tab) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).commit();
        }

        // Written after the transaction, so the comparison above sees the tab that was shown
        // before this call.
        currentTab = tab;
    }

    /**
     * Acts only on RESULT_OK, so cancelled results are dropped after the super call. Each request
     * code is tested in its own if, and data may be null for codes whose handlers do not read it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Bet filter and bet content results are passed on to betFragment, which reads the
            // intent itself.
            if (requestCode == requestBetFilter) {
                betFragment.onActivityResult(requestCode, resultCode, data);
            }

            if (requestCode == requestBetContent) {
                betFragment.onActivityResult(requestCode, resultCode, data);
            }

            // A bet record or history screen that finishes with RESULT_OK brings back the bet tab
            // and closes the drawer if it is still open.
            if (requestCode == requestBetRecord) {

                currentTab = tabBet;
                showTab(currentTab);

                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                    leftMenuLayout.setOnClickListener(null);
                }
            }

            if (requestCode == requestBonus) {
                // Starts empty, so a missing "return" extra, or one that getString gives as null,
                // falls to the news fragment branch. Calling equals on a literal returns false for
                // null.
                String bonusResult = "";

                if (data != null && data.getExtras() != null) {
                    bonusResult = data.getExtras().getString("return");
                }

                // "register" replaces this screen with login and passes the "register" value on as
                // the "return" extra.
                if ("register".equals(bonusResult)) {
                    Intent intent = new Intent();
                    intent.putExtra("return", "register");
                    intent.setClass(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else if ("bet".equals(bonusResult)) {
                    currentTab = tabBet;
                    showTab(currentTab);
                } else {
                    newsFragment.onActivityResult(requestCode, resultCode, data);
                }


            }

            // After the member profile, task or message screens, the member fragment handles the
            // result and fetchNewsCount rebuilds the unread badge from the server.
            if (requestCode == requestMemberProfile || requestCode == requestMemberTask || requestCode == requestMemberMessage) {
                memberFragment.onActivityResult(requestCode, resultCode, data);

                fetchNewsCount();
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // You can leave this empty
    }

    /**
     * Does not call super, so back never finishes this activity. It only closes the drawer when
     * open and otherwise does nothing. drawerLayout is looked up again before use.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onBackPressed() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            leftMenuLayout.setOnClickListener(null);
        }
    }

    /**
     * Loads the Impact font from assets on every drawer open and applies it to the gold, silver
     * and bonus counters.
     */
    private void applyCountFont() {
        Typeface fontImpact = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
        goldCountText.setTypeface(fontImpact);
        silverCountText.setTypeface(fontImpact);
        bonusCountText.setTypeface(fontImpact);
    }

    public static boolean isValidUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Starts three BalanceTask instances, one per balance type, because an AsyncTask instance can
     * be executed only once. Each gets the cached value and a type name, which the task keeps so
     * its onPostExecute knows which counter to update.
     */
    void fetchBalances() {
        String[] goldParameters = {AppUtils.readCache(MainActivity.this), "gold"};
        new BalanceTask(MainActivity.this).execute(goldParameters);

        String[] silverParameters = {AppUtils.readCache(MainActivity.this), "silver"};
        new BalanceTask(MainActivity.this).execute(silverParameters);

        String[] bonusParameters = {AppUtils.readCache(MainActivity.this), "bonus"};
        new BalanceTask(MainActivity.this).execute(bonusParameters);
    }

    /**
     * First step of the unread badge chain. NewsCountTask sets unreadCount from the news count
     * and, on a "true" status, starts UnreadCountTask, which adds the task entries and updates the
     * badge.
     */
    private void fetchNewsCount() {
        String[] unreadParameters = {AppUtils.readCache(MainActivity.this)};
        new NewsCountTask(MainActivity.this).execute(unreadParameters);
    }

    /**
     * Raw AsyncTask that fetches the server config for the app's formatted version and stores it
     * in the activity's version fields. Back on the main thread it shows either a maintenance
     * dialog or, when an upgrade is required, an update dialog. As an inner class it reads and
     * writes MainActivity fields directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class VersionCheckTask extends AsyncTask {

        private final Context context;

        VersionCheckTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {

        }

        /**
         * execute passes its varargs array through unchanged. params is therefore the String[]
         * given by the caller, and the cast holds for that reason.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchConfig((String[]) params);
        }

        /**
         * Bridges the raw Object callback to the String overload below. The result is "ok" or
         * null.
         */
        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((String) result);
        }

        /**
         * Ignores its parameters and sends only the app's formatted version. Each key is copied
         * only when present and not JSON null. Any failure is printed and gives a null result,
         * which skips the version check. The maintenance dialog can still show if IsMaintain was
         * stored before the failure.
         */
        protected String fetchConfig(String... paramters) {
            String responseJSON = ApiClient.fetchVersion(AppUtils.getFormattedVersion(context));

            String result = null;

            try {
                JSONObject JsonObject = new JSONObject(responseJSON);

                // Compared later with the exact string "true". equals is case-sensitive, so any
                // other value, such as "True", counts as not in maintenance.
                if (!JsonObject.isNull("IsMaintain")) {
                    isMaintenance = JsonObject.getString("IsMaintain");
                }

                if (!JsonObject.isNull("MaintainDesc")) {
                    maintenanceDesc = JsonObject.getString("MaintainDesc");
                }

                if (!JsonObject.isNull("LatestVersion")) {
                    latestVersion = JsonObject.getString("LatestVersion");
                }

                if (!JsonObject.isNull("LatestVersionDescript")) {
                    latestVersionDesc = JsonObject.getString("LatestVersionDescript");
                }

                if (!JsonObject.isNull("DownloadURL")) {
                    downloadUrl = JsonObject.getString("DownloadURL");
                }

                if (!JsonObject.isNull("DownloadPage")) {
                    downloadPage = JsonObject.getString("DownloadPage");
                }

                if (!JsonObject.isNull("Upgrade")) {
                    upgradeRequired = JsonObject.getString("Upgrade");
                }

                // Set only after every key has been read. The null default therefore marks a
                // response that could not be parsed.
                result = "ok";

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        /**
         * super reaches AsyncTask's own onPostExecute, not the Object bridge above, so it does not
         * recurse. Maintenance is tested before status, and when it shows, the version check is
         * skipped entirely.
         */
        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            if ("true".equals(isMaintenance)) {
                //show maintenance dialog

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                builder.setMessage(maintenanceDesc);
                // The dialog's only button goes to LoginActivity and closes this screen.
                builder.setPositiveButton(MainActivity.this.getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else if ("ok".equals(status)) {
                //check version

                String appVersion = AppUtils.getVersionName(MainActivity.this);

                // Segments default to "0" so short or dot-less strings still compare. A version
                // with no dot, such as an empty LatestVersion, stays 0.0.0. Against an installed
                // 1.0.0 the first segment is then higher, and no dialog appears.
                String[] appVersionArray = {"0", "0", "0"};
                String[] latestVersionArray = {"0", "0", "0"};

                int i;

                if (appVersion.contains(".")) {
                    // split takes a regular expression, so the dot is escaped. The string is split
                    // again on every pass through the loop.
                    for (i = 0; i < appVersion.split("\\.").length; i++) {
                        appVersionArray[i] = appVersion.split("\\.")[i];
                    }
                }

                if (latestVersion.contains(".")) {
                    for (i = 0; i < latestVersion.split("\\.").length; i++) {

                        // Removes every v in a segment, so "v1" becomes "1" and can be parsed as
                        // an integer.
                        if (latestVersion.split("\\.")[i].contains("v")) {
                            latestVersionArray[i] = latestVersion.split("\\.")[i].replace("v", "");
                        } else {
                            latestVersionArray[i] = latestVersion.split("\\.")[i];
                        }
                    }
                }

                // Segments are tested left to right. At the first segment where the numbers
                // differ, a lower installed number gives whether upgradeRequired is exactly
                // "true", and a higher one gives no dialog. If all segments are equal, there is no
                // dialog. With app "1.2.10" and latest "v1.3.0", segment one is equal (1 vs 1) and
                // segment two is lower (2 vs 3), so the dialog shows only when Upgrade was "true".
                // With app "2.0.0" and latest "1.5.0", segment one is higher and no dialog shows.
                boolean upgradeNow = Integer.parseInt(appVersionArray[0]) < Integer.parseInt(latestVersionArray[0])
                        ? ("true".equals(upgradeRequired))
                        : Integer.parseInt(appVersionArray[0]) > Integer.parseInt(latestVersionArray[0])
                        ? false
                        : Integer.parseInt(appVersionArray[1]) < Integer.parseInt(latestVersionArray[1])
                        ? ("true".equals(upgradeRequired))
                        : Integer.parseInt(appVersionArray[1]) > Integer.parseInt(latestVersionArray[1])
                        ? false
                        : Integer.parseInt(appVersionArray[2]) < Integer.parseInt(latestVersionArray[2])
                        ? ("true".equals(upgradeRequired))
                        : false;

                // True only when the installed version is lower and the server's Upgrade field is
                // exactly "true". A lower version with any other Upgrade value shows nothing.
                if (upgradeNow) {
                    //show upgrade dialog

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.alertDialog);
                    builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                    // Fills the {x.xx} placeholder in the message and keeps the braces. With
                    // latestVersion "v1.3.0", the text shows {v1.3.0}.
                    builder.setMessage(MainActivity.this.getResources().getString(R.string.version_update_title).replace("{x.xx}", "{" + latestVersion + "}"));
                    builder.setPositiveButton(MainActivity.this.getResources().getString(R.string.version_update_button_update), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (isValidUrl(downloadPage)) {
                                Uri uri = Uri.parse(downloadPage);
                                if (!downloadPage.startsWith("http://") && !downloadPage.startsWith("https://")) {
                                    uri = Uri.parse("https://" + downloadPage);
                                }

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                finish();
                            } else {
                                uiHandler.sendEmptyMessageDelayed(MSG_OPEN_WELCOME, 2000);
                            }
                        }
                    });

                    // Back presses and outside touches do not cancel this dialog, so the update
                    // button is the way out of it.
                    builder.setCancelable(false);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Requests the account for the cached value and parses the top-level status and error fields,
     * plus the nested data object, into task fields. On the main thread it then switches the UI
     * between the logged-in and logged-out states.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProfileTask extends AsyncTask {

        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        JSONObject data = null;
        String uid = "";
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
        String isMaintain = "true";
        String maintainDesc = "";

        /**
         * Avatar image as base64 text. When non-empty, it is decoded once for the round profile
         * image and again as input to the blurred drawer background.
         */
        String avatarBase64 = "";

        private final Context context;

        ProfileTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestProfile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((String) result);
        }

        /**
         * Forwards the whole parameters array to ApiClient. The return value is the status string,
         * or null when parsing failed. So anything other than "true" or "false" ends in the
         * generic error branch of onPostExecute.
         */
        protected String requestProfile(String... parameters) {
            String responseJSON = ApiClient.fetchAccountInfo(parameters);

            String result = null;

            try {
                JSONObject JsonObject = new JSONObject(responseJSON);

                if (!JsonObject.isNull("status")) {
                    status = JsonObject.getString("status");
                }

                if (!JsonObject.isNull("err_id")) {
                    errId = JsonObject.getString("err_id");
                }

                if (!JsonObject.isNull("err_code")) {
                    errCode = JsonObject.getString("err_code");
                }

                if (!JsonObject.isNull("err_msg")) {
                    errMsg = JsonObject.getString("err_msg");
                }

                if (!JsonObject.isNull("IsMaintain")) {
                    isMaintain = JsonObject.getString("IsMaintain");
                }

                if (!JsonObject.isNull("MaintainDesc")) {
                    maintainDesc = JsonObject.getString("MaintainDesc");
                }

                if (!JsonObject.isNull("data")) {
                    // data is read with getString and parsed again. This works whether the server
                    // sent data as a JSON object or as a string holding one.
                    data = new JSONObject(JsonObject.getString("data"));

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

                // Copied only after all fields are read, so a response that fails midway returns
                // null even if status was already set.
                result = status;

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            // On "true", the account name replaces the login prompt, and the custom tab becomes a
            // deposit shortcut with analytics events tagged by tab and bet mode.
            if ("true".equals(status)) {
                userIdText.setText(account);
                loginPromptText.setVisibility(View.INVISIBLE);

                cTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_menu_deposit));
                cTabText.setText(getResources().getString(R.string.main_menu_cTab2));

                cTabLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("from", "deposit");
                        intent.setClass(MainActivity.this, PaymentActivity.class);
                        startActivity(intent);

                        if (currentTab == tabNews) {
                            com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "deposit_from_news");
                            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("deposit_from_news").build());
                        }

                        if (currentTab == tabBet) {
                            if (BetFragment.isFpkMode) {
                                com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "deposit_from_fpk");
                                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("deposit_from_fpk").build());
                            }

                            if (BetFragment.isInplayMode) {
                                com.umeng.analytics.MobclickAgent.onEvent(MainActivity.this, "deposit_from_inplay");
                                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("deposit_from_inplay").build());
                            }
                        }
                    }
                });

                if (!"".equals(avatarBase64)) {
                    profileImage.setImageBitmap(AppUtils.decodeBase64Image(avatarBase64));
                    // The blur transformation renders a blurred copy of the avatar as the drawer
                    // header background.
                    profileBackground.setImageBitmap(new AppUtils.BlurTransformation(context).renderScript(AppUtils.decodeBase64Image(avatarBase64)));
                }

                // The badge and the balances are both refreshed at once. The timer afterwards
                // repeats only the balance refresh.
                fetchNewsCount();

                fetchBalances();

                // keep a single periodic refresh running
                timerHandler.removeCallbacks(refreshRunnable);
                // Every successful profile load, such as each drawer open, restarts the 180000 ms
                // countdown from that moment.
                timerHandler.postDelayed(refreshRunnable, 3 * 60 * 1000);
            } else {
                // Restores the logged-out custom tab: the rocket icon, the first label, and a
                // click that goes to LoginActivity and finishes.
                cTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_menu_rocket));
                cTabText.setText(getResources().getString(R.string.main_menu_cTab1));

                cTabLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                // Any status other than "true" shows the logged-out UI before a dialog appears. The
                // cached value is cleared only when the server answered "false"; a request that
                // failed or could not be read keeps the session.
                if ("false".equals(status)) {
                    AppUtils.deleteCache(context);
                }

                userIdText.setText(MainActivity.this.getResources().getString(R.string.member_label_account_notlogin_1));
                loginPromptText.setVisibility(View.VISIBLE);

                if ("false".equals(status)) {
                    // Local time, formatted as year/month/day with a 24-hour clock, stored with
                    // the error log entry.
                    String dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                    new ApiErrorLogDao(MainActivity.this);
                    // Records the device model, the client OS and the last failed request held in
                    // ApiClient's static fields, with the timestamp above. The DAO constructor
                    // runs first and its instance is not kept.
                    ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, dateTime);

                    // For "710101", or a code accepted by AppUtils.isAllowedCode, cancelling the
                    // dialog or pressing its button leads to LoginActivity. Other codes only show
                    // the message.
                    if ("710101".equals(errCode)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.setPositiveButton(MainActivity.this.getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // The cache is cleared as soon as the dialog is shown, not when it is
                        // closed.
                        AppUtils.deleteCache(context);
                    } else if (AppUtils.isAllowedCode(errCode)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.setPositiveButton(MainActivity.this.getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();

                        AppUtils.deleteCache(context);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    // Reached for a null status or any value other than "true" and "false". It
                    // shows the generic API error text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                    builder.setMessage(MainActivity.this.getResources().getString(R.string.api_error_message));

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Fetches one balance. The second parameter names the balance type and is kept in type, so
     * onPostExecute writes only to the matching counter.
     */
    @SuppressLint("StaticFieldLeak")
    private class BalanceTask extends AsyncTask {

        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        String strData = "";

        String type = "";

        private final Context context;

        BalanceTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestBalance((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((String) result);
        }

        protected String requestBalance(String... parameters) {
            String responseJSON = ApiClient.fetchBalance(parameters);

            String result = null;

            try {
                JSONObject JsonObject = new JSONObject(responseJSON);

                if (!JsonObject.isNull("status")) {
                    status = JsonObject.getString("status");
                }

                if (!JsonObject.isNull("err_id")) {
                    errId = JsonObject.getString("err_id");
                }

                if (!JsonObject.isNull("err_code")) {
                    errCode = JsonObject.getString("err_code");
                }

                if (!JsonObject.isNull("err_msg")) {
                    errMsg = JsonObject.getString("err_msg");
                }

                if (!JsonObject.isNull("data")) {
                    strData = JsonObject.getString("data");
                }

                // type is set only after parsing succeeds. A response that fails to parse leaves
                // type empty and the result null, and no counter changes.
                type = parameters[1];

                result = status;

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            if ("true".equals(status)) {
                // The raw data string is formatted with one decimal place. Statuses other than
                // "true" show no dialog here, unlike the other tasks, and leave the old value on
                // screen.
                String formattedBalance = AppUtils.formatWithOneDecimal(strData);

                if ("gold".equals(type)) {
                    goldCountText.setText(formattedBalance);
                }

                if ("silver".equals(type)) {
                    silverCountText.setText(formattedBalance);
                }

                if ("bonus".equals(type)){
                    bonusCountText.setText(formattedBalance);
                }
            }
        }
    }

    /**
     * Fetches the news count for the cached value and stores it as the base of unreadCount. On
     * success it hands over to UnreadCountTask. On "false" it logs the failure and shows dialogs
     * keyed by errCode.
     */
    @SuppressLint("StaticFieldLeak")
    private class NewsCountTask extends AsyncTask {

        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        JSONObject data = null;

        String newsCount = "";

        private final Context context;

        NewsCountTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestNewsCount((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((String) result);
        }

        protected String requestNewsCount(String... parameters) {
            String responseJSON = ApiClient.fetchNewsCount(parameters);

            String result = null;

            try {
                JSONObject JsonObject = new JSONObject(responseJSON);

                if (!JsonObject.isNull("status")) {
                    status = JsonObject.getString("status");
                }

                if (!JsonObject.isNull("err_id")) {
                    errId = JsonObject.getString("err_id");
                }

                if (!JsonObject.isNull("err_code")) {
                    errCode = JsonObject.getString("err_code");
                }

                if (!JsonObject.isNull("err_msg")) {
                    errMsg = JsonObject.getString("err_msg");
                }

                if (!JsonObject.isNull("data")) {
                    data = new JSONObject(JsonObject.getString("data"));

                    if (!data.isNull("news_count")) {
                        newsCount = data.getString("news_count");

                        // Overwrites rather than adds, resetting the badge base before
                        // UnreadCountTask adds its entries. For news_count "2" and task entries
                        // with status "1", "0" and "1", the badge shows 4 when extraUnreadCount is
                        // 0.
                        unreadCount = Integer.parseInt(newsCount);
                    }
                }

                // Returns "ok" whenever parsing completes, whatever the status. onPostExecute
                // branches on the parsed status field instead of this value.
                result = "ok";

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only a "true" status continues the chain. The badge itself is set by
            // UnreadCountTask, which sends the same cached value.
            if ("true".equals(status)) {
                String[] parameters = {AppUtils.readCache(MainActivity.this)};
                new UnreadCountTask(MainActivity.this).execute(parameters);
            } else if ("false".equals(status)) {
                String dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                new ApiErrorLogDao(MainActivity.this);
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, dateTime);

                if ("710101".equals(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setPositiveButton(MainActivity.this.getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    AppUtils.deleteCache(MainActivity.this);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else {
                // Any status other than "true" or "false", including the empty default left by a
                // failed request, shows the generic API error text.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                builder.setMessage(MainActivity.this.getResources().getString(R.string.api_error_message));

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Fetches the task list and adds one to unreadCount for each entry whose status is "1". It
     * then shows or hides the badge with the total of unreadCount and extraUnreadCount.
     */
    @SuppressLint("StaticFieldLeak")
    private class UnreadCountTask extends AsyncTask {

        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        JSONArray data = null;

        private final Context context;

        UnreadCountTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchUnreadCounts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((String) result);
        }

        /**
         * Parses data as a JSONArray of task objects, and an entry with no status counts as empty.
         * The loop's local status shadows the field, so the value returned after the loop is the
         * top-level status.
         */
        protected String fetchUnreadCounts(String... parameters) {
            String responseJSON = ApiClient.fetchTasks(parameters);

            String result = null;

            try {
                JSONObject JsonObject = new JSONObject(responseJSON);

                if (!JsonObject.isNull("status")) {
                    status = JsonObject.getString("status");
                }

                if (!JsonObject.isNull("err_id")) {
                    errId = JsonObject.getString("err_id");
                }

                if (!JsonObject.isNull("err_code")) {
                    errCode = JsonObject.getString("err_code");
                }

                if (!JsonObject.isNull("err_msg")) {
                    errMsg = JsonObject.getString("err_msg");
                }

                if (!JsonObject.isNull("data")) {
                    data = new JSONArray(JsonObject.getString("data"));

                    for (int i = 0; i < data.length(); i++) {
                        String status = data.getJSONObject(i).isNull("status") ? "" : data.getJSONObject(i).getString("status");

                        if ("1".equals(status)) {
                            // Adds to the count set by NewsCountTask, so this task relies on that
                            // one having run first in the chain.
                            unreadCount += 1;
                        }
                    }
                }

                result = status;

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            if ("true".equals(status)) {
                // The total is shown as text. INVISIBLE, used for zero, keeps the button's space
                // in the layout.
                if ((unreadCount + extraUnreadCount) != 0) {
                    unreadButton.setVisibility(View.VISIBLE);
                    unreadButton.setText(String.valueOf(unreadCount + extraUnreadCount));
                } else {
                    unreadButton.setVisibility(View.INVISIBLE);
                }
            } else if ("false".equals(status)) {
                String dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                new ApiErrorLogDao(MainActivity.this);
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, dateTime);

                if ("710101".equals(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setPositiveButton(MainActivity.this.getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    AppUtils.deleteCache(context);
                } else if (AppUtils.isAllowedCode(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // The cache is cleared as soon as the cancel-only dialog is shown.
                    AppUtils.deleteCache(MainActivity.this);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                builder.setMessage(MainActivity.this.getResources().getString(R.string.api_error_message));

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Sends the logout request for the cached value and is started from onDestroy. It defines no
     * onPostExecute, so its result is not read.
     */
    @SuppressLint("StaticFieldLeak")
    private class LogoutTask extends AsyncTask {

        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";

        private final Context context;

        LogoutTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestLogout((String[]) params);
        }

        /**
         * On "true", the cookies and the cached value are cleared. On "false", the failure is
         * logged and errCode picks a dialog as in the other tasks. The difference is that the
         * 710101 dialog goes to login on any dismissal.
         */
        protected String requestLogout(String... parameters) {
            String responseJSON = ApiClient.logout(parameters);

            String result = null;

            try {
                JSONObject JsonObject = new JSONObject(responseJSON);

                if (!JsonObject.isNull("status")) {
                    status = JsonObject.getString("status");
                }

                if (!JsonObject.isNull("err_id")) {
                    errId = JsonObject.getString("err_id");
                }

                if (!JsonObject.isNull("err_code")) {
                    errCode = JsonObject.getString("err_code");
                }

                if (!JsonObject.isNull("err_msg")) {
                    errMsg = JsonObject.getString("err_msg");
                }

                if ("true".equals(status)) {
                    AppUtils.clearCookies(MainActivity.this);
                    AppUtils.deleteCache(MainActivity.this);
                } else if ("false".equals(status)) {
                    String dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                    new ApiErrorLogDao(MainActivity.this);
                    ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, dateTime);

                    if ("710101".equals(errCode)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.setPositiveButton(MainActivity.this.getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();

                        AppUtils.deleteCache(context);
                    } else if (AppUtils.isAllowedCode(errCode)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();

                        AppUtils.deleteCache(MainActivity.this);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                        builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                        builder.setMessage(errMsg);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                    builder.setMessage(MainActivity.this.getResources().getString(R.string.api_error_message));

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                // "ok" is returned for any status once the response has parsed.
                result = "ok";

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending refreshes are removed before teardown, so refreshRunnable does not run again for
        // this screen.
        timerHandler.removeCallbacks(refreshRunnable);

        super.onDestroy();

        // The array below captures the cached value before deleteCache runs, so LogoutTask
        // still receives it.
        if (!"".equals(AppUtils.readCache(MainActivity.this))) {
            String[] parameters = {AppUtils.readCache(MainActivity.this)};
            new LogoutTask(MainActivity.this).execute(parameters);
            AppUtils.deleteCache(MainActivity.this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        wasStopped = true;

        // Stored together with wasStopped, so the next onResume can measure how long the screen
        // was away.
        stoppedAtMillis = System.currentTimeMillis();
    }

    /**
     * Registers the connectivity receiver on every resume, paired with unregisterReceiver in
     * onPause. After a stop, the time away is checked against the one-hour limit. super.onResume
     * runs after those checks, followed by the analytics screen view and resume reports.
     */
    @Override
    protected void onResume() {
        if (netWorkReceiver == null) {
            netWorkReceiver = new NetWorkStateReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netWorkReceiver, filter);

        if (wasStopped) {
            wasStopped = false;

            Long stoppedMillis = System.currentTimeMillis() - stoppedAtMillis;
            // Integer division truncates to whole seconds. 3,650,000 ms away gives 3650 s and
            // shows the logout dialog, while 3,599,999 ms gives 3599 s and does not.
            Long logoutSeconds = (stoppedMillis / 1000);

            if (logoutSeconds >= 3600) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.alertDialog);
                builder.setTitle(MainActivity.this.getResources().getString(R.string.message_title));
                builder.setMessage(MainActivity.this.getResources().getString(R.string.api_logout_message));
                builder.setPositiveButton(MainActivity.this.getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        // finish does not end the method, so the cache and cookies are still
                        // cleared after the login screen is started.
                        finish();

                        AppUtils.deleteCache(MainActivity.this);
                        AppUtils.clearCookies(MainActivity.this);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        super.onResume();

        // Sets the screen name before sending the view, so the hit is recorded under "Main".
        tracker.setScreenName("Main");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    /**
     * Unregisters the receiver registered in onResume. The two calls must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(netWorkReceiver);

        com.umeng.analytics.MobclickAgent.onPause(this);

        super.onPause();
    }
}
