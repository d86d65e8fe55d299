/*
 * Shows a yes/no decision screen that toggles between a waiting view and a randomly chosen yes or
 * no view. Both a touch down on the fragment's view and a strong shake of the device call
 * changeViewByStatus. The accelerometer listener is registered in onResume and removed in onPause.
 * onAttach must set mainActivity before onCreateView runs initSettings, which reads the sensor
 * service through it. goToSettingPage opens SimpleAdvanceActivity for a result, which
 * onActivityResult then ignores.
 */
package god.hsuan.choosemaster.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import god.hsuan.choosemaster.R;

public class SimpleFragment extends Fragment implements SensorEventListener{
    // tag
    private static final String TAG = "debug_simple_fragment";

    // status
    private static final int STATUS_WAIT = 0;
    private static final int STATUS_YES = 1;
    private static final int STATUS_NO = 2;

    // request code
    private static final int REQUEST_CODE = 1;

    private View myFragmentView;
    private MainActivity mainActivity;

    private RelativeLayout layout1;
    private ImageView image1;
    private TextView text1;
    private TextView text2;

    /**
     * Holds one of the STATUS_* values; initSettings sets it to STATUS_WAIT.
     */
    private int curStatus;
    private boolean bEnableAdvance;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Threshold in units of gravity, so a reading counts as a shake above about 2.7 × 9.81 ≈ 26.5
     * m/s².
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    private long mShakeTimestamp;
    private int mShakeCount;
    /**
     * With a threshold of 1, every accepted shake toggles the view.
     */
    private static final int SHAKE_COUNT_THRESHOLD = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_simple, container, false);

        // init ui
        initUI();
        initSettings();

        myFragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles, so one tap flips the view once.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    changeViewByStatus();
                return false;
            }
        });

        return myFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException unless the host is a MainActivity.
        this.mainActivity = (MainActivity)activity;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The listener is active only while the fragment is resumed, at the UI delivery rate.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause()
    {
        // Unregistering before super.onPause stops sensor events from arriving while paused.
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, goToSettingPage would pass a null context to the Intent.
        this.mainActivity = null;
    }

    public void goToSettingPage() {
        Intent intent = new Intent(mainActivity, SimpleAdvanceActivity.class);
        // Calling the fragment's startActivityForResult routes the result back to this fragment's
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void initUI() {
        layout1 = (RelativeLayout)myFragmentView.findViewById(R.id.layout1);
        image1 = (ImageView)myFragmentView.findViewById(R.id.image1);
        text1 = (TextView)myFragmentView.findViewById(R.id.text1);
        text2 = (TextView)myFragmentView.findViewById(R.id.text2);
    }

    private void initSettings() {
        mSensorManager = (SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        curStatus = STATUS_WAIT;
    }

    private void changeViewByStatus() {
        // From a result, a toggle returns to waiting; from waiting, it draws a new result.
        if(curStatus != STATUS_WAIT)
            curStatus  = STATUS_WAIT;
        else
            curStatus = getSimpleDecisionResult();

        switch(curStatus) {
            case STATUS_WAIT:
                layout1.setBackgroundResource(R.mipmap.simple_frag_activity_bk2);
                image1.setImageResource(R.mipmap.simple_frag_activity_bk);
                text1.setVisibility(View.VISIBLE);
                text2.setVisibility(View.GONE);
                break;

            // Yes and no share the result background and text2, and differ only in the image.
            case STATUS_YES:
                layout1.setBackgroundResource(R.drawable.simple_result_background);
                image1.setImageResource(R.mipmap.yes);
                text1.setVisibility(View.GONE);
                text2.setVisibility(View.VISIBLE);
                break;

            case STATUS_NO:
                layout1.setBackgroundResource(R.drawable.simple_result_background);
                image1.setImageResource(R.mipmap.no);
                text1.setVisibility(View.GONE);
                text2.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * While bEnableAdvance is false, Math.random() in [0,1) times 2 truncates to 0 or 1, and
     * adding 1 gives STATUS_YES or STATUS_NO with equal odds. Otherwise STATUS_WAIT is returned.
     */
    private int getSimpleDecisionResult() {
        int iRet = STATUS_WAIT;

        if(bEnableAdvance == false)
            iRet = (int)(Math.random() * 2) + 1;

        return iRet;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Dividing by gravity gives units of g; a device lying still reads about (0, 0, 9.81),
        // which gives a gForce close to 1.
        float gX = x / SensorManager.GRAVITY_EARTH;
        float gY = y / SensorManager.GRAVITY_EARTH;
        float gZ = z / SensorManager.GRAVITY_EARTH;

        // gForce will be close to 1 when there is no movement.
        float gForce = FloatMath.sqrt(gX * gX + gY * gY + gZ * gZ);

        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            // Only shakes past the threshold reach this timing check.
            final long now = System.currentTimeMillis();
            // ignore shake events too close to each other (500ms)
            if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                return;
            }

            // reset the shake count after 3 seconds of no shakes
            if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                // A shake arriving more than 3000 ms after the last accepted one starts the count
                // again from zero.
                mShakeCount = 0;
            }

            // The timestamp moves only on accepted shakes; for spikes every 400 ms, the one at 0
            // ms is accepted, the one at 400 ms is dropped, and the one at 800 ms is accepted.
            mShakeTimestamp = now;
            mShakeCount++;
            Log.d(TAG, "mShakeCount = " + mShakeCount);

            handleShakeEvent();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void handleShakeEvent() {
        if (mShakeCount >= SHAKE_COUNT_THRESHOLD) {
            // Runs the same toggle as a tap, so a shake also flips between the waiting and result
            // views.
            changeViewByStatus();
        }
    }
}
