/*
 * Checks where the app's start leads under different backend states. Each state is set before
 * launch with server.setMaintenance or server.setLatestVersion, then judged by the activity
 * driver.launch ends on and by the latest alert dialog.
 */
package net.telnorel.ggcarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartPathTest extends AppTest {

    @Test
    public void startGoesThroughWelcomeToLogin() {
        assertEquals(LoginActivity.class, driver.launch(5000).getClass());
        // The second activity started must be the welcome screen, between the launcher and login.
        assertEquals(WelcomeActivity.class, driver.started.get(1).get().getClass());
    }

    @Test
    public void maintenanceShowsItsDialogWhoseButtonLeadsToLogin() throws Exception {
        server.setMaintenance(true);
        assertEquals(StartActivity.class, driver.launch(5000).getClass());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, driver.follow(0).getClass());
    }

    @Test
    public void newerForcedVersionShowsTheUpdateDialogOnly() throws Exception {
        server.setLatestVersion("9.0.0", true);
        assertEquals(StartActivity.class, driver.launch(5000).getClass());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(driver.screen().contains("{9.0.0}"));
        // A forced update offers no visible button for skipping it.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void anOlderVersionIsNoUpdateAndAFourPartOneIsCompared() throws Exception {
        server.setLatestVersion("9.0.0.1", true);
        assertEquals(StartActivity.class, driver.launch(5000).getClass());
        assertTrue(driver.screen().contains("{9.0.0.1}"));
        server.setLatestVersion("0.9.9", true);
        // An older latest version is no update, so a second launch in the same test goes through
        // to login.
        assertEquals(LoginActivity.class, driver.launch(5000).getClass());
    }
}
