package nu.welriza.moonstrike.util;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.welriza.moonstrike.Account;
import nu.welriza.moonstrike.AccountKey;
import nu.welriza.moonstrike.Setting;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.conf.ConfigurationBuilder;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

/**
 * Small helpers shared by the screens: twitter4j clients for an account, HTML text for the rows,
 * twitter.com link parsing and the icon cache files.
 */
public class Util {

	/** URLs, @names and #tags, in one pattern so that each part of a text is linked once. */
	private static final Pattern LINK = Pattern.compile(
			"(https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+)"
			+ "|(?<![A-Za-z0-9_])@([A-Za-z0-9_]{1,15})"
			+ "|(?<![A-Za-z0-9_&])[#＃]([\\p{L}\\p{N}_]*[\\p{L}_][\\p{L}\\p{N}_]*)");
	/**
	 * Matches "name/status/id" and "name/statuses/id", with or without leading and trailing
	 * slashes.
	 */
	private static final Pattern STATUS_PATH = Pattern.compile("^/?([A-Za-z0-9_]{1,15})/status(?:es)?/(\\d+)/?$");
	private static final Pattern USER_PATH = Pattern.compile("^/?([A-Za-z0-9_]{1,15})/?$");

	/** The twitter4j configuration for the account's first key, over twitter4j's own settings. */
	public static ConfigurationBuilder createAccountConfigurationBuilder(Account account) {
		// The first key is used; an account with no keys throws here.
		AccountKey key = account.getKeys().get(0);
		// new ConfigurationBuilder() starts from twitter4j's PropertyConfiguration, so its system
		// properties and twitter4j.properties (for example the base URLs) still apply.
		ConfigurationBuilder builder = new ConfigurationBuilder()
				.setOAuthConsumerKey(key.getConsumerKey())
				.setOAuthConsumerSecret(key.getConsumerSecret())
				.setOAuthAccessToken(key.getToken())
				.setOAuthAccessTokenSecret(key.getTokenSecret());
		if (Setting.useSSL()) {
			builder.setUseSSL(true);
		}
		return builder;
	}

	public static Twitter createAccountTwitter(Account account) {
		return new TwitterFactory(createAccountConfigurationBuilder(account).build()).getInstance();
	}

