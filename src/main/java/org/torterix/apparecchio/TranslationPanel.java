/*
 * Builds the live ambient transcription and translation controls and runs one session at a time.
 * start checks the source language, attaches a new AmbientTranslation to the current listening
 * session and leaves only the pressed button enabled, as a stop control; close undoes all of that.
 * Recognised segments arrive through show, are kept in a bounded map ordered by segment number,
 * and are redrawn as one styled text by renderHistory according to the display switches. Italian
 * synthesis and an optional second translation of remote audio are tied to the same session and
 * are dropped whenever it stops or changes.
 */
package org.torterix.apparecchio;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.BidiFormatter;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.TreeMap;

final class TranslationPanel implements AutoCloseable {
  private final Activity activity;
  private final Spinner language;
  private final Button transcribe;
  private final Button translate;
  private final TextView status;
  private final Switch original;
  private final Switch italian;
  private final ToggleButton events;
  private final SeekBar eventThreshold;
  private final Switch speech;
  private final ScrollView history;
  private final TextView transcript;
  private final Switch remote;
  private final TextView remoteTranscript;
  private final SeekBar ambient;
  private final SeekBar translated;
  /**
   * Keyed by segment number, so an update to a segment replaces it in place. At most 120 entries
   * are kept.
   */
  private final TreeMap<Integer, AmbientTranslation.Segment> segments = new TreeMap<>();
  /**
   * Indexed by spinner position, so the order must match the language names set up in the
   * constructor.
   */
  private final String[] codes =
      {"it", "en", "ar", "cmn", "es", "auto"};

  /**
   * Non-null while a session runs. Both buttons use it to choose between starting and stopping.
   */
  private AmbientTranslation translation;
  /**
   * The session captured at start. Voice callbacks compare against it to drop audio that arrives
   * after a stop or restart.
   */
  private ListeningSession attached;
  private ItalianVoice voice;
  private boolean translating;
  /**
   * True while a finger is on the history, so rendering does not auto-scroll under the user.
   */
  private boolean readingHistory;
  private AmbientTranslation remoteTranslation;

