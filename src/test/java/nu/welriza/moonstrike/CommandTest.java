/*
 * Robolectric tests that drive the main screen's home list the way a user would. Each test posts
 * two tweets for each of two followed accounts and starts MoonStrikeActivity. It then stores a
 * command for a tap place in the preferences and taps a row at a given x, or it sends a key to the
 * selected row. Results are read back in four ways: next() flattens the next started intent into
 * one line, show() fetches the status as an account sees it, starred() checks the row's star, and
 * notice() reads the notification text. Background work is awaited with StandIn.waitUntil, and
 * idle() advances the main looper.
 */
package nu.welriza.moonstrike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nu.welriza.moonstrike.activity.MoonStrikeActivity;
import nu.welriza.moonstrike.sub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Row taps by fifth run their commands, keys on the selected row, select mode. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private static final int LEFT = 10, CENTRE = 160, RIGHT = 310; // fifths 0, 2 and 4 of the 320 px screen
    private MoonStrikeActivity main;
    private ListView home;
    private Account me;
    /**
     * The screen names are made unique per test, and the four tweet texts also serve as row keys
     * for position().
     */
    private String a, b, a0, a1, b0, b1;

    /** Home of a new account following a (tweets a0, a1) and b (b0, b1), in pull mode, at the given level. */
    private void start(int level, boolean lockA, String... otherAccounts) throws Exception {
        // Tweets are posted before me signs in and follows, in the order a0, b0, a1, b1, so the
        // home list reads b1, a1, b0, a0 from the top.
        StandIn.fresh();
        StandIn.setPref("load_home", true);
        StandIn.setPref("twiccaMode", true);
        // The level is written into the lvSystem preferences before the activity is built, so the
        // screen starts at that level.
        RuntimeEnvironment.getApplication().getSharedPreferences("lvSystem", 0).edit().putInt("level", level).commit();
        a = StandIn.unique("a");
        b = StandIn.unique("b");
        a0 = post(a, "early " + a);
        b0 = post(b, "early " + b);
        a1 = post(a, "hello from " + a);
        b1 = post(b, "hi from " + b);
        // Extra accounts sign in before me; retweetsFavCopyMultipleAndMilkyWay relies on this to
        // find the other account at index 0.
        for (String other : otherAccounts) {
            StandIn.signIn(other);
        }
        me = StandIn.signIn(StandIn.unique("me"));
        StandIn.twitterOf(me).createFriendship(a);
        StandIn.twitterOf(me).createFriendship(b);
        // Locking a after its tweets exist makes a0 and a1 protected tweets, which
        // detailMenuAndLockedTweets relies on.
        StandIn.get().setProtected(a, lockA);
        main = Robolectric.buildActivity(MoonStrikeActivity.class).setup().get();
        // The home list is found by its a0 row and is accepted only once it holds all four
        // statuses.
        StandIn.waitUntil(() -> StandIn.listShowing(main.getWindow().getDecorView(), a0) != null
                && StandIn.statuses(StandIn.listShowing(main.getWindow().getDecorView(), a0)).size() == 4);
        home = StandIn.listShowing(main.getWindow().getDecorView(), a0);
    }

    private static String post(String user, String text) throws Exception {
        StandIn.twitterAs(user).updateStatus(text);
        return text;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Searches adapter items rather than child views, so off-screen rows are found and non-Status
     * items are skipped; a text that is not shown fails the test.
     */
    private int position(String text) {
        for (int i = 0; i < home.getAdapter().getCount(); i++) {
            Object item = home.getAdapter().getItem(i);
            if (item instanceof Status && ((Status) item).getText().equals(text)) {
                return i;
            }
        }
        throw new AssertionError(text);
    }

    private Status status(String text) {
        return (Status) home.getAdapter().getItem(position(text));
    }

    /** A finger on the row at x: down, (held for a long tap), up. */
    private void tap(String text, int x, boolean longTap) {
        int pos = position(text);
        // Using lastVisiblePosition - 1 treats the bottom, possibly half-cut row as hidden, so
        // that row is scrolled to before the tap.
        if (pos < home.getFirstVisiblePosition() || pos > home.getLastVisiblePosition() - 1) {
            home.setSelection(pos);
            idle(10);
        }
        View row = home.getChildAt(pos - home.getFirstVisiblePosition());
        // y is the middle of the row's part inside the list, clipped to 0 and the list height, so
        // a partly hidden row is still tapped inside the list.
        float y = (Math.max(row.getTop(), 0) + Math.min(row.getBottom(), home.getHeight())) / 2f;
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A hold of 1000 ms is a long tap here and 50 ms a short one.
        idle(longTap ? 1000 : 50);
        home.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Gives the work the tap started time to run before the caller checks anything.
        idle(500);
    }

    /** Sets the command for a place (left, center, right, .._long) and taps there. */
    private void run(String place, int command, String text) {
        // Commands are stored as strings in the preference named after the place.
        StandIn.setPref(place, String.valueOf(command));
        // The prefix picks the x and the _long suffix picks a long tap, so center and center_long
        // both tap at CENTRE.
        int x = place.startsWith("left") ? LEFT : place.startsWith("right") ? RIGHT : CENTRE;
        tap(text, x, place.endsWith("_long"));
    }

    /** What a started intent asks for, in one line. */
    private String next() {
        // Each call consumes one started intent, so an intent left over from an earlier step shows
        // up here; null means nothing was started.
        Intent i = shadowOf(main).getNextStartedActivity();
        if (i == null) {
            return null;
        }
        if (i.getComponent() == null) {
            return i.getAction().replace("android.intent.action.", "") + " "
                    + (i.getData() != null ? i.getData() : i.getStringExtra(Intent.EXTRA_TEXT));
        }
        // Explicit intents give the short class name, then the user's screen name or the status
        // text, else text|cursor|inReplyToStatusId with -9 and -1 when absent. For example, a
        // reply to a1 gives "TweetActivity <a1>|1|<id>".
        String name = i.getComponent().getShortClassName().replaceAll(".*\\.", "");
        if (i.hasExtra("user")) {
            return name + " " + ((User) i.getSerializableExtra("user")).getScreenName();
        }
        if (i.hasExtra("status")) {
            return name + " " + ((Status) i.getSerializableExtra("status")).getText();
        }
        return name + " " + i.getStringExtra("text") + "|" + i.getIntExtra("cursor", -9) + "|"
                + i.getLongExtra("inReplyToStatusId", -1);
    }

    private static String notice() {
        return TwitterNotification.sTextmessage.getText().toString();
    }

    private static Status show(Account account, Status status) {
        try {
            // Fetches the status again through the given account, because the favorited and
            // retweeted-by-me flags depend on who asks.
            return StandIn.twitterOf(account).showStatus(status.getId());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean starred(String text) {
        // Builds a fresh row from the adapter, so the result follows current data rather than what
        // is drawn; the star is the right-hand compound drawable, index 2.
        View row = home.getAdapter().getView(position(text), null, home);
        return ((TimelineViewHolder) row.getTag()).content.getCompoundDrawables()[2] != null;
    }

    private static void yes() {
        // Fails unless a confirmation dialog is showing, then presses its positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.dismiss();
    }

    @Test
    public void tapsByFifthOpenTheirScreensAndPages() throws Exception {
        start(1, false);
        Status s = status(a1);
        String url = "http://twitter.com/" + a + "/status/" + s.getId();
        // Each case holds a place, a command number and the line next() should give.
        String[][] cases = {
                {"left", "2", "VIEW http://favstar.fm/users/" + a + "/recent"},
                {"center", "8", "TweetActivity " + a1 + "|1|" + s.getId()},
                {"right", "7", "TweetActivity  https://twitter.com/#!/" + a + "/status/" + s.getId() + "|0|-1"},
                {"left_long", "13", "UserActivity " + a},
                {"center_long", "16", "SearchActivity " + a1},
                {"right_long", "17", "SEND " + a + ": " + a1 + " [" + url + "]"},
                {"center", "1", "TweetActivity |0|-1"},
                {"center", "11", "TweetActivity " + a1 + "|1|-1"},
                {"center", "14", "VIEW https://market.android.com/details?id=com.product.kanzmrsw.tofubuster"},
                {"center", "15", "VIEW http://favstar.fm/t/" + s.getId()},
                {"center", "89", "TweetActivity （@" + a + "）|0|-1"},
                {"center", "90", "TweetActivity " + a1 + "|2|" + s.getId()},
        };
        // All cases use the same row and run in order; each must start exactly one intent, or the
        // next case reads a stale one.
        for (String[] c : cases) {
            run(c[0], Integer.parseInt(c[1]), a1);
            assertEquals(c[0] + " " + c[1], c[2], next());
        }
        // Command 0 starts nothing.
        run("center", 0, a1);
        assertNull(next());
    }

    @Test
    public void favoriteUnfavoriteToggleAndDialog() throws Exception {
        start(60, false);
        Status s = status(a1);
        run("center", Command.FAVORITE, a1);
        // Waits for the server flag, the row's star and the notice, because each of them is
        // updated separately.
        StandIn.waitUntil(() -> show(me, s).isFavorited() && starred(a1) && notice().startsWith("Favorited @" + a));
        run("center", Command.FAVORITE, a1);
        StandIn.waitUntil(() -> !show(me, s).isFavorited() && !starred(a1));
        StandIn.setPref("toggle", true); // Lv 60 skill: a favorite is never taken back
        run("center", Command.FAVORITE, a1);
        StandIn.waitUntil(() -> show(me, s).isFavorited() && starred(a1));
        run("center", Command.FAVORITE, a1);
        // A real sleep lets any background request run, then idle() runs the work posted to the
        // looper; the favorite must still stand.
        Thread.sleep(500); // time for a request the toggle skill must not send
        idle(1000);
        assertTrue(show(me, s).isFavorited() && starred(a1));
        // The dialog variant asks first, and yes() confirms it.
        run("center", Command.FAVORITE_DIALOG, b1);
        yes();
        StandIn.waitUntil(() -> show(me, status(b1)).isFavorited());
    }

    @Test
    public void retweetsFavCopyMultipleAndMilkyWay() throws Exception {
        String other = StandIn.unique("other");
        start(99, false, other);
        // nighHead is the setting Command.NIGHT needs, besides its level.
        StandIn.setPref("nighHead", true);
        // Index 0 is the extra account, signed in before me.
        Account second = new AccountManager(main).getAccount(0);
        assertEquals(other, second.getScreenName());
        run("center", Command.RETWEET, a1);
        StandIn.waitUntil(() -> show(me, status(a1)).isRetweetedByMe());
        run("center", Command.RETWEET_DIALOG, b1);
        yes();
        StandIn.waitUntil(() -> show(me, status(b1)).isRetweetedByMe());
        run("center", Command.FAVORITE_COPY, b0);
        Twitter mine = StandIn.twitterOf(me);
        // FAVORITE_COPY both favorites the tweet and posts its text from me; mineSays checks the
        // post.
        StandIn.waitUntil(() -> show(me, status(b0)).isFavorited() && mineSays(mine, b0));
        run("center", Command.MULTIPLE, b1);
        yes();
        // MULTIPLE favorites the tweet with both signed-in accounts, me and second.
        StandIn.waitUntil(() -> show(me, status(b1)).isFavorited() && show(second, status(b1)).isFavorited());
        run("center", Command.NIGHT, a1);
        yes();
        // NIGHT favorites a1 and also a0, the earlier tweet by the same author.
        StandIn.waitUntil(() -> show(me, status(a1)).isFavorited() && show(me, status(a0)).isFavorited());
    }

    private static boolean mineSays(Twitter mine, String text) {
        try {
            // Reads me's own timeline; any request failure fails the test.
            return mine.getUserTimeline().stream().anyMatch(t -> t.getText().equals(text));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void detailMenuAndLockedTweets() throws Exception {
        start(99, true);
        // The menu preference lists entries by number, and directReply adds the Direct reply
        // entry.
        StandIn.setPref("menu", "0,2,3,5,10");
        StandIn.setPref("directReply", true);
        assertEquals(List.of("Copy", "Reply", "Retweet", "Favorite", "Share", "Direct reply", "@" + b), menu(b1));
        // For a's protected tweet the menu leaves out Copy and Retweet; the last entry is always
        // the author's @name.
        assertEquals(List.of("Reply", "Favorite", "Share", "Direct reply", "@" + a), menu(a1));
        // Indexed by row - 1. Rows 1, 4 and 5 of the protected menu are Reply, Direct reply and
        // @a, and row 0 is the header.
        String[] results = {"TweetActivity " + a1 + "|1|" + status(a1).getId(), null, null,
                "TweetActivity " + a1 + "|2|" + status(a1).getId(), "UserActivity " + a};
        for (int row : new int[] {1, 4, 5}) { // Reply, Direct reply, @a
            if (row > 1) {
                // Each click closes the menu, so it is opened again before the next row.
                menu(a1);
            }
            ListView list = StandIn.lists(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
            list.performItemClick(null, row, row);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(results[row - 1], next());
        }
        ((OptionMenu) ShadowDialog.getLatestDialog()).setData(status(b1)); // the same menu, filled again
        ListView again = StandIn.lists(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
        // Filling the menu again must not add a second header.
        assertEquals(1, again.getHeaderViewsCount());
        assertEquals("@" + b, again.getAdapter().getItem(again.getAdapter().getCount() - 1));
        for (int c : new int[] {Command.RETWEET, Command.RETWEET_DIALOG, Command.RETWEET_QUOTE, Command.COPY,
                Command.FAVORITE_COPY, Command.SHARE}) {
            // Cleared before each command, so any confirmation dialog the command opens is caught.
            ShadowAlertDialog.reset();
            run("center", c, a1);
            assertNull(next());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // The refusal ends with the protected notice, and nothing was retweeted or favorited.
        StandIn.waitUntil(() -> notice().equals("This tweet is protected"));
        assertFalse(show(me, status(a1)).isRetweetedByMe() || show(me, status(a1)).isFavorited());
    }

    @Test
    public void skillsRefusedAndFailedFavoriteTakesTheStarBack() throws Exception {
        // With PP_multiple at 0 before start, MULTIPLE is refused for lack of PP.
        RuntimeEnvironment.getApplication().getSharedPreferences("lvSystem", 0).edit().putInt("PP_multiple", 0).commit();
        start(1, false);
        run("center", Command.MULTIPLE, b1); // PP is checked before the level
        StandIn.waitUntil(() -> notice().equals(main.getString(R.string.no_PP)));
        run("center", Command.NIGHT, b1); // Milky Way needs Lv 20 and its setting
        StandIn.waitUntil(() -> notice().equals(main.getString(R.string.no_lv)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        long id = status(a1).getId();
        // Deleting a1 on the server makes the next favorite fail; the row must then lose its star,
        // and StatusList must not keep it favorited.
        StandIn.twitterAs(a).destroyStatus(id);
        run("center", Command.FAVORITE, a1);
        StandIn.waitUntil(() -> notice().equals(main.getString(R.string.error)));
        assertFalse(StatusList.isFavorited(id) || starred(a1));
    }

    /** The entries of the detail menu a centre tap opens on the row. */
    private List<String> menu(String text) {
        run("center", Command.MENU, text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OptionMenu && dialog.isShowing());
        ListView list = StandIn.lists(dialog.getWindow().getDecorView()).get(0);
        List<String> out = new ArrayList<String>();
        // Starts at 1 to skip the header item.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            out.add((String) list.getAdapter().getItem(i));
        }
        return out;
    }

    @Test
    public void keysOnTheSelectedRow() throws Exception {
        start(1, false);
        Status s = status(a1);
        // Keys act on the selected row of the focused list.
        home.requestFocus();
        select(a1);
        // Letters map to commands: D opens the detail menu, R replies, Q quotes the link, T opens
        // an external page, U the author's page, W an empty compose, S a compose with the text, V
        // retweets after confirming and F favorites.
        key(KeyEvent.KEYCODE_D, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof OptionMenu);
        ShadowDialog.getLatestDialog().dismiss();
        key(KeyEvent.KEYCODE_R, 0);
        assertEquals("TweetActivity " + a1 + "|1|" + s.getId(), next());
        key(KeyEvent.KEYCODE_Q, 0);
        assertEquals("TweetActivity  https://twitter.com/#!/" + a + "/status/" + s.getId() + "|0|-1", next());
        key(KeyEvent.KEYCODE_T, 0);
        assertEquals("VIEW https://market.android.com/details?id=com.product.kanzmrsw.tofubuster", next());
        key(KeyEvent.KEYCODE_U, 0);
        assertEquals("VIEW https://twitter.com/#!/" + a, next());
        key(KeyEvent.KEYCODE_W, 0);
        assertEquals("TweetActivity |0|-1", next());
        key(KeyEvent.KEYCODE_S, 0);
        assertEquals("TweetActivity " + a1 + "|1|-1", next());
        key(KeyEvent.KEYCODE_V, 0);
        yes();
        StandIn.waitUntil(() -> show(me, s).isRetweetedByMe());
        key(KeyEvent.KEYCODE_F, 0);
        StandIn.waitUntil(() -> show(me, s).isFavorited());
        select(b0); // the favorite's timeline update moved the selection to the first visible row
        Status next = status(b0);
        // Alt+S favorites the tweet and posts a copy from me, like FAVORITE_COPY.
        key(KeyEvent.KEYCODE_S, KeyEvent.META_ALT_ON);
        Twitter mine = StandIn.twitterOf(me);
        StandIn.waitUntil(() -> show(me, next).isFavorited() && mineSays(mine, b0));
        select(a0);
        key(KeyEvent.KEYCODE_0, 0); // to the top: the pull header can't be selected, so the newest row
        assertEquals(position(b1), home.getSelectedItemPosition());
        // The newest row is also scrolled into view.
        assertTrue(home.getFirstVisiblePosition() <= position(b1));
    }

    private void select(String text) {
        // After nine moves the test fails rather than looping forever.
        for (int i = 0; home.getSelectedItemPosition() != position(text); i++) {
            assertTrue(i < 9);
            key(home.getSelectedItemPosition() < position(text) ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP, 0);
        }
    }

    private void key(int code, int meta) {
        long t = SystemClock.uptimeMillis();
        // Down and up both go through the activity, so its own key handling sees them.
        main.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta));
        main.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0, meta));
        idle(100);
    }

    @Test
    public void selectModeComposesToPickedRows() throws Exception {
        start(1, false);
        // A centre tap on the title indicator turns select mode on.
        View title = main.findViewById(R.id.indicator);
        centreTap(title);
        StandIn.setPref("center_long", "10");
        tap(b0, CENTRE, true); // a long tap does nothing in select mode
        assertNull(ShadowDialog.getLatestDialog());
        // In select mode a tap at any place picks the row's author; centre, right and left all do.
        tap(a1, CENTRE, false);
        tap(b1, RIGHT, false);
        tap(a0, LEFT, false); // picked and dropped again
        tap(a0, LEFT, false);
        assertNull(next());
        main.findViewById(R.id.TweetButton).performClick();
        // The compose starts with a dot, then each picked author once: a (tapped through a1 and
        // a0), then b.
        assertEquals("TweetActivity .@" + a + " @" + b + " |1|-1", next());
        centreTap(title); // second round ends with the second centre tap
        tap(b0, CENTRE, false);
        centreTap(title);
        // The second round picked only b.
        assertEquals("TweetActivity .@" + b + " |1|-1", next());
        tap(b0, CENTRE, false); // back in normal mode: the centre command (detail menu) runs
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void centreTap(View title) {
        // Presses the middle of the view for 50 ms.
        float x = title.getWidth() / 2f, y = title.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }
}
