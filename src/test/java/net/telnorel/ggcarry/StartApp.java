/*
 * Launches the app once through AppTest's driver and backend and prints the final screen.
 */
package net.telnorel.ggcarry;

import org.junit.Test;

/**
 * The README's start command: runs the backend replacement, launches the app's launcher activity
 * under Robolectric as Android would, lets the app go where its own code sends it, and prints the
 * screen it ends on. Not a test: Surefire runs it only when named with -Dtest=StartApp.
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        // The wait comes from the millis system property, for example -Dmillis=10000, and defaults
        // to 5000.
        driver.launch(Long.getLong("millis", 5000L));
        System.out.println(driver.screen());
    }
}
