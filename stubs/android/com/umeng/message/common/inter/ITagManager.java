// Stand-in for the Umeng push library's tag result type.
package com.umeng.message.common.inter;

public interface ITagManager {
    class Result {
        public final String status;

        public Result(String status) {
            this.status = status;
        }
    }
}
