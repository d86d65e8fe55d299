/*
 * Drives the App Launcher tab under Robolectric. Six fake launcher apps are installed in the
 * shadow package manager before each test. Host then plays both the user, through row clicks, and
 * the speech recognizer, through results and errors fed to the latest shadow recognizer. Answers
 * are read from the dialogs and toasts the tab shows. One test takes a single phrase through
 * record, match testing, storage across activity recreation, clearing and an app's removal; the
 * other seeds four stored phrases and checks each refusal and the five-phrase limit. Every step
 * relies on Host idling the main looper after a click or callback, so a dialog exists before it is
 * answered.
 */
package god.hsuan.speechlauncher.view;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import god.hsuan.speechlauncher.R;

/** The App Launcher tab lists the launcher apps and records, tests and clears their phrases. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncherFragmentTest {

    /**
     * Each label also builds a package name, "com.example." plus the lowercased label; for example
     * "Radio" gives com.example.radio, the value later expected in the stored package list.
     */
    private static final String[] APPS = {"Mail", "Maps", "Music", "Notes", "Photos", "Radio"};

    @Before
    public void installLauncherApps() {
        // Runs before each test, so both tests start from the same six apps.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The MAIN action plus LAUNCHER category lets each activity answer a launcher intent
        // query; the first test checks that all six then appear as rows.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String app : APPS) {
            ComponentName main = new ComponentName("com.example." + app.toLowerCase(), "com.example.Main");
            ActivityInfo info = packages.addActivityIfNotPresent(main);
            // The label is the name that row() compares against getAppName().
            info.nonLocalizedLabel = app;
            packages.addIntentFilterForActivity(main, launcher);
            // Gives each app an icon, so a recorded row's map_icon has a drawable to check.
            packages.setApplicationIcon(main.getPackageName(), new ColorDrawable(Color.BLUE));
        }
    }

    @Test
    public void recordTestClearAndKeepAPhrase() {
        // setup() runs create, start and resume, so the fragment's list is built before the drawer
        // is used.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Index 1 of the drawer list is App Launcher, per the title order in NavigationDrawerTest.
        Host.pickTab(controller.get(), 1);
        ListView list = (ListView) controller.get().findViewById(R.id.list_app);
        for (String app : APPS) {
            // The app name is the failure message, so a missing row names its app.
            assertTrue(app, row(list, app) >= 0);
        }

        record(list, "Radio");
        // A confidence of 0.2 is accepted here while 0.19 is refused in the other test, so the
        // acceptance cut lies between those two values.
        Host.speak("play radio", 0.2f);
        assertTrue(Host.answer(BUTTON_NEUTRAL).contains("play radio"));
        assertEquals("Phrase saved", ShadowToast.getTextOfLatestToast());
        // Once saved, Radio moves to row 0, ahead of apps without phrases.
        assertEquals(0, row(list, "Radio"));
        // assertRecorded only inspects row 0, so it is meaningful only after the recorded app has
        // moved there.
        assertRecorded(list, true);
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.map_icon)).getDrawable());

        // Each press of the test button starts a fresh listen, which the next speak() answers.
        Host.button(list, 0, R.id.test_btn).performClick();
        Host.speak("play radio", 0.9f);
        assertEquals("The phrase matches.", Host.answer(BUTTON_NEUTRAL));
        Host.button(list, 0, R.id.test_btn).performClick();
        Host.speak("play music", 0.9f);
        assertEquals("The phrase does not match.", Host.answer(BUTTON_NEUTRAL));

        // Leaving while a test listens ends that session.
        Host.button(list, 0, R.id.test_btn).performClick();
        // The third test session is still listening when the activity is torn down.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        // Phrases and package names are stored as two JSON arrays, matched by index.
        SharedPreferences stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppLauncherFragment.PREF_APP_LAUNCHER, Context.MODE_PRIVATE);
        assertEquals("[\"play radio\"]", stored.getString(AppLauncherFragment.PREF_DATA, ""));
        assertEquals("[\"com.example.radio\"]", stored.getString(AppLauncherFragment.PREF_PACKAGE_NAME, ""));

        // A new activity must read the phrase back from preferences, with Radio again first.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.pickTab(controller.get(), 1);
        list = (ListView) controller.get().findViewById(R.id.list_app);
        assertEquals(0, row(list, "Radio"));
        assertRecorded(list, true);
        Host.button(list, 0, R.id.disable_btn).performClick();
        assertRecorded(list, false);
        // The empty array is checked only after pause, so clearing is required to be stored by
        // then.
        controller.pause();
        assertEquals("[]", stored.getString(AppLauncherFragment.PREF_DATA, ""));

        // An app removed while the user is away leaves the list on return.
        int apps = list.getCount();
        // The app is removed between stop and restart, so only the restart path can notice it.
        controller.stop();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new ComponentName("com.example.mail", "com.example.Main"));
        controller.restart().resume();
        // The list has been rebuilt without the removed app.
        assertEquals(apps - 1, list.getCount());
    }

    @Test
    public void refusedPhrasesAndTheFreeLimit() {
        // Four of the six apps start with phrases, "read mail" among them; commit() writes
        // synchronously, so the activity sees them at setup.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppLauncherFragment.PREF_APP_LAUNCHER, Context.MODE_PRIVATE)
                .edit().putString(AppLauncherFragment.PREF_DATA, "[\"read mail\",\"a\",\"b\",\"c\"]")
                .putString(AppLauncherFragment.PREF_PACKAGE_NAME,
                        "[\"com.example.mail\",\"com.example.maps\",\"com.example.music\",\"com.example.notes\"]")
                .commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pickTab(main, 1);
        ListView list = (ListView) main.findViewById(R.id.list_app);
        record(list, "Photos");
        // A phrase already stored for another app is refused, even at high confidence.
        Host.speak("read mail", 0.9f);
        assertEquals("This phrase is already in use.", Host.answer(BUTTON_NEUTRAL));
        record(list, "Photos");
        // 0.19 falls below the acceptance cut, so the speech counts as unclear.
        Host.speak("show photos", 0.19f);
        assertEquals("The speech was unclear. Please try again.", Host.answer(BUTTON_NEUTRAL));
        record(list, "Photos");
        Host.fail(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("Unable to recognize the speech. Please try again.", Host.answer(BUTTON_NEUTRAL));
        record(list, "Photos");
        Host.fail(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertEquals("No speech heard. Please try again.", Host.answer(BUTTON_NEUTRAL));
        // Without the permission a new recognizer fails alike, so the session ends.
        record(list, "Photos");
        // The recognizer created for this session receives the permission error.
        SpeechRecognizer denied = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(denied).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        Host.idle();
        // No newer recognizer was created after the error, and the recording image is hidden.
        assertSame(denied, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(View.GONE, main.findViewById(R.id.recording_image).getVisibility());

        // The fifth phrase is taken; a sixth asks for the pro version and does not listen.
        record(list, "Photos");
        // This fifth phrase, at confidence 0.5, is saved.
        Host.speak("show photos", 0.5f);
        assertTrue(Host.answer(BUTTON_NEUTRAL).contains("show photos"));
        // Kept to prove the refused sixth request creates no recognizer.
        SpeechRecognizer last = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        record(list, "Radio");
        assertEquals("The free version keeps up to 5 app phrases. Get the pro version for more.", Host.answer(BUTTON_NEUTRAL));
        assertSame(last, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Clicks the record button in the row whose item carries this app name.
     */
    private static void record(ListView list, String app) {
        Host.button(list, row(list, app), R.id.record_btn).performClick();
    }

    /**
     * Searches adapter items rather than visible children, so rows scrolled out of view are found
     * too; returns -1 when no item has the name.
     */
    private static int row(ListView list, String app) {
        for (int i = 0; i < list.getCount(); i++) {
            if (app.equals(((AppLauncherFragment.AppItem) list.getItemAtPosition(i)).getAppName())) {
                return i;
            }
        }
        return -1;
    }

    private static void assertRecorded(ListView list, boolean recorded) {
        // Host.button scrolls row 0 into view; climbing two parents from the status view reaches
        // that row's root view, whose buttons are then checked.
        View row = (View) Host.button(list, 0, R.id.app_status).getParent().getParent();
        assertEquals(recorded ? "Phrase recorded" : "No phrase yet", ((TextView) row.findViewById(R.id.app_status)).getText().toString());
        // A recorded row swaps its record button for the test and clear buttons, and an unrecorded
        // row does the reverse.
        assertEquals(recorded ? View.GONE : View.VISIBLE, row.findViewById(R.id.record_btn).getVisibility());
        assertEquals(recorded ? View.VISIBLE : View.GONE, row.findViewById(R.id.test_btn).getVisibility());
        assertEquals(recorded ? View.VISIBLE : View.GONE, row.findViewById(R.id.disable_btn).getVisibility());
    }
}
