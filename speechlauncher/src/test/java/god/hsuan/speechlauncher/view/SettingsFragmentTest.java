/*
 * Checks MainActivity's Settings tab under Robolectric: the stored switch states and language
 * choice, and how they shape the language sent to the speech recognizer. A receiver registered for
 * the language details action replies with a language preference, and the pro flag is raised so
 * the prefer-language row appears. Changes made in one activity are read back by a second activity
 * built after the first is destroyed. listeningLanguage records from the App Launcher tab and
 * reads EXTRA_LANGUAGE from the last recognizer intent.
 */
package god.hsuan.speechlauncher.view;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import god.hsuan.speechlauncher.R;
import god.hsuan.speechlauncherLib.contants.DefaultSetting;

/**
 * The Settings tab shows the stored switches and language, keeps changes across a restart,
 * and the recognizer's language details reply sets the language listening asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Order matters: assertShown compares checked[i] against the switch at SWITCHES[i].
     */
    private static final int[] SWITCHES = {R.id.prefer_switch, R.id.app_switch, R.id.phone_switch, R.id.map_switch, R.id.increase_switch};

    @After
    public void backToFreeVersion() {
        // IS_PRO_VERSION is static, so without this reset the pro layout would carry into later
        // tests in the same run.
        DefaultSetting.IS_PRO_VERSION = false;
    }

    @Test
    public void settingsAreKeptAndSteerTheListeningLanguage() {
        // The device's recognizer answers the language details query.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle details = new Bundle();
                // With the prefer switch on and spinner position 1, this reply's "de-DE" is the
                // language expected later; position 0 gives "en-US" instead.
                details.putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "de-DE");
                // Result extras reach the sender only when the broadcast is sent as an ordered
                // broadcast.
                setResultExtras(details);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        // Only the pro version shows the prefer-language and accuracy rows.
        DefaultSetting.IS_PRO_VERSION = true;

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.idle();
        // Starting states: prefer off, app, phone and map on, increase off.
        assertShown(main, false, true, true, true, false);
        assertEquals(View.GONE, main.findViewById(R.id.pref_lan_layout).getVisibility());
        main.findViewById(R.id.prefer_switch).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pref_lan_layout).getVisibility());
        main.findViewById(R.id.prefer_switch).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.pref_lan_layout).getVisibility());
        // The third click leaves prefer on, so the stored value is on when the activity is built
        // again.
        main.findViewById(R.id.prefer_switch).performClick();
        Host.idle();
        ((Spinner) main.findViewById(R.id.lan_spinner)).setSelection(1);
        main.findViewById(R.id.map_switch).performClick();
        main.findViewById(R.id.increase_switch).performClick();
        Host.idle();
        // Destroying the first activity means the next one can only get its states from what was
        // stored.
        controller.pause().stop().destroy();

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        // Each of the three clicked switches (prefer, map, increase) comes back flipped from its
        // starting state.
        assertShown(main, true, true, true, false, true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.pref_lan_layout).getVisibility());
        assertEquals(1, ((Spinner) main.findViewById(R.id.lan_spinner)).getSelectedItemPosition());

        assertEquals("de-DE", listeningLanguage(main));
        // listeningLanguage leaves tab 1 selected, so tab 0 (Settings) is picked again before the
        // spinner is changed.
        Host.pickTab(main, 0);
        ((Spinner) main.findViewById(R.id.lan_spinner)).setSelection(0);
        Host.idle();
        assertEquals("en-US", listeningLanguage(main));
    }

    /**
     * checked needs at least as many entries as SWITCHES; the message names the failing index.
     */
    private static void assertShown(MainActivity main, boolean... checked) {
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals("switch " + i, checked[i], ((Switch) main.findViewById(SWITCHES[i])).isChecked());
        }
    }

    /** Records on the App Launcher tab and returns the language the recognizer was asked for. */
    private static String listeningLanguage(MainActivity main) {
        Host.pickTab(main, 1);
        Host.button((ListView) main.findViewById(R.id.list_app), 0, R.id.record_btn).performClick();
        // The intent is read from the recognizer the record click just used, before the recording
        // is ended below.
        Intent asked = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        // Ending with a speech timeout and then the neutral button closes the recording, so the
        // same steps can run again for the second language check.
        Host.fail(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        Host.answer(BUTTON_NEUTRAL);
        return asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }
}
