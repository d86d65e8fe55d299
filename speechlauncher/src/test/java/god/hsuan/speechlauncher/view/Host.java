package god.hsuan.speechlauncher.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import god.hsuan.speechlauncher.R;

/** The user's and the device's part in the tab tests: drawer, rows, speech, dialogs. */
final class Host {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the drawer with the home button and picks a tab (drawer slide run as in NavigationDrawerTest). */
    static void pickTab(MainActivity main, int pick) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ListView tabs = (ListView) main.findViewById(R.id.navigation_drawer);
        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        drawer.computeScroll();
        tabs.performItemClick(tabs.getChildAt(pick), pick, pick);
        idle();
        drawer.computeScroll();
        idle();
    }

    /** The row's button, scrolled into view. */
    static View button(ListView list, int position, int id) {
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    /** The recognizer gets ready and hears the words with this confidence. */
    static void speak(String words, float confidence) {
        ShadowSpeechRecognizer recognizer = ready();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(words)));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {confidence});
        recognizer.triggerOnResults(results);
        idle();
    }

    static void fail(int error) {
        ready().triggerOnError(error);
        idle();
    }

    private static ShadowSpeechRecognizer ready() {
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        idle();
        return recognizer;
    }

    /** Message of the latest dialog, answered with the given button. */
    static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        idle();
        return message;
    }
}
