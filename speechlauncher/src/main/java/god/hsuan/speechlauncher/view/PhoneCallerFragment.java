/*
 * Builds a list of contacts from the phone-number rows of the contacts provider, puts the saved
 * speech phrases back on them, and shows them through an adapter whose row buttons record, test or
 * clear a phrase. onResume reads the stored JSON into preSaveContactItems and then rebuilds
 * listContactItems from the provider, copying each phrase by ContactItem.equals (contact id plus
 * number). onPause writes back the leading run of items that have a phrase. sortListView keeps
 * phrase-bearing items first and derives listShowItems from the search term, so it must run after
 * any change to a phrase or the query, before the adapter is notified. Row buttons set curItem
 * before calling the host, and the public phrase methods then act on that item.
 */
package god.hsuan.speechlauncher.view;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import god.hsuan.speechlauncher.R;
import god.hsuan.speechlauncherLib.contants.DefaultSetting;
import god.hsuan.speechlauncherLib.system.DebugMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the device's contacts that have a phone number and lets the user record, test or clear a
 * speech phrase for each one. The contacts with phrases are kept as one JSON list under
 * PREF_LIST_CONTACT in the PREF_PHONE_TAB file, where LaunchAppService reads them. Once a search
 * query is set, only the matching contacts are shown.
 */
public class PhoneCallerFragment extends Fragment {
    public static final String PREF_PHONE_TAB = "pref_phone";
    public static final String PREF_LIST_CONTACT = "pref_list_data";

    private static final String TAG = "debug_phone_fragment";

    /**
     * Row clicks build the URI from Contacts.CONTENT_URI plus the item's contact id, and
     * setSearchQuery calls onSelectionCleared each time the query changes.
     */
    public interface OnContactsInteractionListener {
        void onContactSelected(Uri contactUri);
        void onSelectionCleared();
    }

    /**
     * A record or test click calls onPhoneCallerStartListening once curItem is set. A record click
     * that finds totalCount at or over the limit calls showPhoneNeedProVersionMessage instead.
     */
    public interface IPhoneCaller {
        void onPhoneCallerStartListening();
        void showPhoneNeedProVersionMessage();
    }

    private View myFragmentView;
    private ListView listContactView;
    private IPhoneCaller callback;
    private OnContactsInteractionListener mOnContactSelectedListener;
    /**
     * Every contact with a number. It is what gets saved, so a search never drops the phrases of
     * the contacts it hides.
     */
    private ArrayList<ContactItem> listContactItems = new ArrayList<>();
    /**
     * The rows shown: all contacts, or those matching mSearchTerm.
     */
    private ArrayList<ContactItem> listShowItems = new ArrayList<>();
    /**
     * Holds the list as last read from preferences and is used only to restore phrases into
     * freshly queried contacts. readData replaces it with Gson's list rather than refilling it, so
     * the clear there only matters when the stored string is empty.
     */
    private ArrayList<ContactItem> preSaveContactItems = new ArrayList<>();

    /**
     * Holds the row picked by the last record, test or clear click. getCurItemSpeechData and
     * setCurItemSpeechData dereference it, so a click must have set it before they are called.
     */
    private ContactItem curItem;
    private ListContactAdapter listContactAdapter;
    private String mSearchTerm;

