// Stand-in for the Umeng push library's display helper: density-independent pixels to pixels.
package com.umeng.message.proguard;

import android.content.Context;

public class DisplayUtils {
    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
