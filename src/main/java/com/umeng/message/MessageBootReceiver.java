/*
 * Runs after the device finishes booting and, on a background thread, writes missing records for
 * stored notification messages. onReceive checks the broadcast action, keeps the Context in a
 * field and starts bootTask, which reads that field. The field is set before the thread starts, so
 * the task sees it. bootTask adds action records for pending messages and log records for
 * scheduled messages.
 */
package com.umeng.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.message.common.Logger;
import com.umeng.message.proguard.MessageStore;

/**
 * @ClassName: MessageBootReceiver
 * @Description: 监听手机重启事件，重启后补记未处理的通知消息状态
 *
 */
public class MessageBootReceiver extends BroadcastReceiver {
	private final static String TAG = MessageBootReceiver.class.getName();
	private static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
	private Context context ;

	@Override
	public void onReceive(final Context context, Intent intent) {
		try
		{
			Logger.info(TAG, "Boot this system , UmengMessageBootReceiver onReceive()");
			String action = intent.getAction();
			// A broadcast with a null or empty action is ignored.
			if (action == null || action.equals("")) {
				return;
			}
			Logger.info(TAG, "action=" + intent.getAction());
			if (TextUtils.equals(intent.getAction(), BOOT_ACTION)) {
				this.context = context;
				// Store work runs off the receiver's thread; any exception in onReceive is only
				// logged.
				new Thread(bootTask).start();
			}
		}catch (Exception e){
			Logger.info(TAG, e.toString());
		}
	}

	Runnable bootTask = new Runnable() {
		@Override
		public void run() {
			try{
				// A message whose msgType is null throws here, and the catch below then ends all
				// remaining work, including the scheduled-message loop.
				for(MessageStore.PendingMessage message : MessageStore.getInstance(context).getPendingMessages()){
					if(MessageStore.getInstance(context).getActionRecord(message.msgId)==null&&message.msgType.equals("notification")){
						MessageStore.getInstance(context).addActionRecord(message.msgId, 2, System.currentTimeMillis());
					}
				}
				for(MessageStore.ScheduledMessage message : MessageStore.getInstance(context).getScheduledMessages()){
					if(MessageStore.getInstance(context).getLogRecord(message.msgId)==null&&message.msgType.equals("notification")){
						MessageStore.getInstance(context).addLogRecord(message.msgId,message.extra,"9",System.currentTimeMillis());
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				Logger.info(TAG,e.toString());
			}
		}
	};
}
