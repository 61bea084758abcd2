/*
 * Holds one chat message: its text, timestamp, whether the local user sent it, and an optional
 * image. Equality and hash use only text, sender flag and date, so entries that differ only in
 * image compare equal.
 */
package com.jaltanor.appyou.data;

import com.jaltanor.appyou.utils.DateTime;

import java.util.Arrays;

public class ChatEntry {

	private String text;
	private DateTime date;
	private boolean mine;
	private Img image;

	public String getText() {
		return text;
	}


	public DateTime getDate() {
		return date;
	}


	public boolean isMine() {
		return mine;
	}


	public Img getImage() {
		return image;
	}


	public ChatEntry(String text, DateTime date, boolean mine, Img image) {
		this.text = text;
		this.date = date;
		this.mine = mine;
		this.image = image;
	}


	@Override
	public boolean equals( Object entry)
	{
		if( entry instanceof ChatEntry == false) return false;
		ChatEntry other = (ChatEntry) entry;
		// Needs non-null text and date on the other entry.
		return other.text.equals( this.text) && other.mine == this.mine && other.date.equals(date) ;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode( new Object[] { text, mine, date});
	}
}
