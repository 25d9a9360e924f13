package nu.welriza.moonstrike;

import android.content.Intent;

import nu.welriza.moonstrike.activity.KeySelectActivity;
import nu.welriza.moonstrike.activity.MoonStrikeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void firstStartWithNoAccountOpensKeySelection() {
        StandIn.get();
        MoonStrikeActivity main = Robolectric.buildActivity(MoonStrikeActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(KeySelectActivity.class.getName(), next.getComponent().getClassName());
    }
}
