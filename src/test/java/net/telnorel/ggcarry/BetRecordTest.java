/*
 * Runs the bet record and bet history screens end to end. A test logs in through the driver,
 * places a bet for room 201 straight through ApiClient with the app's stored session, optionally
 * has the server settle that room, and then navigates, picks dates or fires a push. The expected
 * texts depend on screen() printing one trimmed text per line.
 */
package net.telnorel.ggcarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import net.telnorel.ggcarry.daterangepicker.date.DateRangePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BetRecordTest extends AppTest {
    /**
     * SETTLED is the run of texts screen() prints for the settled Team Blue bet, joined by a
     * newline and two spaces.
     */
    static final String NO_DATA = "No bets in this range.", SETTLED = "World final\n  Team Blue\n  Bet\n  100.00\n  Win\n  500.00";
    Activity main;

    /** Logs in, bets 100 gold on "Team Blue" in room 201 with the app's session, then opens a screen (if entry != 0). */
    void open(int entry, boolean settle) throws Exception {
        main = driver.loginFromStart("tester1", "secret1");
        // The bet is placed outside the UI, so the screens opened afterwards must fetch it from
        // the server to show it.
        ApiClient.placeBet(AppUtils.readCache(main), "1", "Team Blue", "201", "100");
        if (settle) server.settleRoom("201", "Team Blue");
        // An entry of 0 leaves the app on MainActivity.
        if (entry != 0) driver.click(entry, 1000);
    }

    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        // The local date in yyyy-MM-dd form, counted back from today; day(0) is today.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Taps a date button; in the picker sets the day on the tab it shows and confirms, for each tab in turn. */
    void pick(int button, int... daysAgo) {
        // The dialog is found by its fragment tag, so this tag must match the one the screen uses
        // when it shows the dialog.
        DateRangePickerDialog f = (DateRangePickerDialog) driver.click(button, 500).getFragmentManager().findFragmentByTag("Datepickerdialog");
        for (int d : daysAgo) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -d);
            // The dialog shows one tab at a time, so only that tab's picker is set. Confirming on
            // the start tab moves to the end tab, so pick(button, 5, 1) sets the start and then
            // the end. A single value confirms on whatever tab the button opened.
            int picker = f.tabHost.getCurrentTab() == 0 ? R.id.range_date_picker_start : R.id.range_date_picker_end;
            ((DatePicker) f.getDialog().findViewById(picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            f.getDialog().findViewById(R.id.range_date_picker_confirm).performClick();
        }
        driver.follow(1000);
    }

    @Test
    public void ongoingBetsShowTheOpenBetOnItsTab() throws Exception {
        open(R.id.mainleft_linearLayout_goBet, false);
        assertTrue(driver.screen().contains(NO_DATA)); // no open in-play bet
        driver.click(R.id.betRecord_button_fpk, 1000);
        String s = driver.screen();
        // The date must be followed by a space, so this line holds more than the date alone.
        assertTrue(s, s.contains("201\n  LOL\n  Bet\n  100.00\n  Win\n  0.00\n  " + day(0) + " "));
        assertFalse(s.contains(NO_DATA));
    }

    @Test
    public void ongoingDatePickingReloadsTheRangeAndAnEmptyRangeShowsNoData() throws Exception {
        open(R.id.mainleft_linearLayout_goBet, false);
        driver.click(R.id.betRecord_button_fpk, 1000);
        // A range from five to one days ago leaves out today's bet, so the list is empty.
        pick(R.id.betRecord_button_fpk_startTime, 5, 1);
        String s = driver.screen();
        assertTrue(s, s.contains(day(5) + "\n  ~\n  " + day(1)) && s.contains(NO_DATA) && !s.contains("201"));
        // Moving only the end to today brings the bet into the range.
        pick(R.id.betRecord_button_fpk_endTime, 0);
        s = driver.screen();
        assertTrue(s, s.contains(day(5) + "\n  ~\n  " + day(0)) && s.contains("201") && !s.contains(NO_DATA));
    }

    @Test
    public void goBetFromTheMemberTabsOngoingBetsReturnsToTheBetTab() throws Exception {
        main = driver.loginFromStart("tester1", "secret1");
        driver.click(R.id.main_RLayout_member, 1000);
        Activity record = driver.click(R.id.member_LLayout_goBetRecord, 1000);
        assertTrue(driver.screen().contains(NO_DATA));
        driver.click(R.id.betRecord_button_goBet, 500);
        assertTrue(record.isFinishing());
        // The driver never delivers activity results, so the finished record screen's result code
        // is passed to MainActivity by hand.
        shadowOf(main).receiveResult(record.getIntent(), shadowOf(record).getResultCode(), null);
        driver.follow(500);
        assertTrue(((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof BetFragment);
    }

    @Test
    public void historyShowsTheSettledBetsWithTheirWins() throws Exception {
        open(R.id.mainleft_linearLayout_goHistory, true);
        // The default tab lists a Team Red entry with -100.00 dated today, and the fpk tab lists
        // the settled Team Blue bet.
        assertTrue(driver.screen().contains("Live LOL\n  Team Red\n  Bet\n  100.00\n  Win\n  -100.00\n  " + day(0)));
        driver.click(R.id.betHistory_button_fpk, 1000);
        assertTrue(driver.screen().contains(SETTLED + "\n  " + day(0)));
    }

    @Test
    public void historyDatePickingShowsThatRangesResults() throws Exception {
        open(R.id.mainleft_linearLayout_goHistory, false);
        driver.click(R.id.betHistory_button_fpk, 1000);
        // The range runs from nine to seven days ago, and the expected entry is dated eight days
        // ago.
        pick(R.id.betHistory_button_fpk_startTime, 9, 7);
        String s = driver.screen();
        assertTrue(s, s.contains("Spring opener\n  Team Red\n  Bet\n  30.00\n  Win\n  60.00\n  " + day(8)));
        assertFalse(s, s.contains("Spring group A") || s.contains(NO_DATA));
    }

    @Test
    public void betGameResultPushOpensTheHistory() throws Exception {
        open(0, true);
        // The push payload carries the identifier BetGameResult in its extra object; ACTION_CLICK
        // makes NotificationBroadcast treat it as a tapped notification.
        JSONObject msg = new JSONObject().put("extra", new JSONObject().put("identifier", "BetGameResult").put("id", "1"));
        new NotificationBroadcast().onReceive(RuntimeEnvironment.getApplication(), new Intent()
                .putExtra(NotificationBroadcast.EXTRA_MSG, msg.toString())
                .putExtra(NotificationBroadcast.EXTRA_ACTION, NotificationBroadcast.ACTION_CLICK));
        assertEquals(BetRecordHistoryActivity.class, driver.follow(1000).getClass());
        assertTrue(driver.screen().contains("Live LOL\n  Team Red\n  Bet\n  100.00"));
        driver.click(R.id.betHistory_button_fpk, 1000);
        assertTrue(driver.screen().contains(SETTLED));
    }

    @Test
    public void anExpiredSessionAsksToLogInAgain() throws Exception {
        main = driver.loginFromStart("tester1", "secret1");
        for (int entry : new int[]{R.id.mainleft_linearLayout_goBet, R.id.mainleft_linearLayout_goHistory}) {
            // Each pass stores a fresh "expired" session, so both entries meet the same server
            // rejection.
            AppUtils.saveLoginData(main, "expired");
            long before = driver.opened(LoginActivity.class);
            main.findViewById(entry).performClick();
            driver.follow(1000);
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(driver.screen().contains("Your session has expired."));
            // The app has cleared the stored session before it asks the user to log in again.
            assertEquals("", AppUtils.readCache(main));
            d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(LoginActivity.class, driver.follow(500).getClass());
            // The count is taken relative to before, so only the login screens opened in this pass
            // are counted.
            assertEquals(1, driver.opened(LoginActivity.class) - before); // the login button opens it once
        }
    }
}
