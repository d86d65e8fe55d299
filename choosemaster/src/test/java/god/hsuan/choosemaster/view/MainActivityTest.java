/*
 * Drives MainActivity under Robolectric through its navigation drawer. After each pick it checks
 * which of the four section views is visible, the action bar title, and which menu items
 * onCreateOptionsMenu leaves visible. A second test recreates the activity after Lottery is picked
 * and expects that section's view and title to come back. VIEWS and ITEMS are indexed by drawer
 * position, 0 Home to 3 Lottery.
 */
package god.hsuan.choosemaster.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import god.hsuan.choosemaster.R;

/**
 * The drawer lists the four sections; picking one shows its view, its title and its own menu
 * items, and closes the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Indexed by drawer position; the loop below expects exactly VIEWS[section] to be VISIBLE and
     * the other three GONE.
     */
    private static final int[] VIEWS = {R.id.home_frag, R.id.simple_frag, R.id.group_frag, R.id.lottery_frag};
    /**
     * ITEMS[0] is skipped by the item loop, because help is checked on its own: it shows on every
     * section except Home, while each other item shows only on its own section.
     */
    private static final int[] ITEMS = {R.id.action_help, R.id.action_simple_advance, R.id.action_group_add, R.id.action_lottery_advance};

    @Test
    public void drawerSwitchesSections() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's pending tasks before the drawer list and the section views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawerList = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        String[] titles = {"Home", "Simple", "Group", "Lottery"};
        assertEquals(4, drawerList.getCount());

        for (int section = 0; section < 4; section++) {
            // The drawer is opened first so that the assertion after the click proves the pick
            // closes it; idle then lets the close and the section switch finish.
            drawer.openDrawer(GravityCompat.START);
            assertEquals(titles[section], drawerList.getItemAtPosition(section));
            drawerList.performItemClick(drawerList.getChildAt(section), section, section);
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            for (int v = 0; v < 4; v++) {
                assertEquals(v == section ? View.VISIBLE : View.GONE, main.findViewById(VIEWS[v]).getVisibility());
            }
            Menu menu = new RoboMenu(main);
            // A fresh menu is inflated each round, so visibility reflects only the current
            // section. For section 2, Group: help visible, group_add visible, the other two
            // hidden.
            assertTrue(main.onCreateOptionsMenu(menu));
            assertEquals(titles[section], main.getSupportActionBar().getTitle().toString());
            assertEquals(section != 0, menu.findItem(R.id.action_help).isVisible());
            for (int item = 1; item < 4; item++) {
                assertEquals(item == section, menu.findItem(ITEMS[item]).isVisible());
            }
        }
    }

    @Test
    public void rotationKeepsTheSection() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppFlow.pickSection(controller.get(), 3);
        // recreate runs the destroy-and-create cycle of a configuration change such as rotation,
        // with instance state saved and restored in between.
        MainActivity main = controller.recreate().get();
        AppFlow.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lottery_frag).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.home_frag).getVisibility());
        assertTrue(main.onCreateOptionsMenu(new RoboMenu(main)));
        assertEquals("Lottery", main.getSupportActionBar().getTitle().toString());
    }
}
