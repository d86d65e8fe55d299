/*
 * Exercises the Phone Caller and Map Navigator tabs end to end. A fake contacts provider is
 * registered under the contacts authority, and a Geocoder shadow resolves exactly one place name.
 * Each test seeds the tab's preferences with JSON rows, opens MainActivity through start(), clicks
 * row buttons, feeds speech through speak() and answers dialogs through answer(); the stored JSON
 * is then checked, for contacts by reading it back with Gson. The tall-screen qualifier keeps all
 * six rows laid out, which name() and row() need because they walk the list's child views rather
 * than its adapter. lookUp() polls, sleeping and idling, because the answer to Add is not in place
 * after a single idle.
 */
package god.hsuan.speechlauncher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import god.hsuan.speechlauncher.R;

/**
 * The Phone Caller and Map Navigator tabs, reached through the drawer, rows recorded and
 * tested by speech, dialogs answered; contacts come from a ContactsContract provider and addresses
 * from the Geocoder shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = ContactAndAddressTabsTest.FakeGeocoder.class)
public class ContactAndAddressTabsTest {

    /** The device's geocoder: knows one place. */
    @Implements(Geocoder.class)
    public static class FakeGeocoder {
        /**
         * Stands in for Geocoder.getFromLocationName; the result limit is ignored.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Any other name, including an empty one, gives an empty list, which the tab reports
            // as not found.
            if (!name.equals("Taipei 101")) {
                return Collections.emptyList();
            }
            // The address line and feature name are the two values that reappear in the
            // confirmation message the map test expects.
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "7 Xinyi Road");
            address.setFeatureName("Tower");
            address.setLatitude(25.03);
            address.setLongitude(121.56);
            return Collections.singletonList(address);
        }
    }

    /** The device's contacts: one row per phone number, sorted by name. */
    public static class Contacts extends ContentProvider {
        /**
         * Only the phone-number URI is answered, and selection, arguments and sort order are
         * ignored; the rows are already in name order.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                return null;
            }
            // Columns come from the caller's projection, and each row supplies three values in
            // order: id, name and number. The sixth row, for example, is id 6 with number "096".
            // MatrixCursor.addRow rejects a row whose length differs from the column count, so the
            // projection must have exactly three columns in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            String[] names = {"Alice", "Bob", "Carol", "Dave", "Eve", "Frank"};
            for (int i = 0; i < names.length; i++) {
                cursor.addRow(new Object[] {i + 1, names[i], "09" + (i + 1)});
            }
            return cursor;
        }

        /**
         * Returning true lets the provider be created.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Both fields are replaced on every start(), so they always refer to the latest activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Registered before each test so every MainActivity built in it can query contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Contacts listed, phrases recorded, tested, cleared and limited; kept for the service. */
    @Test
    public void phoneCallerRecordsContactPhrases() {
        // Bob to Eve already have phrases, as the service reads them.
        List<String> json = new ArrayList<>();
        // The contacts with ids 2 to 5 get numbers "092" to "095" and phrases "call 2" to "call
        // 5", so four phrases are taken before the test begins.
        for (int i = 2; i <= 5; i++) {
            json.add(String.format("{\"contactId\":%d,\"phoneNumber\":\"09%d\",\"speechData\":\"call %d\"}", i, i, i));
        }
        prefs("pref_phone").edit().putString("pref_list_data", json.toString()).commit();
        // Tab 2 is Phone Caller.
        start(new Intent(), 2);
        ListView list = (ListView) main.findViewById(R.id.list_contact);
        assertEquals(6, list.getChildCount());
        // Name and number are joined by two spaces. The four recorded contacts fill positions 0 to
        // 3, and the unrecorded first and sixth contacts follow in name order, so the first
        // contact sits at 4.
        assertEquals("Alice  091", name(list, 4));

        click(list, "Alice", R.id.record_btn);
        speak("call 2", 0.9f);
        // "call 2" already belongs to contact 2.
        assertEquals("This phrase is already in use.", answer(AlertDialog.BUTTON_NEUTRAL));

        click(list, "Frank", R.id.record_btn);
        speak("call frank", 0.9f);
        assertTrue(answer(AlertDialog.BUTTON_NEUTRAL).contains("call frank"));
        assertEquals("Phrase saved", ShadowToast.getTextOfLatestToast());
        // With a phrase, the sixth contact joins the recorded rows and takes position 4, ahead of
        // the one contact still without a phrase.
        assertEquals("Frank  096", name(list, 4));
        // 0 is View.VISIBLE: a recorded row shows its test button.
        assertEquals(0, row(list, "Frank").findViewById(R.id.test_btn).getVisibility());

        click(list, "Frank", R.id.test_btn);
        speak("call frank", 0.9f);
        assertEquals("The phrase matches.", answer(AlertDialog.BUTTON_NEUTRAL));

        click(list, "Alice", R.id.record_btn);
        // Five phrases are now stored, so a sixth is refused with the pro-version message.
        assertEquals(main.getString(R.string.phone_need_pro_version), answer(AlertDialog.BUTTON_NEUTRAL));
        // Clearing one phrase frees a slot, so the next record press starts a recognizer, which
        // then times out.
        click(list, "Bob", R.id.disable_btn);
        click(list, "Alice", R.id.record_btn);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        idle();
        assertEquals("No speech heard. Please try again.", answer(AlertDialog.BUTTON_NEUTRAL));

        controller.pause().stop().destroy();
        List<PhoneCallerFragment.ContactItem> kept = new Gson().fromJson(prefs("pref_phone").getString("pref_list_data", ""),
                new TypeToken<ArrayList<PhoneCallerFragment.ContactItem>>() {}.getType());
        // Contact 2's phrase was cleared and the timed-out attempt saved nothing, leaving contacts
        // 3 to 5 plus the sixth contact, which is stored last with its number "096".
        assertEquals(4, kept.size());
        assertEquals("call frank", kept.get(3).getSpeechData());
        assertEquals("096", kept.get(3).getPhoneNumber());
    }

    /** A search shows only the matching contacts under its title; a phrase goes to its row's contact. */
    @Test
    public void searchListsMatchingContacts() {
        start(new Intent(), 2);
        // The search item is available on Phone Caller.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_search));

        // The search intent opens Phone Caller by itself, so -1 skips the drawer.
        start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ve"), -1);
        assertEquals("Results for \"ve\"", main.getSupportActionBar().getTitle().toString());
        assertTrue(main.findViewById(R.id.phone_caller_frag).isShown());
        ListView list = (ListView) main.findViewById(R.id.list_contact);
        // "ve" matches two of the six names.
        assertEquals(2, list.getChildCount());
        click(list, "Eve", R.id.record_btn);
        speak("call eve", 0.9f);
        answer(AlertDialog.BUTTON_NEUTRAL);
        // Recording moves the contact to position 0 of the filtered list.
        assertEquals("Eve  095", name(list, 0));
        assertEquals(0, row(list, "Eve").findViewById(R.id.test_btn).getVisibility());
    }

    /** Addresses looked up and confirmed, phrases recorded and limited, Clear; kept in "pref_map". */
    @Test
    public void mapNavigatorAddsAddresses() throws Exception {
        List<String> json = new ArrayList<>();
        // Five places with names "Place 1" to "Place 5". The first four get phrases "go 1" to "go
        // 4" and the fifth an empty phrase, which the tab treats as unrecorded: the limit is
        // reached only after one more phrase is saved.
        for (int i = 1; i <= 5; i++) {
            json.add(String.format("{\"inputName\":\"Place %d\",\"addressName\":\"%d Road\",\"speechData\":\"%s\"}",
                    i, i, i < 5 ? "go " + i : ""));
        }
        prefs("pref_map").edit().putString("pref_list_data", json.toString()).commit();
        start(new Intent(), 3);
        ListView list = (ListView) main.findViewById(R.id.list_address);

        assertEquals("Please enter an address.", lookUp(""));
        assertEquals("The address could not be found.", lookUp("Atlantis"));
        assertEquals("Address: 7 Xinyi Road\nFeature: Tower\nIs this address correct?", lookUp("Taipei 101"));
        // Confirming adds the place as a sixth row, at position 5 after the unrecorded fifth
        // place.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Taipei 101", name(list, 5));

        click(list, "Taipei", R.id.record_btn);
        speak("go 1", 0.9f);
        assertEquals("This phrase is already in use.", answer(AlertDialog.BUTTON_NEUTRAL));
        click(list, "Taipei", R.id.record_btn);
        speak("to the tower", 0.9f);
        answer(AlertDialog.BUTTON_NEUTRAL);
        // Once recorded, the new place moves to position 4, ahead of the fifth place.
        assertEquals("Taipei 101", name(list, 4));
        click(list, "Taipei", R.id.test_btn);
        speak("to the river", 0.9f);
        assertEquals("The phrase does not match.", answer(AlertDialog.BUTTON_NEUTRAL));
        click(list, "Place 5", R.id.record_btn);
        // Four seeded phrases plus the new one make five, so the fifth place is refused.
        assertEquals(main.getString(R.string.map_need_pro_version), answer(AlertDialog.BUTTON_NEUTRAL));

        controller.pause().stop().destroy();
        // A new activity must rebuild all six rows from "pref_map", with the new place still
        // recorded.
        start(new Intent(), 3);
        list = (ListView) main.findViewById(R.id.list_address);
        assertEquals(6, list.getChildCount());
        assertEquals(0, row(list, "Taipei").findViewById(R.id.test_btn).getVisibility());

        // Clear empties the list, and the limit counts only what is left.
        main.findViewById(R.id.clearBtn).performClick();
        // Idled so the clear has run before the list is counted.
        idle();
        assertEquals(0, list.getChildCount());
        lookUp("Taipei 101");
        answer(AlertDialog.BUTTON_NEUTRAL);
        click(list, "Taipei", R.id.record_btn);
        speak("mumble", 0.1f);
        // Reaching the unclear-speech message proves a recognizer started, so the limit no longer
        // counts the cleared rows.
        assertEquals("The speech was unclear. Please try again.", answer(AlertDialog.BUTTON_NEUTRAL));

        // Leaving before the lookup answers: the answer is dropped.
        ((EditText) main.findViewById(R.id.address_edit)).setText("Atlantis");
        main.findViewById(R.id.addBtn).performClick();
        // The activity is destroyed while the lookup for "Atlantis" is still pending.
        controller.pause().stop().destroy();
        idle();
        // Sleeps in 10 ms steps, at most 100 times, while the main looper has nothing queued, so a
        // late lookup answer can be posted; the final idle then runs it against the destroyed
        // activity, and the test passes if nothing throws.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        idle();
    }

    /**
     * The intent is pointed at MainActivity so extras such as the search query reach it; a
     * negative tab leaves the drawer untouched.
     */
    private void start(Intent intent, int tab) {
        controller = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        main = controller.get();
        idle();
        if (tab >= 0) {
            Host.pickTab(main, tab);
        }
    }

    /**
     * Runs only the tasks already due on the main looper, without moving the clock forward as
     * Host.idle does.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The position is a child index, not an adapter position; it matches only because every row is
     * laid out.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.app_name)).getText().toString();
    }

    /**
     * Matches by prefix, so "Taipei" finds "Taipei 101" and a contact name finds its "name
     * number" text; the first match wins, and AssertionError is thrown when none matches.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name(list, i).startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Idles after the click so the dialog or recognizer it creates exists before the next step.
     */
    private static void click(ListView list, String name, int button) {
        row(list, name).findViewById(button).performClick();
        idle();
    }

    /** The recognizer hears the words with the given confidence. */
    private static void speak(String words, float confidence) {
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Unlike Host.speak, fails when the latest recognizer was already destroyed, meaning
        // nothing is listening.
        assertFalse("not listening", recognizer.isDestroyed());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {confidence});
        recognizer.triggerOnResults(results);
        idle();
    }

    /** Presses a button of the showing dialog and returns the message it showed. */
    private static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Unlike Host.answer, insists the dialog is still showing, so a stale dialog is not
        // answered twice.
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        idle();
        return message;
    }

    /** Types the address, presses Add and waits for the lookup: returns the toast or dialog text. */
    private String lookUp(String address) throws InterruptedException {
        ((EditText) main.findViewById(R.id.address_edit)).setText(address);
        // Both snapshots are taken before Add, so any new toast or dialog counts as the answer.
        int toasts = ShadowToast.shownToastCount();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        main.findViewById(R.id.addBtn).performClick();
        // At most 500 steps of 10 ms, about five seconds, each followed by an idle to run what the
        // lookup posted.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts
                && ShadowAlertDialog.getLatestAlertDialog() == dialog; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("no answer to Add", ShadowToast.shownToastCount() > toasts
                || ShadowAlertDialog.getLatestAlertDialog() != dialog);
        // When both a toast and a dialog appeared, the toast text is returned.
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast()
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
