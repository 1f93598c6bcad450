/*
 * Exercises the main screen after login: bottom tabs, top bar, drawer, member tab, session and
 * version dialogs, network loss, the idle timeout and logout. api acts as a second client, posting
 * form fields to the backend so that tests can change server state behind the app's back, such as
 * logging out, claiming a reward or setting an avatar, and then compare the app's texts with the
 * server's answers. ok presses a dialog's positive button and drains the main looper, after which
 * driver.follow yields the screen that the button opened. The tests that stop the server start it
 * again on the same port before they end.
 */
package net.telnorel.ggcarry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import backend.BackendServer;

public class MainScreenTest extends AppTest {

    /** A call to the backend from another client (another device or session). */
    static JSONObject api(String name, String... p) throws Exception {
        StringBuilder form = new StringBuilder();
        // Parameters are numbered by position, so api("login", "tester1", "secret1") sends
        // p0=tester1 and p1=secret1, each URL-encoded as UTF-8.
        for (int i = 0; i < p.length; i++) form.append("&p").append(i).append('=').append(URLEncoder.encode(p[i], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/" + name).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes("UTF-8"));
        // The \A delimiter makes Scanner return the whole reply as one token, which is then parsed
        // as JSON.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** The texts of the given views, joined by spaces. */
    static String texts(Activity a, int... ids) {
        StringBuilder s = new StringBuilder();
        // No space before the first text, so three views give three words joined by single spaces.
        for (int id : ids) s.append(s.length() == 0 ? "" : " ").append(((TextView) a.findViewById(id)).getText());
        return s.toString();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static Bitmap bitmap(Activity a, int id) {
        // The cast requires the image to have been set from a bitmap, as the app's avatar views
        // are.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty ARGB bitmap of the given size, so only its width is meaningful to the tests.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Presses the positive button of the dialog on screen; the dialog runs its listener from the looper. */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling the looper, the button's listener would not have run when the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The server's unread news count and number of tasks whose reward can be claimed. */
    static int[] unread(String token) throws Exception {
        // Tasks with status 1 are the ones counted as claimable.
        JSONArray tasks = api("fetchTasks", token).getJSONArray("data");
        int claimable = 0;
        for (int i = 0; i < tasks.length(); i++) claimable += "1".equals(tasks.getJSONObject(i).getString("status")) ? 1 : 0;
        // Returns the news count first and the claimable count second, which is the order of the
        // member tab's two badges.
        return new int[]{api("fetchNewsCount", token).getJSONObject("data").getInt("news_count"), claimable};
    }

    private Activity login() {
        return driver.loginFromStart("tester1", "secret1");
    }

    /** Clicks each view in turn, checks the screen it opens, and closes that screen again. */
    private List<Activity> opens(Activity from, int[] ids, Class<?>... screens) {
        List<Activity> opened = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            from.findViewById(ids[i]).performClick();
            // Each opened screen is finished before the next click, so every follow returns the
            // screen that its own click opened.
            opened.add(driver.follow(250));
            assertEquals(screens[i], opened.get(i).getClass());
            opened.get(i).finish();
        }
        return opened;
    }

    @Test
    public void bottomTabsSwapTheFragments() {
        MainActivity main = (MainActivity) login();
        int[] tabs = {R.id.main_RLayout_news, R.id.main_RLayout_ranking, R.id.main_RLayout_member, R.id.main_RLayout_bet};
        Class<?>[] shown = {NewsFragment.class, RankingPagerFragment.class, MemberFragment.class, BetFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            driver.click(tabs[i], 500);
            // The fragment in the main container must change with each tab, ending back on the bet
            // tab.
            assertEquals(shown[i], main.getSupportFragmentManager().findFragmentById(R.id.main_fragment).getClass());
        }
    }

    @Test
    public void topBarOpensPromotionsAndLiveChat() {
        opens(login(), new int[]{R.id.main_imageView_bonus, R.id.main_imageView_cs}, BonusActivity.class, CSActivity.class);
    }

    @Test
    public void drawerShowsTheAccountAvatarBalancesAndBadgeAndRefreshesTheBalances() throws Exception {
        // Logs in as a separate client, so the avatar is already on the server before the app logs
        // in.
        String token = api("login", "tester1", "secret1").getString("data");
        // NO_WRAP keeps the base64 on one line inside the form field.
        api("updateAvatar", token, Base64.encodeToString(png(40, 30), Base64.NO_WRAP));
        Activity main = login();
        driver.click(R.id.main_imageView_menu, 500);
        // User id, gold, silver and bonus are joined by spaces, with balances printed as doubles.
        assertEquals("tester1 5000.0 2000.0 10.0", texts(main, R.id.mainleft_textView_userId,
                R.id.mainleft_textView_goldCount, R.id.mainleft_textView_silverCount, R.id.mainleft_textView_bonusCount));
        int[] unread = unread(token);
        // The badge shows the sum of unread news and claimable tasks.
        assertEquals(String.valueOf(unread[0] + unread[1]), texts(main, R.id.main_button_unread));
        // A width of 40 proves the uploaded 40 by 30 image is shown.
        assertEquals(40, bitmap(main, R.id.mainleft_circleImage_profile).getWidth());
        assertEquals(40, bitmap(main, R.id.mainleft_imageView_profileBackground).getWidth()); // the blurred copy
        api("claimTaskReward", token, "10001-1"); // 100 silver, claimed on another device
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
        // 170 seconds after the menu opened, the drawer still shows the old silver, so it has not
        // refreshed yet.
        driver.settle();
        assertEquals("2000.0", texts(main, R.id.mainleft_textView_silverCount));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // 3 minutes after the menu opened
        driver.settle();
        // 170 plus 10 seconds is three minutes, and only now does the drawer refresh, showing
        // 2000.0 plus the 100 claimed.
        assertEquals("2100.0", texts(main, R.id.mainleft_textView_silverCount));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        List<Activity> opened = opens(login(), new int[]{R.id.mainleft_button_recharge, R.id.mainleft_button_withdrawal,
                        R.id.mainleft_linearLayout_goBet, R.id.mainleft_linearLayout_goHistory, R.id.mainleft_linearLayout_goStore,
                        R.id.mainleft_imageView_licence, R.id.mainleft_imageView_about, R.id.mainleft_imageView_faq,
                        R.id.mainleft_imageView_tutorial},
                PaymentActivity.class, PaymentActivity.class, BetRecordActivity.class, BetRecordHistoryActivity.class,
                StoreActivity.class, LicenceActivity.class, AboutActivity.class, FAQActivity.class, TutorialActivity.class);
        // Deposit and withdrawal open the same screen and differ only by the from extra.
        assertEquals("deposit", opened.get(0).getIntent().getStringExtra("from"));
        assertEquals("withdrawal", opened.get(1).getIntent().getStringExtra("from"));
    }

    @Test
    public void loggedOutTheEntriesThatNeedASessionLeadToLogin() {
        driver.launch(5000);
        Activity main = driver.click(R.id.login_textView_close, 500);
        driver.click(R.id.main_RLayout_member, 500);
        for (int id : new int[]{R.id.main_RLayout_cTab, R.id.mainleft_textView_showlogin, R.id.mainleft_button_recharge,
                R.id.mainleft_button_withdrawal, R.id.mainleft_linearLayout_goBet, R.id.mainleft_linearLayout_goHistory,
                R.id.mainleft_linearLayout_goStore, R.id.member_button_deposit, R.id.member_button_withdrawal,
                R.id.member_LLayout_goBetRecord, R.id.member_LLayout_goHistory, R.id.member_LLayout_goMessage,
                R.id.member_LLayout_goTask, R.id.member_LLayout_goProfile, R.id.member_textView_showlogin}) {
            main.findViewById(id).performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The view's resource name is the failure message, so a failing case names the view
            // that did not lead to login.
            assertEquals(main.getResources().getResourceEntryName(id), LoginActivity.class.getName(), next.getComponent().getClassName());
        }
        // Opening login from these entries also finishes main.
        assertTrue(main.isFinishing());
    }

    @Test
    public void sessionTimedOutOrEndedElsewhereShowsTheServersMessageAndReturnsToLogin() throws Exception {
        Activity main = login();
        server.expireSessions(); // answers 710102, a code AppUtils.isAllowedCode accepts
        driver.click(R.id.main_imageView_menu, 500);
        // The server's own message is shown, not a fixed text in the app.
        assertTrue(driver.screen(), driver.screen().contains("Your session has timed out. Please log in again."));
        ok();
        Activity login = driver.follow(500);
        assertEquals(LoginActivity.class, login.getClass());
        // The cached token is emptied before the login screen opens.
        assertEquals("", AppUtils.readCache(main));
        type(login, R.id.login_editText_userId, "tester1");
        type(login, R.id.login_editText_userPwd, "secret1");
        main = driver.click(R.id.login_button_submit, 1000);
        api("logout", AppUtils.readCache(main)); // logged out on another device: 710101
        driver.click(R.id.main_imageView_menu, 500);
        assertTrue(driver.screen(), driver.screen().contains("Your session has expired. Please log in again."));
        ok();
        assertEquals(LoginActivity.class, driver.follow(500).getClass());
        // The other code clears the cache in the same way.
        assertEquals("", AppUtils.readCache(main));
    }

    @Test
    public void newerForcedVersionOnTheMainScreenOpensTheDownloadPage() throws Exception {
        Activity login = driver.launch(5000);
        // Set before the login submit, so main's version check sees it.
        server.setLatestVersion("9.0.0", true);
        type(login, R.id.login_editText_userId, "tester1");
        type(login, R.id.login_editText_userPwd, "secret1");
        Activity main = driver.click(R.id.login_button_submit, 1000);
        assertTrue(driver.screen(), driver.screen().contains("{9.0.0}"));
        ok();
        driver.follow(0);
        // external records intents sent out of the app; the last one opens the server's download
        // page.
        assertEquals("http://127.0.0.1:18080/download", driver.external.get(driver.external.size() - 1).getDataString());
        // main finishes, so the app cannot be used past the version dialog.
        assertTrue(main.isFinishing());
    }

    @Test
    public void sessionDialogsOnTheMainScreenOpenTheLoginScreenOnce() throws Exception {
        for (int i = 0; i < 2; i++) {
            Activity main = login();
            if (i == 0) api("logout", AppUtils.readCache(main)); // 710101
            else server.expireSessions(); // 710102
            driver.click(R.id.main_imageView_menu, 500);
            long before = driver.opened(LoginActivity.class);
            ok();
            driver.follow(500);
            // Each session code, in turn, must open the login screen exactly once.
            assertEquals(driver.screen(), 1, driver.opened(LoginActivity.class) - before);
        }
    }

    @Test
    public void aProfileRequestThatCannotReachTheServerKeepsTheSession() throws Exception {
        Activity main = login();
        String token = AppUtils.readCache(main);
        server.stop();
        driver.click(R.id.main_RLayout_member, 500); // the member tab's profile request
        // Neither the member tab's request nor the drawer's may empty the cached token while the
        // server cannot be reached.
        assertEquals(token, AppUtils.readCache(main));
        driver.click(R.id.main_imageView_menu, 500); // the drawer's
        assertEquals(token, AppUtils.readCache(main));
        // Started again on the same port because the test stopped it.
        server = BackendServer.start(18080);
    }

    @Test
    public void aLatestVersionBelowTheInstalledOneAsksForNoUpgrade() throws Exception {
        Activity login = driver.launch(5000);
        server.setLatestVersion("0.9.0", true); // the installed version is 1.0.0
        type(login, R.id.login_editText_userId, "tester1");
        type(login, R.id.login_editText_userPwd, "secret1");
        Activity main = driver.click(R.id.login_button_submit, 1000);
        assertFalse(driver.screen(), driver.screen().contains("{0.9.0}"));
        // The lower version shows no dialog and leaves main open.
        assertFalse(main.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "net.telnorel.ggcarry.MainActivity") // its System clock follows the simulated one
    public void anHourAwayAsksToLogInAgain() {
        Activity main = login();
        // Finds main's controller so its lifecycle can be driven by hand.
        ActivityController<?> c = driver.started.stream().filter(s -> s.get() == main).findFirst().get();
        c.pause().stop();
        // 3599 seconds is one second short of an hour, so no dialog is expected.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3599));
        c.restart().resume();
        assertFalse(driver.screen(), driver.screen().contains("You have been away for over an hour."));
        c.pause().stop();
        // With 3599 plus 3600 seconds away, the hour has passed.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        c.restart().resume();
        assertTrue(driver.screen(), driver.screen().contains("You have been away for over an hour."));
        ok();
        assertEquals(LoginActivity.class, driver.follow(500).getClass());
        // The timeout also empties the cached token.
        assertEquals("", AppUtils.readCache(main));
    }

    @Test
    public void losingTheNetworkShowsTheNoNetworkDialogAndLeadsToLogin() {
        Activity main = login();
        // With no networks left, a receiver that checks connectivity finds none.
        shadowOf(main.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        // Android hands a receiver that an activity registered that activity as its context
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(lost)) {
            r.onReceive(main, lost);
        }
        // The token is cleared as soon as the no-network dialog shows, before the user answers it.
        assertTrue(driver.screen(), driver.screen().contains("No network connection."));
        assertEquals("", AppUtils.readCache(main));
        // Cancelling the dialog, without pressing a button, still leads to login.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(LoginActivity.class, driver.follow(500).getClass());
    }

    @Test
    public void memberTabShowsTheAccountBalancesAndBadges() throws Exception {
        Activity main = login();
        driver.click(R.id.main_RLayout_member, 500);
        int[] unread = unread(AppUtils.readCache(main));
        assertEquals("tester1 5000.0 2000.0 10.0 " + unread[0] + " " + unread[1], texts(main, R.id.member_textView_userId,
                R.id.member_textView_goldCount, R.id.member_textView_silverCount, R.id.member_textView_bonusCount,
                R.id.member_button_messageCount, R.id.member_button_taskCount));
        // The logged-out hint is hidden while a session exists.
        assertEquals(View.GONE, main.findViewById(R.id.member_textView_showlogin).getVisibility());
    }

    @Test
    public void memberTabLinksOpenTheirScreens() {
        Activity main = login();
        driver.click(R.id.main_RLayout_member, 500);
        opens(main, new int[]{R.id.member_button_deposit, R.id.member_button_withdrawal, R.id.member_LLayout_goBetRecord,
                        R.id.member_LLayout_goHistory, R.id.member_LLayout_goMessage, R.id.member_LLayout_goTask,
                        R.id.member_LLayout_goProfile, R.id.member_LLayout_goToturial},
                PaymentActivity.class, PaymentActivity.class, BetRecordActivity.class, BetRecordHistoryActivity.class,
                MessageActivity.class, TaskActivity.class, ProfileActivity.class, TutorialActivity.class);
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndClearsTheCookies() throws Exception {
        Activity main = login();
        String token = AppUtils.readCache(main);
        // A cookie is set so that logout's clearing can be observed.
        CookieManager.getInstance().setCookie("http://127.0.0.1:18080/", "page=1");
        driver.click(R.id.main_RLayout_member, 500);
        // The logout button only opens a confirm dialog, and ok confirms it.
        driver.click(R.id.member_button_logout, 0);
        ok();
        assertEquals(LoginActivity.class, driver.follow(500).getClass());
        assertEquals("", AppUtils.readCache(main));
        // The old token is now rejected with 710101, so logout ended the session on the server as
        // well as in the app.
        assertEquals("710101", api("fetchAccountInfo", token).getString("err_code"));
        // Logout removed every cookie, including the one set above.
        assertFalse(CookieManager.getInstance().hasCookies());
    }
}
