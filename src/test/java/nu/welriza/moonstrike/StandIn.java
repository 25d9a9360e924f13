package nu.welriza.moonstrike;

import android.content.Context;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import nu.welriza.moonstrike.util.Util;

import org.robolectric.RuntimeEnvironment;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;
import twitterstub.TwitterServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The Twitter stand-in (stubs/server) for the tests: started once, with one registered app, and twitter4j pointed at it. */
public final class StandIn {
    /**
     * Registered on the server when it starts; the tests sign in and build clients with this pair.
     */
    public static final String KEY = "moonstrike-test-key";
    public static final String SECRET = "moonstrike-test-secret";
    /**
     * Static, so screen names stay unique across every test in the JVM that shares the server.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static TwitterServer server;

    private StandIn() {
    }

    /**
     * Started lazily on the first call, on port 0 (a free port); after that all tests use the same
     * server and twitter4j stays pointed at it.
     */
    public static synchronized TwitterServer get() {
        if (server == null) {
            try {
                server = TwitterServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            server.addApp(KEY, SECRET);
            server.pointTwitter4j();
        }
        return server;
    }

    /** A screen name no other test has used on this server. */
    public static String unique(String base) {
        return base + COUNTER.incrementAndGet();
    }

    /**
     * Starts the server and points the app's static fields (Setting, TwitterNotification, Icon), which a real process
     * fills once, at this test's Application; call it first in each test.
     */
    public static TwitterServer fresh() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so static fields filled by an earlier
        // test would still refer to the old one.
        setStatic(Setting.class, "setting", android.preference.PreferenceManager.getDefaultSharedPreferences(app));
        setStatic(TwitterNotification.class, "context", app);
        // Cleared, so the next Icon.getInstance() builds a new instance with nothing loaded.
        setStatic(Icon.class, "instance", null);
        return get();
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs screenName in on the stand-in and stores the account in the app as its default, as sign-in does. */
    public static Account signIn(String screenName) {
        // token[0] and token[1] are the access token and secret; token[2] is the user id.
        String[] token = get().signIn(KEY, screenName);
        AccountManager manager = new AccountManager(RuntimeEnvironment.getApplication());
        try {
            User user = as(token).showUser(Long.parseLong(token[2]));
            Account account = manager.parseAccount(user, "test", KEY, SECRET, token[0], token[1]);
            manager.addAccount(account);
            // Made the default, as sign-in does.
            manager.setDefaultAccount(account.getId());
            return account;
        } catch (TwitterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A twitter4j client acting as another user of the stand-in through its API. */
    public static Twitter twitterAs(String screenName) {
        return as(get().signIn(KEY, screenName));
    }

    /** The client the app itself builds for an account. */
    public static Twitter twitterOf(Account account) {
        return Util.createAccountTwitter(account);
    }

    private static Twitter as(String[] token) {
        return new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey(KEY).setOAuthConsumerSecret(SECRET)
                .setOAuthAccessToken(token[0]).setOAuthAccessTokenSecret(token[1]).build()).getInstance();
    }

    /** Sets a preference in the store that Setting and Level read. */
    public static void setPref(String key, Object value) {
        // Only Boolean and Integer keep their type; anything else is stored as a string, so list
        // preferences such as "id_size" need a string or other non-Integer value.
        android.content.SharedPreferences.Editor editor = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.commit();
    }

    /** Every ListView under a view, in layout order (the pager holds only the pages near the current one). */
    public static List<ListView> lists(View root) {
        // Depth first, each view before its children.
        List<ListView> out = new ArrayList<ListView>();
        if (root instanceof ListView) {
            out.add((ListView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(lists(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /** The statuses a list shows, in order. */
    public static List<Status> statuses(ListView list) {
        List<Status> out = new ArrayList<Status>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Status) {
                out.add((Status) list.getAdapter().getItem(i));
            }
        }
        return out;
    }

    /** The list under root that shows a status whose text contains the given text, or null. */
    public static ListView listShowing(View root, String text) {
        // Returns the first match, or null when none, so it can be used as a waitUntil condition.
        for (ListView list : lists(root)) {
            for (Status status : statuses(list)) {
                if (status.getText().contains(text)) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Runs the main looper (and its delayed messages) until the condition holds; fails after about 10 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // At most 501 checks with a 20 ms sleep between them, about 10 s plus the time spent
        // idling. A condition that already holds returns after one idle, without sleeping.
        for (int tries = 0; ; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (tries == 500) {
                fail("condition not met in about 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
