/*
 * Holds an emoji entry made of an int event type, an icon reference kept as a string, and text
 * content. Each overloaded constructor fills only the fields it takes and leaves the rest at their
 * defaults.
 */
package com.belranor.ling.model;

public class EmojiModel {

	private int mEventType;
	private String mIconUri;
	private String mContent;
	
	public int getEventType() {
		return mEventType;
	}
	public void setEventType(int eventType) {
		this.mEventType = eventType;
	}
	public String getIconUri() {
		return mIconUri;
	}
	public void setIconUri(String iconUri) {
		this.mIconUri = iconUri;
	}
	/**
	 * Stores an int icon as its decimal text, so setIconUri(7) makes getIconUri return "7".
	 */
	public void setIconUri(int iconUri) {
		this.mIconUri = iconUri + "";
	}
	public String getContent() {
		return mContent;
	}
	public void setContent(String content) {
		this.mContent = content;
	}
	
	public EmojiModel(int eventType, String iconUri, String content) {
		this.mEventType = eventType;
		this.mIconUri = iconUri;
		this.mContent = content;
	}
	public EmojiModel(int eventType, String content) {
		this.mEventType = eventType;
		this.mContent = content;
	}
	public EmojiModel(String iconUri, String content) {
		this.mIconUri = iconUri;
		this.mContent = content;
	}
	public EmojiModel(String content) {
		this.mContent = content;
	}
	public EmojiModel() {}
}
