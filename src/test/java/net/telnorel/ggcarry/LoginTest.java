/*
 * Checks the login screen's login, signup, field checks, remembered id, not-now and push-opened
 * paths, driving it through the shared driver. Results are confirmed against the backend with
 * ApiClient and the token that AppUtils caches. The small helpers act on whatever driver.current
 * returns, so they must be called while the login screen is in front, and signupTab must run
 * before any signup field is used. The version tests set the server's latest version before the
 * screen runs its check, and the dialog shows that version in braces.
 */
package net.telnorel.ggcarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the status string of a JSON reply, which is true for a valid session.
     */
    static String status(String reply) throws Exception {
        return new JSONObject(reply).getString("status");
    }

    void type(int id, String text) {
        ((EditText) driver.current().findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field has no error set, which is what the assertNull checks rely on.
     */
    CharSequence error(int id) {
        return ((TextView) driver.current().findViewById(id)).getError();
    }

    void signupTab() {
        ((TabLayout) driver.current().findViewById(R.id.tablayout_login)).getTabAt(1).select();
        // Settling after the select lets the signup page be laid out so its fields can be found.
        driver.settle();
    }

    @Test
    public void loginSavesTheSessionAndTheRememberedIdFillsTheNextLogin() throws Exception {
        assertEquals(MainActivity.class, driver.loginFromStart("tester1", "secret1").getClass());
        // The cached token is checked directly with the server, proving that login stored a valid
        // session.
        assertEquals("true", status(ApiClient.fetchAccountInfo(AppUtils.readCache(app()))));
        AppUtils.deleteCache(app());
        // Deleting the cache ends the session, yet the next launch still fills in the id, so the
        // id is kept somewhere the cache delete does not clear.
        Activity login = driver.launch(5000);
        assertEquals("tester1", ((EditText) login.findViewById(R.id.login_editText_userId)).getText().toString());
    }

    @Test
    public void openingLoginWhileLoggedInGoesOnToMain() {
        driver.loginFromStart("tester1", "secret1");
        int before = driver.started.size();
        assertEquals(MainActivity.class, driver.launch(5000).getClass());
        // The login screen is the third activity started by the relaunch, and main follows it, so
        // a running session skips the login form.
        assertEquals(LoginActivity.class, driver.started.get(before + 2).get().getClass());
    }

    @Test
    public void signupShowsItsDialogThenLogsTheNewAccountIn() throws Exception {
        driver.launch(5000);
        signupTab();
        type(R.id.signup_editText_userId, "newbie7");
        type(R.id.signup_editText_userPwd, "newpass7");
        type(R.id.signup_editText_userCode, "GG10001");
        driver.current().findViewById(R.id.signup_checkBox_agreeAge).performClick();
        driver.current().findViewById(R.id.signup_checkBox_agreeLicence).performClick();
        driver.click(R.id.signup_button_submit, 500);
        assertTrue(driver.screen().contains(app().getString(R.string.signup_message_success)));
        // The success dialog's positive button is what logs the new account in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class, driver.follow(1000).getClass());
        String info = ApiClient.fetchAccountInfo(AppUtils.readCache(app()));
        // The session now belongs to newbie7, not to a remembered earlier account.
        assertEquals("newbie7", new JSONObject(info).getJSONObject("data").getString("account"));
    }

    @Test
    public void loginAndSignupChecksShowTheCodesMessages() {
        driver.launch(5000);
        driver.click(R.id.login_button_submit, 1000);
        String blank = app().getString(R.string.editText_blank_error);
        assertEquals(blank, error(R.id.login_editText_userId).toString());
        // An empty submit marks both fields with the blank message.
        assertEquals(blank, error(R.id.login_editText_userPwd).toString());
        signupTab();
        type(R.id.signup_editText_userId, "abc");
        type(R.id.signup_editText_userPwd, "abc");
        driver.click(R.id.signup_button_submit, 1000);
        assertNotNull(error(R.id.signup_checkBox_agreeAge));
        // Unchecked consent boxes get their own errors, while the three-character id and password
        // wait for the next submit.
        assertNotNull(error(R.id.signup_checkBox_agreeLicence));
        driver.current().findViewById(R.id.signup_checkBox_agreeAge).performClick();
        driver.current().findViewById(R.id.signup_checkBox_agreeLicence).performClick();
        // The id is typed again before resubmitting; three characters fail both the id rule and
        // the password rule.
        type(R.id.signup_editText_userId, "abc");
        driver.click(R.id.signup_button_submit, 1000);
        assertEquals(app().getString(R.string.login_label_signupiderr), error(R.id.signup_editText_userId).toString());
        assertEquals(app().getString(R.string.login_label_signuppassworderr), error(R.id.signup_editText_userPwd).toString());
        // No dialog appears because every check failed on the screen and nothing was sent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notNowGoesToMainWithTheExtrasTheScreenGot() {
        driver.launch(5000);
        Activity main = driver.click(R.id.login_textView_close, 1000);
        assertEquals(MainActivity.class, main.getClass());
        // The from extra that the login screen got is passed on to main unchanged.
        assertEquals("start", main.getIntent().getStringExtra("from"));
    }

    @Test
    public void licenceLinkOpensTheLicenceAndTheEyeTogglesThePassword() {
        driver.launch(5000);
        signupTab();
        EditText pwd = (EditText) driver.current().findViewById(R.id.signup_editText_userPwd);
        driver.current().findViewById(R.id.signup_imageView_showPwd).performClick();
        assertEquals(HideReturnsTransformationMethod.getInstance(), pwd.getTransformationMethod());
        driver.current().findViewById(R.id.signup_imageView_showPwd).performClick();
        // A second tap swaps the method back, so the eye toggles rather than only showing.
        assertTrue(pwd.getTransformationMethod() != HideReturnsTransformationMethod.getInstance());
        assertEquals(LicenceActivity.class, driver.click(R.id.signup_textView_licence2, 1000).getClass());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndItsLogIsUploadedAfterLogin() {
        driver.launch(5000);
        type(R.id.login_editText_userId, "tester1");
        type(R.id.login_editText_userPwd, "wrong99");
        driver.click(R.id.login_button_submit, 1000);
        assertTrue(driver.screen().contains("Wrong account or password."));
        new ApiErrorLogDao(app());
        // The failed login leaves exactly one logged API error.
        assertEquals(1, ApiErrorLogDao.count());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(R.id.login_editText_userPwd, "secret1");
        assertEquals(MainActivity.class, driver.click(R.id.login_button_submit, 1000).getClass());
        // After a successful login the count is 0, so the logged error was sent and removed.
        assertEquals(0, ApiErrorLogDao.count());
    }

    @Test
    public void openedFromAPushRunsTheVersionCheck() throws Exception {
        driver.launch(5000);
        // Set after launch, so only the push-opened screen's check can see it.
        server.setLatestVersion("9.0.0", true);
        JSONObject push = new JSONObject().put("msg_id", "m1").put("extra", new JSONObject().put("identifier", "news").put("id", "7"));
        // Calls the receiver directly with the click action and the push message, as a
        // notification tap would.
        new NotificationBroadcast().onReceive(app(), new Intent(app(), NotificationBroadcast.class)
                .putExtra(NotificationBroadcast.EXTRA_MSG, push.toString())
                .putExtra(NotificationBroadcast.EXTRA_ACTION, NotificationBroadcast.ACTION_CLICK));
        Activity login = driver.follow(1000);
        // The push path opens the login screen with from set to push, and that is what makes it
        // run the version check.
        assertEquals("push", login.getIntent().getStringExtra("from"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(driver.screen().contains("{9.0.0}"));
    }

    @Test
    public void aFourPartVersionFromAPushIsCompared() throws Exception {
        // A four-part version with a higher part must still produce the dialog.
        server.setLatestVersion("9.0.0.1", true);
        driver.start(new Intent(app(), LoginActivity.class).putExtra("from", "push"), 1000);
        assertTrue(driver.screen().contains("{9.0.0.1}"));
    }
}
