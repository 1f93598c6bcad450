/*
 * Walks the three-step password reset from the login screen against the test backend: account and
 * mobile first, then the SMS code the backend recorded, then the new password. Fields are filled
 * with type(), field errors are read with error(), and expected messages come from the app's
 * string resources through text(). Clicks that only run input checks wait 0, while clicks that
 * send a request wait longer for the reply. sessionExpiresAt makes every reset endpoint answer
 * with a session-expired error and restarts the backend afterwards, so its calls can be chained
 * from one launch.
 */
package net.telnorel.ggcarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

public class ResetPasswordTest extends AppTest {

    void type(int id, String text) {
        ((EditText) driver.current().findViewById(id)).setText(text);
    }

    String error(int id) {
        // String.valueOf turns a missing error into the text 'null', so a field without an error
        // never equals any message.
        return String.valueOf(((TextView) driver.current().findViewById(id)).getError());
    }

    String text(int id) {
        return LoginTest.app().getString(id);
    }

    /** From the start to step two, with the code the server sent. */
    void toStepTwo() {
        driver.launch(5000);
        driver.click(R.id.login_textView_resetPwd, 0);
        type(R.id.resetPassword_editText_userId, "player2");
        type(R.id.resetPassword_editText_userMobile, "13812345678");
        driver.click(R.id.resetPassword_button_nextStep1, 500);
        driver.click(R.id.resetPassword_button_getVerificationCode, 500);
    }

    @Test
    public void resetInThreeStepsThenTheNewPasswordLogsInAndTheOldOneNot() throws Exception {
        toStepTwo();
        // The backend records each code it sends, and the code must be four digits.
        assertTrue(server.lastSmsCode().matches("\\d{4}"));
        type(R.id.resetPassword_editText_userVerificationCode, server.lastSmsCode());
        driver.click(R.id.resetPassword_button_nextStep2, 500);
        type(R.id.resetPassword_editText_userPwd, "newpass1");
        type(R.id.resetPassword_editText_userConfirmPwd, "newpass1");
        driver.click(R.id.resetPassword_button_submit, 500);
        assertTrue(driver.screen().contains(text(R.string.resetPassword_message_success)));
        // The success dialog's OK button must lead to the login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, driver.follow(0).getClass());
        // The old password must now be refused, checked straight through the API without the UI.
        assertEquals("false", LoginTest.status(ApiClient.login("player2", "secret2", "")));
        type(R.id.login_editText_userId, "player2");
        type(R.id.login_editText_userPwd, "newpass1");
        assertEquals(MainActivity.class, driver.click(R.id.login_button_submit, 1000).getClass());
    }

    @Test
    public void eachStepShowsItsChecksMessages() {
        driver.launch(5000);
        driver.click(R.id.login_textView_resetPwd, 0);
        driver.click(R.id.resetPassword_button_nextStep1, 0);
        // With both fields blank, nextStep1 marks each field with the blank error before anything
        // is sent.
        assertEquals(text(R.string.editText_blank_error), error(R.id.resetPassword_editText_userId));
        assertEquals(text(R.string.editText_blank_error), error(R.id.resetPassword_editText_userMobile));
        type(R.id.resetPassword_editText_userId, "player2");
        type(R.id.resetPassword_editText_userMobile, "12345");
        driver.click(R.id.resetPassword_button_nextStep1, 0);
        // '12345' fails the mobile check.
        assertEquals(text(R.string.editText_mobile_error), error(R.id.resetPassword_editText_userMobile));
        type(R.id.resetPassword_editText_userMobile, "13800000000");
        driver.click(R.id.resetPassword_button_nextStep1, 500);
        // A well-formed number that is not player2's reaches the server, which answers with a
        // mismatch dialog.
        assertTrue(driver.screen().contains("The account and the mobile number do not match."));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(R.id.resetPassword_editText_userMobile, "13812345678");
        driver.click(R.id.resetPassword_button_nextStep1, 500);
        driver.click(R.id.resetPassword_button_getVerificationCode, 500);
        type(R.id.resetPassword_editText_userVerificationCode, "12");
        driver.click(R.id.resetPassword_button_nextStep2, 0);
        // The code '12' fails the local check.
        assertEquals(text(R.string.editText_validNo_error), error(R.id.resetPassword_editText_userVerificationCode));
        type(R.id.resetPassword_editText_userVerificationCode, server.lastSmsCode());
        driver.click(R.id.resetPassword_button_nextStep2, 500);
        type(R.id.resetPassword_editText_userPwd, "newpass1");
        type(R.id.resetPassword_editText_userConfirmPwd, "newpass2");
        driver.click(R.id.resetPassword_button_submit, 0);
        // Two differing passwords mark the confirm field.
        assertEquals(text(R.string.editText_confirmPassword_error), error(R.id.resetPassword_editText_userConfirmPwd));
        type(R.id.resetPassword_editText_userPwd, "abc");
        type(R.id.resetPassword_editText_userConfirmPwd, "abc");
        driver.click(R.id.resetPassword_button_submit, 0);
        // Matching passwords 'abc' are still rejected, with the password tip on the password
        // field.
        assertEquals(text(R.string.profile_editpassword_message_tip), error(R.id.resetPassword_editText_userPwd));
    }

