package com.jaltanor.appyou.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A changeable point in time; the wrapped Date may be null. SITE_DATE_TIME is the server's UTC
 * time, so it compares with the device clock. The other formats and getYear/getMonth/getDay use
 * the device's zone, so a birthdate keeps its day.
 */
public class DateTime {
	public enum FORMAT {
		DASH_DATE,       // yyyy-MM-dd
		SITE_DATE_TIME,  // yyyy-MM-dd HH:mm:ss in UTC
		MYSQL_DATE_TIME, // yyyy-MM-dd HH:mm:ss
		YEAR_ONLY,       // yyyy
		REV_SLASH_DATE,  // MM/dd/yyyy
		APP_DATE,        // the locale's medium date
		APP_DATE_TIME    // the locale's medium date and short time
	}
	
	private Date date;
	
	public DateTime() {
		date = new Date();
	}
	public DateTime(Date date) {
		this.date = date;
	}
	/**
	 * since1970 false counts from now, e.g. -631152000 is 20 years ago.
	 */
	public DateTime(long seconds, boolean since1970) {
		date = new Date(seconds * 1000 + (since1970 ? 0 : System.currentTimeMillis()));
	}
	/**
	 * A null or unparsable text gives defaultDate, which may be null.
	 */
	public DateTime(String text, FORMAT format, Date defaultDate) {
		date = defaultDate;
		if(text == null)return;
		try{
			date = formatter(format).parse(text);
		}catch(Exception e){
			// keeps defaultDate
		}
	}
	
	public Date getDate() {
		return date;
	}
	public void overwrite(Date date) {
		this.date = date;
	}
	
	public long secondsSince1970() {
		return date.getTime() / 1000;
	}
	public long millisecondsSince1970() {
		return date.getTime();
	}
	/**
	 * Negative for the past.
	 */
	public long secondsSinceNow() {
		return (date.getTime() - System.currentTimeMillis()) / 1000;
	}
	
	public int getYear() {
		return calendar().get(Calendar.YEAR);
	}
	/**
	 * 1 to 12.
	 */
	public int getMonth() {
		return calendar().get(Calendar.MONTH) + 1;
	}
	/**
	 * Day of the month.
	 */
	public int getDay() {
		return calendar().get(Calendar.DAY_OF_MONTH);
	}
	
	public String toString(FORMAT format) {
		return formatter(format).format(date);
	}
	
	/**
	 * Equal when both hold the same instant.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof DateTime))return false;
		Date other = ((DateTime)o).date;
		return date == null ? other == null : date.equals(other);
	}
	@Override
	public int hashCode() {
		return date == null ? 0 : date.hashCode();
	}
	
	private Calendar calendar() {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}
	/**
	 * A new formatter each time, since parsing also runs on background threads. The fixed
	 * patterns use Locale.US so their digits stay ASCII.
	 */
	private static DateFormat formatter(FORMAT format) {
		DateFormat f;
		switch(format) {
			case DASH_DATE: f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); break;
			case SITE_DATE_TIME:
				f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				break;
			case MYSQL_DATE_TIME: f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); break;
			case YEAR_ONLY: f = new SimpleDateFormat("yyyy", Locale.US); break;
			case REV_SLASH_DATE: f = new SimpleDateFormat("MM/dd/yyyy", Locale.US); break;
			case APP_DATE: f = DateFormat.getDateInstance(DateFormat.MEDIUM); break;
			default: f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT); break;
		}
		// Not lenient, so a day like 02/30 fails instead of rolling over.
		f.setLenient(false);
		return f;
	}
}
