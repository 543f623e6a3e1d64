package com.cydanix.android.sql;

/**
 * 本地记录的一张卡片（发出或收到）
 */
public class Card {
	public enum Type { SEND, RECEIVE }

	private String id;
	private String name;
	private long timestamp;

	public Card(String id, String name, long timestamp) {
		this.id = id;
		this.name = name;
		this.timestamp = timestamp;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** 秒 */
	public long getTimestamp() {
		return timestamp;
	}
}
