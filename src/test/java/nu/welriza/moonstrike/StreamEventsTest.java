/*
 * Checks that events made by other accounts reach the already running main screen through the user
 * stream: follow and favorite notices, rows vanishing when a tweet is deleted, and block and
 * unblock updating the stored blocked ids. The screen is started by MenuTest.start and read from
 * MenuTest's static main field. Notices are awaited through MenuTest.notice. Each test calls
 * StandIn.fresh and signIn before starting the screen, and the events are made afterwards, so they
 * can only arrive over the stream.
 */
package nu.welriza.moonstrike;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Status;
import twitter4j.Twitter;

import static nu.welriza.moonstrike.MenuTest.notice;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The stream tests share MenuTest's screen and helpers instead of starting the activity
 * themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamEventsTest {

    /**
     * Cleanup is delegated to MenuTest.stop, through a new instance, so these tests end the same
     * way MenuTest's own tests do.
     */
    @After
    public void stop() throws Exception {
        new MenuTest().stop();
    }

    /**
     * MenuTest.main is static and is set by MenuTest.start, so this is only valid after start has
     * run.
     */
    private static View screen() {
        return MenuTest.main.getWindow().getDecorView();
    }

    private static void shown(String text) {
        StandIn.waitUntil(() -> StandIn.listShowing(screen(), text) != null);
    }

    @Test
    public void streamFollowFavoriteUnfavoriteAndDeletionHaveTheirEffect() throws Exception {
        StandIn.fresh();
        Account me = StandIn.signIn(StandIn.unique("ev"));
        String fan = StandIn.unique("fan");
        Twitter other = StandIn.twitterAs(fan);
        MenuTest.start(null);
        other.createFriendship(me.getScreenName());
        notice("@" + fan + " followed you");
        Status mine = StandIn.twitterOf(me).updateStatus("a tweet to favorite");
        shown("a tweet to favorite");
        other.createFavorite(mine.getId());
        notice("@" + fan + " favorited");
        other.destroyFavorite(mine.getId());
        notice("@" + fan + " unfavorited");

        StandIn.twitterOf(me).createFriendship(fan);
        Status gone = other.updateStatus("soon deleted");
        shown("soon deleted");
        other.destroyStatus(gone.getId());
        StandIn.waitUntil(() -> StandIn.listShowing(screen(), "soon deleted") == null);
    }

    /**
     * The friend is followed before the screen starts, so the friend's tweets and retweets stream
     * into Home. The troll is never followed and is seen only through the friend's retweets.
     */
    @Test
    public void streamBlockAndUnblockKeepBlockedIdsAndDropBlockedUsersTweets() throws Exception {
        StandIn.fresh();
        Account me = StandIn.signIn(StandIn.unique("ev"));
        String friend = StandIn.unique("friend");
        String troll = StandIn.unique("troll");
        Twitter f = StandIn.twitterAs(friend);
        Twitter t = StandIn.twitterAs(troll);
        StandIn.twitterOf(me).createFriendship(friend);
        MenuTest.start(null);
        // The block is made through the API, and the wait passes only when AccountManager reports
        // it, meaning the stream's block event has updated the stored ids.
        long trollId = StandIn.twitterOf(me).createBlock(troll).getId();
        AccountManager accounts = new AccountManager(MenuTest.main);
        StandIn.waitUntil(() -> accounts.isBlocking(trollId));
        // The friend's own tweet is posted after the retweet of the troll. Once it shows, the
        // earlier retweet would already have been handled, so its absence shows it was dropped.
        f.retweetStatus(t.updateStatus("troll one").getId());
        f.updateStatus("friend after block");
        shown("friend after block");
        assertNull(StandIn.listShowing(screen(), "troll one"));

        StandIn.twitterOf(me).destroyBlock(troll);
        StandIn.waitUntil(() -> !accounts.isBlocking(trollId));
        // This checks the stored list directly, as well as isBlocking.
        assertFalse(accounts.getDefaultAccount().getBlockingUsers().contains(trollId));
        f.retweetStatus(t.updateStatus("troll two").getId());
        shown("troll two");
        // After the unblock, new troll retweets show, but the one dropped earlier does not come
        // back.
        assertNull(StandIn.listShowing(screen(), "troll one"));
    }
}
