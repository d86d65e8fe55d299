/*
 * Checks the help screen opened from the App Launcher tab: the menu item starts HelpActivity,
 * which is then built from that same intent. Its pager holds five pages with five visible
 * indicators, and moving to the last page checks the matching radio button. The Up button is
 * enabled and finishes the activity.
 */
package god.hsuan.speechlauncher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import god.hsuan.speechlauncher.R;

/** Help on the App Launcher tab shows its five pages with one indicator each; Up closes it. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void appLauncherHelpHasFivePages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pickTab(main, 1);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_help));
        // Robolectric does not launch the activity, so the recorded intent is replayed by hand
        // below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ViewPager pages = (ViewPager) help.findViewById(R.id.viewpager);
        RadioGroup indicators = (RadioGroup) help.findViewById(R.id.radiogroup);
        assertEquals(5, pages.getAdapter().getCount());
        // Only visible indicators are counted, since the group may hold more buttons than this tab
        // has pages.
        int shown = 0;
        for (int i = 0; i < indicators.getChildCount(); i++) {
            shown += indicators.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(5, shown);
        // Page index 4 is the fifth page; the idle lets the page-change callback update the
        // indicator.
        pages.setCurrentItem(4);
        Host.idle();
        assertEquals(R.id.radioButton5, indicators.getCheckedRadioButtonId());

        // Up must be shown before the home click can be expected to finish the activity.
        assertTrue((help.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(help).clickMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
    }
}
