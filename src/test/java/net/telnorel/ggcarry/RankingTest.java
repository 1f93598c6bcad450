/*
 * Drives the app end to end through its ranking screens against the backend held in the inherited
 * server field. Each test logs in or stays a guest, opens the ranking tab, and reads what a user
 * would see through shown(), which flattens visible texts and list rows into one '|'-joined
 * string. Server replies are changed with server.reply, or by restarting the backend on port 18080
 * with other data. Reward-page actions are fired by calling the page's JavaScript bridge directly.
 * Dates in the expected strings are computed from today, so the expectations move with the
 * calendar.
 */
package net.telnorel.ggcarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/** Issue 9: rankings, ranking history and the reward page, from the app's start. */
public class RankingTest extends AppTest {

    /** The visible texts under a view, "|"-separated, as a user reads them. */
    static String shown(View v) {
        // A view that is invisible or gone contributes nothing, and its children are not visited
        // either, so hidden layouts read as empty.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Only non-empty text counts, and each piece is prefixed with '|': three TextViews showing
        // 3, tester1 and -100 give '|3|tester1|-100'.
        String s = v instanceof TextView && ((TextView) v).getText().length() > 0 ? "|" + ((TextView) v).getText() : "";
        if (v instanceof ListView) { // its rows as the adapter makes them, whether or not laid out
            for (int i = 0; i < ((ListView) v).getCount(); i++) s += shown(((ListView) v).getAdapter().getView(i, null, (ListView) v));
            // Returning here skips the ListView's own child views, which would repeat rows the
            // adapter has already given.
            return s;
        }
        // For a view that is not a group the loop ends at once; a group adds its children's texts
        // in child order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += shown(((ViewGroup) v).getChildAt(i));
        return s;
    }

    String shown(int id) {
        // Only the leading separator is dropped, so '|3|tester1|-100' becomes '3|tester1|-100'; a
        // hidden view, or one with no text, gives ''.
        return shown(driver.current().findViewById(id)).replaceFirst("^\\|", "");
    }

    static String countdown(LocalDate end) {
        // Counts whole days from this moment to the midnight that starts end, truncated: six days
        // and 14 hours before it gives 'Next update in 6d '. The trailing space makes the callers'
        // startsWith match the day count exactly, so 6 cannot also match 60.
        return "Next update in " + Duration.between(LocalDateTime.now(), end.atStartOfDay()).toDays() + "d ";
    }

    Activity rankingTab() {
        // Logs tester1 in from the launcher and taps the ranking tab; callers treat the returned
        // activity as the main screen that hosts the ranking fragments.
        driver.loginFromStart("tester1", "secret1");
        return driver.click(R.id.main_RLayout_ranking, 2000);
    }

