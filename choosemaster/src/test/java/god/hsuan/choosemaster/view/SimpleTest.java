/*
 * Exercises the Simple section, where touching the screen or shaking the emulated accelerometer
 * flips the image between the waiting picture and a Yes or No answer, and back. The second test
 * opens SimpleAdvanceActivity from the Simple menu and walks its Press, Voice and Face panels, the
 * help page and Apply. The helpers share the fields main, simple, sensors and accelerometer, which
 * touchAndShakeToggleAnswer sets before it calls shown, touch or shake.
 */
package god.hsuan.choosemaster.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import god.hsuan.choosemaster.R;

/**
 * A touch or a shake over 2.7 g turns waiting into Yes or No and back.
 * The simple settings screen, opened from the Simple section's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleTest {

    private MainActivity main;
    private View simple;
    private SensorManager sensors;
    private Sensor accelerometer;

    /**
     * Identifies the picture by the resource id Robolectric records for the ImageView's drawable,
     * so the checks compare against R.mipmap ids.
     */
    private int shown() {
        return shadowOf(((ImageView) simple.findViewById(R.id.image1)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends a down and an up at the centre of the Simple view through the window's decor view, so
     * the event travels the normal view hierarchy the way a tap would.
     */
    private void touch() {
        float x = simple.getWidth() / 2f, y = simple.getHeight() / 2f;
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The accelerometer reports a total of about gForce g, as the SensorManager delivers it. */
    private void shake(float gForce) {
        // Splitting the force equally over x and z gives a vector whose length is gForce times
        // standard gravity. For 2.8, each axis is about 19.42 m/s², and the length is about 27.46
        // m/s², which is 2.8 g.
        float axis = gForce * SensorManager.GRAVITY_EARTH / (float) Math.sqrt(2);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {axis, 0, axis}).build());
    }

    @Test
    public void touchAndShakeToggleAnswer() throws InterruptedException {
        // The accelerometer is added to the shadow SensorManager before the activity is built, so
        // it is already present when the activity starts.
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFlow.pickSection(main, AppFlow.SIMPLE);
        simple = main.findViewById(R.id.simple_frag);
        // Right after the section is picked, the waiting picture shows.
        assertEquals(R.mipmap.simple_frag_activity_bk, shown());

        Set<Integer> answers = new HashSet<>();
        // One tap picks an answer and the next returns to waiting; twenty rounds collect the
        // answers so that the check after the loop can require both Yes and No to have appeared.
        for (int i = 0; i < 20; i++) {
            touch();
            answers.add(shown());
            assertEquals(View.VISIBLE, simple.findViewById(R.id.text2).getVisibility());
            touch();
            assertEquals(R.mipmap.simple_frag_activity_bk, shown());
            assertEquals(View.VISIBLE, simple.findViewById(R.id.text1).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(R.mipmap.yes, R.mipmap.no)), answers);

        // 2.6 g is below the threshold, so the picture stays; 2.8 g is above it and shows an
        // answer.
        shake(2.6f);
        assertEquals(R.mipmap.simple_frag_activity_bk, shown());
        shake(2.8f);
        int answer = shown();
        assertTrue(answers.contains(answer));
        // A second shake straight after the first leaves the answer in place, while a shake after
        // the pause below flips back to waiting.
        shake(2.8f);
        assertEquals(answer, shown());
        Thread.sleep(600); // the fragment times shakes by the wall clock
        shake(2.8f);
        assertEquals(R.mipmap.simple_frag_activity_bk, shown());
    }

    /**
     * BUTTONS and PANELS are paired by index: 0 Press, 1 Voice, 2 Face.
     */
    private static final String[] BUTTONS = {"Press", "Voice", "Face"};
    private static final int[] PANELS = {R.id.include_press_layout, R.id.include_voice_layout, R.id.include_facial_layout};

    /** Presses an include button: only its own panel shows. */
    private static void include(SimpleAdvanceActivity advance, int which) {
        AppFlow.click(advance, BUTTONS[which]);
        for (int p = 0; p < PANELS.length; p++) {
            assertEquals(p == which ? View.VISIBLE : View.GONE, advance.findViewById(PANELS[p]).getVisibility());
        }
    }

    @Test
    public void panelsRecordingCameraApplyAndHelp() throws InterruptedException {
        // Gives the package manager an activity that answers ACTION_IMAGE_CAPTURE, so the capture
        // intent sent from the Face panel resolves.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AppFlow.pickSection(main, AppFlow.SIMPLE);
        AppFlow.clickMenu(main, R.id.action_simple_advance);
        // The settings screen is built from the very intent MainActivity started for a result, so
        // it gets the same extras.
        ActivityController<SimpleAdvanceActivity> screen = Robolectric.buildActivity(SimpleAdvanceActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        SimpleAdvanceActivity advance = screen.get();
        AppFlow.idle();

        // Press: only its panel; touching the image toasts.
        include(advance, 0);
        // A single ACTION_DOWN on the image is enough to raise the success toast.
        advance.findViewById(R.id.press_image).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(advance.getString(R.string.include_press_success), ShadowToast.getTextOfLatestToast());

        // Voice: records to ChooseMaster/test.3gpp with a running counter, a second press stops.
        include(advance, 1);
        View record = advance.findViewById(R.id.voice_image);
        TextView counter = (TextView) advance.findViewById(R.id.voice_count_text);
        record.performClick();
        // mRecorder is read by reflection so the recorder's state can be observed through its
        // shadow.
        ShadowMediaRecorder shadowRecorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(advance, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ChooseMaster/test.3gpp").getAbsolutePath(),
                shadowRecorder.getOutputPath());
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals(R.mipmap.audio_record_stop, shadowOf(((ImageView) record).getDrawable()).getCreatedFromResId());
        Thread.sleep(1500); // the counter thread counts real seconds
        AppFlow.idle();
        // The counter reads hours:minutes:seconds; after about 1.5 s of real time, any value from
        // 1 to 9 seconds passes.
        assertTrue(counter.getText().toString().matches("00:00:0[1-9]"));
        record.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        assertEquals(View.GONE, counter.getVisibility());

        // Face: asks the camera app and shows the thumbnail it returns.
        include(advance, 2);
        // Showing the Face panel sends the capture request by itself, before any click.
        IntentForResult asked = shadowOf(advance).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The result carries a Bitmap under the "data" extra, as the capture contract does for a
        // small picture; assertSame then proves that this very bitmap is shown.
        shadowOf(advance).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertSame(thumbnail, ((BitmapDrawable) ((ImageView) advance.findViewById(R.id.facial_image)).getDrawable()).getBitmap());

        // Help opens the simple-settings pages.
        AppFlow.clickMenu(advance, R.id.action_help);
        Intent help = shadowOf(advance).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // -1 is the default, so a missing extra fails the check instead of matching an index.
        assertEquals(HelpActivity.HELP_INDEX_SIMPLE_ADVANCE, help.getIntExtra("data", -1));

        // Apply closes with RESULT_OK; a recording still running is stopped and released.
        include(advance, 1);
        // Starts a second recording so that Apply is tested with one in progress; the recorder is
        // read again so the release check follows this recording.
        record.performClick();
        shadowRecorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(advance, "mRecorder"));
        AppFlow.click(advance, "Apply");
        assertTrue(advance.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(advance).getResultCode());
        // The release is checked only after destroy, the point by which a running recording must
        // have been stopped.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
    }
}
