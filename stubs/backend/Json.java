// Part of the stub backend (replacement of the app's server): a small JSON reader and writer,
// since plain Java 17 has none. Objects become LinkedHashMap, arrays ArrayList, numbers Long or
// Double.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json {

	private final String s;
	private int i = 0;

	private Json(String s) {
		this.s = s;
	}

	public static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.space();
		if (j.i != j.s.length())
			throw new IllegalArgumentException("trailing text at " + j.i);
		return v;
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private char next() {
		if (i >= s.length())
			throw new IllegalArgumentException("unexpected end");
		return s.charAt(i++);
	}

	private void expect(char c) {
		space();
		if (next() != c)
			throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
	}

	private Object value() {
		space();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			space();
			if (s.charAt(i) == '}') {
				i++;
				return m;
			}
			do {
				space();
				String k = string();
				expect(':');
				m.put(k, value());
				space();
			} while (next() == ',');
			if (s.charAt(i - 1) != '}')
				throw new IllegalArgumentException("expected } at " + (i - 1));
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			space();
			if (s.charAt(i) == ']') {
				i++;
				return l;
			}
			do {
				l.add(value());
				space();
			} while (next() == ',');
			if (s.charAt(i - 1) != ']')
				throw new IllegalArgumentException("expected ] at " + (i - 1));
			return l;
		}
		if (c == '"')
			return string();
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String n = s.substring(start, i);
		if (n.isEmpty())
			throw new IllegalArgumentException("unexpected " + c + " at " + start);
		if (n.matches("-?[0-9]+"))
			return Long.valueOf(n);
		return Double.valueOf(n);
	}

	private String string() {
		if (next() != '"')
			throw new IllegalArgumentException("expected string at " + (i - 1));
		StringBuilder sb = new StringBuilder();
		char c;
		while ((c = next()) != '"') {
			if (c == '\\') {
				c = next();
				switch (c) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: sb.append(c);
				}
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	public static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(v, sb);
		return sb.toString();
	}

	private static void write(Object v, StringBuilder sb) {
		if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				write(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (v instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Iterable<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				write(o, sb);
			}
			sb.append(']');
		} else if (v instanceof String) {
			sb.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c == '\n')
					sb.append("\\n");
				else if (c == '\r')
					sb.append("\\r");
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		} else
			sb.append(v);
	}
}
