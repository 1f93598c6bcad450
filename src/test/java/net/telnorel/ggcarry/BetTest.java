/*
 * Drives the app's bet tab under Robolectric against a local backend on BASE's port. Each test
 * logs in through the shared driver, opens the room list, room detail, filter, betting or analysis
 * screens by clicking views, and checks texts, counts and balances against the server's data. The
 * helpers share the field main, which fpk or a direct loginFromStart sets and which row, result
 * and logsInOnce read, so a test must set it first. recordImages swaps Picasso's shared instance
 * before every test so that images collects each address the app asks for. The session tests end
 * the token on the server through MainScreenTest.api and then expect exactly one login screen.
 */
package net.telnorel.ggcarry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** Issue 6: the bet tab, its filter, room detail, analysis; a tall screen so every room row is laid out. */
@Config(qualifiers = "w400dp-h3000dp")
public class BetTest extends AppTest {
    /**
     * Root of every address the app loads in these tests. It is the same host and port that
     * MainScreenTest.api posts to and that the empty-rooms test restarts the server on.
     */
    static final String BASE = "http://127.0.0.1:18080";
    /**
     * Filled by the request transformer in recordImages with one entry per image request, so it
     * may hold duplicates. A test clears it to check only the requests made after that point.
     */
    final List<String> images = new ArrayList<>();
    /**
     * Main screen of the current login. It is reassigned whenever a test logs in again, so row
     * always reads the newest list.
     */
    Activity main;

    /** A Picasso that notes each address the app asks it to load. */
    @Before
    public void recordImages() throws Exception {
        // Picasso keeps its shared instance in this private static field. Setting it before the
        // test runs means the app's Picasso calls use the recording instance instead of building
        // their own.
        Field f = Picasso.class.getDeclaredField("singleton");
        f.setAccessible(true);
        // The transformer returns each request unchanged, so images load as usual while their URIs
        // are noted.
        f.set(null, new Picasso.Builder(RuntimeEnvironment.getApplication())
                .requestTransformer(r -> { images.add(r.uri.toString()); return r; }).build());
    }

    /**
     * Logs in from the start screen, then switches the bet tab to its room list so that row can
     * find the room rows.
     */
    void fpk(String user, String pwd) {
        main = driver.loginFromStart(user, pwd);
        driver.click(R.id.bet_button_fpk, 1000);
    }

