/*
 * Declares client calls that turn a JSON object into an ApiResult or a tag list, and the ApiResult
 * type that parses a response object.
 */
package com.umeng.message.common.api;

import java.util.List;

import org.json.JSONObject;

public interface ApiClient {
	
	final static String STATUS_OK = "ok";
	final static String STATUS_FAIL = "fail";
	
	ApiResult getResult(JSONObject obj, boolean holding) throws Exception;
	
	ApiResult sendResult(JSONObject obj, boolean holding, String... keys) throws Exception;
	
	ApiResult postResult(JSONObject obj, boolean holding, String... keys)throws Exception;
	
	List<String> getTags(JSONObject obj, boolean holding)throws Exception;
	
	ApiResult getResultFor(JSONObject obj, boolean holding, String... deviceTokens)throws Exception;

    public class ApiResult {
        public String status;
        public int remaining;
        public String errors;
        public String json;
        
        /**
         * Missing keys fall back: status to STATUS_FAIL, remaining to 0 and errors to empty. For
         * example, {"success":"ok","remain":3} gives status "ok", remaining 3 and errors "".
         */
        public ApiResult(JSONObject obj) {
            this.status = obj.optString("success", ApiClient.STATUS_FAIL);
            this.remaining = obj.optInt("remain", 0);
            this.errors = obj.optString("errors");
            this.json = obj.toString();
        }
        
        @Override
        public String toString() {
            // Returns the text captured at construction, so later edits to the source object don't
            // show here.
            return json;
        }
    }
}
