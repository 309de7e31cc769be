/*
 * Mixes playback into microphone buffers in place: a translated voice clip, a note clip with an
 * optional completion callback, and a queue of remote clips, each with its own gain. Setters
 * replace clips or gains through volatile fields, while apply, called once per buffer, advances
 * clip positions.
 */
package org.torterix.apparecchio;

import java.util.concurrent.ArrayBlockingQueue;

final class AudioMix {
    /**
     * A sample array with its playback position; completed, if set, runs once when the clip ends.
     */
    private static final class Clip {
        final short[] pcm;
        final Runnable completed;
        int position;

        Clip(short[] pcm) {
            this(pcm, null);
        }

        Clip(short[] pcm, Runnable completed) {
            this.pcm = pcm;
            this.completed = completed;
        }
    }

    private volatile Clip note;
    private volatile Clip voice;
    /**
     * Up to five remote clips; when full the oldest queued one is dropped.
     */
    private final ArrayBlockingQueue<Clip> remoteQueue =
            new ArrayBlockingQueue<>(5);
    /**
     * Remote clip now playing; only apply and clearRemote change it.
     */
    private Clip remote;
    private volatile float remoteLevel = 0.40f;
    private volatile float ambient = 1;
    private volatile float translated = 0.35f;

    void remoteVolume(float level) {
        remoteLevel = level;
    }

    void playRemote(short[] pcm) {
        if (!remoteQueue.offer(new Clip(pcm))) {
            remoteQueue.poll();
            remoteQueue.offer(new Clip(pcm));
        }
    }

    void clearRemote() {
        remoteQueue.clear();
        remote = null;
    }

    void playNote(short[] pcm) {
        note = new Clip(pcm);
    }

    void playNote(short[] pcm, Runnable completed) {
        note = new Clip(pcm, completed);
    }

    void volume(float ambientGain, float translationGain) {
        ambient = ambientGain;
        translated = translationGain;
    }

    void clear() {
        voice = null;
    }

    void play(short[] pcm) {
        voice = new Clip(pcm);
    }

    /**
     * Reads the clip and gain fields once, so a change during the loop takes effect at the next
     * buffer. It returns with the buffer untouched when nothing is left to play and ambient gain
     * is 1.
     */
    void apply(short[] microphone, int samples) {
        var speech = voice;
        var generated = note;
        var gain = ambient;
        var translation = translated;
        if ((speech == null || speech.position >= speech.pcm.length)
                && (generated == null || generated.position >= generated.pcm.length)
                && remote == null && remoteQueue.isEmpty() && gain == 1) return;
        for (var index = 0; index < samples; index++) {
            short voiceSample = 0;
            short noteSample = 0;
            short remoteSample = 0;
            if (speech != null && speech.position < speech.pcm.length) {
                voiceSample = speech.pcm[speech.position++];
            }
            if (generated != null && generated.position < generated.pcm.length) {
                noteSample = generated.pcm[generated.position++];
            }
            // When a remote clip ends, the next queued one starts at the following sample, so
            // clips play back to back.
            var current = remote;
            if (current == null || current.position >= current.pcm.length) {
                do current = remoteQueue.poll(); while (current != null && current.pcm.length == 0);
                remote = current;
            }
            if (current != null) remoteSample = current.pcm[current.position++];
            // Step past the end once so the completion callback runs only once.
            if (generated != null && generated.position == generated.pcm.length
                    && generated.completed != null) {
                generated.position++;
                // completed runs on the thread calling apply, inside the mixing loop.
                generated.completed.run();
            }
            // Notes always use a fixed 0.65 gain. E.g. mic 30000 at gain 1 plus voice 20000 at
            // 0.35 gives 37000, which is clamped to 32767.
            var mixed = microphone[index] * gain
                    + voiceSample * translation
                    + remoteSample * remoteLevel + noteSample * 0.65f;
            microphone[index] = (short) Math.max(Short.MIN_VALUE,
                    Math.min(Short.MAX_VALUE, Math.round(mixed)));
        }
    }
}
