// Stand-in for the Twitter service, used by this project's tests and its start command (not the real service).
// The REST 1.1 endpoints twitter4j 3.0.6 calls, and the JSON of users, statuses, lists and stream events.
package twitterstub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import twitterstub.Json.Raw;
import twitterstub.Model.Lst;
import twitterstub.Model.Media;
import twitterstub.Model.Status;
import twitterstub.Model.User;
import twitterstub.TwitterServer.Fail;
import twitterstub.TwitterServer.Req;

final class Rest {
	private static final Pattern MENTION = Pattern.compile("(?<![\\w@])[@\uFF20](\\w{1,15})");
	private static final Pattern URL = Pattern.compile("https?://[^\\s\u3000]+");
	private static final Pattern HASHTAG = Pattern.compile("(?<![\\w&])[#\uFF03](\\w+)");

	private final TwitterServer srv;

	Rest(TwitterServer srv) {
		this.srv = srv;
	}

	static Fail notFound() {
		return new Fail(404, 34, "Sorry, that page does not exist");
	}

	static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** One REST call by viewer v; path is what follows "/1.1/". */
	Raw call(User v, Req r, String path) {
		String p = path.endsWith(".json") ? path.substring(0, path.length() - 5) : path;
		String tail = p.substring(p.lastIndexOf('/') + 1);
		if (p.startsWith("statuses/show") || p.startsWith("statuses/retweet/") || p.startsWith("statuses/destroy/")) {
			long id = tail.matches("\\d+") ? Long.parseLong(tail) : num(r, "id", -1);
			Status s = srv.statuses.get(id);
			if (s == null) {
				throw notFound();
			}
			if (p.startsWith("statuses/show")) {
				if (!visible(s, v)) {
					throw new Fail(403, 179, "Sorry, you are not authorized to see this status.");
				}
				return status(s, v, true);
			}
			return p.startsWith("statuses/retweet/") ? retweet(v, s, r) : destroy(v, s);
		}
		switch (p) {
			case "account/verify_credentials": return user(v, v, true);
			case "users/show": return user(target(r, "", null), v, true);
			case "users/lookup": return lookup(r, v);
			case "statuses/home_timeline":
				return page(r, v, s -> s.user == v || v.following.contains(s.user.id), 20);
			case "statuses/mentions_timeline":
				return page(r, v, s -> s.rt == null && mentioned(s.text).contains(v) && !v.blocking.contains(s.user.id) && visible(s, v), 20);
			case "statuses/user_timeline": {
				User u = target(r, "", v);
				if (!seesTweetsOf(v, u)) {
					throw new Fail(401, 179, "Not authorized.");
				}
				boolean rts = !"false".equals(r.p.get("include_rts")) && !"0".equals(r.p.get("include_rts"));
				return page(r, v, s -> s.user == u && (rts || s.rt == null), 20);
			}
			case "statuses/update": return status(post(v, r, null), v, true);
			case "statuses/update_with_media": {
				byte[] data = r.files.containsKey("media[]") ? r.files.get("media[]") : r.files.get("media");
				if (data == null) {
					throw new Fail(403, 189, "Error creating status.");
				}
				String type = r.fileTypes.containsKey("media[]") ? r.fileTypes.get("media[]") : r.fileTypes.get("media");
				Media m = new Media(srv.nextStatusId++, data, type);
				srv.media.put(m.id, m);
				return status(post(v, r, m), v, true);
			}
			case "favorites/create": return favorite(v, r, true);
			case "favorites/destroy": return favorite(v, r, false);
			case "favorites/list": {
				User u = target(r, "", v);
				List<Status> favs = new ArrayList<>();
				for (long id : u.favs) {
					if (srv.statuses.containsKey(id)) {
						favs.add(0, srv.statuses.get(id));
					}
				}
				return page(r, v, favs, s -> visible(s, v), 20);
			}
			case "friendships/create": return follow(v, target(r, "", null), true);
			case "friendships/destroy": return follow(v, target(r, "", null), false);
			case "friendships/show": return relationship(target(r, "source_", v), target(r, "target_", null));
			case "followers/ids": return ids(r, target(r, "", v).followers);
			case "friends/ids": return ids(r, target(r, "", v).following);
			case "blocks/create":
			case "users/report_spam": return block(v, target(r, "", null), true);
			case "blocks/destroy": return block(v, target(r, "", null), false);
			case "lists/list": {
				User u = target(r, "", v);
				List<Object> out = Json.list();
				for (Lst l : srv.lists.values()) {
					if (l.owner == u) {
						out.add(0, list(l, v));
					}
				}
				return Json.arr(out);
			}
			case "lists/statuses": {
				Lst l = srv.lists.get((int) num(r, "list_id", -1));
				if (l == null) {
					throw notFound();
				}
				return page(r, v, s -> l.members.contains(s.user.id) && visible(s, v), 20);
			}
			case "search/tweets": return search(r, v);
			default: throw notFound();
		}
	}

