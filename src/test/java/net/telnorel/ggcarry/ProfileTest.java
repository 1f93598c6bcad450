/*
 * Drives the profile area end to end under Robolectric. Each test logs in through driver, walks
 * from the main screen to the profile and its edit screens, fills fields and presses buttons. It
 * then checks both what the screens show and what the backend now stores, read back through api
 * with the token the app cached. Helpers keep the shared sequences: openProfile fixes the
 * navigation order and records the main screen, save and opensLoginOnce wrap the submit, dialog
 * and result-return steps, and error reads a field's validation message.
 */
package net.telnorel.ggcarry;

import static net.telnorel.ggcarry.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class ProfileTest extends AppTest {
    /**
     * Main screen from the latest openProfile or login, kept so a test can hand the profile's
     * result back to it and check the member avatar there.
     */
    private Activity main;

    /**
     * Logs in from the start screen, then opens the member tab and its profile link; the activity
     * returned by the last click is the profile.
     */
    private Activity openProfile(String id, String password) {
        main = driver.loginFromStart(id, password);
        driver.click(R.id.main_RLayout_member, 500);
        return driver.click(R.id.member_LLayout_goProfile, 500);
    }

    /**
     * Reads the account as the server now holds it, using the token the app cached, so tests
     * compare screens with stored data rather than with fixed text.
     */
    private static JSONObject account(Activity a) throws Exception {
        return api("fetchAccountInfo", AppUtils.readCache(a)).getJSONObject("data");
    }

    /**
     * String.valueOf turns a missing error into the text "null", so comparing it with a message
     * fails the assertion instead of throwing.
     */
    private static String error(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getError());
    }

    /** Tries a new password (after the old one) and gives the error the given field then shows. */
    private String newPassword(Activity pwd, String newPwd, String confirm, int field) {
        // The original password is always tester1's current one, so only the new and confirmation
        // values decide which check fails.
        type(pwd, R.id.password_editText_oriPwd, "secret1");
        type(pwd, R.id.password_editText_newPwd, newPwd);
        type(pwd, R.id.password_editText_comPwd, confirm);
        driver.click(R.id.password_button_submit, 1000);
        return error(pwd, field);
    }

    /** Submits on an edit screen, confirms its success message, and hands its result to the profile. */
    private void save(Activity profile, Activity edit, int submit, String success) {
        // The success text is searched for in the whole screen dump, dialog included; ok then
        // closes the dialog before the edit screen's result goes back to the profile, and follow
        // lets the profile act on it.
        driver.click(submit, 500);
        assertTrue(driver.screen(), driver.screen().contains(success));
        ok();
        returnResult(profile, edit);
        driver.follow(500);
    }

    /** Ends the session elsewhere, clicks the view that sends the screen's request and presses "Log in". */
    private void opensLoginOnce(int trigger) throws Exception {
        // Logging out through the backend with the app's cached token ends the session behind the
        // app's back, so the app still holds a token that no longer works.
        api("logout", AppUtils.readCache(driver.current()));
        driver.click(trigger, 500);
        // Counted after the click, so only login screens opened once the dialog is confirmed are
        // counted; exactly one must appear, which fails both when there is no redirect and when
        // there is a duplicate.
        long before = driver.opened(LoginActivity.class);
        ok();
        driver.follow(500);
        assertEquals(driver.screen(), 1, driver.opened(LoginActivity.class) - before);
    }

    @Test
    public void profileShowsTheAccountAndTheFirstBankAccountMasked() throws Exception {
        // tester1 has one bank account, shown as its first three and last three digits around five
        // asterisks; the add test checks the same form, with 6217001234567890 becoming 621 *****
        // 890.
        Activity p = openProfile("tester1", "secret1");
        JSONObject a = account(p);
        assertEquals("tester1 " + a.getString("user_name") + " " + a.getString("email") + " " + a.getString("tel") + " 622 ***** 233",
                texts(p, R.id.profile_textView_userId, R.id.profile_textView_name, R.id.profile_textView_email,
                        R.id.profile_textView_mobile, R.id.profile_textView_bankAccount));
        // For this account the real name counts as verified and the email does not, so only the
        // email's not-verified label is visible.
        assertEquals(View.GONE, p.findViewById(R.id.profile_label_name_notVerify).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_label_email_notVerify).getVisibility());
    }

    @Test
    public void galleryOrCameraPictureIsScaledSentAndShownAsTheNewAvatar() throws Exception {
        Activity p = openProfile("tester1", "secret1");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves a 600 by 400 PNG for the picked URI, wider than the 300
        // pixel bound checked below, so the app has to scale it down.
        shadowOf(p.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(600, 400)));
        p.findViewById(R.id.profile_circleImage_pic).performClick();
        driver.settle(); // the permission request is answered "allow"
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery
        driver.follow(0);
        // The last intent the app sent outward is the gallery request; answering it with the URI
        // stands in for the system picker's reply.
        shadowOf(p).receiveResult(driver.external.get(driver.external.size() - 1), Activity.RESULT_OK, new Intent().setData(picked));
        driver.follow(500);
        Bitmap sent = AppUtils.decodeBase64Image(account(p).getString("avatar_base64"));
        // Only the width is bounded, and the avatar shown must have the width of the bitmap that
        // was sent, not of the original picture.
        assertTrue(sent.getWidth() <= 300);
        assertEquals(sent.getWidth(), bitmap(p, R.id.profile_circleImage_pic).getWidth());

        driver.follow(1000);
        p.findViewById(R.id.profile_circleImage_pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera: a thumbnail in "data"
        driver.follow(0);
        // A 160 by 120 thumbnail is already inside the bound, so it is expected to be sent and
        // shown at its own width of 160.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        shadowOf(p).receiveResult(driver.external.get(driver.external.size() - 1), Activity.RESULT_OK, photo);
        driver.follow(500);
        assertEquals(160, AppUtils.decodeBase64Image(account(p).getString("avatar_base64")).getWidth());
        assertEquals(160, bitmap(p, R.id.profile_circleImage_pic).getWidth());

        p.findViewById(R.id.profile_imageView_back).performClick();
        // Returning the profile's result to the main screen must also carry the new avatar into
        // the member header.
        returnResult(main, p);
        assertEquals(160, bitmap(main, R.id.member_circleImage_profile).getWidth());
    }

    @Test
    public void realNameIsSavedAndThenLocked() throws Exception {
        Activity p = openProfile("player3", "secret3");
        Activity edit = driver.click(R.id.profile_RLayout_changeName, 500);
        type(edit, R.id.profile_editText_name, "李雷");
        save(p, edit, R.id.profile_button_submit, "Your name was saved.");
        assertEquals("李雷", texts(p, R.id.profile_textView_name));
        // Saving sets the server's verification flag, and once the flag is set, reopening the edit
        // screen shows the name field disabled.
        assertEquals("true", account(p).getString("IsVerifyRealName"));
        assertFalse(driver.click(R.id.profile_RLayout_changeName, 500).findViewById(R.id.profile_editText_name).isEnabled());
    }

    @Test
    public void emailIsSavedForVerification() throws Exception {
        Activity p = openProfile("tester1", "secret1");
        Activity edit = driver.click(R.id.profile_RLayout_changeEmail, 500);
        type(edit, R.id.email_editText_email, "new@example.com");
        save(p, edit, R.id.email_button_submit, "Your email was saved.");
        assertEquals("new@example.com", texts(p, R.id.profile_textView_email));
    }

    @Test
    public void mobileIsVerifiedWithTheCodeTheServerSent() throws Exception {
        Activity p = openProfile("tester1", "secret1");
        Activity edit = driver.click(R.id.profile_RLayout_changeMobile, 500);
        type(edit, R.id.mobile_editText_mobile, "13800138000");
        driver.click(R.id.mobile_button_getVerifyCode, 500);
        assertTrue(driver.screen(), driver.screen().contains("The code was sent."));
        ok();
        // The code is taken from the backend's last sent SMS, so the check goes through the
        // server's own verification rather than a fixed value.
        type(edit, R.id.mobile_editText_verifyCode, server.lastSmsCode());
        save(p, edit, R.id.mobile_button_submit, "Your mobile number was verified.");
        assertEquals("13800138000", texts(p, R.id.profile_textView_mobile));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        openProfile("tester1", "secret1");
        Activity edit = driver.click(R.id.profile_RLayout_changePwd, 500);
        type(edit, R.id.password_editText_oriPwd, "secret1");
        type(edit, R.id.password_editText_newPwd, "secret9");
        type(edit, R.id.password_editText_comPwd, "secret9");
        driver.click(R.id.password_button_submit, 500);
        assertTrue(driver.screen(), driver.screen().contains("Your password was changed."));
        ok();
        // After a password change the app leaves the session and lands on the login screen, where
        // the old password must now be refused.
        Activity login = driver.follow(1000);
        assertEquals(LoginActivity.class, login.getClass());
        type(login, R.id.login_editText_userId, "tester1");
        type(login, R.id.login_editText_userPwd, "secret1");
        driver.click(R.id.login_button_submit, 500);
        assertTrue(driver.screen(), driver.screen().contains("Wrong account or password."));
        // The new password is checked directly against the backend, since the login screen was
        // used only for the failing case.
        assertEquals("true", api("login", "tester1", "secret9").getString("status"));
    }

    @Test
    public void bankAccountIsAddedFromTheServersBankList() throws Exception {
        Activity p = openProfile("tester1", "secret1");
        Activity list = driver.click(R.id.profile_RLayout_changeBankAccount, 500);
        ListView rows = list.findViewById(R.id.bank_listView);
        // There is one existing account at the start, so the new one is expected at adapter
        // position 1.
        assertEquals(1, rows.getAdapter().getCount());
        Activity add = driver.click(R.id.bank_imageView_add, 500);
        // An empty submit is stopped on the form with a required-field error.
        driver.click(R.id.bank_button_submit, 1000); // nothing filled in
        assertEquals("This field is required.", error(add, R.id.bank_accountName));
        Spinner banks = add.findViewById(R.id.bank_spinner_list);
        // The spinner is filled from the server's bank list; position 1 holds CCB and is the one
        // chosen.
        assertEquals("CCB", banks.getAdapter().getItem(1));
        banks.setSelection(1);
        type(add, R.id.bank_accountName, "张三");
        type(add, R.id.bank_account, "6217001234567890");
        type(add, R.id.bank_branch, "南山");
        driver.click(R.id.bank_button_submit, 500);
        returnResult(list, add);
        driver.follow(500);
        Map<?, ?> row = (Map<?, ?>) rows.getAdapter().getItem(1);
        // The row title joins the bank and the branch with a dash, and the account
        // 6217001234567890 is masked to 621 ***** 890.
        assertEquals("CCB-南山 621 ***** 890 张三", row.get("BankTitle") + " " + row.get("BankAccount") + " " + row.get("BankAccountName"));
        // The backend must now hold two accounts, which shows the row came from a real save.
        assertEquals(2, api("fetchWithdrawalAccountBanks", AppUtils.readCache(p)).getJSONArray("data").length());
    }

    @Test
    public void fiveBankAccountsAreTheMost() throws Exception {
        // Four accounts are added directly through the backend; together with the one tester1
        // already has, that makes five, the limit.
        String token = api("login", "tester1", "secret1").getString("data");
        for (int i = 0; i < 4; i++) {
            api("addWithdrawalBankAccount", token, "张三", "621700000000" + i, "2", "", "", "", "", "", "", "", "", "", "", "");
        }
        openProfile("tester1", "secret1");
        Activity list = driver.click(R.id.profile_RLayout_changeBankAccount, 500);
        assertEquals(5, ((ListView) list.findViewById(R.id.bank_listView)).getAdapter().getCount());
        // At five accounts the add area is hidden, and the add button shows the limit message
        // instead of opening the form.
        assertEquals(View.GONE, list.findViewById(R.id.add_banklayout).getVisibility());
        driver.click(R.id.bank_imageView_add, 500);
        assertTrue(driver.screen(), driver.screen().contains("You can keep at most five bank accounts."));
    }

    @Test
    public void editScreensCheckTheirInputBeforeSending() {
        openProfile("tester1", "secret1");
        Activity email = driver.click(R.id.profile_RLayout_changeEmail, 500);
        type(email, R.id.email_editText_email, "not-an-email");
        driver.click(R.id.email_button_submit, 500);
        assertEquals("Enter a valid email address.", error(email, R.id.email_editText_email));
        // Each edit screen is finished before the next one is opened, so the next click starts
        // from the profile again.
        email.finish();

        Activity mobile = driver.click(R.id.profile_RLayout_changeMobile, 500);
        type(mobile, R.id.mobile_editText_mobile, "12345");
        // A five-digit number fails the mobile check before any code is requested; a code
        // containing a letter then fails the 4-digit check on submit.
        driver.click(R.id.mobile_button_getVerifyCode, 500);
        assertEquals("Enter a valid mobile number.", error(mobile, R.id.mobile_editText_mobile));
        type(mobile, R.id.mobile_editText_verifyCode, "12a4");
        driver.click(R.id.mobile_button_submit, 500);
        assertEquals("Enter the 4-digit code.", error(mobile, R.id.mobile_editText_verifyCode));
        mobile.finish();

        Activity pwd = driver.click(R.id.profile_RLayout_changePwd, 500);
        // Three bad cases in turn: a new password that is too short, a new password equal to the
        // current one (reported on the confirmation field), and a confirmation that differs; none
        // of them may reach the success message.
        assertEquals(pwd.getString(R.string.login_label_signuppassworderr), newPassword(pwd, "short", "short", R.id.password_editText_newPwd));
        assertEquals(pwd.getString(R.string.resetPassword_hint_newPassworderr), newPassword(pwd, "secret1", "secret1", R.id.password_editText_comPwd));
        assertEquals(pwd.getString(R.string.profile_editpassword_message_notMatch), newPassword(pwd, "secret9", "secret8", R.id.password_editText_comPwd));
        assertFalse(driver.screen().contains("Your password was changed."));
    }

    @Test
    public void avatarChooserWaitsForTheStoragePermissionToo() {
        Activity p = openProfile("tester1", "secret1");
        p.findViewById(R.id.profile_circleImage_pic).performClick();
        // The permission result is fed back by hand with the request's own code, so the app's
        // handler sees one grant and one denial.
        ShadowActivity.PermissionsRequest r = shadowOf(p).getLastRequestedPermission();
        p.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, // camera allowed, storage denied
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A single denied permission must stop the chooser dialog from opening and show the
        // permission error toast instead.
        assertFalse(driver.screen(), driver.screen().contains("Choose a picture"));
        assertEquals(p.getString(R.string.profile_message_permission_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void squareGalleryPictureIsScaledDownToo() throws Exception {
        Activity p = openProfile("tester1", "secret1");
        Uri picked = Uri.parse("content://media/external/images/media/8");
        // A 600 by 600 picture checks that scaling also applies when width and height are equal.
        shadowOf(p.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(600, 600)));
        p.findViewById(R.id.profile_circleImage_pic).performClick();
        driver.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery
        driver.follow(0);
        shadowOf(p).receiveResult(driver.external.get(driver.external.size() - 1), Activity.RESULT_OK, new Intent().setData(picked));
        driver.follow(500);
        assertTrue(AppUtils.decodeBase64Image(account(p).getString("avatar_base64")).getWidth() <= 300);
    }

    @Test
    public void bankAccountFormWithoutTheBankListIsNotSent() throws Exception {
        openProfile("tester1", "secret1");
        driver.click(R.id.profile_RLayout_changeBankAccount, 500);
        // Stopping the backend before the form opens makes its bank list fail to load; the
        // resulting error dialog is dismissed so the form can still be filled.
        server.stop(); // the bank list cannot be loaded
        Activity add = driver.click(R.id.bank_imageView_add, 500);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(add, R.id.bank_accountName, "张三");
        type(add, R.id.bank_account, "6217001234567890");
        driver.click(R.id.bank_button_submit, 500);
        // Submitting shows the general API error and leaves the form open rather than finishing
        // it.
        assertTrue(driver.screen(), driver.screen().contains(add.getString(R.string.api_error_message)));
        assertFalse(add.isFinishing());
        // A new backend is started and stored in server, because the one stopped above is gone.
        server = BackendServer.start(18080);
    }

    @Test
    public void sessionEndedElsewhereOpensTheLoginScreenOnceFromEachProfileScreen() throws Exception {
        // The first check starts from the member tab, since opening the profile is itself the
        // request under test.
        main = driver.loginFromStart("tester1", "secret1");
        driver.click(R.id.main_RLayout_member, 500);
        opensLoginOnce(R.id.member_LLayout_goProfile); // the profile
        // Each later check logs in again first, because the previous check ended the session.
        openProfile("tester1", "secret1");
        opensLoginOnce(R.id.profile_RLayout_changeBankAccount); // the bank accounts
        openProfile("tester1", "secret1");
        driver.click(R.id.profile_RLayout_changeBankAccount, 500);
        opensLoginOnce(R.id.bank_imageView_add); // the bank list of the new account form
        openProfile("player3", "secret3");
        type(driver.click(R.id.profile_RLayout_changeName, 500), R.id.profile_editText_name, "李雷");
        opensLoginOnce(R.id.profile_button_submit);
        openProfile("tester1", "secret1");
        type(driver.click(R.id.profile_RLayout_changeEmail, 500), R.id.email_editText_email, "new@example.com");
        opensLoginOnce(R.id.email_button_submit);
        openProfile("tester1", "secret1");
        Activity mobile = driver.click(R.id.profile_RLayout_changeMobile, 500);
        type(mobile, R.id.mobile_editText_mobile, "13800138000");
        opensLoginOnce(R.id.mobile_button_getVerifyCode);
        openProfile("tester1", "secret1");
        mobile = driver.click(R.id.profile_RLayout_changeMobile, 500);
        type(mobile, R.id.mobile_editText_mobile, "13800138000");
        // A well-formed four-digit code is typed so that the submit gets past the local checks and
        // sends its request.
        type(mobile, R.id.mobile_editText_verifyCode, "1234");
        opensLoginOnce(R.id.mobile_button_submit);
        openProfile("tester1", "secret1");
        Activity pwd = driver.click(R.id.profile_RLayout_changePwd, 500);
        type(pwd, R.id.password_editText_oriPwd, "secret1");
        type(pwd, R.id.password_editText_newPwd, "secret9");
        type(pwd, R.id.password_editText_comPwd, "secret9");
        opensLoginOnce(R.id.password_button_submit);
    }
}
