// Stand-in for the Umeng push library's PushAgent. Push needs Umeng's servers and native
// libraries, which cannot be had here: it answers as a device with no push service would.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.tag.TagManager;

public class PushAgent {
    private static PushAgent instance;
    private final TagManager tagManager = new TagManager();
    private Class<?> pushIntentServiceClass;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setNotificationPlaySound(int mode) {
    }

    public void setNotificationPlayLights(int mode) {
    }

    public void setNotificationPlayVibrate(int mode) {
    }

    public void setDisplayNotificationNumber(int number) {
    }

    public void setPushIntentServiceClass(Class<?> serviceClass) {
        pushIntentServiceClass = serviceClass;
    }

    public Class<?> getPushIntentServiceClass() {
        return pushIntentServiceClass;
    }

    /** No push service: registration fails and no device token is given. */
    public void register(IUmengRegisterCallback callback) {
        // Always fails in this stub; the real agent registers with Umeng's servers and reports the
        // device token through onSuccess.
        callback.onFailure("-1", "push service not available");
    }

    public void onAppStart() {
    }

    public String getRegistrationId() {
        return "";
    }

    public TagManager getTagManager() {
        return tagManager;
    }
}