	// ---- parameters ----

	static long num(Req r, String name, long dflt) {
		String s = r.p.get(name);
		try {
			return s == null || s.isEmpty() ? dflt : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail(400, 44, name + " parameter is invalid");
		}
	}

	/** The user named by prefix+user_id or prefix+screen_name; dflt when neither is given (null: required). */
	private User target(Req r, String prefix, User dflt) {
		String name = r.p.get(prefix + "screen_name");
		User u;
		if (r.p.containsKey(prefix + "user_id")) {
			u = srv.users.get(num(r, prefix + "user_id", -1));
		} else if (name != null) {
			u = srv.byName.get(name.toLowerCase());
		} else if (dflt != null) {
			u = dflt;
		} else {
			throw new Fail(403, 38, "screen_name or user_id parameter is missing.");
		}
		if (u == null) {
			throw notFound();
		}
		return u;
	}

	// ---- reading ----

	private boolean seesTweetsOf(User v, User u) {
		return !u.prot || u == v || v.following.contains(u.id);
	}

	private boolean visible(Status s, User v) {
		return seesTweetsOf(v, s.user);
	}

	private Raw page(Req r, User v, Predicate<Status> keep, int count) {
		return page(r, v, srv.statuses.descendingMap().values(), keep, count);
	}

	/** since_id &lt; id &lt;= max_id, then page and count, over statuses newest first. */
	private Raw page(Req r, User v, Iterable<Status> newestFirst, Predicate<Status> keep, int dfltCount) {
		long since = num(r, "since_id", 0);
		long max = num(r, "max_id", Long.MAX_VALUE);
		int count = (int) Math.max(1, Math.min(200, num(r, "count", dfltCount)));
		long skip = (Math.max(1, num(r, "page", 1)) - 1) * count;
		List<Status> out = new ArrayList<>();
		for (Status s : newestFirst) {
			if (s.id <= since || s.id > max || !keep.test(s)) {
				continue;
			}
			if (skip > 0) {
				skip--;
			} else if (out.size() < count) {
				out.add(s);
			} else {
				break;
			}
		}
		return statuses(out, v);
	}

	private Raw statuses(List<Status> list, User v) {
		List<Object> out = Json.list();
		for (Status s : list) {
			out.add(status(s, v, true));
		}
		return Json.arr(out);
	}

	private Raw lookup(Req r, User v) {
		List<Object> out = Json.list();
		String ids = r.p.get("user_id");
		String names = r.p.get("screen_name");
		for (String one : (ids != null ? ids : names != null ? names : "").split(",")) {
			one = one.trim();
			User u = one.isEmpty() ? null : ids != null ? (one.matches("\\d+") ? srv.users.get(Long.parseLong(one)) : null)
					: srv.byName.get(one.toLowerCase());
			if (u != null && out.size() < 100) {
				out.add(user(u, v, true));
			}
		}
		if (out.isEmpty()) {
			throw notFound();
		}
		return Json.arr(out);
	}

	private Raw ids(Req r, Set<Long> set) {
		List<Long> all = new ArrayList<>(set);
		Collections.reverse(all);
		long cursor = num(r, "cursor", -1);
		int count = (int) Math.max(1, Math.min(5000, num(r, "count", 5000)));
		// Cursors here are plain offsets into the reversed id list, so the next page's cursor is
		// the end index and previous_cursor is the negated start of the page before (or -1 for the
		// first page). Twitter hands out opaque cursor values instead, so code that works out
		// cursors itself would pass against this server but not against Twitter.
		int start = (int) Math.min(all.size(), cursor == -1 ? 0 : Math.abs(cursor));
		int end = Math.min(all.size(), start + count);
		int prev = Math.max(0, start - count);
		return Json.obj("ids", all.subList(start, end), "next_cursor", end < all.size() ? end : 0, "next_cursor_str",
				String.valueOf(end < all.size() ? end : 0), "previous_cursor", start == 0 ? 0 : prev == 0 ? -1 : -prev,
				"previous_cursor_str", String.valueOf(start == 0 ? 0 : prev == 0 ? -1 : -prev));
	}

