/*
 * Parses JSON text character by character into Dict and this package's List, with the open
 * containers kept on the levels stack. Characters gather in token. quote records whether the value
 * was quoted (1 inside quotes, 2 after the closing quote), so "123" stays a string while bare
 * tokens go through parseType. parse returns the outermost container as soon as its closing
 * bracket is read, and null on any exception or if the input ends first.
 */
package com.jaltanor.appyou.utils;

public class JSON {
	String string;
	public JSON(String string) {
		this.string = string;
	}
	
	
	private List<Object> levels;
	private StringBuilder token;
	private String key;
	private int quote;
	/**
	 * All parse state is reset at the start, so the same instance can be parsed again.
	 */
	public Object parse() {
		try
		{
			levels = new List<>();
			token = new StringBuilder();
			key = "";
			quote = 0;
			
			for(int i = 0; i< string.length(); i++) {
				char ch = string.charAt(i);
				
				//Escaped
				if(levels.size() > 0) {
					if(ch == '\\') {
						ch = string.charAt(++i);
						switch(ch) {
							case '"': case '/': case '\\': token.append(ch); break;
							case 'b': token.append('\b'); break;
							case 'f': token.append('\f'); break;
							case 'n': token.append('\n'); break;
							case 'r': token.append('\r'); break;
							case 't': token.append('\t'); break;
							case 'u': {
								String chs = string.substring(i+1, i+5);
								token.append(uniChar(chs));
								i+=4;
							} break;
						}
						continue;
					}
					
					if(quote == 1) {
						if(ch == '"')quote = 2;
						else token.append(ch);
						continue;
					}
				}
				
				switch(ch) {
					case ' ': case '\t': case '\n': case '\r': continue;
					case '{':addGroupToGroup(new Dict());break;
					case '[':addGroupToGroup(new List<>());break;
					// Closing first flushes the pending value. At depth 1 the root is returned,
					// and any text after it is ignored.
					case '}':case ']':
						addTokenToGroup();
						if(levels.size() == 1)return levels.get(0);
						levels.remove(levels.size() - 1);
					break;
					// quote is reset so that the value after the key records its own quoting.
					case ':':key = token.toString();token.setLength(0);quote=0;break;
					case ',':addTokenToGroup();break;
					case '"':quote = 1;break;
					default:token.append(ch);break;
				}
			}
			return null;
		}catch(Exception e){
			return null;
		}
	}
	
	private void addTokenToGroup() {
		if(token.length() == 0) {
			quote = 0;
			return;
		}
		
		Object group = levels.get(levels.size() - 1);
		Object o;
		if(quote == 2) {
			o = token.toString();
		}
		else {
			o = parseType(token.toString());
		}
		
		token.setLength(0);
		quote = 0;
		
		if(group instanceof List) {
			((List)group).add(o);
		}
		else {
			((Dict)group).add(key, o);
			key = "";
		}
	}
	/**
	 * A nested container is attached to its parent before it is pushed, so the root is the only
	 * one with no parent.
	 */
	private void addGroupToGroup(Object o) {
		if(levels.size() > 0) {
			Object group = levels.get(levels.size() - 1);
			if(group instanceof List) {
				((List)group).add(o);
			}
			else {
				((Dict)group).add(key, o);
				key = "";
			}
		}
		
		levels.add(o);
	}
	
	private char uniChar(String s) {
		return (char) Integer.parseInt(s, 16);
	}
	
	/**
	 * "3.5" becomes Double 3.5 and "42" becomes Integer 42. "1e3" parses as a double but has no
	 * dot, so parseInt fails and the string is kept; ints beyond int range also stay strings.
	 */
	private Object parseType(String s) {
		switch(s) {
			case "true": return true;
			case "false": return false;
			case "null": return null;
		}
		try{
			double d = Double.parseDouble(s);
			if(s.contains("."))return d;
			return Integer.parseInt(s);
		}catch(Exception e){
			return s;
		}
	}
}
