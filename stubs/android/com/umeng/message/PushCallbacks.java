// Stand-in for the Umeng push library's callback types.
package com.umeng.message;

import org.json.JSONObject;

public class PushCallbacks {
    public interface ResultListener {
        void onResult(JSONObject result);
    }
}
