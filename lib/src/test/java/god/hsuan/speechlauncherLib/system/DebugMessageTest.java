/*
 * Checks the on-screen log panel kept by the DebugMessage singleton. PanelActivity hands it a
 * panel, a text view and two buttons; the test then logs lines, toggles Start/Stop, saves a report
 * through the report button, and finally detaches the panel. Because DebugMessage is a singleton,
 * the instance the activity registers with is the same one the test drives.
 */
package god.hsuan.speechlauncherLib.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import god.hsuan.speechlauncherLib.interfaces.IShareLogCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugMessageTest {

    /** A caller's screen: a panel with a text view, a Start/Stop button and a report button. */
    public static class PanelActivity extends Activity implements IShareLogCallback {
        LinearLayout panel;
        TextView text;
        Button startBtn;
        Button reportBtn;
        int shareClicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            panel = new LinearLayout(this);
            panel.setVisibility(View.GONE);
            text = new TextView(this);
            startBtn = new Button(this);
            startBtn.setText("Stop");
            reportBtn = new Button(this);
            reportBtn.setText("Report");
            panel.addView(text);
            panel.addView(startBtn);
            panel.addView(reportBtn);
            setContentView(panel);
            // Registering makes the panel visible; it starts GONE here so the test can see that
            // change.
            DebugMessage.getInstance().setShowingText(panel, text, startBtn, reportBtn, this);
        }

        @Override
        public void onClickShareBtn() {
            // Counts clicks so the test can prove that the report button reached this callback.
            shareClicks++;
            DebugMessage.getInstance().saveReportInExternalStorage();
        }
    }

    /**
     * Each shown line is a time of day with milliseconds, two spaces, the message and a newline.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d  ";

    @Test
    public void panelShowsKeepsTogglesAndSavesReport() throws Exception {
        // External storage must report as mounted, since the report is written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PanelActivity activity = Robolectric.buildActivity(PanelActivity.class).setup().get();
        DebugMessage dm = DebugMessage.getInstance();
        assertEquals(View.VISIBLE, activity.panel.getVisibility());

        dm.debug("debug_Test", "first");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.text.getText().toString().matches(TIME + "first\n"));

        // Stop: neither shown nor kept; Start: both again
        activity.startBtn.performClick();
        assertEquals("Start", activity.startBtn.getText().toString());
        dm.debug("debug_Test", "hidden");
        activity.startBtn.performClick();
        assertEquals("Stop", activity.startBtn.getText().toString());
        dm.debug("debug_Test", "second");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.text.getText().toString().matches(TIME + "first\n" + TIME + "second\n"));

        activity.reportBtn.performClick();
        assertEquals(1, activity.shareClicks);
        // The file name uses the current date in yyyy-MM-dd form, under OMNICONFIG in external
        // storage; its contents must equal the panel text exactly.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        File report = new File(Environment.getExternalStorageDirectory(), "OMNICONFIG/" + day + "_report.txt");
        assertEquals(report.getAbsolutePath(), dm.getFilePath());
        String saved = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertEquals(activity.text.getText().toString(), saved);
        assertEquals("Save log success", ShadowToast.getTextOfLatestToast());

        // Detached: the panel hides and debug() only logs
        dm.removeShowingText();
        assertEquals(View.GONE, activity.panel.getVisibility());
        dm.debug("debug_Test", "log only");
        shadowOf(Looper.getMainLooper()).idle();
        // Detaching also empties the text view.
        assertEquals("", activity.text.getText().toString());
        // Index 3 is the fourth line logged under this tag (first, hidden, second, log only), so
        // "hidden" still reached the log while the panel was stopped.
        assertEquals("log only", ShadowLog.getLogsForTag("debug_Test").get(3).msg);
        dm.saveReportInExternalStorage();
        // Saving while detached leaves the earlier report unchanged.
        assertEquals(saved, new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
    }
}
