/*
 * Robolectric tests for the level and experience system. Each test seeds preferences and the
 * "lvSystem" store, starts the main screen through MenuTest.start, and triggers favorites, either
 * from another account or by tapping a row. It then waits for notices and checks the stored level
 * values, the title, the sounds played and the favorites the API reports. The After hook reuses
 * MenuTest.stop, so a stream opened by MenuTest.start is cleaned up between tests.
 */
package nu.welriza.moonstrike;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.welriza.moonstrike.sub.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import twitter4j.Status;
import twitter4j.Twitter;

import static nu.welriza.moonstrike.MenuTest.notice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {

    @After
    public void stop() throws Exception {
        new MenuTest().stop();
    }

    /**
     * Rethrows any API failure unchecked, so callers such as the waitUntil conditions need no try
     * block.
     */
    private static int favorites(Account me) {
        try {
            return StandIn.twitterOf(me).getFavorites().size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void favoritesEarnExp_levelUpRefillsPointsWithNoticeAndSound() throws Exception {
        StandIn.fresh();
        StandIn.setPref("sound", true);
        StandIn.setPref("load_home", true);
        List<DataSource> sounds = new ArrayList<DataSource>();
        // Every data source handed to the media player is recorded, so the number of sounds can be
        // asserted; each reports a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // Seeds two values in the level store that the level-up is expected to overwrite with 15
        // and 5.
        RuntimeEnvironment.getApplication().getSharedPreferences("lvSystem", 0).edit()
                .putInt("PP_multiple", 2).putInt("PP_nightHead", 0).commit();
        Account me = StandIn.signIn(StandIn.unique("lv"));
        String fan = StandIn.unique("fan");
        Twitter other = StandIn.twitterAs(fan);
        other.updateStatus("tweet of the fan");
        // Following the fan puts the fan's tweet in the home list, which the later tap needs.
        StandIn.twitterOf(me).createFriendship(fan);
        MenuTest.start(null);
        Status mine = StandIn.twitterOf(me).updateStatus("my good tweet");
        StandIn.waitUntil(() -> StandIn.listShowing(MenuTest.main.getWindow().getDecorView(), "my good tweet") != null);

        // The fan favoriting my tweet must produce both the level-up notice and the favorited
        // notice.
        other.createFavorite(mine.getId());
        notice("@" + me.getScreenName() + " reached level 2!");
        notice("@" + fan + " favorited");
        assertEquals("MoonStrikeSub - Lv.2", MenuTest.title());
        assertEquals(2, MenuTest.stored("level"));
        assertEquals(15, MenuTest.stored("PP_multiple"));
        assertEquals(5, MenuTest.stored("PP_nightHead"));
        assertEquals(2, sounds.size()); // faved, levelup

        MenuTest.tap("tweet of the fan");
        notice("Favorited @" + fan + " (+");
        // The EXP gained by the tap is read from the notice text, so the remaining amount can be
        // computed.
        Matcher m = Pattern.compile("\\+(\\d+) EXP").matcher(TwitterNotification.sTextmessage.getText());
        assertTrue(m.find());
        MenuTest.menu(R.id.menu_save);
        // Expected remainder is 400 - 17 - gained; for example, a gain of 3 gives ": 380 EXP to
        // the next level".
        notice(": " + (400 - 17 - Integer.parseInt(m.group(1))) + " EXP to the next level");
        // The tap's favorite plays one more sound.
        assertEquals(3, sounds.size());
    }

    @Test
    public void ownFavoriteInPullModeEarnsExpThroughCommandAndLevelsUp() throws Exception {
        StandIn.fresh();
        // With twiccaMode set, MenuTest.start waits for no stream notice, and the level-up here
        // comes from the tap alone.
        StandIn.setPref("twiccaMode", true);
        StandIn.setPref("load_home", true);
        Account me = StandIn.signIn(StandIn.unique("pull"));
        String fan = StandIn.unique("fan");
        StandIn.twitterAs(fan).updateStatus("pulled tweet");
        StandIn.twitterOf(me).createFriendship(fan);
        MenuTest.start(null);
        MenuTest.tap("pulled tweet");
        notice("Favorited @" + fan + " (+");
        notice("@" + me.getScreenName() + " reached level 2!");
        // The tap really sent exactly one favorite.
        assertEquals(1, favorites(me));
    }

    @Test
    public void skillsFollowLevelAndSettings_efbAutoFavorites_toggleLockedBelow60_airFavStaysLocal_invisible() throws Exception {
        StandIn.fresh();
        StandIn.setPref("toggle", true);
        StandIn.setPref("invisible", true);
        // Level 50 is stored before the screen starts, so the skills are judged at that level.
        MenuTest.level(50, 7);
        // Puts "zap" in the "efb" keyword list, so a tweet containing it is favorited without a
        // tap.
        new KeywordList(RuntimeEnvironment.getApplication(), "efb").addPositiveWord("zap");
        Account me = StandIn.signIn(StandIn.unique("skill"));
        String fan = StandIn.unique("fan");
        Twitter other = StandIn.twitterAs(fan);
        StandIn.twitterOf(me).createFriendship(fan);
        MenuTest.start(null);

        Status zap = other.updateStatus("zap the favorite button");
        StandIn.waitUntil(() -> favorites(me) == 1); // EFB (level 50)
        notice("Favorited @" + fan);
        MenuTest.tap("zap the favorite");
        StandIn.waitUntil(() -> favorites(me) == 0); // toggle needs level 60: the tap unfavorites
        // The local favorite state must be cleared as well as the remote one.
        StandIn.waitUntil(() -> !StatusList.isFavorited(zap.getId()));

        // With airFav set, the next tap marks the status favorited only locally.
        StandIn.setPref("airFav", true);
        MenuTest.tap("zap the favorite");
        notice("Favorited @" + fan + " (+1 EXP)");
        assertTrue(StatusList.isFavorited(zap.getId()));
        assertEquals(0, favorites(me)); // AirFav: nothing sent

        // Six favorites from the same account, on six new tweets, are expected to switch invisible
        // mode on.
        for (int i = 0; i < 6; i++) {
            other.createFavorite(StandIn.twitterOf(me).updateStatus("mine " + i).getId());
        }
        notice("Favorite storm from one user: Invisible on");
        // Once invisible mode is on, the notification view is not showing.
        assertFalse(TwitterNotification.getInstance(MenuTest.main).showing());
    }
}
