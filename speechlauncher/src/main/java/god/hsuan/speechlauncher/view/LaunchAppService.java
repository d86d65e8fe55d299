/*
 * Runs a speech-to-action loop in the background, reading its feature switches and spoken-phrase
 * lists from shared preferences when started. startListening posts a message through mMessenger to
 * IncomingHandler, which mutes the system and music streams, creates a recognizer and starts it.
 * The listener's onResults and onError each destroy that recognizer and post a new start, so
 * listening never ends on its own. The top result is compared against app phrases, then contact
 * phrases, then address phrases. doStartService has to run first, because initSettings sets mThis,
 * the listener and mAudioManager, which the handler dereferences.
 */
package god.hsuan.speechlauncher.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import god.hsuan.speechlauncher.R;
import god.hsuan.speechlauncherLib.contants.DefaultSetting;
import god.hsuan.speechlauncherLib.system.DebugMessage;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Foreground service that keeps speech recognition running in a loop. Every result or error
 * destroys the recognizer and creates a new one, and a recognised phrase launches an app, places a
 * call or starts navigation.
 */
public class LaunchAppService extends Service {

    /**
     * Assigned in initSettings and used by the handler as the Context for the recognizer and as
     * the source of the package name, so it is null until a start command has been processed.
     */
    private LaunchAppService mThis;
    private static final String TAG = "debug_launchapp_service";

    /**
     * Filled by doStartService; these three flags decide which of the three lists getExactlyResult
     * searches.
     */
    private boolean bApp;
    private boolean bPhone;
    private boolean bMap;
    private boolean bPrefer;
    private boolean bAccuracy;
    /**
     * Used only when bPrefer is set: index 0 forces "en-US", and any other index sends
     * languagePreference as the recognition language.
     */
    private int lanIndex;
    private String languagePreference;

    /**
     * Message codes understood by IncomingHandler.handleMessage; a message with any other code is
     * ignored by its switch.
     */
    private static final int MSG_RECOGNIZER_START_LISTENING = 1;
    private static final int MSG_RECOGNIZER_CANCEL = 2;
    public static final float CONFIDENCE_THRESHOLD = 0.2f;

    private AudioManager mAudioManager;
    /**
     * Set by the handler after it mutes both streams, so repeated restarts do not call
     * setStreamMute again; the cancel message clears it without unmuting.
     */
    public boolean mIsStreamMute;

    private RecognitionListener mRecognitionListener;
    private SpeechRecognizer mSpeechRecognizer;

    /**
     * Parallel to listPackageName: the phrase at index i launches the package at index i. Both
     * start empty and are replaced wholesale by the Gson results.
     */
    private ArrayList<String> listSpeechData = new ArrayList<>();
    private ArrayList<String> listPackageName = new ArrayList<>();
    private ArrayList<PhoneCallerFragment.ContactItem> listContact = new ArrayList<>();
    private ArrayList<MapNavigatorFragment.AddressItem> listAddress = new ArrayList<>();

    /**
     * The handler is built with the no-argument constructor while the service is being
     * instantiated, so it uses that thread's Looper; the Messenger wraps this local handler, so
     * send delivers into this process.
     */
    private final IncomingHandler mHandler = new IncomingHandler(this);
    private final Messenger mMessenger = new Messenger(mHandler);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers control the service through startService actions
        // handled in onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, which the system passes when it recreates a sticky service, counts as a
        // start. Any action other than START_FOREGROUND stops the service.
        if (intent == null || intent.getAction().equals(Constants.START_FOREGROUND)){
            doStartService();
            createNotification();
        }
        else {
            doStopService();
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart arrives with the null intent handled above.
        return START_STICKY;
    }

