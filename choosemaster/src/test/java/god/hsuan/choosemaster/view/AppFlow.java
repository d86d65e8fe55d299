package god.hsuan.choosemaster.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;

import god.hsuan.choosemaster.R;

/** Steps a user takes in the app: pick a drawer section, press a button, pick a shown menu item. */
final class AppFlow {

    static final int SIMPLE = 1;
    static final int GROUP = 2;

    private AppFlow() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickSection(MainActivity main, int position) {
        idle();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ListView drawerList = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawerList.performItemClick(drawerList.getChildAt(position), position, position);
        idle();
    }

    /** Presses the button that shows the text. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Fills a menu as the action bar does and selects the item, which must be shown. */
    static void clickMenu(Activity activity, int id) {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem item = menu.findItem(id);
        assertTrue(item.isVisible());
        assertTrue(activity.onOptionsItemSelected(item));
        idle();
    }
}
