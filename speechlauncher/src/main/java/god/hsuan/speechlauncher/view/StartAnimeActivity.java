package god.hsuan.speechlauncher.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;

import god.hsuan.speechlauncher.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;

/**
 * Splash screen that waits COUNT_DOWN_MILISEC (1000 ms) and then opens MainActivity, unless it is
 * destroyed first (back). It does not finish itself when it launches MainActivity. Instead,
 * onRestart closes it when the user comes back to it.
 */
public class StartAnimeActivity extends Activity {
    private static final String TAG = "debug_StartAnime_Activity";

    private static final int COUNT_DOWN_MILISEC = 1000;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onCreate()");
        setContentView(R.layout.activity_start_anime);
        startCountDown();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onRestart()");
        // Returning here, for example by pressing back from MainActivity, closes the splash rather
        // than showing it again.
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onResume()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_start_anime, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startCountDown()
    {
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : startCountDown()");
        // The tick interval equals the total time, so onTick does no useful work and only onFinish
        // matters.
        countDownTimer = new CountDownTimer(COUNT_DOWN_MILISEC, COUNT_DOWN_MILISEC) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                goMainActivity();
            }
        };
        countDownTimer.start();
    }

    private void goMainActivity()
    {
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : goMainActivity()");
        // start the applications activity
        Intent intent = new Intent(this, MainActivity.class);

        startActivity(intent);
    }
}
