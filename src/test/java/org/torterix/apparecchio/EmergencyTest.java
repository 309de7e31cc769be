/*
 * Drives the emergency screen of MainActivity under Robolectric, reaching it through Host, and
 * checks dialling, contact picking, draft persistence, voice recording and the outbox sends. The
 * helpers here fake the outside world: a contacts provider that answers any query with one row, a
 * recorder output file filled with a few bytes, and the SmsManager for subscription 1, whose
 * shadow keeps the last messages sent. A send passes through the confirm dialog; the test then
 * finds the new record in EmergencyOutbox and the unique WorkManager work named "emergency:" plus
 * its id. Each test begins with open(), because Host.start resets WorkManager, startup and
 * listening state before it builds a fresh activity.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.CheckBox;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {
    /**
     * Data URI handed back as the picker's result; the provider registered in pick answers every
     * query the same way, so only the contacts authority matters here.
     */
    private static final Uri PICKED = Uri.parse("content://com.android.contacts/data/phones/7");

    /**
     * A fresh activity from Host.start, then the tab labelled "Emergenza" is clicked so the
     * emergency views are shown; Host's finders only see shown views.
     */
    private static MainActivity open() {
        var activity = Host.start();
        Host.click(activity, "Emergenza");
        return activity;
    }

    /**
     * Clicks a button of the most recent AlertDialog, then idles the main looper so the click's
     * handlers run; calls are chained when one confirmation opens another, as dialling 112 does.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

    /**
     * The contacts app answers the picker with one phone row.
     */
    private static void pick(Activity activity, String name, String number) {
        // Registering under the contacts authority routes the activity's query of the picked URI
        // here; the row holds name then number, so those values land in the first two projected
        // columns whatever they are called.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public MatrixCursor query(Uri uri, String[] projection, String selection,
                                                String[] arguments, String order) {
                var row = new MatrixCursor(projection);
                row.addRow(new Object[] {name, number});
                return row;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection,
                                        String[] arguments) { return 0; }
        });
        Host.click(activity, "Destinatario · Apri rubrica");
        // Opening the picker must start an activity for result on the phone content URI; the
        // result is then delivered with RESULT_OK and PICKED, as the contacts app would deliver
        // it.
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                picker.intent.getData());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(PICKED));
    }

    /**
     * Looks only at the latest permission request, so callers check right after the action that
     * asks; with no request at all it gives false.
     */
    private static boolean requested(Activity activity, String permission) {
        var last = shadowOf(activity).getLastRequestedPermission();
        return last != null && Arrays.asList(last.requestedPermissions).contains(permission);
    }

    private static EmergencyPanel panel(Activity activity) {
        // Reads MainActivity's private field emergency by reflection, so renaming that field
        // breaks recorded().
        return ReflectionHelpers.getField(activity, "emergency");
    }

    /**
     * The recorder writes some audio where it was told to, as a phone's would.
     */
    private static void recorded(Activity activity) throws Exception {
        // The recorder shadow remembers the path the panel gave it; a few bytes starting with the
        // AMR header go there, so stopping finds audio instead of an empty file.
        MediaRecorder recorder = ReflectionHelpers.getField(panel(activity), "recorder");
        try (var output = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
            output.write(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        }
    }

    private static List<String> ids() {
        try {
            // A read failure fails the test at once, rather than looking like an empty outbox.
            return EmergencyOutbox.list(Host.application()).stream()
                    .map(record -> record.optString("id")).toList();
        } catch (Exception unreadable) {
            throw new AssertionError(unreadable);
        }
    }

    /**
     * Saves and starts sending the draft; gives the new record's id.
     */
    private static String send(Activity activity) {
        // The new id is the first one absent from the snapshot taken before the click; the wait
        // after the positive button allows up to Host.until's 15 seconds for the list to grow.
        var before = ids();
        Host.click(activity, "Salva e avvia invio");
        press(AlertDialog.BUTTON_POSITIVE);
        Host.until(() -> ids().size() > before.size());
        return ids().stream().filter(id -> !before.contains(id)).findFirst().orElseThrow();
    }

    private static String state(String id, String channel) {
        try {
            return EmergencyOutbox.read(Host.application(), id).getString(channel);
        } catch (Exception unreadable) {
            // An unreadable or missing record gives an empty string, so Host.until keeps polling
            // instead of throwing.
            return "";
        }
    }

    private static WorkInfo work(String id) {
        try {
            // The work name must match the "emergency:" prefix used when the record's work is
            // enqueued; only the first WorkInfo is read.
            return WorkManager.getInstance(Host.application())
                    .getWorkInfosForUniqueWork("emergency:" + id).get().get(0);
        } catch (Exception unavailable) {
            throw new AssertionError(unavailable);
        }
    }

    private static SmsManager radio() {
        // Subscription 1 is the id the tests set as the default SMS subscription; the shadow of
        // this manager keeps what was sent through it.
        return Host.application().getSystemService(SmsManager.class).createForSubscriptionId(1);
    }

    @Test
    public void dials112OnlyAfterTwoConfirmations() {
        // A negative answer at the first or at the second dialog must start nothing; after two
        // positive confirmations it is the second dialog's neutral button that starts ACTION_DIAL
        // on tel:112.
        var activity = open();
        Host.click(activity, "112 · Apri telefono");
        press(AlertDialog.BUTTON_NEGATIVE);
        Host.click(activity, "112 · Apri telefono");
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.click(activity, "112 · Apri telefono");
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_NEUTRAL);
        var dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getData().toString());
    }

    @Test
    public void picksTheRecipientFromContacts() {
        var activity = open();
        // The shown number keeps only the digits, so "(333) 123-4567" becomes 3331234567; a
        // contact whose number is only "12" is refused with a message, and the earlier recipient
        // stays chosen.
        pick(activity, "Mario Rossi", "(333) 123-4567");
        Host.find(activity, "Mario Rossi · 3331234567");
        pick(activity, "Centralino", "12");
        Host.find(activity, "Il contatto selezionato non ha un numero utilizzabile.");
        Host.find(activity, "Mario Rossi · 3331234567");
    }

    @Test
    public void theDraftTextSurvivesTheScreenBeingRecreated() {
        var activity = open();
        Host.field(activity, "Messaggio di emergenza").setText("Sono caduto in casa");
        // Recreating the activity, as a configuration change would, must bring back the typed
        // message once the tab is opened again.
        var again = Host.screen.recreate().get();
        Host.click(again, "Emergenza");
        assertEquals("Sono caduto in casa",
                Host.field(again, "Messaggio di emergenza").getText().toString());
    }

    @Test
    public void recordsAVoiceMessageAndRemovesIt() throws Exception {
        var activity = open();
        // The first press only asks for RECORD_AUDIO; Host.listen grants it and starts listening,
        // during which recording is refused.
        Host.click(activity, "Registra vocale · 15 secondi");
        assertTrue(requested(activity, Manifest.permission.RECORD_AUDIO));
        Host.listen(activity);
        Host.click(activity, "Registra vocale · 15 secondi");
        Host.find(activity, "Ferma Ascolta prima di registrare il vocale di emergenza.");
        Host.stop(activity);

        Host.click(activity, "Registra vocale · 15 secondi");
        Host.find(activity, "Registrazione in corso.");
        Host.click(activity, "Ferma e salva il vocale");
        // Stopping before recorded() has written anything must report a failed or too short
        // recording.
        Host.find(activity, "Registrazione troppo breve o non riuscita.");

        Host.click(activity, "Registra vocale · 15 secondi");
        recorded(activity);
        // Advancing the looper by 15 s makes recording stop on its own; since audio was written
        // first, the draft is saved and the button returns to its start label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.find(activity, "Bozza vocale salvata sul telefono.");
        Host.find(activity, "Registra vocale · 15 secondi");
        Host.click(activity, "Rimuovi il vocale dalla bozza");
        Host.find(activity, "Vocale tolto dalla bozza.");
    }

    @Test
    public void sendsTheTextAndTheVoiceMessageUntilTheRadioAcceptsThem() throws Exception {
        // Both permissions are granted up front, so the text goes as an SMS and the voice draft as
        // an MMS on subscription 1.
        shadowOf(Host.application()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.RECORD_AUDIO);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        var activity = open();
        pick(activity, "Mario Rossi", "3331234567");
        Host.field(activity, "Messaggio di emergenza").setText("Aiuto");
        Host.click(activity, "Registra vocale · 15 secondi");
        recorded(activity);
        Host.click(activity, "Ferma e salva il vocale");
        var id = send(activity);
        // Once the MMS has been handed to the radio, the text message is read back as well.
        Host.until(() -> shadowOf(radio()).getLastSentMultimediaMessageParams() != null);
        var text = shadowOf(radio()).getLastSentTextMessageParams();
        assertEquals("3331234567", text.getDestinationAddress());
        assertEquals("Aiuto", text.getText());
        var mms = shadowOf(radio()).getLastSentMultimediaMessageParams();
        // The MMS content URI must hold a PDU written by the app; only its first byte is checked.
        try (var pdu = activity.getContentResolver().openInputStream(mms.getContentUri())) {
            assertEquals(0x8c, pdu.read());
        }
        // Until the sent intents report back, the sms channel stays SENDING.
        assertEquals(EmergencyOutbox.SENDING, state(id, "sms"));

        // A success marks sms SENT, while a generic failure puts mms back to QUEUED for another
        // attempt.
        text.getSentIntent().send(activity, Activity.RESULT_OK, null);
        mms.getSentIntent().send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        Host.until(() -> EmergencyOutbox.SENT.equals(state(id, "sms"))
                && EmergencyOutbox.QUEUED.equals(state(id, "mms")));
    }

    @Test
    public void retriesWithoutSmsPermissionAndSendsLongTextsWithThePositionInParts()
            throws Exception {
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        var activity = open();
        pick(activity, "Mario Rossi", "3331234567");
        // The first shown checkbox on the screen is the position option.
        var position = Host.shown(activity.getWindow().getDecorView(), CheckBox.class).get(0);
        position.setChecked(true);
        assertTrue(requested(activity, Manifest.permission.ACCESS_COARSE_LOCATION));
        // A denied result delivered straight to the activity must untick the option.
        activity.onRequestPermissionsResult(0x33e, new String[0],
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(position.isChecked());
        shadowOf(Host.application()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The network provider's last known fix, 45.07 and 7.69, is what the sent text must end
        // with as a map link.
        var fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.07);
        fix.setLongitude(7.69);
        var locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        position.setChecked(true);
        // Thirty copies of the seven-character "Aiuto, " make 210 characters, above the 160 of one
        // plain SMS, so the text has to go as a multipart message.
        Host.field(activity, "Messaggio di emergenza").setText("Aiuto, ".repeat(30));

        var id = send(activity);
        // Without SEND_SMS the send asks for it, and the work's first attempt ends in a retry,
        // leaving it ENQUEUED with one run attempt.
        Host.until(() -> requested(activity, Manifest.permission.SEND_SMS));
        Host.until(() -> work(id).getRunAttemptCount() == 1
                && work(id).getState() == WorkInfo.State.ENQUEUED);
        shadowOf(Host.application()).grantPermissions(Manifest.permission.SEND_SMS);
        activity.onRequestPermissionsResult(0x33c, new String[0],
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting the permission afterwards only shows the queued message; sending waits for the
        // work's next attempt.
        Host.find(activity, "Messaggio in coda. Il telefono tenta l’invio.");
        // WorkManager times its 20 s backoff by the real clock, and its delay by the looper's.
        Thread.sleep(20_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Host.until(() -> shadowOf(radio()).getLastSentMultipartTextMessageParams() != null);
        var parts = shadowOf(radio()).getLastSentMultipartTextMessageParams();
        assertTrue(parts.getParts().size() > 1);
        // Joined, the parts end with the map link built from the fix, so the position follows the
        // message text.
        assertTrue(String.join("", parts.getParts()).endsWith("https://maps.google.com/?q=45.07,7.69"));
        // Every part's sent intent must report OK before the sms channel turns SENT.
        for (var sent : parts.getSentIntents()) sent.send(activity, Activity.RESULT_OK, null);
        Host.until(() -> EmergencyOutbox.SENT.equals(state(id, "sms")));
    }

    @Test
    public void listsTheSendsStopsOneAndReschedulesTheUnfinished() throws Exception {
        // No SEND_SMS is granted in this test, so both records stay waiting for the network.
        var activity = open();
        pick(activity, "Mario Rossi", "3331234567");
        Host.field(activity, "Messaggio di emergenza").setText("Aiuto");
        var stopped = send(activity);
        var waiting = send(activity);
        Host.click(activity, "Stato degli invii");
        Host.until(() -> "Invii di emergenza".contentEquals(
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()));
        var list = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        // The list's rows follow the outbox order, so ids().indexOf maps a record to its row.
        assertEquals("Mario Rossi · 3331234567\nSMS · In attesa della rete",
                list.getItems()[ids().indexOf(stopped)].toString());
        list.clickOnItem(ids().indexOf(stopped));
        // Choosing a row opens a confirmation whose positive button cancels that record's work.
        press(AlertDialog.BUTTON_POSITIVE);
        Host.until(() -> Host.shows(activity, "Nuovi tentativi fermati."));
        assertEquals(WorkInfo.State.CANCELLED, work(stopped).getState());

        // Cancelling the work outside the app leaves its record unfinished; recreating the screen
        // must enqueue it again.
        WorkManager.getInstance(activity).cancelUniqueWork("emergency:" + waiting).getResult().get();
        Host.screen.recreate();
        Host.until(() -> work(waiting).getState() == WorkInfo.State.ENQUEUED);
        // The record stopped from the list must stay cancelled, so rescheduling tells a stop by
        // the user apart from lost work.
        assertEquals(WorkInfo.State.CANCELLED, work(stopped).getState());
    }
}
