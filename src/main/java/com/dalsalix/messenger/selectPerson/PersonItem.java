/*
 * One list row: a conversation jid and the flag copied from isGroup().
 */
package com.dalsalix.messenger.selectPerson;

public class PersonItem {

	/**
	 * 会话jid
	 */
	public String jid;

	/**
	 * 是否为群聊
	 */
	Boolean name;
}
