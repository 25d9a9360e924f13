// Stand-in for the Twitter service, used by this project's tests and its start command (not the real service).
// OAuth 1.0a pieces: percent coding, the Authorization header, HMAC-SHA1 signatures, token strings.
package twitterstub;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class OAuth {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private OAuth() {
	}

	/** RFC 3986 percent encoding, as OAuth wants it. */
	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** "a=b&c=d" into decoded pairs. */
	static List<String[]> form(String s) {
		List<String[]> out = new ArrayList<>();
		if (s == null) {
			return out;
		}
		for (String part : s.split("&")) {
			if (part.isEmpty()) {
				continue;
			}
			int eq = part.indexOf('=');
			out.add(eq < 0 ? new String[] {dec(part), ""} : new String[] {dec(part.substring(0, eq)), dec(part.substring(eq + 1))});
		}
		return out;
	}

	/** The decoded parameters of an "OAuth k="v", ..." header; null when there is none. */
	static Map<String, String> header(String h) {
		if (h == null || !h.regionMatches(true, 0, "OAuth ", 0, 6)) {
			return null;
		}
		Map<String, String> m = new HashMap<>();
		for (String part : h.substring(6).split(",")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String v = part.substring(eq + 1).trim();
			if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
				v = v.substring(1, v.length() - 1);
			}
			m.put(dec(part.substring(0, eq).trim()), dec(v));
		}
		return m;
	}

	/** The HMAC-SHA1 signature of a request: params are the query/form pairs plus the oauth_* ones (not the signature). */
	static String sign(String method, String url, List<String[]> params, String consumerSecret, String tokenSecret) {
		List<String[]> sorted = new ArrayList<>();
		for (String[] p : params) {
			sorted.add(new String[] {enc(p[0]), enc(p[1])});
		}
		sorted.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		StringJoiner pairs = new StringJoiner("&");
		for (String[] p : sorted) {
			pairs.add(p[0] + "=" + p[1]);
		}
		String base = method.toUpperCase() + "&" + enc(url) + "&" + enc(pairs.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String token(int length) {
		StringBuilder b = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			b.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return b.toString();
	}
}
