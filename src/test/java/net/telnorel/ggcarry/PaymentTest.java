/*
 * Covers the payment screen: its header, the four deposit tabs, withdrawals, and the payment
 * history with its date range. Helpers act on whatever screen the driver has current. open logs in
 * and opens a drawer entry, tab selects a deposit tab and finds the page the pager shows, and
 * submit fills one field, clicks a button and waits. Balances start at 5000.0 gold and 2000.0
 * silver for the default account, so each test's expected balance is that start plus or minus the
 * amount it moves. Several tests make the backend reply with a fixed body through server.reply, or
 * end the session first, to reach the app's error paths.
 */
package net.telnorel.ggcarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/** Issue 10: the payment screen, the four ways to deposit, withdrawals and the payment history. */
public class PaymentTest extends AppTest {

    /**
     * Tabs 1, 2 and 3 share these amount and submit ids, so one pair serves the online bank, QQ
     * and cash card pages.
     */
    static final int AMOUNT = R.id.deposit_editText_other_amount, SUBMIT = R.id.deposit_other_submit;

    /** Logs in from the start (tester1 unless given) and opens a drawer entry. */
    private Activity open(int entry, String... login) {
        // Logging in as another user needs both a name and a password; passing only a name makes
        // login[1] throw ArrayIndexOutOfBoundsException.
        driver.loginFromStart(login.length > 0 ? login[0] : "tester1", login.length > 0 ? login[1] : "secret1");
        return driver.click(entry, 2000);
    }

    private String text(int id) {
        // The id is looked up on the driver's current screen, not on a screen passed in, so it
        // reads whichever screen is on top.
        return ((TextView) driver.current().findViewById(id)).getText().toString();
    }

    /** Taps deposit tab i and returns the page the pager moves to. */
    private View tab(int i) {
        ((TabLayout) driver.current().findViewById(R.id.tablayout_deposit)).getTabAt(i).select();
        driver.follow(1000);
        ViewPager pager = driver.current().findViewById(R.id.viewpager_deposit);
        // ViewPager does not keep its children in page order, so the page shown is the child whose
        // left edge equals the current index times the pager width; on a 1080-pixel pager, tab 3
        // sits at 3240.
        for (int k = 0; k < pager.getChildCount(); k++)
            if (pager.getChildAt(k).getLeft() == pager.getCurrentItem() * pager.getWidth()) return pager.getChildAt(k);
        throw new AssertionError("no page at " + i);
    }

    private static void field(View page, int id, String value) {
        ((EditText) page.findViewById(id)).setText(value);
    }

    private void submit(View page, int field, String value, int button) {
        field(page, field, value);
        page.findViewById(button).performClick();
        driver.follow(1000);
    }

    private static String error(View page, int field) {
        // String.valueOf turns a field with no error into "null", so error checks compare against
        // text and never fail on a null.
        return String.valueOf(((EditText) page.findViewById(field)).getError());
    }

    private Activity ok(long ms) {
        // Only the newest dialog is pressed, so this relies on the step just before it having
        // opened the dialog meant.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return driver.follow(ms);
    }

    /** Opens a page's description icon; the description screen's texts. */
    private String description(View page, int icon) {
        page.findViewById(icon).performClick();
        // When the icon does not open the description screen, the helper returns nothing to match,
        // and the caller's contains check fails.
        String s = driver.follow(0) instanceof DepositDescriptionActivity ? driver.screen() : "";
        // Back is pressed in both cases so the payment screen is on top again for the next step.
        driver.click(R.id.depositDesc_imageView_back, 0);
        return s;
    }