  TranslationPanel(Activity activity, LinearLayout root) {
    this.activity = activity;
    var title = new TextView(activity);
    title.setText("AMBIENTE LIVE");
    title.setTextSize(22);
    title.setAccessibilityHeading(true);
    root.addView(title);
    language = new Spinner(activity);
    var languages = new String[] {"Italiano", "Inglese", "Arabo standard", "Mandarino",
        "Spagnolo", "Rileva automaticamente"};
    var names = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, languages);
    names.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    language.setAdapter(names);
    language.setContentDescription("Lingua sorgente");
    root.addView(language);
    transcribe = new Button(activity);
    transcribe.setText("Trascrivi ambiente");
    // Either button stops a running session, whichever button started it.
    transcribe.setOnClickListener(view -> {
      if (translation == null)
        start(false);
      else
        close();
    });
    root.addView(transcribe);
    translate = new Button(activity);
    translate.setText("Traduci ambiente");
    translate.setOnClickListener(view -> {
      if (translation == null)
        start(true);
      else
        close();
    });
    root.addView(translate);
    status = new TextView(activity);
    status.setText("Trascrizione e traduzione sul dispositivo");
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    original = control(root, "Mostra originale", true);
    italian = control(root, "Mostra traduzione italiana", true);
    events = new ToggleButton(activity);
    events.setTextOff("Attiva eventi sonori");
    events.setTextOn("Disattiva eventi sonori");
    events.setChecked(false);
    root.addView(events);
    var eventLabel = new TextView(activity);
    eventLabel.setText("Soglia eventi sonori · 55%");
    eventLabel.setVisibility(View.GONE);
    root.addView(eventLabel);
    eventThreshold = new SeekBar(activity);
    // The threshold is read as progress/100, so it can be tuned from 0.30 to 0.95.
    eventThreshold.setMin(30);
    eventThreshold.setMax(95);
    eventThreshold.setProgress(55);
    eventThreshold.setContentDescription("Soglia di attendibilità degli eventi sonori");
    eventThreshold.setVisibility(View.GONE);
    root.addView(eventThreshold);
    eventThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
        eventLabel.setText("Soglia eventi sonori · " + progress + "%");
        // Pushes the new threshold to a running translation immediately.
        eventOptions();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    // Shows or hides the threshold controls and redraws, because event segments are hidden from
    // the history while events are off.
    events.setOnCheckedChangeListener((button, checked) -> {
      var visible = checked ? View.VISIBLE : View.GONE;
      eventLabel.setVisibility(visible);
      eventThreshold.setVisibility(visible);
      eventOptions();
      renderHistory();
    });
    speech = control(root, "Riproduci voce sintetica italiana", false);
    history = new ScrollView(activity);
    history.setFillViewport(true);
    history.setVerticalScrollBarEnabled(true);
    // Asking the parent not to intercept while a finger is down keeps vertical drags inside the
    // history. Returning false leaves the scrolling itself to the ScrollView.
    history.setOnTouchListener((view, event) -> {
      var finished = event.getActionMasked() == MotionEvent.ACTION_UP
          || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
      readingHistory = !finished;
      history.getParent().requestDisallowInterceptTouchEvent(readingHistory);
      return false;
    });
    // Full width and a fixed height of 200 density-independent pixels.
    root.addView(history,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            Math.round(200 * activity.getResources().getDisplayMetrics().density)));
    transcript = new TextView(activity);
    transcript.setTextSize(16);
    transcript.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    history.addView(transcript);
    original.setOnCheckedChangeListener((button, checked) -> renderHistory());
    italian.setOnCheckedChangeListener((button, checked) -> renderHistory());
    // Turning synthesis off releases the voice and clears the mix. Turning it on creates a voice
    // only during a translating session that has none yet.
    speech.setOnCheckedChangeListener((button, checked) -> {
      if (!checked) {
        if (voice != null)
          voice.close();
        voice = null;
        if (attached != null)
          attached.mix().clear();
      }
      else if (translation != null && translating && voice == null)
        voice = new ItalianVoice(activity);
    });
    remote = control(root, "Traduci anche la voce del dialogo", false);
    remoteTranscript = new TextView(activity);
    remoteTranscript.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    root.addView(remoteTranscript);
    remote.setOnCheckedChangeListener((button, checked) -> updateRemote());
    ambient = volume(root, "Mix ambiente", 100);
    translated = volume(root, "Mix italiano", 35);
  }

  private Switch control(LinearLayout root, String text, boolean initial) {
    var value = new Switch(activity);
    value.setText(text);
    value.setChecked(initial);
    root.addView(value);
    return value;
  }

  private SeekBar volume(LinearLayout root, String text, int initial) {
    var label = new TextView(activity);
    label.setText(text);
    root.addView(label);
    var value = new SeekBar(activity);
    value.setMax(100);
    value.setProgress(initial);
    value.setContentDescription(text);
    value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
        setVolume();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    root.addView(value);
    return value;
  }

  private void setVolume() {
    if (attached != null)
      attached.mix().volume(ambient.getProgress() / 100f, translated.getProgress() / 100f);
  }

  private void eventOptions() {
    if (translation != null)
      translation.eventOptions(events.isChecked(), eventThreshold.getProgress() / 100f);
  }

  private void start(boolean translate) {
    var source = codes[language.getSelectedItemPosition()];
    try {
      // An unavailable language stops here, and the exception's message is shown as the status.
      DeviceLanguage.check(activity, source);
    } catch (IOException error) {
      showStatus(error.getMessage());
      return;
    }
    // An active listening session is required; otherwise the user is asked to enable it.
    attached = ListeningService.currentSession();
    if (attached == null) {
      showStatus("Attiva prima Ascolta con le cuffie.");
      return;
    }
    // An Italian source needs no translation, so translating stays off even when the translate
    // button was pressed.
    translating = translate && !source.equals("it");
    // Clears the previous run's history before the new translation can deliver segments.
    segments.clear();
    transcript.setText("");
    if (translating && speech.isChecked())
      voice = new ItalianVoice(activity);
    translation = new AmbientTranslation(activity, source, this::show, this::showStatus,
        true, translating, events.isChecked(), eventThreshold.getProgress() / 100f);
    attached.translation(translation);
    // Rebuilds the remote translation now that translating is known, then applies the current mix
    // sliders to the new session.
    updateRemote();
    setVolume();
    language.setEnabled(false);
    // Only the pressed button stays enabled, relabelled as the stop control.
    transcribe.setEnabled(!translate);
    this.translate.setEnabled(translate);
    if (translate)
      this.translate.setText("Ferma ambiente LIVE");
    else
      transcribe.setText("Ferma trascrizione");
    showStatus("In ascolto · " + (translating ? "originale e traduzione" : "trascrizione"));
  }

  /**
   * Receives each new or updated segment, keeps the history bounded and queues speech synthesis
   * for final segments that have Italian text.
   */
  private void show(AmbientTranslation.Segment value) {
    // An empty original removes that segment number from the history.
    if (value.original().isEmpty())
      segments.remove(value.number());
    else if (segments.size() < 120 || value.number() >= segments.firstKey())
      segments.put(value.number(), value);
    while (segments.size() > 120)
      segments.pollFirstEntry();
    renderHistory();
    // Captured so the synthesis callback can tell whether the panel stopped or restarted in the
    // meantime.
    var session = attached;
    // Provisional segments are never spoken. A false return from speak is reported as the voice
    // being busy or not installed.
    if (!value.provisional() && speech.isChecked() && voice != null
        && !value.italian().isEmpty()
        && !voice.speak(value.italian(), samples -> activity.runOnUiThread(() -> {
      // Playback runs on the UI thread, and only if the same session is still attached and speech
      // is still enabled.
      if (session == attached && speech.isChecked()) {
        if (samples != null)
          session.mix().play(samples);
        else
          showStatus("Voce italiana non disponibile");
      }
    })))
      showStatus("Voce italiana occupata o non installata");
  }

  private void renderHistory() {
    var offset = history.getScrollY();
    // Auto-scroll only when the user is not touching the view and it was already scrolled to the
    // bottom.
    var followTail = !readingHistory && !history.canScrollVertically(1);
    var text = new SpannableStringBuilder();
    var direction = BidiFormatter.getInstance();
    for (var value : segments.values()) {
      if (value.event() && !events.isChecked())
        continue;
      // Without translation the original is the only text. Segments flagged spokenItalian always
      // show their original; other segments follow the switch.
      var visibleOriginal = !translating || value.spokenItalian() || original.isChecked();
      var visibleItalian = translating && italian.isChecked() && !value.italian().isEmpty();
      if (!value.event() && !visibleOriginal && !visibleItalian)
        continue;
      // Translations and events are separated by a blank line, as is anything after text that ends
      // in ']'. Plain transcription segments are joined with a space into running text.
      if (text.length() > 0)
        text.append(translating || value.event()
            || text.charAt(text.length() - 1) == ']' ? "\n\n" : " ");
      var segmentStart = text.length();
      if (value.event()) {
        text.append(value.original());
        // Event entries get a fixed colour and skip the italic styling below.
        text.setSpan(new ForegroundColorSpan(0xFF80DFE7), segmentStart, text.length(), 0);
        continue;
      }
      else {
        if (visibleOriginal)
          text.append(direction.unicodeWrap(value.original()));
        if (visibleItalian) {
          if (text.length() > segmentStart)
            text.append("\n");
          text.append("Italiano · ").append(value.italian());
        }
      }
      // Provisional segments are shown in italics.
      if (value.provisional())
        text.setSpan(new StyleSpan(Typeface.ITALIC), segmentStart, text.length(), 0);
    }
    transcript.setText(text);
    if (followTail)
      history.post(() -> {
        if (!readingHistory && history.getScrollY() == offset)
          history.scrollTo(0, transcript.getHeight());
      });
  }

  /**
   * Ignores null messages and messages equal to the current text.
   */
  private void showStatus(String value) {
    if (value != null && !value.contentEquals(status.getText()))
      status.setText(value);
  }

  /**
   * Remote audio goes only to the remote translation. The field is read once, so a reset to null
   * from another thread cannot fall between the check and the call.
   */
  void remoteAudio(short[] input) {
    var value = remoteTranslation;
    if (value != null)
      value.capture(input, input.length);
  }

  /**
   * Always discards the current remote translation and rebuilds it only while the switch is on and
   * a translating session runs. That is why start, close and the switch all call it.
   */
  private void updateRemote() {
    if (remoteTranslation != null)
      remoteTranslation.close();
    remoteTranslation = null;
    if (!remote.isChecked() || translation == null || !translating)
      return;
    remoteTranslation = new AmbientTranslation(activity,
        codes[language.getSelectedItemPosition()], value -> {
      // Shows only the latest remote segment, replacing the previous one.
      remoteTranscript.setText("COMUNICAZIONE REMOTA\nOriginale\n"
          + value.original() + "\nItaliano\n"
          + (value.italian().isBlank() ? "In elaborazione…" : value.italian()));
      if (voice != null && speech.isChecked() && !value.italian().isBlank()) {
        var session = attached;
        // Remote speech plays only if the session is unchanged and both the remote and speech
        // switches are still on. The result of speak is not checked here.
        voice.speak(value.italian(), samples -> activity.runOnUiThread(() -> {
          if (samples != null && session == attached && remote.isChecked()
              && speech.isChecked())
            session.mix().play(samples);
        }));
      }
    }, status::setText);
  }

  /**
   * A stop in listening also stops a running session.
   */
  void listeningChanged(boolean listening) {
    if (!listening && translation != null)
      close();
  }

  @Override
  public void close() {
    if (attached != null) {
      attached.translation(null);
      attached.mix().clear();
      // Resets the mix to 1 and 0.35, which are the sliders' initial values rather than their
      // current positions.
      attached.mix().volume(1, 0.35f);
    }
    if (translation != null)
      translation.close();
    translation = null;
    // With translation now null, this only closes the remote translation.
    updateRemote();
    if (voice != null)
      voice.close();
    voice = null;
    attached = null;
    language.setEnabled(true);
    transcribe.setEnabled(true);
    translate.setEnabled(true);
    transcribe.setText("Trascrivi ambiente");
    this.translate.setText("Traduci ambiente");
    status.setText("Ambiente LIVE fermo");
  }
}
