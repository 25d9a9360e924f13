/*
 * Robolectric tests for the History page of the main screen. Each test signs in an account, starts
 * MoonStrikeActivity and waits until it reports streaming for that account. It then posts tweets
 * and has other accounts react to them, and reads the History rows back through their
 * HistoryViewHolder tags. Order matters: each own tweet must reach the activity as its last status
 * before anyone reacts to it. The page is selected only after the reactions, so the list is polled
 * with StandIn.waitUntil until the expected counts appear.
 */
package nu.welriza.moonstrike;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;


import nu.welriza.moonstrike.activity.MoonStrikeActivity;
import nu.welriza.moonstrike.sub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Status;
import twitter4j.Twitter;

import static org.junit.Assert.*;

/** The History page. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void historyShowsOthersFavoritesRetweetsAndCopiesWithIconsAndCounts() throws Exception {
        StandIn.fresh();
        Account account = StandIn.signIn(StandIn.unique("me"));
        // The fan only reacts, by retweeting and favoriting; the two copier accounts are followed
        // below so that their posts reach the stream.
        Twitter mine = StandIn.twitterOf(account), fan = StandIn.twitterAs(StandIn.unique("fan"));
        Twitter copier = StandIn.twitterAs(StandIn.unique("copier")), copier2 = StandIn.twitterAs(StandIn.unique("copier"));
        mine.createFriendship(copier.getId()); // their tweets reach the stream
        mine.createFriendship(copier2.getId());
        MoonStrikeActivity main = Robolectric.buildActivity(MoonStrikeActivity.class).setup().get();
        StandIn.waitUntil(() -> StandIn.get().streaming(account.getId()));

        Status first = mine.updateStatus("first light");
        // Waiting until the activity's last status is this tweet keeps the fan's retweet and
        // favorite from arriving before the tweet is known.
        StandIn.waitUntil(() -> main.getLastStatus() != null && main.getLastStatus().getId() == first.getId());
        fan.retweetStatus(first.getId());
        fan.createFavorite(first.getId());
        Status second = mine.updateStatus("moon over water");
        // getLastStatus is already non-null after the earlier wait, so no null check is needed
        // here.
        StandIn.waitUntil(() -> main.getLastStatus().getId() == second.getId());
        // Both copiers post exactly the text of the second tweet, and the row for it is expected
        // to reach "2\nPTS".
        copier.updateStatus("moon over water");
        copier2.updateStatus("moon over water");

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        View root = main.getWindow().getDecorView();
        // Counts fill in as stream events arrive, so this polls until the list exists and row 1
        // already shows both copies.
        StandIn.waitUntil(() -> StandIn.listShowing(root, "first light") != null
                && "2\nPTS".equals(row(StandIn.listShowing(root, "first light"), 1).pkrs.getText().toString()));
        ListView history = StandIn.listShowing(root, "first light");
        // Two statuses, newest first: index 0 is drawn as row 1 and index 1 as row 2, because row
        // 0 is the pull header.
        assertEquals(2, StandIn.statuses(history).size());
        HistoryViewHolder copied = row(history, 1), retweeted = row(history, 2);
        assertEquals("moon over water", StandIn.statuses(history).get(0).getText());
        // The copied tweet has copies but no favorites or retweets.
        assertEquals("0\nFAVS 0\nRTS", copied.favs.getText() + " " + copied.rts.getText());
        assertEquals(first.getId(), StandIn.statuses(history).get(1).getId());
        // The first tweet got exactly one favorite and one retweet, both from the fan, and no
        // copies.
        assertEquals("1\nFAVS 1\nRTS 0\nPTS", retweeted.favs.getText() + " " + retweeted.rts.getText() + " " + retweeted.pkrs.getText());

        Icon icon = Icon.getInstance();
        String fanIcon = fan.verifyCredentials().getProfileImageURL(), copierIcon = copier.verifyCredentials().getProfileImageURL();
        // Profile icons load asynchronously, so the drawable checks wait until Icon reports both
        // URLs loaded.
        StandIn.waitUntil(() -> icon.hasLoaded(fanIcon) && icon.hasLoaded(copierIcon));
        // assertSame requires the row to hold the very Drawable that Icon returns, not an equal
        // one.
        assertSame(icon.get(fanIcon), row(history, 2).favList[0].getDrawable());
        assertSame(icon.get(fanIcon), row(history, 2).rtList[0].getDrawable());
        assertSame(icon.get(copierIcon), row(history, 1).pkrList[1].getDrawable());
    }

    @Test
    public void aRetweetAloneAddsTheHistoryRow() throws Exception {
        StandIn.fresh();
        Account account = StandIn.signIn(StandIn.unique("me"));
        Twitter fan = StandIn.twitterAs(StandIn.unique("fan"));
        MoonStrikeActivity main = Robolectric.buildActivity(MoonStrikeActivity.class).setup().get();
        StandIn.waitUntil(() -> StandIn.get().streaming(account.getId()));
        Status mine = StandIn.twitterOf(account).updateStatus("only retweeted");
        StandIn.waitUntil(() -> main.getLastStatus() != null && main.getLastStatus().getId() == mine.getId());
        // Only a retweet and no favorite: the row must still appear, with zero favorites.
        fan.retweetStatus(mine.getId());

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        // The arguments follow AbsListView.OnScrollListener: first visible item 0, 25 visible, 25
        // in total, so the last item is in view; no list view is passed.
        main.onScroll(null, 0, 25, 25); // the end of a long History page: it has no older page to load
        View root = main.getWindow().getDecorView();
        StandIn.waitUntil(() -> StandIn.listShowing(root, "only retweeted") != null
                && StandIn.listShowing(root, "only retweeted").getAdapter().getView(1, null, null).getTag() instanceof HistoryViewHolder);
        HistoryViewHolder retweeted = row(StandIn.listShowing(root, "only retweeted"), 1);
        assertEquals("0\nFAVS 1\nRTS", retweeted.favs.getText() + " " + retweeted.rts.getText());
    }

    /** The History row drawn for a list position (0 is the pull header). */
    private static HistoryViewHolder row(ListView list, int position) {
        // Passing no convertView makes the adapter build a fresh row for the current data; the
        // cast fails if that position is not a History row.
        return (HistoryViewHolder) list.getAdapter().getView(position, null, list).getTag();
    }
}
