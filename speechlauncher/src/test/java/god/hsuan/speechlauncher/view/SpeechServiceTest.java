/*
 * Tests MainActivity's service switch and the LaunchAppService it starts, under Robolectric.
 * Location providers are set through the shadow LocationManager. The phrases the tabs would store
 * are written straight into their SharedPreferences as Gson JSON. Because Robolectric only records
 * started services, switchOn builds the service from the captured start intent. hear passes a
 * one-phrase result with one confidence score to the newest shadow recognizer and then drains the
 * main looper, so the service's reaction can be asserted at once. IS_PAD is static: setUp saves it
 * and tearDown restores it.
 */
package god.hsuan.speechlauncher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import god.hsuan.speechlauncher.R;
import god.hsuan.speechlauncherLib.contants.DefaultSetting;

/**
 * The service switch in MainActivity, and LaunchAppService started by it, hearing phrases.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {

    private Application app;
    /**
     * The IS_PAD value from before the test, restored in tearDown.
     */
    private boolean wasPad;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wasPad = DefaultSetting.IS_PAD;
    }

    @After
    public void tearDown() {
        DefaultSetting.IS_PAD = wasPad;
    }

    /** Location dialog first, then the switch starts and stops the service and greys the tabs. */
    @Test
    public void switchAsksForLocationThenStartsAndStopsTheService() {
        // Both providers are turned off, so the first click shows the location dialog instead of
        // starting the service.
        setLocation(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Switch serviceSwitch = (Switch) main.findViewById(R.id.speech_service_switch);
        View shell = main.findViewById(R.id.disable_shell);

        serviceSwitch.performClick();
        AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.gps_network_not_enabled), shadowOf(location).getMessage().toString());
        // Declining leaves the switch off.
        location.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(serviceSwitch.isChecked());
        serviceSwitch.performClick();
        // Accepting opens the system location settings, but the switch still stays off and no
        // service is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(serviceSwitch.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(View.GONE, shell.getVisibility());

        // With location on, the click starts the service with START_FOREGROUND, shows the shell
        // that greys the tabs, and shows the speech hint dialog.
        setLocation(true);
        serviceSwitch.performClick();
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LaunchAppService.class.getName(), start.getComponent().getClassName());
        assertEquals(LaunchAppService.Constants.START_FOREGROUND, start.getAction());
        assertEquals(View.VISIBLE, shell.getVisibility());
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        assertEquals(main.getString(R.string.enable_speech_hint), shadowOf(hint).getMessage().toString());

        // Switching off sends STOP_FOREGROUND as another started-service intent, which is why it
        // is read with getNextStartedService.
        serviceSwitch.performClick();
        idle();
        assertEquals(LaunchAppService.Constants.STOP_FOREGROUND, shadowOf(app).getNextStartedService().getAction());
        assertEquals(View.GONE, shell.getVisibility());
    }

    /** "Don't show again" outlives a restart; the stop broadcast and a running service set the switch. */
    @Test
    public void hintOptOutIsKeptAndSwitchFollowsTheService() {
        setLocation(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Switch serviceSwitch = (Switch) main.findViewById(R.id.speech_service_switch);
        serviceSwitch.performClick();
        idle();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) hint.findViewById(R.id.show_again_check)).performClick();
        hint.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(hint.isShowing());
        // Clears the earlier START intent, so the next read shows only what the stop broadcast
        // caused.
        shadowOf(app).clearStartedServices();

        // The DEFAULT category is added for the receiver's filter; the broadcast turns the switch
        // off, sends STOP_FOREGROUND and hides the shell.
        app.sendBroadcast(new Intent(MainActivity.CustomEventReceiver.ACTION_STOP_SERVICE).addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertFalse(serviceSwitch.isChecked());
        assertEquals(LaunchAppService.Constants.STOP_FOREGROUND, shadowOf(app).getNextStartedService().getAction());
        assertEquals(View.GONE, main.findViewById(R.id.disable_shell).getVisibility());

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((Switch) restarted.findViewById(R.id.speech_service_switch)).performClick();
        idle();
        assertEquals(LaunchAppService.Constants.START_FOREGROUND, shadowOf(app).getNextStartedService().getAction());
        // After the opt-out, starting again shows no new hint; the newest dialog is the one
        // already dismissed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The shadow ActivityManager now reports LaunchAppService as running, so the next activity
        // should start with the switch on.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LaunchAppService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(((Switch) again.findViewById(R.id.speech_service_switch)).isChecked());
        assertEquals(View.VISIBLE, again.findViewById(R.id.disable_shell).getVisibility());
        // The switch is set from the running service alone; no start intent is sent.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Phrases stored by the tabs, heard by the service the switch starts; Stop ends it. */
    @Test
    public void heardPhrasesLaunchCallAndNavigateUntilStop() {
        // Not a pad, so the call phrase below places a call.
        DefaultSetting.IS_PAD = false;
        setLocation(true);
        seedPhrases();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Switch serviceSwitch = (Switch) main.findViewById(R.id.speech_service_switch);
        LaunchAppService service = switchOn(serviceSwitch);
        assertEquals(LaunchAppService.Constants.FOREGROUND_SERVICE_ID, shadowOf(service).getLastForegroundNotificationId());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Both the system and music streams are muted while the service listens.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(LaunchAppService.Constants.FOREGROUND_SERVICE_ID);
        // The notification is ongoing and its first action is Stop, used at the end of the test.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Stop", notification.actions[0].title.toString());

        // Matching ignores case: "OPEN Notes" finds the stored "open notes" and launches its
        // package.
        hear("OPEN Notes", 0.9f);
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A score of 0.1 still places the call, so a low confidence does not stop this phrase.
        hear("call mom", 0.1f);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0912345678", call.getDataString());
        Locale locale = Locale.getDefault();
        // Under a German default locale the expected address still has dot decimals and six places
        // (25.033 becomes "25.033000"), so the URI does not follow the default locale's number
        // format.
        Locale.setDefault(Locale.GERMANY);
        hear("Go Home", 0.8f);
        Locale.setDefault(locale);
        Intent nav = shadowOf(app).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?daddr=25.033000,121.565000", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        // An unmatched phrase starts nothing, and listening continues on a new recognizer.
        SpeechRecognizer before = hear("play music", 0.9f);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotSame(before, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A network error also leads to a new recognizer that has been given an intent.
        shadowOf(before).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idle();
        assertNotSame(before, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
        // A result without scores, then a second start: each replaced recognizer is released.
        before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // An empty bundle has neither phrases nor scores; the recognizer that got it is destroyed.
        shadowOf(before).triggerOnResults(new Bundle());
        idle();
        assertTrue(shadowOf(before).isDestroyed());
        before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A second START_FOREGROUND (start id 2) while running destroys the recognizer that was
        // listening.
        service.onStartCommand(new Intent(LaunchAppService.Constants.START_FOREGROUND), 0, 2);
        idle();
        assertTrue(shadowOf(before).isDestroyed());

        // The notification's Stop action, delivered as the system would.
        assertTrue(shadowOf(notification.actions[0].actionIntent).isServiceIntent());
        // The Stop action's saved intent is handed straight to onStartCommand, as the system would
        // deliver the pending service intent.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(stop, 0, 2);
        idle();
        // Stopping unmutes both streams, removes the notification, stops the service itself and
        // turns the activity's switch off.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertNull(shadowOf(nm).getNotification(LaunchAppService.Constants.FOREGROUND_SERVICE_ID));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(serviceSwitch.isChecked());
    }

    /** A switched-off map tab skips the location check and its phrases; on a pad no call is placed. */
    @Test
    public void serviceKeepsToTheTabSwitchesAndThePad() {
        // With a pad and location off, only the map tab switch can decide whether the location
        // dialog appears.
        DefaultSetting.IS_PAD = true;
        setLocation(false);
        seedPhrases();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Clicking the map switch turns the map tab off, since it starts on.
        main.findViewById(R.id.map_switch).performClick();
        switchOn((Switch) main.findViewById(R.id.speech_service_switch));
        // The hint appears instead of the location dialog, so the location check is skipped when
        // the map tab is off.
        assertEquals(main.getString(R.string.enable_speech_hint),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // "go home" belongs to the switched-off map tab, and "call mom" is not placed on a pad, so
        // neither starts an activity.
        hear("go home", 0.9f);
        hear("call mom", 0.9f);
        assertNull(shadowOf(app).getNextStartedActivity());
        hear("open notes", 0.9f);
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    /** The tabs' stored form: an installed app, a contact in the phone book, a geocoded address. */
    private void seedPhrases() {
        // The app to launch is registered as a MAIN/LAUNCHER activity, so the package manager can
        // find a launch intent for it.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(notes, launcher);
        // One phone row whose contact id, name and number match the stored ContactItem below.
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList("contact_id", "display_name", "data1"));
        contacts.setResults(new Object[][] {{7L, "Mom", "0912345678"}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts);

        Gson gson = new Gson();
        PhoneCallerFragment.ContactItem mom = new PhoneCallerFragment.ContactItem();
        mom.setContactId(7L);
        mom.setContactName("Mom");
        mom.setPhoneNumber("0912345678");
        mom.setSpeechData("call mom");
        // AddressItem is an inner class, so it needs an outer MapNavigatorFragment instance.
        MapNavigatorFragment.AddressItem home = new MapNavigatorFragment().new AddressItem();
        home.setInputName("home");
        home.setAddressName("Taipei 101");
        home.setLatitude(25.033);
        home.setLongitude(121.565);
        home.setSpeechData("go home");
        // The app launcher keeps two JSON lists matched by index: phrase i opens package i. commit
        // is synchronous, so the values are stored before the activity is built.
        app.getSharedPreferences(AppLauncherFragment.PREF_APP_LAUNCHER, Context.MODE_PRIVATE).edit()
                .putString(AppLauncherFragment.PREF_DATA, gson.toJson(Collections.singletonList("open notes")))
                .putString(AppLauncherFragment.PREF_PACKAGE_NAME, gson.toJson(Collections.singletonList("com.example.notes")))
                .commit();
        app.getSharedPreferences(PhoneCallerFragment.PREF_PHONE_TAB, Context.MODE_PRIVATE).edit()
                .putString(PhoneCallerFragment.PREF_LIST_CONTACT, gson.toJson(Collections.singletonList(mom))).commit();
        app.getSharedPreferences(MapNavigatorFragment.PREF_MAP_TAB, Context.MODE_PRIVATE).edit()
                .putString(MapNavigatorFragment.PREF_LIST_ADDRESS, gson.toJson(Collections.singletonList(home))).commit();
    }

    /** Clicks the switch and runs the service it starts, as the system would. */
    private LaunchAppService switchOn(Switch serviceSwitch) {
        serviceSwitch.performClick();
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        // Creates the service and delivers the start intent with flags 0 and start id 1.
        ServiceController<LaunchAppService> controller =
                Robolectric.buildService(LaunchAppService.class, start).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    /** Hands the listening recognizer a result; returns that recognizer. */
    private SpeechRecognizer hear(String phrase, float confidence) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Checks that the recognizer was actually started for speech, so a result is only
        // delivered to one that is listening.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(recognizer).getLastRecognizerIntent().getAction());
        Bundle results = new Bundle();
        // Phrases and scores are parallel arrays; index 0 holds this phrase and its confidence.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(phrase)));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {confidence});
        shadowOf(recognizer).triggerOnResults(results);
        idle();
        return recognizer;
    }

    /**
     * Both GPS and network are set together, so the app sees location as fully on or fully off.
     */
    private void setLocation(boolean enabled) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including posted callbacks and
        // broadcast delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