	private Raw search(Req r, User v) {
		String q = r.p.get("q");
		if (q == null || q.trim().isEmpty()) {
			throw new Fail(403, 25, "Query parameters are missing");
		}
		String needle = q.trim();
		if (needle.length() > 1 && needle.startsWith("\"") && needle.endsWith("\"")) {
			needle = needle.substring(1, needle.length() - 1);
		}
		// The whole query, with surrounding quotes stripped, is matched as one case-insensitive
		// substring of each text. Twitter's search operators such as OR, from: or a leading minus
		// get no special meaning here, so a query using them only finds texts that contain it
		// literally.
		String lower = needle.toLowerCase();
		long since = num(r, "since_id", 0);
		long max = num(r, "max_id", Long.MAX_VALUE);
		int count = (int) Math.max(1, Math.min(100, num(r, "count", num(r, "rpp", 15))));
		List<Status> found = new ArrayList<>();
		boolean more = false;
		for (Status s : srv.statuses.descendingMap().values()) {
			if (s.id <= since || s.id > max || !s.text.toLowerCase().contains(lower) || !visible(s, v)
					|| v.blocking.contains(s.user.id)) {
				continue;
			}
			if (found.size() == count) {
				more = true;
				break;
			}
			found.add(s);
		}
		String eq = URLEncoder.encode(q, StandardCharsets.UTF_8);
		long top = found.isEmpty() ? since : found.get(0).id;
		// completed_in is a fixed 0.001 rather than a measured time, unlike Twitter.
		return Json.obj("statuses", statuses(found, v), "search_metadata", Json.obj("completed_in", 0.001, "max_id", top,
				"max_id_str", String.valueOf(top), more ? "next_results" : null,
				more ? "?max_id=" + (found.get(found.size() - 1).id - 1) + "&q=" + eq + "&count=" + count + "&include_entities=1" : null,
				"query", eq, "refresh_url", "?since_id=" + top + "&q=" + eq + "&include_entities=1", "count", count,
				"since_id", since, "since_id_str", String.valueOf(since)));
	}

	// ---- writing ----

	/** Twitter's length: code points, every link counting as 22. */
	private static int weight(String text) {
		String t = URL.matcher(text).replaceAll("0123456789012345678901");
		return t.codePointCount(0, t.length());
	}

	private Status post(User v, Req r, Media m) {
		String text = r.p.get("status");
		if (text == null || (text.trim().isEmpty() && m == null)) {
			throw new Fail(403, 170, "Missing required parameter: status.");
		}
		if (weight(text) > (m == null ? 140 : 117)) {
			throw new Fail(403, 186, "Status is over 140 characters.");
		}
		for (Status s : srv.statuses.values()) {
			if (s.user == v && s.rt == null && s.text.equals(text)) {
				throw new Fail(403, 187, "Status is a duplicate.");
			}
		}
		if (m != null) {
			text = (text.isEmpty() ? "" : text + " ") + srv.url() + "/m/" + m.id;
		}
		String app = srv.appNames.getOrDefault(r.consumer, "web");
		Status s = new Status(srv.nextStatusId++, v, text,
				"<a href=\"" + srv.url() + "/apps/" + TwitterServer.esc(String.valueOf(r.consumer)) + "\" rel=\"nofollow\">"
						+ TwitterServer.esc(app) + "</a>");
		s.media = m;
		Status to = srv.statuses.get(num(r, "in_reply_to_status_id", -1));
		if (to != null && (to.user == v || mentioned(text).contains(to.user))) {
			s.replyId = to.id;
			s.replyUser = to.user;
		}
		return add(s);
	}

	private Status add(Status s) {
		srv.statuses.put(s.id, s);
		s.user.statuses++;
		for (long id : srv.audience(s)) {
			if (srv.streaming(id)) {
				srv.push(id, status(s, srv.users.get(id), true).s);
			}
		}
		return s;
	}