    View row(int i) {
        ListView l = main.findViewById(R.id.bet_listView_fpk);
        return l.getChildAt(i - l.getFirstVisiblePosition());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the decor view so that any view in the activity's window is found.
     */
    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Clicks the view, then returns the activity that driver.follow gives back, so a click that
     * opens a screen yields that screen.
     */
    Activity tap(View v) {
        v.performClick();
        return driver.follow(1000);
    }

    /** Types into a field as a user does: the tap focuses it (Robolectric keeps the activity's focus itself). */
    void type(View in, int id, String s) {
        EditText e = in.findViewById(id);
        e.requestFocus();
        // The shadow's current focus is what the activity reports as focused afterwards, so app
        // code that acts on the focused field finds this one.
        shadowOf(driver.current()).setCurrentFocus(e);
        e.setText(s);
    }

    /** Shows the latest dialog's texts, then closes it with the given button. */
    String answer(int button) {
        // Captures the screen text while the dialog is still showing, so the caller can check the
        // message after the dialog is closed.
        String s = driver.screen();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // DialogInterface's button constants are negative, so 0 matches no button and means
        // dismiss without pressing anything.
        if (button != 0) d.getButton(button).performClick();
        else d.dismiss();
        // Following after the close lets any screen opened by the button's listener come up before
        // the next step.
        driver.follow(1000);
        return s;
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    Activity result(Activity caller, Activity done) {
        // Robolectric does not deliver a finished screen's result by itself. This hands the result
        // code and data set by the finished screen to the caller, and its starting intent lets the
        // caller's request be matched.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        return driver.follow(1000);
    }

    /** The betting screen for room 202 (DOTA, 10 to 500 gold) with Radiant chosen, 50 on the stake. */
    Activity betting() {
        // All extras are strings. bottom_line and max_bottom_line give the 10 and 500 limits, and
        // TotalCount and total_voted_point start the pool at 0.
        Activity bet = driver.start(new Intent(main, BetBettingActivity.class).putExtra("RoomID", "202").putExtra("PointType", "1")
                .putExtra("Result", "Radiant").putExtra("Contest", "DOTA").putExtra("TotalCount", "0").putExtra("total_voted_point", "0")
                .putExtra("bottom_line", "10").putExtra("max_bottom_line", "500"), 1000);
        // Taps the 50 chip so the stake is set without typing.
        bet.findViewById(R.id.betting_imageView_bet50).performClick();
        return bet;
    }

    /** Logs the session out on the server; the step's request then answers 710101, and the dialog's login button opens one login screen. */
    void logsInOnce(Runnable step) throws Exception {
        // Ends the session on the server with the token from the app's cache, so the app still
        // holds a token that the server now rejects.
        MainScreenTest.api("logout", AppUtils.readCache(main));
        // Counts the login screens opened so far, so only those opened by this step are compared.
        long before = driver.opened(LoginActivity.class);
        step.run();
        // Presses the dialog's positive button and runs the main looper so that its listener
        // fires.
        MainScreenTest.ok();
        driver.follow(1000);
        // The count must be exactly one: two dialogs or two listeners acting on the same lost
        // session would open a second login screen and fail here.
        assertEquals(1, driver.opened(LoginActivity.class) - before);
    }

    @Test
    public void betTabShowsInplayThenTheServersRoomsBalancesAndGuides() {
        main = driver.loginFromStart("tester1", "secret1");
        WebView web = main.findViewById(R.id.bet_webView_inplay);
        // The page is loaded with the account's uid only after login, so the address proves that
        // the bet tab saw the logged-in account.
        assertEquals(BASE + "/inplay?uid=10001", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100); // the page has loaded
        assertTrue(web.isShown());
        View inplayGuide = main.findViewById(R.id.bet_RLayout_inplay_tutorialMask);
        assertTrue(inplayGuide.isShown());
        // One tap on the mask must hide it, otherwise the overlay would keep covering the in-play
        // page.
        tap(inplayGuide);
        assertFalse(inplayGuide.isShown());

        driver.click(R.id.bet_button_fpk, 1000);
        // Five rooms come from the server's data file. Rows 0, 1 and 4 show three different status
        // labels within the same list.
        assertEquals(5, ((ListView) main.findViewById(R.id.bet_listView_fpk)).getCount());
        assertEquals("Spring quarter-final", text(row(0), R.id.bet_textView_roomName));
        assertEquals("Paying out", text(row(0), R.id.bet_textView_done));
        assertEquals("Finished", text(row(1), R.id.bet_textView_done));
        assertEquals("Preparing", text(row(4), R.id.bet_textView_done));
        // The end time shows a date only: a four-digit year, then month and day.
        assertTrue(text(row(2), R.id.bet_textView_endTime).matches("\\d{4}-\\d\\d-\\d\\d"));
        RadioGroup options = row(2).findViewById(R.id.bet_radioGroup_option);
        assertEquals("Radiant", ((TextView) options.getChildAt(0)).getText().toString());
        assertEquals("0", text(row(2), R.id.bet_textView_goldCount));
        // Balances print as doubles, so 5000 shows as 5000.0.
        assertEquals("5000.0", text(main, R.id.bet_textView_goldCount));
        assertEquals("2000.0", text(main, R.id.bet_textView_silverCount));
        assertTrue(images.contains(BASE + "/img/list/2.png"));
        View fpkGuide = main.findViewById(R.id.bet_RLayout_newUser_fpk);
        assertTrue(fpkGuide.isShown());
        tap(fpkGuide);
        assertFalse(fpkGuide.isShown());
    }

    @Test
    public void quickBetFromARoomRowLowersTheBalanceAndRaisesThePool() {
        fpk("tester1", "secret1");
        ((RadioGroup) row(2).findViewById(R.id.bet_radioGroup_option)).getChildAt(0).performClick();
        // An option must be chosen first; without one, the gold button shows the option message
        // instead, as betChecksShowTheirMessages shows for row 3.
        tap(row(2).findViewById(R.id.bet_button_gold));
        type(row(2), R.id.bet_editText_amount, "100");
        tap(row(2).findViewById(R.id.bet_button_submit));
        // The confirm dialog shows the typed amount before anything is sent.
        assertEquals("100", text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.textView_betAmount));
        // The pool and the balance change after the negative button, so in this dialog the
        // negative button is the one that confirms.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("100", text(row(2), R.id.bet_textView_goldCount));
        // 5000.0 minus 100 gives 4900.0, so the header balance is refreshed along with the row's
        // pool.
        assertEquals("4900.0", text(main, R.id.bet_textView_goldCount));
    }

    @Test
    public void filterListsTheServersGameTypesAndNarrowsAndSortsTheRooms() {
        fpk("tester1", "secret1");
        Activity filter = driver.click(R.id.bet_button_filter, 1000);
        ListView types = filter.findViewById(R.id.bet_listview_type);
        // getChildCount counts only laid-out rows, and the tall screen lays out all three game
        // types.
        assertEquals(3, types.getChildCount());
        assertEquals("CSGO", text(types.getChildAt(2), R.id.betType_switch));
        tap(types.getChildAt(2).findViewById(R.id.betType_switch));
        // Besides switching CSGO off, this selects the waiting-for-payout order before submitting.
        tap(filter.findViewById(R.id.bet_button_waitPayout));
        tap(filter.findViewById(R.id.bet_button_submit));
        // The filter finishes with its choice as a result, and handing that result to main is what
        // reloads the list.
        result(main, filter);
        // Five rooms become four once CSGO is left out. League group B now comes before Spring
        // quarter-final, which was row 0 without the filter.
        assertEquals(4, ((ListView) main.findViewById(R.id.bet_listView_fpk)).getCount());
        assertEquals("League group B", text(row(0), R.id.bet_textView_roomName));
        assertEquals("Spring quarter-final", text(row(1), R.id.bet_textView_roomName));
    }

    @Test
    public void roomDetailShowsTheRoomAndABetRaisesItsPool() {
        fpk("tester1", "secret1");
        // Cleared so that the later check proves the detail screen requested the room image
        // itself, apart from the list.
        images.clear();
        Activity room = tap(row(2).findViewById(R.id.bet_LLayout_goDetail));
        assertEquals("Major semi-final", text(room, R.id.betContent_textView_name));
        assertEquals("10", text(room, R.id.betContent_textView_tipMinAmount));
        assertEquals("500", text(room, R.id.betContent_textView_tipMaxAmount));
        // The countdown reads 0 days and 1 hour. Minutes and seconds are left open because time
        // passes while the test runs.
        assertTrue(text(room, R.id.betContent_textView_lasttime).matches("0d 1h \\d+m \\d+s"));
        assertTrue(images.contains(BASE + "/img/list/2.png"));
        ListView results = room.findViewById(R.id.betContent_listView_results);
        assertEquals(4, results.getCount());
        // performItemClick calls the list's item listener as a tap would, here choosing the result
        // at position 2.
        results.performItemClick(results.getChildAt(2), 2, 0);
        type(room.getWindow().getDecorView(), R.id.betContent_editText_voteAmount, "50");
        tap(room.findViewById(R.id.betContent_button_submit));
        // The confirm dialog's text must include the 50 typed above.
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).contains("50"));
        assertEquals("50", text(room, R.id.betContent_textView_totalGold));
        // 5000.0 minus the 50 bet.
        assertEquals("4950.0", text(room, R.id.betContent_textView_goldCount));
        tap(room.findViewById(R.id.betContent_imageView_back));
        // Only after the room's result reaches main does row 2 show the new pool of 50.
        result(main, room);
        assertEquals("50", text(row(2), R.id.bet_textView_goldCount));

