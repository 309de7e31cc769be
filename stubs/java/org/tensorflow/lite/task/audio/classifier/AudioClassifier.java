/*
 * Stand-in for TensorFlow Lite Task Audio's AudioClassifier (the Task library is not served by any
 * registry reachable here). It runs no model; the asset it is given must exist. Its stated rule: a
 * window whose RMS (full scale 1.0) is under 0.01 scores nothing; otherwise the dominant frequency,
 * from the zero crossings, picks one label by band (Knock under 150 Hz, Speech to 400, Bark to
 * 800, Siren to 1600, Doorbell to 3200, Shatter above), scored min(1, 10 x RMS), and every other
 * label scores 0.
 */
package org.tensorflow.lite.task.audio.classifier;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.support.audio.TensorAudio;
import org.tensorflow.lite.support.label.Category;

public class AudioClassifier {
    private static final int RATE = 16_000;
    private static final String[] LABELS = {"Knock", "Speech", "Bark", "Siren", "Doorbell", "Shatter"};
    private static final int[] UPPER = {150, 400, 800, 1600, 3200, Integer.MAX_VALUE};

    private AudioClassifier() {}

    public static AudioClassifier createFromFile(Context context, String modelPath)
            throws IOException {
        context.getAssets().open(modelPath).close();
        return new AudioClassifier();
    }

    public TensorAudio createInputTensorAudio() {
        return TensorAudio.create(TensorAudio.TensorAudioFormat.builder().setChannels(1)
                .setSampleRate(RATE).build(), 15_600);
    }

    public List<Classifications> classify(TensorAudio audio) {
        var samples = audio.getTensorBuffer().getFloatArray();
        var power = 0.0;
        var crossings = 0;
        for (var index = 0; index < samples.length; index++) {
            power += samples[index] * samples[index];
            if (index > 0 && (samples[index - 1] < 0) != (samples[index] < 0)) crossings++;
        }
        var rms = Math.sqrt(power / Math.max(1, samples.length));
        var frequency = crossings / 2.0 / ((double) samples.length / RATE);
        var categories = new ArrayList<Category>();
        var chosen = false;
        for (var index = 0; index < LABELS.length; index++) {
            var here = !chosen && rms >= 0.01 && frequency < UPPER[index];
            chosen |= here;
            categories.add(new Category(LABELS[index], here ? (float) Math.min(1, 10 * rms) : 0));
        }
        return List.of(Classifications.create(categories, 0, "scores"));
    }

    public void close() {}
}
