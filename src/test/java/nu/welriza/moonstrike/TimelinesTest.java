/*
 * Exercises the Home, Mentions and chosen user-list pages of MoonStrikeActivity: paging older
 * tweets, holding streamed rows during a touch, pull-to-refresh, mention highlighting and list
 * pages added from settings. The signed-in account is set up first, through signInFollowing or
 * directly, and open then builds the activity. With streaming on, open waits until StandIn reports
 * a user stream for that account. Touches are fed as synthetic MotionEvents through
 * dispatchTouchEvent. Rows are read back as Status objects through StandIn.statuses.
 */
package nu.welriza.moonstrike;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nu.welriza.moonstrike.activity.MoonStrikeActivity;
import nu.welriza.moonstrike.sub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import twitter4j.Status;
import twitter4j.Twitter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Home, Mentions and user-list pages of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TimelinesTest {
    /**
     * Set by open; root is its decor view and is where every list lookup starts.
     */
    private MoonStrikeActivity main;
    private View root;
    /**
     * Must be set before open(true), which waits on this account's id.
     */
    private Account account;
    private String me;

    /**
     * 45 tweets give three loads: the first page holds 20, the "Read more" footer brings 40, and
     * scrolling to the end brings the last 5. The texts must then run exactly from "old 45" down
     * to "old 1".
     */
    @Test
    public void homeLoadsOlderByFooterAndScrollAndHoldsStreamedTweetsWhileTouched() throws Exception {
        Twitter friend = signInFollowing(StandIn.unique("friend"));
        for (int i = 1; i <= 45; i++) friend.updateStatus("old " + i);
        StandIn.setPref("load_home", true);
        open(true);
        StandIn.waitUntil(() -> StandIn.listShowing(root, "old 45") != null);
        ListView home = StandIn.listShowing(root, "old 45");
        assertEquals(20, StandIn.statuses(home).size());
        // getView is called with no convertView, so a fresh footer row is inflated and its label
        // can be read.
        View footer = home.getAdapter().getView(home.getCount() - 1, null, home); // the "Read more" row
        assertEquals("Read more", ((TextView) footer.findViewById(R.id.reload)).getText().toString());
        home.performItemClick(footer, home.getCount() - 1, 0);
        StandIn.waitUntil(() -> StandIn.statuses(home).size() == 40);
        home.setSelection(home.getCount() - 1); // scrolled to the end
        StandIn.waitUntil(() -> StandIn.statuses(home).size() == 45);
        for (int i = 0; i < 45; i++) assertEquals("old " + (45 - i), texts(home).get(i)); // max_id: no gap, no repeat

        home.setSelection(0);
        StandIn.waitUntil(() -> home.getFirstVisiblePosition() == 0);
        friend.updateStatus("live one");
        StandIn.waitUntil(() -> "live one".equals(texts(home).get(0)));
        View page = (View) home.getParent();
        // The touch is not ended before the next tweet arrives, so the page counts as being
        // scrolled while "held back" is streamed.
        touch(page, MotionEvent.ACTION_DOWN, 200, 0);
        friend.updateStatus("@" + me + " held back"); // a reply: Mentions shows it at once
        StandIn.waitUntil(() -> StandIn.listShowing(root, "held back") != null);
        Thread.sleep(300); // the stream thread posts the Home row just after the Mentions one
        // Running the main looper after the sleep makes sure any Home insert that was posted would
        // already be applied, so the assertFalse tests the hold and not a delay.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts(home).contains("@" + me + " held back"));
        touch(page, MotionEvent.ACTION_MOVE, 150, 100);
        touch(page, MotionEvent.ACTION_MOVE, 100, 200);
        touch(page, MotionEvent.ACTION_MOVE, 100, 2000);
        // After the finger lifts, the held row is expected on top, above "live one" and "old 45".
        touch(page, MotionEvent.ACTION_UP, 100, 2000); // scrolling stops
        StandIn.waitUntil(() -> texts(home).contains("@" + me + " held back"));
        assertEquals(Arrays.asList("@" + me + " held back", "live one", "old 45"), texts(home).subList(0, 3));
        home.setSelection(0);
        // With the stream on, a pull on Home must not start a refresh.
        pull((PullToRefreshListView) page); // streaming: no pull on Home
        assertFalse(((PullToRefreshListView) page).isRefreshing());
    }

    /**
     * twiccaMode with open(false) runs Home without a stream, so new tweets come only from a pull.
     * After 5 plus 2 tweets, the list is p 7 down to p 1. The 20 new tweets then fill a whole
     * page, so the older rows are dropped and exactly q 20 to q 1 remain.
     */
    @Test
    public void homePullToRefreshInPullModeLoadsNewerTweets() throws Exception {
        Twitter friend = signInFollowing(StandIn.unique("friend"));
        for (int i = 1; i <= 5; i++) friend.updateStatus("p " + i);
        StandIn.setPref("load_home", true);
        StandIn.setPref("twiccaMode", true);
        open(false);
        StandIn.waitUntil(() -> StandIn.listShowing(root, "p 5") != null);
        ListView home = StandIn.listShowing(root, "p 5");
        friend.updateStatus("p 6");
        friend.updateStatus("p 7");
        PullToRefreshListView page = (PullToRefreshListView) home.getParent();
        pull(page);
        StandIn.waitUntil(() -> StandIn.statuses(home).size() == 7 && !page.isRefreshing());
        assertEquals(Arrays.asList("p 7", "p 6", "p 5", "p 4", "p 3", "p 2", "p 1"), texts(home));
        for (int i = 1; i <= 20; i++) friend.updateStatus("q " + i);
        pull(page); // a full page of 20 may leave a gap: the older rows are dropped
        StandIn.waitUntil(() -> "q 20".equals(texts(home).get(0)) && !page.isRefreshing());
        assertEquals(20, texts(home).size());
        assertEquals("q 1", texts(home).get(19));
    }

    /**
     * The ego list has "moonpie" as a positive word and "stale" as a negative one. So "fresh
     * moonpie" joins Mentions without being a reply, while "stale moonpie" is kept out. The reply
     * also raises a notification with the on_reply text, the tweet text and the black_reply
     * background.
     */
    @Test
    public void mentionsGetStreamedRepliesWithNotificationAndEgoHits() throws Exception {
        KeywordList ego = new KeywordList(RuntimeEnvironment.getApplication(), "ego");
        ego.addPositiveWord("moonpie");
        ego.addNegativeWord("stale");
        String name = StandIn.unique("friend");
        Twitter friend = signInFollowing(name);
        friend.updateStatus("@" + me + " early");
        open(true);
        StandIn.waitUntil(() -> StandIn.listShowing(root, "early") != null); // Mentions loaded at start
        ListView mentions = StandIn.listShowing(root, "early");
        friend.updateStatus("@" + me + " good night");
        StandIn.waitUntil(() -> texts(mentions).contains("@" + me + " good night"));
        String replied = RuntimeEnvironment.getApplication().getString(R.string.on_reply, name) + " :";
        StandIn.waitUntil(() -> replied.equals(String.valueOf(TwitterNotification.sMessageView.getText())));
        assertEquals("@" + me + " good night", TwitterNotification.sTweet.getText().toString());
        assertEquals(main.getResources().getColor(R.color.black_reply),
                ((ColorDrawable) TwitterNotification.sLayout.getBackground()).getColor());
        friend.updateStatus("stale moonpie");
        friend.updateStatus("@" + me + " moonpie too");
        friend.updateStatus("fresh moonpie");
        StandIn.waitUntil(() -> texts(mentions).contains("fresh moonpie"));
        assertEquals(Arrays.asList("fresh moonpie", "@" + me + " moonpie too", "@" + me + " good night", "@" + me + " early"),
                texts(mentions));
    }

    /**
     * The lists are written into the account before the screen opens, so the first chosen list
     * becomes pager page 3. Reopening settings and returning RESULT_OK after a second list is
     * saved must add page 4 for "Night" while list 0 keeps its two loaded statuses. A pull on the
     * new page loads the member's tweets.
     */
    @Test
    public void chosenUserListsGetPagesThatLoadAndRefresh() throws Exception {
        StandIn.fresh();
        me = StandIn.unique("me");
        account = StandIn.signIn(me);
        String member = StandIn.unique("member");
        Twitter crew = StandIn.twitterAs(member);
        crew.updateStatus("crew 1");
        long crewId = StandIn.get().createList(me, "Crew", member);
        long nightId = StandIn.get().createList(me, "Night", member);
        choose(crewId, "Crew");
        StandIn.setPref("load_list", true);
        open(false);
        StandIn.waitUntil(() -> StandIn.listShowing(root, "crew 1") != null);
        assertSame(UserListGroup.getList(0), StandIn.listShowing(root, "crew 1"));
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals("Crew", pager.getAdapter().getPageTitle(3));
        crew.updateStatus("crew 2");
        pull(UserListGroup.getViewPage(0));
        StandIn.waitUntil(() -> StandIn.statuses(UserListGroup.getList(0)).size() == 2);
        assertEquals(Arrays.asList("crew 2", "crew 1"), texts(UserListGroup.getList(0)));

        // settings: a second list is chosen, and the main screen is reset when they close
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        // The second list is saved before the result is delivered, just as settings would have
        // saved it before closing.
        choose(crewId, "Crew", nightId, "Night");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(2, UserListGroup.size());
        assertEquals(2, UserListGroup.getStatuses(0).size());
        pager.setCurrentItem(4);
        assertEquals("Night", pager.getAdapter().getPageTitle(4));
        assertTrue(StandIn.lists(root).contains(UserListGroup.getList(1)));
        pull(UserListGroup.getViewPage(1));
        StandIn.waitUntil(() -> StandIn.statuses(UserListGroup.getList(1)).size() == 2);
        assertEquals(Arrays.asList("crew 2", "crew 1"), texts(UserListGroup.getList(1)));
    }

    /**
     * Follows the other user so that user's tweets belong in Home. It returns that user's client
     * for posting.
     */
    private Twitter signInFollowing(String other) throws Exception {
        StandIn.fresh();
        me = StandIn.unique("me");
        account = StandIn.signIn(me);
        Twitter twitter = StandIn.twitterAs(other);
        StandIn.twitterOf(account).createFriendship(other);
        return twitter;
    }

    /** Starts the main screen; with stream, waits until the user stream is open on the stand-in. */
    private void open(boolean stream) throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a touch screen
        main = Robolectric.buildActivity(MoonStrikeActivity.class).setup().get();
        root = main.getWindow().getDecorView();
        if (stream) {
            // Without this wait, tweets posted right after open could go out before the stream is
            // listening.
            StandIn.waitUntil(() -> StandIn.get().streaming(account.getId()));
        }
    }

    /** The lists chosen in settings (id, name pairs), stored as SettingActivity's edit-lists does. */
    private static void choose(Object... lists) {
        // Each odd/even pair becomes one AccountUserList. An odd argument count fails on the
        // missing name.
        AccountManager manager = new AccountManager(RuntimeEnvironment.getApplication());
        Account account = manager.getDefaultAccount();
        List<AccountUserList> chosen = new ArrayList<AccountUserList>();
        for (int i = 0; i < lists.length; i += 2) {
            AccountUserList list = new AccountUserList();
            // Unboxing, then narrowing to int. For example, 5L becomes 5, but an id above
            // Integer.MAX_VALUE would wrap.
            list.setId((int) (long) (Long) lists[i]);
            list.setName((String) lists[i + 1]);
            chosen.add(list);
        }
        account.setUserLists(chosen);
        // Stored through AccountManager.update, where the activity reads it when it starts.
        manager.update(account);
    }

    private static void touch(View view, int action, float y, long time) {
        // Down time 0, event time as given, x fixed at 100, and meta state 0. The caller's time
        // values keep the events in order.
        MotionEvent event = MotionEvent.obtain(0, time, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatch has returned, since it is not used again.
        event.recycle();
    }

    /** A finger drags the page down to its top and on by 150 px, and lets go. */
    private static void pull(PullToRefreshListView page) {
        // Down at y 5 (time 0), then moves to y 80, 155, 230 and 305 at times 100 to 400, then up
        // at y 305. That is a 300 px drag in all.
        for (int i = 0; i <= 4; i++) touch(page, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 5 + 75 * i, 100 * i);
        touch(page, MotionEvent.ACTION_UP, 305, 1000);
    }

    /**
     * Status texts of the list's rows, in list order, with no header or footer.
     */
    private static List<String> texts(ListView list) {
        List<String> out = new ArrayList<String>();
        for (Status status : StandIn.statuses(list)) out.add(status.getText());
        return out;
    }
}
