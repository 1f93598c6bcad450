package com.umeng.message.entity;

import java.io.Serializable;

/**
 * Class to store messages information
 */
public class StoredMessage implements Serializable {
	
	/**
	 * Message's name or id
	 */
	public String name;


	/**
	 * Message's timestamp
	 */
	public long timestamp;
	
	/**
	 * Enabled flag
	 */
	public boolean enabled;
}