    @Test
    public void rankingTabShowsWeekAndMonthFromTheServer() {
        rankingTab();
        assertEquals("3|tester1|-100", shown(R.id.ranking_inplay_LLayout_login));
        // Other players' accounts appear masked as their first three letters and '***', while the
        // logged-in user's own name is shown in full.
        assertEquals("pla***|800|pla***|300|tester1|-100", shown(R.id.ranking_inplay_listView));
        // The weekly list refreshes at the start of next Monday; on a Monday itself,
        // TemporalAdjusters.next gives the following week's Monday, not today.
        assertTrue(shown(R.id.ranking_textView_inplay_freshTime).startsWith(
                countdown(LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)))));

        driver.click(R.id.ranking_inplay_button_month, 2000);
        // The month list must equal the week list from day 1 to 8 and show a different order after
        // that. The backend dates its results in days before today, so which of them fall in the
        // current month changes with the date.
        boolean lastWeekInMonth = LocalDate.now().getDayOfMonth() > 8;
        assertEquals(lastWeekInMonth ? "pla***|1000|tester1|400|pla***|300" : "pla***|800|pla***|300|tester1|-100",
                shown(R.id.ranking_inplay_listView));
        // The monthly countdown runs to the first day of next month: on the 15th it counts to the
        // 1st of the following month.
        assertTrue(shown(R.id.ranking_textView_inplay_freshTime).startsWith(
                countdown(LocalDate.now().withDayOfMonth(1).plusMonths(1))));
    }

    @Test
    public void historyListsPastRanksWithTheirRewards() {
        rankingTab();
        driver.click(R.id.ranking_inplay_button_history, 2000);
        // The Monday of the week that held the day eight days ago: on a Wednesday that is the
        // Monday nine days back; on a Monday it is the one fourteen days back.
        LocalDate lastWeek = LocalDate.now().minusDays(8).with(DayOfWeek.MONDAY);
        LocalDate older = LocalDate.now().minusDays(40).with(DayOfWeek.MONDAY);
        // Each history row reads 'monday~sunday|reward', with the more recent week first.
        assertEquals(lastWeek + "~" + lastWeek.plusDays(6) + "|1000|" + older + "~" + older.plusDays(6) + "|500",
                shown(R.id.rankingHistory_inplay_listView));
    }

    @Test
    public void rewardPageLoadsAndItsActionsReachTheApp() throws Exception {
        Activity main = rankingTab();
        Activity reward = driver.click(R.id.ranking_inplay_button_reward, 2000);
        WebView web = reward.findViewById(R.id.rankingReward_webView);
        // The page is served by the local backend, on the same port the tests start it on.
        assertEquals("http://127.0.0.1:18080/page/rankreward", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); // as the engine reports it loaded
        // Once the finish callback has run, the WebView must be visible.
        assertEquals(View.VISIBLE, web.getVisibility());
        String script = shadowOf(web).getLastLoadedUrl(); // what defines the page buttons' startBet() and registerNow()
        // After the finish callback, the last loaded URL is the injected script, not the page.
        // Both page functions must forward to the bridge named native, with 'bet' and 'register'.
        assertTrue(script.contains("startBet(){return native.responseResult('bet')") && script.contains("registerNow(){return native.responseResult('register')"));

        responseResult(web, "register");
        // For a logged-in user, 'register' shows the register message in a dialog instead of
        // leaving the page.
        assertEquals(main.getString(R.string.ranking_reward_message_register), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        responseResult(web, "bet");
        // 'bet' closes the reward page.
        assertTrue(reward.isFinishing());
        // Robolectric does not hand a finished activity's result back by itself, so the result is
        // delivered to main explicitly; main must then switch its fragment to betting.
        shadowOf(main).receiveResult(reward.getIntent(), shadowOf(reward).getResultCode(), shadowOf(reward).getResultIntent());
        driver.follow(1000);
        assertTrue(((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof BetFragment);
    }

    /** As the page's script calls it: through the bridge named "native". */
    static void responseResult(WebView web, String result) throws Exception {
        // Fetches the object the app registered with addJavascriptInterface under the name
        // 'native'.
        Object bridge = shadowOf(web).getJavascriptInterface("native");
        // getMethod finds only public methods, so the bridge method must be public and take
        // exactly one String.
        Method m = bridge.getClass().getMethod("responseResult", String.class);
        // WebView exposes to script only methods that carry @JavascriptInterface, so without it
        // the page's calls would reach nothing on a device, even though this reflective call would
        // still work.
        assertNotNull(m.getAnnotation(JavascriptInterface.class));
        // Lets the call through when the bridge's class itself is not public, such as an anonymous
        // or inner class.
        m.setAccessible(true);
        // An exception thrown inside the bridge arrives wrapped in InvocationTargetException; its
        // cause is the app's own exception.
        m.invoke(bridge, result);
    }

    @Test
    public void guestSeesTheLoginPromptAndRegisterLeadsToLogin() throws Exception {
        driver.launch(5000);
        // Closing the login screen leaves the app on the main screen as a guest.
        Activity main = driver.click(R.id.login_textView_close, 1000);
        driver.click(R.id.main_RLayout_ranking, 2000);
        assertEquals(main.getString(R.string.ranking_label_noLogin), shown(R.id.ranking_inplay_LLayout_noLogin));
        // For a guest, the own-rank row must read empty.
        assertEquals("", shown(R.id.ranking_inplay_LLayout_login));

        Activity reward = driver.click(R.id.ranking_inplay_button_reward, 2000);
        // As a guest, 'register' closes the reward page with a result; once delivered, the result
        // makes main open login with the extra return=register.
        responseResult(reward.findViewById(R.id.rankingReward_webView), "register");
        shadowOf(main).receiveResult(reward.getIntent(), shadowOf(reward).getResultCode(), shadowOf(reward).getResultIntent());
        Activity login = driver.follow(1000);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("register", login.getIntent().getStringExtra("return"));
    }

    @Test
    public void expiredSessionOpensTheLoginScreenOnce() {
        Activity main = rankingTab();
        // Logs out the cached session on the server, so the app's next ranking request meets an
        // expired session while the app still holds it.
        ApiClient.logout(AppUtils.readCache(main));
        driver.click(R.id.ranking_inplay_button_week, 2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your session has expired. Please log in again.", shadowOf(dialog).getMessage());
        // Counting the started activities proves that the dialog's button opens exactly one login
        // screen.
        int before = driver.started.size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, driver.follow(1000).getClass());
        assertEquals(before + 1, driver.started.size());
        // The main screen must also close and its cache must end up emptied.
        assertTrue(main.isFinishing());
        assertEquals("", AppUtils.readCache(main));
    }

    /** Each pager shows its three pages: coin (silver), in-play and fpk, as their tabs are ordered. */
    @Test
    public void pagersShowTheirThreePages() {
        Activity main = rankingTab();
        ViewPager pager = main.findViewById(R.id.viewpager_ranking);
        // The main screen's pager sits inside the fragment in main_fragment, so its pages live in
        // that fragment's child manager; the history activity's pager below uses the activity's
        // own manager.
        FragmentManager pages = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_fragment).getChildFragmentManager();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(RankingSilverFragment.class, swipe(pager, pages, 0));
        assertEquals("2|tester1|120", shown(R.id.ranking_silver_LLayout_login));
        assertEquals(RankingInPlayFragment.class, swipe(pager, pages, 1));
        // The fpk page's class is RankingFragment itself.
        assertEquals(RankingFragment.class, swipe(pager, pages, 2));
        assertEquals("1|tester1|150", shown(R.id.ranking_fpk_LLayout_login));
        assertEquals("tester1|150|pla***|90", shown(R.id.ranking_fpk_listView));

        Activity history = driver.click(R.id.ranking_fpk_button_history, 2000);
        pager = history.findViewById(R.id.viewpager_rankingHistory);
        pages = ((FragmentActivity) history).getSupportFragmentManager();
        assertEquals(3, pager.getAdapter().getCount());
        LocalDate lastWeek = LocalDate.now().minusDays(8).with(DayOfWeek.MONDAY);
        assertEquals(RankingHistorySilverFragment.class, swipe(pager, pages, 0));
        assertEquals(lastWeek + "~" + lastWeek.plusDays(6) + "|1000", shown(R.id.rankingHistory_silver_listView));
        assertEquals(RankingHistoryInplayFragment.class, swipe(pager, pages, 1));
        assertEquals(RankingHistoryFpkFragment.class, swipe(pager, pages, 2));
        assertEquals(lastWeek + "~" + lastWeek.plusDays(6) + "|500", shown(R.id.rankingHistory_fpk_listView));
    }

    /** Swipes a pager to a page as a user does; the class of the fragment it shows there. */
    Class<?> swipe(ViewPager pager, FragmentManager fm, int position) {
        pager.setCurrentItem(position);
        driver.follow(2000);
        // FragmentPagerAdapter tags each page 'android:switcher:<pager id>:<position>'. A page the
        // adapter has not created gives null here, and then a NullPointerException.
        return fm.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getClass();
    }

    @Test
    public void emptyAccountsInTheRankingsAreMasked() throws Exception {
        // Starts from the backend's own data file and adds one result per page, each with an empty
        // account, a win/loss of 50 and dated today.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendServer.DATA_FILE)), "UTF-8"));
        for (String kind : new String[]{"21", "11", "12"}) // in-play, fpk and silver: bet kind and currency
            data.getJSONArray("results").put(new JSONObject().put("account", "").put("kind", kind.substring(0, 1))
                    .put("currency", kind.substring(1)).put("winloss", 50).put("days_ago", 0));
        server.stop();
        // Restarts the backend on the port the app calls, now serving a temporary copy of the data
        // that holds the extra rows.
        server = BackendServer.start(18080, Files.write(Files.createTempFile("ranks", ".json"), data.toString().getBytes("UTF-8")).toString());
        rankingTab();
        // An empty account shows as '***'. In the in-play list the new row comes third and pushes
        // tester1 to fourth, and only that fourth row adds a rank number, '4'.
        assertEquals("pla***|800|pla***|300|***|50|4|tester1|-100", shown(R.id.ranking_inplay_listView));
        assertEquals("tester1|150|pla***|90|***|50", shown(R.id.ranking_fpk_listView));
        assertEquals("pla***|400|tester1|120|***|50", shown(R.id.ranking_silver_listView));
    }

    @Test
    public void rankingsComeBackWhenTheScreenIsRecreated() {
        Activity main = rankingTab();
        // The controller is picked by identity among the started ones, because recreate goes
        // through the controller.
        driver.started.stream().filter(c -> c.get() == main).findFirst().get().recreate(); // as on rotation or a restored process
        driver.follow(2000);
        driver.click(R.id.main_RLayout_ranking, 2000); // MainActivity's onDestroy has logged the user out
        // With no user logged in, tester1's own row is masked as 'tes***' like any other account.
        assertEquals("pla***|800|pla***|300|tes***|-100", shown(R.id.ranking_inplay_listView));
    }

    @Test
    public void leavingBeforeTheRankingArrives() {
        Activity main = rankingTab();
        // performClick starts the month request without waiting for its reply, so the reply
        // arrives after the ranking fragment has been replaced. The test passes only if that late
        // reply neither crashes the app nor takes the screen back from betting.
        main.findViewById(R.id.ranking_fpk_button_month).performClick();
        driver.click(R.id.main_RLayout_bet, 2000);
        assertTrue(((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof BetFragment);
    }

    /**
     * A successful reply carrying neither rank_data nor a history.
     */
    static final String NO_ROWS = "{\"status\":\"true\",\"data\":{\"username\":\"tester1\"}}";
    /**
     * rank_data and user_rank_history each hold one object and a bare 0, which is not an entry.
     */
    static final String BAD_ROW = "{\"status\":\"true\",\"data\":{\"username\":\"tester1\","
            + "\"rank_data\":[{\"account\":\"player2\",\"rank\":\"1\"},0],\"user_rank_history\":[{\"rank\":\"1\"},0]}}";

    /** A successful reply with no rows, or with a row that is not an entry, shows no rows on any page. */
    @Test
    public void repliesWithNoRowsOrABadRowShowNoRows() throws Exception {
        Activity main = rankingTab();
        Activity history = driver.click(R.id.ranking_inplay_button_history, 2000);
        ((ViewPager) history.findViewById(R.id.viewpager_rankingHistory)).setCurrentItem(2);
        driver.follow(2000);
        for (String reply : new String[]{NO_ROWS, BAD_ROW}) {
            rankingRequestsGet(reply);
            for (String p : new String[]{"inplay", "fpk", "silver"}) {
                // On every page, this asks for the week on the main screen and the month on the
                // history screen, one request each, both getting the current reply.
                view(main, "ranking_" + p + "_button_week").performClick();
                view(history, "rankingHistory_" + p + "_button_month").performClick();
                driver.follow(1000);
                // Both the empty reply and the bad row must leave the no-data layout visible and
                // the list empty, on both screens.
                assertEquals(View.VISIBLE, view(main, "rankingList_" + p + "_LLayout_noData").getVisibility());
                assertEquals("", shown(view(main, "ranking_" + p + "_listView")));
                assertEquals(View.VISIBLE, view(history, "rankingHistoryList_" + p + "_LLayout_noData").getVisibility());
                assertEquals("", shown(view(history, "rankingHistory_" + p + "_listView")));
            }
        }
        // Only the latest dialog is checked: after both replies it must carry the generic API
        // error message.
        assertEquals(main.getString(R.string.api_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static View view(Activity a, String id) {
        // Looks the id up by name, because the names are built from the page key; getIdentifier
        // gives 0 for an unknown name.
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    /** From now on the ranking and history requests get this reply. */
    void rankingRequestsGet(String reply) {
        for (String endpoint : new String[]{"fetchRanking", "fetchRankingData", "fetchRankingList", "fetchRankHistory"})
            server.reply(endpoint, reply);
    }

    /** The page's script reaches the bridge on the WebView's own thread, not the UI thread. */
    @Test
    public void registerFromThePageScriptShowsItsMessage() throws Exception {
        Activity main = rankingTab();
        Activity reward = driver.click(R.id.ranking_inplay_button_reward, 2000);
        // An exception thrown on another thread does not fail the test, so the bridge thread
        // stores it in this one-slot array for the test thread to check after join.
        Exception[] failed = {null};
        Thread bridge = new Thread(() -> { // the WebView's own thread for the page's calls, with no looper
            try {
                responseResult(reward.findViewById(R.id.rankingReward_webView), "register");
            } catch (Exception e) {
                failed[0] = e;
            }
        }, "JavaBridge");
        bridge.start();
        // join waits for the call to end; follow then lets the UI thread run whatever the bridge
        // posted to it.
        bridge.join();
        driver.follow(500);
        // On failure, the message is the cause of the reflective call's exception, which is what
        // the app's bridge method threw.
        assertNull(failed[0] == null ? "" : String.valueOf(failed[0].getCause()), failed[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.ranking_reward_message_register), shadowOf(dialog).getMessage());
        // The dialog must be showing on screen, not merely created.
        assertTrue(dialog.isShowing());
    }
}