    /**
     * From the login screen through the reset steps up to the given button, whose request then
     * meets a server that answers 710101 (session expired); the dialog's login button opens login.
     */
    void sessionExpiresAt(int button) throws Exception {
        driver.click(R.id.login_textView_resetPwd, 0);
        type(R.id.resetPassword_editText_userId, "player2");
        type(R.id.resetPassword_editText_userMobile, "13812345678");
        // Runs the steps in order up to the given button. Each step's fields are filled before the
        // break is tested, so the target step's inputs are ready when it is clicked below.
        for (int step : new int[]{R.id.resetPassword_button_nextStep1, R.id.resetPassword_button_getVerificationCode,
                R.id.resetPassword_button_nextStep2, R.id.resetPassword_button_submit}) {
            if (step == R.id.resetPassword_button_nextStep2) {
                // The code is typed only after getVerificationCode has run, so lastSmsCode holds
                // this round's code.
                type(R.id.resetPassword_editText_userVerificationCode, server.lastSmsCode());
            }
            if (step == R.id.resetPassword_button_submit) {
                type(R.id.resetPassword_editText_userPwd, "newpass1");
                type(R.id.resetPassword_editText_userConfirmPwd, "newpass1");
            }
            if (step == button) {
                break;
            }
            driver.click(step, 500);
        }
        // Every reset endpoint now answers 710101, whichever one the given button calls.
        for (String endpoint : new String[]{"checkMemberPhone", "requestPasswordReset", "verifySms", "confirmPasswordReset"})
            server.reply(endpoint, "{\"status\":\"false\",\"err_code\":\"710101\",\"err_msg\":\"Session expired.\"}");
        // Comparing the count of opened login screens before and after proves the click opens
        // login exactly once.
        long before = driver.opened(LoginActivity.class);
        try {
            driver.click(button, 500);
            assertTrue(driver.screen().contains("Session expired."));
            MainScreenTest.ok();
            driver.follow(0);
        } finally {
            // The expired replies stay until the backend restarts. The finally block restarts it
            // on the app's port even when an assertion fails, so server is left holding a working
            // backend.
            server.stop();
            server = BackendServer.start(18080);
        }
        assertEquals(1, driver.opened(LoginActivity.class) - before);
    }

    @Test
    public void anExpiredSessionOnEachStepOpensLoginOnce() throws Exception {
        // All four checks share one launch: each sessionExpiresAt starts from the login screen the
        // previous one ended on.
        driver.launch(5000);
        sessionExpiresAt(R.id.resetPassword_button_nextStep1);
        sessionExpiresAt(R.id.resetPassword_button_getVerificationCode);
        sessionExpiresAt(R.id.resetPassword_button_nextStep2);
        sessionExpiresAt(R.id.resetPassword_button_submit);
    }
}
