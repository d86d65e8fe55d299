/*
 * Shows every launcher-visible app in a list and lets the user bind a spoken phrase to each one,
 * saving those bindings in SharedPreferences. onResume loads the saved phrase and package-name
 * lists, rebuilds the app list from the PackageManager, copies saved phrases onto matching
 * packages, and moves bound apps to the top; onPause writes the bound apps back out. Row buttons
 * record, test or clear a phrase for the pressed row, remembering it in curItem and handing
 * listening off to the host activity through IAppLauncher. The host later returns the recognised
 * phrase through setCurItemSpeechData, and totalCount tracks how many apps are bound so recording
 * can be refused past the per-tab limit.
 */
package god.hsuan.speechlauncher.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.util.List;

public class AppLauncherFragment extends Fragment {

    private final static String TAG = "debug_app_fragment";

    public interface IAppLauncher {
        void onAppLauncherStartListening();
        void showAppNeedProVersionMessage();
    }

    /**
     * Preference file name and the two keys under which the phrase list and the package-name list
     * are stored as JSON string arrays.
     */
    public final static String PREF_APP_LAUNCHER = "pref_app_launcher";
    public final static String PREF_DATA = "pref_data";
    public final static String PREF_PACKAGE_NAME = "pref_package_name";

    private View myFragmentView;
    private ListView listAppView;
    private IAppLauncher callback;
    /**
     * Every launcher app, rebuilt on each resume; after sortListView the bound apps come first,
     * which saveData and setSwitchEvent depend on.
     */
    private ArrayList<AppItem> listAppItems = new ArrayList<>();
    /**
     * Phrase and package pairs read back from preferences, used only to restore phrases onto
     * listAppItems by package name.
     */
    private ArrayList<AppItem> preSaveAppItems = new ArrayList<>();

    private AppItem curItem;
    private ListAppAdapter listAppAdapter;

    /**
     * Number of apps with a phrase: reset from the saved list on resume, raised by
     * setCurItemSpeechData and lowered by the disable button.
     */
    private int totalCount = 0;

