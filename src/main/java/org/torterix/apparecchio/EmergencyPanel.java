/*
 * Builds the emergency section of an activity's layout and keeps a draft (recipient name and
 * number, text and recording id) in private SharedPreferences, so the draft survives restarts. The
 * user picks a contact, types text, records up to 15 seconds of audio and can attach the last
 * known location. confirm then turns the draft into a message body and, after a dialog, hands it
 * to EmergencyOutbox.add on a single background executor. Disk work on the outbox runs on that
 * executor, and UI updates are posted back to the main-thread Handler. The host forwards picker
 * and permission results through contactSelected and permissionResult, and calls pause and close
 * as its lifecycle requires.
 */
package org.torterix.apparecchio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class EmergencyPanel {

    /**
     * Request codes must differ from one another so permissionResult and the host can tell the
     * answers apart. PICK_CONTACT is package-visible so the host can match the picker's result.
     */
    static final int PICK_CONTACT = 0x33b;
    private static final int MIC_PERMISSION = 0x33d;
    private static final int LOCATION_PERMISSION = 0x33e;
    private static final int SMS_PERMISSION = 0x33c;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks in finishRecording cancels exactly the timer posted
     * when recording started.
     */
    private final Runnable stopRecording = this::finishRecording;
    /**
     * A single thread runs outbox tasks one at a time and off the main thread, so a save, a list
     * or a stop never block the UI.
     */
    private final ExecutorService storage =
            Executors.newSingleThreadExecutor();
    private final SharedPreferences draft;
    private final TextView chosen;
    private final EditText text;
    private final Button record;
    private final CheckBox location;
    private final Button send;
    private final TextView status;

    /**
     * A non-null recorder is the only "recording in progress" flag. recordingId and recordingFile
     * are set and cleared together with it.
     */
    private MediaRecorder recorder;
    private String recordingId;
    private File recordingFile;

    EmergencyPanel(Activity activity, LinearLayout root) {

        this.activity = activity;

        draft = activity.getSharedPreferences(
                "emergency-draft", Activity.MODE_PRIVATE);

        Button open = new Button(activity);
        open.setText("Emergenza");
        root.addView(open);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setVisibility(View.GONE);
        root.addView(panel);

        // Toggles the panel and updates the button label to match the new visibility.
        open.setOnClickListener(view -> {

            boolean visible = panel.getVisibility() != View.VISIBLE;

            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
            open.setText(visible ? "Chiudi Emergenza" : "Emergenza");
        });

        button(panel, "112 · Apri telefono", this::confirmEmergencyDial);

        chosen = new TextView(activity);
        panel.addView(chosen);
        showContact();

        button(panel, "Destinatario · Apri rubrica", this::pickContact);

        text = new EditText(activity);
        text.setHint("Messaggio di emergenza");
        text.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The 600-character limit applies only to typed text. The location block is appended later
        // in confirm.
        text.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(600)
        });
        text.setText(draft.getString("text", ""));
        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(
                    CharSequence value,
                    int start,
                    int count,
                    int after
            ) {
            }

            @Override
            public void onTextChanged(
                    CharSequence value,
                    int start,
                    int before,
                    int count
            ) {

                // Every keystroke is saved, so the draft text is restored by the setText above the
                // next time the panel is built.
                draft.edit()
                        .putString("text", value.toString())
                        .apply();
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        panel.addView(text);

        record = button(panel, "Registra vocale · 15 secondi",
                this::recording);

        button(panel, "Rimuovi il vocale dalla bozza", () -> {

            // Only the draft's reference to the recording is removed, so the next send carries no
            // audio.
            draft.edit().remove("audio").apply();
            show("Vocale tolto dalla bozza.");
        });

        location = new CheckBox(activity);
        location.setText("Includi l’ultima posizione conosciuta");
        panel.addView(location);

        location.setOnCheckedChangeListener((view, checked) -> {

            // Asking for permission as soon as the box is ticked means lastPosition can read a fix
            // at send time. If the user refuses, permissionResult unticks the box.
            if (checked && activity.checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                activity.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_PERMISSION);
            }
        });

        send = button(panel, "Salva e avvia invio", this::confirm);
        button(panel, "Stato degli invii", this::showJobs);

        status = new TextView(activity);
        status.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status);

        // The initial status reflects whether a recording from an earlier session is still
        // referenced by the draft.
        show(draft.contains("audio")
                ? "Bozza vocale salvata sul telefono."
                : "SMS per testo e posizione. MMS per il vocale.");

        // Reschedules work for every unfinished message whenever the panel is built. Errors are
        // ignored so a storage problem does not block the UI.
        storage.execute(() -> {

            try {
                EmergencyOutbox.restore(activity.getApplicationContext());
            } catch (Exception ignored) {
            }
        });
    }

    private void confirmEmergencyDial() {

        // Two confirmations come before the dialer opens. The second uses the neutral button, so
        // the dialer only opens after two different buttons have been pressed.
        new AlertDialog.Builder(activity)
                .setTitle("Numero di emergenza 112")
                .setMessage("Vuoi proseguire per aprire il tastierino del 112?")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Continua", (dialog, which) ->
                        new AlertDialog.Builder(activity)
                                .setTitle("Conferma apertura del tastierino")
                                .setMessage("Vedrai il 112 già composto. Per chiamare dovrai premere il tasto di chiamata del telefono.")
                                .setNegativeButton("Annulla", null)
                                .setNeutralButton("Apri tastierino", (confirmed, value) -> openEmergencyDial())
                                .show())
                .show();
    }

    private void openEmergencyDial() {

        try {
            // ACTION_DIAL only fills in the number. The user still has to press call, as the
            // second dialog explains.
            activity.startActivity(new Intent(
                    Intent.ACTION_DIAL, Uri.parse("tel:112")));
        } catch (Exception error) {
            show("Telefono non disponibile su questo dispositivo.");
        }
    }

    private Button button(
            LinearLayout panel,
            String label,
            Runnable action
    ) {

        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        panel.addView(button);
        return button;
    }

    private void pickContact() {
        try {
            // Picking from the Phone data table returns a URI for a single phone number row rather
            // than a whole contact. contactSelected queries that row.
            activity.startActivityForResult(
                    new Intent(Intent.ACTION_PICK,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                    PICK_CONTACT);
        } catch (Exception error) {
            show("Rubrica non disponibile su questo telefono.");
        }
    }

    void contactSelected(Uri result) {

        // Only content URIs are queried. A cancelled pick delivers null and leaves the draft
        // unchanged.
        if (result == null || !"content".equals(result.getScheme())) {
            return;
        }

        try (Cursor cursor = activity.getContentResolver().query(
                result,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                },
                null,
                null,
                null)) {

            if (cursor == null || !cursor.moveToFirst()) {
                // Throwing moves every failure, including an empty cursor, into the same catch
                // that shows one message.
                throw new IllegalArgumentException();
            }

            String name = cursor.getString(0);
            // normalizeNumber strips formatting, so "(055) 123-456" becomes "055123456". The
            // pattern below is the same one add enforces, so a stored number always passes that
            // check.
            String number = PhoneNumberUtils.normalizeNumber(cursor.getString(1));

            if (number == null || !number.matches("\\+?[0-9]{5,18}")) {
                throw new IllegalArgumentException();
            }

            draft.edit()
                    .putString("name", name)
                    .putString("number", number)
                    .apply();

            showContact();

        } catch (Exception error) {
            show("Il contatto selezionato non ha un numero utilizzabile.");
        }
    }

    private void showContact() {

        String number = draft.getString("number", "");

        chosen.setText(number.isEmpty()
                ? "Scegli il numero dalla rubrica"
                : draft.getString("name", "") + " · " + number);
    }

    private void recording() {

        // The same button both starts and stops recording.
        if (recorder != null) {
            finishRecording();
            return;
        }

        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            activity.requestPermissions(new String[]{
                    Manifest.permission.RECORD_AUDIO
            }, MIC_PERMISSION);
            // The request returns here. When the permission is granted, permissionResult calls
            // recording again, so the user does not have to press the button twice.
            return;
        }

        // Recording is refused while ListeningService.currentSession() returns a session.
        if (ListeningService.currentSession() != null) {
            show("Ferma Ascolta prima di registrare il vocale di emergenza.");
            return;
        }

        try {

            // The recording id doubles as the file name, recordings/<id>.3gp. Storing only the id
            // in the draft works because add checks it with validId.
            recordingId = UUID.randomUUID().toString();
            recordingFile = new File(
                    EmergencyOutbox.directory(activity, "recordings"),
                    recordingId + ".3gp");

            // The Context-taking constructor is used from API 31 on, and the no-argument one on
            // older releases.
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new MediaRecorder(activity)
                    : new MediaRecorder();

            // MediaRecorder requires this order: source, output format, encoder, output file, then
            // prepare and start. Calling them in another order throws, and the catch below then
            // releases the recorder.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(
                    MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(
                    MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordingFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            record.setText("Ferma e salva il vocale");
            show("Registrazione in corso.");

            // Automatic stop after 15 seconds, matching the button label. A manual stop removes
            // this callback first.
            main.postDelayed(stopRecording, 15_000);

        } catch (Exception error) {

            releaseRecorder();
            show("Registrazione non avviata.");
        }
    }

    private void finishRecording() {

        if (recorder == null) {
            return;
        }

        // Removing the pending timer prevents a second finishRecording after a manual stop. A
        // second call would also return early, since recorder is null by then.
        main.removeCallbacks(stopRecording);

        try {

            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when it is stopped right after start. An empty file is treated the same way.
            recorder.stop();

            if (recordingFile.length() <= 0) {
                throw new IllegalStateException();
            }

            // apply updates the in-memory preferences at once, so confirm can read the new audio
            // id on the next line after calling this method.
            draft.edit()
                    .putString("audio", recordingId)
                    .apply();

            show("Bozza vocale salvata sul telefono.");

        } catch (RuntimeException error) {

            // A failed recording's file is deleted and the draft keeps its previous audio value.
            if (recordingFile != null) {
                recordingFile.delete();
            }

            show("Registrazione troppo breve o non riuscita.");

        } finally {

            // Runs on both paths, so the recorder is always released and the state reset, even
            // after a failure.
            releaseRecorder();
        }
    }

    private void releaseRecorder() {

        if (recorder != null) {
            recorder.release();
        }

        recorder = null;
        recordingId = null;
        recordingFile = null;
        // Resetting the label here keeps the button in step with the null recorder on every exit
        // path.
        record.setText("Registra vocale · 15 secondi");
    }

    @SuppressLint("MissingPermission")
    private Location lastPosition() {

        // Returns null without permission, so a ticked box with permission denied just produces
        // "Posizione assente" in confirm.
        if (activity.checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            return null;
        }

        LocationManager manager =
                activity.getSystemService(LocationManager.class);

        if (manager == null) {
            return null;
        }

        Location best = null;

        // Goes through every enabled provider and keeps the fix with the largest elapsed-realtime
        // timestamp, meaning the most recent one. A provider that throws is skipped.
        for (String provider : manager.getProviders(true)) {

            try {

                Location value =
                        manager.getLastKnownLocation(provider);

                if (value != null
                        && (best == null
                        || value.getElapsedRealtimeNanos()
                        > best.getElapsedRealtimeNanos())) {

                    best = value;
                }

            } catch (RuntimeException ignored) {
            }
        }

        return best;
    }

    private void confirm() {

        // Stops an active recording first so its id is in the draft before audio is read below.
        if (recorder != null) {
            finishRecording();
        }

        String name = draft.getString("name", "");
        String number = draft.getString("number", "");
        String message = text.getText().toString().trim();
        String audio = draft.getString("audio", "");

        // Without a recipient, the contact picker opens instead and nothing is queued.
        if (number.isEmpty()) {
            pickContact();
            return;
        }

        Location current = location.isChecked()
                ? lastPosition()
                : null;

        // A location alone is enough to send. A ticked box with no fix still lets text or audio go
        // out.
        if (message.isEmpty() && audio.isEmpty() && current == null) {
            show("Aggiungi testo, vocale o posizione.");
            return;
        }

        String time = current == null
                ? ""
                : DateFormat.getDateTimeInstance().format(
                new Date(current.getTime()));

        // With text "Aiuto" and a fix, the body is "Aiuto", a blank line, "Ultima posizione nota ·
        // <time>" and a Maps link with latitude and longitude. Without text, the blank line is
        // left out.
        String body = current == null
                ? message
                : message
                + (message.isEmpty() ? "" : "\n\n")
                + "Ultima posizione nota · "
                + time
                + "\nhttps://maps.google.com/?q="
                + current.getLatitude()
                + ","
                + current.getLongitude();

        String description = name + " · " + number;

        // The dialog says whether a requested position was found, so the user knows before
        // confirming.
        if (location.isChecked()) {
            description += current == null
                    ? "\nPosizione assente."
                    : "\nUltima posizione del " + time;
        }

        new AlertDialog.Builder(activity)
                .setTitle("Invio di emergenza")
                .setMessage(description
                        + "\nSMS e MMS seguono la tariffa del gestore. "
                        + "L’app riprova finché il gestore accetta l’invio.")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Salva e avvia", (dialog, which) -> {

                    // Disabled while add runs so a second tap cannot queue the same draft twice.
                    // Both outcomes re-enable it on the main thread.
                    send.setEnabled(false);

                    storage.execute(() -> {

                        try {

                            // The draft is kept after a successful add, so the same message can be
                            // sent again or edited.
                            EmergencyOutbox.add(
                                    activity.getApplicationContext(),
                                    name,
                                    number,
                                    body,
                                    audio);

                            main.post(() -> {

                                send.setEnabled(true);
                                show("Messaggio salvato nella coda locale.");

                                // Permission is requested only after the message is safely queued,
                                // so refusing SMS still leaves the message in the outbox.
                                if (activity.checkSelfPermission(
                                        Manifest.permission.SEND_SMS)
                                        != PackageManager.PERMISSION_GRANTED) {

                                    activity.requestPermissions(new String[]{
                                            Manifest.permission.SEND_SMS
                                    }, SMS_PERMISSION);
                                }
                            });

                        } catch (Exception error) {

                            main.post(() -> {

                                send.setEnabled(true);
                                show("Impossibile accodare il messaggio. "
                                        + "La bozza resta sul telefono.");
                            });
                        }
                    });
                })
                .show();
    }

    void permissionResult(int request, int[] result) {

        if (request != SMS_PERMISSION
                && request != MIC_PERMISSION
                && request != LOCATION_PERMISSION) {

            return;
        }

        // An empty result array, as when the request is interrupted, counts as a refusal.
        boolean granted = result.length > 0
                && result[0] == PackageManager.PERMISSION_GRANTED;

        if (request == MIC_PERMISSION && granted) {
            // Completes the recording the user asked for before the permission dialog appeared.
            recording();
        }

        if (request == LOCATION_PERMISSION && !granted) {
            location.setChecked(false);
        }

        if (request == SMS_PERMISSION && !granted) {
            show("Messaggio in coda. Consenti SMS per avviare l’invio.");
        }

        if (request == SMS_PERMISSION && granted) {
            show("Messaggio in coda. Il telefono tenta l’invio.");
        }
    }

    private void showJobs() {

        storage.execute(() -> {

            try {

                // The list is read on the storage thread. The resulting dialog is built on the
                // main thread after checking the activity still exists, since it may have been
                // destroyed in the meantime.
                ArrayList<JSONObject> jobs =
                        EmergencyOutbox.list(activity);

                main.post(() -> {

                    if (activity.isDestroyed()) {
                        return;
                    }

                    if (jobs.isEmpty()) {
                        show("Nessun invio di emergenza.");
                        return;
                    }

                    String[] labels = jobs.stream()
                            .map(this::describe)
                            .toArray(String[]::new);

                    new AlertDialog.Builder(activity)
                            .setTitle("Invii di emergenza")
                            .setItems(labels, (dialog, which) ->
                                    details(jobs.get(which)))
                            .setNegativeButton("Chiudi", null)
                            .show();
                });

            } catch (Exception error) {

                main.post(() ->
                        show("Archivio degli invii non disponibile."));
            }
        });
    }

    private String describe(JSONObject message) {

        StringBuilder value = new StringBuilder(
                message.optString("name")
                        + " · "
                        + message.optString("number"));

        // A stopped record shows only that fact and hides the last state of each channel.
        if (message.optBoolean("stopped")) {
            value.append("\n").append(EmergencyOutbox.STOPPED);
            return value.toString();
        }

        // A channel is listed only if the message has content for it, matching add, which marks
        // empty channels SENT.
        if (!message.optString("text").isEmpty()) {
            value.append("\nSMS · ").append(message.optString("sms"));
        }

        if (!message.optString("audio").isEmpty()) {
            value.append("\nMMS · ").append(message.optString("mms"));
        }

        return value.toString();
    }

    private void details(JSONObject message) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle("Stato invio")
                .setMessage(describe(message))
                .setNegativeButton("Chiudi", null);

        // Actions are offered only for unfinished records. The state shown is the snapshot taken
        // when the list was read.
        if (EmergencyOutbox.active(message)) {

            dialog.setNeutralButton("Consenti SMS", (view, which) -> {

                if (activity.checkSelfPermission(
                        Manifest.permission.SEND_SMS)
                        != PackageManager.PERMISSION_GRANTED) {

                    activity.requestPermissions(new String[]{
                            Manifest.permission.SEND_SMS
                    }, SMS_PERMISSION);
                }
            });

            dialog.setPositiveButton(
                    "Ferma i nuovi tentativi",
                    (view, which) -> storage.execute(() -> {

                        try {

                            // Runs on the storage executor, so it is ordered with adds and lists
                            // and never writes the record on the main thread.
                            EmergencyOutbox.stop(
                                    activity,
                                    message.optString("id"));

                            main.post(() ->
                                    show("Nuovi tentativi fermati."));

                        } catch (Exception error) {

                            main.post(() ->
                                    show("Impossibile aggiornare l’invio."));
                        }
                    }));
        }

        dialog.show();
    }

    /**
     * Finishing the recording here means leaving the screen still saves what was captured to the
     * draft.
     */
    void pause() {

        if (recorder != null) {
            finishRecording();
        }
    }

    void close() {

        pause();
        // Tasks already submitted still run, but the executor accepts no new ones after this call.
        storage.shutdown();
    }

    private void show(String value) {

        // Background tasks post status updates that may arrive after the activity is destroyed.
        // Those updates are dropped.
        if (!activity.isDestroyed()) {
            status.setText(value);
        }
    }
}
