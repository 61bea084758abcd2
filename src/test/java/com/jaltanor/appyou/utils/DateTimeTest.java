/*
 * Tests DateTime parsing and formatting with the default zone set to Tokyo and the locale to
 * Egyptian Arabic. Both defaults are saved before each test and restored after it, so other tests
 * keep the JVM's own. The tests cover each FORMAT, partial or impossible input, equality, and the
 * relative and absolute second constructors.
 */
package com.jaltanor.appyou.utils;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.jaltanor.appyou.utils.DateTime.FORMAT;

/**
 * Runs in a zone far from UTC and in a locale with other digits, as a device may.
 */
public class DateTimeTest {
	private TimeZone zone;
	private Locale locale;
	
	@Before
	public void setUp() {
		zone = TimeZone.getDefault();
		locale = Locale.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		Locale.setDefault(new Locale("ar", "EG"));
	}
	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}
	
	@Test
	public void serverTextsParseAndWriteInEachFormat() {
		// The date picker gives local midnight of the picked day.
		Calendar picked = Calendar.getInstance();
		// clear() drops the current time, so the calendar holds midnight of the set day in the
		// default zone.
		picked.clear();
		picked.set(1990, Calendar.MAY, 1);
		DateTime birth = new DateTime("1990-05-01", FORMAT.DASH_DATE, null);
		assertEquals(new DateTime(picked.getTime()), birth);
		assertEquals("1990-05-01", birth.toString(FORMAT.DASH_DATE));
		assertEquals("1990", birth.toString(FORMAT.YEAR_ONLY));
		assertEquals(1, birth.getDay());
		
		DateTime msg = new DateTime("2024-05-01 18:22:05", FORMAT.SITE_DATE_TIME, null);
		// The site text is read as UTC: the expected seconds are 18:22:05 past that day's UTC
		// midnight, not Tokyo's.
		assertEquals(1714587725L, msg.secondsSince1970());
		
		DateTime stats = new DateTime("2024-05-01 18:22:05", FORMAT.MYSQL_DATE_TIME, null);
		assertEquals("2024-05-01 18:22:05", stats.toString(FORMAT.MYSQL_DATE_TIME));
		
		DateTime fb = new DateTime("05/01/1990", FORMAT.REV_SLASH_DATE, null);
		assertEquals("1990-05-01", fb.toString(FORMAT.DASH_DATE));
	}
	
	@Test
	public void missingOrPartialTextGivesTheDefault() {
		// A date without a year and the 30th of February both give the null default instead of a
		// rolled-over date.
		assertNull(new DateTime("05/01", FORMAT.REV_SLASH_DATE, null).getDate());
		assertNull(new DateTime("1990-02-30", FORMAT.DASH_DATE, null).getDate());
		// Null text gives back the default Date passed in.
		assertEquals(new Date(0), new DateTime(null, FORMAT.SITE_DATE_TIME, new Date(0)).getDate());
	}
	
	@Test
	public void pastIsNegativeAndEqualityIsByInstant() {
		// With false the seconds count from now, so 20 years back reads again as about -631152000,
		// allowing one second for the clock to tick; with true they count from 1970.
		long ago = new DateTime(-631152000L, false).secondsSinceNow();
		assertTrue(ago <= -631152000L + 1 && ago >= -631152000L - 1);
		assertTrue(new DateTime(0L, true).secondsSinceNow() < 0);
		// Equality compares the instant: 5000 ms equals 5 absolute seconds, and 6 seconds does
		// not.
		assertEquals(new DateTime(new Date(5000)), new DateTime(5L, true));
		assertNotEquals(new DateTime(new Date(5000)), new DateTime(6L, true));
	}
}
