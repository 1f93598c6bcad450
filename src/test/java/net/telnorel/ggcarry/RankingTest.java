package net.telnorel.ggcarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 9: rankings, ranking history and the reward page, from the app's start. */
public class RankingTest extends AppTest {

    /** The visible texts under a view, "|"-separated, as a user reads them. */
    static String shown(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView && ((TextView) v).getText().length() > 0 ? "|" + ((TextView) v).getText() : "";
        if (v instanceof ListView) { // its rows as the adapter makes them, whether or not laid out
            for (int i = 0; i < ((ListView) v).getCount(); i++) s += shown(((ListView) v).getAdapter().getView(i, null, (ListView) v));
            return s;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += shown(((ViewGroup) v).getChildAt(i));
        return s;
    }

    String shown(int id) {
        return shown(driver.current().findViewById(id)).replaceFirst("^\\|", "");
    }

    static String countdown(LocalDate end) {
        return "Next update in " + Duration.between(LocalDateTime.now(), end.atStartOfDay()).toDays() + "d ";
    }

    Activity rankingTab() {
        driver.loginFromStart("tester1", "secret1");
        return driver.click(R.id.main_RLayout_ranking, 2000);
    }

    @Test
    public void rankingTabShowsWeekAndMonthFromTheServer() {
        rankingTab();
        assertEquals("3|tester1|-100", shown(R.id.ranking_inplay_LLayout_login));
        assertEquals("pla***|800|pla***|300|tester1|-100", shown(R.id.ranking_inplay_listView));
        assertTrue(shown(R.id.ranking_textView_inplay_freshTime).startsWith(
                countdown(LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)))));

        driver.click(R.id.ranking_inplay_button_month, 2000);
        boolean lastWeekInMonth = LocalDate.now().getDayOfMonth() > 8;
        assertEquals(lastWeekInMonth ? "pla***|1000|tester1|400|pla***|300" : "pla***|800|pla***|300|tester1|-100",
                shown(R.id.ranking_inplay_listView));
        assertTrue(shown(R.id.ranking_textView_inplay_freshTime).startsWith(
                countdown(LocalDate.now().withDayOfMonth(1).plusMonths(1))));
    }

    @Test
    public void historyListsPastRanksWithTheirRewards() {
        rankingTab();
        driver.click(R.id.ranking_inplay_button_history, 2000);
        LocalDate lastWeek = LocalDate.now().minusDays(8).with(DayOfWeek.MONDAY);
        LocalDate older = LocalDate.now().minusDays(40).with(DayOfWeek.MONDAY);
        assertEquals(lastWeek + "~" + lastWeek.plusDays(6) + "|1000|" + older + "~" + older.plusDays(6) + "|500",
                shown(R.id.rankingHistory_inplay_listView));
    }

    @Test
    public void rewardPageLoadsAndItsActionsReachTheApp() throws Exception {
        Activity main = rankingTab();
        Activity reward = driver.click(R.id.ranking_inplay_button_reward, 2000);
        WebView web = reward.findViewById(R.id.rankingReward_webView);
        assertEquals("http://127.0.0.1:18080/page/rankreward", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); // as the engine reports it loaded
        assertEquals(View.VISIBLE, web.getVisibility());
        String script = shadowOf(web).getLastLoadedUrl(); // what defines the page buttons' startBet() and registerNow()
        assertTrue(script.contains("startBet(){return native.responseResult('bet')") && script.contains("registerNow(){return native.responseResult('register')"));

        responseResult(web, "register");
        assertEquals(main.getString(R.string.ranking_reward_message_register), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        responseResult(web, "bet");
        assertTrue(reward.isFinishing());
        shadowOf(main).receiveResult(reward.getIntent(), shadowOf(reward).getResultCode(), shadowOf(reward).getResultIntent());
        driver.follow(1000);
        assertTrue(((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof BetFragment);
    }

    /** As the page's script calls it: through the bridge named "native". */
    static void responseResult(WebView web, String result) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("native");
        Method m = bridge.getClass().getMethod("responseResult", String.class);
        assertNotNull(m.getAnnotation(JavascriptInterface.class));
        m.setAccessible(true);
        m.invoke(bridge, result);
    }

    @Test
    public void guestSeesTheLoginPromptAndRegisterLeadsToLogin() throws Exception {
        driver.launch(5000);
        Activity main = driver.click(R.id.login_textView_close, 1000);
        driver.click(R.id.main_RLayout_ranking, 2000);
        assertEquals(main.getString(R.string.ranking_label_noLogin), shown(R.id.ranking_inplay_LLayout_noLogin));
        assertEquals("", shown(R.id.ranking_inplay_LLayout_login));

        Activity reward = driver.click(R.id.ranking_inplay_button_reward, 2000);
        responseResult(reward.findViewById(R.id.rankingReward_webView), "register");
        shadowOf(main).receiveResult(reward.getIntent(), shadowOf(reward).getResultCode(), shadowOf(reward).getResultIntent());
        Activity login = driver.follow(1000);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("register", login.getIntent().getStringExtra("return"));
    }

    @Test
    public void expiredSessionOpensTheLoginScreenOnce() {
        Activity main = rankingTab();
        ApiClient.logout(AppUtils.readCache(main));
        driver.click(R.id.ranking_inplay_button_week, 2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your session has expired. Please log in again.", shadowOf(dialog).getMessage());
        int before = driver.started.size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, driver.follow(1000).getClass());
        assertEquals(before + 1, driver.started.size());
        assertTrue(main.isFinishing());
        assertEquals("", AppUtils.readCache(main));
    }

    /** The pages the count-of-1 adapters never show, made as their pagers would make them. */
    @Test
    public void unshownPagesShowTheirOwnRankings() {
        Activity main = rankingTab();
        ViewPager pager = main.findViewById(R.id.viewpager_ranking);
        page(pager, 2);
        assertEquals("1|tester1|150", shown(R.id.ranking_fpk_LLayout_login));
        assertEquals("tester1|150|pla***|90", shown(R.id.ranking_fpk_listView));
        ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_fragment).getChildFragmentManager()
                .beginTransaction().add(R.id.viewpager_ranking, new RankingSilverFragment(null)).commitNow();
        driver.follow(2000);
        assertEquals("2|tester1|120", shown(R.id.ranking_silver_LLayout_login));

        driver.click(R.id.ranking_inplay_button_history, 2000);
        ViewPager history = driver.current().findViewById(R.id.viewpager_rankingHistory);
        page(history, 2);
        page(history, 3);
        LocalDate lastWeek = LocalDate.now().minusDays(8).with(DayOfWeek.MONDAY);
        assertEquals(lastWeek + "~" + lastWeek.plusDays(6) + "|500", shown(R.id.rankingHistory_fpk_listView));
        assertEquals(lastWeek + "~" + lastWeek.plusDays(6) + "|1000", shown(R.id.rankingHistory_silver_listView));
    }

    void page(ViewPager pager, int position) {
        PagerAdapter adapter = pager.getAdapter();
        adapter.startUpdate(pager);
        adapter.instantiateItem(pager, position);
        adapter.finishUpdate(pager);
        driver.follow(2000);
    }
}
