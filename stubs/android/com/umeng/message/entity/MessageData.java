// Stand-in for the Umeng push library's message payload held by a MessageItem.
package com.umeng.message.entity;

public class MessageData {
}
