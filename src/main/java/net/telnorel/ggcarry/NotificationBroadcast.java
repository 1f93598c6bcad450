/*
 * Receives the click and dismiss broadcasts built by MyNotificationService, rebuilds the push
 * message from its raw JSON and reports the action to UTrack. A click also clears
 * MyNotificationService.pendingMessage and launches a screen with the message's "identifier" and
 * "id" extras. That screen is LoginActivity when the app's process is found running, and
 * StartActivity otherwise.
 */
package net.telnorel.ggcarry;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBroadcast extends BroadcastReceiver {

    private static final String TAG = NotificationBroadcast.class.getName();

    public static final String EXTRA_MSG = "MSG";

    public static final String EXTRA_ACTION = "ACTION";

    /**
     * The default when the action extra is missing. It matches neither case, so such a broadcast
     * only parses the message.
     */
    public static final int NO_ACTION = -1;

    public static final int ACTION_CLICK = 10;

    public static final int ACTION_DISMISS = 11;

    /**
     * Scans the running processes for one whose name equals packageName. It returns true at the
     * first match and false when none matches.
     */
    private boolean isAppRunning(final Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals(packageName)) {
                Log.i("NotificationLaunch",
                        String.format("the %s is running, isAppAlive return true", packageName));
                return true;
            }
        }
        Log.i("NotificationLaunch",
                String.format("the %s is not running, isAppAlive return false", packageName));
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra(EXTRA_MSG);
        int action = intent.getIntExtra(EXTRA_ACTION, NO_ACTION);
        try {
            // A malformed message makes this constructor throw. Both catch blocks only print the
            // exception, so nothing is tracked or launched.
            com.umeng.message.entity.UMessage message = new com.umeng.message.entity.UMessage(new JSONObject(msg));
            switch (action) {
                case ACTION_CLICK:
                    com.umeng.message.common.UmLog.i(TAG, "click notification");
                    com.umeng.message.UTrack.getInstance(context).setClearPrevMessage(true);
                    // Cleared so that MyNotificationService does not report this clicked message
                    // as dismissed when the next push arrives.
                    MyNotificationService.pendingMessage = null;
                    com.umeng.message.UTrack.getInstance(context).trackMsgClick(message);
                    if (isAppRunning(context, "net.telnorel.ggcarry")) {
                        Map<String, String> extras = message.extra;
                        Intent i = new Intent(context, LoginActivity.class);
                        i.putExtra("from", "push");
                        // extras.get returns null for an absent key, so the launched screen can
                        // receive null values. Both paths send the same pair.
                        i.putExtra("push_identifier", extras.get("identifier"));
                        i.putExtra("push_id", extras.get("id"));
                        // Needed because a receiver's context is not an Activity, so the new
                        // screen has to start in a new task.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } else {
                        Map<String, String> extras = message.extra;
                        Intent i = new Intent(context, StartActivity.class);
                        i.putExtra("from", "push");
                        i.putExtra("push_identifier", extras.get("identifier"));
                        i.putExtra("push_id", extras.get("id"));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                    break;
                case ACTION_DISMISS:
                    com.umeng.message.common.UmLog.i(TAG, "dismiss notification");
                    com.umeng.message.UTrack.getInstance(context).setClearPrevMessage(true);
                    com.umeng.message.UTrack.getInstance(context).trackMsgDismissed(message);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

}
