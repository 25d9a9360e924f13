// Stand-in for the Twitter service, used by this project's tests and its start command (not the real service).
// A small HTTP server on 127.0.0.1 that answers what twitter4j 3.0.6 asks (REST 1.1, OAuth 1.0a, the user stream),
// keeping everything in memory. Start: java -cp <test classes> twitterstub.TwitterServer [port] [key:secret ...]
package twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import twitterstub.Model.Lst;
import twitterstub.Model.Media;
import twitterstub.Model.Status;
import twitterstub.Model.User;

public final class TwitterServer {
	static final String JSON = "application/json;charset=UTF-8";

	/** An answer with Twitter's errors JSON. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int http;
		final int code;

		Fail(int http, int code, String message) {
			super(message, null, false, false);
			this.http = http;
			this.code = code;
		}
	}

	/** One request: parameters from the query, a form body or a multipart body. */
	static final class Req {
		String method;
		String path;
		String consumer;
		final Map<String, String> p = new HashMap<>();
		/** The pairs an OAuth signature covers (query and form, not multipart). */
		final List<String[]> signed = new ArrayList<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> fileTypes = new HashMap<>();
		Map<String, String> oauth;
		HttpExchange ex;

		void add(String k, String v, boolean sign) {
			p.putIfAbsent(k, v);
			if (sign) {
				signed.add(new String[] {k, v});
			}
		}
	}

	private static final class ReqTok {
		final String consumer;
		final String token = OAuth.token(32);
		final String secret = OAuth.token(40);
		final String callback;
		String verifier;
		long userId;

		ReqTok(String consumer, String callback) {
			this.consumer = consumer;
			this.callback = callback;
		}
	}

	private static final class AccTok {
		final String consumer;
		final String secret;
		final long userId;

		AccTok(String consumer, String secret, long userId) {
			this.consumer = consumer;
			this.secret = secret;
			this.userId = userId;
		}
	}

	/** One user stream connection. */
	private static final class Conn {
		final long userId;
		final LinkedBlockingQueue<String> q = new LinkedBlockingQueue<>();
		volatile boolean closed;

		Conn(long userId) {
			this.userId = userId;
		}
	}

	final Map<String, String> apps = new HashMap<>();
	final Map<String, String> appNames = new HashMap<>();
	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<String, User> byName = new HashMap<>();
	final TreeMap<Long, Status> statuses = new TreeMap<>();
	final Map<Long, Media> media = new HashMap<>();
	final Map<Integer, Lst> lists = new LinkedHashMap<>();
	long nextUserId = 1000000001L;
	long nextStatusId = 360000000000000001L;
	int nextListId = 1001;
	long keepAliveMillis = 5000;
	private final Map<String, ReqTok> requestTokens = new HashMap<>();
	private final Map<String, AccTok> accessTokens = new HashMap<>();
	private final Map<String, String> granted = new HashMap<>();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private final Rest rest = new Rest(this);
	private final HttpServer http;
	private final ExecutorService pool;
	private volatile boolean stopped;

