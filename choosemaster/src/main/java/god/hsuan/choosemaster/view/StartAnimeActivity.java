package god.hsuan.choosemaster.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;

import god.hsuan.choosemaster.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;

/**
 * Splash screen that opens MainActivity after one second.
 */
public class StartAnimeActivity extends Activity {
    // tag
    private static final String TAG = "debug_StartAnime_Activity";

    // parameter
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
        // When the user comes back here from MainActivity, this screen closes instead of showing
        // the splash again.
        finish();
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
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onDestroy()");
        // Closed before the second is up (e.g. Back): the main screen is not opened.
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
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startCountDown() {
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : startCountDown()");
        // The interval equals the total, so onTick does nothing useful. Only onFinish matters,
        // after 1000 ms.
        countDownTimer = new CountDownTimer(COUNT_DOWN_MILISEC, COUNT_DOWN_MILISEC) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                goMainActivity();
            }
        }.start();
    }

    private void goMainActivity() {
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : goMainActivity()");
        Intent intent = new Intent(StartAnimeActivity.this, MainActivity.class);
        // This activity stays in the back stack here. onRestart finishes it when it is returned
        // to.
        startActivity(intent);
    }
}
