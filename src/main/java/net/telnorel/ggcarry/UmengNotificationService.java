/*
 * Forwards each push message's JSON from the "body" extra to MyNotificationService under the
 * "UmengMsg" extra, starting that service once per message. A missing body is forwarded as null.
 */
package net.telnorel.ggcarry;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.MessageService;

/**
 * The push intent service that UmengApplication hands to the push library: each push message
 * (its JSON in the "body" extra) goes on to MyNotificationService, which shows it.
 */
public class UmengNotificationService extends MessageService {

    @Override
    public void onMessage(Context context, Intent intent) {
        Intent notify = new Intent(context, MyNotificationService.class);
        notify.putExtra("UmengMsg", intent.getStringExtra("body"));
        context.startService(notify);
    }
}
