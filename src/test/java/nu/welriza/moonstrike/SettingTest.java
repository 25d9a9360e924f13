/*
 * Robolectric tests of the settings screens and of what their changes do elsewhere in the app.
 * They cover the preference XML keys and types, adding, deleting and reordering accounts and keys,
 * and lists that become ViewPager pages. They also cover name format and font size on the main
 * screen, the window's hardware-acceleration flag, the twelve-tap version page and the keyword
 * lists. open builds an activity and drains the main looper, and tap clicks a preference through
 * its ListView row. settingValues records what Setting returns, so one test can show that opening
 * screens leaves those values unchanged. Each test starts with StandIn.fresh.
 */
package nu.welriza.moonstrike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.*;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.List;

import nu.welriza.moonstrike.activity.*;
import nu.welriza.moonstrike.sub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Draining the looper after setup lets work posted during create and resume finish before the
     * caller looks at the screen.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Rows are matched by identity: each adapter item is compared with findPreference(key) using
     * ==. Clicking by position runs the same path a user's tap would, and the looper is drained
     * afterwards. The test fails when the key has no row, for example when the preference was
     * removed from the screen.
     */
    private static void tap(PreferenceActivity a, String key) {
        ListView list = a.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == a.findPreference(key)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(key + " is not shown");
    }

    /**
     * Calls every public no-argument method declared on Setting with a null receiver, so each must
     * be static, and joins the results as "name=value " pairs. For example, a method useSSL
     * returning false adds "useSSL=false ".
     */
    private static String settingValues() throws Exception {
        String out = "";
        for (Method m : Setting.class.getDeclaredMethods()) {
            if (m.getParameterTypes().length == 0 && java.lang.reflect.Modifier.isPublic(m.getModifiers())) {
                out += m.getName() + "=" + m.invoke(null) + " ";
            }
        }
        return out;
    }

    @Test
    public void everyKeySettingLevelAndComposeReadIsInPrefXmlInItsTypeWithTheCodesDefault() throws Exception {
        StandIn.fresh();
        String before = settingValues();
        PreferenceActivity screen = open(SettingActivity.class, null);
        PreferenceActivity secret = open(SecretSettingActivity.class, null); // pref2
        for (String key : ("stealNotification useCaching fastScroll load_home load_list load_notification replyNotification"
                + " RTNotification singleLine sleeping sound twiccaMode snowflakeTime useGPU verticalButtonBar useSSL"
                + " autoIconSize horizon airFav invisible nighHead multiple directReply introduce thanks toggle vuvuzela"
                + " FlipTheBird broadcastMode choco").split(" ")) {
            // A key found on neither screen gives null, which fails the instanceof check with the
            // key as the message.
            Preference p = screen.findPreference(key) != null ? screen.findPreference(key) : secret.findPreference(key);
            assertTrue(key, p instanceof CheckBoxPreference);
        }
        // The cast to ListPreference throws if a key has another type. Every entry value must be
        // digits and dots, such as "20" or "1.5", except for skin, whose values must be black or
        // white.
        for (String key : "left center right left_long center_long right_long date name_type id_size uploadService menu skin".split(" ")) {
            for (CharSequence value : ((ListPreference) screen.findPreference(key)).getEntryValues()) {
                assertTrue(key, value.toString().matches(key.equals("skin") ? "black|white" : "[0-9.]+"));
            }
        }
        // menu must use the project's multi-select list type, not a plain ListPreference.
        assertTrue(screen.findPreference("menu") instanceof ListPreferenceMultiSelect);
        // Opening the screens stores the xml defaults; what Setting and Level read stays the same.
        assertEquals(before, settingValues());
        // These keys read false from the store after both screens were opened, so their XML
        // default, if any, must be false.
        for (String key : "airFav invisible nighHead multiple directReply introduce thanks toggle vuvuzela choco".split(" ")) {
            assertFalse(key, PreferenceManager.getDefaultSharedPreferences(screen).getBoolean(key, false));
        }
    }

    @Test
    public void addAccountStartsKeySelectionAndItsResultAddsTheAccountThenDeleteAccountRemovesTheDefault() {
        StandIn.fresh();
        SettingActivity none = open(SettingActivity.class, null);
        // With no account stored, tapping edit_lists shows R.string.error as a toast instead of a
        // list dialog.
        tap(none, "edit_lists"); // no account yet: the error, no lists
        assertEquals(none.getString(R.string.error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        StandIn.signIn(StandIn.unique("first"));
        // A new SettingActivity is built after signing in, so it is created with an account
        // present.
        SettingActivity settings = open(SettingActivity.class, null);
        tap(settings, "add_account");
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(KeySelectActivity.class.getName(), next.getComponent().getClassName());
        String second = StandIn.unique("second");
        // The server returns a token and token secret for the second name; they are passed as the
        // extras that key selection's result carries.
        String[] token = StandIn.get().signIn(StandIn.KEY, second);
        shadowOf(settings).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("consumer_key_name", "k")
                .putExtra("consumer_key", StandIn.KEY).putExtra("consumer_secret", StandIn.SECRET)
                .putExtra("token", token[0]).putExtra("token_secret", token[1]));
        AccountManager manager = new AccountManager(settings);
        // Index 1 holds the new account because it is added after the one signed in first.
        assertEquals(second, manager.getAccount(1).getScreenName());
        tap(settings, "delete_account");
        // Item 0 is the first account, the default. After it is removed, the remaining account
        // must become the default.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, manager.getAccountsCount());
        assertEquals(second, manager.getDefaultAccount().getScreenName());
    }

    @Test
    public void selectKeyWithTwoKeysPutsTheChosenFirst() throws Exception {
        StandIn.fresh();
        String me = StandIn.unique("keys");
        // A second key pair is registered so the same user can hold tokens under two keys.
        StandIn.get().addApp("k2", "s2");
        String[] token = StandIn.get().signIn("k2", me);
        AccountManager manager = new AccountManager(RuntimeEnvironment.getApplication());
        Account account = StandIn.signIn(me);
        // With one key on the account, the select_key preference is not on the screen.
        assertNull(open(SettingActivity.class, null).findPreference("select_key"));
        // Adding a parsed account for the same user under "k2" gives the default account two keys,
        // and that makes select_key appear.
        manager.addAccount(manager.parseAccount(StandIn.twitterOf(account).showUser(me), "2", "k2", "s2", token[0], token[1]));
        tap(open(SettingActivity.class, null), "select_key");
        // Choosing item 1, the "k2" key, must move it to the front, with the original key
        // following.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        List<AccountKey> keys = manager.getDefaultAccount().getKeys();
        assertEquals("k2", keys.get(0).getConsumerKey());
        assertEquals(StandIn.KEY, keys.get(1).getConsumerKey());
    }

    @Test
    public void editedListsBecomePagesAndChangedNameFormatAndFontSizeShowOnReturnToMain() throws Exception {
        StandIn.fresh();
        StandIn.setPref("twiccaMode", true);
        StandIn.setPref("load_home", true);
        String me = StandIn.unique("lists");
        StandIn.twitterOf(StandIn.signIn(me)).updateStatus("setting row");
        StandIn.get().createList(me, "friends");
        StandIn.get().createList(me, "work");
        MoonStrikeActivity main = open(MoonStrikeActivity.class, null);
        StandIn.waitUntil(() -> StandIn.listShowing(main.getWindow().getDecorView(), "setting row") != null);
        // Settings is opened through the main menu so main has an outstanding request whose result
        // is delivered below.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setting));
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = open(SettingActivity.class, toSettings);
        ((ListPreference) settings.findPreference("name_type")).setValue("1");
        ((ListPreference) settings.findPreference("id_size")).setValue("20");
        tap(settings, "edit_lists");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The label of the row chosen at position 1 is kept to compare with the new page's title.
        Object chosen = dialog.getListView().getAdapter().getItem(1);
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Main rebuilds from the changed settings when the settings screen returns, even with
        // RESULT_CANCELED and no data.
        shadowOf(main).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Four pages are expected, with the chosen list as the last one at index 3.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(chosen, pager.getAdapter().getPageTitle(3));
        ListView home = StandIn.listShowing(main.getWindow().getDecorView(), "setting row");
        // The row view is built anew, so it shows the new name format and size.
        TimelineViewHolder row = (TimelineViewHolder) home.getAdapter().getView(1, null, home).getTag();
        // Format "1" joins two names with " - ". For this user both are me.
        assertEquals(me + " - " + me, row.name.getText().toString());
        // getTextSize returns pixels; dividing by scaledDensity turns them back into the 20 sp
        // that was set.
        assertEquals(20f, row.content.getTextSize() / main.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void hardwareAccelerationOfTheMainWindowFollowsTheSetting() {
        StandIn.fresh();
        // A new activity is built on each pass, so each one starts with the value just stored.
        for (boolean useGPU : new boolean[] {true, false}) {
            StandIn.setPref("useGPU", useGPU);
            int flags = open(MoonStrikeActivity.class, null).getWindow().getAttributes().flags;
            assertEquals(useGPU, (flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
        }
    }

    @Test
    public void versionTappedTwelveTimesOpensThePage() {
        StandIn.fresh();
        SettingActivity settings = open(SettingActivity.class, null);
        // Eleven taps must open nothing. The twelfth opens an ACTION_VIEW intent and finishes the
        // settings screen.
        for (int i = 0; i < 11; i++) {
            tap(settings, "version");
        }
        assertNull(shadowOf(settings).getNextStartedActivity());
        tap(settings, "version");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void efbAndEgoKeywordsAreAddedAsWordOrNgAndDeletedByTap() {
        StandIn.fresh();
        SettingActivity settings = open(SettingActivity.class, null);
        // Each pair holds the preference key to tap and the KeywordList name that reads the stored
        // words.
        for (String[] page : new String[][] {{"efbMode", "efb"}, {"egoWord", "ego"}}) {
            tap(settings, page[0]);
            KeywordSettingActivity words = open(KeywordSettingActivity.class, shadowOf(settings).getNextStartedActivity());
            EditText edit = (EditText) words.findViewById(R.id.keywordEdit);
            // This first add runs with the field still empty. The count of 2 checked below shows
            // that nothing was stored for it.
            words.findViewById(R.id.addButton).performClick();
            edit.setText("moon");
            words.findViewById(R.id.addButton).performClick();
            edit.setText("sun");
            // "sun" is stored through the NG button. The match results show that "moon" matches
            // alone but not when the text also holds the NG word.
            words.findViewById(R.id.ngButton).performClick();
            KeywordList list = new KeywordList(words, page[1]);
            assertEquals(2, list.size());
            assertTrue(list.match("moon") && !list.match("moon and sun"));
            ((ListView) words.findViewById(R.id.listView)).performItemClick(null, 0, 0);
            // A new KeywordList reads the store again, so the check sees what the delete wrote.
            list = new KeywordList(words, page[1]);
            assertEquals("sun", list.get(0));
            assertEquals(1, list.size());
        }
    }
}
