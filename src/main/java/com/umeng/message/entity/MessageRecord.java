package com.umeng.message.entity;

/**
 * @ClassName: MessageRecord
 * @Description: 消息记录 保存messageId
 * 
 */
public class MessageRecord {
	/**
	 * Pairs a message id with a timestamp; neither field is set by default.
	 */
	public String messageId;
	public long timestamp;
}