    /**
     * Starts at the saved list's size in readData and moves by one on each set or clear. The
     * record button compares it with DefaultSetting.MAX_USE_ITEM_PER_TAB.
     */
    private int totalCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The search item of the host's menu is handled here.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_phone_caller, container, false);
        initUI();
        return myFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException during attach.
        callback = (IPhoneCaller) activity;
        mOnContactSelectedListener = (OnContactsInteractionListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : onResume()");
        // readData must run first so preSaveContactItems holds the stored phrases when
        // updateListContactView rebuilds the list. Without it, every contact would show as having
        // no phrase.
        readData();
        updateListContactView();
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : onPause()");
        // The next onResume rebuilds listContactItems from scratch, so phrases edited on this
        // screen survive only through this write.
        saveData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            // The query comes back to MainActivity as ACTION_SEARCH.
            getActivity().onSearchRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void readData() {
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : readData()");
        SharedPreferences settings = getActivity().getSharedPreferences(PREF_PHONE_TAB, Context.MODE_PRIVATE);
        if (settings != null) {
            Gson gson = new Gson();
            String jsonData = settings.getString(PREF_LIST_CONTACT, "");
            Log.d(TAG, "read data = " + jsonData);

            preSaveContactItems.clear();
            // The empty string is the default getString returns when the key was never written.
            // Nothing is parsed then, and totalCount becomes 0.
            if (!jsonData.isEmpty()) {
                Type listType = new TypeToken<ArrayList<ContactItem>>(){}.getType();
                // For example, a stored array of two items gives a two-item list and totalCount 2.
                preSaveContactItems = gson.fromJson(jsonData, listType);
            }
            totalCount = preSaveContactItems.size();
        }
    }

    private void saveData() {
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : saveData()");
        SharedPreferences settings = getActivity().getSharedPreferences(PREF_PHONE_TAB, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        ArrayList<ContactItem> listSave = new ArrayList<>();
        // Items with speech data are sorted first, so stop at the first empty one
        for (ContactItem item : listContactItems) {
            if (item.getSpeechData().isEmpty()) {
                break;
            } else {
                listSave.add(item);
            }
        }
        // If listContactItems is [A("call home"), B(""), C("")], the JSON holds only A. An empty
        // list gives "[]", which is not empty, so readData parses it to zero items.
        String jsonData = gson.toJson(listSave);
        Log.d(TAG, "save data = " + jsonData);
        settings.edit().putString(PREF_LIST_CONTACT, jsonData).apply();
    }

    private void initUI() {
        listContactView = (ListView) myFragmentView.findViewById(R.id.list_contact);
        listContactAdapter = new ListContactAdapter(getActivity());
        listContactView.setAdapter(listContactAdapter);
        listContactView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes listShowItems, the filtered rows, so the right contact
                // opens while a search hides some rows.
                ContactItem item = listShowItems.get(position);
                mOnContactSelectedListener.onContactSelected(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, item.getContactId()));
            }
        });
    }

    private void updateListContactView() {
        // The list is refilled from the provider on each resume, so contacts added or removed
        // elsewhere appear. Phrases come back only from preSaveContactItems.
        listContactItems.clear();
        // One row per phone number, so a contact with two numbers is listed twice.
        Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // If the query returns null, the list stays empty and every saved phrase is skipped below.
        // The next saveData then writes "[]".
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContactItem item = new ContactItem();
                    // Column indexes 0, 1 and 2 follow the projection order: id, name, number.
                    item.setContactId(cursor.getLong(0));
                    item.setContactName(cursor.getString(1));
                    item.setPhoneNumber(cursor.getString(2));
                    listContactItems.add(item);
                }
            } finally {
                cursor.close();
            }
        }
        // Saved phrases go back to their contacts. Contacts that are gone are skipped.
        for (ContactItem item : preSaveContactItems) {
            // contains and indexOf use ContactItem.equals, so a match needs both the same contact
            // id and the same number. A saved item for id 7 with number "555" finds no row once
            // that contact's number becomes "556".
            if (!item.getSpeechData().isEmpty() && listContactItems.contains(item)) {
                ContactItem curItem = listContactItems.get(listContactItems.indexOf(item));
                curItem.setSpeechData(item.getSpeechData());
            }
        }
        // sortListView also rebuilds listShowItems, which the adapter reads, so it has to run
        // before notifyDataSetChanged.
        sortListView();
        listContactAdapter.notifyDataSetChanged();
    }

    /**
     * Moves items that have speech data to the front of the list, keeping the order within each
     * group, then picks the rows to show.
     */
    private void sortListView() {
        // Two passes keep the provider's name order inside each group. For example, [Ann(""),
        // Bob("hi"), Cat("")] becomes [Bob, Ann, Cat].
        ArrayList<ContactItem> newList = new ArrayList<>();
        for (ContactItem item : listContactItems) {
            if (!item.getSpeechData().isEmpty()) {
                newList.add(item);
            }
        }
        for (ContactItem item : listContactItems) {
            if (item.getSpeechData().isEmpty()) {
                newList.add(item);
            }
        }
        // The list object is replaced but the items are the same objects, so curItem still points
        // into it.
        listContactItems = newList;

        // A contact matches when its name or number contains the query, ignoring case.
        listShowItems = new ArrayList<>();
        for (ContactItem item : listContactItems) {
            // A null or empty term shows every row. Names are compared lowercased in the default
            // locale, and numbers are compared as stored. For example, "AN" matches "Ann", and
            // "555" matches "+1 555 0100".
            if (mSearchTerm == null || mSearchTerm.isEmpty()
                    || item.getContactName().toLowerCase(Locale.getDefault()).contains(mSearchTerm.toLowerCase(Locale.getDefault()))
                    || item.getPhoneNumber().contains(mSearchTerm)) {
                listShowItems.add(item);
            }
        }
    }

    /**
     * Only the contacts matching the query are shown from now on.
     */
    public void setSearchQuery(String query) {
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : setSearchQuery() " + query);
        mSearchTerm = query;
        sortListView();
        listContactAdapter.notifyDataSetChanged();
        // Positions in listShowItems change with the filter, so any earlier selection no longer
        // refers to the same row.
        mOnContactSelectedListener.onSelectionCleared();
    }

    /**
     * Only true has an effect: the list is saved for the service.
     */
    public void setSwitchEvent(boolean bChecked) {
        if (bChecked) {
            saveData();
        }
    }

    public String getCurItemSpeechData() {
        return curItem.getSpeechData();
    }

    /**
     * The item now has a phrase, so sortListView moves it into the front group. totalCount rises
     * by one on every call.
     */
    public void setCurItemSpeechData(String data) {
        curItem.setSpeechData(data);
        sortListView();
        listContactAdapter.notifyDataSetChanged();
        Toast.makeText(getActivity(), getActivity().getString(R.string.set_speech_data_success), Toast.LENGTH_SHORT).show();
        totalCount++;
    }

    /**
     * The match is exact and case-sensitive, over all contacts, shown or not.
     */
    public boolean isDataDuplicate(String result) {
        // Items without a phrase hold "", so an empty result counts as a duplicate whenever any
        // contact lacks a phrase.
        boolean isDuplicate = false;
        for (ContactItem item : listContactItems) {
            if (item.getSpeechData().equals(result)) {
                isDuplicate = true;
                break;
            }
        }
        return isDuplicate;
    }

    /**
     * Gson stores this class in the preferences, and LaunchAppService reads it back. Two items are
     * equal when their contact id and phone number match.
     */
    public static class ContactItem {
        private long contactId;
        private String contactName;
        private String phoneNumber;
        /**
         * Starting at "" keeps the isEmpty checks in sorting, saving and the adapter from seeing
         * null on newly queried items.
         */
        private String speechData = "";

        public long getContactId() {
            return contactId;
        }

        public void setContactId(long contactId) {
            this.contactId = contactId;
        }

        public String getContactName() {
            return contactName;
        }

        public void setContactName(String contactName) {
            this.contactName = contactName;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getSpeechData() {
            return speechData;
        }

        public void setSpeechData(String speechData) {
            this.speechData = speechData;
        }

        /**
         * The name and the phrase are ignored, so a saved item still matches the freshly queried
         * row after the contact's display name changes.
         */
        @Override
        public boolean equals(Object obj) {
            boolean bRet = false;
            if (obj != null && obj instanceof ContactItem) {
                ContactItem anotherItem = (ContactItem) obj;
                if (anotherItem.getContactId() == contactId
                        && anotherItem.getPhoneNumber().equals(phoneNumber)) {
                    bRet = true;
                }
            }
            return bRet;
        }
    }

    /**
     * Every call reads listShowItems directly, so the rows reflect the last sortListView once
     * notifyDataSetChanged is called.
     */
    private class ListContactAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ListContactAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listShowItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listShowItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id. The click listener uses the position, not this
            // id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactItem item = listShowItems.get(position);
            ViewHolder viewHolder;
            // A new row is inflated and its views looked up once. A recycled row gets its
            // ViewHolder back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_apps, parent, false);
                viewHolder.contactName = (TextView) convertView.findViewById(R.id.app_name);
                viewHolder.contactStatus = (TextView) convertView.findViewById(R.id.app_status);
                viewHolder.recordBtn = (ImageButton) convertView.findViewById(R.id.record_btn);
                viewHolder.testBtn = (ImageButton) convertView.findViewById(R.id.test_btn);
                viewHolder.disableBtn = (ImageButton) convertView.findViewById(R.id.disable_btn);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Listeners are rebound on every bind because a recycled row may now show a different
            // position. Each listener captures the position of this bind.
            initBtnListener(viewHolder, position);

            viewHolder.contactName.setText(item.getContactName() + "  " + item.getPhoneNumber());
            // A row without a phrase offers only recording. A row with a phrase offers testing and
            // clearing.
            if (item.getSpeechData().isEmpty()) {
                viewHolder.contactStatus.setText(getActivity().getString(R.string.need_speech_data));
                viewHolder.recordBtn.setVisibility(View.VISIBLE);
                viewHolder.testBtn.setVisibility(View.GONE);
                viewHolder.disableBtn.setVisibility(View.GONE);
            } else {
                viewHolder.contactStatus.setText(getActivity().getString(R.string.have_speech_data));
                viewHolder.recordBtn.setVisibility(View.GONE);
                viewHolder.testBtn.setVisibility(View.VISIBLE);
                viewHolder.disableBtn.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private void initBtnListener(ViewHolder holder, final int position) {
            holder.recordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All buttons do nothing while the service runs or a recording is in progress.
                    if (!MainActivity.bServiceRunning && !MainActivity.bRecording) {
                        // For example, with a limit of 3 and three phrases already set, the click
                        // shows the message and curItem is left unchanged.
                        if (totalCount >= DefaultSetting.MAX_USE_ITEM_PER_TAB) {
                            callback.showPhoneNeedProVersionMessage();
                        } else {
                            curItem = listShowItems.get(position);
                            // False marks this listening session as recording a new phrase. The
                            // test button sets it to true instead.
                            MainActivity.bAuthSpeechData = false;
                            callback.onPhoneCallerStartListening();
                        }
                    }
                }
            });
            holder.testBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!MainActivity.bServiceRunning && !MainActivity.bRecording) {
                        curItem = listShowItems.get(position);
                        MainActivity.bAuthSpeechData = true;
                        callback.onPhoneCallerStartListening();
                    }
                }
            });
            holder.disableBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!MainActivity.bServiceRunning && !MainActivity.bRecording) {
                        curItem = listShowItems.get(position);
                        // Setting "" moves the item into the no-phrase group on sorting, so the
                        // next saveData leaves it out.
                        curItem.setSpeechData("");
                        sortListView();
                        listContactAdapter.notifyDataSetChanged();
                        totalCount--;
                    }
                }
            });
        }

        /**
         * Caches one row's views so that getView does not repeat findViewById on a recycled row.
         */
        private class ViewHolder {
            private TextView contactName;
            private TextView contactStatus;
            private ImageButton recordBtn;
            private ImageButton testBtn;
            private ImageButton disableBtn;
        }
    }
}
