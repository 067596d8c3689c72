/*
 * Mutable history row made of a type string, an integer history_id, content text and an int
 * creation time, every field with a plain getter and setter.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 本地历史记录 app_history表
 */
public class DbHistory implements Serializable {

	private String type;
	private int history_id;
	private String content;
	/**
	 * Same int width as ChatHistoryModel.create_time, so the same long widening applies before any
	 * multiplication by 1000.
	 */
	private int create_time;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getHistory_id() {
		return history_id;
	}

	public void setHistory_id(int history_id) {
		this.history_id = history_id;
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
