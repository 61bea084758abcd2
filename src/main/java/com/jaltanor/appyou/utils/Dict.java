package com.jaltanor.appyou.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map of JSON objects, with getters that convert the parser's value types and
 * fall back to null, 0 or false when a key is absent. List getters never return null.
 */
public class Dict extends LinkedHashMap<String, Object> {
	/**
	 * Free slot for the owner, e.g. the "multiple" flag of a characteristics group.
	 */
	public Object extra;
	
	public Dict() {
		super();
	}
	
	public Dict add(String key, Object value) {
		put(key, value);
		return this;
	}
	
	public String getString(String key) {
		Object o = get(key);
		if(o == null)return null;
		return String.valueOf(o);
	}
	public int getInt(String key) {
		Object o = get(key);
		if(o instanceof Number)return ((Number)o).intValue();
		try{
			return Integer.parseInt(((String)o).trim());
		}catch(Exception e){
			return 0;
		}
	}
	public long getLong(String key) {
		Object o = get(key);
		if(o instanceof Number)return ((Number)o).longValue();
		try{
			return Long.parseLong(((String)o).trim());
		}catch(Exception e){
			return 0;
		}
	}
	public double getDouble(String key) {
		Object o = get(key);
		if(o instanceof Number)return ((Number)o).doubleValue();
		try{
			return Double.parseDouble(((String)o).trim());
		}catch(Exception e){
			return 0;
		}
	}
	/**
	 * True for true, a non-zero number, "true" and "1".
	 */
	public boolean getBoolean(String key) {
		Object o = get(key);
		if(o instanceof Boolean)return (Boolean)o;
		if(o instanceof Number)return ((Number)o).intValue() != 0;
		return "true".equals(o) || "1".equals(o);
	}
	public Dict getDict(String key) {
		Object o = get(key);
		return o instanceof Dict ? (Dict)o : null;
	}
	
	public List<Object> getList(String key) {
		Object o = get(key);
		return o instanceof List ? (List<Object>)o : new List<>();
	}
	public List<Dict> getListOfDicts(String key) {
		List<Dict> list = new List<>();
		for(Object o : getList(key)) {
			if(o instanceof Dict)list.add((Dict)o);
		}
		return list;
	}
	/**
	 * A comma-separated String, as SiteIT sends these lists, is split too.
	 */
	public List<String> getListOfString(String key) {
		List<String> list = new List<>();
		for(Object o : itemsOf(key)) {
			if(o != null)list.add(String.valueOf(o));
		}
		return list;
	}
	public List<Integer> getListOfInt(String key) {
		List<Integer> list = new List<>();
		for(Object o : itemsOf(key)) {
			try{
				list.add(o instanceof Number ? ((Number)o).intValue() : Integer.parseInt(((String)o).trim()));
			}catch(Exception e){
				// An item that is no number is left out.
			}
		}
		return list;
	}
	
	/**
	 * The keys, in map order, whose value is among values.
	 */
	public List<String> getKeysForValues(Collection<?> values) {
		List<String> keys = new List<>();
		for(Map.Entry<String, Object> e : entrySet()) {
			if(values.contains(e.getValue()))keys.add(e.getKey());
		}
		return keys;
	}
	/**
	 * The values of the given keys in their order; absent keys are skipped.
	 */
	public List<Object> getValuesForKeys(Collection<String> keys) {
		List<Object> values = new List<>();
		for(String key : keys) {
			if(containsKey(key))values.add(get(key));
		}
		return values;
	}
	/**
	 * The first key whose value equals value, or null.
	 */
	public String getKeyForValue(Object value) {
		for(Map.Entry<String, Object> e : entrySet()) {
			if(value != null && value.equals(e.getValue()))return e.getKey();
		}
		return null;
	}
	public List<Object> valuesToList() {
		return new List<>(values());
	}
	
	private List<Object> itemsOf(String key) {
		Object o = get(key);
		if(!(o instanceof String))return getList(key);
		List<Object> items = new List<>();
		for(String s : ((String)o).split(",")) {
			if(s.length() > 0)items.add(s);
		}
		return items;
	}
}
