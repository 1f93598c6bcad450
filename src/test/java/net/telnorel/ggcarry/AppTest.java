/*
 * Gives each app test a BackendServer on port 18080, started before every test and stopped after
 * it, so the port is free for the next test. It also gives each test instance its own AppDriver.
 */
package net.telnorel.ggcarry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Base of the tests that run the app against the backend replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;
    protected final AppDriver driver = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
