/*
 * Lets the user set up a lottery draw: spinners pick how many main and special numbers exist, how
 * many to use and how many results to make, and two grids let each number be marked. Spinner
 * changes reset the matching status list, which the grid adapters read when drawing cells. Taps on
 * grid cells cycle each number's status in that list. The result button checks the range list
 * against the chosen count and passes both lists and both counts to LotteryResultActivity. Spinner
 * values are saved as JSON in shared preferences on detach and restored when the view is created.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import god.hsuan.choosemaster.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LotteryFragment extends Fragment {

    private static final String TAG = "debug_lottery_Fragment";

    private View myFragmentView;
    private Spinner rangeSpinner, specialSpinner, numToUseSpinner, resultNumSpinner;
    private GridView rangeGrid, specialGrid;
    private LotteryNumberAdapter rangeGridAdapter, specialGridAdapter;
    private Button resultBtn;
    private AlertDialog wrarnDialog;

    /**
     * One status per shown range number, indexed by grid position; drawLotteryView resizes it to
     * the spinner's count and resets every entry to STATUS_RESTORE.
     */
    private ArrayList<Integer> listRangeStatus = new ArrayList<>();
    /**
     * Same for the special grid, except that it stays empty when the special spinner is at 0.
     */
    private ArrayList<Integer> listSpecialStatus = new ArrayList<>();

    /**
     * Name of the preferences file; PREF_JSON is the single key in it, and the other four names
     * are keys inside that stored JSON object.
     */
    private static final String PREF_SETTING = "pref_lottery_frag";
    private static final String PREF_JSON = "pref_json";
    private static final String PREF_RANGE_MAX = "pref_range_max";
    private static final String PREF_SPECIAL_MAX = "pref_special_max";
    private static final String PREF_NUM_USE = "pref_num_use";
    private static final String PREF_RESULT_NUM = "pref_result_num";

    /**
     * A status is EXCLUDE, INCLUDE or RESTORE (unset); the validation counts any status other than
     * EXCLUDE as usable and counts INCLUDE separately.
     */
    private static final int STATUS_EXCLUDE = 0;
    static final int STATUS_INCLUDE = 1;
    static final int STATUS_RESTORE = 2;
    /**
     * Cycle length used by changeItemStatus, so (status + 1) % 3 stays inside 0..2.
     */
    private static final int STATUS_NUM = 3;
    private static final int VIEW_RANGE = 0;
    private static final int VIEW_SPECIAL = 1;

    /**
     * Selects which message showWarningDialog loads.
     */
    private static final int WARN_USENUM_LESS_THEN_RANGE_NUM = 0;
    private static final int WARN_INCLUDE_NUM_GREATER_THEN_RANGE_NUM = 1;

    private static final int OPTION_EXCLUDE = 0;
    private static final int OPTION_INCLUDE = 1;
    private static final int OPTION_RESTORE = 2;

    /**
     * The range spinner offers 1..60 and the special spinner 0..15, which is why the special label
     * array has 16 entries.
     */
    private static final int MAX_NUM_RANGE = 60;
    private static final int MAX_NUM_SPECIAL = 15;

    private static final int REQUEST_CODE = 0;

    /**
     * Set in onAttach and cleared in onDetach; initUI, readSettings, saveSettings and
     * showWarningDialog all depend on it being set.
     */
    private MainActivity mainActivity;


    public LotteryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onAttach has run before this, so mainActivity is available to initUI; readSettings must
        // come after initUI because it sets selections on the spinners and adapters that initUI
        // creates.
        myFragmentView = inflater.inflate(R.layout.fragment_lottery, container, false);
        initUI();
        initSettings();
        readSettings();

        return myFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity or this cast throws.
        mainActivity = (MainActivity)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Saving comes before mainActivity is cleared because saveSettings reads preferences
        // through it.
        saveSettings();
        // A warning still showing would outlive the activity it was built on.
        dismissWarnDialog();
        mainActivity = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    private void initSettings() {
    }

    private void readSettings() {
        try {
            SharedPreferences settings = mainActivity.getSharedPreferences(PREF_SETTING, Context.MODE_PRIVATE);
            if (settings != null) {
                DebugMessage.getInstance().debug(TAG, "read option settings = " + settings.getString(PREF_JSON, ""));
                // On first start the stored string is empty, which is not valid JSON, so this
                // throws, the catch below runs and the spinners keep their default first
                // positions.
                JSONObject jData = new JSONObject(settings.getString(PREF_JSON, ""));
                // Saved values are spinner labels, not positions; range labels start at 1, so the
                // saved value 49 maps to position 48.
                rangeSpinner.setSelection(jData.getInt(PREF_RANGE_MAX)-1);
                drawLotteryView(jData.getInt(PREF_RANGE_MAX)-1);
                // Special labels start at 0, so the saved value is already the position and needs
                // no adjustment.
                specialSpinner.setSelection(jData.getInt(PREF_SPECIAL_MAX));
                drawSpecialView(jData.getInt(PREF_SPECIAL_MAX));
                // Both of these spinners list 1-based labels, so one is subtracted, as for the
                // range spinner.
                numToUseSpinner.setSelection(jData.getInt(PREF_NUM_USE)-1);
                resultNumSpinner.setSelection(jData.getInt(PREF_RESULT_NUM)-1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveSettings() {
        try {
            JSONObject jData = new JSONObject();
            // Each spinner's selected label is parsed back to an int, so readSettings has to turn
            // values back into positions.
            jData.put(PREF_RANGE_MAX, Integer.parseInt((String)rangeSpinner.getSelectedItem()));
            jData.put(PREF_SPECIAL_MAX, Integer.parseInt((String)specialSpinner.getSelectedItem()));
            jData.put(PREF_NUM_USE, Integer.parseInt((String)numToUseSpinner.getSelectedItem()));
            jData.put(PREF_RESULT_NUM, Integer.parseInt((String)resultNumSpinner.getSelectedItem()));

            SharedPreferences settings = mainActivity.getSharedPreferences(PREF_SETTING, Context.MODE_PRIVATE);
            // apply writes asynchronously, which lets this run from onDetach without blocking.
            settings.edit().putString(PREF_JSON,jData.toString()).apply();

            DebugMessage.getInstance().debug(TAG, "save option settings = " + jData.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initUI() {
        //widget init
        String[] rangeArray = new String[MAX_NUM_RANGE];
        // Labels "1".."60": position i shows i+1, the same numbers the range grid displays.
        for(int i=0;i<MAX_NUM_RANGE;i++) {
            rangeArray[i] = String.valueOf(i+1);
        }
        ArrayAdapter<String> rangeAdapter = new RangeSpinnerAdapter(mainActivity,
                R.layout.spinner_lottery_item,
                rangeArray);
        rangeSpinner = (Spinner)myFragmentView.findViewById(R.id.lottery_range);
        rangeSpinner.setAdapter(rangeAdapter);
        initRangeSpinnerListener();

        // Labels "0".."15", so a special spinner position equals the number of special numbers
        // chosen.
        String[] specialArray = new String[MAX_NUM_SPECIAL+1];
        for(int i=0;i<MAX_NUM_SPECIAL+1;i++) {
            specialArray[i] = String.valueOf(i);
        }
        ArrayAdapter<String> specialAdapter = new RangeSpinnerAdapter(mainActivity,
                R.layout.spinner_lottery_item,
                specialArray);
        specialSpinner = (Spinner)myFragmentView.findViewById(R.id.lottery_special);
        specialSpinner.setAdapter(specialAdapter);
        initSpecialSpinnerListener();

        // Position p stands for p+1 numbers; the result button and the validation both rely on
        // that.
        String[] numArray = {"1","2","3","4","5","6","7","8"};
        ArrayAdapter<String> numAdapter = new RangeSpinnerAdapter(mainActivity,
                R.layout.spinner_lottery_item,
                numArray);
        numToUseSpinner = (Spinner)myFragmentView.findViewById(R.id.lottery_num_spinner);
        numToUseSpinner.setAdapter(numAdapter);

        String[] resultArray = {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20"};
        ArrayAdapter<String> resultAdapter = new RangeSpinnerAdapter(mainActivity,
                R.layout.spinner_lottery_item,
                resultArray);
        resultNumSpinner = (Spinner)myFragmentView.findViewById(R.id.lottery_result_num_spinner);
        resultNumSpinner.setAdapter(resultAdapter);
        try {
            // Reaches Spinner's private dropdown popup to cap its height in pixels; in dialog mode
            // or on platforms without that field one of the caught errors is thrown and the
            // default height stays.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(resultNumSpinner);

            // Set popupWindow height to 500px
            popupWindow.setHeight(500);
        }
        catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }

        rangeGrid = (GridView)myFragmentView.findViewById(R.id.range_grid);
        specialGrid = (GridView)myFragmentView.findViewById(R.id.special_grid);
        // The grid adapters reuse the spinner label arrays; their cell count comes from the
        // spinners, not from the array lengths.
        rangeGridAdapter = new LotteryNumberAdapter(mainActivity,rangeArray,VIEW_RANGE);
        rangeGrid.setAdapter(rangeGridAdapter);
        initRangeGridListener();
        specialGridAdapter = new LotteryNumberAdapter(mainActivity,specialArray,VIEW_SPECIAL);
        specialGrid.setAdapter(specialGridAdapter);
        initSpecialGridListener();

        resultBtn = (Button)myFragmentView.findViewById(R.id.lottery_result_btn);
        initResultBtnListener();
    }

    private void initRangeSpinnerListener() {
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any new range selection resets all range marks, because drawLotteryView rebuilds
                // the list.
                drawLotteryView(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        try {
            // Same popup height cap as in initUI, applied to the range spinner.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(rangeSpinner);

            // Set popupWindow height to 500px
            popupWindow.setHeight(500);
        }
        catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }
    }

    private void initSpecialSpinnerListener() {
        specialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any new special selection likewise clears the special marks.
                drawSpecialView(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        try {
            // Same popup height cap again, applied to the special spinner.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(specialSpinner);

            // Set popupWindow height to 500px
            popupWindow.setHeight(500);
        }
        catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }
    }

    private void initRangeGridListener() {
        rangeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position doubles as the index into listRangeStatus.
                changeItemStatus(view,VIEW_RANGE, position);
            }
        });
    }

    private void initSpecialGridListener() {
        specialGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeItemStatus(view,VIEW_SPECIAL, position);
            }
        });
    }

    private void initResultBtnListener() {
        resultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity starts only when checkInfoForGetResult passes; otherwise that
                // method has already shown a warning.
                if (checkInfoForGetResult()) {
                    Bundle bundle = new Bundle();
                    bundle.putIntegerArrayList("listRange", listRangeStatus);
                    bundle.putIntegerArrayList("listSpecial", listSpecialStatus);
                    // Positions plus one give the label values, since both spinners list
                    // consecutive numbers from 1.
                    bundle.putInt("numUse", numToUseSpinner.getSelectedItemPosition() + 1);
                    bundle.putInt("resultNum", resultNumSpinner.getSelectedItemPosition() + 1);


                    // Only the range list is checked before this; the special list is passed on
                    // unchecked.
                    Intent intent = new Intent(getActivity(), LotteryResultActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    private boolean checkInfoForGetResult() {
        boolean canProcess = true;
        int rangeSelectCount = 0, rangeIncludeCount = 0;
        // A number counts as usable unless excluded, so unset and included numbers both add to
        // rangeSelectCount.
        for(int i=0;i<listRangeStatus.size();i++) {
            if(listRangeStatus.get(i) != STATUS_EXCLUDE) {
                rangeSelectCount++;
            }
            if(listRangeStatus.get(i) == STATUS_INCLUDE) {
                rangeIncludeCount++;
            }
        }
        // Example: with 10 range numbers, 5 excluded and position 5 (6 numbers to use), 5 usable <
        // 6 warns; if instead 7 were included, 7 > 6 would give the second warning.
        if(rangeSelectCount < (numToUseSpinner.getSelectedItemPosition()+1)) {
            canProcess = false;
            showWarningDialog(WARN_USENUM_LESS_THEN_RANGE_NUM);
        } else if (rangeIncludeCount > (numToUseSpinner.getSelectedItemPosition()+1)) {
            canProcess = false;
            showWarningDialog(WARN_INCLUDE_NUM_GREATER_THEN_RANGE_NUM);
        }

        return canProcess;
    }

    private void showWarningDialog(int warnType) {
        String msg = "";
        switch (warnType) {
            case WARN_USENUM_LESS_THEN_RANGE_NUM:
                msg = mainActivity.getResources().getString(R.string.lottery_error_num_too_less);
                break;
            case WARN_INCLUDE_NUM_GREATER_THEN_RANGE_NUM:
                msg = mainActivity.getResources().getString(R.string.lottery_error_include_too_much);
                break;
        }

        // The dialog is built once and reused, so the builder's message only counts for the first
        // build.
        if(wrarnDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
            dialog.setTitle(getResources().getString(R.string.warning));
            dialog.setMessage(msg);
            dialog.setCancelable(false);
            dialog.setNeutralButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });

            wrarnDialog = dialog.create();
        }
        // Resetting the message here makes a reused dialog show the current warning instead of the
        // first one.
        wrarnDialog.setMessage(msg);
        wrarnDialog.show();
    }

    private void dismissWarnDialog() {
        // Safe to call before any warning was shown, since the null check covers that case.
        if(wrarnDialog != null && wrarnDialog.isShowing()) {
            wrarnDialog.dismiss();
        }
    }

    //Change item status: 0 -> 1 -> 2 -> 0 -> ...
    private void changeItemStatus(View view, int viewType, int position) {
        final TextView item = (TextView)view.findViewById(R.id.lottery_grid_item);
        int status;
        if (viewType == VIEW_RANGE) {
            // Fresh cells start at STATUS_RESTORE (2), so the first tap gives (2+1)%3 = 0
            // (exclude), the second 1 (include) and the third 2 again.
            status = (listRangeStatus.get(position) + 1)%STATUS_NUM;
            listRangeStatus.set(position, status);
        } else {
            status = (listSpecialStatus.get(position)+1)%STATUS_NUM;
            listSpecialStatus.set(position, status);
        }

        // The cell's background is updated at once here; getView applies the same mapping when the
        // cell is redrawn later.
        switch (status) {
            case STATUS_EXCLUDE: //exclude
                item.setBackgroundResource(R.drawable.list_item_bk_lottery_grid_exclude);
                break;
            case STATUS_INCLUDE: //include
                item.setBackgroundResource(R.drawable.list_item_bk_lottery_grid_include);
                break;
            case STATUS_RESTORE: //reset
                item.setBackgroundResource(R.drawable.list_item_bk_lottery_grid_unselect);
                break;
            default:
                break;
        }

    }

    /**
     * Builds a choice dialog for one grid cell; choosing an option changes only the cell's
     * background and leaves the status lists untouched.
     */
    private void showOptions(final View view, final int viewType, final int position) {
        final Resources res = mainActivity.getResources();
        String[] items = {};

        AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(getActivity());
        String title;
        if (viewType == VIEW_RANGE) {
            // position+1 is the number shown in the cell for both grids, since the special grid
            // also displays one past its position.
            title = res.getString(R.string.lottery_range_grid_title) + ": " + (position+1);
        } else {
            title = res.getString(R.string.lottery_range_spinner_title) + ": " + (position+1);
        }
        optionsBuilder.setTitle(title);
        optionsBuilder.setCancelable(true);
        optionsBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                TextView item = (TextView)view.findViewById(R.id.lottery_grid_item);
                if (viewType == VIEW_RANGE) {
                    switch (which) {
                        case OPTION_EXCLUDE:
                            item.setBackgroundResource(R.drawable.list_item_bk_lottery_grid_exclude);
                            break;
                        case OPTION_INCLUDE:
                            item.setBackgroundResource(R.drawable.list_item_bk_lottery_grid_include);
                            break;
                        case OPTION_RESTORE:
                            item.setBackgroundResource(R.drawable.list_item_bk_lottery_grid_unselect);
                            break;
                    }
                } else {
                    switch (which) {
                        case OPTION_EXCLUDE:
                            item.setBackgroundResource(R.drawable.list_item_bk_lottery_grid_exclude);
                            break;
                        case OPTION_INCLUDE:
                            item.setBackgroundResource(R.drawable.list_item_bk_lottery_grid_include);
                            break;
                        case OPTION_RESTORE:
                            item.setBackgroundResource(R.drawable.list_item_bk_lottery_grid_unselect);
                            break;
                    }
                }
            }
        });
        optionsBuilder.setNeutralButton(res.getText(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        optionsBuilder.show();
    }

    private void drawLotteryView(int position) {
        // getCount reads the spinner's current label, so the grid size follows the selection; the
        // list is then refilled to match it.
        rangeGridAdapter.notifyDataSetChanged();
        listRangeStatus.clear();
        // Position p of the range spinner means p+1 numbers, so p+1 entries are added.
        for (int i=0;i<position+1;i++) {
            listRangeStatus.add(STATUS_RESTORE);
        }
    }

    private void drawSpecialView(int position) {

        specialGridAdapter.notifyDataSetChanged();
        listSpecialStatus.clear();
        // Position 0 means no special numbers, so the list is left empty; otherwise position
        // equals the count and that many entries are added.
        if (specialSpinner.getSelectedItemPosition() != 0) {
            for (int i = 0; i < position; i++) {
                listSpecialStatus.add(STATUS_RESTORE);
            }
        }
    }

    public void goToSettingPage() {
        Intent intent = new Intent(mainActivity, LotteryAdvanceActivity.class);
        // Opens LotteryAdvanceActivity; its result comes back to onActivityResult tagged with
        // REQUEST_CODE.
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Inner class so it can read the fragment's spinners and status lists; one instance serves
     * each grid, chosen by viewType.
     */
    public class LotteryNumberAdapter extends BaseAdapter {
        private String[] numArray;
        private Context mContext;
        private LayoutInflater mInflater;
        private int viewType;

        public LotteryNumberAdapter(Context context, String[] array, int type) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            numArray = array;
            viewType = type;
        }
        @Override
        public int getCount() {
            // The cell count is the spinner's selected label: a range label of 49 gives 49 cells,
            // and a special label of 0 gives an empty grid.
            int count = 0;
            if (viewType == VIEW_RANGE) {
                count = Integer.parseInt((String)rangeSpinner.getSelectedItem());
            }
            if (viewType == VIEW_SPECIAL) {
                count = Integer.parseInt((String)specialSpinner.getSelectedItem());
            }
            return count;
        }

        @Override
        public String getItem(int position) {
            return numArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.grid_lottery_item, parent, false);
                holder.itemText = (TextView)convertView.findViewById(R.id.lottery_grid_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Special labels start at "0", so cell position p shows numArray[p+1]: the first
            // special cell reads "1", not "0".
            if (viewType == VIEW_SPECIAL) {
                holder.itemText.setText(numArray[position+1]);
            } else {
                holder.itemText.setText(numArray[position]);
            }
            // The background follows the number's status, so a rebuilt or reused cell never keeps
            // a mark that the status lists no longer hold. A cell drawn before its list is filled
            // (first start, no saved choices) is unset.
            ArrayList<Integer> listStatus = (viewType == VIEW_SPECIAL) ? listSpecialStatus : listRangeStatus;
            int status = position < listStatus.size() ? listStatus.get(position) : STATUS_RESTORE;
            holder.itemText.setBackgroundResource(status == STATUS_EXCLUDE ? R.drawable.list_item_bk_lottery_grid_exclude
                    : status == STATUS_INCLUDE ? R.drawable.list_item_bk_lottery_grid_include
                    : R.drawable.list_item_bk_lottery_grid_unselect);

            return convertView;
        }

        class ViewHolder {
            TextView itemText;

        }
    }

    public class RangeSpinnerAdapter extends ArrayAdapter<String> {
        String[] rangeArray;
        public RangeSpinnerAdapter(Context context, int textViewResourceId,
                                   String[] objects) {
            super(context, textViewResourceId, objects);
            rangeArray = objects;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Used for both the closed spinner and its dropdown rows, so both show the same layout; a
         * new row is inflated on every call.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View row = inflater.inflate(R.layout.spinner_lottery_item, parent, false);

            TextView label = (TextView) row.findViewById(R.id.range_number);
            label.setText(rangeArray[position]);

            return row;
        }
    }
}