	private TwitterServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "twitterstub");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	public static TwitterServer start(int port) throws IOException {
		TwitterServer s = new TwitterServer(port);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		stopped = true;
		for (Conn c : conns) {
			c.closed = true;
			c.q.offer("");
		}
		http.stop(0);
		pool.shutdownNow();
	}

	public synchronized void addApp(String consumerKey, String consumerSecret) {
		addApp(consumerKey, consumerSecret, consumerKey);
	}

	/** A registered app whose statuses show {@code name} as their source. */
	public synchronized void addApp(String consumerKey, String consumerSecret, String name) {
		apps.put(consumerKey, consumerSecret);
		appNames.put(consumerKey, name);
	}

	/** The twitter4j settings (system property names) that lead it here over plain http. */
	public Map<String, String> twitter4jProperties() {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("twitter4j.restBaseURL", url() + "/1.1/");
		m.put("twitter4j.oauth.requestTokenURL", url() + "/oauth/request_token");
		m.put("twitter4j.oauth.authorizationURL", url() + "/oauth/authorize");
		m.put("twitter4j.oauth.authenticationURL", url() + "/oauth/authenticate");
		m.put("twitter4j.oauth.accessTokenURL", url() + "/oauth/access_token");
		// Nothing answers these oauth2 paths, because /oauth2/ does not start with /oauth/, so
		// handle gives them a 404. Twitter issues and invalidates application-only bearer tokens
		// at these endpoints.
		m.put("twitter4j.oauth2.tokenURL", url() + "/oauth2/token");
		m.put("twitter4j.oauth2.invalidateTokenURL", url() + "/oauth2/invalidate_token");
		// Only paths ending in /user.json are streamed. Other streams under this base, such as
		// statuses/filter or sample, fall through to the 404 branch of handle, unlike Twitter.
		m.put("twitter4j.streamBaseURL", url() + "/stream/1.1/");
		m.put("twitter4j.userStreamBaseURL", url() + "/stream/1.1/");
		m.put("twitter4j.siteStreamBaseURL", url() + "/stream/1.1/");
		m.put("twitter4j.http.useSSL", "false");
		return m;
	}

	public void pointTwitter4j() {
		for (Map.Entry<String, String> e : twitter4jProperties().entrySet()) {
			System.setProperty(e.getKey(), e.getValue());
		}
	}

	/** Request token, authorization and access token in one go; the user is made when new. {token, secret, user id}. */
	public synchronized String[] signIn(String consumerKey, String screenName) {
		if (!apps.containsKey(consumerKey)) {
			throw new IllegalArgumentException("unknown consumer key " + consumerKey);
		}
		return grant(consumerKey, user(screenName));
	}

	/** A public list of the owner's with these members; its id. */
	public synchronized long createList(String ownerScreenName, String name, String... memberScreenNames) {
		Lst l = new Lst(nextListId++, name, user(ownerScreenName));
		for (String m : memberScreenNames) {
			l.members.add(user(m).id);
		}
		lists.put(l.id, l);
		return l.id;
	}

	/** Locks or unlocks a user's tweets (the user is made when new). */
	public synchronized void setProtected(String screenName, boolean locked) {
		user(screenName).prot = locked;
	}

	public static void main(String[] args) throws Exception {
		TwitterServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split(":", 3);
			s.addApp(kv[0], kv.length > 1 ? kv[1] : "", kv.length > 2 ? kv[2] : kv[0]);
		}
		System.out.println(s.url());
		for (Map.Entry<String, String> e : s.twitter4jProperties().entrySet()) {
			System.out.println("-D" + e.getKey() + "=" + e.getValue());
		}
		System.out.flush();
		Thread.currentThread().join();
	}

	// ---- state helpers (callers hold the lock) ----

	User user(String screenName) {
		if (!screenName.matches("\\w{1,15}")) {
			throw new IllegalArgumentException("bad screen name " + screenName);
		}
		User u = byName.get(screenName.toLowerCase());
		if (u == null) {
			u = new User(nextUserId++, screenName);
			users.put(u.id, u);
			byName.put(screenName.toLowerCase(), u);
		}
		return u;
	}

	private String[] grant(String consumer, User u) {
		String token = granted.get(consumer + " " + u.id);
		if (token == null) {
			token = u.id + "-" + OAuth.token(40);
			accessTokens.put(token, new AccTok(consumer, OAuth.token(43), u.id));
			granted.put(consumer + " " + u.id, token);
		}
		return new String[] {token, accessTokens.get(token).secret, String.valueOf(u.id)};
	}

	/** Sends a line to every open stream of that user. */
	void push(long userId, String line) {
		for (Conn c : conns) {
			if (c.userId == userId && !c.closed) {
				c.q.offer(line);
			}
		}
	}

	/** Whether the user has an open user stream (the tests wait for it). */
	public boolean streaming(long userId) {
		for (Conn c : conns) {
			if (c.userId == userId && !c.closed) {
				return true;
			}
		}
		return false;
	}

	/** Who gets a status on the stream: its author, the author's followers, those it mentions, a retweet's original author. */
	Set<Long> audience(Status s) {
		Set<Long> to = new LinkedHashSet<>();
		to.add(s.user.id);
		to.addAll(s.user.followers);
		for (User m : rest.mentioned(s.text)) {
			to.add(m.id);
		}
		if (s.rt != null) {
			to.add(s.rt.user.id);
		}
		to.removeIf(id -> users.get(id).blocking.contains(s.user.id));
		return to;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) {
		boolean close = true;
		try {
			Req r = parse(ex);
			String path = r.path;
			if (path.startsWith("/stream/") && path.endsWith("/user.json")) {
				close = false;
				stream(r);
			} else if (path.startsWith("/oauth/")) {
				oauth(r);
			} else if (path.startsWith("/1.1/")) {
				String body;
				synchronized (this) {
					User v = auth(r);
					body = rest.call(v, r, path.substring(5)).s;
				}
				// The rate-limit headers are constants: Remaining is always 179 and Reset is 900
				// seconds after each call. No limit is ever enforced, whereas Twitter counts
				// Remaining down within each window and answers 429 once it reaches zero.
				long reset = System.currentTimeMillis() / 1000 + 900;
				ex.getResponseHeaders().set("X-Rate-Limit-Limit", "180");
				ex.getResponseHeaders().set("X-Rate-Limit-Remaining", "179");
				ex.getResponseHeaders().set("X-Rate-Limit-Reset", String.valueOf(reset));
				send(ex, 200, JSON, body);
			} else if (path.startsWith("/img/") && path.endsWith(".png")) {
				String name = path.substring(5, path.length() - 4).replaceAll("_(normal|bigger|mini)$", "");
				User u;
				synchronized (this) {
					u = byName.get(name.toLowerCase());
				}
				if (u == null) {
					throw new Fail(404, 34, "Sorry, that page does not exist");
				}
				send(ex, 200, "image/png", Model.png(Model.PALETTE[(int) (u.id % Model.PALETTE.length)], 48));
			} else if (path.startsWith("/media/") || path.startsWith("/m/")) {
				Media m;
				synchronized (this) {
					m = media.get(Long.parseLong(path.replaceAll("\\D", "")));
				}
				if (m == null) {
					throw new Fail(404, 34, "Sorry, that page does not exist");
				}
				if (path.startsWith("/m/")) {
					ex.getResponseHeaders().set("Location", url() + "/media/" + m.id + ".png");
					ex.sendResponseHeaders(302, -1);
				} else {
					send(ex, 200, m.type, m.data);
				}
			} else {
				throw new Fail(404, 34, "Sorry, that page does not exist");
			}
		} catch (Fail f) {
			trySend(ex, f.http, JSON, Json.errors(f.code, f.getMessage()).s);
		} catch (Exception e) {
			e.printStackTrace();
			trySend(ex, 500, JSON, Json.errors(131, "Internal error").s);
		} finally {
			if (close) {
				ex.close();
			}
		}
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.ex = ex;
		r.method = ex.getRequestMethod();
		URI u = ex.getRequestURI();
		r.path = u.getPath();
		for (String[] kv : OAuth.form(u.getRawQuery())) {
			r.add(kv[0], kv[1], true);
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
		if (ct.startsWith("application/x-www-form-urlencoded")) {
			for (String[] kv : OAuth.form(new String(body, StandardCharsets.UTF_8))) {
				r.add(kv[0], kv[1], true);
			}
		} else if (ct.startsWith("multipart/form-data") && ct.contains("boundary=")) {
			String ctRaw = ex.getRequestHeaders().getFirst("Content-Type");
			multipart(r, body, ctRaw.substring(ctRaw.toLowerCase().indexOf("boundary=") + 9).replace("\"", "").trim());
		}
		r.oauth = OAuth.header(ex.getRequestHeaders().getFirst("Authorization"));
		return r;
	}

	private static void multipart(Req r, byte[] body, String boundary) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = part.substring(0, head);
			String data = part.substring(head + 4);
			if (data.endsWith("\r\n")) {
				data = data.substring(0, data.length() - 2);
			}
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) {
				continue;
			}
			java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				r.files.put(name.group(1), bytes);
				r.fileTypes.put(name.group(1), type.find() ? type.group(1).trim() : null);
			} else {
				r.add(name.group(1), new String(bytes, StandardCharsets.UTF_8), false);
			}
		}
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static void trySend(HttpExchange ex, int code, String type, String body) {
		try {
			send(ex, code, type, body);
		} catch (IOException | RuntimeException ignored) {
			// the client has gone, or the headers were already out
		}
	}

	// ---- OAuth ----

	/** Checks a request's signature against these secrets. */
	private boolean signedBy(Req r, String consumerSecret, String tokenSecret) {
		List<String[]> params = new ArrayList<>(r.signed);
		for (Map.Entry<String, String> e : r.oauth.entrySet()) {
			if (e.getKey().startsWith("oauth_") && !e.getKey().equals("oauth_signature")) {
				params.add(new String[] {e.getKey(), e.getValue()});
			}
		}
		String host = String.valueOf(r.ex.getRequestHeaders().getFirst("Host")).toLowerCase();
		if (host.equals("null")) {
			host = "127.0.0.1:" + port();
		}
		if (host.endsWith(":80")) {
			host = host.substring(0, host.length() - 3);
		}
		String url = "http://" + host + r.ex.getRequestURI().getRawPath();
		return OAuth.sign(r.method, url, params, consumerSecret, tokenSecret).equals(r.oauth.get("oauth_signature"));
	}

	/** The user a REST or stream request is signed for. */
	private User auth(Req r) {
		if (r.oauth == null || r.oauth.get("oauth_consumer_key") == null) {
			throw new Fail(400, 215, "Bad Authentication data");
		}
		String key = r.oauth.get("oauth_consumer_key");
		String secret = apps.get(key);
		if (secret == null) {
			throw new Fail(401, 32, "Could not authenticate you");
		}
		AccTok t = accessTokens.get(String.valueOf(r.oauth.get("oauth_token")));
		if (t == null || !t.consumer.equals(key)) {
			throw new Fail(401, 89, "Invalid or expired token");
		}
		if (!signedBy(r, secret, t.secret)) {
			throw new Fail(401, 32, "Could not authenticate you");
		}
		r.consumer = key;
		return users.get(t.userId);
	}

	private void oauth(Req r) throws IOException {
		String what = r.path.substring(7);
		String text;
		synchronized (this) {
			if (what.equals("authorize") || what.equals("authenticate")) {
				authorize(r);
				return;
			}
			String key = r.oauth == null ? null : r.oauth.get("oauth_consumer_key");
			String secret = key == null ? null : apps.get(key);
			if (what.equals("request_token")) {
				if (secret == null || !signedBy(r, secret, "")) {
					throw new Fail(401, 32, "Could not authenticate you");
				}
				String callback = r.oauth.containsKey("oauth_callback") ? r.oauth.get("oauth_callback") : r.p.get("oauth_callback");
				ReqTok t = new ReqTok(key, callback);
				requestTokens.put(t.token, t);
				text = "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true";
			} else if (what.equals("access_token")) {
				ReqTok t = secret == null ? null : requestTokens.get(String.valueOf(r.oauth.get("oauth_token")));
				if (t == null || !t.consumer.equals(key) || !signedBy(r, secret, t.secret)) {
					throw new Fail(401, 89, "Invalid or expired token");
				}
				String verifier = r.oauth.containsKey("oauth_verifier") ? r.oauth.get("oauth_verifier") : r.p.get("oauth_verifier");
				if (t.verifier == null || !t.verifier.equals(verifier)) {
					throw new Fail(401, 32, "Could not authenticate you");
				}
				requestTokens.remove(t.token);
				User u = users.get(t.userId);
				String[] a = grant(key, u);
				text = "oauth_token=" + a[0] + "&oauth_token_secret=" + a[1] + "&user_id=" + u.id + "&screen_name=" + u.screenName;
			} else {
				throw new Fail(404, 34, "Sorry, that page does not exist");
			}
		}
		send(r.ex, 200, "text/html;charset=UTF-8", text);
	}

	/** The sign-in page: asks a screen name, then sends the browser back to the app's callback. */
	private void authorize(Req r) throws IOException {
		ReqTok t = requestTokens.get(String.valueOf(r.p.get("oauth_token")));
		if (t == null) {
			send(r.ex, 403, "text/html;charset=UTF-8", page("<p>This request token is invalid or has expired.</p>"));
			return;
		}
		String name = r.p.get("screen_name");
		if (name == null || !name.matches("\\w{1,15}")) {
			send(r.ex, 200, "text/html;charset=UTF-8", page("<p>Authorize " + esc(appNames.get(t.consumer)) + " to use your account?</p>"
					+ (name == null ? "" : "<p>Screen names are 1 to 15 letters, digits or _.</p>")
					+ "<form action=\"/oauth/authorize\" method=\"post\"><input type=\"hidden\" name=\"oauth_token\" value=\""
					+ t.token + "\"><input type=\"text\" name=\"screen_name\" placeholder=\"screen name\">"
					+ "<input type=\"submit\" value=\"Authorize app\"></form>"));
			return;
		}
		t.userId = user(name).id;
		t.verifier = OAuth.token(20);
		if (t.callback == null || t.callback.equals("oob")) {
			send(r.ex, 200, "text/html;charset=UTF-8", page("<p>PIN: <code>" + t.verifier + "</code></p>"));
			return;
		}
		r.ex.getResponseHeaders().set("Location", t.callback + (t.callback.contains("?") ? "&" : "?")
				+ "oauth_token=" + OAuth.enc(t.token) + "&oauth_verifier=" + OAuth.enc(t.verifier));
		r.ex.sendResponseHeaders(302, -1);
	}

	private static String page(String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- the user stream ----

	private void stream(Req r) {
		HttpExchange ex = r.ex;
		Conn c = null;
		try {
			String first;
			synchronized (this) {
				User v = auth(r);
				c = new Conn(v.id);
				conns.add(c);
				first = Json.obj("friends", new ArrayList<>(v.following)).s;
			}
			ex.getResponseHeaders().set("Content-Type", JSON);
			ex.sendResponseHeaders(200, 0);
			OutputStream os = ex.getResponseBody();
			String line = first;
			while (!c.closed && !stopped) {
				if (line != null) {
					os.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
					os.flush();
				}
				// With no queued line, an empty keep-alive line is written every keepAliveMillis
				// (5000 by default). This is a much shorter interval than Twitter's user stream
				// uses, so client timeouts tuned to Twitter's gap are not exercised here.
				line = c.q.poll(keepAliveMillis, TimeUnit.MILLISECONDS);
				if (line == null) {
					line = "";
				}
			}
		} catch (Fail f) {
			trySend(ex, f.http, JSON, Json.errors(f.code, f.getMessage()).s);
		} catch (IOException | InterruptedException e) {
			// the client went away, or the server stops
		} finally {
			if (c != null) {
				c.closed = true;
				conns.remove(c);
			}
			ex.close();
		}
	}
}
