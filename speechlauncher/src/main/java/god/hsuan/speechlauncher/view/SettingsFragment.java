/*
 * Holds the launcher's settings: a preferred-language toggle with a language index, and switches
 * for app, phone, map and accuracy. It keeps them in fields and stores them in private shared
 * preferences. On resume the stored values are read and then pushed into the widgets. The widget
 * listeners copy every change back into the fields, and onPause or setSwitchEvent(true) writes
 * them out. When the view is created, an ordered broadcast asks the speech recognizer for language
 * details, and the receiver keeps the reported preference for the next save. Other code reads the
 * current values through the getters.
 */
package god.hsuan.speechlauncher.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import god.hsuan.speechlauncher.R;
import god.hsuan.speechlauncherLib.contants.DefaultSetting;
import god.hsuan.speechlauncherLib.system.DebugMessage;

public class SettingsFragment extends Fragment {
    /**
     * Name of the preferences file; the constants after it are the keys inside that file.
     */
    public static final String PREF_SETTING_TAB = "pref_setting_tab";
    public static final String PREF_IS_PREFER = "pref_prefer";
    public static final String PREF_LAN_INDEX = "pref_lan_idx";
    public static final String PREF_IS_APP = "pref_app";
    public static final String PREF_IS_PHONE = "pref_phone";
    public static final String PREF_IS_MAP = "pref_map";
    public static final String PREF_IS_ACCURACY = "pref_accuracy";
    public static final String PREF_LANGUAGE_STR = "pref_lan_str";

    private static final String TAG = "debug_settings_fragment";

    private View myFragmentView;
    private Switch preferSwitch, appSwitch, phoneSwitch, mapSwitch, accuracySwitch;
    private Spinner lanSpinner;

    private boolean bPrefer;
    private int lanIndex;
    private boolean bApp, bPhone, bMap;
    private boolean bAccuracy;
    private String languagePreference;

    public boolean isPrefer() {
        return bPrefer;
    }

    public boolean isMap() {
        return bMap;
    }

    public int getLanIndex() {
        return lanIndex;
    }

    public String getLanguagePreference() {
        return languagePreference;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The language query is sent before the widgets exist and is answered asynchronously, so
        // languagePreference may still be null when it is first read or saved.
        getSupportLanguages();
        initUI();
        return myFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        readData();
        // readData must run first so the widgets show stored values. setChecked and setSelection
        // fire the listeners, which write the same values back into the fields.
        initSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setSwitchEvent(boolean bChecked) {
        if (bChecked) {
            saveData();
        }
    }

    private void readData() {
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : readData()");
        SharedPreferences setting = getActivity().getSharedPreferences(PREF_SETTING_TAB, Context.MODE_PRIVATE);
        if (setting != null) {
            bPrefer = setting.getBoolean(PREF_IS_PREFER, false);
            // Defaults when nothing is stored: prefer off, language index 0, app, phone and map
            // on, accuracy off. languagePreference is never read back from storage, so only the
            // broadcast sets it.
            lanIndex = setting.getInt(PREF_LAN_INDEX, 0);
            bApp = setting.getBoolean(PREF_IS_APP, true);
            bPhone = setting.getBoolean(PREF_IS_PHONE, true);
            bMap = setting.getBoolean(PREF_IS_MAP, true);
            bAccuracy = setting.getBoolean(PREF_IS_ACCURACY, false);
        }
    }

    public void saveData() {
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : saveData()");
        SharedPreferences setting = getActivity().getSharedPreferences(PREF_SETTING_TAB, Context.MODE_PRIVATE);
        if (setting != null) {
            SharedPreferences.Editor editor = setting.edit();
            editor.putBoolean(PREF_IS_PREFER, bPrefer);
            editor.putInt(PREF_LAN_INDEX, lanIndex);
            editor.putBoolean(PREF_IS_APP, bApp);
            editor.putBoolean(PREF_IS_PHONE, bPhone);
            editor.putBoolean(PREF_IS_MAP, bMap);
            editor.putBoolean(PREF_IS_ACCURACY, bAccuracy);
            // Saves whatever the recognizer last reported, which may be null if no answer has come
            // yet.
            editor.putString(PREF_LANGUAGE_STR, languagePreference);
            editor.apply();
        }
    }

    private void initUI() {
        preferSwitch = (Switch)myFragmentView.findViewById(R.id.prefer_switch);
        lanSpinner = (Spinner)myFragmentView.findViewById(R.id.lan_spinner);
        appSwitch = (Switch)myFragmentView.findViewById(R.id.app_switch);
        phoneSwitch = (Switch)myFragmentView.findViewById(R.id.phone_switch);
        mapSwitch = (Switch)myFragmentView.findViewById(R.id.map_switch);
        accuracySwitch = (Switch)myFragmentView.findViewById(R.id.increase_switch);

        initPreferSwitchListener();
        initLanSpinnerListener();
        initAppSwitchListener();
        initPhoneSwitchListener();
        initMapSwitchListener();
        initAccuracySwitchListener();

        // Without the pro version, layout1, layout5 and two splitters are hidden, but their fields
        // are still read, set and saved like the others.
        if (!DefaultSetting.IS_PRO_VERSION) {

            RelativeLayout layout1 = (RelativeLayout)myFragmentView.findViewById(R.id.layout1);
            RelativeLayout layout5 = (RelativeLayout)myFragmentView.findViewById(R.id.layout5);
            View split1 = myFragmentView.findViewById(R.id.splitter1);
            View split4 = myFragmentView.findViewById(R.id.splitter4);

            layout1.setVisibility(View.GONE);
            layout5.setVisibility(View.GONE);
            split1.setVisibility(View.GONE);
            split4.setVisibility(View.GONE);
        }
    }

    private void initSettings() {
        preferSwitch.setChecked(bPrefer);
        lanSpinner.setSelection(lanIndex);
        appSwitch.setChecked(bApp);
        phoneSwitch.setChecked(bPhone);
        mapSwitch.setChecked(bMap);
        accuracySwitch.setChecked(bAccuracy);
    }

    private void initPreferSwitchListener() {
        preferSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bPrefer = isChecked;
                // The language options are visible only while the prefer switch is on.
                LinearLayout prefLayout = (LinearLayout)myFragmentView.findViewById(R.id.pref_lan_layout);
                if (isChecked) {
                    prefLayout.setVisibility(View.VISIBLE);
                } else {
                    prefLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initLanSpinnerListener() {
        lanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the spinner position is stored, so the saved index stays meaningful only
                // while the spinner's entries keep the same order.
                lanIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void initAppSwitchListener() {
        appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bApp = isChecked;
            }
        });
    }

    private void initPhoneSwitchListener() {
        phoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bPhone = isChecked;
            }
        });
    }

    private void initMapSwitchListener() {
        mapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bMap = isChecked;
            }
        });
    }

    private void initAccuracySwitchListener() {
        accuracySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bAccuracy = isChecked;
            }
        });
    }

    private void getSupportLanguages() {
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // The LanguageDetailsChecker instance is the final receiver of the ordered broadcast, so
        // it runs after every other receiver and sees the result extras they leave; the initial
        // result code is RESULT_OK.
        getActivity().sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsChecker(), null, Activity.RESULT_OK, null, null);
    }

    /**
     * Non-static inner receiver that writes straight into the fragment's languagePreference field.
     */
    public class LanguageDetailsChecker extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultExtras(true) returns an empty bundle when no receiver set extras, and the
            // key check then leaves languagePreference unchanged.
            Bundle results = getResultExtras(true);
            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE))
                languagePreference =
                        results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
        }
    }
}
