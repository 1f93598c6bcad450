// Stand-in for the Umeng push library's log helper: writes to Android's log.
package com.umeng.message.common;

import android.util.Log;

public class UmLog {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
