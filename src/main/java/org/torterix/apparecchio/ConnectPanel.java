/*
 * Builds a panel of Android widgets for creating, joining or resuming an online room on a remote
 * service, then carries text, audio notes, positions and live voice through a Connect channel.
 * Network work in start and resume runs on worker threads and always returns to the UI thread,
 * where open installs the channel and hands it to any running ListeningSession. Payloads from the
 * channel arrive in receive, which refreshes the participant spinner, the delivery counts, the
 * inbox and the voice handshake kept in permittedVoice and wantedVoice. The pending flag blocks
 * overlapping connection attempts, and close tears everything down and resets the widgets.
 */
package org.torterix.apparecchio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.text.InputFilter;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConnectPanel implements AutoCloseable {
    private final Activity activity;
    private final Consumer<short[]> remoteAudio;
    private final RoomMembership membership;
    private final EditText nickname;
    private final Button connect;
    private final Button newRoom;
    private final TextView status;
    private final TextView inviteLink;
    private final Button shareInvite;
    /**
     * Room link shown and shared; null while no room is open, and the share button then does
     * nothing.
     */
    private String inviteUrl;
    private final Spinner participant;
    private final ToggleButton conversation;
    private final SeekBar volume;
    private final EditText message;
    private final TextView delivery;
    /**
     * Member id to display name, excluding this device's own id; iteration order matches spinner
     * positions shifted by one, because position 0 is the whole room.
     */
    private final LinkedHashMap<String, String> names = new LinkedHashMap<>();
    /**
     * Non-voice events keyed by event id in arrival order, capped at 100 entries in receive.
     */
    private final LinkedHashMap<Long, JSONObject> inbox = new LinkedHashMap<>();
    /**
     * Non-null only between a successful open and close; the lambdas below check it before acting.
     */
    private Connect channel;
    private ListeningSession attached;
    /**
     * Peer whose dialogue has been accepted; live voice from any other sender is dropped in
     * receive.
     */
    private String permittedVoice;
    /**
     * Peer this side has asked for a dialogue but who has not accepted yet.
     */
    private String wantedVoice;
    /**
     * True while a worker thread is connecting; cleared only on the UI thread, in open or in the
     * failure handler.
     */
    private boolean pending;

    ConnectPanel(Activity activity, LinearLayout root, Consumer<short[]> remoteAudio) {
        this.activity = activity;
        this.remoteAudio = remoteAudio;
        membership = new RoomMembership(activity);

        TextView title = new TextView(activity);
        title.setText("COMUNICA");
        title.setTextSize(22);
        title.setAccessibilityHeading(true);
        root.addView(title);
        button(root, "Stanze J-IRC", this::openJirc);
        nickname = field(root, "Nome nella stanza");
        nickname.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        // The same button toggles: with no channel it resumes a saved membership if one exists or
        // creates a room, otherwise it disconnects. Its label is chosen here once and recomputed
        // in close.
        connect = button(root, membership.exists() ? "Rientra nella stanza" : "Crea stanza Internet", () -> {
            if (channel == null) {
                if (membership.exists()) resume();
                else start(null);
            } else close();
        });
        newRoom = button(root, "Nuova stanza Internet", this::createNewRoom);
        status = new TextView(activity);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        inviteLink = new TextView(activity);
        inviteLink.setAutoLinkMask(Linkify.WEB_URLS);
        inviteLink.setLinksClickable(true);
        root.addView(inviteLink);
        shareInvite = button(root, "Condividi link della stanza", () -> {
            if (inviteUrl == null) return;
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, inviteUrl),
                    "Invita un partecipante"));
        });
        showInvite(null, false);

        participant = new Spinner(activity);
        root.addView(participant);
        button(root, "Richiedi dialogo sui dati", this::requestVoice);
        button(root, "Chiudi dialogo sui dati", this::stopVoice);
        conversation = new ToggleButton(activity);
        conversation.setTextOn("Conversazione attiva");
        conversation.setTextOff("Conversazione ferma");
        conversation.setChecked(false);
        conversation.setOnCheckedChangeListener((button, checked) -> talk(checked));
        root.addView(conversation);
        Button talk = button(root, "Tieni premuto per parlare", () -> { });
        // Returning true consumes every touch, giving push-to-talk: pressing enables the
        // microphone, and release or cancel falls back to the toggle state.
        talk.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: talk(true); break;
                case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL:
                    // Restoring the toggle state instead of stopping keeps an active conversation
                    // transmitting after the button is released.
                    talk(conversation.isChecked()); break;
            }
            return true;
        });
        talk.setOnClickListener(view -> conversation.setChecked(!conversation.isChecked()));
        volume = new SeekBar(activity);
        volume.setMax(100);
        volume.setProgress(40);
        volume.setContentDescription("Volume comunicazione");
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seek, int value, boolean user) {
                // Progress 0–100 is scaled to a 0–1 gain, so the default 40 becomes 0.4.
                if (attached != null) attached.mix().remoteVolume(value / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar seek) { }
            @Override public void onStopTrackingTouch(SeekBar seek) { }
        });
        root.addView(volume);
        message = field(root, "Scrivi un messaggio");
        button(root, "Accoda messaggio", () -> {
            String text = message.getText().toString().trim();
            // Rejects the text while disconnected, when blank after trimming, or when over 2000
            // characters; the field keeps its text in that case.
            if (channel == null || text.isEmpty() || text.length() > 2000) {
                status("Collega il servizio e scrivi il messaggio.");
                return;
            }
            channel.enqueue("text", text, target());
            message.setText("");
        });
        button(root, "Messaggi ricevuti", this::showInbox);
        button(root, "Condividi posizione", this::location);
        delivery = new TextView(activity);
        root.addView(delivery);
        status("Comunicazione scollegata");
    }

    private EditText field(LinearLayout root, String hint) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        edit.setSingleLine();
        root.addView(edit);
        return edit;
    }

    private Button button(LinearLayout root, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        root.addView(button);
        return button;
    }

    private void status(String text) { status.setText(text); }

    /**
     * Accepts only links whose scheme and authority equal the service root, whose path is the root
     * path plus "invito", and whose whole query is "stanza=" followed by 48 lowercase hex digits;
     * any other link is ignored without a message, while a parse failure shows one.
     */
    void acceptLink(Uri link) {
        if (link == null) return;
        try {
            URL root = AppService.root(activity);
            URI actual = new URI(link.toString());
            String query = actual.getRawQuery();
            if (!root.getProtocol().equals(actual.getScheme())
                    || !root.getAuthority().equals(actual.getRawAuthority())
                    || !(root.getPath() + "invito").equals(actual.getPath())
                    || query == null || !query.matches("stanza=[a-f0-9]{48}")) return;
            // Skips the seven characters of "stanza=", leaving the 48-character code.
            String code = query.substring(7);
            // start reads the name from the nickname field, so when it is empty a dialog asks for
            // one and copies it there before joining.
            if (!nickname.getText().toString().trim().isEmpty()) start(code);
            else {
                EditText input = new EditText(activity);
                input.setSingleLine();
                input.setHint("Nome nella stanza");
                input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
                new AlertDialog.Builder(activity).setTitle("Entra nella stanza").setView(input)
                    .setNegativeButton("Annulla", null).setPositiveButton("Entra", (dialog, which) -> {
                        nickname.setText(input.getText());
                        start(code);
                    }).show();
            }
        } catch (Exception ignored) { status("Invito non disponibile."); }
    }

    /**
     * Reopens the saved room for the current service root; a missing membership or any failed call
     * ends in the catch block and re-enables the button.
     */
    private void resume() {
        if (pending || channel != null) return;
        pending = true; connect.setEnabled(false);
        new Thread(() -> {
            try {
                URL root = AppService.root(activity);
                String[] saved = membership.read(root.toString());
                if (saved == null) throw new IllegalStateException();
                // A saved entry without a second element gives an empty invite, which fails the
                // hex check in open, so no link is shown.
                String key = saved[0], invite = saved.length == 2 ? saved[1] : "";
                // Probe the saved key with the service before reopening the room.
                Connect.request(root, "inbox", new JSONObject()
                    .put("after", System.currentTimeMillis() * 1000), 6000, key);
                // open clears pending and re-enables the button on the UI thread.
                activity.runOnUiThread(() -> open(root, key, invite));
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    pending = false; connect.setEnabled(true);
                    status("Stanza non raggiungibile. Riprova quando torna la connessione.");
                });
            }
        }, "Rientro in Comunica").start();
    }

    /**
     * The page address is resolved relative to the service root.
     */
    private void openJirc() {
        try {
            URL root = AppService.root(activity);
            Intent page = new Intent(Intent.ACTION_VIEW,
                Uri.parse(new URL(root, "index.php?action=jirc").toExternalForm()));
            activity.startActivity(page);
        } catch (Exception ignored) { status("Impossibile aprire le stanze J-IRC nel browser."); }
    }

    /**
     * With no channel a room is created at once; with one, the user confirms first, and
     * start(null) is allowed through because its guard only blocks joins while connected.
     */
    private void createNewRoom() {
        if (pending) return;
        if (channel == null) { start(null); return; }
        new AlertDialog.Builder(activity).setTitle("Nuova stanza Internet")
            .setMessage("Vuoi passare a una nuova stanza e ottenere un nuovo link?")
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Crea stanza", (dialog, which) -> start(null)).show();
    }

    private void start(String invite) {
        // Joins are refused while a channel is open, but creating a new room is not, so
        // createNewRoom can switch rooms.
        if (pending || channel != null && invite != null) return;
        String name = nickname.getText().toString().trim();
        if (name.isEmpty()) {
            nickname.setError("Scrivi il nome da mostrare nella stanza.");
            nickname.requestFocus();
            return;
        }
        // Both buttons stay disabled until open or the failure handler re-enables them.
        pending = true;
        connect.setEnabled(false);
        newRoom.setEnabled(false);
        status("Connessione al servizio…");
        new Thread(() -> {
            try {
                URL root = AppService.root(activity);
                JSONObject request = new JSONObject().put("name", name);
                if (invite != null) request.put("invite", invite);
                // "room" creates and "join" enters with the invite; no key is passed because none
                // exists yet, with a 10000 timeout.
                JSONObject response = Connect.request(root, invite == null ? "room" : "join",
                        request, 10000, null);
                String key = response.getString("key");
                // A join keeps the code from the link; a creation takes the code returned by the
                // service.
                String inviteCode = invite == null ? response.getString("invite") : invite;
                // Checked before saving, so a malformed code is never stored or turned into a
                // link.
                if (!inviteCode.matches("[a-f0-9]{48}")) throw new IllegalStateException("Invito non disponibile.");
                boolean remembered;
                // A failed save does not stop the room from opening; the user is told to share the
                // link now.
                try { membership.save(root.toString(), key, inviteCode); remembered = true; }
                catch (Exception ignored) { remembered = false; }
                boolean rememberedFinal = remembered;
                activity.runOnUiThread(() -> {
                    open(root, key, inviteCode);
                    if (!rememberedFinal && inviteUrl != null) {
                        status("Stanza aperta. Condividi il link ora: il telefono non ha salvato l’accesso.");
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    pending = false; connect.setEnabled(true); newRoom.setEnabled(true);
                    // The status is skipped when the activity is already destroyed.
                    if (!activity.isDestroyed()) status("Stanza non creata. "
                        + (error.getMessage() == null ? "Riprova." : error.getMessage()));
                });
            }
        }, "Accesso a Comunica").start();
    }

    /**
     * pending is cleared first, even if the activity is gone, so the buttons are never left stuck.
     */
    private void open(URL root, String key, String invite) {
        pending = false; connect.setEnabled(true); newRoom.setEnabled(true);
        if (activity.isDestroyed()) return;
        try {
            // The new Connect is built before the old one is closed, so if construction throws,
            // the existing channel stays in use.
            Connect next = new Connect(activity, root.toString(), key, this::receive, this::status);
            if (channel != null) close();
            channel = next;
            // close resets attached, so the current listening session is looked up again and given
            // the new channel.
            ListeningSession current = ListeningService.currentSession();
            attached = current;
            if (current != null) attach(current);
            connect.setText("Scollega");
            status("Stanza aperta");
            // The link has the same "invito?stanza=" form that acceptLink checks, resolved against
            // the root.
            showInvite(invite.matches("[a-f0-9]{48}")
                    ? new URL(root, "invito?stanza=" + invite).toString() : null, true);
        } catch (Exception reason) { status("Servizio non disponibile."); }
    }

    /**
     * open controls whether the link text is visible; the share button appears whenever a link
     * exists.
     */
    private void showInvite(String link, boolean open) {
        inviteUrl = link;
        inviteLink.setText(link == null
            ? "Per ottenere un link, tocca Nuova stanza Internet."
            : "Apri la chat nel browser:\n" + link);
        inviteLink.setVisibility(open ? View.VISIBLE : View.GONE);
        shareInvite.setVisibility(link != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives the session this panel's channel and applies the current slider value as remote gain.
     */
    private void attach(ListeningSession session) { attached = session; session.connection(channel); attached.mix().remoteVolume(volume.getProgress()/100f); }
    /**
     * Position 0 and no selection (-1) both mean "all"; position n returns the nth id in names,
     * e.g. ids a and b with position 2 skip one key and give "b".
     */
    private String target() {
        int index = participant.getSelectedItemPosition();
        if (index <= 0) return "all";
        return names.keySet().stream().skip(index - 1L).findFirst().orElse("all");
    }

    /**
     * Needs a specific participant, a channel and a running listening session before asking.
     */
    private void requestVoice() {
        Connect current = channel;
        String remote = target();
        if (current == null || "all".equals(remote)) {
            status("Scegli un partecipante per il dialogo.");
            return;
        }
        if (ListeningService.currentSession() == null) {
            status("Attiva prima Ascolta con le cuffie.");
            return;
        }
        // Set before the request is sent so a voice-accept from that peer matches in controlEvent.
        wantedVoice = remote;
        current.voiceControl("voice-request", remote, () -> status("In attesa di accettazione vocale"));
    }

    /**
     * Notifies whichever peer is accepted, or else pending, then clears both; unchecking the
     * toggle re-enters talk through its listener.
     */
    private void stopVoice() {
        String remote = permittedVoice != null ? permittedVoice : wantedVoice;
        permittedVoice = wantedVoice = null;
        if (channel != null) {
            channel.endTalk();
            if (remote != null) channel.voiceControl("voice-stop", remote, null);
        }
        conversation.setChecked(false);
    }

    /**
     * Returns true for the three voice control kinds so receive skips them, and false for
     * everything else.
     */
    private boolean controlEvent(JSONObject item) {
        String from = item.optString("from");
        String kind = item.optString("kind");
        Connect current = channel;
        return switch (kind) {
            case "voice-request" -> {
                // A request that arrives while this side already has an accepted or pending peer
                // is dropped without reply.
                if (permittedVoice == null && wantedVoice == null) {
                    new AlertDialog.Builder(activity)
                        .setTitle("Richiesta di dialogo vocale")
                        .setMessage(names.getOrDefault(from, "Un partecipante") + " vuole parlarti.")
                        .setNegativeButton("Rifiuta", (dialog, which) -> {
                            // The captured channel is compared so a dialog answered after
                            // reconnecting sends nothing over a different channel.
                            if (channel == current) current.voiceControl("voice-stop", from, null);
                        })
                        .setPositiveButton("Accetta", (dialog, which) -> {
                            if (channel != current) return;
                            if (ListeningService.currentSession() == null) {
                                status("Attiva prima Ascolta con le cuffie.");
                                current.voiceControl("voice-stop", from, null);
                                return;
                            }
                            // permittedVoice is set only once the accept message has been handed
                            // to the channel and its callback runs.
                            current.voiceControl("voice-accept", from, () -> {
                                permittedVoice = from;
                                status("Dialogo accettato. Puoi parlare.");
                            });
                        }).show();
                }
                yield true;
            }
            case "voice-accept" -> {
                // An acceptance counts only from the peer this side asked.
                if (from.equals(wantedVoice)) {
                    permittedVoice = from; wantedVoice = null;
                    status("Dialogo accettato. Puoi parlare.");
                }
                yield true;
            }
            case "voice-stop" -> {
                // A stop from an unrelated sender leaves the current dialogue untouched.
                if (from.equals(permittedVoice) || from.equals(wantedVoice)) {
                    channel.endTalk(); permittedVoice = wantedVoice = null;
                    conversation.setChecked(false);
                    status("Dialogo chiuso o rifiutato.");
                }
                yield true;
            }
            default -> false;
        };
    }

    /**
     * Checks run in order: channel, listening session, accepted peer; enabling fails at the first
     * missing one, while disabling still stops transmission.
     */
    private void talk(boolean enabled) {
        if (channel == null) { if (enabled) status("Collega prima il servizio."); return; }
        ListeningSession session = ListeningService.currentSession();
        if (enabled && session == null) {
            status("Attiva Ascolta per usare il microfono condiviso.");
            return;
        }
        // Reattaches when the listening session was replaced since the last attach.
        if (session != null && attached != session) attach(session);
        if (enabled && permittedVoice == null) {
            status("Richiedi il dialogo e attendi che venga accettato.");
            conversation.setChecked(false);
            return;
        }
        // Voice frames are addressed to the accepted peer rather than the spinner selection.
        if (permittedVoice != null) channel.destination = permittedVoice;
        if (enabled) {
            channel.transmitting = true;
            status("Microfono in trasmissione.");
        } else {
            channel.endTalk();
            status("Microfono remoto fermo.");
        }
    }

    /**
     * Ignores payloads arriving after close; a payload may carry members, self, counts and events,
     * each optional.
     */
    private void receive(JSONObject payload) {
        if (channel == null) return;
        LinkedHashMap<String, String> contacts = new LinkedHashMap<>();
        JSONArray participants = payload.optJSONArray("members");
        String self = payload.optString("self");
        if (participants != null) for (int i = 0; i < participants.length(); ++i) {
            JSONObject contact = participants.optJSONObject(i);
            if (contact == null || self.equals(contact.optString("id"))) continue;
            contacts.put(contact.optString("id"), contact.optString("name"));
        }
        // The spinner is rebuilt only when the member map changed, so an unchanged poll leaves the
        // user's selection alone.
        if (!names.equals(contacts)) {
            String previous = target();
            names.clear();
            names.putAll(contacts);
            List<String> labels = new ArrayList<>();
            labels.add("Tutti nella stanza");
            labels.addAll(names.values());
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            participant.setAdapter(adapter);
            // Finds the previous target's new index; e.g. if "b" moves to index 0 the selection
            // becomes 1, and a departed or "all" target gives -1, selecting position 0.
            int selected = IntStream.range(0, names.size())
                .filter(i -> names.keySet().stream().skip(i).findFirst().orElse("").equals(previous))
                .findFirst().orElse(-1);
            participant.setSelection(selected + 1);
        }
        JSONObject counts = payload.optJSONObject("counts");
        if (counts != null) delivery.setText("Inviati " + counts.optInt("sent")
                + " · Consegnati " + counts.optInt("delivered")
                + " · Vocali ascoltati " + counts.optInt("played"));
        JSONArray queued = payload.optJSONArray("events");
        if (queued == null) return;
        for (int i = 0; i < queued.length(); ++i) {
            JSONObject item = queued.optJSONObject(i);
            if (item == null || controlEvent(item)) continue;
            if ("voice".equals(item.optString("kind"))) {
                // Live voice is played only from the accepted peer.
                if (!item.optString("from").equals(permittedVoice)) continue;
                ListeningSession session = ListeningService.currentSession();
                if (session != null) {
                    if (attached != session) attach(session);
                    // Frames stamped more than 3000 ms before the device clock are dropped so late
                    // voice is not played.
                    if (System.currentTimeMillis() - item.optLong("time") <= 3000L) {
                        short[] voice = Connect.decode(item.optString("value"), 3);
                        session.mix().playRemote(voice);
                        remoteAudio.accept(voice);
                    }
                }
            } else {
                // Reusing an id replaces the entry in place; the loop then evicts the oldest
                // entries beyond 100.
                inbox.put(item.optLong("id"), item);
                while (inbox.size() > 100) inbox.remove(inbox.keySet().iterator().next());
                // Acknowledged with flag false; the audio-note path in showInbox sends true after
                // playback.
                channel.receipt(item.optLong("id"), false);
                status("Nuovo messaggio da " + names.getOrDefault(item.optString("from"), "un partecipante"));
            }
        }
    }

    private void showInbox() {
        // A snapshot array keeps dialog indices valid even if receive changes the inbox while it
        // is open.
        JSONObject[] items = inbox.values().toArray(new JSONObject[0]);
        if (items.length == 0) { status("Nessun messaggio."); return; }
        String[] labels = Arrays.stream(items)
            .map(item -> names.getOrDefault(item.optString("from"), "Partecipante")
                + " · " + item.optString("kind")).toArray(String[]::new);
        new AlertDialog.Builder(activity).setTitle("Messaggi ricevuti")
            .setItems(labels, (dialog, which) -> {
                JSONObject item = items[which];
                if ("audio".equals(item.optString("kind"))) {
                    ListeningSession session = ListeningService.currentSession();
                    if (session == null) {
                        status("Attiva Ascolta per riprodurre il messaggio.");
                        return;
                    }
                    Connect current = channel;
                    long id = item.optLong("id");
                    // The completion runs on the UI thread and sends the receipt only if the same
                    // channel is still open.
                    session.mix().playNote(Connect.decode(item.optString("value"), 1),
                        () -> activity.runOnUiThread(() -> {
                            if (channel == current && current != null) current.receipt(id, true);
                        }));
                } else new AlertDialog.Builder(activity)
                    .setMessage(item.optString("value")).setPositiveButton("Chiudi", null).show();
            }).show();
    }

    /**
     * Returns false when disconnected so the caller knows the samples were not queued.
     */
    boolean enqueueAudio(short[] samples) {
        Connect current = channel;
        if (current == null) return false;
        current.enqueue("audio", Connect.encode(samples), target());
        return true;
    }

    private void location() {
        if (channel == null) { status("Collega prima il servizio."); return; }
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // After granting, the user must tap again; this method does not resume on its own.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    421);
            status("Consenti la posizione e tocca di nuovo Condividi posizione.");
            return;
        }
        new AlertDialog.Builder(activity).setMessage("Inviare la posizione al destinatario selezionato?")
            .setNegativeButton("Annulla", null).setPositiveButton("Invia", (dialog, which) -> {
                // The recipient is captured when the user confirms, so a later spinner change does
                // not redirect the position.
                Connect current = channel; String remote = target();
                if (current == null) return;
                try {
                    // Uses the network provider with no cancellation signal and delivers on the
                    // main thread; a result arriving after the channel changed is discarded.
                    activity.getSystemService(LocationManager.class).getCurrentLocation(
                        LocationManager.NETWORK_PROVIDER, null, activity.getMainExecutor(),
                        location -> {
                            if (channel != current || location == null) {
                                status("Posizione non disponibile.");
                                return;
                            }
                            try { current.enqueue("position", new JSONObject()
                                .put("lat", location.getLatitude())
                                .put("lon", location.getLongitude()), remote); }
                            catch (Exception ignored) { status("Invio posizione non riuscito."); }
                        });
                } catch (Exception ignored) { status("Posizione non disponibile."); }
            }).show();
    }

    /**
     * Live voice needs a listening session, so any dialogue ends when listening stops.
     */
    void listeningChanged(boolean active) { if (!active && channel != null) stopVoice(); }
    @Override public void close() {
        // Voice is stopped first, while the channel still exists, so the peer can receive
        // voice-stop.
        stopVoice();
        if (attached != null) { attached.connection(null); attached.mix().clearRemote(); attached = null; }
        // channel is set to null on every call, whether or not one was open.
        if (channel != null) channel.close(); channel = null;
        showInvite(null, false);
        inbox.clear(); names.clear(); participant.setAdapter(null);
        // The label is recomputed because a membership may have been saved while connected.
        conversation.setChecked(false); connect.setText(membership.exists() ? "Rientra nella stanza" : "Crea stanza Internet"); delivery.setText("");
        status("Comunicazione scollegata");
    }
}
