/*
 * Mutable chat entry: sender, recipient, message text and a creation time, each with a plain
 * getter and setter.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 聊天记录
 */
public class ChatHistoryModel implements Serializable {

	private String from_user;
	private String to_user;
	private String content;
	/**
	 * create_time is an int, so converting it to milliseconds must be done in long arithmetic: an
	 * int product overflows once the value exceeds 2,147,483, since 2,147,483 × 1000 is just under
	 * the int maximum.
	 */
	private int create_time;

	public String getFrom_user() {
		return from_user;
	}

	public void setFrom_user(String from_user) {
		this.from_user = from_user;
	}

	public String getTo_user() {
		return to_user;
	}

	public void setTo_user(String to_user) {
		this.to_user = to_user;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCreate_time() {
		return create_time;
	}

	public void setCreate_time(int create_time) {
		this.create_time = create_time;
	}
}
