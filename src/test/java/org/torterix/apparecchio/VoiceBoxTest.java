/*
 * Tests the VoiceBox drafts: saving text drafts, recording voice drafts that end by a stop click,
 * a timeout or the end of listening, then playing a draft or sending it to Comunica. Drafts are
 * read back from the list dialog opened by "Apri le bozze locali", newest first, and each action
 * is picked from the dialog that opens next. Saving finishes asynchronously, so the tests wait for
 * the saved message before they go on.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VoiceBoxTest {
    /**
     * Shown after every save; the tests wait for it before they go on.
     */
    private static final String SAVED = "Bozza salvata sul dispositivo.";

    /**
     * Opens the list and waits until its dialog shows; that dialog stays the latest one, so later
     * item clicks go to it.
     */
    private static String[] drafts(Activity activity) {
        Host.click(activity, "Apri le bozze locali");
        Host.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        var items = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getItems();
        return Arrays.stream(items).map(CharSequence::toString).toArray(String[]::new);
    }

    /**
     * 300 ms of real recording keep the draft above the minimum length that an immediate stop
     * fails.
     */
    private static void record(Activity activity) throws InterruptedException {
        Host.click(activity, "Registra bozza vocale");
        Thread.sleep(300);
        Host.click(activity, "Ferma e salva");
        Host.until(() -> Host.shows(activity, SAVED));
    }

    @Test
    public void savesListsAndReadsTextDrafts() {
        var activity = Host.start();
        Host.click(activity, "Salva testo in VoiceBox");
        // Saving with an empty recipient and message is refused.
        Host.find(activity, "Inserisci destinatario e messaggio.");
        Host.field(activity, "Destinatario della bozza").setText("Anna");
        Host.field(activity, "Messaggio").setText("Ci vediamo alle 5");
        Host.click(activity, "Salva testo in VoiceBox");
        Host.until(() -> Host.shows(activity, SAVED));
        Host.field(activity, "Messaggio").setText("Porto il pane");
        Host.click(activity, "Salva testo in VoiceBox");
        Host.until(() -> Host.shows(activity, SAVED));
        // Newest first, each labelled "Per <recipient> · <message>".
        assertArrayEquals(new String[] {"Per Anna · Porto il pane", "Per Anna · Ci vediamo alle 5"},
                drafts(activity));
        // Picking a text draft opens a dialog whose message is the draft's text.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("Ci vediamo alle 5",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void recordsVoiceDraftsUntilStoppedTimedOutOrListeningEnds() throws Exception {
        var activity = Host.start();
        Host.field(activity, "Destinatario della bozza").setText("Bruno");
        Host.click(activity, "Registra bozza vocale");
        // A recipient is set but listening is off, so recording is refused.
        Host.find(activity, "Indica il destinatario e attiva Ascolta.");
        Host.listen(activity);
        Host.click(activity, "Registra bozza vocale");
        Host.click(activity, "Ferma e salva");
        Host.find(activity, "Bozza troppo breve.");
        record(activity);

        Host.click(activity, "Registra bozza vocale");
        Thread.sleep(300);
        // Idling the main looper for 15 s must trigger the timeout and save without a stop click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.until(() -> Host.shows(activity, SAVED));
        Host.click(activity, "Registra bozza vocale");
        Thread.sleep(300);
        // Ending listening during a recording must save it as well.
        Host.stop(activity);
        Host.until(() -> Host.shows(activity, SAVED));
        // Three voice drafts: stopped, timed out and ended with listening; the newest is labelled
        // "Messaggio vocale".
        assertEquals(3, drafts(activity).length);
        assertEquals("Per Bruno · Messaggio vocale", drafts(activity)[0]);
    }

    @Test
    public void playsVoiceDraftsAndQueuesThemToComunica() throws Exception {
        var activity = Host.start();
        Host.field(activity, "Destinatario della bozza").setText("Bruno");
        Host.listen(activity);
        record(activity);
        Host.amplitude = 0;
        drafts(activity);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Host.until(() -> ShadowAlertDialog.getLatestDialog().isShowing());
        // In the second dialog item 0 plays the draft and item 1 sends it to Comunica, going by
        // what each click leads to here.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The recorded 0.1 sine (RMS 0.0707) played as a note at 0.65.
        Host.until(() -> Math.abs(Host.heard() - 0.046) < 0.003);

        drafts(activity);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Host.until(() -> ShadowAlertDialog.getLatestDialog().isShowing());
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        // Sending needs a service connected in Comunica first.
        Host.find(activity, "Collega prima il servizio in Comunica.");

        var bruno = ComunicaTest.open(activity);
        drafts(activity);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Host.until(() -> ShadowAlertDialog.getLatestDialog().isShowing());
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        // Once connected, the other side must receive an event whose kind is "audio".
        bruno.received(event -> event.optString("kind").equals("audio"));
        Host.stop(activity);
    }
}
