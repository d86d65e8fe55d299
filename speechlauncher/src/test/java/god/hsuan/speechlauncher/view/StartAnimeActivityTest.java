/*
 * Finds the single launcher activity through the package manager and starts it. The paused main
 * looper is then advanced 900 ms and 100 ms more, which shows that MainActivity starts at one
 * second and not before. MainActivity is built from that same intent and its first screen is
 * checked. The splash is then restarted to check that it closes. Native graphics mode lets the
 * decor view really draw, so the screen is saved as a PNG.
 */
package god.hsuan.speechlauncher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import god.hsuan.speechlauncher.R;

/**
 * The launcher activity named by the manifest shows the splash and opens MainActivity after
 * 1 s, with the service switch and the first tab (Settings); a screenshot of it is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAnimeActivityTest {

    @Test
    public void launcherOpensMainScreenAfterSplash() throws Exception {
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one launcher entry is required; the splash class is taken from it rather than
        // named in the test.
        assertEquals(1, found.size());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> splashClass = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);

        ActivityController<? extends Activity> splash = Robolectric.buildActivity(splashClass).setup();
        // At 900 ms nothing has started yet; the next 100 ms reaches the one-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Building MainActivity from the captured intent keeps any extras the splash passed along.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Switch serviceSwitch = (Switch) main.findViewById(R.id.speech_service_switch);
        assertTrue(serviceSwitch.isShown());
        assertFalse(serviceSwitch.isChecked());
        // Settings is the first tab, so it shows while the App Launcher tab is gone and the shell
        // is hidden.
        assertTrue(main.findViewById(R.id.settings_frag).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.app_launcher_frag).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.disable_shell).getVisibility());
        assertEquals("Settings", main.getSupportActionBar().getTitle().toString());

        // Coming back to the splash closes it.
        splash.pause().stop().restart();
        assertTrue(splash.get().isFinishing());

        View root = main.getWindow().getDecorView();
        // The size comes from the decor view as laid out by setup; a zero width or height would
        // make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory, and the target directory must
        // already exist for the stream to open.
        File out = new File("target/speechlauncher-main.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // A non-empty file shows the compressed image was written.
        assertTrue(out.length() > 0);
    }
}
