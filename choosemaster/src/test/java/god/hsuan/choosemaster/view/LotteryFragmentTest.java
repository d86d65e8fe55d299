/*
 * Drives the lottery section inside MainActivity through its spinners, grids and result button,
 * with static helpers that other tests reuse. A range-spinner position p gives p+1 cells, while a
 * special-spinner position gives that many cells, zero included. Tapping a cell cycles its
 * background through exclude, include and unselect, read back from the cell's GradientDrawable.
 * The result button must show an alert and start nothing when the choices can't be met. The chosen
 * spinner values must come back after the activity is destroyed and opened again.
 */
package god.hsuan.choosemaster.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import god.hsuan.choosemaster.R;

/**
 * The lottery section's spinners size the grids, a tap cycles a cell, the result button checks
 * the choices before opening the results, and the spinners' choices survive a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class LotteryFragmentTest {

    /** Starts MainActivity and picks Lottery in the drawer, as a user does. */
    static ActivityController<MainActivity> openLottery() {
        // setup takes the activity through create, start and resume, so the drawer and fragments
        // exist before a section is picked. The controller is returned so a caller can end its
        // lifecycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Section 3 is picked by position, after which the lottery fragment's view must be
        // visible.
        AppFlow.pickSection(main, 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lottery_frag).getVisibility());
        return controller;
    }

    static void idle() {
        // Spinner selections and clicks post their callbacks to the main looper, and idling runs
        // them before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every spinner change goes through here, so its listener has run by the time the call
     * returns.
     */
    static void select(MainActivity main, int spinnerId, int position) {
        ((Spinner) main.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /** Taps the given cell of a grid and returns its background colour. */
    static int tap(MainActivity main, int gridId, int position) {
        GridView grid = (GridView) main.findViewById(gridId);
        // Grid children are indexed from the first visible position, so the child index is
        // position minus getFirstVisiblePosition. The position also serves as the click's id.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        return shown(main, gridId, position);
    }

    static int shown(MainActivity main, int gridId, int position) {
        GridView grid = (GridView) main.findViewById(gridId);
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        // Reads the colour set on the cell's GradientDrawable background, taking its default
        // colour state.
        return ((GradientDrawable) cell.findViewById(R.id.lottery_grid_item).getBackground()).getColor().getDefaultColor();
    }

    static int color(MainActivity main, int colorId) {
        // Resolves a colour resource to the int that shown() results are compared against.
        return main.getResources().getColor(colorId);
    }

    @Test
    public void spinnersGridsChecksAndRestart() {
        ActivityController<MainActivity> controller = openLottery();
        MainActivity main = controller.get();
        GridView range = (GridView) main.findViewById(R.id.range_grid);
        GridView special = (GridView) main.findViewById(R.id.special_grid);

        // Range position 59 gives 60 cells and special position 15 gives 15, so the two spinners
        // map positions differently.
        select(main, R.id.lottery_range, 59);
        select(main, R.id.lottery_special, 15);
        assertEquals(60, range.getCount());
        assertEquals(15, special.getCount());
        assertEquals("60", ((TextView) range.getChildAt(59).findViewById(R.id.lottery_grid_item)).getText().toString());
        assertEquals("15", ((TextView) special.getChildAt(14).findViewById(R.id.lottery_grid_item)).getText().toString());
        // The lowest positions give one range cell but no special cells at all.
        select(main, R.id.lottery_range, 0);
        select(main, R.id.lottery_special, 0);
        assertEquals(1, range.getCount());
        assertEquals(0, special.getCount());

        select(main, R.id.lottery_range, 9);
        select(main, R.id.lottery_special, 3);
        assertEquals(10, range.getCount());
        assertEquals(3, special.getCount());
        // Tapping the same cell three times goes exclude, include, unselect, which brings it back
        // to where it started.
        assertEquals(color(main, R.color.grid_exclude), tap(main, R.id.range_grid, 4));
        assertEquals(color(main, R.color.grid_include), tap(main, R.id.range_grid, 4));
        assertEquals(color(main, R.color.grid_unselect), tap(main, R.id.range_grid, 4));
        assertEquals(color(main, R.color.grid_exclude), tap(main, R.id.special_grid, 2));
        // A new range or special count clears the marks, and the cells show it.
        tap(main, R.id.range_grid, 4);
        select(main, R.id.lottery_range, 19);
        select(main, R.id.lottery_special, 4);
        assertEquals(color(main, R.color.grid_unselect), shown(main, R.id.range_grid, 4));
        assertEquals(color(main, R.color.grid_unselect), shown(main, R.id.special_grid, 2));
        // Back to 10 and 3 for the checks that follow.
        select(main, R.id.lottery_range, 9);
        select(main, R.id.lottery_special, 3);

        // 8 per set but 3 of 10 excluded: a warning, and nothing opens.
        select(main, R.id.lottery_num_spinner, 7);
        // Excluding cells 0 to 2 leaves 7 usable numbers, fewer than the 8 per set chosen at
        // position 7.
        for (int i = 0; i < 3; i++) {
            tap(main, R.id.range_grid, i);
        }
        main.findViewById(R.id.lottery_result_btn).performClick();
        idle();
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warn.isShowing());
        assertEquals(main.getString(R.string.lottery_error_num_too_less), shadowOf(warn).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The neutral button dismisses the warning before the next check.
        warn.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // 2 included but 1 per set: a warning, and nothing opens.
        select(main, R.id.lottery_num_spinner, 0);
        // Each cell is tapped twice, exclude then include, so numbers 6 and 7 end included while
        // only 1 number per set is chosen.
        tap(main, R.id.range_grid, 5);
        tap(main, R.id.range_grid, 5);
        tap(main, R.id.range_grid, 6);
        tap(main, R.id.range_grid, 6);
        main.findViewById(R.id.lottery_result_btn).performClick();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(main.getString(R.string.lottery_error_include_too_much),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Leaving and restarting the app brings the choices back.
        select(main, R.id.lottery_num_spinner, 5);
        // Position 11 of the result spinner shows "12", just as numbers-per-set position 5 shows
        // "6".
        select(main, R.id.lottery_result_num_spinner, 11);
        // The first activity is destroyed and a fresh one is opened, so the values must come from
        // something that outlives the instance.
        controller.pause().stop().destroy();
        MainActivity again = openLottery().get();
        // Range position 9 shows "10", while special position 3 shows "3".
        assertEquals("10", ((Spinner) again.findViewById(R.id.lottery_range)).getSelectedItem());
        assertEquals("3", ((Spinner) again.findViewById(R.id.lottery_special)).getSelectedItem());
        assertEquals("6", ((Spinner) again.findViewById(R.id.lottery_num_spinner)).getSelectedItem());
        assertEquals("12", ((Spinner) again.findViewById(R.id.lottery_result_num_spinner)).getSelectedItem());
        assertEquals(10, ((GridView) again.findViewById(R.id.range_grid)).getCount());
        assertEquals(3, ((GridView) again.findViewById(R.id.special_grid)).getCount());
    }
}
