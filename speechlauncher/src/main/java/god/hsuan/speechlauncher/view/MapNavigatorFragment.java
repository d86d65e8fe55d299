/*
 * Keeps a list of geocoded address entries, each of which can hold recorded speech data, shows
 * them in a list and stores them as JSON in shared preferences. Add sends the typed text to
 * GeoCodingLocation, and the reply comes back through GeoCoderHandler, which opens a confirm
 * dialog; confirming appends a new entry. Each row button sets curItem and asks the hosting
 * activity, through IMapLauncher, to start listening; the activity then reads or writes that
 * entry's speech data through getCurItemSpeechData and setCurItemSpeechData, so a row tap must
 * come first. The list is loaded on resume and written on pause or when setSwitchEvent gets true.
 * After each change to speech data, entries with data are moved ahead of entries without it.
 */
package god.hsuan.speechlauncher.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import god.hsuan.speechlauncher.R;
import god.hsuan.speechlauncherLib.contants.DefaultSetting;
import god.hsuan.speechlauncherLib.system.DebugMessage;
import god.hsuan.speechlauncherLib.utils.GeoCodingLocation;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MapNavigatorFragment extends Fragment {
    /**
     * Name of the private preferences file that holds this tab's data.
     */
    public static final String PREF_MAP_TAB = "pref_map";
    /**
     * Key under which saveData stores the whole address list as one JSON string.
     */
    public static final String PREF_LIST_ADDRESS = "pref_list_data";

    private static final String TAG = "debug_map_fragment";

    /**
     * onAttach casts the hosting activity to this interface, so an activity that does not
     * implement it fails there with a ClassCastException.
     */
    public interface IMapLauncher {
        void onMapNavStartListening();
        void showMapNeedProVersionMessage();
    }

    /**
     * The adapter reads this field on every call, so readData and sortListView can swap in a new
     * list object, and the adapter sees it once it is notified.
     */
    private ArrayList<AddressItem> listAddress = new ArrayList<>();

    private View myFragmentView;
    private IMapLauncher callback;
    private EditText addressEdit;
    private Button clearBtn, addBtn;
    private ListView mListView;
    private ListAddressAdapter mAdapter;
    private GeoCoderHandler geoHandler;
    private AlertDialog checkDialog;

    /**
     * Entry picked by the last record, test or disable tap. It is null until such a tap, and
     * getCurItemSpeechData and setCurItemSpeechData dereference it without checking.
     */
    private AddressItem curItem;
    /**
     * Count of items whose speech data is non-empty. readData recomputes it, setCurItemSpeechData
     * raises it, the disable button lowers it and Clear resets it. The record button compares it against
     * DefaultSetting.MAX_USE_ITEM_PER_TAB.
     */
    private int totalCount = 0;
    /**
     * Set while a geocoding request is pending, so further taps on Add start no second lookup. It
     * is cleared on empty input, when the lookup answers, and in onPause.
     */
    private boolean bClickAdd = false;

    /**
     * One saved destination: the text the user typed, the geocoder's address and feature names,
     * the coordinates, and speech data that stays empty until a recording is stored.
     */
    public class AddressItem {
        private String inputName;
        private String addressName;
        private String featureName;
        private String speechData = "";
        private double latitude;
        private double longitude;

        public String getInputName() {
            return inputName;
        }

        public void setInputName(String inputName) {
            this.inputName = inputName;
        }

        public String getAddressName() {
            return addressName;
        }

        public void setAddressName(String addressName) {
            this.addressName = addressName;
        }

        public String getFeatureName() {
            return featureName;
        }

        public void setFeatureName(String featureName) {
            this.featureName = featureName;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public String getSpeechData() {
            return speechData;
        }

        public void setSpeechData(String speechData) {
            this.speechData = speechData;
        }

        /**
         * Two items are equal when their address names match, whatever their input names,
         * coordinates or speech data; the other item's address name must be non-null.
         */
        @Override
        public boolean equals(Object obj) {
            boolean bRet = false;
            if (obj != null) {
                if (obj instanceof AddressItem) {
                    AddressItem anotherItem = (AddressItem) obj;
                    if (anotherItem.getAddressName().equals(addressName))
                        bRet = true;
                }
            }
            return bRet;
        }
    }

    /**
     * Reads listAddress directly and keeps no copy, so any change to the list must be followed by
     * notifyDataSetChanged to redraw the rows.
     */
    private class ListAddressAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAddressAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listAddress.size();
        }

        @Override
        public Object getItem(int position) {
            return listAddress.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever sortListView reorders the
            // list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final AddressItem item = listAddress.get(position);

            // A recycled row already carries its ViewHolder as its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_apps, parent, false);
                viewHolder.addressName = (TextView) convertView.findViewById(R.id.app_name);
                viewHolder.addressStatus = (TextView) convertView.findViewById(R.id.app_status);
                viewHolder.recordBtn = (ImageButton) convertView.findViewById(R.id.record_btn);
                viewHolder.testBtn = (ImageButton) convertView.findViewById(R.id.test_btn);
                viewHolder.disableBtn = (ImageButton) convertView.findViewById(R.id.disable_btn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Listeners are bound again on every call because a recycled row may now show a
            // different position, and the click handlers capture that position.
            initBtnListener(viewHolder, position);

            viewHolder.addressName.setText(item.getInputName());

            // A row without speech data offers only recording; a row with data offers test and
            // disable instead.
            if (item.getSpeechData().isEmpty()) {
                viewHolder.addressStatus.setText(getActivity().getString(R.string.need_speech_data));
                viewHolder.recordBtn.setVisibility(View.VISIBLE);
                viewHolder.testBtn.setVisibility(View.GONE);
                viewHolder.disableBtn.setVisibility(View.GONE);
            } else {
                viewHolder.addressStatus.setText(getActivity().getString(R.string.have_speech_data));
                viewHolder.recordBtn.setVisibility(View.GONE);
                viewHolder.testBtn.setVisibility(View.VISIBLE);
                viewHolder.disableBtn.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private void initBtnListener(final ViewHolder holder, final int position) {
            holder.recordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while MainActivity reports that the service is running or a
                    // recording is in progress.
                    if (!MainActivity.bServiceRunning && !MainActivity.bRecording) {
                        // The limit counts entries that already have speech data. For example,
                        // with a limit of 3 and three entries holding data, a fourth record tap
                        // shows the pro-version message and leaves curItem unchanged.
                        if (totalCount >= DefaultSetting.MAX_USE_ITEM_PER_TAB) {
                            callback.showMapNeedProVersionMessage();
                        } else {
                            curItem = listAddress.get(position);
                            // The record and test buttons differ only in this flag (false here,
                            // true for test) before the same listening call.
                            MainActivity.bAuthSpeechData = false;
                            callback.onMapNavStartListening();
                        }
                    }
                }
            });

            holder.testBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!MainActivity.bServiceRunning && !MainActivity.bRecording) {
                        curItem = listAddress.get(position);
                        MainActivity.bAuthSpeechData = true;
                        callback.onMapNavStartListening();
                    }
                }
            });

            holder.disableBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!MainActivity.bServiceRunning && !MainActivity.bRecording) {
                        curItem = listAddress.get(position);
                        // Clearing the data, re-sorting and decreasing totalCount together undo
                        // what setCurItemSpeechData did; the row moves behind any entries that
                        // still have data.
                        curItem.setSpeechData("");
                        sortListView();
                        mAdapter.notifyDataSetChanged();
                        totalCount--;
                    }
                }
            });
        }

        private class ViewHolder {
            private TextView addressName, addressStatus;
            private ImageButton recordBtn, testBtn, disableBtn;
        }
    }

    /**
     * Static class holding a weak reference, so a pending geocoding reply does not keep the
     * fragment reachable. MSG_FOUND carries a JSON string under "address", and MSG_NOT_FOUND
     * reports a failed lookup.
     */
    private static class GeoCoderHandler extends Handler {
        /**
         * Weak, so a reply arriving late does not keep a destroyed fragment in memory.
         */
        private WeakReference<MapNavigatorFragment> mTarget;

        GeoCoderHandler(MapNavigatorFragment target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message message) {
            MapNavigatorFragment target = mTarget.get();
            // A reply that comes after the fragment left its activity has no screen to show on.
            if (target == null || target.getActivity() == null) {
                return;
            }
            switch (message.what) {
                case GeoCodingLocation.MSG_FOUND:
                    // The "address" value is a JSON string that showCheckLocationDialog parses,
                    // and that method also clears bClickAdd.
                    String locationAddress = message.getData().getString("address");
                    target.showCheckLocationDialog(locationAddress);
                    break;
                case GeoCodingLocation.MSG_NOT_FOUND:
                    // Clearing the flag on failure lets the next Add tap start a new lookup.
                    target.bClickAdd = false;
                    Toast.makeText(target.getActivity(), target.getString(R.string.find_address_fail), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_map_navigator, container, false);
        initUI();
        initSettings();
        return myFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity stays referenced after detach because onDetach does not clear it.
        this.callback = (IMapLauncher) activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replaces the in-memory list and recounts totalCount from storage on every resume, so
        // entries that were never saved are dropped.
        readData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving before the dialog is dismissed and the flag is reset means a lookup abandoned by
        // leaving the screen cannot keep Add locked.
        saveData();
        dismissCheckDialog();
        bClickAdd = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Saves only when the flag is true; false does nothing.
     */
    public void setSwitchEvent(boolean bChecked) {
        if (bChecked) {
            saveData();
        }
    }

    private void readData() {
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : readData()");
        SharedPreferences settings = getActivity().getSharedPreferences(PREF_MAP_TAB, Context.MODE_PRIVATE);
        if (settings != null) {
            Gson gson = new Gson();
            // An absent key gives an empty string, which leaves the list empty instead of passing
            // "" to Gson.
            String jsonData = settings.getString(PREF_LIST_ADDRESS, "");
            Log.d(TAG, "read data = " + jsonData);

            listAddress.clear();
            if (!jsonData.isEmpty()) {
                // The TypeToken carries the element type that erasure would drop, so Gson builds
                // AddressItem objects instead of generic maps.
                Type listType = new TypeToken<ArrayList<AddressItem>>() {}.getType();
                listAddress = gson.fromJson(jsonData, listType);
            }

            // The count is rebuilt from scratch, for example three stored entries with two of them
            // holding speech data give 2.
            totalCount = 0;
            for (AddressItem item : listAddress) {
                if (!item.getSpeechData().isEmpty()) {
                    totalCount++;
                }
            }
        }
    }

    /**
     * Writes every field of every entry, speech data included; apply stores the change in memory
     * at once and writes it to disk in the background.
     */
    public void saveData() {
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : saveData()");
        SharedPreferences settings = getActivity().getSharedPreferences(PREF_MAP_TAB, Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String jsonData = gson.toJson(listAddress);
        Log.d(TAG, "save data = " + jsonData);
        // getSharedPreferences is used here without the null check that readData makes.
        settings.edit().putString(PREF_LIST_ADDRESS, jsonData).apply();
    }

    private void initUI() {
        // Created before the Add listener is set, because that listener passes this handler to the
        // geocoder.
        geoHandler = new GeoCoderHandler(this);

        addressEdit = (EditText)myFragmentView.findViewById(R.id.address_edit);
        clearBtn = (Button)myFragmentView.findViewById(R.id.clearBtn);
        addBtn = (Button)myFragmentView.findViewById(R.id.addBtn);
        initClearBtnListener();
        initAddBtnListener();

        mListView = (ListView)myFragmentView.findViewById(R.id.list_address);
        mAdapter = new ListAddressAdapter(getActivity());
        mListView.setAdapter(mAdapter);
    }

    private void initSettings() {

    }

    /**
     * Clear empties only the in-memory list; the stored copy is overwritten with an empty list at
     * the next saveData.
     */
    private void initClearBtnListener() {
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listAddress.clear();
                totalCount = 0;
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initAddBtnListener() {
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps while a lookup is pending do nothing; empty input resets the flag at once
                // so the user can retry.
                if (!bClickAdd) {
                    bClickAdd = true;
                    String address = addressEdit.getText().toString();
                    if (address.isEmpty()) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.input_address_empty), Toast.LENGTH_SHORT).show();
                        bClickAdd = false;
                    } else {
                        // The lookup is given the application context, and its result comes back
                        // as a message to geoHandler.
                        GeoCodingLocation.getAddressFromLocation(
                                address,
                                getActivity().getApplicationContext(),
                                geoHandler);
                    }
                }
            }
        });
    }

    /**
     * Expects JSON with data_has_latitude, data_has_longitude, data_address, data_feature,
     * input_address, data_latitude and data_longitude. A missing key in the first part throws
     * JSONException, which is printed, and no dialog is shown.
     */
    private void showCheckLocationDialog(String result) {
        bClickAdd = false;
        try {
            StringBuilder msg = new StringBuilder();
            final JSONObject jInfo = new JSONObject(result);
            // Only a result with both coordinates counts as found; otherwise the same failure
            // toast as MSG_NOT_FOUND is shown.
            if (jInfo.getBoolean("data_has_latitude") && jInfo.getBoolean("data_has_longitude")) {

                msg.append(getString(R.string.detail_address));
                msg.append(jInfo.getString("data_address"));
                msg.append("\n");
                msg.append(getString(R.string.address_feature));
                msg.append(jInfo.getString("data_feature"));
                msg.append("\n");
                msg.append(getString(R.string.is_address_data_correct));

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(getResources().getString(R.string.warning));
                dialog.setMessage(msg);
                // Not cancelable, so the dialog closes only through OK or Cancel.
                dialog.setCancelable(false);

                dialog.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The new entry starts with empty speech data, so adding it at the end
                        // keeps entries with data first without re-sorting.
                        AddressItem item = new AddressItem();
                        try {
                            item.setInputName(jInfo.getString("input_address"));
                            item.setAddressName(jInfo.getString("data_address"));
                            item.setFeatureName(jInfo.getString("data_feature"));
                            item.setLatitude(jInfo.getDouble("data_latitude"));
                            item.setLongitude(jInfo.getDouble("data_longitude"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        listAddress.add(item);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                // Kept in a field so onPause can dismiss it if the fragment leaves while it is
                // open.
                checkDialog = dialog.create();
                checkDialog.show();

            } else {
                Toast.makeText(getActivity(), getString(R.string.find_address_fail), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dismissCheckDialog() {
        if (checkDialog != null && checkDialog.isShowing()) {
            checkDialog.dismiss();
        }
    }

    /**
     * Stable partition: entries with speech data first, then the rest, each group in its old
     * order. For example, [A, B*, C, D*] with * marking data becomes [B*, D*, A, C].
     */
    private void sortListView() {
        ArrayList<Integer> listHaveData = new ArrayList<>();
        for (int i=0; i<listAddress.size(); i++) {
            String data = listAddress.get(i).getSpeechData();
            if (!data.isEmpty()) {
                listHaveData.add(i);
            }
        }

        // When no entry has data the list is already in order and is left as it is.
        if (listHaveData.size() != 0) {
            ArrayList<AddressItem> newList = new ArrayList<>();

            for (int index : listHaveData) {
                newList.add(listAddress.get(index));
            }

            for (int i=0; i<listAddress.size(); i++) {
                if (!listHaveData.contains(i)) {
                    newList.add(listAddress.get(i));
                }
            }

            // The field now points to the new list, so code that holds the old list object no
            // longer sees changes.
            listAddress = newList;
        }
    }

    /**
     * Valid only after a record or test tap has set curItem.
     */
    public String getCurItemSpeechData() {
        return curItem.getSpeechData();
    }

    /**
     * Stores the recorded data on the entry chosen by the last record tap, re-sorts, redraws and
     * adds one to the count used by the record limit.
     */
    public void setCurItemSpeechData(String data) {
        curItem.setSpeechData(data);
        sortListView();
        mAdapter.notifyDataSetChanged();
        Toast.makeText(getActivity(), getActivity().getString(R.string.set_speech_data_success), Toast.LENGTH_SHORT).show();
        totalCount++;
    }

    /**
     * Exact string comparison against every entry's speech data, stopping at the first match.
     */
    public boolean isDataDuplicate(String result) {
        boolean bRet = false;
        for (AddressItem item : listAddress) {
            if (item.getSpeechData().equals(result)) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }
}
