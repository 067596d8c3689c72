/*
 * Read-only notice of name, content and a long time; with no setters, values arrive only through
 * deserialization or reflection.
 */
package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 消息通知
 */
public class NewsModel implements Serializable {

	private String name;
	private String content;
	private long time;

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}
}
