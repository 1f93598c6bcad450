/*
 * Exercises the news tab, the article screen and the promotion screens, and supplies the static
 * helpers that MessageTaskTest also imports. Robolectric runs no real page loads, swipes or
 * JavaScript, so the helpers do by hand what Android or the browser would: returnResult delivers a
 * finished screen's result, pull fires the refresh listener, pageLoaded runs the web client's
 * start and finish hooks, and press calls the JavaScript bridge. get fetches a page straight from
 * the backend, and newsCount asks the server for the unread count with the app's cached token. The
 * promotion tests show a chain of results going back from the content screen through the
 * promotions list to the main screen.
 */
package net.telnorel.ggcarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;

/** News tab and promotions (issue 7), from the app's start against the backend replacement. */
public class NewsTest extends AppTest {

    /** Android's part when a screen started for a result finishes: its caller gets the result. */
    static Activity returnResult(AppDriver driver, Activity caller, Activity done) {
        // Robolectric matches the finished screen's start intent to the caller's request, then
        // calls the caller's onActivityResult with that screen's result code and data. The follow
        // afterwards returns the screen the caller ends up on.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        return driver.follow(1000);
    }

    /** The user pulls the list down. */
    static void pull(Activity a, int layoutId) throws Exception {
        // SwipeRefreshLayout keeps its refresh listener in a private field with no getter, so
        // reflection reads it and calls onRefresh as a swipe would. A renamed field would fail
        // here with NoSuchFieldException.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(layoutId))).onRefresh();
    }

    /**
     * The cast throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String get(String url) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response body as one token. An empty body makes next() throw NoSuchElementException.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    static int newsCount(Activity a) throws Exception {
        // The count is asked of the server with the token the app cached, so it counts unread news
        // for the logged-in user, read from data.news_count.
        return new JSONObject(ApiClient.fetchNewsCount(AppUtils.readCache(a))).getJSONObject("data").getInt("news_count");
    }

    /** The web view's part once its page (from the server) has loaded: returns the page. */
    static String pageLoaded(Activity a, int webViewId) throws Exception {
        // Robolectric does not load the URL, so the app's WebViewClient never hears of the page
        // unless its hooks are called here.
        WebView web = a.findViewById(webViewId);
        String url = shadowOf(web).getLastLoadedUrl();
        // Start is called before finish, in the order a real load follows, so any setup the app
        // does on start is in place when its finish hook runs.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return get(url);
    }

    /** The user presses the page's button calling `function`, which the app's page hook defined;
     *  no JavaScript runs under Robolectric, so the `native` bridge is called as the page would. */
    static void press(Activity a, int webViewId, String function, String arg) throws Exception {
        WebView web = a.findViewById(webViewId);
        // The app's page hook is loaded into the web view as script text, so its last loaded URL
        // holds the function's source; this check proves the hook defined the function with this
        // argument.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("function " + function + "(){return native.responseResult('" + arg + "');}"));
        Object bridge = shadowOf(web).getJavascriptInterface("native");
        Method m = bridge.getClass().getMethod("responseResult", String.class);
        // setAccessible lets the call go through even when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    @Test
    public void newsTabListsRefreshesAndReadingAnArticleCountsIt() throws Exception {
        Activity main = driver.loginFromStart("tester1", "secret1");
        driver.click(R.id.main_RLayout_news, 1000);
        ListView list = main.findViewById(R.id.news_listView);
        // The news list starts with two articles, and the unread count is read from the server
        // before any article is opened.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(driver.screen().contains("New season"));
        int unread = newsCount(main);

        ApiClient.markNewsRead("", "101"); // a guest elsewhere reads it; pulling the list shows it
        pull(main, R.id.news_refresh_layout);
        driver.follow(1000);
        // The pull reloads the list, so the first row now shows 13, the count after the read made
        // elsewhere.
        assertEquals("13", ((TextView) list.getChildAt(0).findViewById(R.id.news_textView_count)).getText().toString());

        driver.click(R.id.news_RLayout_newUser, 0); // taps the first-visit guide away
        // Item position and id are both 1, so the second article is the one opened.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity content = driver.follow(1000);
        assertEquals(NewsContentActivity.class, content.getClass());
        assertEquals("Maintenance notice", text(content, R.id.newsContent_textView_title));
        String link = shadowOf((WebView) content.findViewById(R.id.newsContent_webView)).getLastLoadedUrl();
        assertTrue(get(link).contains("The service pauses for 30 minutes"));
        // Opening the article marks it read on the server, so the unread count falls by exactly
        // one.
        assertEquals(unread - 1, newsCount(main));

        driver.click(R.id.newsContent_imageView_close, 0);
        assertEquals(main, returnResult(driver, main, content));
        // After the article screen's result comes back, the second row shows 6, its count
        // including this read.
        assertEquals("6", ((TextView) list.getChildAt(1).findViewById(R.id.news_textView_count)).getText().toString());
    }

    @Test
    public void leavingTheNewsTabBeforeItsFirstListArrivesKeepsTheAppRunning() throws Exception {
        FragmentActivity main = (FragmentActivity) driver.loginFromStart("tester1", "secret1");
        main.findViewById(R.id.main_RLayout_news).performClick();
        // Switching tabs before the news reply arrives means that reply reaches a news tab that is
        // no longer shown. The test passes if the main screen keeps running and the member tab
        // stays in place.
        main.findViewById(R.id.main_RLayout_member).performClick(); // before the news list arrives
        driver.follow(1000);
        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof MemberFragment);
    }

