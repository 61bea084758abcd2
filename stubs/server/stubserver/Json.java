// Server replacement: a small JSON reader (for the seed) and writer (in the form utils/JSON reads).
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads objects as insertion-ordered maps, arrays as lists, numbers as Integer (Long past int range)
 * or Double. Writes ASCII-only text, doubles always with a dot and never in exponent form.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object o = j.value();
		j.ws();
		if (j.i < text.length()) throw j.error("trailing text");
		return o;
	}

	private RuntimeException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + i);
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private char next() {
		ws();
		if (i >= s.length()) throw error("unexpected end");
		return s.charAt(i);
	}

	private void expect(char c) {
		if (next() != c) throw error("expected " + c);
		i++;
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			i++;
			Map<String, Object> map = new LinkedHashMap<>();
			if (next() == '}') { i++; return map; }
			do {
				String key = string();
				expect(':');
				map.put(key, value());
			} while (comma());
			expect('}');
			return map;
		}
		if (c == '[') {
			i++;
			List<Object> list = new ArrayList<>();
			if (next() == ']') { i++; return list; }
			do list.add(value()); while (comma());
			expect(']');
			return list;
		}
		if (c == '"') return string();
		for (String word : new String[] {"true", "false", "null"}) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String num = s.substring(start, i);
		if (num.isEmpty()) throw error("unexpected " + c);
		if (num.contains(".") || num.contains("e") || num.contains("E")) return Double.valueOf(num);
		long l = Long.parseLong(num);
		return l == (int) l ? (Object) (int) l : (Object) l;
	}

	private boolean comma() {
		if (next() == ',') { i++; return true; }
		return false;
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (i >= s.length()) throw error("open string");
			char c = s.charAt(i++);
			if (c == '"') return sb.toString();
			if (c != '\\') { sb.append(c); continue; }
			char e = s.charAt(i++);
			switch (e) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: sb.append(e);
			}
		}
	}

	static String write(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				quote(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object item : (Iterable<?>) o) {
				if (!first) sb.append(',');
				first = false;
				write(sb, item);
			}
			sb.append(']');
		} else if (o instanceof Double || o instanceof Float) {
			String plain = BigDecimal.valueOf(((Number) o).doubleValue()).toPlainString();
			sb.append(plain.contains(".") ? plain : plain + ".0");
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			quote(sb, o.toString());
		}
	}

	private static void quote(StringBuilder sb, String text) {
		sb.append('"');
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		sb.append('"');
	}
}