        room = tap(row(0).findViewById(R.id.bet_LLayout_goDetail));
        // Row 0 is the paying-out room, so its detail screen shows that status instead of a
        // countdown.
        assertEquals("Paying out", text(room, R.id.betContent_textView_waitpayout));
        assertFalse(room.findViewById(R.id.betContent_LLayout_showLastTime).isShown());
        // The paying-out detail holds no submit button at all, so findViewById returns null.
        assertNull(room.findViewById(R.id.betContent_button_submit));
    }

    @Test
    public void descriptionScreenShowsTheRoomsDescription() {
        fpk("tester1", "secret1");
        Activity room = tap(row(2).findViewById(R.id.bet_LLayout_goDetail));
        Activity desc = tap(room.findViewById(R.id.betContent_button_desc));
        assertEquals("Which side draws first blood?", text(desc, R.id.betDesc_textView_content));
        // Back from the description returns to the very same room activity, not a new instance.
        assertSame(room, tap(desc.findViewById(R.id.betDesc_imageView_back)));
    }

    @Test
    public void analysisListsTournamentNewsAndReadingOneCountsAView() {
        main = driver.loginFromStart("tester1", "secret1");
        Activity list = driver.click(R.id.bet_button_analysis, 1000);
        ListView l = list.findViewById(R.id.betAnalysis_listView);
        assertEquals(2, l.getCount());
        assertEquals("World final preview", text(l.getChildAt(0), R.id.betAnalysis_textView_title));
        // 40 views before this test reads the item.
        assertEquals("40", text(l.getChildAt(0), R.id.betAnalysis_textView_viewsCount));
        assertTrue(images.contains(BASE + "/img/news/121.png"));
        l.performItemClick(l.getChildAt(0), 0, 0);
        Activity page = driver.follow(1000);
        // The page loads the news item by its id, and the title comes from the list's row.
        assertEquals(BASE + "/news/121", shadowOf((WebView) page.findViewById(R.id.betAnalysisContent_webView)).getLastLoadedUrl());
        assertEquals("World final preview", text(page, R.id.betAnalysisContent_textView_title));
        tap(page.findViewById(R.id.betAnalysisContent_imageView_back));
        tap(list.findViewById(R.id.betAnalysis_imageView_back));
        // Reopening the list fetches it again, so the counter now shows 41, one more than before
        // the item was read.
        list = driver.click(R.id.bet_button_analysis, 1000);
        l = list.findViewById(R.id.betAnalysis_listView);
        assertEquals("41", text(l.getChildAt(0), R.id.betAnalysis_textView_viewsCount));
    }

    @Test
    public void betChecksShowTheirMessages() {
        // player3's balance is below 900, so the last case of the detail loop passes both limits
        // and stops at the balance check.
        fpk("player3", "secret3");
        // These messages are prefixes; the app appends the limit, so a 9 gives min followed by 10.
        String min = main.getString(R.string.bet_message_blank_min_error), max = main.getString(R.string.bet_message_blank_max_error);
        String option = main.getString(R.string.bet_message_blank_option_error);
        Activity room = tap(row(3).findViewById(R.id.bet_LLayout_goDetail));
        // A blank amount with no result chosen gives both a field error and the option dialog.
        type(room.getWindow().getDecorView(), R.id.betContent_editText_voteAmount, "");
        tap(room.findViewById(R.id.betContent_button_submit));
        assertEquals(main.getString(R.string.editText_blank_error), ((EditText) room.findViewById(R.id.betContent_editText_voteAmount)).getError().toString());
        assertTrue(answer(0).contains(option));
        ListView results = room.findViewById(R.id.betContent_listView_results);
        results.performItemClick(results.getChildAt(1), 1, 0);
        // 9 is under the minimum of 10, and 1001 is over the detail screen's maximum of 1000.
        // 99999999999 is above the int range yet must still give the maximum message, and 900
        // passes both limits and fails on the balance.
        for (String[] c : new String[][]{{"9", min + "10"}, {"1001", max + "1000"}, {"99999999999", max + "1000"}, {"900", "Your balance is too low"}}) {
            type(room.getWindow().getDecorView(), R.id.betContent_editText_voteAmount, c[0]);
            tap(room.findViewById(R.id.betContent_button_submit));
            assertTrue(c[0], answer(0).contains(c[1]));
        }
        // The latest dialog is the balance message, and its positive button offers a deposit.
        assertEquals("Deposit", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        tap(room.findViewById(R.id.betContent_imageView_back));

        // Row 3 has no option chosen, so the gold button stops at the option message.
        tap(row(3).findViewById(R.id.bet_button_gold));
        assertTrue(answer(0).contains(option));
        ((RadioGroup) row(2).findViewById(R.id.bet_radioGroup_option)).getChildAt(0).performClick();
        tap(row(2).findViewById(R.id.bet_button_gold));
        // Row 2's room allows 10 to 500, as its detail screen showed, so 501 and the over-int
        // value both give the 500 maximum.
        for (String[] c : new String[][]{{"9", min + "10"}, {"501", max + "500"}, {"99999999999", max + "500"}}) {
            type(row(2), R.id.bet_editText_amount, c[0]);
            tap(row(2).findViewById(R.id.bet_button_submit));
            assertTrue(c[0], answer(0).contains(c[1]));
        }
    }

    @Test
    public void anEmptyRoomListAndFilterDoNotCrash() throws Exception {
        // Copies the server's data with an empty rooms array into a temp file. Restarting the
        // server on the same port with that file empties only the room list, so the account and
        // its 5000.0 still exist.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendServer.DATA_FILE)), "UTF-8"));
        Path empty = Files.write(Files.createTempFile("rooms", ".json"), data.put("rooms", new JSONArray()).toString().getBytes("UTF-8"));
        server.stop();
        server = BackendServer.start(18080, empty.toString());
        fpk("tester1", "secret1");
        assertEquals(0, ((ListView) main.findViewById(R.id.bet_listView_fpk)).getCount());
        assertEquals("5000.0", text(main, R.id.bet_textView_goldCount));
        Activity filter = driver.click(R.id.bet_button_filter, 1000);
        // With no rooms, the filter lists no game types and must still open.
        assertEquals(0, ((ListView) filter.findViewById(R.id.bet_listview_type)).getCount());
        tap(filter.findViewById(R.id.bet_button_submit));
        // Submitting an empty filter and handing back its result must leave an empty list without
        // failing.
        result(main, filter);
        assertEquals(0, ((ListView) main.findViewById(R.id.bet_listView_fpk)).getCount());
    }

    @Test
    public void aQuickBetWithoutAnAmountOrTheRoomsLimitsShowsAMessage() throws Exception {
        fpk("tester1", "secret1");
        ((RadioGroup) row(2).findViewById(R.id.bet_radioGroup_option)).getChildAt(0).performClick();
        tap(row(2).findViewById(R.id.bet_button_gold));
        type(row(2), R.id.bet_editText_amount, "");
        tap(row(2).findViewById(R.id.bet_button_submit));
        // A blank amount stops at the field error, before any request is made.
        assertEquals(main.getString(R.string.editText_blank_error), ((EditText) row(2).findViewById(R.id.bet_editText_amount)).getError().toString());
        MainScreenTest.api("logout", AppUtils.readCache(main)); // the limits request now fails
        type(row(2), R.id.bet_editText_amount, "50");
        tap(row(2).findViewById(R.id.bet_button_submit));
        // The failing limits request shows the server's session message in a dialog, so the bet is
        // not sent.
        assertTrue(answer(0).contains("Your session has expired."));
    }

    @Test
    public void anExpiredSessionOpensTheLoginScreenOnce() throws Exception {
        fpk("tester1", "secret1");
        // Reloading the room list is the first request after the logout.
        logsInOnce(() -> driver.click(R.id.bet_button_fpk, 1000));

        fpk("tester1", "secret1");
        Activity room = tap(row(2).findViewById(R.id.bet_LLayout_goDetail));
        ListView results = room.findViewById(R.id.betContent_listView_results);
        results.performItemClick(results.getChildAt(2), 2, 0);
        type(room.getWindow().getDecorView(), R.id.betContent_editText_voteAmount, "50");
        // Here the failing request is the bet submitted from the room detail.
        logsInOnce(() -> tap(room.findViewById(R.id.betContent_button_submit)));

        // Logs in again because the previous step left the app on a login screen.
        main = driver.loginFromStart("tester1", "secret1");
        ListView news = driver.click(R.id.bet_button_analysis, 1000).findViewById(R.id.betAnalysis_listView);
        // Opening a news item loads its page, and that page's request is the one that fails.
        logsInOnce(() -> { news.performItemClick(news.getChildAt(0), 0, 0); driver.follow(1000); });

        main = driver.loginFromStart("tester1", "secret1");
        Activity bet = betting();
        // Here the failing request is the betting screen's submit.
        logsInOnce(() -> tap(bet.findViewById(R.id.betting_button_submit)));
    }

    @Test
    public void aReplyForAScreenAlreadyLeftOrRecreatedShowsNoDialog() throws Exception {
        main = driver.loginFromStart("tester1", "secret1");
        Dialog shown = ShadowDialog.getLatestDialog();
        // Holding the server object's lock makes its reply wait, and finish runs inside the block,
        // so the reply for id 999 reaches a screen that is already finished.
        synchronized (server) { // the server answers once the page is closed
            driver.start(new Intent(main, BetAnalysisContentActivity.class).putExtra("id", "999"), 0).finish();
        }
        driver.follow(1000);
        // The latest dialog is still the one from before, so the late reply created no dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());

        Activity bet = betting();
        synchronized (server) { // the bet is answered once the screen is recreated (a rotation)
            bet.findViewById(R.id.betting_button_submit).performClick();
            // The last started controller is the betting screen, so recreate replaces it while the
            // bet's reply is still held back.
            driver.started.get(driver.started.size() - 1).recreate();
        }
        driver.follow(1000);
        // The reply must not leave a showing dialog for the replaced screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A short screen: the filter lays out the first game type's row at most. */
    @Test
    @Config(qualifiers = "w400dp-h200dp")
    public void aSavedFilterLeavesOutItsTypesAlsoForRowsNotOnTheScreen() {
        fpk("tester1", "secret1");
        // The value lists the types to leave out, each followed by a comma.
        main.getSharedPreferences("first_filter", 0).edit().putString("isFirstIn_filter", "LOL,").commit(); // saved by an earlier filter
        Activity filter = driver.click(R.id.bet_button_filter, 1000);
        tap(filter.findViewById(R.id.bet_button_submit));
        // Only the first type row is laid out on this short screen, yet the result keeps LOL from
        // the saved preference, so rows that are not shown still count.
        assertEquals("LOL,", shadowOf(filter).getResultIntent().getStringExtra("game_type"));
    }

    @Test
    public void theInplayPageGoesBackThroughMoreThanTwentyLinks() {
        main = driver.loginFromStart("tester1", "secret1");
        WebView web = main.findViewById(R.id.bet_webView_inplay);
        // Passes 21 links, 0 to 20, through the WebViewClient as link taps, one more than twenty.
        for (int i = 0; i <= 20; i++) shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/" + i);
        main.findViewById(R.id.bet_imageView_inplay_back).performClick();
        // Back goes from link 20 to link 19, so the history still holds the newest entries after
        // more than twenty.
        assertEquals("http://example.com/19", shadowOf(web).getLastLoadedUrl());
    }
}
