/*
 * Tests TweetActivity, the compose screen. Most tests fill the TweetContent field and click
 * TweetButton, then judge the result by the "posted" or error toast and by reading the newest
 * tweet of that user from StandIn. The compose screen is opened either directly with reply extras
 * or from the main screen's button, whose result the test hands back by hand. The Gallery provider
 * answers the image-pick result with a file path set by the test.
 */
package nu.welriza.moonstrike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import nu.welriza.moonstrike.activity.MoonStrikeActivity;
import nu.welriza.moonstrike.activity.SecretActivity;
import nu.welriza.moonstrike.activity.TweetActivity;
import nu.welriza.moonstrike.sub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The compose screen. */
@RunWith(RobolectricTestRunner.class)
public class TweetTest {

    /**
     * Opened directly with the given extras, with no parent activity.
     */
    private static TweetActivity compose(Intent intent) {
        return Robolectric.buildActivity(TweetActivity.class, intent).setup().get();
    }

    private static EditText edit(Activity a) {
        return (EditText) a.findViewById(R.id.TweetContent);
    }

    /**
     * setText replaces any existing text, so a reply prefix would be lost. The reply tests append
     * instead.
     */
    private static void post(Activity a, String text) {
        edit(a).setText(text);
        a.findViewById(R.id.TweetButton).performClick();
    }

    private static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String posted() {
        return app().getString(R.string.posted);
    }

    /**
     * get(0) is the newest tweet. It throws on an empty timeline, which the two-account test
     * catches while waiting.
     */
    private static Status latest(String screenName) throws Exception {
        return StandIn.twitterAs(screenName).getUserTimeline(screenName).get(0);
    }

    /**
     * The result code and data from compose are passed back to the main screen by hand. Home then
     * has to show the tweet from that result, since twiccaMode leaves Home without a stream.
     */
    @Test
    public void postedTweetReachesTheStandInAndTheHomePageThroughTheComposeResult() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("poster");
        StandIn.signIn(me);
        StandIn.setPref("load_home", true);
        StandIn.setPref("twiccaMode", true);
        MoonStrikeActivity main = Robolectric.buildActivity(MoonStrikeActivity.class).setup().get();
        main.findViewById(R.id.TweetButton).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        TweetActivity tweet = compose(open);
        post(tweet, "hello from compose");
        StandIn.waitUntil(() -> posted().equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(tweet.isFinishing());
        assertEquals("hello from compose", latest(me).getText());
        shadowOf(main).receiveResult(open, shadowOf(tweet).getResultCode(), shadowOf(tweet).getResultIntent());
        StandIn.waitUntil(() -> StandIn.listShowing(main.getWindow().getDecorView(), "hello from compose") != null);
    }

    @Test
    public void replyPrefillsTheNameAndPostsInReplyToTheStatus() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("replier"), other = StandIn.unique("asker");
        StandIn.signIn(me);
        Status question = StandIn.twitterAs(other).updateStatus("a question");
        Intent intent = new Intent().putExtra("screenName", other).putExtra("inReplyToStatusId", question.getId())
                .putExtra("text", question.getText()).putExtra("cursor", TweetActivity.LAST);
        TweetActivity tweet = compose(intent);
        assertEquals("@" + other + " ", edit(tweet).getText().toString());
        assertEquals(edit(tweet).length(), edit(tweet).getSelectionStart());
        assertEquals(other + ": a question", tweet.getTitle().toString());
        edit(tweet).append("an answer");
        tweet.findViewById(R.id.TweetButton).performClick();
        StandIn.waitUntil(() -> posted().equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        Status answer = latest(me);
        assertEquals("@" + other + " an answer", answer.getText());
        assertEquals(question.getId(), answer.getInReplyToStatusId());
    }

