/*
 * Checks the navigation drawer: for each pick, the home button opens it, and tapping a tab closes
 * it. The test then verifies the action bar title, that only that tab's view is shown, and that
 * search appears only on Phone Caller while help is always visible. Tabs are visited as 1, 2, 3
 * and then 0, so every tab is entered from a different one and Settings is left last. settle()
 * runs the drawer's slide by hand, since frames are not drawn.
 */
package god.hsuan.speechlauncher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import god.hsuan.speechlauncher.R;

/**
 * The home button opens the drawer; picking each tab in its list closes it and shows that tab
 * alone under its title, with the search item only on Phone Caller.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    @Test
    public void drawerSwitchesTabsWithTheirTitles() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ListView tabs = (ListView) main.findViewById(R.id.navigation_drawer);

        // Both arrays are indexed by drawer position: titles[i] and views[i] belong to tab i.
        String[] titles = {"Settings", "App Launcher", "Phone Caller", "Map Navigator"};
        int[] views = {R.id.settings_frag, R.id.app_launcher_frag, R.id.phone_caller_frag, R.id.map_navigator_frag};
        for (int pick : new int[] {1, 2, 3, 0}) {
            // The home click must be handled, or the drawer would never open.
            assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
            settle(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            tabs.performItemClick(tabs.getChildAt(pick), pick, pick);
            settle(drawer);

            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            assertEquals(titles[pick], main.getSupportActionBar().getTitle().toString());
            for (int i = 0; i < views.length; i++) {
                // The title is the failure message, naming the tab whose visibility is wrong.
                assertEquals(titles[i], i == pick, main.findViewById(views[i]).isShown());
            }
            Menu menu = shadowOf(main).getOptionsMenu();
            // Search shows only for pick 2, Phone Caller.
            assertEquals(pick == 2, menu.findItem(R.id.menu_search).isVisible());
            assertTrue(menu.findItem(R.id.action_help).isVisible());
        }
    }

    /** Runs the drawer's slide to its end: the device does this in computeScroll on each frame. */
    private static void settle(DrawerLayout drawer) {
        // Advancing the clock one second lets the slide reach its end, computeScroll then applies
        // the final position, and the last idle runs the open or close callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
