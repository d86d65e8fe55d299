/*
 * Lists saved groups and stores them in SharedPreferences as one JSON array string. onResume
 * reloads the list from preferences, replacing what is in memory. onPause saves it, and so does
 * every accepted editor result. Tapping a row stores its index in curPosition and offers edit,
 * delete or open-result. Edit and open-result pass the group's name and entries as "name" and
 * "data" extras, and GroupAddActivity returns a group under the same keys, which onActivityResult
 * appends or puts back at curPosition. The host activity must be a MainActivity.
 */
package god.hsuan.choosemaster.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import god.hsuan.choosemaster.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupFragment extends Fragment {

    /** Debug Flag */
    private static final String TAG = "debug_group_fragment";

    /** Activity */
    private MainActivity mainActivity;

    /** Pref */
    private static final String PREF_SETTING        = "pref_group_frag";
    /**
     * The saved value has the form [{"pref_group_name": name, "pref_group_content": [entry, ...]},
     * ...]. It is stored under PREF_JSON in the preferences file PREF_SETTING.
     */
    private static final String PREF_JSON           = "pref_json";
    private static final String PREF_GROUP_NAME     = "pref_group_name";
    private static final String PREF_GROUP_CONTENT  = "pref_group_content";

    /** Fragment Parameters */
    private View myFragmentView;
    private ListView listGroupView;
    private TextView emptyGroupText;
    private GroupAdapter groupAdapter;

    /** Basic Setting */
    private ArrayList<Group> listGroup = new ArrayList<>();

    /** current selected position */
    private int curPosition;
    /**
     * These values must match the order of the items array in showOptions, because the dialog
     * reports the tapped index as which.
     */
    private static final int OPTION_EDIT    = 0;
    private static final int OPTION_DELETE  = 1;
    private static final int OPTION_RESULT  = 2;

    /** Request Code */
    private static final int REQUEST_CODE_ADD_GROUP = 1;
    private static final int REQUEST_CODE_EDIT_GROUP = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_group, container, false);

        // initUI needs myFragmentView, so the layout is inflated first.
        initUI();
        initSettings();

        return myFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the fragment is attached to any other activity.
        mainActivity = (MainActivity)activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read group data
        readGroupData();

        // Notify soft keyboard to hide
        View v = mainActivity.getCurrentFocus();
        if(v != null) {
            InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Deleting a group only changes the in-memory list, so this save is what persists deletes.
        saveGroupData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    /**
     * Opens the group editor, either for a new group or for the selected one.
     */
    public void goToGroupAddPage(boolean bNewGroup) {
        // A new group gets no extras, so the editor opens empty. The request code tells
        // onActivityResult whether to append or to replace at curPosition.
        Intent intent = new Intent(mainActivity, GroupAddActivity.class);

        int reqType = REQUEST_CODE_ADD_GROUP;
        if(!bNewGroup) {
            Bundle data = new Bundle();
            data.putString("name", listGroup.get(curPosition).groupName);
            data.putStringArrayList("data", listGroup.get(curPosition).listContent);

            intent.putExtras(data);
            reqType = REQUEST_CODE_EDIT_GROUP;
        }

        startActivityForResult(intent, reqType);
    }

    private void goToGroupResultPage() {
        Intent intent = new Intent(mainActivity, GroupResultActivity.class);
        // pass the current selected group data to GroupResultActivity
        Bundle data = new Bundle();
        data.putString("name", listGroup.get(curPosition).groupName);
        data.putStringArrayList("data", listGroup.get(curPosition).listContent);

        intent.putExtras(data);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the editor's cancel or Up, leaves the list and
        // preferences untouched. The data intent is read only on this path.
        if(resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if(bundle != null) {
                switch(requestCode) {
                    case REQUEST_CODE_ADD_GROUP:
                        listGroup.add(new Group(bundle.getString("name"), bundle.getStringArrayList("data")));
                        groupAdapter.notifyDataSetChanged();
                        break;

                    case REQUEST_CODE_EDIT_GROUP:
                        // curPosition still points at the row tapped before the editor opened,
                        // because only showOptions changes it.
                        listGroup.set(curPosition, new Group(bundle.getString("name"), bundle.getStringArrayList("data")));
                        groupAdapter.notifyDataSetChanged();
                        break;

                    default:
                        break;
                }

                // Group list is changed, so notify the Preference to save it.
                saveGroupData();
            }
        }
    }

    /**
     * Read group data from shared preference.
     * The group content should be json type.
     */
    private void readGroupData() {
        try {
            SharedPreferences settings = mainActivity.getSharedPreferences(PREF_SETTING, Context.MODE_PRIVATE);
            if(settings != null) {
                DebugMessage.getInstance().debug(TAG, "read option settings = " + settings.getString(PREF_JSON, ""));
                // With nothing saved yet the parse throws. The exception is caught and printed,
                // and listGroup keeps its previous contents, which are empty on first run.
                JSONArray jArray = new JSONArray(settings.getString(PREF_JSON, ""));

                // The list is cleared only after the whole string has parsed. A malformed string
                // therefore leaves the list untouched, but a group missing a key stops the loop
                // and leaves a partial list.
                listGroup.clear();

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jItem = jArray.getJSONObject(i);
                    ArrayList<String> list = new ArrayList<>();

                    JSONArray jContent = jItem.getJSONArray(PREF_GROUP_CONTENT);
                    for(int j = 0; j < jContent.length(); j++) {
                        list.add(jContent.getString(j));
                    }
                    listGroup.add(new Group(jItem.getString(PREF_GROUP_NAME), list));
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveGroupData() {
        try {
            JSONArray jArray = new JSONArray();

            for(int i = 0; i < listGroup.size(); i++) {
                JSONObject jItem = new JSONObject();
                jItem.put(PREF_GROUP_NAME, listGroup.get(i).groupName);
                // The entry list is wrapped as a JSON array of strings, the shape readGroupData
                // expects back.
                jItem.put(PREF_GROUP_CONTENT, new JSONArray(listGroup.get(i).listContent));

                jArray.put(jItem);
            }

            SharedPreferences settings = mainActivity.getSharedPreferences(PREF_SETTING, Context.MODE_PRIVATE);
            // apply() writes the change in the background, and later reads in this process see the
            // new value at once.
            settings.edit().putString(PREF_JSON, jArray.toString()).apply();

            DebugMessage.getInstance().debug(TAG, "save option settings = " + jArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initUI() {
        emptyGroupText = (TextView)myFragmentView.findViewById(R.id.empty_group);
        listGroupView = (ListView)myFragmentView.findViewById(R.id.list_group);

        groupAdapter = new GroupAdapter(mainActivity);
        listGroupView.setAdapter(groupAdapter);

        listGroupView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Every row click goes through showOptions, which records the clicked position.
                showOptions(position);
            }
        });
    }

    private void initSettings() {

    }

    private void showOptions(final int position) {
        curPosition = position;

        Resources res = mainActivity.getResources();
        String[] items = new String[] {
                res.getString(R.string.edit_group),
                res.getString(R.string.delete_group),
                res.getString(R.string.go_to_decision_page)
        };


        // getActivity() here is the same activity as mainActivity while the fragment is attached.
        AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(getActivity());

        // Add title
        String title = res.getString(R.string.group_name) + ": " + listGroup.get(position).groupName;
        optionsBuilder.setTitle(title);
        optionsBuilder.setCancelable(true);
        // Initialize items
        optionsBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case OPTION_EDIT:
                        goToGroupAddPage(false);
                        break;

                    case OPTION_DELETE:
                        // Removes by the position captured when the dialog opened. The change
                        // reaches preferences on the next save.
                        listGroup.remove(position);
                        groupAdapter.notifyDataSetChanged();
                        break;

                    case OPTION_RESULT:
                        // Launch group result activity
                        goToGroupResultPage();
                        break;

                    default:
                        break;
                }
            }
        });

        optionsBuilder.setNeutralButton(res.getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Show dialog
        optionsBuilder.show();
    }

    /**
     * Renders each group as a single row showing its name.
     */
    private class GroupAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public GroupAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // The empty-state text is toggled as a side effect of getCount. ListView calls
            // getCount after each notifyDataSetChanged, so the text tracks every add, edit and
            // delete.
            if(listGroup.size() == 0) {
                emptyGroupText.setVisibility(View.VISIBLE);
            } else {
                emptyGroupText.setVisibility(View.GONE);
            }

            return listGroup.size();
        }

        public Object getItem(int position) {
            return listGroup.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are recycled through the ViewHolder tag, as in the group editor's adapter.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_group, parent, false);
                viewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Group result = listGroup.get(position);
            viewHolder.groupName.setText(result.groupName);

            return convertView;
        }

        private class ViewHolder {
            private TextView groupName;
        }
    }

    /**
     * One saved group. It keeps the list reference it is given, and that list is what is passed to
     * the editor and the result screen.
     */
    private class Group {
        private String groupName;
        ArrayList<String> listContent;

        Group(String name, ArrayList<String> list) {
            groupName = name;
            listContent = list;
        }
    }
}
