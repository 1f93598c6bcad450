/*
 * Abstract IntentService base class: each delivered Intent is passed to the subclass's onMessage,
 * then its "body" extra is logged at debug level.
 */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.umeng.message.common.Logger;

/**
 * @ClassName: MessageService
 * @Description: 提供给开发者继承的 ,根据不同的消息回调 handler来处理相应的业务逻辑
 * 
 */
public abstract class MessageService extends IntentService {

	public MessageService() {
		super("UmengMessageService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onMessage runs before the log line, so an exception from it skips the logging.
		onMessage(this, intent);
		String body = intent.getStringExtra("body");
		String TAG = MessageService.class.getSimpleName();
		Logger.debug(TAG, "message:" + body);
	}

	/**
	 * 处理消息
	 */
	public abstract void onMessage(Context context, Intent intent);

}
