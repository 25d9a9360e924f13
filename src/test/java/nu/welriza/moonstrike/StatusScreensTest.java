/*
 * Drives the status, conversation and search screens under Robolectric. Each test resets StandIn
 * with fresh(), signs in one account, and posts tweets through twitter4j clients that StandIn
 * hands out for other names. It then opens an activity with a hand-built intent and waits for a
 * ListView row or a TwitterNotification or toast text to appear. Robolectric does not start the
 * next activity by itself, so the tests read the started intent from the shadow and open it
 * themselves. fresh and signIn always come before any screen is opened.
 */
package nu.welriza.moonstrike;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.util.List;

import nu.welriza.moonstrike.activity.ConversationActivity;
import nu.welriza.moonstrike.activity.IntentActivity;
import nu.welriza.moonstrike.activity.SearchActivity;
import nu.welriza.moonstrike.activity.StatusActivity;
import nu.welriza.moonstrike.sub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The status, conversation and same-text search screens. */
@RunWith(RobolectricTestRunner.class)
public class StatusScreensTest {

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * any loading it starts on resume has begun.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The lambda can only report whether the list exists, so the lookup is repeated once the wait
     * has passed, and the list it finds is returned.
     */
    private static ListView shown(Activity a, String text) {
        StandIn.waitUntil(() -> StandIn.listShowing(a.getWindow().getDecorView(), text) != null);
        return StandIn.listShowing(a.getWindow().getDecorView(), text);
    }

    /** A tap on the first row with the left-hand command set to the given one. */
    private static void tapFirstRow(ListView list, int command) {
        // The preference is written before the click so the row's click handler sees the command
        // under test rather than whatever an earlier test left.
        StandIn.setPref("left", String.valueOf(command));
        list.performItemClick(null, 0, 0);
        StandIn.waitUntil(() -> true);
    }

    /** Runs the action and waits for TwitterNotification to show the text. */
    private static void noticeAfter(Runnable action, int text) {
        // Blanking the text first means a message left by an earlier action, even the same error
        // string, cannot satisfy the wait below. The null check covers the case where no
        // notification has been shown yet in this run.
        if (TwitterNotification.sTextmessage != null) {
            TwitterNotification.sTextmessage.setText("");
        }
        action.run();
        // The resource id is resolved once, outside the polled lambda, so each poll is a plain
        // string comparison.
        String expected = org.robolectric.RuntimeEnvironment.getApplication().getString(text);
        StandIn.waitUntil(() -> TwitterNotification.sTextmessage != null
                && expected.equals(TwitterNotification.sTextmessage.getText().toString()));
    }

