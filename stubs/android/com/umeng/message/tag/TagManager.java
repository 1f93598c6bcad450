// Stand-in for the Umeng push library's tag manager: with no push service no tag can be set,
// so each call answers unsuccessful.
package com.umeng.message.tag;

import com.umeng.message.common.inter.ITagManager;

public class TagManager {
    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }

    /**
     * Both calls ignore the tags and answer before returning, unlike the Umeng library, which
     * answers only after its server replies.
     */
    public void addTags(TCallBack callback, String... tags) {
        callback.onMessage(false, new ITagManager.Result("fail"));
    }

    public void deleteTags(TCallBack callback, String... tags) {
        callback.onMessage(false, new ITagManager.Result("fail"));
    }
}