    /** Sets a date-range picker's date to day + days and confirms. */
    private static void pick(View dialog, int picker, Calendar day, int days) {
        // The calendar is changed in place, so calls add up: -7 then 6 leaves the end date one day
        // before today.
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) dialog.findViewById(picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.range_date_picker_confirm).performClick();
    }

    @Test
    public void paymentScreenShowsAccountAvatarBalancesAndTheTabAskedFor() {
        Activity main = driver.loginFromStart("tester1", "secret1");
        ApiClient.updateAvatar(AppUtils.readCache(main), "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");
        driver.click(R.id.main_RLayout_member, 1000);
        Activity pay = driver.click(R.id.member_button_withdrawal, 2000);
        // The header shows the account name, then gold 5000.0 and silver 2000.0, in that order.
        assertEquals("tester1 5000.0 2000.0", text(R.id.payment_textView_userId) + " "
                + text(R.id.payment_textView_goldCount) + " " + text(R.id.payment_textView_silverCount));
        // The avatar set through the API above comes back as a bitmap 1 pixel wide, so the header
        // shows the server's image rather than a placeholder.
        assertEquals(1, ((BitmapDrawable) ((ImageView) pay.findViewById(R.id.payment_circleImage_profile)).getDrawable()).getBitmap().getWidth());
        // Opened from the member tab's withdrawal button, the screen starts on withdrawals; after
        // the deposit tab is chosen, the withdrawal submit button is no longer in the layout.
        assertTrue(pay.findViewById(R.id.withdrawal_button_submit) != null);
        driver.click(R.id.payment_button_deposit, 2000);
        assertTrue(pay.findViewById(R.id.withdrawal_button_submit) == null);
        assertTrue(driver.screen().contains("Guangdong Shenzhen"));
        driver.click(R.id.payment_textView_close, 0);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void localBankDepositIsRecordedAndItsAlipayDialogLeadsToTheRecord() {
        open(R.id.mainleft_button_recharge);
        View page = tab(0);
        assertTrue(description(page, R.id.deposit_imageView_LBDescription).contains("Local bank: transfer to the receiving account"));
        ((ViewPager) page.findViewById(R.id.viewpager_deposit_lb)).setCurrentItem(1);
        ((Spinner) page.findViewById(R.id.deposit_spinner_type)).setSelection(1);
        driver.follow(500);
        submit(page, R.id.deposit_editText_depositAmount, "500", R.id.deposit_lb_button_submit);
        // The dialog repeats the amount to transfer, and its OK leads to the payment history.
        assertTrue(driver.screen().contains("Please transfer the amount:\n500"));
        assertTrue(ok(1000) instanceof PaymentHistoryActivity);
        String s = driver.screen();
        assertTrue(s, s.contains("500") && s.contains("Alipay") && s.contains("Pending"));
    }

    /** Online bank (tab 1) or QQ (tab 2): the payment page, its success address, the balance once paid. */
    private void depositThroughPaymentPage(int tab, String amount, String descriptionLine) throws Exception {
        Activity pay = open(R.id.mainleft_button_recharge);
        View page = tab(tab);
        assertTrue(description(page, R.id.deposit_imageView_otherDescription).contains(descriptionLine));
        submit(page, AMOUNT, amount, SUBMIT);
        Activity web = driver.current();
        WebView view = web.findViewById(R.id.webview_web);
        // Progress 100 is what makes the web view visible; before that the test could not tell the
        // page was ready.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Group 1 is the deposit's id and group 2 the payment link. Without DOTALL, .* stops at a
        // line break, so the id and the link must sit on one line of the page.
        Matcher m = Pattern.compile("Deposit (D\\d+): " + amount + ".*href=\"([^\"]+)\"").matcher(shadowOf(view).getLastLoadData().data);
        assertTrue(m.find());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, m.group(2));
        // The app's client sets RESULT_OK only on a link ending in /depositsuccess, which is
        // checked right after.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, m.group(2) + "/depositsuccess");
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // The server counts the deposit as paid only now, so the balance refresh below has
        // something new to show.
        assertTrue(server.payDeposit(m.group(1)));
        driver.click(R.id.webview_back, 0);
        // The result is delivered by hand with the web screen's start intent, as returnResult
        // does, so the payment screen reloads.
        shadowOf(pay).receiveResult(web.getIntent(), Activity.RESULT_OK, null);
        driver.follow(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3)); // the balances' refresh
        driver.follow(500);
        // For the online bank case, 5000 + 150 gives 5150.0.
        assertEquals((5000 + Integer.parseInt(amount)) + ".0", text(R.id.payment_textView_goldCount));
    }

    @Test
    public void onlineBankDepositIsPaidOnThePaymentPage() throws Exception {
        depositThroughPaymentPage(1, "150", "Online bank: choose your bank");
    }

    @Test
    public void qqDepositIsPaidOnThePaymentPage() throws Exception {
        depositThroughPaymentPage(2, "20", "QQ wallet: enter the amount.");
    }

    @Test
    public void cashCardDepositRaisesTheBalance() {
        open(R.id.mainleft_button_recharge);
        View page = tab(3);
        assertTrue(description(page, R.id.deposit_imageView_otherDescription).contains("Cash card: enter the 16-character"));
        // The card number has 16 characters and the PIN 10; a shorter card number is refused in
        // the amount test.
        field(page, R.id.deposit_editText_cardNumber, "1234567890123456");
        field(page, R.id.deposit_editText_cardPin, "0123456789");
        submit(page, AMOUNT, "100", SUBMIT);
        assertTrue(driver.screen().contains("Your deposit was submitted."));
        // While the success dialog shows, the submit button is hidden, so the same card cannot be
        // sent twice.
        assertEquals(View.GONE, page.findViewById(SUBMIT).getVisibility());
        ok(0);
        assertEquals(View.VISIBLE, page.findViewById(SUBMIT).getVisibility());
        // The 100 deposited shows at once: 5000.0 becomes 5100.0.
        assertEquals("5100.0", text(R.id.payment_textView_goldCount));
    }

    @Test
    public void amountChecksStopWrongInputAndTheServerRefusesOverdrafts() {
        open(R.id.mainleft_button_recharge);
        View lb = tab(0);
        ((ViewPager) lb.findViewById(R.id.viewpager_deposit_lb)).setCurrentItem(1);
        submit(lb, R.id.deposit_editText_depositAmount, "50", R.id.deposit_lb_button_submit);
        // 50 is under the local bank minimum, and the error text is the resource text with the
        // minimum, 100, appended.
        assertEquals(lb.getResources().getString(R.string.payment_deposit_lessAmount) + 100, error(lb, R.id.deposit_editText_depositAmount));
        View bc = tab(1);
        submit(bc, AMOUNT, "", SUBMIT);
        assertEquals("This field is required.", error(bc, AMOUNT));
        submit(bc, AMOUNT, "200", SUBMIT);
        // 200 passes the checks and reaches the server, whose reply names the amount to pay and
        // the amount credited.
        assertTrue(driver.screen().contains("Pay 200 on the bank page; 200 will be credited."));
        View cc = tab(3);
        field(cc, R.id.deposit_editText_cardNumber, "123");
        field(cc, R.id.deposit_editText_cardPin, "0123456789");
        submit(cc, AMOUNT, "100", SUBMIT);
        // A 3-character card number is stopped in the app before the amount is sent.
        assertEquals("Enter the 16-character card number.", error(cc, R.id.deposit_editText_cardNumber));
        View v = driver.click(R.id.payment_button_withdrawal, 2000).getWindow().getDecorView();
        submit(v, R.id.withdrawal_editText_amount, "50", R.id.withdrawal_button_submit);
        // Withdrawals use the same minimum text, so 50 fails here as it did for deposits.
        assertEquals(v.getResources().getString(R.string.payment_deposit_lessAmount) + 100, error(v, R.id.withdrawal_editText_amount));
        // 6000 passes the app's checks but is more than the 5000 gold held, so the server refuses
        // it and the balance stays 5000.0.
        submit(v, R.id.withdrawal_editText_amount, "6000", R.id.withdrawal_button_submit);
        assertTrue(driver.screen().contains("Your gold balance is too low."));
        assertEquals("5000.0", text(R.id.payment_textView_goldCount));
    }

    @Test
    public void refusedOnlineBankDepositShowsTheServersMessage() throws Exception {
        open(R.id.mainleft_button_recharge);
        View bc = tab(1);
        server.stop();
        server = BackendServer.start(18080); // a restarted server knows no session
        submit(bc, AMOUNT, "150", SUBMIT);
        assertTrue(driver.screen().contains("Your session has expired. Please log in again."));
        // After the refusal the submit button is visible again, so the user can retry.
        assertEquals(View.VISIBLE, bc.findViewById(SUBMIT).getVisibility());
    }

    @Test
    public void withdrawalLowersTheBalance() {
        Activity pay = open(R.id.mainleft_button_withdrawal);
        String s = driver.screen();
        // The screen lists the withdrawal limit, the bank and the account number with its middle
        // digits hidden.
        assertTrue(s, s.contains("20000.") && s.contains("ICBC") && s.contains("622 ***** 233"));
        field(pay.getWindow().getDecorView(), R.id.withdrawal_editText_amount, "300");
        driver.click(R.id.withdrawal_button_submit, 1000);
        assertTrue(driver.screen().contains("Your withdrawal was submitted."));
        // 5000 - 300 leaves 4700.0.
        assertEquals("4700.0", text(R.id.payment_textView_goldCount));
    }

    @Test
    public void withdrawalNeedsVerifiedNameAndMobileAndABankAccount() {
        // This account lacks a verified name, mobile and bank account, so the withdrawal screen
        // shows its verification panel instead of the form.
        Activity pay = open(R.id.mainleft_button_withdrawal, "player3", "secret3");
        assertEquals(View.VISIBLE, pay.findViewById(R.id.withdrawal_LLayout_verify_fail).getVisibility());
        assertTrue(driver.click(R.id.withdrawal_RLayout_goBankAccount, 500) instanceof ProfileEditBankAccountActivity);
        // Finishing each edit screen returns to the panel, so the next link can be clicked.
        driver.current().finish();
        assertTrue(driver.click(R.id.withdrawal_RLayout_goMobile, 500) instanceof ProfileEditMobileActivity);
        driver.current().finish();
        assertTrue(driver.click(R.id.withdrawal_RLayout_goRealName, 500) instanceof ProfileEditNameActivity);
    }

    @Test
    public void paymentHistoryListsTheRecordsOfThePickedRange() {
        String token = AppUtils.readCache(open(R.id.mainleft_button_withdrawal));
        ApiClient.submitWithdrawal(token, "300", "900");
        ApiClient.submitOtherDeposit(token, "qq_pay", "20", "", "");
        // The history opens on deposits, where the QQ deposit submitted above is still pending.
        Activity history = driver.click(R.id.payment_button_goHistory, 1000);
        String s = driver.screen();
        assertTrue(s, s.contains("QQ Pay") && s.contains("Pending"));
        driver.click(R.id.payment_button_withdrawal, 1000);
        s = driver.screen();
        assertTrue(s, s.contains("ICBC") && s.contains("300") && s.contains("Processing"));
        // The start-time button opens a date-range dialog fragment, found by its tag to reach the
        // dialog's pickers.
        driver.click(R.id.payment_button_withdrawal_startTime, 500);
        View v = ((DialogFragment) history.getFragmentManager().findFragmentByTag("Datepickerdialog")).getDialog().getWindow().getDecorView();
        Calendar day = Calendar.getInstance();
        pick(v, R.id.range_date_picker_start, day, -7);
        // The range runs from seven days ago to yesterday, so today's withdrawal falls outside it
        // and the list is empty.
        pick(v, R.id.range_date_picker_end, day, 6);
        driver.follow(1000);
        assertTrue(driver.screen().contains("No withdrawals in this range."));
        // %tF prints the date as year-month-day, the form the end-time button shows.
        assertEquals(String.format("%tF", day), text(R.id.payment_button_withdrawal_endTime));
    }

    @Test
    public void paymentScreenStartedWithOtherExtrasOpensOnDeposits() {
        Activity main = driver.loginFromStart("tester1", "secret1");
        // An intent that does not ask for the withdrawal tab opens the payment screen on deposits.
        driver.start(new Intent(main, PaymentActivity.class).putExtra("source", "push"), 2000);
        assertTrue(driver.screen().contains("Guangdong Shenzhen"));
    }

    @Test
    public void paymentScreenClosedBeforeItsAccountArrivesRefreshesNothing() {
        Activity main = driver.loginFromStart("tester1", "secret1");
        // The screen is only created, then finished and destroyed at once, so its account request
        // can still be answering after the screen is gone.
        ActivityController<PaymentActivity> c = Robolectric.buildActivity(PaymentActivity.class, new Intent(main, PaymentActivity.class)).create();
        c.get().finish();
        c.destroy();
        driver.settle();
        TextView gold = c.get().findViewById(R.id.payment_textView_goldCount);
        String shown = gold.getText().toString();
        // The withdrawal changes the balance on the server, so a refresh reaching the destroyed
        // screen would change the text.
        ApiClient.submitWithdrawal(AppUtils.readCache(main), "300", "900");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3)); // the balances' refresh time
        driver.settle();
        // After the refresh period the text is unchanged, so nothing updated the destroyed screen.
        assertEquals(shown, gold.getText().toString());
    }

    @Test
    public void depositScreenLeftBeforeItsReloadFailsEndsQuietly() throws Exception {
        PaymentActivity pay = (PaymentActivity) open(R.id.mainleft_button_recharge);
        MainScreenTest.api("logout", AppUtils.readCache(pay));
        // The session is already ended, so the reload that this result triggers fails.
        pay.onActivityResult(pay.depositRequestCode, Activity.RESULT_OK, null); // back from a payment page: the tab reloads
        pay.finish();
        // The screen's controller is found among the screens the driver started and taken through
        // pause, stop and destroy while the failed reload is still due.
        driver.started.stream().filter(s -> s.get() == pay).findFirst().get().pause().stop().destroy();
        driver.settle();
        assertTrue(pay.isDestroyed());
    }

    @Test
    public void withdrawalAmountThatIsNoWholeNumberGetsAnError() {
        View v = open(R.id.mainleft_button_withdrawal).getWindow().getDecorView();
        // 300.5 is not a whole number, so the app shows its own error and sends nothing.
        submit(v, R.id.withdrawal_editText_amount, "300.5", R.id.withdrawal_button_submit);
        assertEquals("Enter a valid amount.", error(v, R.id.withdrawal_editText_amount));
    }

    @Test
    public void depositAmountThatIsNoWholeNumberGetsAnError() {
        open(R.id.mainleft_button_recharge);
        View bc = tab(1);
        submit(bc, AMOUNT, "150.5", SUBMIT);
        assertEquals("Enter a valid amount.", error(bc, AMOUNT));
    }

    @Test
    public void withdrawalWhoseRulesFailedToLoadGetsAnError() {
        // The rules reply is a refusal, so the withdrawal form has no rules to check the amount
        // against.
        server.reply("fetchWithdrawalSetting", "{\"status\":\"false\",\"err_code\":\"100103\",\"err_msg\":\"No rules.\",\"data\":null}");
        View v = open(R.id.mainleft_button_withdrawal).getWindow().getDecorView();
        submit(v, R.id.withdrawal_editText_amount, "300", R.id.withdrawal_button_submit);
        // Without rules, even the valid 300 gets the busy message on the amount field.
        assertEquals("The service is busy. Please try again later.", error(v, R.id.withdrawal_editText_amount));
    }

    @Test
    public void emptyDepositAccountListStillShowsTheLocalBankSteps() {
        server.reply("fetchDepositAccounts", "{\"status\":\"true\",\"data\":[]}");
        open(R.id.mainleft_button_recharge);
        // With an empty account list the local bank page still loads, and the account-ending field
        // stays blank.
        assertEquals("", ((TextView) tab(0).findViewById(R.id.deposit_textView_accountLast5)).getText().toString());
    }

    @Test
    public void paymentHistoryReloadWithNoDataShowsNoOldRecords() {
        ApiClient.submitOtherDeposit(AppUtils.readCache(open(R.id.mainleft_button_recharge)), "qq_pay", "20", "", "");
        driver.click(R.id.payment_button_goHistory, 1000);
        assertTrue(driver.screen().contains("QQ Pay"));
        // Switching back to deposits reloads the list; a null data reply must clear the old QQ
        // record and show the no-data text.
        server.reply("fetchDepositHistory", "{\"status\":\"true\",\"data\":null}");
        driver.click(R.id.payment_button_deposit, 1000);
        String s = driver.screen();
        assertTrue(s, s.contains("No deposits in this range.") && !s.contains("QQ Pay"));
    }

    @Test
    public void paymentHistoryWithAnIncompleteRecordShowsTheError() {
        String r = "{\"TransactionId\":\"D1\",\"TransactionType\":\"Deposit\",\"Amount\":\"20\",\"Charges\":\"0\",\"CurrencyCode\":\"CNY\","
                + "\"PaymentMethodId\":\"QQ\",\"PaymentMethodName\":\"QQ Pay\",\"Status\":\"Pending\",\"StatusId\":\"0\",\"SubmittedAt\":\"2024-01-01T10:00:00\"}";
        // The second record lacks its Charges field, so the list holds one complete and one
        // incomplete record.
        server.reply("fetchDepositHistory", "{\"status\":\"true\",\"data\":[" + r + "," + r.replace("\"Charges\":\"0\",", "") + "]}");
        open(R.id.mainleft_button_recharge);
        driver.click(R.id.payment_button_goHistory, 1000);
        // One incomplete record is enough for the whole history to show the busy message.
        assertTrue(driver.screen().contains("The service is busy. Please try again later."));
    }

    @Test
    public void endedSessionOpensLoginOnceFromThePaymentHistory() throws Exception {
        // The session ends while the payment screen is open, so opening the history meets it.
        MainScreenTest.api("logout", AppUtils.readCache(open(R.id.mainleft_button_recharge)));
        driver.click(R.id.payment_button_goHistory, 1000);
        long before = driver.opened(LoginActivity.class);
        MainScreenTest.ok();
        driver.follow(500);
        // Pressing the dialog's button opens the login screen exactly once.
        assertEquals(1, driver.opened(LoginActivity.class) - before);
    }
}
