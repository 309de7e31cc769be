/*
 * Classifies one window of 16-bit PCM with the classifier loaded from "yamnet.tflite" and reduces
 * its categories to two answers: whether speech is present, and which of a few mapped sound events
 * scored highest, given by its Italian name. detect and close share the classifier under the
 * object's lock, so close cannot run while a classification is in progress. A closed instance
 * keeps answering with no speech and no event.
 */
package org.torterix.apparecchio;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.tensorflow.lite.support.audio.TensorAudio;
import org.tensorflow.lite.task.audio.classifier.AudioClassifier;

final class SoundEvents implements AutoCloseable {
  static final int WINDOW = 15_600;
  /**
   * The speech score is the maximum over all of these labels.
   */
  private static final Set<String> VOICE = Set.of("Speech", "Conversation", "Narration, monologue",
      "Child speech, kid speaking", "Male speech, man speaking", "Female speech, woman speaking");
  /**
   * Only these labels can be reported as events, and the Italian text is what callers receive.
   */
  private static final Map<String, String> LABELS = Map.of("Bark", "Cane che abbaia",
      "Doorbell", "Campanello", "Siren", "Sirena", "Knock", "Bussano alla porta",
      "Shatter", "Oggetto che si frantuma");

  private final AudioClassifier classifier;
  private final TensorAudio input;
  private boolean closed;

  SoundEvents(Context context) throws IOException {
    classifier = AudioClassifier.createFromFile(context, "yamnet.tflite");
    input = classifier.createInputTensorAudio();
  }

  synchronized Detection detect(short[] pcm, float threshold) {
    if (closed)
      return new Detection(false, "");
    input.load(pcm);
    var speech = 0f;
    var sound = "";
    for (var results : classifier.classify(input))
      for (var category : results.getCategories()) {
        var label = category.getLabel();
        var score = category.getScore();
        if (VOICE.contains(label))
          speech = Math.max(speech, score);
        // A later event must score at least as high as the best one so far.
        if (LABELS.containsKey(label) && score >= threshold) {
          sound = LABELS.get(label);
          threshold = score;
        }
      }
    // Speech counts only at 0.22 or more and, when an event won, at least 60% of that event's
    // score, which threshold now holds: an event at 0.5 with speech at 0.35 passes, since 0.35 >=
    // 0.30, but speech at 0.25 fails.
    var spoken = speech >= 0.22f && (sound.isEmpty() || speech >= threshold * 0.6f);
    return new Detection(spoken, sound);
  }

  @Override
  public synchronized void close() {
    // Repeated calls are harmless because the classifier is released only once.
    if (!closed)
      classifier.close();
    closed = true;
  }

  record Detection(boolean speech, String event) {
  }
}