	private Raw retweet(User v, Status s, Req r) {
		Status o = s.orig();
		if (o.user.prot) {
			throw new Fail(403, 328, "Retweet is not permissible for this status.");
		}
		if (o.rts.containsKey(v.id)) {
			throw new Fail(403, 327, "You have already retweeted this tweet.");
		}
		if (o.user.blocking.contains(v.id)) {
			throw new Fail(403, 136, "You have been blocked from retweeting this status.");
		}
		Status rt = new Status(srv.nextStatusId++, v, "RT @" + o.user.screenName + ": " + o.text,
				"<a href=\"" + srv.url() + "/apps/" + TwitterServer.esc(String.valueOf(r.consumer)) + "\" rel=\"nofollow\">"
						+ TwitterServer.esc(srv.appNames.getOrDefault(r.consumer, "web")) + "</a>");
		rt.rt = o;
		o.rts.put(v.id, rt.id);
		return status(add(rt), v, true);
	}

	private Raw destroy(User v, Status s) {
		if (s.user != v) {
			throw new Fail(403, 183, "You may not delete another user's status.");
		}
		Raw out = status(s, v, true);
		for (long rt : new ArrayList<>(s.rts.values())) {
			remove(srv.statuses.get(rt));
		}
		remove(s);
		return out;
	}

	private void remove(Status s) {
		Set<Long> to = srv.audience(s);
		srv.statuses.remove(s.id);
		s.user.statuses--;
		if (s.rt != null) {
			s.rt.rts.remove(s.user.id);
		}
		for (long id : s.favBy) {
			srv.users.get(id).favs.remove(s.id);
		}
		String notice = Json.obj("delete", Json.obj("status", Json.obj("id", s.id, "id_str", String.valueOf(s.id),
				"user_id", s.user.id, "user_id_str", String.valueOf(s.user.id)))).s;
		for (long id : to) {
			srv.push(id, notice);
		}
	}

	private Raw favorite(User v, Req r, boolean on) {
		Status s = srv.statuses.get(num(r, "id", -1));
		if (s == null) {
			throw notFound();
		}
		Status o = s.orig();
		if (on && o.favBy.contains(v.id)) {
			throw new Fail(403, 139, "You have already favorited this status.");
		}
		if (!on && !o.favBy.contains(v.id)) {
			throw new Fail(404, 144, "No status found with that ID.");
		}
		if (on) {
			o.favBy.add(v.id);
			v.favs.add(o.id);
		} else {
			o.favBy.remove(v.id);
			v.favs.remove(o.id);
		}
		Set<Long> to = new LinkedHashSet<>();
		to.add(v.id);
		if (!o.user.blocking.contains(v.id)) {
			to.add(o.user.id);
		}
		event(on ? "favorite" : "unfavorite", v, o.user, o, to);
		return status(o, v, true);
	}

	/**
	 * A protected target is followed at once here, and follow_request_sent in the user JSON stays
	 * false. Twitter instead leaves a pending follow request until the protected account accepts
	 * it.
	 */
	private Raw follow(User v, User t, boolean on) {
		if (on) {
			if (t == v) {
				throw new Fail(403, 158, "You can't follow yourself.");
			}
			if (t.blocking.contains(v.id)) {
				throw new Fail(403, 162, "You have been blocked from following this account at the request of the user.");
			}
			if (v.following.add(t.id)) {
				t.followers.add(v.id);
				v.blocking.remove(t.id);
				Set<Long> to = new LinkedHashSet<>();
				to.add(v.id);
				to.add(t.id);
				event("follow", v, t, null, to);
			}
		} else if (v.following.remove(t.id)) {
			t.followers.remove(v.id);
			event("unfollow", v, t, null, Set.of(v.id));
		}
		return user(t, v, false);
	}

	private Raw block(User v, User t, boolean on) {
		if (t == v) {
			throw new Fail(403, 161, "You can't block yourself.");
		}
		if (on ? v.blocking.add(t.id) : v.blocking.remove(t.id)) {
			if (on) {
				v.following.remove(t.id);
				t.followers.remove(v.id);
				t.following.remove(v.id);
				v.followers.remove(t.id);
			}
			event(on ? "block" : "unblock", v, t, null, Set.of(v.id));
		}
		return user(t, v, false);
	}

