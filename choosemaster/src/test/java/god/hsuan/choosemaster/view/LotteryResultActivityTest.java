/*
 * Builds LotteryResultActivity from the intent the lottery section starts, with choices set
 * through LotteryFragmentTest's helpers. results() sets the spinners and taps the cells, rows()
 * turns each row's visible numbers plus its special into a list of integers, and shownBalls()
 * measures the balls laid out in the first row. The tests check that sets are distinct and
 * increasing, keep included numbers and drop excluded ones. They also check that sorting goes
 * ascending and then descending, that refresh draws new sets, and that the special stays in range.
 * Fewer sets appear when fewer exist, and every ball fits the row.
 */
package god.hsuan.choosemaster.view;

import static god.hsuan.choosemaster.view.LotteryFragmentTest.openLottery;
import static god.hsuan.choosemaster.view.LotteryFragmentTest.select;
import static god.hsuan.choosemaster.view.LotteryFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import god.hsuan.choosemaster.R;

/**
 * The results list holds the requested distinct sets drawn by the lottery choices; the menu
 * sorts them ascending, then descending, and refresh draws new ones.
 */
@RunWith(RobolectricTestRunner.class)
public class LotteryResultActivityTest {

    /**
     * The eight number slots of a row, in order; slots beyond the numbers per set are expected to
     * be hidden and are skipped.
     */
    private static final int[] NUM_IDS = {R.id.normal1, R.id.normal2, R.id.normal3, R.id.normal4,
            R.id.normal5, R.id.normal6, R.id.normal7, R.id.normal8};

    /** Picks range, specials, numbers per set and sets, taps the given cells, presses Result. */
    private static LotteryResultActivity results(int range, int specials, int numUse, int sets,
                                                 int[] rangeTaps, int[] specialTaps) {
        MainActivity main = openLottery().get();
        select(main, R.id.lottery_range, range - 1);
        select(main, R.id.lottery_special, specials);
        select(main, R.id.lottery_num_spinner, numUse - 1);
        select(main, R.id.lottery_result_num_spinner, sets - 1);
        for (int cell : rangeTaps) {
            tap(main, R.id.range_grid, cell);
        }
        for (int cell : specialTaps) {
            tap(main, R.id.special_grid, cell);
        }
        main.findViewById(R.id.lottery_result_btn).performClick();
        // The started intent carries the choices, so the result activity is built from it.
        return Robolectric.buildActivity(LotteryResultActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    /** Each shown row as its visible numbers, then the special number or -1 when hidden. */
    private static List<List<Integer>> rows(LotteryResultActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list_lottery_result);
        List<List<Integer>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view inflates a fresh row for each item, so rows beyond the
            // screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            List<Integer> numbers = new ArrayList<>();
            for (int id : NUM_IDS) {
                TextView text = (TextView) row.findViewById(id);
                if (text.getVisibility() == View.VISIBLE) {
                    numbers.add(Integer.parseInt(text.getText().toString()));
                }
            }
            TextView special = (TextView) row.findViewById(R.id.special_num);
            // The special number and its ball image must be shown or hidden together.
            assertEquals(special.getVisibility(), row.findViewById(R.id.image9).getVisibility());
            // A hidden special is recorded as -1, so every list ends with one entry for the
            // special, and rows compare as whole values in sets.
            numbers.add(special.getVisibility() == View.VISIBLE ? Integer.parseInt(special.getText().toString()) : -1);
            rows.add(numbers);
        }
        return rows;
    }

