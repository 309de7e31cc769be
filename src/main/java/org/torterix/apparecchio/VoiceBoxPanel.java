/*
 * Adds a draft panel to an activity's layout and connects it to VoiceBox storage. The record
 * button toggles recording(): the first press hands a new Capture to the current ListeningSession
 * and arms a 15-second timeout, and the second press or the timeout takes the samples back and
 * saves them. All database work runs in order on one background thread, and results return to the
 * main looper, where the closed flag blocks late updates. close() ends any recording before
 * closing the store.
 */
package org.torterix.apparecchio;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

final class VoiceBoxPanel implements AutoCloseable {
  private final Activity activity;
  /**
   * Receives a recording chosen for queuing; a false result makes the panel ask the user to
   * connect the service first.
   */
  private final Predicate<short[]> queueVoice;
  private final VoiceBox box;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread keeps saves, listings, reads and the final close in submission order.
   */
  private final ExecutorService storage = Executors.newSingleThreadExecutor();
  /**
   * A single instance, so removeCallbacks cancels exactly the timeout that was posted.
   */
  private final Runnable timeout = this::recording;
  private final EditText recipient;
  private final EditText message;
  private final Button record;
  private final TextView status;
  private VoiceBox.Capture capture;
  private ListeningSession session;
  /**
   * Fixed when recording starts, so later edits to the field don't change where the draft goes.
   */
  private String recordingFor;
  private boolean closed;

  VoiceBoxPanel(Activity activity, LinearLayout content, Predicate<short[]> queueVoice) {
    this.activity = activity;
    this.queueVoice = queueVoice;
    box = new VoiceBox(activity.getApplicationContext());
    var title = new TextView(activity);
    title.setText("VoiceBox");
    title.setTextSize(22);
    title.setAccessibilityHeading(true);
    content.addView(title);
    recipient = field(content, "Destinatario della bozza", 80);
    message = field(content, "Messaggio", 2000);
    button(content, "Salva testo in VoiceBox", () -> {
      var to = recipient.getText().toString().trim();
      var text = message.getText().toString().trim();
      if (to.isEmpty() || text.isEmpty()) status("Inserisci destinatario e messaggio.");
      else save(to, text, null);
    });
    record = button(content, "Registra bozza vocale", this::recording);
    button(content, "Apri le bozze locali", this::show);
    status = new TextView(activity);
    status.setText("Bozze sul dispositivo");
    content.addView(status);
  }

  private Button button(LinearLayout content, String label, Runnable action) {
    var button = new Button(activity);
    button.setText(label);
    button.setOnClickListener(view -> action.run());
    content.addView(button);
    return button;
  }

  private EditText field(LinearLayout content, String hint, int length) {
    var field = new EditText(activity);
    field.setHint(hint);
    field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    content.addView(field);
    return field;
  }

  /**
   * A non-null capture means a recording is running, so this branch stops it and detaches it from
   * the session it was given to, even if another session is current now.
   */
  private void recording() {
    if (capture != null) {
      main.removeCallbacks(timeout);
      session.voiceNote(null);
      var audio = capture.finish();
      capture = null;
      session = null;
      record.setText("Registra bozza vocale");
      // Under 4,800 samples nothing is stored; longer takes are saved with empty text, keeping the
      // message column non-null.
      if (audio.length < 4_800) status("Bozza troppo breve.");
      else save(recordingFor, "", audio);
      return;
    }
    var to = recipient.getText().toString().trim();
    var current = ListeningService.currentSession();
    if (to.isEmpty() || current == null) {
      status("Indica il destinatario e attiva Ascolta.");
      return;
    }
    recordingFor = to;
    capture = new VoiceBox.Capture();
    session = current;
    current.voiceNote(capture);
    record.setText("Ferma e salva");
    status("Registrazione locale, fino a 15 secondi.");
    main.postDelayed(timeout, 15_000);
  }

  private void save(String to, String text, short[] audio) {
    status("Salvataggio…");
    // Any failure only changes the status line; nothing is retried.
    storage.execute(() -> {
      try {
        box.save(to, text, audio);
        main.post(() -> status("Bozza salvata sul dispositivo."));
      } catch (Exception error) {
        main.post(() -> status("Salvataggio non riuscito."));
      }
    });
  }

  private void show() {
    storage.execute(() -> {
      try {
        var drafts = box.drafts();
        main.post(() -> {
          // A listing that finishes after close() opens no dialog.
          if (closed) return;
          if (drafts.isEmpty()) {
            status("Nessuna bozza.");
            return;
          }
          // Item positions follow list order, so the index picks the matching draft.
          var names = drafts.stream().map(VoiceBox.Draft::toString).toArray(String[]::new);
          new AlertDialog.Builder(activity).setTitle("Bozze locali")
              .setItems(names, (ignored, at) -> open(drafts.get(at)))
              .setNegativeButton("Chiudi", null).show();
        });
      } catch (Exception error) {
        main.post(() -> status("Archivio non disponibile."));
      }
    });
  }

  private void open(VoiceBox.Draft draft) {
    // A text draft is shown from the row already loaded, without another read.
    if (!draft.audio()) {
      new AlertDialog.Builder(activity).setTitle("Per " + draft.recipient())
          .setMessage(draft.message()).setPositiveButton("Chiudi", null).show();
      return;
    }
    var current = ListeningService.currentSession();
    if (current == null) {
      status("Attiva Ascolta per riprodurre nelle cuffie.");
      return;
    }
    storage.execute(() -> {
      try {
        var audio = box.audio(draft.id());
        main.post(() -> {
          if (closed || audio == null) return;
          new AlertDialog.Builder(activity).setTitle("Bozza per " + draft.recipient())
              .setItems(new String[]{"Ascolta in cuffia",
                  "Accoda al partecipante selezionato in Comunica"}, (ignored, at) -> {
                // Plays only if the session captured when the draft was opened is still current;
                // otherwise this choice does nothing.
                if (at == 0 && current == ListeningService.currentSession())
                  current.mix().playNote(audio);
                if (at == 1 && !queueVoice.test(audio))
                  status("Collega prima il servizio in Comunica.");
              }).show();
        });
      } catch (Exception error) {
        main.post(() -> status("Riproduzione non disponibile."));
      }
    });
  }

  void listeningChanged(boolean active) {
    // Listening stopping mid-recording saves what was captured, as a second press would.
    if (!active && capture != null) recording();
  }

  private void status(String value) {
    if (!closed) status.setText(value);
  }

  @Override
  public void close() {
    // Stopping first, before closed is set and the executor shuts down, queues the pending save
    // ahead of box.close so it still runs.
    if (capture != null) recording();
    closed = true;
    storage.execute(box::close);
    // Already queued tasks still finish, but no new ones are accepted.
    storage.shutdown();
  }
}