    /**
     * Posts the ongoing notification with NotificationManager.notify under FOREGROUND_SERVICE_ID,
     * the same id that doStopService cancels, and runs the service in the foreground with it. Its
     * stop button sends STOP_FOREGROUND back to this service.
     */
    private void createNotification() {

        // NEW_TASK together with CLEAR_TASK makes a tap on the notification open MainActivity as
        // the only activity in a fresh task.
        final Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        final Intent stopIntent = new Intent(this, LaunchAppService.class);
        stopIntent.setAction(Constants.STOP_FOREGROUND);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with request code 0 and replaces its
        // extras rather than creating a second one.
        final PendingIntent pStopIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon);
        final Notification notification = new NotificationCompat.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentText(getString(R.string.speech_running))
                .setSmallIcon(R.mipmap.app_icon)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .addAction(R.mipmap.stop, getString(R.string.stop), pStopIntent)
                .build();

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Constants.FOREGROUND_SERVICE_ID, notification);
        startForeground(Constants.FOREGROUND_SERVICE_ID, notification);
    }

    private void doStartService() {

        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : readData()");

        Gson gson = new Gson();
        // Missing keys fall back to: preference off, language index 0, app, phone, map and
        // accuracy all on, and language "en-US".
        SharedPreferences funSetting = getSharedPreferences("pref_setting_tab", Context.MODE_PRIVATE);
        if (funSetting != null) {
            bPrefer = funSetting.getBoolean("pref_prefer", false);
            lanIndex = funSetting.getInt("pref_lan_idx", 0);
            bApp = funSetting.getBoolean("pref_app", true);
            bPhone = funSetting.getBoolean("pref_phone", true);
            bMap = funSetting.getBoolean("pref_map", true);
            bAccuracy = funSetting.getBoolean("pref_accuracy", true);
            languagePreference = funSetting.getString("pref_lan_str", "en-US");
        }

        SharedPreferences appLaunchSetting = getSharedPreferences("pref_app_launcher", Context.MODE_PRIVATE);
        if (appLaunchSetting != null) {
            String jsonData = appLaunchSetting.getString("pref_data", "");
            String jsonPkgName = appLaunchSetting.getString("pref_package_name", "");
            // An empty string means nothing was saved, so the existing empty list is kept;
            // otherwise the parsed JSON array replaces it.
            if (!jsonData.isEmpty()) {
                Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                listSpeechData = gson.fromJson(jsonData, listType);
            }
            if (!jsonPkgName.isEmpty()) {
                Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                listPackageName = gson.fromJson(jsonPkgName, listType);
            }
        }

        // Contacts and addresses are both stored under the key "pref_list_data", but in separate
        // preference files, "pref_phone" and "pref_map".
        SharedPreferences phoneSetting = getSharedPreferences("pref_phone", Context.MODE_PRIVATE);
        if (phoneSetting != null) {
            String jsonData = phoneSetting.getString("pref_list_data", "");
            if (!jsonData.isEmpty()) {
                Type listType = new TypeToken<ArrayList<PhoneCallerFragment.ContactItem>>(){}.getType();
                listContact = gson.fromJson(jsonData, listType);
            }
        }

        SharedPreferences mapSetting = getSharedPreferences("pref_map", Context.MODE_PRIVATE);
        if (mapSetting != null) {
            String jsonData = mapSetting.getString("pref_list_data", "");
            if (!jsonData.isEmpty()) {
                Type listType = new TypeToken<ArrayList<MapNavigatorFragment.AddressItem>>(){}.getType();
                listAddress = gson.fromJson(jsonData, listType);
            }
        }
        // Runs after all four lists are loaded, so the first recognition result can already be
        // matched against them.
        initSettings();
    }

    private void doStopService() {

        // mAudioManager is null if a stop arrives before any start; otherwise both streams muted
        // by the handler are restored.
        if (mAudioManager != null) {
            mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        // Announces the stop with an implicit broadcast in the default category, for any receiver
        // registered for this action.
        final Intent intent = new Intent();
        intent.setAction("hsuan.action.stop_service");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.FOREGROUND_SERVICE_ID);
        // Removes the foreground state and its notification, then stopSelf ends the service, which
        // leads to onDestroy and release of the recognizer.
        stopForeground(true);
        stopSelf();
    }

    /**
     * The action strings must match exactly between the code that starts this service and the
     * comparison in onStartCommand; the id ties the notification posted in createNotification to
     * its cancellation in doStopService.
     */
    public static class Constants {
        public static final String STOP_FOREGROUND = "stop foreground";
        public static final String START_FOREGROUND = "start foreground";
        public static final int FOREGROUND_SERVICE_ID = 101;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a queued start, then releases the recognizer so its connection to the recognition
        // service does not outlive the service.
        mHandler.removeCallbacksAndMessages(null);
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
    }

    private void initRecognitionListener() {
        mRecognitionListener = new RecognitionListener() {
            public void onReadyForSpeech(Bundle params) {
                Log.d(TAG, "onReadyForSpeech()");
            }
            public void onBeginningOfSpeech() {
                Log.d(TAG, "onBeginningOfSpeech()");
            }
            public void onRmsChanged(float rmsdB) {
            }
            public void onBufferReceived(byte[] buffer) {
                Log.d(TAG, "onBufferReceived()");
            }
            public void onEndOfSpeech() {
                Log.d(TAG, "onEndOfSpeech()");
            }
            // The error code is turned into text only for the log. Every error, including no match
            // and speech timeout, ends in restartListening, so the loop keeps going.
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
                    default:
                        break;
                }
                Log.d(TAG, "onError(), errorCode = " + errorCode + ", msg: " + errorMsg);
                restartListening();
            }

            public void onResults(Bundle results) {
                Log.d(TAG, "onResults()");
                // Results arrive ordered by likelihood and only index 0 is acted on; the logging
                // loop reads one confidence score per result.
                ArrayList<String> listResult = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                float[] confidenceScore = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);

                // Without results or scores, listening is requested again; the handler destroys the
                // current recognizer before it creates the next one.
                if (listResult == null || confidenceScore == null || confidenceScore.length == 0) {
                    startListening();
                } else {
                    for (int i = 0; i < listResult.size(); i++) {
                        Log.d(TAG, "result = " + listResult.get(i));
                        Log.d(TAG, "confidence = " + confidenceScore[i]);
                    }
                    // Both branches end in the same matching, so the score changes only which
                    // method name is logged before the match.
                    if (confidenceScore[0] >= mThis.CONFIDENCE_THRESHOLD) {
                        getExactlyResult(listResult.get(0));
                    } else {
                        getObfuscatedResult(listResult.get(0));
                    }
                    // Restarting after the match means a launched app or call does not end
                    // listening.
                    restartListening();
                }
            }

            public void onPartialResults(Bundle partialResults) {
                Log.d(TAG, "onPartialResults()");
            }

            public void onEvent(int eventType, Bundle params) {
                Log.d(TAG, "onEvent()");
            }
        };
    }

    public void initSettings() {

        // mThis and the listener have to be set before startListening, because the queued message
        // reads both of them when it is handled.
        mThis = this;
        initRecognitionListener();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        startListening();
    }

    /**
     * Releases the current recognizer before queuing a new start; the handler would also destroy
     * one that is still held.
     */
    private void restartListening() {

        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
        startListening();
    }

    /**
     * The start is queued on the handler rather than run directly, so the recognizer is created
     * later on the handler's thread, after the current listener callback has returned.
     */
    private void startListening() {

        // notify the handler to start listening
        final Message message = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);
        try {
            mMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a cancel, which stops and destroys the recognizer held at that time.
     */
    private void cancelListening() {

        // notify the handler to cancel the recognizer
        final Message message = Message.obtain(null, MSG_RECOGNIZER_CANCEL);
        try {
            mMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches apps, then contacts, then addresses, ignoring case, and the first hit returns. For
     * example, "camera" saved both as an app phrase and as a contact phrase launches the app. No
     * hit does nothing.
     */
    private void getExactlyResult(String result) {

        Log.d(TAG, "getExactlyResult()");

        if (bApp) { // app
            for (int i = 0; i < listSpeechData.size(); ++i) {
                String data = listSpeechData.get(i);
                if (data.equalsIgnoreCase(result)) {
                    launchAppFromSpeech(i);
                    return;
                }
            }
        }

        // Contacts are skipped entirely when DefaultSetting.IS_PAD is true, even if bPhone is on.
        if (bPhone && !DefaultSetting.IS_PAD) { // phone
            for (int i = 0; i < listContact.size(); ++i) {
                PhoneCallerFragment.ContactItem item = listContact.get(i);
                String data = item.getSpeechData();

                if (data.equalsIgnoreCase(result)) {
                    phoneCallFromSpeech(i);
                    return;
                }
            }
        }

        if (bMap) { // map
            for (int i = 0; i < listAddress.size(); ++i) {
                MapNavigatorFragment.AddressItem item = listAddress.get(i);
                String data = item.getSpeechData();

                if (data.equalsIgnoreCase(result)) {
                    navigationFromSpeech(i);
                    return;
                }
            }
        }
    }

    /**
     * Delegates unchanged, so low-confidence results use the same exact, case-insensitive
     * comparison.
     */
    private void getObfuscatedResult(String result) {

        Log.d(TAG, "getObfuscatedResult()");
        getExactlyResult(result);
    }

    private void launchAppFromSpeech(int index) {

        // The index check covers a package list shorter than the phrase list. The app is launched
        // only if the package has a launcher activity; otherwise nothing happens.
        if (index < listPackageName.size()) {

            String pkgName = listPackageName.get(index);
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            final List pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);

            for (Object object : pkgAppsList) {
                ResolveInfo info = (ResolveInfo) object;
                if (info.activityInfo.packageName.equals(pkgName)) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
                    startActivity(launchIntent);
                    return;
                }
            }
        }
    }

    private void phoneCallFromSpeech(int index) {

        PhoneCallerFragment.ContactItem item = listContact.get(index);
        final Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ACTION_CALL places the call directly rather than opening the dialer; the URI is "tel:"
        // followed by the stored number.
        callIntent.setData(Uri.parse("tel:" + item.getPhoneNumber()));
        startActivity(callIntent);
    }

    private void navigationFromSpeech(int index) {

        MapNavigatorFragment.AddressItem item = listAddress.get(index);
        double latitude = item.getLatitude();
        double longitude = item.getLongitude();
        // %f in Locale.US gives six decimals with a dot whatever the device's locale, e.g. 25.033
        // and 121.565 become "daddr=25.033000,121.565000".
        String address = String.format(Locale.US, "daddr=%f,%f", latitude, longitude);

        // setPackage restricts the view intent to the named maps package instead of letting the
        // system choose a handler.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?" + address));
        intent.setPackage("com.google.android.apps.maps");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private static class IncomingHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep the service object reachable.
         */
        private WeakReference<LaunchAppService> mTarget;

        IncomingHandler(LaunchAppService target) {
            mTarget = new WeakReference<LaunchAppService>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final LaunchAppService target = mTarget.get();

            switch (msg.what) {
                case MSG_RECOGNIZER_START_LISTENING:
                    // Muting, which suppresses the recognizer's start beep, is applied only on
                    // Jelly Bean and later; older versions leave the streams unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // turn off beep sound
                        if (!target.mIsStreamMute) {
                            target.mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                            target.mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                            target.mIsStreamMute = true;
                        }
                    }

                    // A recognizer still held, as after a result without scores or a second start,
                    // is destroyed first, so the service holds one at a time.
                    if (target.mSpeechRecognizer != null) {
                        target.mSpeechRecognizer.destroy();
                    }
                    // Binds to the named recognition component instead of the device's default
                    // recognizer.
                    target.mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer
                            (target.mThis, ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
                    target.mSpeechRecognizer.setRecognitionListener(target.mRecognitionListener);

                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                    /* start [language preference] */
                    if (target.bPrefer) {
                        // When bPrefer is off, no language extra is added and the recognizer uses
                        // its own default.
                        if (target.lanIndex == 0) {
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                        } else {
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, target.languagePreference);
                        }
                    }
                    /* end [language preference] */

                    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, target.mThis.getPackageName());
                    target.mSpeechRecognizer.startListening(intent);

                    Log.d(TAG, "message start listening");
                    break;

                // Clears the mute flag so the next start mutes again; the streams themselves stay
                // muted until doStopService.
                case MSG_RECOGNIZER_CANCEL:
                    if (target.mIsStreamMute) {
                        target.mIsStreamMute = false;
                    }
                    target.mSpeechRecognizer.cancel();
                    if (target.mSpeechRecognizer != null) {
                        target.mSpeechRecognizer.destroy();
                        target.mSpeechRecognizer = null;
                    }
                    Log.d(TAG, "message canceled recognizer");
                    break;
            }
        }
    }
}
