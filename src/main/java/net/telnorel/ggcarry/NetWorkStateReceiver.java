/*
 * Reacts to a connectivity broadcast. When ConnectivityManager lists no networks at all, it shows
 * a message dialog on the given context and clears the cache through AppUtils.deleteCache.
 * Cancelling the dialog opens LoginActivity and finishes the current screen.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

public class NetWorkStateReceiver extends BroadcastReceiver {

    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(final Context context, Intent intent) {

        // 得到當前網路狀態
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert manager != null;
        // Only an empty network list counts as offline; any listed network, connected or not,
        // skips the dialog.
        if(manager.getAllNetworks().length == 0) { //沒有網路
            //轉換至登入頁
            AlertDialog.Builder messageDialog = new AlertDialog.Builder(context, R.style.alertDialog);
            messageDialog.setTitle(context.getResources().getString(R.string.message_title));
            messageDialog.setMessage(context.getResources().getString(R.string.app_message_noNetwork));
            messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0)
                {
                    Intent intent = new Intent();
                    // The context has to be an Activity, because the dialog needs a window and the
                    // handler casts the context in order to finish the screen.
                    intent.setClass(context, LoginActivity.class);
                    context.startActivity(intent);
                    ((Activity)context).finish();

                }});
            messageDialog.create().show();
            //刪除快取
            AppUtils.deleteCache(context);
        }
    }

}
