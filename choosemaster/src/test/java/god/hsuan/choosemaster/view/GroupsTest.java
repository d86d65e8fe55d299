package god.hsuan.choosemaster.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import god.hsuan.choosemaster.R;

/**
 * Groups are added (with warnings), edited in place, deleted, opened and kept across restarts.
 * The result screen shows the group and spins its wheel to one of the entries; the group advance
 * screen opens and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;
    private IntentForResult opened;

    private void openGroups() {
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        AppFlow.pickSection(main, AppFlow.GROUP);
    }

    private ListView groups() {
        return (ListView) main.findViewById(R.id.group_frag).findViewById(R.id.list_group);
    }

    private static List<String> rows(ViewGroup list, int textId) {
        AppFlow.idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Taps a group row and picks an option: 0 edit, 1 delete, 2 result. */
    private void choose(int row, int option) {
        groups().performItemClick(groups().getChildAt(row), row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /** Opens the editor from the menu (row < 0) or from a group's Edit; the main screen stops meanwhile. */
    private GroupAddActivity openEditor(int row) {
        if (row < 0) {
            AppFlow.clickMenu(main, R.id.action_group_add);
        } else {
            choose(row, 0);
        }
        opened = shadowOf(main).getNextStartedActivityForResult();
        mainCtl.pause().stop();
        return Robolectric.buildActivity(GroupAddActivity.class, opened.intent).setup().get();
    }

    /** Presses Save or Cancel; the editor's result goes back to the main screen, which comes back. */
    private void close(GroupAddActivity editor, String button) {
        AppFlow.click(editor, button);
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        mainCtl.restart().start().resume();
        AppFlow.idle();
    }

    private static void type(GroupAddActivity editor, String name, String... entries) {
        for (String entry : entries) {
            ((EditText) editor.findViewById(R.id.group_content_edit)).setText(entry);
            AppFlow.click(editor, "Add");
        }
        ((EditText) editor.findViewById(R.id.group_name_edit)).setText(name);
    }

    private static void assertWarned(GroupAddActivity editor, String button, int message) {
        AppFlow.click(editor, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(editor.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppFlow.idle();
        assertFalse(dialog.isShowing() || editor.isFinishing());
    }

    @Test
    public void addWarnEditDeleteAndKeepGroups() {
        openGroups();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_group).getVisibility());
        GroupAddActivity editor = openEditor(-1);
        assertWarned(editor, "Add", R.string.group_error_content_empty);
        type(editor, "", "A");
        assertWarned(editor, "Save", R.string.group_error_name_empty);
        type(editor, "Lunch");
        assertWarned(editor, "Save", R.string.group_error_content_num_too_less);
        type(editor, "Lunch", "X", "B");
        ListView entries = (ListView) editor.findViewById(R.id.list_group);
        assertEquals(Arrays.asList("A", "X", "B"), rows(entries, R.id.content_name));
        entries.getChildAt(1).findViewById(R.id.content_delete_btn).performClick();
        assertEquals(Arrays.asList("A", "B"), rows(entries, R.id.content_name));
        close(editor, "Save");
        assertEquals(View.GONE, main.findViewById(R.id.empty_group).getVisibility());
        editor = openEditor(-1);
        type(editor, "Dinner", "C", "D");
        close(editor, "Save");
        editor = openEditor(-1);
        type(editor, "Dropped", "E", "F");
        close(editor, "Cancel");
        assertEquals(Arrays.asList("Lunch", "Dinner"), rows(groups(), R.id.group_name));

        editor = openEditor(0);
        assertEquals("Lunch", ((EditText) editor.findViewById(R.id.group_name_edit)).getText().toString());
        assertEquals(Arrays.asList("A", "B"), rows((ListView) editor.findViewById(R.id.list_group), R.id.content_name));
        type(editor, "Brunch");
        close(editor, "Save");
        assertEquals(Arrays.asList("Brunch", "Dinner"), rows(groups(), R.id.group_name));

        choose(1, 2);
        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("Dinner", result.getStringExtra("name"));
        assertEquals(Arrays.asList("C", "D"), result.getStringArrayListExtra("data"));

        choose(0, 1);
        assertEquals(Arrays.asList("Dinner"), rows(groups(), R.id.group_name));
        mainCtl.pause().stop().destroy();
        openGroups();
        assertEquals(Arrays.asList("Dinner"), rows(groups(), R.id.group_name));
    }

    @Test
    public void resultSpinsWheelToAnEntry() {
        openGroups();
        GroupAddActivity editor = openEditor(-1);
        List<String> entries = Arrays.asList("Rice", "Noodles", "Soup");
        type(editor, "Lunch", entries.toArray(new String[0]));
        close(editor, "Save");
        choose(0, 2);
        GroupResultActivity result = Robolectric.buildActivity(GroupResultActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppFlow.idle();

        assertEquals("Lunch", ((TextView) result.findViewById(R.id.group_name)).getText().toString());
        ViewGroup wheel = (ViewGroup) result.findViewById(R.id.group);
        int middle = wheel.getChildCount() / 2;
        View current = wheel.getChildAt(middle);
        assertTrue(current.getHeight() > 0);
        assertEquals(wheel.getHeight() / 2, (current.getTop() + current.getBottom()) / 2, 1);
        assertEquals(Arrays.asList("Rice", "Noodles", "Soup", "Rice"), rows(wheel, R.id.group_name).subList(middle, middle + 4));
        Set<String> rested = new HashSet<>();
        for (int spin = 0; spin < 12; spin++) {
            AppFlow.click(result, "Result");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            String shown = rows(wheel, R.id.group_name).get(middle);
            assertTrue(entries.contains(shown));
            rested.add(shown);
        }
        assertTrue(rested.size() > 1);
    }

    /** The editor's menu hides the settings item, so no user reaches this screen; the item still opens it. */
    @Test
    public void groupAdvanceOpensAndUpCloses() {
        openGroups();
        GroupAddActivity editor = openEditor(-1);
        Menu menu = new RoboMenu(editor);
        editor.onCreateOptionsMenu(menu);
        assertTrue(editor.onOptionsItemSelected(menu.findItem(R.id.action_group_setting)));
        GroupAdvanceActivity advance = Robolectric.buildActivity(GroupAdvanceActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(shadowOf(advance).clickMenuItem(android.R.id.home));
        assertTrue(advance.isFinishing());
    }
}
