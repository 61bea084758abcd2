/*
 * Checks Dict's typed getters on objects built by the project's JSON parser from server-style
 * text. It covers string, number and boolean conversion, the defaults given for absent or
 * mismatched keys, list getters that return empty lists instead of null, and lookups that follow
 * the key order of the text.
 */
package com.jaltanor.appyou.utils;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Dict's getters on what the project's JSON parser makes of server answers.
 */
public class DictTest {
	private static Dict parse(String json) {
		return (Dict) new JSON(json).parse();
	}
	
	@Test
	public void scalarGettersConvertParsedValuesAndDefaultWhenAbsent() {
		Dict d = parse("{\"id\":153,\"age\":\"31\",\"intro\":\"\",\"gone\":null,\"purchaseTime\":1714587725000,"
				+ "\"lat\":52.5,\"lon\":\"13\",\"premium\":true,\"confirmed\":\"1\",\"picture\":{\"url\":\"u\"}}");
		assertEquals("153", d.getString("id"));
		// An empty string counts as absent, like JSON null and a missing key.
		assertNull(d.getString("intro"));
		assertNull(d.getString("gone"));
		assertNull(d.getString("missing"));
		assertEquals(31, d.getInt("age"));
		assertEquals(0, d.getInt("missing"));
		// A nested object read as an int gives the 0 default rather than failing.
		assertEquals(0, d.getInt("picture"));
		assertEquals(1714587725000L, d.getLong("purchaseTime"));
		assertEquals(52.5, d.getDouble("lat"), 0);
		assertEquals(13.0, d.getDouble("lon"), 0);
		assertTrue(d.getBoolean("premium"));
		// The string "1" is read as true.
		assertTrue(d.getBoolean("confirmed"));
		assertFalse(d.getBoolean("missing"));
		assertEquals("u", d.getDict("picture").getString("url"));
		// A scalar read as a Dict gives null.
		assertNull(d.getDict("id"));
		assertNull(d.getDict("missing"));
	}
	
	@Test
	public void listGettersAreNeverNullAndConvertItems() {
		Dict d = parse("{\"characteristics\":[11,\"12\",\"x\"],\"device_tokens_android\":\"a,b\","
				+ "\"content\":[\"Vienna\",7],\"pictures\":[{\"id\":1}],\"data\":[]}");
		// Items are converted one by one: the string 12 becomes an int, and x, which is not a
		// number, is dropped.
		assertEquals(Arrays.asList(11, 12), d.getListOfInt("characteristics"));
		// A comma-separated string is split into a list.
		assertEquals(Arrays.asList("a", "b"), d.getListOfString("device_tokens_android"));
		// Number items become strings.
		assertEquals(Arrays.asList("Vienna", "7"), d.getListOfString("content"));
		assertEquals(1, d.getListOfDicts("pictures").getFirst().getInt("id"));
		assertTrue(d.getListOfInt("missing").isEmpty());
		assertTrue(d.getListOfString("missing").isEmpty());
		assertTrue(d.getListOfDicts("missing").isEmpty());
		assertTrue(d.getList("missing").isEmpty());
	}
	
	@Test
	public void keepsServerOrderForLookups() {
		Dict values = parse("{\"Zebra\":13,\"Blond\":11,\"Moss\":12}");
		// keySet follows the order in the text, not a sorted or hashed order.
		assertEquals(Arrays.asList("Zebra", "Blond", "Moss"), new List<>(values.keySet()));
		assertEquals(Arrays.asList(13, 11, 12), values.valuesToList());
		// Keys come back in the dict's order, not the argument's: values 12 and 13 give Zebra then
		// Moss, and 99 matches nothing.
		assertEquals(Arrays.asList("Zebra", "Moss"), values.getKeysForValues(Arrays.asList(12, 13, 99)));
		assertTrue(values.getKeysForValues(Arrays.asList(99)).isEmpty());
		// Values come in the order of the keys asked for, and the absent key All is skipped.
		assertEquals(Arrays.<Object>asList(12, 13), values.getValuesForKeys(Arrays.asList("Moss", "All", "Zebra")));
		assertEquals("Blond", values.getKeyForValue(11));
		assertNull(values.getKeyForValue("All"));
	}
}