    @Test
    public void postToTwoAccountsChosenWithTheAccountButton() throws Exception {
        StandIn.fresh();
        String first = StandIn.unique("first"), second = StandIn.unique("second");
        StandIn.signIn(first);
        StandIn.signIn(second);
        TweetActivity tweet = compose(new Intent());
        tweet.findViewById(R.id.AccountButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int other = dialog.getListView().getItemAtPosition(0).toString().equals("@" + first) ? 0 : 1;
        dialog.getListView().performItemClick(null, other, other);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitUntil(() -> !dialog.isShowing());
        post(tweet, "twice");
        // latest throws while a timeline is still empty, so the exception just means not yet.
        StandIn.waitUntil(() -> {
            try {
                return latest(first).getText().equals("twice") && latest(second).getText().equals("twice");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * The same text was already posted by this account, so the service refuses the post and the
     * error toast is expected.
     */
    @Test
    public void postRefusedByTheServiceShowsTheError() throws Exception {
        StandIn.fresh();
        StandIn.twitterOf(StandIn.signIn(StandIn.unique("twin"))).updateStatus("said before");
        post(compose(new Intent()), "said before");
        StandIn.waitUntil(() -> app().getString(R.string.error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * The counter shows 140 minus the length: 3 characters give 137, and 150 give -10. The post
     * button is disabled when the text is empty or over the limit. Pasting at caret 3 of "abc"
     * gives "abcc", and pasting again at caret 2 gives "abcccc".
     */
    @Test
    public void counterPostButtonAndPasteRepeat() {
        StandIn.fresh();
        StandIn.signIn(StandIn.unique("counter"));
        TweetActivity tweet = compose(new Intent());
        TextView size = (TextView) tweet.findViewById(R.id.textSize);
        EditText edit = edit(tweet);
        assertEquals("140", size.getText().toString());
        assertFalse(tweet.findViewById(R.id.TweetButton).isEnabled());
        edit.setText("abc");
        assertEquals("137", size.getText().toString());
        assertTrue(tweet.findViewById(R.id.TweetButton).isEnabled());
        edit.setSelection(3);
        tweet.findViewById(R.id.PasteButton).performClick();
        assertEquals("abcc", edit.getText().toString());
        edit.setSelection(2);
        tweet.findViewById(R.id.PasteButton).performClick();
        assertEquals("abcccc", edit.getText().toString());
        edit.setText(new String(new char[150]).replace('\0', 'x'));
        assertEquals("-10", size.getText().toString());
        assertFalse(tweet.findViewById(R.id.TweetButton).isEnabled());
        edit.setText("");
        assertFalse(tweet.findViewById(R.id.TweetButton).isEnabled());
    }

    /** The gallery: a content Uri whose DATA column is the picked file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, and set by the test before each pick result is delivered. When it is null, the
         * DATA column holds null.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row whatever Uri or selection is asked for. MatrixCursor requires as many
         * values as columns, so this works only when the projection has a single column.
         */
        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(proj);
            c.addRow(new Object[] { path });
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
    }

    /**
     * A real 4x4 PNG is written to the cache so the pick has a file to upload. The first pick's
     * provider gives no path and must show the error. The second gives the file and must report
     * "uploaded" at once. The reply then has to carry one media entity and the question's id.
     */
    @Test
    public void imageReplyGoesThroughUpdateWithMediaInReplyToTheStatus() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("painter");
        StandIn.signIn(me);
        StandIn.setPref("uploadService", "0");
        File png = new File(app().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        String other = StandIn.unique("viewer");
        Status question = StandIn.twitterAs(other).updateStatus("show me");
        TweetActivity tweet = compose(new Intent().putExtra("screenName", other).putExtra("inReplyToStatusId", question.getId())
                .putExtra("text", "show me").putExtra("cursor", TweetActivity.LAST));
        tweet.findViewById(R.id.UploadButton).performClick();
        Intent pick = shadowOf(tweet).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Gallery.path = null; // a provider that gives no file path
        shadowOf(tweet).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/0")));
        StandIn.waitUntil(() -> tweet.getString(R.string.error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        Gallery.path = png.getPath();
        shadowOf(tweet).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        assertEquals(tweet.getString(R.string.uploaded), ShadowToast.getTextOfLatestToast());
        edit(tweet).append("a picture");
        tweet.findViewById(R.id.TweetButton).performClick();
        StandIn.waitUntil(() -> posted().equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        Status status = latest(me);
        assertTrue(status.getText().startsWith("@" + other + " a picture "));
        assertEquals(1, status.getMediaEntities().length);
        assertEquals(question.getId(), status.getInReplyToStatusId());
    }

    /**
     * "mc:" text is turned into Morse in the field and neither posted nor finished. The escaped
     * text instead opens SecretActivity and finishes. The timeline stays empty throughout.
     */
    @Test
    public void morseCommandAndSecretCodeAreNotPosted() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("morse");
        StandIn.signIn(me);
        TweetActivity tweet = compose(new Intent());
        post(tweet, "mc:sos");
        assertEquals("... --- ...", edit(tweet).getText().toString());
        assertFalse(tweet.isFinishing());
        post(tweet, "\u4e0a\u4e0a\u4e0b\u4e0b\u5de6\u53f3\u5de6\u53f3BA");
        assertEquals(SecretActivity.class.getName(), shadowOf(tweet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tweet.isFinishing());
        assertTrue(StandIn.twitterAs(me).getUserTimeline(me).isEmpty());
    }

    /**
     * The wait for the connect notice makes sure the stream is open before compose starts. A tweet
     * from a followed user must then show in the compose screen's TweetView as "name: text".
     */
    @Test
    public void streamedTweetIsPreviewedWhileComposing() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("watcher"), other = StandIn.unique("talker");
        StandIn.signIn(me);
        StandIn.twitterAs(other);
        StandIn.twitterAs(me).createFriendship(other);
        MoonStrikeActivity main = Robolectric.buildActivity(MoonStrikeActivity.class).setup().get();
        String connect = main.getString(R.string.connect);
        StandIn.waitUntil(() -> TwitterNotification.sTextmessage != null
                && connect.equals(TwitterNotification.sTextmessage.getText().toString()));
        main.findViewById(R.id.TweetButton).performClick();
        TweetActivity tweet = compose(shadowOf(main).getNextStartedActivityForResult().intent);
        StandIn.twitterAs(other).updateStatus("streamed words");
        TextView preview = (TextView) tweet.findViewById(R.id.TweetView);
        StandIn.waitUntil(() -> preview.getText().toString().equals(other + ": streamed words"));
    }
}
