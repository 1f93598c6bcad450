// Stand-in for the Umeng push library's UTrack: instead of reporting to Umeng's servers it
// keeps the click and dismissal records in MessageStore.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;
import com.umeng.message.proguard.MessageStore;

/**
 * Keeps click and dismissal records on the device through MessageStore, one per message id, so a
 * later action replaces an earlier one.
 */
public class UTrack {
    public static final int ACTION_CLICK = 1;
    public static final int ACTION_DISMISS = 2;
    private static UTrack instance;
    private final Context context;
    private boolean clearPrevMessage;

    private UTrack(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack(context);
        }
        return instance;
    }

    public void setClearPrevMessage(boolean clear) {
        clearPrevMessage = clear;
    }

    public void trackMsgClick(UMessage message) {
        MessageStore.getInstance(context).addActionRecord(message.msg_id, ACTION_CLICK, System.currentTimeMillis());
    }

    public void trackMsgDismissed(UMessage message) {
        MessageStore.getInstance(context).addActionRecord(message.msg_id, ACTION_DISMISS, System.currentTimeMillis());
    }
}
