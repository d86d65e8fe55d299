/*
 * Shows the group advance settings layout with an Up button and logs each lifecycle step. initUI
 * is empty, and the only menu actions are Up, which finishes, and action_settings, which is
 * consumed without doing anything. setResult is never called, so the starting activity gets
 * RESULT_CANCELED when this screen finishes.
 */
package god.hsuan.choosemaster.view;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import god.hsuan.choosemaster.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;

public class GroupAdvanceActivity extends AppCompatActivity {

    /** Debug Flag */
    private static final String TAG = "debug_group_advance_activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onCreate()");

        setContentView(R.layout.activity_group_advance);

        // Called after setContentView so that view lookups in initUI would find the inflated
        // layout.
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onDestroy()");
    }

    public void restoreActionBar() {
        // Set up the action bar.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // Up is shown here but handled in onOptionsItemSelected, which finishes the activity
            // instead of navigating to a parent.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_advance, menu);
        restoreActionBar();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                finish();
                break;

            // Returns true without any action, so the tap is marked handled and is not passed to
            // the superclass.
            case R.id.action_settings:
                break;

            default:
                // Items not handled here fall through to the superclass, which returns its own
                // result.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void initUI() {

    }
}