    /**
     * Parallel lists, so entry i of listSpeechData is the phrase for the package at entry i of
     * listPackageName.
     */
    private ArrayList<String> listSpeechData = new ArrayList<>();
    private ArrayList<String> listPackageName = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_applauncher, container, false);
        initUI();
        initSettings();
        return myFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IAppLauncher, or this cast throws ClassCastException
        // when the fragment attaches.
        callback = (IAppLauncher) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : onResume()");
        // readData must run before updateListAppView, because the rebuild restores phrases from
        // the preSaveAppItems it fills.
        readData();
        updateListAppView();
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : onPause()");
        // Bindings reach storage only here and in setSwitchEvent, so edits made since the last
        // resume are kept once the fragment pauses.
        saveData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void readData() {
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : readData()");
        SharedPreferences settings = getActivity().getSharedPreferences(PREF_APP_LAUNCHER, Context.MODE_PRIVATE);
        if (settings != null) {
            Gson gson = new Gson();
            String jsonData = settings.getString(PREF_DATA, "");
            String jsonPkgName = settings.getString(PREF_PACKAGE_NAME, "");

            Log.d(TAG, "read data = " + jsonData);
            Log.d(TAG, "read package name = " + jsonPkgName);

            // An empty string means nothing has been saved yet, so the previous in-memory list
            // stays as it is.
            if (!jsonData.isEmpty()) {
                Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                listSpeechData = gson.fromJson(jsonData, listType);
            }
            if (!jsonPkgName.isEmpty()) {
                Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                listPackageName = gson.fromJson(jsonPkgName, listType);
            }
            preSaveAppItems.clear();
            // Items are rebuilt only when both lists have the same length; otherwise
            // preSaveAppItems stays empty and no phrases are restored, though totalCount still
            // takes the phrase count.
            if (listSpeechData.size() == listPackageName.size()) {
                for (int i = 0; i < listSpeechData.size(); i++) {
                    AppItem item = new AppItem();
                    item.setSpeechData(listSpeechData.get(i));
                    item.setPackageName(listPackageName.get(i));
                    preSaveAppItems.add(item);
                }
            }
            totalCount = listSpeechData.size();
        }
    }

    private void saveData() {
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : saveData()");
        SharedPreferences settings = getActivity().getSharedPreferences(PREF_APP_LAUNCHER, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        listSpeechData.clear();
        listPackageName.clear();
        // Items with speech data are sorted first, so stop at the first empty one
        for (AppItem item : listAppItems) {
            if (item.getSpeechData().isEmpty()) {
                break;
            } else {
                listSpeechData.add(item.getSpeechData());
                listPackageName.add(item.getPackageName());
            }
        }
        String jsonData = gson.toJson(listSpeechData);
        Log.d(TAG, "save data = " + jsonData);
        // The two lists are written with separate apply calls, each an asynchronous write of one
        // key.
        settings.edit().putString(PREF_DATA, jsonData).apply();
        String jsonPkgName = gson.toJson(listPackageName);
        Log.d(TAG, "save package name = " + jsonPkgName);
        settings.edit().putString(PREF_PACKAGE_NAME, jsonPkgName).apply();
    }

    private void initUI() {
        listAppView = (ListView) myFragmentView.findViewById(R.id.list_app);
        listAppAdapter = new ListAppAdapter(getActivity());
        listAppView.setAdapter(listAppAdapter);
    }

    private void initSettings() {

    }

    private void updateListAppView() {
        listAppItems.clear();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Asks for every activity that handles MAIN with the LAUNCHER category, meaning each app
        // icon a home screen would show.
        List pkgAppsList = getActivity().getPackageManager().queryIntentActivities(mainIntent, 0);
        for (Object obj : pkgAppsList) {
            ResolveInfo r = (ResolveInfo) obj;
            AppItem item = new AppItem();
            try {
                item.setDrawableIcon(getActivity().getPackageManager().getApplicationIcon(r.activityInfo.packageName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            item.setAppName(r.loadLabel(getActivity().getPackageManager()).toString());
            item.setPackageName(r.activityInfo.packageName);
            listAppItems.add(item);
        }
        for (AppItem item : preSaveAppItems) {
            // contains and indexOf use AppItem.equals, which compares package names only; indexOf
            // returns the first match, so when a package has several launcher activities only that
            // first entry gets the saved phrase.
            if (!item.getSpeechData().isEmpty() && listAppItems.contains(item)) {
                AppItem curItem = listAppItems.get(listAppItems.indexOf(item));
                curItem.speechData = item.getSpeechData();
            }
        }
        sortListView();
        listAppAdapter.notifyDataSetChanged();
    }

    // Moves items that have speech data to the front of the list
    private void sortListView() {
        // Stable partition: bound items keep their relative order in front, followed by the rest
        // in their original order, e.g. [A(""), B("x"), C(""), D("y")] becomes [B, D, A, C].
        ArrayList<Integer> listHaveData = new ArrayList<>();
        for (int i = 0; i < listAppItems.size(); i++) {
            if (!listAppItems.get(i).getSpeechData().isEmpty()) {
                listHaveData.add(i);
            }
        }
        // With no bound items the list is left as it is.
        if (listHaveData.size() != 0) {
            ArrayList<AppItem> newList = new ArrayList<>();
            for (int index : listHaveData) {
                newList.add(listAppItems.get(index));
            }
            for (int i = 0; i < listAppItems.size(); i++) {
                if (!listHaveData.contains(i)) {
                    newList.add(listAppItems.get(i));
                }
            }
            // The adapter reads listAppItems on every call, so assigning a new list here is enough
            // once notifyDataSetChanged runs.
            listAppItems = newList;
        }
    }

    /**
     * Only a true argument does anything; it collects the leading bound items the same way
     * saveData does and then persists them through saveData.
     */
    public void setSwitchEvent(boolean bChecked) {
        if (bChecked) {
            listSpeechData.clear();
            listPackageName.clear();
            for (AppItem item : listAppItems) {
                if (item.getSpeechData().isEmpty()) {
                    break;
                } else {
                    listSpeechData.add(item.getSpeechData());
                    listPackageName.add(item.getPackageName());
                }
            }
            saveData();
        }
    }

    private void showMessageToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * curItem is assigned only by the row button handlers, so this and setCurItemSpeechData need
     * one of those buttons to have been pressed first.
     */
    public String getCurItemSpeechData() {
        return curItem.getSpeechData();
    }

    public void setCurItemSpeechData(String data) {
        curItem.setSpeechData(data);
        sortListView();
        listAppAdapter.notifyDataSetChanged();
        showMessageToast(getActivity().getString(R.string.set_speech_data_success));
        // Counts the new binding so the record button's limit check sees it.
        totalCount++;
    }

    /**
     * Checks the phrase against every listed app; an empty result returns true whenever any app is
     * unbound, because unbound items hold an empty string.
     */
    public boolean isDataDuplicate(String result) {
        boolean isDuplicate = false;
        for (AppItem item : listAppItems) {
            if (item.getSpeechData().equals(result)) {
                isDuplicate = true;
                break;
            }
        }
        return isDuplicate;
    }

    /**
     * One launcher entry; speechData starts as an empty string, which everywhere in this class
     * means "no phrase bound".
     */
    public class AppItem {

        private Drawable drawableIcon;
        private String appName;
        private String packageName;
        private String speechData = "";

        public void setDrawableIcon(Drawable drawableIcon) {
            this.drawableIcon = drawableIcon;
        }

        public Drawable getDrawableIcon() {
            return drawableIcon;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getAppName() {
            return appName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setSpeechData(String speechData) {
            this.speechData = speechData;
        }

        public String getSpeechData() {
            return speechData;
        }

        @Override
        public boolean equals(Object obj) {
            boolean bRet = false;
            if (obj != null && obj instanceof AppItem) {
                if (((AppItem) obj).getPackageName().equals(this.packageName)) {
                    bRet = true;
                }
            }
            return bRet;
        }
    }

    private class ListAppAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ListAppAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listAppItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listAppItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppItem item = listAppItems.get(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_apps, parent, false);
                viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.map_icon);
                viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
                viewHolder.appStatus = (TextView) convertView.findViewById(R.id.app_status);

                viewHolder.recordBtn = (ImageButton) convertView.findViewById(R.id.record_btn);
                viewHolder.testBtn = (ImageButton) convertView.findViewById(R.id.test_btn);
                viewHolder.disableBtn = (ImageButton) convertView.findViewById(R.id.disable_btn);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Listeners are bound again on every call, so a recycled row always acts on its
            // current position after re-sorting.
            initBtnListener(viewHolder, position);

            viewHolder.appIcon.setImageDrawable(item.getDrawableIcon());
            viewHolder.appName.setText(item.getAppName());
            // An unbound row shows only the record button; a bound row shows test and disable
            // instead.
            if (item.getSpeechData().isEmpty()) {
                viewHolder.appStatus.setText(getActivity().getString(R.string.need_speech_data));
                viewHolder.recordBtn.setVisibility(View.VISIBLE);
                viewHolder.testBtn.setVisibility(View.GONE);
                viewHolder.disableBtn.setVisibility(View.GONE);
            } else {
                viewHolder.appStatus.setText(getActivity().getString(R.string.have_speech_data));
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
                    // Presses are ignored while MainActivity.bServiceRunning or
                    // MainActivity.bRecording is set.
                    if (!MainActivity.bServiceRunning && !MainActivity.bRecording) {
                        // With totalCount at or above DefaultSetting.MAX_USE_ITEM_PER_TAB, the
                        // host is asked to show its upgrade message and nothing is recorded.
                        if (totalCount >= DefaultSetting.MAX_USE_ITEM_PER_TAB) {
                            callback.showAppNeedProVersionMessage();
                        } else {
                            curItem = listAppItems.get(position);
                            // Record sets MainActivity.bAuthSpeechData to false and test sets it
                            // to true before the same onAppLauncherStartListening call, so that
                            // flag is what tells the two presses apart.
                            MainActivity.bAuthSpeechData = false;
                            callback.onAppLauncherStartListening();
                        }
                    }
                }
            });
            holder.testBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!MainActivity.bServiceRunning && !MainActivity.bRecording) {
                        curItem = listAppItems.get(position);
                        MainActivity.bAuthSpeechData = true;
                        callback.onAppLauncherStartListening();
                    }
                }
            });
            holder.disableBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!MainActivity.bServiceRunning && !MainActivity.bRecording) {
                        curItem = listAppItems.get(position);
                        // Clearing the phrase makes the item unbound; it then sorts behind the
                        // bound ones and is left out at the next save.
                        curItem.setSpeechData("");
                        sortListView();
                        listAppAdapter.notifyDataSetChanged();
                        totalCount--;
                    }
                }
            });
        }

        private class ViewHolder {
            private ImageView appIcon;
            private TextView appName;
            private TextView appStatus;
            private ImageButton recordBtn;
            private ImageButton testBtn;
            private ImageButton disableBtn;
        }
    }
}
