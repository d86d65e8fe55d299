/*
 * Shows one group's name and spins a cyclic wheel of its entries to pick one at random. The name
 * and entries arrive as "name" and "data" extras from the group list screen. The wheel adapter is
 * attached only when those extras exist. The result button scrolls the wheel by a random amount,
 * and the entry it stops on is the pick. The help menu item opens HelpActivity on this screen's
 * help page.
 */
package god.hsuan.choosemaster.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import god.hsuan.choosemaster.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;
import god.hsuan.choosemasterlib.utils.WheelView.AbstractWheelTextAdapter;
import god.hsuan.choosemasterlib.utils.WheelView.WheelView;

import java.util.ArrayList;

public class GroupResultActivity extends AppCompatActivity {

    /** Debug Flag */
    private static final String TAG = "debug_group_advance_activity";

    /** Content */
    private ArrayList<String> listContent;

    /** UI Settings */
    private TextView groupName;
    private WheelView wheelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onCreate()");

        setContentView(R.layout.activity_group_result);

        initUI();
        // initSettings fills groupName and wheelView, so it must run after initUI has looked them
        // up.
        initSettings();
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
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the advance settings menu resource. Only Up and action_help get their own
        // handling here.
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

            case R.id.action_help:
                Intent intent = new Intent(GroupResultActivity.this, HelpActivity.class);
                Bundle data = new Bundle();
                // HelpActivity takes its page as the int extra "data". GroupAddActivity passes
                // HELP_INDEX_GROUP_EDIT.
                data.putInt("data", HelpActivity.HELP_INDEX_GROUP_RESULT);
                intent.putExtras(data);
                startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void initUI() {
        groupName = (TextView)findViewById(R.id.group_name);
        wheelView = (WheelView)findViewById(R.id.group);

        // Shows 15 rows at once. Because the wheel is cyclic, scrolling past the last entry wraps
        // back to the first.
        wheelView.setVisibleItems(15);
        wheelView.setCyclic(true);
        wheelView.setEnabled(true);
    }

    private void initSettings() {
        Intent intent = getIntent();
        Bundle data = intent.getExtras();

        if(data != null) {
            String name = data.getString("name");
            groupName.setText(name);

            listContent = data.getStringArrayList("data");
            // The adapter is created only after listContent is assigned, because getItemsCount
            // reads it.
            wheelView.setViewAdapter(new GroupWheelAdapter(this));
        }
    }

    public void onClickResultBtn(View v) {
        // Math.random() is in [0, 1), so the first argument falls between -350 and -301. For
        // example, 0.5 gives 25 - 350 = -325. The narrow random range still varies where the
        // cyclic wheel stops. The second argument, 3000, is passed unchanged on every click.
        wheelView.scroll((int) (Math.random() * 50) - 350, 3000);
    }

    private class GroupWheelAdapter extends AbstractWheelTextAdapter {
        protected GroupWheelAdapter(Context context) {
            // Item views are inflated from wheel_item_group. The 0 passes no text view id here,
            // and setItemTextResource supplies R.id.group_name right after.
            super(context, R.layout.wheel_item_group, 0);
            setItemTextResource(R.id.group_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The base class inflates or reuses the item view and fills its text through
            // getItemText.
            View view = super.getItem(index, cachedView, parent);

            return view;
        }

        @Override
        public int getItemsCount() {
            // The wheel's item count is the number of entries passed in.
            return listContent.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return listContent.get(index);
        }
    }
}