    /**
     * The link is built as the path <screen name>/status/<id>. IntentActivity must turn it into a
     * StatusActivity intent, and that screen must show exactly one row: the status with that id.
     */
    @Test
    public void statusLinkOpensStatusActivityShowingThatStatus() throws Exception {
        StandIn.fresh();
        StandIn.signIn(StandIn.unique("reader"));
        String other = StandIn.unique("writer");
        Status status = StandIn.twitterAs(other).updateStatus("a status to open");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + other + "/status/" + status.getId()));
        IntentActivity intentActivity = open(IntentActivity.class, link);
        Intent next = shadowOf(intentActivity).getNextStartedActivity();
        assertEquals(StatusActivity.class.getName(), next.getComponent().getClassName());
        ListView list = shown(open(StatusActivity.class, next), "a status to open");
        assertEquals(status.getId(), StandIn.statuses(list).get(0).getId());
        assertEquals(1, StandIn.statuses(list).size());
    }

    /**
     * The test relies on no status having this id after fresh(). Opening the screen with it should
     * then put R.string.error into the notification.
     */
    @Test
    public void unknownStatusIdShowsTheError() {
        StandIn.fresh();
        StandIn.signIn(StandIn.unique("lost"));
        noticeAfter(() -> open(StatusActivity.class, new Intent().putExtra("id", 987654321L)), R.string.error);
    }

    /**
     * The chain is root, then r1 replying to root, then r2 replying to r1. The screen opens at the
     * newest reply, and the conversation is expected newest first: r2, r1, root.
     */
    @Test
    public void showConversationFromTheDetailMenuShowsTheReplyChain() throws Exception {
        StandIn.fresh();
        StandIn.signIn(StandIn.unique("listener"));
        String a = StandIn.unique("alice"), b = StandIn.unique("bob");
        Twitter ta = StandIn.twitterAs(a), tb = StandIn.twitterAs(b);
        Status root = ta.updateStatus("root of talk");
        Status r1 = tb.updateStatus(new StatusUpdate("@" + a + " first answer").inReplyToStatusId(root.getId()));
        Status r2 = ta.updateStatus(new StatusUpdate("@" + b + " second answer").inReplyToStatusId(r1.getId()));
        StatusActivity statusActivity = open(StatusActivity.class, new Intent().putExtra("id", r2.getId()));
        // MENU as the left-hand command makes a tap on the row open the detail dialog, which is
        // read back as the latest dialog.
        tapFirstRow(shown(statusActivity, "second answer"), Command.MENU);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = StandIn.lists(menu.getWindow().getDecorView()).get(0);
        String label = statusActivity.getString(R.string.show_conversation);
        // Row 0 is never compared; the search for the label starts at row 1. The loop does not
        // stop after clicking, but the label is expected to appear only once.
        for (int i = 1; i < items.getCount(); i++) {
            if (label.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(statusActivity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        ConversationActivity conversation = open(ConversationActivity.class, next);
        shown(conversation, "root of talk");
        // "root" is a substring of "root of talk", so this finds the same list that the wait above
        // found.
        List<Status> chain = StandIn.statuses(StandIn.listShowing(conversation.getWindow().getDecorView(), "root"));
        assertEquals(3, chain.size());
        assertEquals(r2.getId(), chain.get(0).getId());
        assertEquals(r1.getId(), chain.get(1).getId());
        assertEquals(root.getId(), chain.get(2).getId());
    }

    /**
     * The reply's parent is deleted before the conversation is opened. Walking up the chain should
     * fail at the parent and show the error, leaving only the reply in the list.
     */
    @Test
    public void conversationStopsWithTheErrorAtADeletedTweet() throws Exception {
        StandIn.fresh();
        StandIn.signIn(StandIn.unique("late"));
        Twitter ta = StandIn.twitterAs(StandIn.unique("carol"));
        Status gone = ta.updateStatus("soon deleted");
        Status reply = ta.updateStatus(new StatusUpdate("still here").inReplyToStatusId(gone.getId()));
        ta.destroyStatus(gone.getId());
        // The lambda cannot assign a local variable, so the activity it opens is passed out
        // through a one-element array.
        Activity[] conversation = new Activity[1];
        noticeAfter(() -> conversation[0] = open(ConversationActivity.class, new Intent().putExtra("status", reply)), R.string.error);
        assertEquals(1, StandIn.statuses(shown(conversation[0], "still here")).size());
    }

    /**
     * Two different accounts post the same text, so the search from the original should list two
     * statuses: the original and the copy.
     */
    @Test
    public void searchSameTweetListsTheCopiesAndSaysWhenThereIsNone() throws Exception {
        StandIn.fresh();
        StandIn.signIn(StandIn.unique("seeker"));
        Status original = StandIn.twitterAs(StandIn.unique("origin")).updateStatus("words worth copying");
        StandIn.twitterAs(StandIn.unique("copier")).updateStatus("words worth copying");
        StatusActivity statusActivity = open(StatusActivity.class, new Intent().putExtra("id", original.getId()));
        tapFirstRow(shown(statusActivity, "words worth"), Command.STEAL_TL);
        Intent next = shadowOf(statusActivity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        ListView found = shown(open(SearchActivity.class, next), "words worth copying");
        assertEquals(2, StandIn.statuses(found).size());

        // The second half searches for a status that has already been deleted. Instead of a list,
        // the test expects the toast text given by the escaped string.
        Twitter gone = StandIn.twitterAs(StandIn.unique("gone"));
        Status deleted = gone.updateStatus("said and unsaid");
        gone.destroyStatus(deleted.getId());
        open(SearchActivity.class, new Intent().putExtra("status", deleted));
        StandIn.waitUntil(() -> "\u4ffa\u304c\u30aa\u30ea\u30b8\u30ca\u30eb\u3060".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Holding StandIn's monitor while opening the first screen means StandIn cannot answer during
     * setup(). If the search ran on the main thread, setup would block here. The test then opens a
     * second search and checks that the first screen still holds only its own single result.
     */
    @Test
    public void searchRunsOffTheMainThreadAndEachScreenKeepsItsOwnResults() throws Exception {
        StandIn.fresh();
        StandIn.signIn(StandIn.unique("seeker"));
        Status moon = StandIn.twitterAs(StandIn.unique("luna")).updateStatus("full moon tonight");
        Status star = StandIn.twitterAs(StandIn.unique("stella")).updateStatus("shooting star seen");
        SearchActivity first;
        synchronized (StandIn.get()) { // the stand-in answers nothing until the screen is open
            first = open(SearchActivity.class, new Intent().putExtra("status", moon));
        }
        ListView found = shown(first, "full moon");
        shown(open(SearchActivity.class, new Intent().putExtra("status", star)), "shooting star");
        assertEquals(moon.getId(), StandIn.statuses(found).get(0).getId());
        assertEquals(1, StandIn.statuses(found).size());
    }
}