	/** A stream event, written for each receiver. */
	private void event(String name, User source, User target, Status object, Set<Long> to) {
		for (long id : to) {
			if (!srv.streaming(id)) {
				continue;
			}
			User rv = srv.users.get(id);
			srv.push(id, Json.obj("event", name, "created_at", date(System.currentTimeMillis()), "source", user(source, rv, false),
					"target", user(target, rv, false), "target_object", object == null ? null : status(object, rv, true)).s);
		}
	}

	// ---- JSON ----

	/** The users named by @mentions in a text, those that exist. */
	List<User> mentioned(String text) {
		List<User> out = new ArrayList<>();
		Matcher m = MENTION.matcher(text);
		while (m.find()) {
			User u = srv.byName.get(m.group(1).toLowerCase());
			if (u != null && !out.contains(u)) {
				out.add(u);
			}
		}
		return out;
	}

	Raw user(User u, User v, boolean withStatus) {
		String img = srv.url() + "/img/" + u.screenName + ".png";
		int listed = 0;
		for (Lst l : srv.lists.values()) {
			if (l.members.contains(u.id)) {
				listed++;
			}
		}
		Status last = null;
		if (withStatus) {
			for (Status s : srv.statuses.descendingMap().values()) {
				if (s.user == u) {
					last = seesTweetsOf(v, u) ? s : null;
					break;
				}
			}
		}
		Raw urls = u.url == null ? Json.arr(List.of())
				: Json.arr(List.of(Json.obj("url", u.url, "expanded_url", u.url, "display_url", u.url.replaceFirst("^https?://", ""),
						"indices", List.of(0, u.url.length()))));
		// Several fields that Twitter fills from the account are fixed values here rather than
		// stored per user: utc_offset, time_zone, verified, lang, notifications and the profile
		// colours. The same holds for default_profile, which is always true whatever the user has
		// set.
		return Json.obj("id", u.id, "id_str", String.valueOf(u.id), "name", u.name, "screen_name", u.screenName,
				"location", u.location, "description", u.description, "url", u.url,
				"entities", Json.obj("url", Json.obj("urls", urls), "description", Json.obj("urls", List.of())),
				"protected", u.prot, "followers_count", u.followers.size(), "friends_count", u.following.size(),
				"listed_count", listed, "created_at", date(u.created), "favourites_count", u.favs.size(),
				"utc_offset", null, "time_zone", null, "geo_enabled", false, "verified", false, "statuses_count", u.statuses,
				"lang", "en", "contributors_enabled", false, "is_translator", false,
				"profile_background_color", "C0DEED", "profile_background_image_url", null, "profile_background_image_url_https", null,
				"profile_background_tile", false, "profile_image_url", img, "profile_image_url_https", img,
				"profile_link_color", "0084B4", "profile_sidebar_border_color", "C0DEED", "profile_sidebar_fill_color", "DDEEF6",
				"profile_text_color", "333333", "profile_use_background_image", true, "default_profile", true,
				"default_profile_image", false, "following", v != null && v.following.contains(u.id),
				"follow_request_sent", false, "notifications", false, last == null ? null : "status", last == null ? null : status(last, v, false));
	}

