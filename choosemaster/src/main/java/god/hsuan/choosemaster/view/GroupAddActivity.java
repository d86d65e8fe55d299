/*
 * Edits one group, made of a name and a list of text entries, and hands it back to the activity
 * that started it. If the launching intent carries "name" and "data" extras, they prefill the name
 * field and replace the entry list. The add button appends the typed entry, and each row's delete
 * button removes its entry. Save hides the keyboard, then checks that the name is not empty and
 * that there are at least MINIMUN_CONTENT_NUM entries. If both checks pass, it returns the group
 * as RESULT_OK extras under the same two keys. Cancel and Up finish without setting a result.
 */
package god.hsuan.choosemaster.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import god.hsuan.choosemaster.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;

import java.util.ArrayList;

public class GroupAddActivity extends AppCompatActivity {

    /** Debug Flag */
    private static final String TAG = "debug_group_add_activity";

    /** Basic Data */
    private static final int MINIMUN_CONTENT_NUM = 2;
    /**
     * Backing list for DetailAdapter. The adapter reads this field on every call instead of
     * keeping its own reference, because initSettings reassigns it. Any change to the list must be
     * followed by adapter.notifyDataSetChanged() so the ListView redraws.
     */
    private ArrayList<String> listContent = new ArrayList<>();

    /** UI settings */
    private EditText nameEdit, contentEdit;
    private ListView listContentView;
    /**
     * Used by the row delete listeners as well as initUI, so it must be set before any row is
     * bound.
     */
    private DetailAdapter adapter;

    /** Warning Dialog */
    private static final int WARN_CAN_NOT_ADD_EMPTY_CONTENT = 0;
    private static final int WARN_NAME_EMPTY = 1;
    private static final int WARN_CONTENT_TOO_LESS = 2;
    /**
     * Built on the first warning and reused by every later one. Only its message changes between
     * warnings.
     */
    private AlertDialog wrarnDialog;

    /** Request Code */
    private static final int REQUEST_CODE_ADVANCE_SETTING = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onCreate()");

        setContentView(R.layout.activity_group_add);

        // initUI must run first: initSettings writes into nameEdit and notifies the adapter, and
        // both are created in initUI.
        initUI();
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
        getMenuInflater().inflate(R.menu.menu_group_add, menu);
        restoreActionBar();

        // Turn off advance setting
        MenuItem item = menu.findItem(R.id.action_group_setting);
        // The menu resource contains the advance setting entry, so it is hidden after inflating.
        // The action_group_setting case below only runs while the item is visible.
        item.setVisible(false);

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

            case R.id.action_group_setting:
                goToGroupAdvancePage();
                break;

            case R.id.action_help:
                Intent intent = new Intent(GroupAddActivity.this, HelpActivity.class);
                Bundle data = new Bundle();
                // HelpActivity takes its page as the int extra "data". GroupResultActivity passes
                // HELP_INDEX_GROUP_RESULT for its own help.
                data.putInt("data", HelpActivity.HELP_INDEX_GROUP_EDIT);
                intent.putExtras(data);
                startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void initUI() {
        nameEdit = (EditText)findViewById(R.id.group_name_edit);
        contentEdit = (EditText)findViewById(R.id.group_content_edit);
        listContentView = (ListView)findViewById(R.id.list_group);

        adapter = new DetailAdapter(this);
        listContentView.setAdapter(adapter);
    }

    private void initSettings() {
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        if(data != null) {
            nameEdit.setText(data.getString("name"));
            listContent = data.getStringArrayList("data");

            adapter.notifyDataSetChanged();
        }
    }

    private void goToGroupAdvancePage() {
        Intent intent = new Intent(GroupAddActivity.this, GroupAdvanceActivity.class);

        // Started for a result, but onActivityResult takes no action for
        // REQUEST_CODE_ADVANCE_SETTING.
        startActivityForResult(intent, REQUEST_CODE_ADVANCE_SETTING);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches do nothing, so any result or intent returned here is ignored.
        switch(requestCode) {
            case REQUEST_CODE_ADVANCE_SETTING:
                break;

            default:
                break;
        }
    }

