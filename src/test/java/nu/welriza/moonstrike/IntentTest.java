/*
 * Robolectric tests of IntentActivity as the receiver of incoming links and shared text. Each test
 * builds it with a VIEW or SEND intent. It then checks either the activity that was started, and
 * that IntentActivity finished, or the "Could not do that" toast. Account links store consumer
 * keys and accounts in AccountManager, while web links for sharing, statuses and users route to
 * TweetActivity, StatusActivity and UserActivity. open resets the toast record before each build,
 * so refused sees only toasts from the latest intent.
 */
package nu.welriza.moonstrike;

import android.content.Intent;
import android.net.Uri;

import nu.welriza.moonstrike.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentTest {

    private static IntentActivity open(Intent intent) {
        ShadowToast.reset();
        return Robolectric.buildActivity(IntentActivity.class, intent).setup().get();
    }

    private static IntentActivity view(String uri) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** The activity the link started; its class must be the given one. */
    private static Intent started(IntentActivity activity, Class<?> type) {
        // If nothing was started, next is null and the test fails at the component lookup.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // A routed link must also close IntentActivity itself.
        assertTrue(activity.isFinishing());
        return next;
    }

    private static void refused() {
        assertTrue(ShadowToast.showedToast("Could not do that"));
    }

    /**
     * Query suffix carrying StandIn's consumer key and secret, appended to account links that need
     * a complete key.
     */
    private static final String KEY = "&consumerKey=" + StandIn.KEY + "&consumerSecret=" + StandIn.SECRET;

    @Test
    public void addKeyAndAddAccountLinksStoreValidOnesAndAnUnknownKeyIsAnError() {
        StandIn.fresh();
        AccountManager manager = new AccountManager(RuntimeEnvironment.getApplication());
        // A known key is stored under its name, with the '+' in the query decoded to a space.
        assertTrue(view("moonstrike://account/addKey?name=my+key" + KEY).isFinishing());
        assertEquals("my key", manager.getConsumerKeyList().get(0).getName());
        // The unknown key still finishes the activity, but it shows the refusal toast, and a
        // notice follows later, hence the wait.
        assertTrue(view("moonstrike://account/addKey?name=bad&consumerKey=unknown&consumerSecret=x").isFinishing());
        refused();
        StandIn.waitUntil(() -> String.valueOf(TwitterNotification.sTextmessage.getText()).contains("Could not add the key"));
        // Only the first, valid key remains stored.
        assertEquals(1, manager.getConsumerKeyList().size());
        String name = StandIn.unique("linked");
        // token holds the access token at index 0 and its secret at index 1, which become the
        // link's token parameters.
        String[] token = StandIn.get().signIn(StandIn.KEY, name);
        view("moonstrike://account/addAccount?name=k" + KEY + "&token=" + token[0] + "&tokenSecret=" + token[1]);
        // The account added through the link is the first in the manager and carries the signed-in
        // screen name.
        assertEquals(name, manager.getAccount(0).getScreenName());
    }

    @Test
    public void twitterShareLinkAndSharedTextOpenTheComposerWithTheText() {
        StandIn.fresh();
        Intent next = started(view("https://twitter.com/share?text=good+night&url=http://moon.example/"), TweetActivity.class);
        // Share text and url are joined with one space; without a url the text stands alone.
        assertEquals("good night http://moon.example/", next.getStringExtra("text"));
        next = started(view("https://twitter.com/share?text=only+text"), TweetActivity.class);
        assertEquals("only text", next.getStringExtra("text"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        assertEquals("shared words", started(open(send), TweetActivity.class).getStringExtra("text"));
    }

    @Test
    public void statusAndUserLinksOpenTheirScreens() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("link");
        Status status = StandIn.twitterOf(StandIn.signIn(me)).updateStatus("linked status " + me);
        Intent next = started(view("https://twitter.com/" + me + "/status/" + status.getId()), StatusActivity.class);
        // StatusActivity is built from the forwarded intent and must load and show the linked
        // status.
        StatusActivity screen = Robolectric.buildActivity(StatusActivity.class, next).setup().get();
        StandIn.waitUntil(() -> StandIn.listShowing(screen.getWindow().getDecorView(), "linked status") != null);
        next = started(view("http://twitter.com/" + me), UserActivity.class);
        // A bare profile path opens UserActivity with the screen name in the "screenName" extra.
        assertEquals(me, next.getStringExtra("screenName"));
    }

    @Test
    public void incompleteAccountLinksAndOtherLinksShowCannot() {
        StandIn.fresh();
        // In order: a key without consumerSecret, an empty name, an account without tokenSecret, a
        // web search path, another host and an unknown account action; each must show the refusal
        // toast.
        for (String uri : new String[] {"moonstrike://account/addKey?name=half&consumerKey=" + StandIn.KEY,
                "moonstrike://account/addKey?name=" + KEY, "moonstrike://account/addAccount?name=k" + KEY + "&token=t",
                "https://twitter.com/search/moon", "moonstrike://other/addKey", "moonstrike://account/unknown"}) {
            view(uri);
            refused();
        }
        // A VIEW intent with no data is refused as well.
        open(new Intent(Intent.ACTION_VIEW));
        refused();
        // None of the refused links stored a key.
        assertEquals(0, new AccountManager(RuntimeEnvironment.getApplication()).getConsumerKeyList().size());
    }
}
