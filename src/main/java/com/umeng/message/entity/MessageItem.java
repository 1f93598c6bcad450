/*
 * Pairs an int id with MessageData; equality compares only the id, so the data is ignored.
 */
package com.umeng.message.entity;

public class MessageItem {

	public int id;
	public MessageData item;

	public MessageItem(int id,MessageData item){
		this.id=id;
		this.item=item;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass())
			return false;
		return this.id == ((MessageItem) o).id;
	}
}