    public void onClickAddBtn(View v) {
        String content = contentEdit.getText().toString();

        // Only an exactly empty string is rejected. An entry of spaces such as "  " passes and is
        // added as a row.
        if(content.isEmpty()) {
            showWarningDialog(WARN_CAN_NOT_ADD_EMPTY_CONTENT);
        } else {
            listContent.add(content);
            // The input is cleared after a successful add, so the next entry can be typed right
            // away.
            contentEdit.setText("");

            adapter.notifyDataSetChanged();
        }
    }

    public void onClickCancelBtn(View v) {
        finish();
    }

    public void onClickSaveBtn(View v) {
        // Notify soft keyboard to hide
        View keyboardView = this.getCurrentFocus();
        if (keyboardView != null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before validation, so it is already gone whether a warning
            // dialog appears or the activity finishes.
            imm.hideSoftInputFromWindow(keyboardView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Return the group to the caller
        String name = nameEdit.getText().toString();
        // The checks run in this order, and each one returns after its warning. An empty name with
        // zero entries shows only the name warning. A name such as "Lunch" with one entry fails
        // the count check, because 1 < 2.
        if(name.isEmpty()) {
            showWarningDialog(WARN_NAME_EMPTY);
            return;
        } else if(listContent.size() < MINIMUN_CONTENT_NUM) {
            showWarningDialog(WARN_CONTENT_TOO_LESS);
            return;
        }

        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putString("name", name);
        // The keys match the ones the launcher uses to pass a group in, so one Bundle format
        // serves both directions.
        data.putStringArrayList("data", listContent);

        intent.putExtras(data);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    private void showWarningDialog(final int warnType) {
        String msg = "";

        // A warnType not listed here leaves msg as the empty string, so the dialog shows no
        // message text.
        switch(warnType) {
            case WARN_CAN_NOT_ADD_EMPTY_CONTENT:
                msg = getString(R.string.group_error_content_empty);
                break;

            case WARN_NAME_EMPTY:
                msg = getString(R.string.group_error_name_empty);
                break;

            case WARN_CONTENT_TOO_LESS:
                msg = getString(R.string.group_error_content_num_too_less);
                break;
        }

        if(wrarnDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.warning));
            dialog.setMessage(msg);
            // With cancelable set to false, back and outside touches do not close the dialog. Only
            // the neutral confirm button closes it, through its empty listener.
            dialog.setCancelable(false);

            dialog.setNeutralButton(getResources().getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });

            wrarnDialog = dialog.create();
        }
        // The dialog is reused, so refresh its message for this warning
        wrarnDialog.setMessage(msg);
        wrarnDialog.show();
    }

    private void dismissWarnDialog() {
        // Dismisses only while the dialog exists and is visible, so calling it before any warning
        // is harmless.
        if (wrarnDialog != null && wrarnDialog.isShowing())
            wrarnDialog.dismiss();
    }

    /**
     * Builds one row per entry of the outer listContent. Each row holds the entry text and a
     * delete button.
     */
    private class DetailAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DetailAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return listContent.size();
        }

        public Object getItem(int position) {
            return listContent.get(position);
        }

        public long getItemId(int position) {
            // The row id is just the position, so ids shift whenever an earlier entry is deleted.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;


            // Rows are inflated once and then recycled. The ViewHolder stored as the view tag
            // saves repeating findViewById on reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_group_detail, parent, false);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.content_name);
                viewHolder.deleteBtn = (ImageButton)convertView.findViewById(R.id.content_delete_btn);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String detail = listContent.get(position);
            viewHolder.nameText.setText(detail);
            // The listener is replaced on every bind because a recycled row may now show a
            // different position. Deleting removes by index and then rebinds all rows. For
            // example, deleting index 1 of [A, B, C] leaves [A, C], and C is rebound at position
            // 1.
            viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listContent.remove(position);
                    adapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

        private class ViewHolder {
            private TextView nameText;
            private ImageButton deleteBtn;
        }
    }
}
