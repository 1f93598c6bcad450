/*
 * Drives the app's member tab against the test backend, checking the three message lists, the task
 * list and the screens reached after the server ends a session. Each test logs in from the start
 * and clicks through screens with the shared driver. When a child screen finishes, its result is
 * handed back to the caller with NewsTest.returnResult, and the caller's badges and counts are
 * checked after that handover. The session tests count LoginActivity starts before and after each
 * path, so a login screen opened twice shows up as a difference of two.
 */
package net.telnorel.ggcarry;

import static net.telnorel.ggcarry.NewsTest.get;
import static net.telnorel.ggcarry.NewsTest.returnResult;
import static net.telnorel.ggcarry.NewsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages and tasks (issue 7), from the member tab against the backend replacement. */
public class MessageTaskTest extends AppTest {

    /**
     * ListView.getChildAt counts the rows laid out on screen, not adapter positions, and gives
     * null for an index past them, so position 0 is the top visible row.
     */
    static View row(Activity a, int listId, int position) {
        return ((ListView) a.findViewById(listId)).getChildAt(position);
    }

    @Test
    public void messagesShowThreeListsOpenOneToReadItAndRemoveOne() throws Exception {
        Activity main = driver.loginFromStart("tester1", "secret1");
        driver.click(R.id.main_RLayout_member, 1000);
        assertEquals("5", text(main, R.id.member_button_messageCount)); // 3 messages and 2 news unread
        Activity messages = driver.click(R.id.member_LLayout_goMessage, 1000);
        assertTrue(driver.screen().contains("Welcome"));
        // The first row of the type1 list carries the welcome message, and its unread badge must
        // start visible for the later INVISIBLE check to mean anything.
        View welcome = row(messages, R.id.message_listView_type1, 0);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.message_button_unread).getVisibility());

        // Only the row's read area is clicked, not the whole row; that click opens the message
        // content screen.
        welcome.findViewById(R.id.message_RLayout_read).performClick();
        Activity content = driver.follow(1000);
        assertEquals("Welcome to GGCarry. Good luck!", text(content, R.id.messageContent_textView_content));
        driver.click(R.id.messageContent_imageView_back, 0);
        // The message list checks its badge after this result arrives, so without this step the
        // row would still show as unread.
        returnResult(driver, messages, content);
        assertEquals(View.INVISIBLE, row(messages, R.id.message_listView_type1, 0)
                .findViewById(R.id.message_button_unread).getVisibility());

        // Switching tabs is needed before the type3 list has rows to click; its content comes in a
        // web view rather than a text view.
        driver.click(R.id.message_button_type3, 0);
        row(messages, R.id.message_listView_type3, 0).findViewById(R.id.message_RLayout_read).performClick();
        content = driver.follow(1000);
        assertEquals("Bank account added", text(content, R.id.messageContent_textView_title));
        // Robolectric loads no pages, so the test fetches the web view's last URL itself to see
        // the server's message body.
        String page = shadowOf((WebView) content.findViewById(R.id.messageContent_webView)).getLastLoadedUrl();
        assertTrue(get(page).contains("Your bank account ending 2233 was added."));
        driver.click(R.id.messageContent_imageView_close, 0);
        returnResult(driver, messages, content);

        driver.click(R.id.message_button_type2, 0);
        row(messages, R.id.message_listView_type2, 0).findViewById(R.id.message_imageView_remove).performClick();
        // The remove icon first asks for confirmation; only the dialog's positive button sends the
        // removal to the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.follow(1000);
        // Removing the only type2 message leaves the adapter with zero rows, and the list reloads
        // from the server to show its no-data text.
        assertEquals(0, ((ListView) messages.findViewById(R.id.message_listView_type2)).getAdapter().getCount());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.message_textView_nodata).getVisibility()); // reloaded

        driver.click(R.id.message_imageView_back, 0);
        returnResult(driver, main, messages);
        assertEquals("2", text(main, R.id.member_button_messageCount)); // one message removed, two read
    }

    /**
     * The main screen's unread badge counts unread items plus claimable tasks, so claiming the one
     * finished task should drop it from 6 to 5.
     */
    @Test
    public void claimingAFinishedTaskPaysItsRewardAndClearsItsBadge() throws Exception {
        Activity main = driver.loginFromStart("tester1", "secret1");
        assertEquals("6", text(main, R.id.main_button_unread)); // 5 unread and 1 claimable task
        driver.click(R.id.main_RLayout_member, 1000);
        assertEquals("1", text(main, R.id.member_button_taskCount));
        assertEquals("2000.0", text(main, R.id.member_textView_silverCount));
        Activity tasks = driver.click(R.id.member_LLayout_goTask, 1000);
        assertEquals("1", text(tasks, R.id.task_textView_count));
        // The three-bets task is listed at 0 / 3 progress, so it is not the task being claimed.
        assertTrue(driver.screen().contains("Three bets\n  Place three FPK bets.\n  50\n  0 / 3"));
        View daily = row(tasks, R.id.task_listView, 0);
        // The first row shows no progress target, and it is the row whose submit button is pressed
        // below.
        assertEquals(View.GONE, daily.findViewById(R.id.taskList_textView_progressTarget).getVisibility());

        daily.findViewById(R.id.taskList_button_submit).performClick();
        driver.follow(1000);
        assertEquals(tasks.getString(R.string.task_get_success), ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(tasks, R.id.task_textView_count));
        // After a claim the row stays in the list but loses its submit button, and the count above
        // the list drops from 1 to 0.
        assertEquals(View.GONE, row(tasks, R.id.task_listView, 0).findViewById(R.id.taskList_button_submit).getVisibility());

        driver.click(R.id.task_imageView_back, 0);
        returnResult(driver, main, tasks);
        assertEquals(View.GONE, main.findViewById(R.id.member_button_taskCount).getVisibility());
        // The silver balance rises from 2000.0 to 2100.0, so the server paid 100 for the claimed
        // row.
        assertEquals("2100.0", text(main, R.id.member_textView_silverCount)); // the reward, from the server
        assertEquals("5", text(main, R.id.main_button_unread));
    }

    @Test
    public void aSessionEndedElsewhereSendsTheTaskScreenToLogin() throws Exception {
        Activity main = driver.loginFromStart("tester1", "secret1");
        driver.click(R.id.main_RLayout_member, 1000);
        // The session is ended with the app's own cached token, so the app still believes it is
        // logged in when the task screen opens.
        ApiClient.logout(AppUtils.readCache(main)); // the server ends the session
        // LoginActivity starts are counted here so the final check can prove exactly one new login
        // screen, not one per failed call.
        long before = driver.opened(LoginActivity.class);
        driver.click(R.id.member_LLayout_goTask, 1000);
        assertTrue(driver.screen().contains("Your session has expired. Please log in again."));
        // The cached token is already cleared while the expiry dialog is still showing, before the
        // user presses anything.
        assertEquals("", AppUtils.readCache(main));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, driver.follow(1000).getClass());
        assertEquals(1, driver.opened(LoginActivity.class) - before);
    }

    /** Logs in from the start, opens the member tab's screen behind `button`, then the server ends the session. */
    private Activity openThenEndSession(int button) throws Exception {
        Activity main = driver.loginFromStart("tester1", "secret1");
        driver.click(R.id.main_RLayout_member, 1000);
        Activity screen = driver.click(button, 1000);
        // The session ends only after the screen has loaded, so the screen's next server call, not
        // its first load, meets the ended session.
        ApiClient.logout(AppUtils.readCache(main));
        return screen;
    }

    /**
     * Three separate paths each fail on an ended session: pulling the message list, removing a
     * message and claiming a task. Each must open the login screen exactly once.
     */
    @Test
    public void theLoginButtonOfASessionEndedDialogOpensLoginOnce() throws Exception {
        Activity messages = openThenEndSession(R.id.member_LLayout_goMessage);
        long before = driver.opened(LoginActivity.class);
        // A pull-to-refresh is the first server call after the logout, so the failure dialog comes
        // from the refresh.
        NewsTest.pull(messages, R.id.message_type1_refresh_layout);
        driver.follow(1000);
        MainScreenTest.ok();
        driver.follow(1000);
        assertEquals(1, driver.opened(LoginActivity.class) - before);

        // Each path logs in afresh through openThenEndSession, so the counter is read again before
        // each one.
        messages = openThenEndSession(R.id.member_LLayout_goMessage);
        before = driver.opened(LoginActivity.class);
        row(messages, R.id.message_listView_type1, 0).findViewById(R.id.message_imageView_remove).performClick();
        MainScreenTest.ok(); // confirms the removal
        driver.follow(1000);
        MainScreenTest.ok();
        driver.follow(1000);
        assertEquals(1, driver.opened(LoginActivity.class) - before);

        Activity tasks = openThenEndSession(R.id.member_LLayout_goTask);
        before = driver.opened(LoginActivity.class);
        // Claiming a task is the failing call here; its dialog must lead to one login screen like
        // the two message paths.
        row(tasks, R.id.task_listView, 0).findViewById(R.id.taskList_button_submit).performClick();
        driver.follow(1000);
        MainScreenTest.ok();
        driver.follow(1000);
        assertEquals(1, driver.opened(LoginActivity.class) - before);
    }
}
