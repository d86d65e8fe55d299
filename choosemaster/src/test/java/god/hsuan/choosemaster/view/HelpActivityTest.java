/*
 * Drives HelpActivity for every help index and checks what each one shows. The group index is
 * reached through MainActivity's help menu, and the other indexes get an intent built directly
 * with the index in the "data" extra. For each index the pager must hold as many pages as the
 * PAGES row, and exactly that many indicator buttons must be visible. Walking the pages from last
 * to first must check the matching indicator and show the expected image. Pressing Up must then
 * finish the activity.
 */
package god.hsuan.choosemaster.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import god.hsuan.choosemaster.R;

/** Each help index shows its own pages with one indicator per page; the indicator follows; Up closes. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Row i lists, in page order, the images expected for help index i. A row's length is both the
     * pager's page count and the number of visible indicator buttons, so a row must change
     * whenever that index gains or loses a page.
     */
    private static final int[][] PAGES = {
            {R.mipmap.help_simple},
            {R.mipmap.help_simple_advance1, R.mipmap.help_simple_advance2, R.mipmap.help_simple_advance3, R.mipmap.help_simple_advance4},
            {R.mipmap.help_group1, R.mipmap.help_group2, R.mipmap.help_group3},
            {R.mipmap.help_group_edit},
            {R.mipmap.help_group_result},
            {R.mipmap.help_lottery1, R.mipmap.help_lottery2, R.mipmap.help_lottery3},
            {R.mipmap.help_lottery_advance},
            {R.mipmap.help_lottery_result},
    };

    @Test
    public void pagesIndicatorsAndUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFlow.pickSection(main, AppFlow.GROUP);
        AppFlow.clickMenu(main, R.id.action_help);
        // Under Robolectric the menu click only records the started intent, which is kept here and
        // reused as the group index's intent below.
        Intent fromGroups = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.HELP_INDEX_GROUP, fromGroups.getIntExtra("data", -1));

        for (int index = 0; index < PAGES.length; index++) {
            // Only the group index uses the intent the menu produced, which checks that the "data"
            // key the menu writes is the one HelpActivity reads.
            Intent intent = index == HelpActivity.HELP_INDEX_GROUP ? fromGroups
                    : new Intent(main, HelpActivity.class).putExtra("data", index);
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
            AppFlow.idle();
            ViewPager pager = (ViewPager) help.findViewById(R.id.viewpager);
            RadioGroup indicator = (RadioGroup) help.findViewById(R.id.radiogroup);
            assertEquals(PAGES[index].length, pager.getAdapter().getCount());
            int visible = 0;
            // Visible children are counted rather than all children, so the indicator may hold
            // spare hidden buttons; for example, index 1 expects 4 visible.
            for (int i = 0; i < indicator.getChildCount(); i++) {
                visible += indicator.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            assertEquals("index " + index, PAGES[index].length, visible);

            // Walking backwards starts away from the first page whenever a row has more than one
            // page, so the checked indicator must really move; a one-page row only checks page 0.
            for (int page = PAGES[index].length - 1; page >= 0; page--) {
                pager.setCurrentItem(page, false); // nothing draws here to run a smooth scroll
                // Idling the main looper runs work posted by the page change before the indicator
                // is read.
                AppFlow.idle();
                assertEquals(indicator.getChildAt(page).getId(), indicator.getCheckedRadioButtonId());
                View shown = null;
                // The page on screen is the child whose left edge equals the pager's scroll
                // offset, since the pager may also keep neighbouring pages as children.
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                        shown = pager.getChildAt(i);
                    }
                }
                assertEquals(PAGES[index][page], shadowOf(((ImageView) shown).getDrawable()).getCreatedFromResId());
            }
            // clickMenuItem returns true only when the activity handled android.R.id.home.
            assertTrue(shadowOf(help).clickMenuItem(android.R.id.home));
            assertTrue(help.isFinishing());
        }
    }
}
