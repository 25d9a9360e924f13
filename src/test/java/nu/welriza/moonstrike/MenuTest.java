/*
 * Robolectric tests for the main screen's popup menu, plus static helpers that LevelTest reuses.
 * start keeps the built activity in the static main field, which tap, title and menu read, so
 * start must run first. stop cleans up that activity's stream and clears the field. menu picks an
 * item by opening the popup through MenuButton, calling its listener directly and idling the main
 * looper. notice polls the two static TwitterNotification text views until one contains the text.
 */
package nu.welriza.moonstrike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.ListView;

import nu.welriza.moonstrike.activity.MoonStrikeActivity;
import nu.welriza.moonstrike.activity.SettingActivity;
import nu.welriza.moonstrike.activity.TweetActivity;
import nu.welriza.moonstrike.sub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import twitter4j.Status;
import twitter4j.TwitterStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Activity from the latest start, shared across test classes through static access; stop
     * resets it to null.
     */
    static MoonStrikeActivity main;

    /** Starts the main screen (also used by LevelTest and StreamEventsTest); streaming unless twiccaMode is set. */
    static MoonStrikeActivity start(Intent intent) {
        // Clears leftover notice text from an earlier start, so notice cannot match a stale
        // message.
        if (TwitterNotification.sTextmessage != null) {
            TwitterNotification.sTextmessage.setText("");
            TwitterNotification.sMessageView.setText("");
        }
        main = Robolectric.buildActivity(MoonStrikeActivity.class, intent).setup().get();
        // In streaming mode, start returns only after the connected notice has appeared.
        if (!Setting.twiccaMode()) {
            notice("Stream connected");
        }
        return main;
    }

    @After
    public void stop() throws Exception {
        // twitterStream is private and read by reflection; cleanUp on the twitter4j stream shuts
        // its connection down before the next test.
        java.lang.reflect.Field f = MoonStrikeActivity.class.getDeclaredField("twitterStream");
        f.setAccessible(true);
        if (main != null && f.get(main) != null) {
            ((TwitterStream) f.get(main)).cleanUp();
        }
        main = null;
    }

    /** Waits until a notice (text or image toast) shows the text. */
    static void notice(String text) {
        // Either view may carry the notice; String.valueOf turns a null text into "null" instead
        // of throwing.
        StandIn.waitUntil(() -> String.valueOf(TwitterNotification.sTextmessage.getText()).contains(text)
                || String.valueOf(TwitterNotification.sMessageView.getText()).contains(text));
    }

    /** The stored level, as a previous run saved it. */
    static void level(int lv, int exp) {
        // commit writes synchronously, so an activity started afterwards reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("lvSystem", Context.MODE_PRIVATE).edit()
                .putInt("level", lv).putInt("experience", exp).commit();
    }

    static int stored(String key) {
        // Returns -1 when the key was never stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("lvSystem", Context.MODE_PRIVATE).getInt(key, -1);
    }

    /** Waits for a row showing the text and taps it (left fifth: favorite, by default). */
    static Status tap(String text) {
        StandIn.waitUntil(() -> StandIn.listShowing(main.getWindow().getDecorView(), text) != null);
        ListView list = StandIn.listShowing(main.getWindow().getDecorView(), text);
        // Scans adapter items from position 0 for a Status containing the text; the loop has no
        // bound and ends only by returning.
        for (int i = 0; ; i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Status && ((Status) row).getText().contains(text)) {
                // The item is clicked with no view; only the position matters here.
                list.performItemClick(null, i, 0);
                return (Status) row;
            }
        }
    }

    static CharSequence title() {
        // Pager page 2 is the one whose title carries the level, as in "MoonStrikeSub - Lv.2".
        return ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getPageTitle(2);
    }

    /** Opens the menu from the MenuButton and picks the item; returns the title it had. */
    static String menu(int id) {
        // Opening the popup makes it the latest one, whose listener then receives the chosen item
        // directly.
        main.findViewById(R.id.MenuButton).performClick();
        MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
        // Idling the main looper runs the work the item posted before the test continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return item.getTitle().toString();
    }

    @Test
    public void menuAccountSwitchesToTheOtherAccountAndReloads() throws Exception {
        StandIn.fresh();
        StandIn.setPref("twiccaMode", true);
        StandIn.setPref("load_home", true);
        Account a = StandIn.signIn(StandIn.unique("first"));
        StandIn.twitterOf(a).updateStatus("tweet of first");
        Account b = StandIn.signIn(StandIn.unique("second"));
        start(null);
        menu(R.id.menu_account);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Accounts are listed as "@" plus screen name in sign-in order, and position 1 is checked.
        assertEquals("@" + a.getScreenName(), dialog.getListView().getAdapter().getItem(0));
        assertEquals("@" + b.getScreenName(), dialog.getListView().getAdapter().getItem(1));
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        // Choosing the first account makes it the default and restarts the screen: the activity
        // finishes and launches MoonStrikeActivity again.
        shadowOf(dialog).clickOnItem(0);
        assertEquals(a.getId(), new AccountManager(main).getDefaultAccount().getId());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MoonStrikeActivity.class.getName(), next.getComponent().getClassName());
        // Starting with that intent must load the first account's tweet.
        start(next);
        StandIn.waitUntil(() -> StandIn.listShowing(main.getWindow().getDecorView(), "tweet of first") != null);
    }

    @Test
    public void menuSettingsReturnResetsAndFavstarOpensThePage() {
        StandIn.fresh();
        StandIn.setPref("twiccaMode", true);
        Account me = StandIn.signIn(StandIn.unique("menu"));
        start(null);
        menu(R.id.menu_setting);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is started for a result with request code 3.
        assertEquals(3, settings.requestCode);
        // The skin changes while settings is open; the canceled result still reapplies it, which
        // the white background shows.
        StandIn.setPref("skin", "white");
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Color.WHITE, ((ColorDrawable) main.findViewById(R.id.MainLayout).getBackground()).getColor());
        menu(R.id.menu_favstar);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The opened page's address embeds the account's screen name.
        assertEquals("http://favstar.fm/users/" + me.getScreenName() + "/recent", page.getDataString());
    }

    @Test
    public void menuConnectDisconnectsAndReconnectsTheStream() {
        StandIn.fresh();
        StandIn.signIn(StandIn.unique("menu"));
        start(null);
        // While connected, the item reads "Disconnect stream"; after it is picked, the next pick
        // offers "Connect stream".
        assertEquals("Disconnect stream", menu(R.id.menu_connect));
        notice("Stream disconnected");
        assertEquals("Connect stream", menu(R.id.menu_connect));
        notice("Stream connected");
        // Reopening the popup without picking checks the title after reconnecting.
        main.findViewById(R.id.MenuButton).performClick();
        assertEquals("Disconnect stream", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_connect).getTitle());
    }

    @Test
    public void menuLevelTweetComposesBelowLevel5AndPostsFromIt_menuSaveShowsExp() throws Exception {
        StandIn.fresh();
        StandIn.setPref("twiccaMode", true);
        Account me = StandIn.signIn(StandIn.unique("menu"));
        start(null);
        // Below level 5, the first pick shows a notice and opens the composer with the level text.
        menu(R.id.menu_hoge);
        notice("Level tweeted");
        assertEquals("I am level 1 now!", shadowOf(main).getNextStartedActivity().getStringExtra("text"));
        // A second pick opens TweetActivity again, now with a different fixed text.
        menu(R.id.menu_hoge);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(TweetActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("(\u00b4\u3078\u03c9\u3078`*)", again.getStringExtra("text"));

        // With level 5 stored and the screen restarted, the pick posts directly instead of
        // composing.
        level(5, 900);
        start(null);
        assertEquals("MoonStrikeSub - Lv.5", title());
        menu(R.id.menu_hoge);
        // Reading the timeline can throw a checked exception, so the condition swallows it and
        // lets the wait retry.
        StandIn.waitUntil(() -> {
            try {
                return StandIn.twitterOf(me).getUserTimeline().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("I am level 5 now!", StandIn.twitterOf(me).getUserTimeline().get(0).getText());
        // Nothing was composed this time.
        assertNull(shadowOf(main).getNextStartedActivity());
        menu(R.id.menu_save);
        notice("@" + me.getScreenName() + ": 4000 EXP to the next level");
        // menu_save also sets the "eps" flag in the level store.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("lvSystem", Context.MODE_PRIVATE).getBoolean("eps", false));
    }
}
