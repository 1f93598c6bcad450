/*
 * Checks the push notification path and the push library's boot-time bookkeeping under
 * Robolectric. The first test hands a push message to the service class the application registered
 * with PushAgent, then waits for that service to start MyNotificationService and runs it. It then
 * fires the notification's click and delete intents and checks the screens that open and the
 * action that is stored. The second test seeds MessageStore with pending and scheduled messages,
 * broadcasts boot, and checks which records are written and that a second boot leaves them
 * unchanged.
 */
package net.telnorel.ggcarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.umeng.message.MessageBootReceiver;
import com.umeng.message.PushAgent;
import com.umeng.message.proguard.MessageStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    /**
     * The Robolectric application whose started-service queue and system services both tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for the service that a background worker starts. */
    private Intent nextStartedService() throws InterruptedException {
        // Polls every 10 ms up to 200 times, about two seconds, because the service is started
        // from another thread; returns null on timeout, so the caller then fails when it uses the
        // result.
        for (int i = 0; i < 200; i++) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void pushShowsANotificationWhoseClickOpensTheNamedTabAndWhoseDismissalIsRecorded() throws Exception {
        driver.loginFromStart("tester1", "secret1");
        // The push library hands the message to the service class the application registered.
        Class<?> pushService = PushAgent.getInstance(app).getPushIntentServiceClass();
        Intent push = new Intent(app, pushService).putExtra("body", "{\"msg_id\":\"m1\",\"title\":\"Big match\","
                + "\"text\":\"Starts soon\",\"extra\":{\"identifier\":\"News\",\"id\":\"7\"}}");
        // The body extra holds the message JSON; inside its extra object, identifier names the tab
        // to open and id the item to show.
        Robolectric.buildService(pushService.asSubclass(Service.class), push).create().startCommand(0, 1);
        Intent show = nextStartedService();
        assertEquals(MyNotificationService.class.getName(), show.getComponent().getClassName());
        Robolectric.buildService(MyNotificationService.class, show).create().startCommand(0, 2);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Big match", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts soon", n.extras.getString(Notification.EXTRA_TEXT));

        // The click opens the app on the news tab, which opens the pushed article.
        n.contentIntent.send();
        assertEquals(NewsContentActivity.class, driver.follow(1000).getClass());
        // The main activity is the one started just before the article screen; it must carry the
        // pushed id and show the news fragment.
        FragmentActivity main = (FragmentActivity) driver.started.get(driver.started.size() - 2).get();
        assertEquals("7", main.getIntent().getStringExtra("push_id"));
        assertEquals(NewsFragment.class,
                main.getSupportFragmentManager().findFragmentById(R.id.main_fragment).getClass());

        n.deleteIntent.send();
        driver.settle();
        // Dismissing the notification records action 2 for the message id, and this is read only
        // after driver.settle has run.
        assertEquals(2, MessageStore.getInstance(app).getActionRecord("m1").action);
    }

    @Test
    public void bootRecordsPendingAndScheduledNotificationsOnce() throws Exception {
        MessageStore store = MessageStore.getInstance(app);
        store.addPendingMessage("p1", "notification");
        store.addPendingMessage("p2", "notification");
        store.addPendingMessage("p3", "custom");
        // p2 already has an action record at time 5, so boot must leave it as it is.
        store.addActionRecord("p2", 1, 5L);
        store.addScheduledMessage("s1", "notification", "x");
        store.addScheduledMessage("s2", "custom", "y");
        Intent boot = new Intent("android.intent.action.BOOT_COMPLETED");
        app.sendBroadcast(boot);
        // Boot handling does not finish within the broadcast call, so the loop settles up to 200
        // times until s1's log record exists.
        for (int i = 0; i < 200 && store.getLogRecord("s1") == null; i++) {
            driver.settle();
        }
        assertEquals(2, store.getActionRecord("p1").action);
        assertEquals(5L, store.getActionRecord("p2").time);
        // Only notification-type messages get records: custom p3 and s2 get nothing, p1 gets
        // action 2, and s1 is logged with its extra.
        assertNull(store.getActionRecord("p3"));
        assertEquals("9", store.getLogRecord("s1").code);
        assertEquals("x", store.getLogRecord("s1").extra);
        assertNull(store.getLogRecord("s2"));

        long first = store.getActionRecord("p1").time;
        // Running the receiver a second time must not rewrite p1, so its time stays as the first
        // boot set it.
        new MessageBootReceiver().onReceive(app, boot);
        Thread.sleep(200);
        assertEquals(first, store.getActionRecord("p1").time);
    }
}