    /** The first shown row's balls, as [left, right] within the row; hidden slots are skipped. */
    private static List<int[]> shownBalls(LotteryResultActivity activity) {
        // Layout must run before positions are read. Each ball sits inside a slot, so its offset
        // in the row is the slot's left plus the ball's edge.
        AppFlow.idle();
        ViewGroup row = (ViewGroup) ((ListView) activity.findViewById(R.id.list_lottery_result)).getChildAt(0);
        List<int[]> balls = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            ViewGroup slot = (ViewGroup) row.getChildAt(i);
            View ball = slot.getChildAt(0);
            if (ball.getVisibility() == View.VISIBLE) {
                balls.add(new int[]{slot.getLeft() + ball.getLeft(), slot.getLeft() + ball.getRight()});
                assertTrue(ball.getRight() > ball.getLeft());
                // Each ball must have width and must end within the row.
                assertTrue(slot.getLeft() + ball.getRight() <= row.getWidth());
            }
        }
        return balls;
    }

    private static int compare(List<Integer> a, List<Integer> b) {
        // The last entry, the special, is left out, and the first differing number decides:
        // [1,2,5,6,x] against [2,3,5,9,y] gives 1-2 = -1. b must be at least as long as a.
        for (int i = 0; i < a.size() - 1; i++) {
            if (!a.get(i).equals(b.get(i))) {
                return a.get(i) - b.get(i);
            }
        }
        return 0;
    }

    @Test
    public void setsFollowChoicesSortAndRefresh() {
        // Range 10, specials 3, 4 per set, 5 sets; 2 and 5 included, 7 excluded, special 1 excluded.
        LotteryResultActivity activity = results(10, 3, 4, 5, new int[]{1, 1, 4, 4, 6}, new int[]{0});
        // Taps: cells 1 and 4 twice include 2 and 5, cell 6 once excludes 7, and special cell 0
        // once excludes special 1.
        List<List<Integer>> first = rows(activity);
        assertEquals(5, first.size());
        // A set drops duplicates, so a size of 5 means no set was drawn twice.
        assertEquals(5, new HashSet<>(first).size());
        for (List<Integer> row : first) {
            // Four numbers plus the special make five entries.
            assertEquals(5, row.size());
            for (int i = 0; i < 3; i++) {
                assertTrue(row.get(i) < row.get(i + 1));
            }
            assertTrue(row.contains(2) && row.contains(5) && !row.contains(7));
            assertTrue(row.get(0) >= 1 && row.get(3) <= 10);
            // Special 1 is excluded, so only 2 or 3 of the three specials may appear.
            assertTrue(row.get(4) == 2 || row.get(4) == 3);
        }

        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The first sort must give ascending order and the second descending, judged by compare on
        // the numbers alone.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_result_sort));
        List<List<Integer>> sorted = rows(activity);
        for (int i = 0; i < 4; i++) {
            assertTrue(compare(sorted.get(i), sorted.get(i + 1)) <= 0);
        }
        activity.onOptionsItemSelected(menu.findItem(R.id.action_result_sort));
        sorted = rows(activity);
        for (int i = 0; i < 4; i++) {
            assertTrue(compare(sorted.get(i), sorted.get(i + 1)) >= 0);
        }
        // Sorting only reorders, so the same sets remain.
        assertEquals(new HashSet<>(first), new HashSet<>(sorted));

        activity.onOptionsItemSelected(menu.findItem(R.id.action_result_refresh));
        List<List<Integer>> fresh = rows(activity);
        assertEquals(5, new HashSet<>(fresh).size());
        // After refresh, the five new sets must differ as a whole from the first five.
        assertNotEquals(new HashSet<>(first), new HashSet<>(fresh));
    }

    @Test
    public void specialNumberStaysWithinTheChosenSpecials() {
        // One special chosen: every set shows special 1, never a number with no cell.
        for (List<Integer> row : rows(results(10, 1, 1, 10, new int[0], new int[0]))) {
            // Each row has one number, so entry 1 is the special.
            assertEquals(Integer.valueOf(1), row.get(1));
        }
        // No specials: the special ball is hidden.
        for (List<Integer> row : rows(results(10, 0, 2, 3, new int[0], new int[0]))) {
            assertEquals(Integer.valueOf(-1), row.get(2));
        }
    }

    @Test
    public void fewerPossibleSetsThanAskedAreEachShownOnce() {
        // 1 and 2 included, 2 per set: one set exists, though 3 are asked.
        assertEquals(1, rows(results(10, 0, 2, 3, new int[]{0, 0, 1, 1}, new int[0])).size());
        // Range 3, 2 per set, 1 special: three sets exist, though 5 are asked.
        List<List<Integer>> rows = rows(results(3, 1, 2, 5, new int[0], new int[0]));
        assertEquals(3, new HashSet<>(rows).size());
        assertEquals(3, rows.size());
    }

    @Test
    public void everyBallAndTheSpecialFitInARowOfAPhoneWidthScreen() {
        // Both 6 and 8 per set are checked, 8 being every slot a row has.
        for (int numUse : new int[]{6, 8}) {
            // Range 30 with 5 specials and no taps allows full rows for either count.
            List<int[]> balls = shownBalls(results(30, 5, numUse, 8, new int[0], new int[0]));
            // numUse numbers plus the special ball must be visible.
            assertEquals(numUse + 1, balls.size());
            // the special ball follows the last shown number as each number follows the one before
            assertEquals(balls.get(1)[0] - balls.get(0)[1], balls.get(numUse)[0] - balls.get(numUse - 1)[1]);
        }
    }
}
