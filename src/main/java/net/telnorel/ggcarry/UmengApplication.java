/*
 * Runs once when the process starts. It stores itself in GlobalContext.appContext, gets the
 * GoogleAnalytics instance, configures UMConfigure with one of two key sets chosen by build
 * flavor, and registers for push notifications. getTracker relies on onCreate having set analytics
 * before it is called.
 */
package net.telnorel.ggcarry;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import shared.core.global.GlobalContext;

public class UmengApplication extends Application {

    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalContext.appContext = this;

        analytics = GoogleAnalytics.getInstance(this);

        // Every flavor other than "dev" and "staging" uses the first key set with logging off;
        // those two use the second key set with logging on.
        if (!"dev".equals(BuildConfig.FLAVOR) && !"staging".equals(BuildConfig.FLAVOR)) {
            UMConfigure.init(this, "UMENG_APP_KEY_PLACEHOLDER_1", "GGCarry", 1, "UMENG_MESSAGE_SECRET_PLACEHOLDER_1");
            UMConfigure.setLogEnabled(false);
        } else {
            UMConfigure.init(this, "UMENG_APP_KEY_PLACEHOLDER_2", "GGCarry", 1, "UMENG_MESSAGE_SECRET_PLACEHOLDER_2");
            UMConfigure.setLogEnabled(true);
        }

        initUmengPush();

    }

    /**
     * Synchronized, so concurrent first calls still create one Tracker; later calls return that
     * same Tracker.
     */
    synchronized public Tracker getTracker() {
        if (null == tracker) {
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    private void initUmengPush() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setNotificationPlaySound(1);
        mPushAgent.setNotificationPlayLights(1);
        mPushAgent.setNotificationPlayVibrate(1);
        // Push notifications are delivered to UmengNotificationService.
        mPushAgent.setPushIntentServiceClass(UmengNotificationService.class);
        mPushAgent.setDisplayNotificationNumber(10);

        // Both callbacks are empty, so a failed registration is not reported anywhere.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onFailure(String s, String s1) {
            }

            @Override
            public void onSuccess(String s) {
            }
        });
    }
}
