// Stand-in for the Twitter service, used by this project's tests and its start command (not the real service).
// A tiny JSON writer: no JSON library is at hand outside Android.
package twitterstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

final class Json {
	/** JSON text that goes into the output as it is. */
	static final class Raw {
		final String s;

		Raw(String s) {
			this.s = s;
		}

		@Override
		public String toString() {
			return s;
		}
	}

	private Json() {
	}

	static String q(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder b = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"':
					b.append("\\\"");
					break;
				case '\\':
					b.append("\\\\");
					break;
				case '\n':
					b.append("\\n");
					break;
				case '\r':
					b.append("\\r");
					break;
				case '\t':
					b.append("\\t");
					break;
				default:
					if (c < 0x20 || c == 0x2028 || c == 0x2029) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
			}
		}
		return b.append('"').toString();
	}

	static String val(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof Raw || v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		if (v instanceof Collection) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (Object o : (Collection<?>) v) {
				j.add(val(o));
			}
			return j.toString();
		}
		return q(v.toString());
	}

	/** An object from key, value, key, value...; a null key skips its pair (for optional members). */
	static Raw obj(Object... kv) {
		StringJoiner j = new StringJoiner(",", "{", "}");
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i] != null) {
				j.add(q((String) kv[i]) + ":" + val(kv[i + 1]));
			}
		}
		return new Raw(j.toString());
	}

	static Raw arr(Collection<?> c) {
		return new Raw(val(c));
	}

	static List<Object> list() {
		return new ArrayList<>();
	}

	static Raw errors(int code, String message) {
		return obj("errors", List.of(obj("message", message, "code", code)));
	}
}
