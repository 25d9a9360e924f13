/*
 * Robolectric tests drive UserActivity on the JVM. Each test calls StandIn.fresh() first, signs
 * one account in, and builds the other users' tweets, favorites and follows through Twitter
 * clients. It then opens the activity with an intent that names the user either by screen name or
 * by a User extra. Loads run asynchronously, so checks poll with StandIn.waitUntil before
 * asserting. The helpers read the screen through the list's adapter: header() asks for row 0, the
 * profile header, on each call, and text() reads a TextView inside it. tap() and menu() drive
 * clicks, popup items and confirm dialogs, then idle the main looper so posted work runs.
 */
package nu.welriza.moonstrike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import nu.welriza.moonstrike.activity.TweetActivity;
import nu.welriza.moonstrike.activity.UserActivity;
import nu.welriza.moonstrike.sub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.User;
import twitter4j.json.DataObjectFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    /**
     * The list's rows are the header at position 0, up to 20 statuses at positions 1 to 20, and
     * the footer at 21, and tapping the footer fetches the next page. With 25 items, page one
     * stops at 20 and page two adds 5, on both the tweets tab and the favorites tab.
     */
    @Test
    public void byScreenNameShowsCountsRelationAndPagesTweetsAndFavorites() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("me"), them = StandIn.unique("hare");
        StandIn.signIn(me);
        Twitter t = StandIn.twitterAs(them);
        // The author favorites each tweet, so both the tweet count and the favorite count reach
        // 25.
        for (int i = 0; i < 25; i++) {
            t.createFavorite(t.updateStatus("carrot " + i).getId());
        }
        // One account follows them and they follow me, so follows and followers are 1 each. Being
        // followed by them without following back shows as the fan relation.
        StandIn.twitterAs(StandIn.unique("fan")).createFriendship(them);
        t.createFriendship(me);
        Activity a = open(new Intent().putExtra("screenName", them));
        ListView list = list(a);
        // Waiting on all three covers the timeline, the relation lookup that fills the follow
        // button and the profile that fills the name, since these may finish in any order.
        StandIn.waitUntil(() -> StandIn.statuses(list).size() == 20 && text(a, R.id.follow_button).length() > 0
                && text(a, R.id.user_name).length() > 0);
        // The newest tweet comes first, so the last one posted leads the page.
        assertEquals("carrot 24", StandIn.statuses(list).get(0).getText());
        assertEquals("@" + them, text(a, R.id.screen_name));
        assertEquals("25 1 1 25", text(a, R.id.number_of_tweet) + " " + text(a, R.id.number_of_follow) + " "
                + text(a, R.id.number_of_follower) + " " + text(a, R.id.number_of_favorite));
        // The account has no location or url, so the header hides both rows.
        assertEquals(View.GONE, header(a).findViewById(R.id.location).getVisibility());
        assertEquals(View.GONE, header(a).findViewById(R.id.url).getVisibility());
        assertEquals(a.getString(R.string.relation_fan), text(a, R.id.relation));
        assertEquals(a.getString(R.string.follow_button), text(a, R.id.follow_button));
        tap(list, 21); // the footer row
        StandIn.waitUntil(() -> StandIn.statuses(list).size() == 25);
        // After page two, the 25th row is the oldest tweet.
        assertEquals("carrot 0", StandIn.statuses(list).get(24).getText());

        // Switching to favorites starts over at one page of 20 rather than adding to the 25 tweet
        // rows.
        header(a).findViewById(R.id.layout_favorite).performClick();
        StandIn.waitUntil(() -> StandIn.statuses(list).size() == 20);
        tap(list, 21);
        StandIn.waitUntil(() -> StandIn.statuses(list).size() == 25);
        assertEquals("carrot 0", StandIn.statuses(list).get(24).getText());
    }

    @Test
    public void tabSwitchedDuringALoadShowsOnlyItsOwnPagesAndTheHeaderRowRunsNothing() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("me"), them = StandIn.unique("owl");
        StandIn.signIn(me);
        Twitter t = StandIn.twitterAs(them), other = StandIn.twitterAs(StandIn.unique("mouse"));
        t.updateStatus("own words");
        // These 21 favorites of another user's tweets make one full page of 20 plus one row for
        // the next page.
        for (int i = 0; i < 21; i++) {
            t.createFavorite(other.updateStatus("liked " + i).getId());
        }
        Activity a;
        // Once the block ends, the pending tweets load may complete. The asserts below require
        // that it adds nothing, so the first row must be the newest favorite and not own words.
        synchronized (StandIn.get()) { // the tweets page is still loading when favorites is tapped
            a = open(new Intent().putExtra("screenName", them));
            header(a).findViewById(R.id.layout_favorite).performClick();
        }
        ListView list = list(a);
        StandIn.waitUntil(() -> StandIn.statuses(list).size() == 20);
        assertEquals("liked 20", StandIn.statuses(list).get(0).getText());
        // Tapping and long-pressing the header row must start no activity, which the null next
        // started activity checks.
        tap(list, 0); // the profile header row
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // A long press on the footer also fetches a page; it sits at row 21 after 20 favorites.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 21, 21); // the footer: the next favorites page
        StandIn.waitUntil(() -> StandIn.statuses(list).size() == 21);
        assertEquals("liked 0", StandIn.statuses(list).get(20).getText());
    }

    /**
     * The header is filled from the User extra, so these fields are asserted at once, and only the
     * relation needs a wait. The JSON keeps the id and profile image URL that showUser returns,
     * but sets its own name, location, url, description and four counts. Matching values therefore
     * show that the extra was used.
     */
    @Test
    public void byUserDataShowsNameLocationUrlAndDescription() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("me"), them = StandIn.unique("moon");
        StandIn.signIn(me);
        User real = StandIn.twitterAs(them).showUser(them);
        User user = DataObjectFactory.createUser("{\"id\":" + real.getId() + ",\"screen_name\":\"" + them
                + "\",\"name\":\"Moon Rabbit\",\"location\":\"Tsukuba\",\"url\":\"http://example.com/moon\","
                + "\"description\":\"mochi maker\",\"statuses_count\":7,\"friends_count\":3,\"followers_count\":5,"
                + "\"favourites_count\":2,\"profile_image_url\":\"" + real.getProfileImageURL() + "\"}");
        Activity a = open(new Intent().putExtra("hasUserData", true).putExtra("user", user));
        assertEquals("Moon Rabbit", text(a, R.id.user_name));
        // The first pager title is the name followed by the screen name with an @ in parentheses.
        assertEquals("Moon Rabbit (@" + them + ")", ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewpager))
                .getAdapter().getPageTitle(0));
        assertEquals("Tsukuba", text(a, R.id.location));
        assertEquals("http://example.com/moon", text(a, R.id.url));
        assertEquals("mochi maker", text(a, R.id.description));
        assertEquals("7 3 5 2", text(a, R.id.number_of_tweet) + " " + text(a, R.id.number_of_follow) + " "
                + text(a, R.id.number_of_follower) + " " + text(a, R.id.number_of_favorite));
        StandIn.waitUntil(() -> text(a, R.id.relation).length() > 0);
        // Neither account follows the other, which gives no relation.
        assertEquals(a.getString(R.string.relation_norelation), text(a, R.id.relation));
    }

    /**
     * Follow and follower lists page by 100. A count of 102 is the header, 100 users and the
     * footer. A count of 107 is the header, all 105 users and the footer.
     */
    @Test
    public void followingAndFollowerTabsPageUsersByHundred() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("me"), them = StandIn.unique("star");
        StandIn.signIn(me);
        Twitter t = StandIn.twitterAs(them);
        for (int i = 0; i < 105; i++) {
            String name = StandIn.unique("f");
            StandIn.twitterAs(name).updateStatus("hi " + i);
            t.createFriendship(name);
        }
        String follower = StandIn.unique("g");
        StandIn.twitterAs(follower).updateStatus("hello");
        StandIn.twitterAs(follower).createFriendship(them);
        Activity a = open(new Intent().putExtra("screenName", them));
        ListView list = list(a);
        StandIn.waitUntil(() -> text(a, R.id.follow_button).length() > 0);
        header(a).findViewById(R.id.layout_follow).performClick();
        StandIn.waitUntil(() -> list.getAdapter().getCount() == 102);
        tap(list, 101);
        StandIn.waitUntil(() -> list.getAdapter().getCount() == 107);
        tap(list, 106); // nothing left: the lookup of no ids fails, the rows stay as they were
        StandIn.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(107, list.getAdapter().getCount());

        header(a).findViewById(R.id.layout_follower).performClick();
        // The single follower gives three rows: the header, one user row and the footer.
        StandIn.waitUntil(() -> list.getAdapter().getCount() == 3);
        User user = (User) list.getAdapter().getItem(1);
        assertEquals(follower, user.getScreenName());
        // Tapping a user row opens another UserActivity that carries that User with hasUserData
        // set.
        tap(list, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("hasUserData", false));
        assertEquals(follower, ((User) next.getSerializableExtra("user")).getScreenName());
    }

    /**
     * These are the relation labels at each step. They follow me, so fan. Following back gives
     * friend, and unfollowing returns to fan. Blocking gives blocking, with the button reading
     * unblock. The follow button then unblocks to no relation, and a further follow gives follow
     * plus the followed message.
     */
    @Test
    public void followButtonAndBlockMenuKeepRelationInStep() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("me"), them = StandIn.unique("fan");
        Account account = StandIn.signIn(me);
        StandIn.twitterAs(them).createFriendship(me);
        Twitter mine = StandIn.twitterOf(account);
        Activity a = open(new Intent().putExtra("screenName", them));
        StandIn.waitUntil(() -> text(a, R.id.follow_button).length() > 0);
        assertEquals(a.getString(R.string.relation_fan), text(a, R.id.relation));

        clickFollow(a, R.string.relation_friend);
        assertEquals(a.getString(R.string.unfollow_button), text(a, R.id.follow_button));
        // Each UI step is also checked against showFriendship from the signed-in account's client,
        // not only against the label.
        assertTrue(mine.showFriendship(me, them).isSourceFollowingTarget());
        clickFollow(a, R.string.relation_fan);
        assertFalse(mine.showFriendship(me, them).isSourceFollowingTarget());

        menu(a, R.id.menu_block, R.string.block);
        StandIn.waitUntil(() -> text(a, R.id.relation).equals(a.getString(R.string.relation_blocking)));
        assertEquals(a.getString(R.string.unblock), text(a, R.id.follow_button));
        assertTrue(mine.showFriendship(me, them).isSourceBlockingTarget());
        clickFollow(a, R.string.relation_norelation);
        assertEquals(a.getString(R.string.follow_button), text(a, R.id.follow_button));
        assertFalse(mine.showFriendship(me, them).isSourceBlockingTarget());
        clickFollow(a, R.string.relation_follow);
        // TwitterNotification.sTextmessage is polled until it shows the followed message.
        StandIn.waitUntil(() -> a.getString(R.string.followed).equals(TwitterNotification.sTextmessage.getText().toString()));
    }

    /**
     * A title of -1 tells menu() that the item acts at once with no confirm dialog. This holds for
     * reply, the second spam report and the three link items.
     */
    @Test
    public void menuRepliesReportsSpamUnblocksAndOpensLinks() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("me"), them = StandIn.unique("spam");
        Account account = StandIn.signIn(me);
        StandIn.twitterAs(them).updateStatus("buy now");
        Activity a = open(new Intent().putExtra("screenName", them));
        StandIn.waitUntil(() -> text(a, R.id.follow_button).length() > 0);

        menu(a, R.id.menu_reply, -1);
        Intent reply = shadowOf(a).getNextStartedActivity();
        assertEquals(TweetActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("@" + them + " ", reply.getStringExtra("text"));
        assertEquals(1, reply.getIntExtra("cursor", 0));

        menu(a, R.id.menu_spam, R.string.report_for_spam);
        StandIn.waitUntil(() -> a.getString(R.string.reported_for_spam).equals(TwitterNotification.sTextmessage.getText().toString()));
        // Reporting spam also leaves the relation as blocking.
        assertEquals(a.getString(R.string.relation_blocking), text(a, R.id.relation));
        assertTrue(StandIn.twitterOf(account).showFriendship(me, them).isSourceBlockingTarget());
        // A second spam report while blocking asks nothing and only gives the already blocked
        // message.
        menu(a, R.id.menu_spam, -1);
        StandIn.waitUntil(() -> a.getString(R.string.already_blocked).equals(TwitterNotification.sTextmessage.getText().toString()));
        // While blocking, the block item is titled unblock, and menu() checks that title against
        // the dialog's title.
        menu(a, R.id.menu_block, R.string.unblock);
        StandIn.waitUntil(() -> text(a, R.id.relation).equals(a.getString(R.string.relation_norelation)));
        assertFalse(StandIn.twitterOf(account).showFriendship(me, them).isSourceBlockingTarget());

        int[] links = {R.id.menu_favstar, R.id.menu_twilog, R.id.menu_twitter};
        String[] urls = {"http://favstar.fm/users/" + them + "/recent", "http://twilog.org/" + them, "https://twitter.com/" + them};
        // Each link item opens an ACTION_VIEW intent for the URL at the same index.
        for (int i = 0; i < 3; i++) {
            menu(a, links[i], -1);
            Intent link = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(urls[i], link.getDataString());
        }
    }

    // ---- helpers ----

    private static Activity open(Intent intent) {
        // setClass names UserActivity as the component. setup() then takes the activity through
        // create, start and resume, so the list and header exist on return.
        intent.setClass(RuntimeEnvironment.getApplication(), UserActivity.class);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    private static ListView list(Activity a) {
        // This takes the first ListView that StandIn.lists finds under the decor view, and the
        // tests rely on that being the profile list.
        return StandIn.lists(a.getWindow().getDecorView()).get(0);
    }

    private static View header(Activity a) {
        ListView list = list(a);
        // Position 0 is the profile header row. Passing null as the recycled view asks the adapter
        // for the row on each call, so every read goes through the adapter's current state.
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(Activity a, int id) {
        return ((TextView) header(a).findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // The item click gets no view and uses the position as the id too. Idling the main looper
        // runs the work the click posts before the caller checks or waits.
        list.performItemClick(null, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Clicks the follow button and waits for the relation label the change leads to. */
    private static void clickFollow(Activity a, int relation) {
        header(a).findViewById(R.id.follow_button).performClick();
        // The relation label changes only after the request completes, so this polls instead of
        // asserting once.
        StandIn.waitUntil(() -> text(a, R.id.relation).equals(a.getString(relation)));
    }

    /** Picks an item of the menu button's popup; with a title, checks the dialog's title and answers yes. */
    private static void menu(Activity a, int item, int title) {
        // The menu button opens a PopupMenu. Robolectric's shadow gives the latest popup and its
        // listener, which is called directly with the chosen item.
        a.findViewById(R.id.MenuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // With a title, both the item label and the dialog title must equal it, and pressing the
        // positive button confirms the action.
        if (title != -1) {
            assertEquals(a.getString(title), popup.getMenu().findItem(item).getTitle().toString());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(title), shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Idling runs whatever the listener or dialog posted to the main thread, so effects are in
        // place on return.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
