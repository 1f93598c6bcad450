/*
 * Declares the callback contract for the API layer. It has three ways to send a request (single,
 * batch, async), each taking a URL, an action, JSON parameters and a ResultListener. It also has
 * hooks for handling results, responses and errors, and for recording an event with a method name,
 * code and time.
 */
package com.umeng.message.common.api;

import com.umeng.message.PushCallbacks;

import org.json.JSONObject;

public interface ApiCallback {

	void handleCallback(JSONObject data, boolean holding) throws Exception;
	
	void handleResult(JSONObject obj, boolean holding) throws Exception;

	void recordEvent(JSONObject resultObject, String methodName, int code, long time, boolean holding) throws Exception;

	void sendRequest(String url, String action, JSONObject params, PushCallbacks.ResultListener callback, boolean holding) throws Exception; 
	
	void sendBatch(String url, String action, JSONObject params, PushCallbacks.ResultListener callback,boolean holding) throws Exception;
	
	void sendAsync(String url, String action, JSONObject params, PushCallbacks.ResultListener callback, boolean holding) throws Exception;

	public void onResponse(JSONObject params);

    void handleResponse(JSONObject data, boolean holding) throws Exception;

	void handleError(JSONObject data) throws Exception;
	
}
