/*
 * Robolectric tests of first-run sign-in through KeySelectActivity and OAuthActivity against the
 * StandIn server. The first test follows the intents: main starts key selection with request code
 * 2, and a key typed into the add dialog is stored. A rebuilt key screen lists that key and starts
 * OAuth, and the WebView's authorize URL is fetched over HTTP to get the callback. Each result is
 * then handed back by hand, to the key screen and then to main, until the account is stored and
 * the timelines load. The second test feeds bad key input and checks the message left in
 * TwitterNotification.sTextmessage.
 */
package nu.welriza.moonstrike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import nu.welriza.moonstrike.activity.KeySelectActivity;
import nu.welriza.moonstrike.activity.MoonStrikeActivity;
import nu.welriza.moonstrike.activity.OAuthActivity;
import nu.welriza.moonstrike.sub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import twitter4j.Status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** First start -> key selection -> add key -> OAuth in the WebView -> account stored, timelines loaded. */
    @Test
    public void firstStartSignsInThroughKeySelectionAndLoadsTimelines() throws Exception {
        StandIn.fresh();
        StandIn.setPref("load_home", true);
        Context app = RuntimeEnvironment.getApplication();
        String me = StandIn.unique("signin");
        // Statuses are posted before the app starts: one of the user's own for home, and a mention
        // from another user for the mentions list.
        StandIn.twitterAs(me).updateStatus("first words of " + me);
        StandIn.twitterAs(StandIn.unique("friend")).updateStatus("@" + me + " welcome");

        MoonStrikeActivity main = Robolectric.buildActivity(MoonStrikeActivity.class).setup().get();
        IntentForResult toKeys = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(KeySelectActivity.class.getName(), toKeys.intent.getComponent().getClassName());
        // Request code 2 is the one main uses when it asks for a key and account.
        assertEquals(2, toKeys.requestCode);

        KeySelectActivity keys = Robolectric.buildActivity(KeySelectActivity.class, toKeys.intent).setup().get();
        ListView keyList = (ListView) keys.findViewById(R.id.keyList);
        assertEquals("only the add row", 1, keyList.getCount());
        // Key and secret go into the key field as one value split by "/", with the secret field
        // empty, and are stored apart, as the assertions below show.
        addKey(keyList, "test", StandIn.KEY + "/" + StandIn.SECRET, "");
        // Storing the key does not finish within the click, so the test waits for the key list to
        // reach one entry.
        StandIn.waitUntil(() -> new AccountManager(app).getConsumerKeyList().size() == 1);
        ConsumerKey stored = new AccountManager(app).getConsumerKeyList().get(0);
        assertEquals(StandIn.KEY, stored.getConsumerKey());
        assertEquals(StandIn.SECRET, stored.getConsumerSecret());

        // a new key selection screen (a restart) lists the stored key; picking it starts OAuth
        keys = Robolectric.buildActivity(KeySelectActivity.class, toKeys.intent).setup().get();
        keyList = (ListView) keys.findViewById(R.id.keyList);
        // Two rows: the stored key, followed by the add row that always comes last.
        assertEquals(2, keyList.getCount());
        keyList.performItemClick(null, 0, 0);
        IntentForResult toOAuth = shadowOf(keys).getNextStartedActivityForResult();
        assertEquals(OAuthActivity.class.getName(), toOAuth.intent.getComponent().getClassName());
        assertEquals("test", toOAuth.intent.getStringExtra("consumer_key_name"));
        assertEquals(StandIn.SECRET, toOAuth.intent.getStringExtra("consumer_secret"));

        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, toOAuth.intent).setup().get();
        // The OAuth screen's WebView is the first child of the content view.
        WebView web = (WebView) ((android.view.ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        // Appending screen_name tells the server which user signs in, in place of a user typing on
        // the page.
        String callback = browse(shadowOf(web).getLastLoadedUrl() + "&screen_name=" + me);
        assertTrue(callback, callback.startsWith("http://hoge.hoge/?oauth_token="));
        // The client must consume the callback URL, and handling it finishes the OAuth screen with
        // RESULT_OK.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        assertTrue(oauth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());

        // Robolectric does not deliver results between separately built activities, so each result
        // is passed on explicitly: OAuth's result to the key screen, then the key screen's result
        // to main.
        shadowOf(keys).receiveResult(toOAuth.intent, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
        assertTrue(keys.isFinishing());
        shadowOf(main).receiveResult(toKeys.intent, shadowOf(keys).getResultCode(), shadowOf(keys).getResultIntent());

        AccountManager accounts = new AccountManager(app);
        assertEquals(1, accounts.getAccountsCount());
        assertEquals(me, accounts.getDefaultAccount().getScreenName());
        assertEquals(StandIn.KEY, accounts.getDefaultAccount().getKeys().get(0).getConsumerKey());
        View root = main.getWindow().getDecorView();
        StandIn.waitUntil(() -> StandIn.listShowing(root, "first words of " + me) != null
                && StandIn.listShowing(root, "welcome") != null);
        // the mention is drawn as a reply to the signed-in name (StatusView.setMyName)
        ListView mentions = StandIn.listShowing(root, "welcome");
        TextView name = ((TimelineViewHolder) rowOf(mentions, "welcome").getTag()).name;
        // The reply name color shows the mention is drawn as addressed to the signed-in user.
        assertEquals(app.getResources().getColor(R.color.black_name_reply), name.getCurrentTextColor());
    }

    /** Key selection's error paths: an empty field or a key the stand-in refuses stores nothing and says why. */
    @Test
    public void keySelectionRefusesEmptyFieldsAndUnknownKeys() {
        StandIn.fresh();
        Context app = RuntimeEnvironment.getApplication();
        KeySelectActivity keys = Robolectric.buildActivity(KeySelectActivity.class, new android.content.Intent()).setup().get();
        ListView keyList = (ListView) keys.findViewById(R.id.keyList);

        // The message is cleared first so the wait below passes only on a newly set error.
        TwitterNotification.sTextmessage.setText("");
        // A key with no "/" and an empty secret field must give the generic error.
        addKey(keyList, "noSecret", "onlykey", "");
        StandIn.waitUntil(() -> app.getString(R.string.error).equals(TwitterNotification.sTextmessage.getText().toString()));

        // A key pair the server does not know is refused with key_add_error.
        addKey(keyList, "stranger", "unknown-key", "unknown-secret");
        StandIn.waitUntil(() -> app.getString(R.string.key_add_error).equals(TwitterNotification.sTextmessage.getText().toString()));

        // Only the add row remains and no key is stored after both failures.
        assertEquals(1, keyList.getCount());
        assertEquals(0, new AccountManager(app).getConsumerKeyList().size());
    }

    /** Taps the add row and fills in the dialog. */
    private static void addKey(ListView keyList, String name, String key, String secret) {
        // The add row is always the last row, at position count minus one.
        keyList.performItemClick(null, keyList.getCount() - 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.editName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editConsumerKey)).setText(key);
        ((EditText) dialog.findViewById(R.id.editConsumerSecret)).setText(secret);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper runs the work the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a browser does on the sign-in page: sends the screen name and returns the redirect. */
    private static String browse(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header, which carries the
        // callback with the token, can be read directly.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /**
     * Like holder in the other tests: returns the newly built view of the first Status row whose
     * text contains text, or throws AssertionError.
     */
    private static View rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Status && ((Status) item).getText().contains(text)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + text);
    }
}