    @Test
    public void promotionBetNowSwitchesToTheBetTabAndRegisterNowOnlyActsForGuests() throws Exception {
        FragmentActivity main = (FragmentActivity) driver.loginFromStart("tester1", "secret1");
        driver.click(R.id.main_RLayout_news, 1000);
        Activity bonus = driver.click(R.id.main_imageView_bonus, 1000);
        // The promotions list shows each promotion's title and text.
        assertTrue(driver.screen().contains("Welcome bonus\n  1000 silver for new players."));
        ListView list = bonus.findViewById(R.id.bonus_listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity content = driver.follow(1000);
        assertEquals("Welcome bonus", text(content, R.id.bonusContent_textView_title));
        String page = pageLoaded(content, R.id.bonusContent_webView);
        // The page must offer both buttons, since press below calls the functions these onclick
        // handlers name.
        assertTrue(page.contains("onclick=\"registerNow()\"") && page.contains("onclick=\"startBet()\""));

        press(content, R.id.bonusContent_webView, "registerNow", "register"); // logged in: nothing
        assertFalse(content.isFinishing());
        // The bet button finishes the content screen. Its result then finishes the promotions
        // list, and that result switches the main screen to the bet tab.
        press(content, R.id.bonusContent_webView, "startBet", "bet");
        assertTrue(content.isFinishing());
        returnResult(driver, bonus, content);
        assertTrue(bonus.isFinishing());
        assertEquals(main, returnResult(driver, main, bonus));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof BetFragment);
    }

    @Test
    public void guestRegisterNowOnAPromotionOpensSignUp() throws Exception {
        // Closing the login screen without logging in leaves a guest on the main screen.
        driver.launch(5000);
        Activity main = driver.click(R.id.login_textView_close, 1000);
        Activity bonus = driver.click(R.id.main_imageView_bonus, 1000);
        ListView list = bonus.findViewById(R.id.bonus_listView);
        // The second promotion is opened this time; for a guest its register button acts.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity content = driver.follow(1000);
        pageLoaded(content, R.id.bonusContent_webView);
        press(content, R.id.bonusContent_webView, "registerNow", "register");
        returnResult(driver, bonus, content);
        // For a guest the register button ends this chain of results on the login screen, and tab
        // 1 of its tab bar is selected.
        Activity login = returnResult(driver, main, bonus);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(1, ((TabLayout) login.findViewById(R.id.tablayout_login)).getSelectedTabPosition());
    }
}