	Raw status(Status s, User v, boolean withUser) {
		Status o = s.orig();
		Long mine = v == null ? null : o.rts.get(v.id);
		// The status lang is always "und" here, whereas Twitter reports the language it detects in
		// the text.
		return Json.obj("created_at", date(s.created), "id", s.id, "id_str", String.valueOf(s.id), "text", html(s.text),
				"source", s.source, "truncated", false,
				"in_reply_to_status_id", s.replyUser == null ? null : s.replyId,
				"in_reply_to_status_id_str", s.replyUser == null ? null : String.valueOf(s.replyId),
				"in_reply_to_user_id", s.replyUser == null ? null : s.replyUser.id,
				"in_reply_to_user_id_str", s.replyUser == null ? null : String.valueOf(s.replyUser.id),
				"in_reply_to_screen_name", s.replyUser == null ? null : s.replyUser.screenName,
				withUser ? "user" : null, withUser ? user(s.user, v, false) : null,
				"geo", null, "coordinates", null, "place", null, "contributors", null,
				s.rt == null ? null : "retweeted_status", s.rt == null ? null : status(s.rt, v, true),
				"retweet_count", o.rts.size(), "favorite_count", o.favBy.size(), "entities", entities(s),
				"favorited", v != null && o.favBy.contains(v.id), "retweeted", mine != null,
				mine == null ? null : "current_user_retweet", mine == null ? null : Json.obj("id", mine, "id_str", String.valueOf(mine)),
				"lang", "und");
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Mentions, links, hashtags and media of a status, with indices into its HTML-escaped text (as twitter4j expects). */
	private Raw entities(Status s) {
		String t = s.text;
		int[] at = new int[t.length() + 1];
		int e = 0;
		for (int i = 0; i <= t.length(); i++) {
			at[i] = e;
			if (i < t.length()) {
				e += html(String.valueOf(t.charAt(i))).length();
			}
		}
		List<Object> mentions = Json.list();
		List<Object> urls = Json.list();
		List<Object> tags = Json.list();
		List<Object> media = Json.list();
		Matcher m = MENTION.matcher(t);
		while (m.find()) {
			User u = srv.byName.get(m.group(1).toLowerCase());
			if (u != null) {
				mentions.add(Json.obj("screen_name", u.screenName, "name", u.name, "id", u.id, "id_str",
						String.valueOf(u.id), "indices", List.of(at[m.start()], at[m.end()])));
			}
		}
		String mediaUrl = s.media == null ? null : srv.url() + "/m/" + s.media.id;
		m = URL.matcher(t);
		while (m.find()) {
			List<Integer> ix = List.of(at[m.start()], at[m.end()]);
			if (m.group().equals(mediaUrl)) {
				Media md = s.media;
				Raw size = Json.obj("w", md.w, "h", md.h, "resize", "fit");
				String img = srv.url() + "/media/" + md.id + ".png";
				media.add(Json.obj("id", md.id, "id_str", String.valueOf(md.id), "indices", ix, "media_url", img, "media_url_https", img,
						"url", mediaUrl, "display_url", mediaUrl.replaceFirst("^https?://", ""),
						"expanded_url", srv.url() + "/" + s.user.screenName + "/status/" + s.id + "/photo/1", "type", "photo",
						"sizes", Json.obj("large", size, "medium", size, "small", size, "thumb", size)));
			} else {
				urls.add(Json.obj("url", m.group(), "expanded_url", m.group(), "display_url", m.group().replaceFirst("^https?://", ""),
						"indices", ix));
			}
		}
		m = HASHTAG.matcher(t);
		while (m.find()) {
			tags.add(Json.obj("text", m.group(1), "indices", List.of(at[m.start()], at[m.end()])));
		}
		// symbols is always an empty list, whereas Twitter lists the cashtags such as $ABC that it
		// finds in the text.
		return Json.obj("hashtags", tags, "symbols", List.of(), "urls", urls, "user_mentions", mentions, s.media == null ? null : "media", media);
	}

	private Raw list(Lst l, User v) {
		String path = "/" + l.owner.screenName + "/" + l.slug;
		// Every list is reported as public with an empty description, no subscribers and following
		// false, whatever the viewer has done. Twitter takes these values from the list and the
		// viewer's subscriptions.
		return Json.obj("id", l.id, "id_str", String.valueOf(l.id), "name", l.name, "full_name", "@" + l.owner.screenName + "/" + l.slug,
				"slug", l.slug, "description", "", "mode", "public", "uri", path, "member_count", l.members.size(),
				"subscriber_count", 0, "following", false, "created_at", date(l.created), "user", user(l.owner, v, false));
	}

	private Raw relationship(User s, User t) {
		// notifications_enabled, want_retweets, all_replies and marked_spam are fixed values here.
		// Twitter reports the source's actual settings for the target.
		return Json.obj("relationship", Json.obj(
				"source", Json.obj("id", s.id, "id_str", String.valueOf(s.id), "screen_name", s.screenName,
						"following", s.following.contains(t.id), "followed_by", t.following.contains(s.id),
						"blocking", s.blocking.contains(t.id), "can_dm", t.following.contains(s.id), "notifications_enabled", false,
						"want_retweets", true, "all_replies", false, "marked_spam", false),
				"target", Json.obj("id", t.id, "id_str", String.valueOf(t.id), "screen_name", t.screenName,
						"following", t.following.contains(s.id), "followed_by", s.following.contains(t.id))));
	}
}
