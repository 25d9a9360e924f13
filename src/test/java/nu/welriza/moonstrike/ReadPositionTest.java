/*
 * Robolectric tests of what the main screen keeps between runs. The first test checks that
 * destroying MoonStrikeActivity writes the newest home status id to the "ReadManagement"
 * preferences under "main". It then checks that after a new activity starts, rows up to that id
 * use the old text color and newer rows use the new one. The second test checks that a profile
 * icon is downloaded, drawn 48 pixels wide, written to the external cache and found there by a new
 * Icon instance. Each test sets load_home and twiccaMode before it builds the activity.
 */
package nu.welriza.moonstrike;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import nu.welriza.moonstrike.activity.MoonStrikeActivity;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import twitter4j.Status;
import twitter4j.Twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReadPositionTest {

    /** The newest home id is saved on exit; after a restart rows up to it are drawn as old. */
    @Test
    public void readPositionSavedOnExitMarksOlderRowsOld() throws Exception {
        // Points the app's static fields at this test's Application before any preference or
        // account is touched.
        StandIn.fresh();
        StandIn.setPref("load_home", true);
        StandIn.setPref("twiccaMode", true);
        Context app = RuntimeEnvironment.getApplication();
        Twitter me = StandIn.twitterOf(StandIn.signIn(StandIn.unique("reader")));
        Status read = me.updateStatus("read before leaving");

        ActivityController<MoonStrikeActivity> first = Robolectric.buildActivity(MoonStrikeActivity.class).setup();
        View root = first.get().getWindow().getDecorView();
        StandIn.waitUntil(() -> StandIn.listShowing(root, "read before leaving") != null);
        // Pausing, stopping and destroying in that order runs the full exit path, and the
        // assertion below expects the read position to be stored by the time destroy returns.
        first.pause().stop().destroy();
        // The default of -1 makes a missing key fail the comparison instead of matching some real
        // id.
        assertEquals(read.getId(), app.getSharedPreferences("ReadManagement", Context.MODE_PRIVATE).getLong("main", -1));

        // This status is posted after the first activity is gone, so its id is newer than the
        // saved read position.
        me.updateStatus("new after return");
        View again = Robolectric.buildActivity(MoonStrikeActivity.class).setup().get().getWindow().getDecorView();
        StandIn.waitUntil(() -> StandIn.listShowing(again, "new after return") != null);
        ListView home = StandIn.listShowing(again, "new after return");
        // holder builds each row anew through the adapter, so the color comes from the current
        // read position, not from a reused view.
        assertEquals(app.getResources().getColor(R.color.black_new), holder(home, "new after return").content.getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.black_old), holder(home, "read before leaving").content.getCurrentTextColor());
    }

    /** Icons come from the stand-in's profile_image_url, are written to the cache and read back from it. */
    @Test
    public void iconsLoadFromTheStandInAndAreCached() throws Exception {
        StandIn.fresh();
        // The cache file is checked under getExternalCacheDir, so external storage must report as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandIn.setPref("load_home", true);
        StandIn.setPref("twiccaMode", true);
        Twitter me = StandIn.twitterOf(StandIn.signIn(StandIn.unique("painter")));
        String url = me.updateStatus("with my icon").getUser().getProfileImageURL();

        MoonStrikeActivity main = Robolectric.buildActivity(MoonStrikeActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        // The icon download finishes apart from the row, so the wait needs both the row and Icon's
        // record of the url.
        StandIn.waitUntil(() -> StandIn.listShowing(root, "with my icon") != null && Icon.getInstance().hasLoaded(url));
        BitmapDrawable drawn = (BitmapDrawable) holder(StandIn.listShowing(root, "with my icon"), "with my icon").image.getDrawable();
        assertEquals(48, drawn.getBitmap().getWidth());
        // The expected cache file name comes from the same Util.getIconsName call made on the url.
        File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), Util.getIconsName(url));
        assertTrue(cached.getPath(), cached.length() > 0);

        // a new process (a fresh Icon) finds it in the cache at once, without a download
        StandIn.fresh();
        // fresh cleared Icon's static instance, so getInstance builds one that has loaded nothing
        // yet.
        Icon second = Icon.getInstance();
        assertFalse(second.hasLoaded(url));
        // No looper run follows, so the load from the cache file must finish inside this call for
        // the next assertion to pass.
        second.load(url, main);
        assertTrue(second.hasLoaded(url));
    }

    /**
     * Walks the adapter for the first Status whose text contains text, builds that row with no
     * reusable view and returns the TimelineViewHolder stored in its tag. Rows that are not a
     * Status are skipped, and an AssertionError is thrown when nothing matches.
     */
    private static TimelineViewHolder holder(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Status && ((Status) item).getText().contains(text)) {
                return (TimelineViewHolder) list.getAdapter().getView(i, null, list).getTag();
            }
        }
        throw new AssertionError("no row " + text);
    }
}
