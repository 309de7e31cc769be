/*
 * Robolectric tests of the COMUNICA panel against a running relay. Peer acts as a second room
 * member through direct Connect.request calls, while the screen is driven through the Host
 * helpers. open sets up the common starting point: a room created from the screen and joined by a
 * peer using the code cut from the shown invite. Most later steps poll with Host.until, because
 * room traffic arrives asynchronously.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import connect.Relay;

import java.net.URL;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ComunicaTest {
    /**
     * The other member of a room, played by direct calls to the relay.
     */
    record Peer(String key, String invite) {
        /**
         * Relay.start is called before the first request; this path creates a room and keeps the
         * key and invite from the reply.
         */
        static Peer room(String name) throws Exception {
            Relay.start();
            var answer = call("room", new JSONObject().put("name", name), null);
            return new Peer(answer.getString("key"), answer.getString("invite"));
        }

        /**
         * Joins by invite code and keeps the returned key; the invite is stored as given.
         */
        static Peer join(String invite, String name) throws Exception {
            return new Peer(call("join", new JSONObject().put("name", name).put("invite", invite),
                    null).getString("key"), invite);
        }

        static JSONObject call(String action, JSONObject body, String key) throws Exception {
            // Every peer request goes to the configured service root, with 5000 passed as the
            // timeout; key is null for room and join, which are made before the peer has one.
            return Connect.request(new URL(BuildConfig.OCCHIO_SERVICE), action, body, 5000, key);
        }

        JSONObject inbox() throws Exception {
            // after 0 asks for the inbox from the start, so each poll sees every event again.
            return call("inbox", new JSONObject().put("after", 0), key);
        }

        /**
         * Returns the first member whose id differs from the inbox's self id, which in a
         * two-member room is the screen's user.
         */
        String other() throws Exception {
            var inbox = inbox();
            var members = inbox.getJSONArray("members");
            for (var index = 0; index < members.length(); index++)
                if (!members.getJSONObject(index).getString("id").equals(inbox.getString("self")))
                    return members.getJSONObject(index).getString("id");
            throw new AssertionError("Alone in the room");
        }

        void send(String kind, Object value, String to) throws Exception {
            call("send", new JSONObject().put("nonce", UUID.randomUUID().toString())
                    .put("kind", kind).put("value", value).put("to", to), key);
        }

        /**
         * Polls until some event satisfies wanted; a failed request counts as not yet found
         * instead of failing the test. When several events match, the last one in the inbox is
         * kept.
         */
        JSONObject received(Predicate<JSONObject> wanted) {
            var found = new JSONObject[1];
            Host.until(() -> {
                try {
                    var events = inbox().getJSONArray("events");
                    for (var index = 0; index < events.length(); index++)
                        if (wanted.test(events.getJSONObject(index)))
                            found[0] = events.getJSONObject(index);
                } catch (Exception retry) {
                    return false;
                }
                return found[0] != null;
            });
            return found[0];
        }
    }

    private static String invite(Activity activity) {
        // The prefix "Apri la chat nel browser:\n" is 26 characters (the newline counts as one),
        // so substring(26) leaves just the link.
        for (var view : Host.shown(activity.getWindow().getDecorView()))
            if (view.getText().toString().startsWith("Apri la chat nel browser:\n"))
                return view.getText().toString().substring(26);
        throw new AssertionError("No invite shown");
    }

    /**
     * The screen with a room opened as Anna, and Bruno joined to it.
     */
    static Peer open(Activity activity) throws Exception {
        Host.field(activity, "Nome nella stanza").setText("Anna");
        Host.click(activity, "Crea stanza Internet");
        Host.until(() -> Host.shows(activity, "Stanza aperta"));
        // The last 48 characters of the link are the room code, which matches the 48 hex digits
        // the link test expects.
        var bruno = Peer.join(invite(activity).substring(invite(activity).length() - 48), "Bruno");
        // Two entries in the participants spinner show that the join has reached the screen.
        Host.until(() -> participants(activity).getCount() == 2);
        return bruno;
    }

    private static Spinner participants(Activity activity) {
        // Index 3 depends on the order in which spinners appear in the view tree; it picks the
        // participants list after the other spinners.
        return Host.shown(activity.getWindow().getDecorView(), Spinner.class).get(3);
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, which may already be dismissed; callers check isShowing
        // where that matters.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void createsARoomAndSharesItsInvite() {
        var activity = Host.start();
        Host.click(activity, "Crea stanza Internet");
        // An empty name is refused with an error on the field, and the state stays disconnected.
        assertNotNull(Host.field(activity, "Nome nella stanza").getError());
        Host.find(activity, "Comunicazione scollegata");

        Host.field(activity, "Nome nella stanza").setText("Anna");
        Host.click(activity, "Crea stanza Internet");
        Host.until(() -> Host.shows(activity, "Stanza aperta"));
        var link = invite(activity);
        assertTrue(link.matches(
                "https://connect\\.example/AppArecchio-Connect/invito\\?stanza=[a-f0-9]{48}"));
        Host.click(activity, "Condividi link della stanza");
        // Sharing starts a chooser, and the link travels as EXTRA_TEXT of the intent the chooser
        // wraps.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(link, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void joinsFromAnInviteLinkAskingForAName() throws Exception {
        var bruno = Peer.room("Bruno");
        // Launching with a VIEW intent for the invite URL opens a name dialog before joining.
        var activity = Host.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse(BuildConfig.OCCHIO_SERVICE + "invito?stanza=" + bruno.invite())));
        ((EditText) shadowOf(dialog()).getView()).setText("Anna");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> Host.shows(activity, "Stanza aperta"));
        assertTrue(invite(activity).endsWith(bruno.invite()));
        // Succeeds only if the peer now sees another member in the room.
        bruno.other();

        // The recreated screen doesn't join the launch link's room again, and refuses another host.
        Host.screen.recreate().get().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://other.example/AppArecchio-Connect/invito?stanza=" + bruno.invite())));
        // The new intent points at a different host and is refused without a dialog; recreation
        // itself doesn't join again, so the user's name appears exactly once.
        assertFalse(dialog().isShowing());
        var members = bruno.inbox().getJSONArray("members");
        var anna = 0;
        for (var index = 0; index < members.length(); index++)
            if (members.getJSONObject(index).getString("name").equals("Anna")) anna++;
        assertEquals(1, anna);
    }

    @Test
    public void resumesTheSavedRoomSwitchesRoomAndDisconnects() {
        var activity = Host.start();
        Host.field(activity, "Nome nella stanza").setText("Anna");
        Host.click(activity, "Crea stanza Internet");
        Host.until(() -> Host.shows(activity, "Stanza aperta"));
        var first = invite(activity);

        // A recreated screen does not reconnect by itself; "Rientra nella stanza" resumes the
        // saved room with the same invite.
        var again = Host.screen.recreate().get();
        Host.click(again, "Rientra nella stanza");
        Host.until(() -> Host.shows(again, "Stanza aperta"));
        assertEquals(first, invite(again));

        Host.field(again, "Nome nella stanza").setText("Anna");
        Host.click(again, "Nuova stanza Internet");
        // Opening a new room while one is saved asks for confirmation first.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> Host.shows(again, "Stanza aperta") && !invite(again).equals(first));

        // After disconnecting, the saved room can still be re-entered.
        Host.click(again, "Scollega");
        Host.find(again, "Comunicazione scollegata");
        Host.find(again, "Rientra nella stanza");
    }

    @Test
    public void opensTheJircPage() {
        var activity = Host.start();
        Host.click(activity, "Stanze J-IRC");
        var page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The J-IRC page opens in a browser at the service root plus the jirc action.
        assertEquals(BuildConfig.OCCHIO_SERVICE + "index.php?action=jirc",
                page.getData().toString());
    }

    @Test
    public void queuesReceivesAndReadsTextMessages() throws Exception {
        var activity = Host.start();
        var bruno = open(activity);
        var message = Host.field(activity, "Scrivi un messaggio");
        message.setText("ciao a tutti");
        Host.click(activity, "Accoda messaggio");
        var first = bruno.received(event -> event.optString("value").equals("ciao a tutti")
                && event.optString("to").equals("all"));
        // Selecting the second participant sends the next message to that member only, so its "to"
        // is no longer "all".
        participants(activity).setSelection(1);
        message.setText("solo per te");
        Host.click(activity, "Accoda messaggio");
        bruno.received(event -> event.optString("value").equals("solo per te")
                && !event.optString("to").equals("all"));
        message.setText("   ");
        Host.click(activity, "Accoda messaggio");
        // Refused: the field keeps its text (an accepted message clears it).
        assertEquals("   ", message.getText().toString());

        // Only the first message gets a receipt, so the counters read two sent and one delivered.
        Peer.call("receipt", new JSONObject().put("id", first.getLong("id")), bruno.key());
        Host.until(() -> Host.shows(activity, "Inviati 2 · Consegnati 1 · Vocali ascoltati 0"));

        bruno.send("text", "ciao Anna", "all");
        Host.until(() -> Host.shows(activity, "Nuovo messaggio da Bruno"));
        Host.click(activity, "Messaggi ricevuti");
        // Received messages are listed by sender and kind; opening one shows its text.
        assertEquals("Bruno · text", shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("ciao Anna", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void sharesThePositionWithTheChosenParticipant() throws Exception {
        var activity = Host.start();
        var bruno = open(activity);
        participants(activity).setSelection(1);
        Host.click(activity, "Condividi posizione");
        // Without location permission the first tap only shows a hint; after the grant, a tap and
        // a confirmation start sharing.
        Host.find(activity, "Consenti la posizione e tocca di nuovo Condividi posizione.");
        shadowOf(Host.application()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Host.click(activity, "Condividi posizione");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        var location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(45.07);
        location.setLongitude(7.69);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        var manager = shadowOf(activity.getSystemService(LocationManager.class));
        manager.setLocationEnabled(true);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The simulated fix is what gets sent; it goes to the selected participant, not to "all".
        manager.simulateLocation(location);
        var shared = bruno.received(event -> event.optString("kind").equals("position"));
        assertEquals(45.07, shared.getJSONObject("value").getDouble("lat"), 1e-9);
        assertNotEquals("all", shared.getString("to"));
    }

    @Test
    public void audioNotesArrivePlayAndCountAsPlayed() throws Exception {
        var activity = Host.start();
        var bruno = open(activity);
        // Audio notes need a running session; enqueueAudio returns true once 4800 samples are
        // queued.
        Host.listen(activity);
        ConnectPanel connect = ReflectionHelpers.getField(activity, "connect");
        assertTrue(connect.enqueueAudio(new short[4800]));
        var note = bruno.received(event -> event.optString("kind").equals("audio"));
        // A receipt marked played raises the "Vocali ascoltati" counter on the screen.
        Peer.call("receipt", new JSONObject().put("id", note.getLong("id")).put("played", true),
                bruno.key());
        Host.until(() -> Host.shows(activity, "Inviati 1 · Consegnati 1 · Vocali ascoltati 1"));

        Host.amplitude = 0;
        // A 4800-sample tone at 0.61 is sent to the screen; opening it in the received list must
        // make Host.heard exceed 0.2, and the peer's played count must reach 1.
        var loud = Host.tone(4800, 0.61);
        bruno.send("audio", Connect.encode(loud), "all");
        Host.until(() -> Host.shows(activity, "Nuovo messaggio da Bruno"));
        Host.click(activity, "Messaggi ricevuti");
        shadowOf(dialog()).clickOnItem(0);
        Host.until(() -> Host.heard() > 0.2);
        Host.until(() -> {
            try {
                return bruno.inbox().getJSONObject("counts").getInt("played") == 1;
            } catch (Exception retry) {
                return false;
            }
        });
        Host.stop(activity);
    }

    @Test
    public void voiceDialogueIsRequestedAcceptedSpokenAndStopped() throws Exception {
        var activity = Host.start();
        var bruno = open(activity);
        Host.click(activity, "Richiedi dialogo sui dati");
        // The request is refused twice before it goes out: first with no participant chosen, then
        // with no listening session.
        Host.find(activity, "Scegli un partecipante per il dialogo.");
        participants(activity).setSelection(1);
        Host.click(activity, "Richiedi dialogo sui dati");
        Host.find(activity, "Attiva prima Ascolta con le cuffie.");

        Host.listen(activity);
        Host.click(activity, "Richiedi dialogo sui dati");
        Host.until(() -> Host.shows(activity, "In attesa di accettazione vocale"));
        var request = bruno.received(event -> event.optString("kind").equals("voice-request"));
        // The acceptance is addressed back to the sender id taken from the request event.
        bruno.send("voice-accept", true, request.getString("from"));
        Host.until(() -> Host.shows(activity, "Dialogo accettato. Puoi parlare."));

        var talk = Host.find(activity, "Tieni premuto per parlare");
        // Holding the talk button transmits; the captured audio arrives as one voice event that
        // decodes to 4800 samples.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.find(activity, "Microfono in trasmissione.");
        var voice = bruno.received(event -> event.optString("kind").equals("voice"));
        assertEquals(4800, Connect.decode(voice.getString("value"), 1).length);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.find(activity, "Microfono remoto fermo.");
        // Releasing stops transmission; tapping "Conversazione ferma" sets transmission going
        // again, as the next check shows.
        Host.click(activity, "Conversazione ferma");
        Host.find(activity, "Microfono in trasmissione.");

        Host.amplitude = 0;
        var loud = Host.tone(4800, 0.61);
        ((SeekBar) Host.described(activity, "Volume comunicazione")).setProgress(100);
        bruno.send("voice", Connect.encode(loud), request.getString("from"));
        Host.until(() -> Host.heard() > 0.35);

        // Closing the dialogue sends voice-stop to the peer and returns the control to
        // "Conversazione ferma".
        Host.click(activity, "Chiudi dialogo sui dati");
        bruno.received(event -> event.optString("kind").equals("voice-stop"));
        Host.find(activity, "Conversazione ferma");

        bruno.send("voice-request", true, request.getString("from"));
        Host.until(() -> dialog() != null && dialog().isShowing()
                && "Richiesta di dialogo vocale".equals(shadowOf(dialog()).getTitle().toString()));
        // An incoming request opens a dialog titled "Richiesta di dialogo vocale"; the test
        // declines it and waits for at least three events in the peer's inbox.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.until(() -> {
            try {
                return bruno.inbox().getJSONArray("events").length() >= 3;
            } catch (Exception retry) {
                return false;
            }
        });
        Host.stop(activity);
    }
}