	/** Plays a sound once and releases its player when it ends. */
	public static void playSound(Context context, int resId) {
		MediaPlayer mp = MediaPlayer.create(context, resId);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				// The player is released only after the sound ends, so one that never finishes is
				// never released.
				player.release();
			}
		});
		mp.start();
	}

	/** Turns on hardware acceleration for the activity's window when the setting asks for it. */
	public static void setGPU(Activity activity) {
		// The hardware-accelerated window flag exists from Honeycomb on, so older systems are left
		// as they are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Setting.useGPU()) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	/** Drops HTML tags, e.g. a status source "<a href=..>Client</a>" gives "Client". */
	public static String removeTag(String html) {
		if (html == null) {
			return "";
		}
		return html.replaceAll("<[^>]*>", "");
	}

	/** Escapes the characters that HTML reads as markup, so Html.fromHtml shows them literally. */
	public static String encodeTag(String text) {
		if (text == null) {
			return "";
		}
		// "&" is escaped first; escaping it last would turn the "&lt;" just written into
		// "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Links URLs, @names and #tags of a tag-encoded text. */
	public static String addLinkTag(String text) {
		return addLinkTag(text, new URLEntity[0]);
	}

	public static String addLinkTag(String text, URLEntity entity) {
		return addLinkTag(text, new URLEntity[] { entity });
	}

	/**
	 * Links URLs, @names and #tags of a tag-encoded text. A URL that one of the entities names links
	 * to its expanded URL and shows its display URL.
	 */
	public static String addLinkTag(String text, URLEntity[] entities) {
		if (text == null) {
			return "";
		}
		Matcher m = LINK.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String link;
			if (m.group(1) != null) {
				String url = m.group(1), href = url, shown = url;
				for (URLEntity e : entities) {
					// The text is already tag-encoded, so the entity URL is encoded too before
					// comparing: a raw "&" appears as "&amp;".
					if (e != null && e.getURL() != null && encodeTag(e.getURL()).equals(url)) {
						if (e.getExpandedURL() != null && e.getExpandedURL().length() > 0) {
							href = encodeTag(e.getExpandedURL());
						}
						if (e.getDisplayURL() != null && e.getDisplayURL().length() > 0) {
							shown = encodeTag(e.getDisplayURL());
						}
						// The first matching entity wins.
						break;
					}
				}
				link = "<a href=\"" + href + "\">" + shown + "</a>";
			} else if (m.group(2) != null) {
				// m.group() keeps the "@", so the link shows "@name" and points to the name alone.
				link = "<a href=\"https://twitter.com/" + m.group(2) + "\">" + m.group() + "</a>";
			} else {
				// %23 is "#", so a full-width "＃" tag searches with the ASCII sign. Uri.encode
				// escapes the tag's other characters.
				link = "<a href=\"https://twitter.com/search?q=%23" + Uri.encode(m.group(3)) + "\">" + m.group() + "</a>";
			}
			// quoteReplacement keeps "$" and "\" in URLs from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(link));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Replaces every short URL that is a key of the map with its entity's expanded URL. */
	public static String expandDisplayUrl(String text, Map<String, URLEntity> entities) {
		if (text == null) {
			// Unlike the tag helpers, null comes back as null, not "".
			return null;
		}
		for (Map.Entry<String, URLEntity> e : entities.entrySet()) {
			String expanded = e.getValue().getExpandedURL();
			// When the expanded URL is empty, the display URL is used; with neither, the short URL
			// stays.
			if (expanded == null || expanded.length() == 0) {
				expanded = e.getValue().getDisplayURL();
			}
			if (expanded != null && expanded.length() > 0) {
				// Entries are applied in map order, each to the text left by the ones before.
				text = text.replace(e.getKey(), expanded);
			}
		}
		return text;
	}

	/** True when the text mentions @myName (not as the start of a longer name). */
	public static boolean isReply(String text, String myName) {
		if (text == null || myName == null || myName.length() == 0) {
			return false;
		}
		// "@bob" matches the name "bob" in any case, but "@bobby" and "x@bob" do not.
		return Pattern.compile("(?<![A-Za-z0-9_])@" + Pattern.quote(myName) + "(?![A-Za-z0-9_])",
				Pattern.CASE_INSENSITIVE).matcher(text).find();
	}

	/** True for a source (tags removed) that is this client or the client it descends from. */
	public static boolean isShootingStar(String source) {
		return source != null && (source.startsWith("ShootingStar") || source.startsWith(Setting.TITLE));
	}

	/** The path of a twitter.com link, read from a "#!/" fragment for old-style links. */
	private static String getPath(Uri uri) {
		String fragment = uri.getFragment();
		if (fragment != null && fragment.startsWith("!/")) {
			// "#!/alice/status/1" has the fragment "!/alice/status/1", which gives the path
			// "/alice/status/1".
			return fragment.substring(1);
		}
		// An opaque URI has no path and yields "", which matches neither pattern.
		return uri.getPath() == null ? "" : uri.getPath();
	}

	/** True for twitter.com/<name>/status/<id>. */
	public static boolean isStatusUrl(Uri uri) {
		return STATUS_PATH.matcher(getPath(uri)).matches();
	}

	public static long getStatusId(Uri uri) {
		Matcher m = STATUS_PATH.matcher(getPath(uri));
		// -1 when the link is not a status link; an id too long for a long throws
		// NumberFormatException.
		return m.matches() ? Long.parseLong(m.group(2)) : -1;
	}

	/** True for twitter.com/<name>. */
	public static boolean isUserUrl(Uri uri) {
		return USER_PATH.matcher(getPath(uri)).matches();
	}

	/** The cache file name of an icon: its URL without the scheme, made safe for a file name. */
	public static String getIconsName(String imageUrl) {
		// The scheme is dropped, and every character but letters, digits, ".", "_" and "-" becomes
		// "_".
		String name = imageUrl.replaceFirst("^[A-Za-z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 120) {
			// Long names become the hex hash of the full URL, "_" and the last 100 characters, so
			// at most 109 characters. The hash keeps URLs with the same tail apart.
			name = Integer.toHexString(imageUrl.hashCode()) + "_" + name.substring(name.length() - 100);
		}
		return name;
	}

	public static boolean storageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Deletes a file, or a directory with everything in it. */
	public static void deleteFile(File file) {
		// listFiles is null for a plain file, which is then just deleted. Children go first
		// because a directory must be empty to be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
