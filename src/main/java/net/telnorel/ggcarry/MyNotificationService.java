/*
 * Turns a push message, delivered as a JSON string in the "UmengMsg" extra, into a system
 * notification. Each new message replaces the one held in the static pendingMessage, and the
 * previous one is first reported to UTrack as dismissed. Tapping the notification or swiping it
 * away sends a broadcast to NotificationBroadcast carrying the raw message and an action code.
 * That receiver clears pendingMessage when the notification is clicked.
 */
package net.telnorel.ggcarry;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;


public class MyNotificationService extends Service {

    private static final String umengServiceClassName =
            UmengNotificationService.class.getName();

    /**
     * Shared with NotificationBroadcast. It holds the last message shown and is set to null when
     * that message's notification is clicked.
     */
    public static com.umeng.message.entity.UMessage pendingMessage = null;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts this sticky service. With no message
        // to show, the service just returns the default result.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Received push message
        String UmengMsg = intent.getStringExtra("UmengMsg");
        com.umeng.message.entity.UMessage message = null;
        try {
            // A malformed message string throws JSONException, which is printed, and then no
            // notification is posted.
            message = new com.umeng.message.entity.UMessage(new JSONObject(UmengMsg));
            if (pendingMessage != null) {
                // Only one message is kept pending, so the older one is counted as dismissed
                // before the new one takes its place.
                com.umeng.message.UTrack.getInstance(getApplicationContext()).setClearPrevMessage(true);
                com.umeng.message.UTrack.getInstance(getApplicationContext()).trackMsgDismissed(pendingMessage);
            }
            showNotification(message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service if it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    private void showNotification(com.umeng.message.entity.UMessage message) {
        // Construct the notification
        Random rand = new Random(System.nanoTime());
        // A random id per message gives each push its own notification instead of replacing the
        // previous one. If two ids collide, the later notification overwrites the earlier one.
        int notificationId = rand.nextInt();
        pendingMessage = message;
        // From Android 8.0 (API 26) a notification must name a channel, so one is created here
        // with high importance before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
            NotificationChannel channel = new NotificationChannel(
                    "GGCarry Channel",
                    "GGCarry Channel",
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
            Notification.Builder mBuilder = new Notification.Builder(this);
            mBuilder
                    .setContentTitle(message.title)
                    // 设置内容
                    .setContentText(message.text)
                    .setSmallIcon(R.drawable.item_icon_menu_rocket)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ggcarry))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setChannelId(channel.getId())
                    .setVibrate(new long[0])
                    .setAutoCancel(true)
                    .build();
            // The notification object is taken from the builder here, after every setter above has
            // run.
            Notification notification = mBuilder.getNotification();
            PendingIntent clickIntent = createClickIntent(this, message);
            // The intents are attached straight to the notification: swiping it away fires
            // ACTION_DISMISS and tapping it fires ACTION_CLICK at NotificationBroadcast.
            notification.deleteIntent = createDismissIntent(this, message);
            notification.contentIntent = clickIntent;
            mNotificationManager.notify(notificationId, notification);
        }
        //Android 兼容 8.0 以下
        else {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

            Notification.Builder mBuilder =
                    new Notification.Builder(this)
                            .setContentTitle(message.title)
                            // 设置内容
                            .setContentText(message.text)
                            .setSmallIcon(R.drawable.item_icon_menu_rocket)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ggcarry))
                            .setPriority(Notification.PRIORITY_MAX)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setVibrate(new long[0]);
            }

            Notification notification = mBuilder.getNotification();
            PendingIntent clickIntent = createClickIntent(this, message);
            notification.deleteIntent = createDismissIntent(this, message);
            notification.contentIntent = clickIntent;
            mNotificationManager.notify(notificationId, notification);

        }
    }

    /**
     * Wraps the message's raw JSON and ACTION_CLICK in a broadcast to NotificationBroadcast. The
     * current time cast to int serves as the request code, so separate messages get separate
     * PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that has the same
     * code.
     */
    public PendingIntent createClickIntent(Context context, com.umeng.message.entity.UMessage msg) {
        Intent intent = new Intent();
        intent.setClass(context, NotificationBroadcast.class);
        intent.putExtra(NotificationBroadcast.EXTRA_MSG, msg.getRaw().toString());
        intent.putExtra(NotificationBroadcast.EXTRA_ACTION,
                NotificationBroadcast.ACTION_CLICK);
        PendingIntent pi = PendingIntent.getBroadcast(context,
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pi;
    }

    public PendingIntent createDismissIntent(Context context, com.umeng.message.entity.UMessage msg) {
        Intent intent = new Intent();
        intent.setClass(context, NotificationBroadcast.class);
        intent.putExtra(NotificationBroadcast.EXTRA_MSG, msg.getRaw().toString());
        intent.putExtra(NotificationBroadcast.EXTRA_ACTION,
                NotificationBroadcast.ACTION_DISMISS);
        // Adding 1 keeps this request code apart from the click intent created just before. Extras
        // do not make PendingIntents distinct, so an equal code would let FLAG_CANCEL_CURRENT
        // cancel the click intent.
        PendingIntent pi = PendingIntent.getBroadcast(context,
                (int) (System.currentTimeMillis() + 1), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pi;
    }

}
