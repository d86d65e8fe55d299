/*
 * Runs the main screen of a speech launcher: it keeps four tab panels (settings, app launcher,
 * phone caller, map navigator) in one layout and shows the one the navigation drawer picks, starts
 * and stops LaunchAppService from a switch, and runs speech recognition sessions for the tab
 * fragments. A drawer pick replaces the container with a PlaceholderFragment, whose onAttach calls
 * onSectionAttached; that stores the 1-based section in fragStatus, sets the title and shows the
 * matching panel. A tab fragment calls one of the listening callbacks, startListening builds a
 * fresh recognizer and listener, and onResults or onError ends the session and routes the text by
 * fragStatus. The static bAuthSpeechData chooses whether a result is confirmed and stored or
 * compared with stored data. An ACTION_STOP_SERVICE broadcast turns the switch off, which runs the
 * same switch listener a user toggle does.
 */
package god.hsuan.speechlauncher.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import god.hsuan.speechlauncher.R;
import god.hsuan.speechlauncherLib.contants.DefaultSetting;
import god.hsuan.speechlauncherLib.system.DebugMessage;

import java.util.ArrayList;

/**
 * Implements the drawer callback and the tab fragments' interfaces, so those fragments can ask
 * this activity to start a listening session or to show a pro-version message.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks, PhoneCallerFragment.OnContactsInteractionListener,
        AppLauncherFragment.IAppLauncher, PhoneCallerFragment.IPhoneCaller, MapNavigatorFragment.IMapLauncher {

    private final static String TAG = "debug_Main_Activity";

    /**
     * Fragment that shows no tab content itself; it exists only to report its section number when
     * attached, and the panel the user sees is chosen by onSectionAttached.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Stores the 1-based section number in the argument bundle, which survives re-creation of
         * the fragment, so onAttach can read it back after a restore too.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * The framework re-creates fragments through this public no-argument constructor, so it
         * must stay.
         */
        public PlaceholderFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            // The cast requires the hosting activity to be a MainActivity, and getArguments is
            // read without a check, so this fragment must be created through newInstance.
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    private NavigationDrawerFragment mNavDrawerFrag;
    /**
     * Non-null only between startListening and stopListening; every session gets a new instance,
     * and stopListening destroys it.
     */
    private SpeechRecognizer mSpeechRecognizer;
    /**
     * Rebuilt by every startListening, so each session gets a new listener.
     */
    private RecognitionListener mRecognitionListener;
    /**
     * Title that restoreActionBar puts on the action bar; onSectionAttached sets it to the tab
     * name and onCreate sets it to the search title.
     */
    private CharSequence mTitle;

    /**
     * The four tab fragments, looked up by id in initUI; the switch listener, the result routing
     * and the confirmation dialog reach them through these fields.
     */
    private SettingsFragment settingFrag;
    private AppLauncherFragment appLaunchFrag;
    private PhoneCallerFragment phoneCallerFrag;
    private MapNavigatorFragment mapNavigatorFrag;

    /**
     * Root views of those fragments; showing one and hiding the others is how tabs are switched.
     */
    private View settingView;
    private View appLaunchView;
    private View phoneCallerView;
    private View mapNavigatorView;
    /**
     * View shown while the service is enabled or a recording runs, and hidden otherwise.
     */
    private View disableShell;
    private ImageView recordingImg;

    private Switch serviceSwitch;
    /**
     * Cleared at the start of each session and set in onReadyForSpeech; onError uses it to decide
     * whether to retry, and showMessageDialog shows a dialog only while it is true and clears it,
     * so a session shows at most one message dialog.
     */
    private boolean bReadyForListening;

    private static final String PREF_MAIN_ACTIVITY = "main_activity";
    private static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    /**
     * In-memory copy of the stored preference; the hint dialog's checkbox changes it, but it is
     * written back only when that dialog's confirm button is pressed.
     */
    private boolean bDontShowAgain;

    private AlertDialog msgDialog;
    private AlertDialog checkResultDialog;
    private AlertDialog serviceDialog;
    private AlertDialog needProDialog;
    /**
     * Panel currently visible, so onSectionAttached can hide it before showing the next one.
     */
    private View curView;
    /**
     * Section number of the current tab, matching the constants below; it stays 0 until the first
     * section attaches, and 0 matches no case in the result routing.
     */
    private int fragStatus;
    /**
     * Registered in onCreate and unregistered in onDestroy, so its lifetime matches the
     * activity's.
     */
    private CustomEventReceiver mReceiver = new CustomEventReceiver();

    /**
     * Public static flags shared with other classes; bRecording is set by setStartRecordingUI and
     * cleared by setStopRecordingUI.
     */
    public static boolean bRecording;
    /**
     * Set from the running-service check in initUI and updated by the switch listener whenever it
     * starts or stops the service.
     */
    public static boolean bServiceRunning;
    /**
     * Read here and never written in this class: when true, a result is compared with the current
     * item's stored speech data; when false, the result is checked for duplicates and offered for
     * storing.
     */
    public static boolean bAuthSpeechData;
    /**
     * Set when the activity was launched by a search intent; onSearchRequested then refuses
     * another search.
     */
    private boolean isSearchResultView = false;
    /**
     * One-shot flag: set just before the location dialog calls setChecked(false), so the listener
     * call that follows only clears it and neither starts nor stops anything.
     */
    private boolean bJustSetUnchecked;

    private AdView mAdView;

    // fragment
    private static final int SETTING_FRAG = 1;
    /**
     * Tab numbers are 1-based and equal the drawer position plus one, the value
     * PlaceholderFragment passes to onSectionAttached.
     */
    private static final int APP_LAUNCH_FRAG = 2;
    private static final int PHONE_CALLELR_FRAG = 3;
    private static final int MAP_NAVIGATOR_FRAG = 4;

    public MainActivity() {
        bDontShowAgain = false;
        bJustSetUnchecked = false;
    }

    @Override
    public void onContactSelected(Uri contactUri) {

    }

    @Override
    public void onSelectionCleared() {

    }

    /**
     * Sets up the drawer, registers the stop-service receiver, builds the UI and loads the stored
     * preference, then handles a search launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : onCreate()");
        setContentView(R.layout.activity_main);

        // The drawer fragment is declared in activity_main, so it exists once setContentView
        // returns.
        mNavDrawerFrag = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavDrawerFrag.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        IntentFilter filter = new IntentFilter();
        filter.addAction(CustomEventReceiver.ACTION_STOP_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The action string alone selects this receiver; only ACTION_STOP_SERVICE reaches
        // onReceive.
        registerReceiver(mReceiver, filter);

        // initUI must run after setContentView, since it looks up views and fragments declared in
        // that layout.
        initUI();
        readSetting();

        final String action = getIntent().getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            final String searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
            // The search query goes to the phone caller fragment, which is declared in the layout,
            // so it can be found before any tab is picked.
            PhoneCallerFragment mContactsListFragment = (PhoneCallerFragment)getSupportFragmentManager()
                    .findFragmentById(R.id.phone_caller_frag);

            // Blocks a nested search from the results screen; see onSearchRequested.
            isSearchResultView = true;
            mContactsListFragment.setSearchQuery(searchQuery);
            String title = getString(
                    R.string.contacts_list_search_results_title, searchQuery);
            setTitle(title);
            // The drawer's pick attaches now, so the tab's name does not replace this title.
            getSupportFragmentManager().executePendingTransactions();
            // Storing the title here means restoreActionBar shows the search title instead of the
            // tab name.
            mTitle = title;

        }
    }

    /**
     * From the search results screen this returns false and starts no new search; otherwise the
     * platform search runs as usual.
     */
    @Override
    public boolean onSearchRequested() {
        return !isSearchResultView && super.onSearchRequested();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : onResume()");
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Dismisses the four dialogs this activity may be showing before it leaves the foreground;
     * each is created again the next time it is needed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : onPause()");

        dismissEnableServiceHintDialog();
        dismissMessageDialog();
        dismissCheckResultDialog();
        dismissNeedProVersionMessage();

        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : onStop()");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugMessage.getInstance().debug(TAG, this.getClass().getName() + " : onDestroy()");

        // Matches the registerReceiver call in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(mReceiver);
        // A session still listening ends with the activity, so no callback reaches it after this.
        stopListening();
        // Clears the static bRecording, which other classes can read after this activity is gone.
        setStopRecordingUI();

        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Turns the 0-based drawer position into the 1-based section number; for example, position 2
     * gives 3, the phone caller tab. Replacing the container attaches a new PlaceholderFragment,
     * whose onAttach then calls onSectionAttached.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Does nothing while mNavDrawerFrag is still null. Otherwise it records the section, takes the
     * tab name at index number-1 and shows that panel; a number outside 1 to 4 hides the current
     * panel and shows none.
     */
    public void onSectionAttached(int number) {
        if (mNavDrawerFrag != null) {
            fragStatus = number;
            mTitle = mNavDrawerFrag.getTabName(number-1);

            if (curView != null)
                curView.setVisibility(View.GONE);

            switch (number) {
                case SETTING_FRAG:
                    settingView.setVisibility(View.VISIBLE);
                    curView = settingView;
                    break;
                case APP_LAUNCH_FRAG:
                    appLaunchView.setVisibility(View.VISIBLE);
                    curView = appLaunchView;
                    break;
                case PHONE_CALLELR_FRAG:
                    phoneCallerView.setVisibility(View.VISIBLE);
                    curView = phoneCallerView;
                    break;
                case MAP_NAVIGATOR_FRAG:
                    mapNavigatorView.setVisibility(View.VISIBLE);
                    curView = mapNavigatorView;
                    break;
                default:
            }
        }
    }

    /**
     * Restores the action bar after the menu is inflated: standard navigation, the stored title,
     * and a search item that is visible only on the phone caller tab.
     */
    public void restoreActionBar(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);

        // The search is only availble for phoneCaller tab
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        // The inflated menu may lack the search item, so visibility is set only when it is found.
        if (searchItem != null) {
            if (fragStatus == PHONE_CALLELR_FRAG) {
                searchItem.setVisible(true);
            } else
                searchItem.setVisible(false);
        }
    }

    /**
     * While the drawer is open the drawer controls the action bar, so the menu is inflated and the
     * title restored only when it is closed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean bRet = false;
        if (!mNavDrawerFrag.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar(menu);
            bRet = true;
        } else
            bRet = super.onCreateOptionsMenu(menu);

        return bRet;
    }

    /**
     * Only the help item is handled here; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;

        if (item.getItemId() == R.id.action_help) {
            goToHelpPage();
            bRet = true;
        } else
            bRet = super.onOptionsItemSelected(item);

        return bRet;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initUI() {
        // get view
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The same ids name each fragment and its root view, so findViewById below returns the
        // panel that belongs to each fragment.
        settingFrag = (SettingsFragment)fragmentManager.findFragmentById(R.id.settings_frag);
        appLaunchFrag = (AppLauncherFragment)fragmentManager.findFragmentById(R.id.app_launcher_frag);
        phoneCallerFrag = (PhoneCallerFragment)fragmentManager.findFragmentById(R.id.phone_caller_frag);
        mapNavigatorFrag = (MapNavigatorFragment)fragmentManager.findFragmentById(R.id.map_navigator_frag);
        settingView = findViewById(R.id.settings_frag);
        appLaunchView = findViewById(R.id.app_launcher_frag);
        phoneCallerView = findViewById(R.id.phone_caller_frag);
        mapNavigatorView = findViewById(R.id.map_navigator_frag);
        disableShell = findViewById(R.id.disable_shell);
        recordingImg = (ImageView)findViewById(R.id.recording_image);

        // set layout
        settingView.setVisibility(View.GONE);
        // Every panel starts hidden; one becomes visible only when onSectionAttached runs for a
        // section.
        appLaunchView.setVisibility(View.GONE);
        phoneCallerView.setVisibility(View.GONE);
        mapNavigatorView.setVisibility(View.GONE);

        initActionBar();
        // service switch option
        serviceSwitch = (Switch)findViewById(R.id.speech_service_switch);

        // check the switch status
        bServiceRunning = isServiceRunning();
        // The switch is set to match the real service state before its listener is attached, so
        // this restore neither starts nor stops the service.
        serviceSwitch.setChecked(bServiceRunning);
        if (serviceSwitch.isChecked()) {
            setServiceEnableUI();
        } else {
            setServiceDisableUI();
        }

        initServiceSwitchListener();

        // Ads are loaded only when DefaultSetting.IS_PRO_VERSION is false; otherwise mAdView stays
        // null and the lifecycle methods skip it.
        if (!DefaultSetting.IS_PRO_VERSION) {
            initAdmob();
        }
    }

    /**
     * Loads a banner into the layout's AdView; the emulator is registered as a test device for the
     * request.
     */
    private void initAdmob() {
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Scans the running services reported by ActivityManager and returns true on the first one
     * whose class name equals the LaunchAppService class name; it returns false when there is no
     * match.
     */
    private boolean isServiceRunning() {
        boolean bRet = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("god.hsuan.speechlauncher.view.LaunchAppService".equals(service.service.getClassName())) {
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    /**
     * Shows the shell while the service is on; setServiceDisableUI hides it again.
     */
    public void setServiceEnableUI() {
        disableShell.setVisibility(View.VISIBLE);
    }

    public void setServiceDisableUI() {
        disableShell.setVisibility(View.GONE);
    }

    /**
     * Marks a recording in progress in the static flag and shows both the shell and the recording
     * image; setStopRecordingUI reverses all three.
     */
    private void setStartRecordingUI() {
        bRecording = true;
        disableShell.setVisibility(View.VISIBLE);
        recordingImg.setVisibility(View.VISIBLE);
    }

    private void setStopRecordingUI() {
        bRecording = false;
        disableShell.setVisibility(View.GONE);
        recordingImg.setVisibility(View.GONE);
    }

    /**
     * Loads the don't-show-again flag from the private preferences file, defaulting to false, so
     * the hint shows on first use.
     */
    private void readSetting() {
        SharedPreferences settings = getSharedPreferences(MainActivity.PREF_MAIN_ACTIVITY, MODE_PRIVATE);
        bDontShowAgain = settings.getBoolean(MainActivity.PREF_DONT_SHOW_AGAIN, false);
    }

    /**
     * apply writes the flag asynchronously, so the confirm click that calls this does not wait on
     * storage.
     */
    private void saveSetting() {
        SharedPreferences settings = getSharedPreferences(MainActivity.PREF_MAIN_ACTIVITY, MODE_PRIVATE);
        settings.edit().putBoolean(MainActivity.PREF_DONT_SHOW_AGAIN, bDontShowAgain).apply();
    }

    /**
     * Listener for the service switch: it checks location before enabling in map mode, tells the
     * four tab fragments of the change, starts or stops the service, and updates the shell.
     */
    private void initServiceSwitchListener() {
        final Activity activity = this;
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // When bJustSetUnchecked is set, the call is one the location dialog caused itself, so
            // it only clears the flag and leaves the service, the fragments and the UI as they
            // were.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {

                if (!bJustSetUnchecked) {
                    // check is Map reg view and gps has not been opened by user!
                    if (bChecked && settingFrag.isMap()) {
                        // Enabling checks location only when the settings fragment reports map
                        // mode.
                        LocationManager lm = (LocationManager) activity
                                .getSystemService(Context.LOCATION_SERVICE);
                        boolean gps_enabled = false;
                        boolean network_enabled = false;

                        // Each provider is queried in its own try, so a failure on one still lets
                        // the other be checked, and a failed query counts as disabled.
                        try {
                            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        try {
                            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // With both providers off the service is not started and the method
                        // returns; the switch stays checked until either dialog button unchecks it
                        // through bJustSetUnchecked.
                        if (!gps_enabled && !network_enabled) {
                            // notify user
                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                            // The dialog cannot be cancelled, so the user must pick a button and
                            // one of the two resets runs.
                            dialog.setTitle(getString(R.string.hint));
                            dialog.setCancelable(false);
                            dialog.setMessage(getString(R.string.gps_network_not_enabled));
                            dialog.setPositiveButton(getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(myIntent);

                                    // The flag must be set before setChecked(false), because that
                                    // call runs this listener right away.
                                    bJustSetUnchecked = true;
                                    serviceSwitch.setChecked(false);
                                }
                            });
                            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    bJustSetUnchecked = true;
                                    serviceSwitch.setChecked(false);
                                }
                            });
                            dialog.show();

                            return;
                        }
                    }
                    final Intent intent = new Intent(activity, LaunchAppService.class);
                    // All four tab fragments get the new state before the service is started or
                    // stopped.
                    settingFrag.setSwitchEvent(bChecked);
                    appLaunchFrag.setSwitchEvent(bChecked);
                    phoneCallerFrag.setSwitchEvent(bChecked);
                    mapNavigatorFrag.setSwitchEvent(bChecked);

                    if (bChecked) {
                        // The action string tells LaunchAppService what to do; stopping also goes
                        // through startService, with the stop action.
                        intent.setAction("start foreground");
                        startService(intent);
                        bServiceRunning = true;
                        if (!bDontShowAgain)
                            showEnableServiceHintDialog(getString(R.string.enable_speech_hint), false);
                        setServiceEnableUI();
                    } else {
                        intent.setAction("stop foreground");
                        startService(intent);
                        bServiceRunning = false;
                        setServiceDisableUI();
                    }
                } else
                    bJustSetUnchecked = false;
            }
        });
    }

    /**
     * Builds a non-cancellable hint with a don't-show-again checkbox; the confirm handler is
     * replaced after show, so the preference is saved only from that button.
     */
    private void showEnableServiceHintDialog(String msg, boolean bCancel) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.warning));
        View setView = View.inflate(this, R.layout.dialog_service_enable_hint, null);
        dialog.setView(setView);

        dialog.setMessage(msg);
        dialog.setCancelable(bCancel);
        // A null listener here only creates the button; its real click handler is attached below.
        dialog.setNeutralButton(getResources().getString(R.string.confirm), null);

        serviceDialog = dialog.create();
        serviceDialog.show();

        // The checkbox changes only the field; nothing is stored until confirm is pressed.
        CheckBox showAgainCheck = (CheckBox)setView.findViewById(R.id.show_again_check);

        showAgainCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                bDontShowAgain = bChecked;
            }
        });

        // getButton returns the button only after the dialog is shown, which is why this runs
        // after show and why the handler dismisses the dialog itself.
        serviceDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissEnableServiceHintDialog();
                saveSetting();
            }
        });
    }

    private void dismissEnableServiceHintDialog() {
        if (serviceDialog != null && serviceDialog.isShowing()) {
            serviceDialog.dismiss();
        }
    }

    /**
     * Changing the switch from code runs the switch listener like a user toggle, so turning it off
     * also stops the service and updates the fragments.
     */
    private void turnSwitch(boolean bEnable) {
        serviceSwitch.setChecked(bEnable);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();

    }

    private void initSettings() {

    }

    private void goToHelpPage() {
        // Only the app launcher tab has help pages; any other tab passes HELP_INDEX_NONE, and the
        // help page closes at once. The index is passed under the "data" key.
        int helpIndex = HelpActivity.HELP_INDEX_NONE;
        // For example, on the app launcher tab the help page gets HELP_INDEX_APP_LAUNCHER.
        Intent intent = null;
        Bundle bundle = null;

        switch (fragStatus) {
            case APP_LAUNCH_FRAG:
                helpIndex = HelpActivity.HELP_INDEX_APP_LAUNCHER;
                break;
            default:
                break;
        }

        intent = new Intent(this, HelpActivity.class);
        bundle = new Bundle();
        bundle.putInt("data", helpIndex);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Hides all four panels and shows only the one for the given section; unlike
     * onSectionAttached, it leaves curView, fragStatus and the title unchanged.
     */
    private void changeFrag(int fragStatus) {
        settingView.setVisibility(View.GONE);
        appLaunchView.setVisibility(View.GONE);
        phoneCallerView.setVisibility(View.GONE);
        mapNavigatorView.setVisibility(View.GONE);

        switch (fragStatus) {
            case SETTING_FRAG:
                settingView.setVisibility(View.VISIBLE);
                break;
            case APP_LAUNCH_FRAG:
                appLaunchView.setVisibility(View.VISIBLE);
                break;
            case PHONE_CALLELR_FRAG:
                phoneCallerView.setVisibility(View.VISIBLE);
                break;
            case MAP_NAVIGATOR_FRAG:
                mapNavigatorView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

    }

    /**
     * Builds a listener that reads and changes activity state, so results and errors act on the
     * current tab and session flags.
     */
    private void initRecognitionListener() {
        mRecognitionListener = new RecognitionListener() {
            // Marks that the recognizer has started listening; onError and showMessageDialog both
            // depend on this.
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                Log.d(TAG, "onReadyForSpeech()");

                bReadyForListening = true;
            }

            @Override
            public void onBeginningOfSpeech() {
                Log.d(TAG, "onBeginningOfSpeech()");
            }

            @Override
            public void onRmsChanged(float rmsdB) {

            }

            @Override
            public void onBufferReceived(byte[] bytes) {
                Log.d(TAG, "onBufferReceived()");
            }

            @Override
            public void onEndOfSpeech() {
                Log.d(TAG, "onEndOfSpeech()");
            }

            // The text labels serve only the log line; a code outside this list logs an empty
            // label and is still handled below.
            @Override
            public void onError(int errorCode) {
                String errorMsg = "";

                switch (errorCode) {
                    case SpeechRecognizer.ERROR_AUDIO:
                        errorMsg = " audio";
                        break;
                    case SpeechRecognizer.ERROR_CLIENT:
                        errorMsg = " client";
                        break;
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        errorMsg = " insufficient permissions";
                        break;
                    case SpeechRecognizer.ERROR_NETWORK:
                        errorMsg = " network";
                        break;
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        errorMsg = " network timeout";
                        break;
                    case SpeechRecognizer.ERROR_NO_MATCH:
                        errorMsg = " no match";
                        break;
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                        errorMsg = " recognizer busy";
                        break;
                    case SpeechRecognizer.ERROR_SERVER:
                        errorMsg = " server";
                        break;
                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        errorMsg = " speech time out";
                        break;
                }

                Log.d(TAG, "onError(), errorCode = " + errorCode + ", msg: " + errorMsg);
                // The recognizer is destroyed before either path, so a retry always starts from a
                // new instance.
                stopListening();

                // An error before onReadyForSpeech means the session never started listening, so a
                // fresh recognizer is created and listening restarts, unless a fresh one fails the
                // same way: a missing permission or no recognition service to connect to (client).
                // Otherwise the error ends the session, with a message only after that point, and
                // the recording UI is cleared.
                if (!bReadyForListening && errorCode != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                        && errorCode != SpeechRecognizer.ERROR_CLIENT) {
                    // startListening clears bReadyForListening again, so a retry that fails before
                    // becoming ready retries once more.
                    startListening();
                } else {

                    // These messages appear only because bReadyForListening is true on this path;
                    // other errors end the session with no dialog.
                    if (errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
                        showMessageDialog(getString(R.string.unable_determine_speech_data), false, true);
                    }

                    if (errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        showMessageDialog(getString(R.string.timeout_for_speech_data), false, true);
                    }

                    setStopRecordingUI();
                }
            }

            // Ends the session first, then, unless the results are missing, checks the top
            // candidate for duplicates and its confidence before handing it on.
            @Override
            public void onResults(Bundle bundle) {
                Log.d(TAG, "onResults()");
                stopListening();
                setStopRecordingUI();
                ArrayList<String> listResult = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                float[] confidences = bundle.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);

                // Missing results or an empty score array end the session quietly, with the
                // recording UI already cleared.
                if (listResult == null || confidences == null || confidences.length == 0)
                    return;

                for (int index=0; index<listResult.size(); index++) {
                    Log.d(TAG, "result = " + listResult.get(index));
                    Log.d(TAG, "confidence = " + confidences[index]);
                }

                // check duplicate
                if (!bAuthSpeechData) {
                    // Only the top candidate is checked, and only for the current tab; on the
                    // settings tab, or before any tab is picked, nothing counts as a duplicate.
                    boolean bDuplicate = false;

                    switch (fragStatus) {
                        case APP_LAUNCH_FRAG:
                            bDuplicate = appLaunchFrag.isDataDuplicate(listResult.get(0));
                            break;
                        case PHONE_CALLELR_FRAG:
                            bDuplicate = phoneCallerFrag.isDataDuplicate(listResult.get(0));
                            break;
                        case MAP_NAVIGATOR_FRAG:
                            bDuplicate = mapNavigatorFrag.isDataDuplicate(listResult.get(0));

                        default:
                            break;
                    }

                    // A duplicate shows a message and stops here, so the confirmation dialog never
                    // opens and nothing is stored.
                    if (bDuplicate) {
                        showMessageDialog(getString(R.string.duplicate_result), false, true);
                        return;
                    }
                }

                // Because the comparison is >=, a top score equal to
                // LaunchAppService.CONFIDENCE_THRESHOLD is accepted; any lower score gets the
                // unclear-result message instead.
                if (confidences[0] >= LaunchAppService.CONFIDENCE_THRESHOLD) {
                    getExactlyResult(listResult.get(0));
                } else {
                    showMessageDialog(getString(R.string.obfuscate_result), false, true);
                }
            }

            @Override
            public void onPartialResults(Bundle bundle) {
                Log.d(TAG, "onPartialResults()");
            }

            @Override
            public void onEvent(int eventType, Bundle bundle) {
                Log.d(TAG, "onEvent()");
            }
        };
    }

    // for App Launcher fragment
    @Override
    public void onAppLauncherStartListening() {
        startListening();
    }

    /**
     * The three pro-version callbacks differ only in the message text they pass.
     */
    @Override
    public void showAppNeedProVersionMessage() {
        showNeedProVersionMessage(getString(R.string.app_need_pro_version), false, true);
    }

    // for Phone Caller fragment
    @Override
    public void onPhoneCallerStartListening() {
        startListening();
    }

    @Override
    public void showPhoneNeedProVersionMessage() {
        showNeedProVersionMessage(getString(R.string.phone_need_pro_version), false, true);
    }

    // for Map Navigator fragment
    @Override
    public void onMapNavStartListening() {
        startListening();
    }

    @Override
    public void showMapNeedProVersionMessage() {
        showNeedProVersionMessage(getString(R.string.map_need_pro_version), false, true);
    }

    /**
     * Unlike showMessageDialog, this is not gated by bReadyForListening, so it shows even outside
     * a session; with bCancel false, only the confirm button closes it.
     */
    private void showNeedProVersionMessage(String msg, boolean bCancel, boolean bHint) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        if (bHint)
            dialog.setTitle(getResources().getString(R.string.hint));
        else
            dialog.setTitle(getResources().getString(R.string.warning));

        dialog.setMessage(msg);
        dialog.setCancelable(bCancel);
        dialog.setNeutralButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });

        needProDialog = dialog.create();
        needProDialog.show();
    }

    private void dismissNeedProVersionMessage() {
        if (needProDialog != null && needProDialog.isShowing()) {
            needProDialog.dismiss();
        }
    }

    /**
     * Order matters: the ready flag and the recording UI are reset first, then a new listener and
     * a new recognizer are built, and the recognizer is bound to a fixed recognition service
     * component rather than the default.
     */
    private void startListening() {
        bReadyForListening = false;
        setStartRecordingUI();
        initRecognitionListener();
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this,
                ComponentName.unflattenFromString
                        ("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
        mSpeechRecognizer.setRecognitionListener(mRecognitionListener);
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        if (settingFrag.isPrefer()) {
            // A language is set only when the settings prefer one; index 0 means en-US, and any
            // other index uses the stored language preference string.
            if (settingFrag.getLanIndex() == 0) {
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
            } else
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                        settingFrag.getLanguagePreference());
        }
        speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getPackageName());
        mSpeechRecognizer.startListening(speechIntent);
    }

    /**
     * Does nothing when no recognizer exists, so the several paths that end a session can each
     * call it.
     */
    private void stopListening() {
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
    }

    /**
     * With bAuthSpeechData false, the result goes to a confirmation dialog that may store it. With
     * it true, the result is compared exactly, with case counting, to the current tab item's
     * stored speech data, and the user is told whether they match.
     */
    private void getExactlyResult(final String result) {
        Log.d(TAG, "getExactlyResult()");
        if (!bAuthSpeechData) {
            showCheckResultDialog(result);
        } else {
            Log.d(TAG, "result = " + result);
            String curItemData = "";
            switch (fragStatus) {
                case APP_LAUNCH_FRAG:
                    curItemData = appLaunchFrag.getCurItemSpeechData();
                    break;
                case PHONE_CALLELR_FRAG:
                    curItemData = phoneCallerFrag.getCurItemSpeechData();
                    break;
                case MAP_NAVIGATOR_FRAG:
                    curItemData = mapNavigatorFrag.getCurItemSpeechData();
                    break;
                default:
                    break;
            }
            Log.d(TAG, "curItem.getSpeechData() = " + curItemData);

            if (result.equals(curItemData)) {
                showMessageDialog(getString(R.string.auth_data_match), false, true);
            }else {
                showMessageDialog(getString(R.string.auth_data_not_match), false, true);
            }
        }
    }

    /**
     * Shows a dialog only while bReadyForListening is true and clears it at once, so a later call
     * in the same session, or one after a session that never became ready, shows nothing.
     */
    private void showMessageDialog(String msg, boolean bCancel, boolean bHint) {
        if (bReadyForListening) {
            bReadyForListening = false;
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            if (bHint)
                dialog.setTitle(getResources().getString(R.string.hint));
            else
                dialog.setTitle(getResources().getString(R.string.warning));

            dialog.setMessage(msg);
            dialog.setCancelable(bCancel);
            dialog.setNeutralButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                }
            });

            msgDialog = dialog.create();
            msgDialog.show();
        }
    }

    private void dismissMessageDialog() {
        if (msgDialog != null && msgDialog.isShowing()) {
            msgDialog.dismiss();
        }
    }

    /**
     * Shows the recognized text with a question asking whether it is correct; OK stores it on the
     * current tab's item, Cancel discards it, and the dialog cannot be dismissed otherwise.
     */
    private void showCheckResultDialog(final String result) {
        StringBuilder msg = new StringBuilder(getString(R.string.result));

        msg.append(": ");
        msg.append(result);
        msg.append("\n");
        msg.append(getString(R.string.is_speech_data_correct));

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.warning));

        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The routing uses fragStatus at click time, so the text goes to whichever tab is
                // current when OK is pressed.
                switch (fragStatus) {
                    case APP_LAUNCH_FRAG:
                        appLaunchFrag.setCurItemSpeechData(result);
                        break;
                    case PHONE_CALLELR_FRAG:
                        phoneCallerFrag.setCurItemSpeechData(result);
                        break;
                    case MAP_NAVIGATOR_FRAG:
                        mapNavigatorFrag.setCurItemSpeechData(result);
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        checkResultDialog = dialog.create();
        checkResultDialog.show();
    }

    private void dismissCheckResultDialog() {
        if (checkResultDialog != null && checkResultDialog.isShowing()) {
            checkResultDialog.dismiss();
        }
    }

    // broadcast
    public class CustomEventReceiver extends BroadcastReceiver {

        /**
         * Action that the onCreate filter registers for; another component sends it to turn the
         * service switch off.
         */
        public static final String ACTION_STOP_SERVICE = "hsuan.action.stop_service";

        /**
         * Turning the switch off here runs the switch listener, which sends the stop action to
         * LaunchAppService and tells the tab fragments.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ACTION_STOP_SERVICE)) {
                turnSwitch(false);
            }
        }
    }

}
