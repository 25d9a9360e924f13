/*
 * Robolectric tests of the buttons on SecretActivity. Each test makes a new screen through press,
 * clicks one button and drains the main looper so any posted work runs. It then checks the intent
 * the screen started, its last toast, the account store or the icon cache. The tests cover
 * re-sign-in clearing accounts, the secret settings, exporting level and experience, the account
 * deactivation page, canned texts opened in TweetActivity, the once-a-day refusal and cache
 * deletion.
 */
package nu.welriza.moonstrike;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import nu.welriza.moonstrike.activity.*;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecretTest {

    /**
     * setup runs create, start and resume, so the returned activity is fully shown; intent may be
     * null when the screen needs no extras.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps a button of a fresh secret screen; the screen. */
    private static SecretActivity press(int id) {
        SecretActivity secret = open(SecretActivity.class, null);
        secret.findViewById(id).performClick();
        // Drains messages the click handler posted before the caller inspects toasts, dialogs or
        // started intents.
        shadowOf(Looper.getMainLooper()).idle();
        return secret;
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each call sees the next launch.
     * This helper expects that launch to be TweetActivity, expects the calling screen to be
     * finishing, and returns the "text" extra.
     */
    private static String composerOpenedBy(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TweetActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return next.getStringExtra("text");
    }

    @Test
    public void reSignInClearsAccountsAndTheMainScreenOpensKeySelection() {
        StandIn.fresh();
        StandIn.setPref("twiccaMode", true);
        StandIn.signIn(StandIn.unique("secret"));
        MoonStrikeActivity main = open(MoonStrikeActivity.class, null);
        main.findViewById(R.id.TweetButton).performClick();
        // The composer, given the secret code, opens this screen and closes; the main screen waits for its result.
        Intent toCompose = shadowOf(main).getNextStartedActivity();
        SecretActivity secret = press(R.id.ReOAuth);
        assertTrue(secret.isFinishing());
        // A new AccountManager reads the stored accounts, so a count of zero shows that the
        // clearing was written, not only held in memory.
        assertEquals(0, new AccountManager(secret).getAccountsCount());
        // With no account left, main is expected to answer the cancelled result by starting key
        // selection.
        shadowOf(main).receiveResult(toCompose, Activity.RESULT_CANCELED, null);
        assertEquals(KeySelectActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secretSettingsExportDeletePageAndCannedTweets() {
        StandIn.fresh();
        SecretActivity secret = press(R.id.SecretSetting);
        Intent next = shadowOf(secret).getNextStartedActivity();
        assertNotNull(open(SecretSettingActivity.class, next).findPreference("FlipTheBird"));

        // Level 12 and experience 345 are stored in "lvSystem" so the export intent's int extras
        // can be compared with them.
        RuntimeEnvironment.getApplication().getSharedPreferences("lvSystem", 0).edit()
                .putInt("level", 12).putInt("experience", 345).commit();
        next = shadowOf(press(R.id.exportButton)).getNextStartedActivity();
        assertEquals("com.example.skyline.EXP", next.getAction());
        assertEquals(12, next.getIntExtra("level", 0));
        assertEquals(345, next.getIntExtra("experience", 0));

        // press builds a new SecretActivity every call, so each button is checked on its own
        // screen and its own started-intent queue.
        secret = press(R.id.deleteButton);
        assertEquals("https://twitter.com/settings/accounts/confirm_deactivation",
                shadowOf(secret).getNextStartedActivity().getDataString());
        assertTrue(secret.isFinishing());

        assertEquals("(\u00b4\u307a\u03b5\u307a`*)\uff1c\u30ed\u30fc\u30b7\u30e7\u30f3", composerOpenedBy(press(R.id.lotionButton)));
        assertTrue(composerOpenedBy(press(R.id.skypeButton)).startsWith("\u30b7\u30e5\u30a4"));
        // With activity checking on, starting an intent that nothing resolves throws, which drives
        // the export button into its failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes the level
        press(R.id.exportButton);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u5bfe\u5fdc"));
    }

    @Test
    public void siromaruIsRefusedTheSameDayWithoutTheNetwork() {
        StandIn.fresh();
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("siromaruAA", System.currentTimeMillis() - 3600000).commit(); // used an hour ago
        SecretActivity secret = press(R.id.siromaruButton);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u4e00\u65e5\u4e00\u56de"));
        // A null next intent shows that the refusal stops before anything is launched.
        assertNull(shadowOf(secret).getNextStartedActivity());
    }

    @Test
    public void deleteCacheRemovesTheCachedIcons() throws Exception {
        StandIn.fresh();
        // Only the file's presence under the cache directory matters, so an empty file under the
        // name made by Util.getIconsName is enough.
        File icon = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), Util.getIconsName("http://a/b.png"));
        new FileOutputStream(icon).close();
        press(R.id.deleteChacheButton);
        // The delete waits for confirmation; the positive button starts it, and the file may be
        // removed after later looper runs, hence the wait below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitUntil(() -> !icon.exists());
    }
}
