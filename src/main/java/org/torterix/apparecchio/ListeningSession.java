/*
 * Plays the chosen microphone into the chosen headphones through BustaBanda. start opens both
 * devices at 48 kHz mono 16-bit and runs one audio thread that, block by block, reads the
 * microphone, hands the raw block to the voice-note capture, the ambient translation and the
 * Comunica channel that are attached, processes it with the current Settings, mixes in the
 * playback of mix() and writes it to the headphones. stop ends the loop; the thread then releases
 * both devices and reports the end once, on the main thread.
 */
package org.torterix.apparecchio;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * A session runs at most once: start sets loop and nothing clears it, so any later start returns
 * without opening devices, even after stop.
 */
final class ListeningSession {
    /**
     * The headphone track is built with these attributes: media usage, speech content.
     */
    static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    /**
     * The input, the output and the BustaBanda processor all use this one rate, so blocks pass
     * between them unchanged in timing.
     */
    private static final int RATE = 48_000;
    /**
     * 10 ms of audio per block.
     */
    private static final int BLOCK = 480;

    /**
     * The record holds its arrays by reference. The loop reconfigures only when a different
     * Settings object is installed, so changing an array inside an installed record would not
     * reach the processor.
     */
    record Settings(int[] bands, int[] frequencies, int[] widths, int gain, int boost, int noise,
                    boolean voice, boolean dynamics, boolean impulse, int[] threeBands) {}

    private final AudioDeviceInfo microphone;
    private final AudioDeviceInfo headset;
    private final Consumer<String> status;
    private final Consumer<String> end;
    private final AudioMix mix = new AudioMix();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written from the main thread and read once per block by the audio thread; volatile makes
     * each new value visible from the next block on.
     */
    private volatile Settings settings;
    private volatile Connect connection;
    private volatile AmbientTranslation translation;
    private volatile VoiceBox.Capture voiceNote;
    private volatile String stopMessage;
    /**
     * Read and written only inside the synchronized start and stop.
     */
    private Thread loop;

    ListeningSession(AudioDeviceInfo microphone, AudioDeviceInfo headset, Settings settings,
                     Consumer<String> status, Consumer<String> end) {
        this.microphone = microphone;
        this.headset = headset;
        this.settings = settings;
        this.status = status;
        this.end = end;
    }

    AudioMix mix() {
        return mix;
    }

    /**
     * The block in progress finishes with the old settings; the new ones apply from the next
     * block.
     */
    void update(Settings next) {
        settings = next;
    }

    /**
     * As with translation and voiceNote, null detaches; the loop checks for null on every block.
     */
    void connection(Connect channel) {
        connection = channel;
    }

    void translation(AmbientTranslation value) {
        translation = value;
    }

    void voiceNote(VoiceBox.Capture capture) {
        voiceNote = capture;
    }

    /**
     * Throws IllegalStateException, with both devices released, when either can't be opened.
     */
    synchronized void start() {
        // Any second call is ignored, whether the first loop is still running or has ended.
        if (loop != null) return;
        // One builder serves both devices, and setChannelMask changes it in place, so each build
        // must come right after its own mask.
        var format = new AudioFormat.Builder().setSampleRate(RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT);
        // At least eight blocks: 480 × 8 = 3840 bytes, that is 1920 samples or 40 ms, raised to
        // the recorder's minimum when that is larger. The track gets the same size.
        var bytes = Math.max(BLOCK * 8, AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord input = null;
        AudioTrack output = null;
        try {
            input = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(format.setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                    .setBufferSizeInBytes(bytes).build();
            output = new AudioTrack.Builder().setAudioAttributes(ATTRIBUTES)
                    .setAudioFormat(format.setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(bytes).build();
            // A builder can return an uninitialized object instead of throwing; this turns that
            // case into the same failure path, so the catch releases both.
            if (input.getState() != AudioRecord.STATE_INITIALIZED
                    || output.getState() != AudioTrack.STATE_INITIALIZED)
                throw new IllegalStateException("Microfono o cuffie non disponibili.");
            // The devices are chosen before recording and playback begin.
            input.setPreferredDevice(microphone);
            output.setPreferredDevice(headset);
            input.startRecording();
            output.play();
        } catch (RuntimeException failed) {
            // A builder that threw leaves its variable null, so only the devices actually created
            // are released.
            if (input != null) input.release();
            if (output != null) output.release();
            // Any other runtime error is wrapped and kept as the cause.
            throw failed instanceof IllegalStateException state ? state
                    : new IllegalStateException(failed);
        }
        // Final copies for the lambda; from here on, only the audio thread uses and releases the
        // two devices.
        var record = input;
        var track = output;
        loop = new Thread(() -> run(record, track), "Ascolto");
        loop.start();
    }

    /**
     * Only the first call counts, and only once the loop runs.
     */
    synchronized void stop(String message) {
        // Setting stopMessage is the whole stop. The loop sees it at its next check, once the
        // current read returns, and the release happens on the audio thread.
        if (loop != null && stopMessage == null) stopMessage = message;
    }

    private void run(AudioRecord input, AudioTrack output) {
        // Created and used only on the audio thread, so its state is never shared.
        var processor = new BustaBanda(RATE);
        // null guarantees the first block differs from settings and configures the processor.
        Settings applied = null;
        var block = new short[BLOCK];
        var bytes = new byte[BLOCK * 2];
        var flowing = false;
        try {
            while (stopMessage == null) {
                var count = input.read(block, 0, BLOCK);
                // A negative count is an AudioRecord error code; leaving the loop with stopMessage
                // still null reports the microphone-failure message.
                if (count < 0) break;
                // No samples arrived: nothing to hand on or play, so read again.
                if (count == 0) continue;
                // Each consumer is read into a local once, so a detach between the null check and
                // the call can't reach the call. All consumers get the raw block, before
                // processing and the mix.
                var capture = voiceNote;
                if (capture != null) capture.accept(block, count);
                var ambient = translation;
                if (ambient != null) ambient.capture(block, count);
                var channel = connection;
                if (channel != null) channel.capture(block, count);
                var current = settings;
                // Reference comparison: configure runs once per installed Settings object, not on
                // every block.
                if (current != applied) {
                    processor.configure(current.bands(), current.frequencies(), current.widths(),
                            current.gain(), current.noise(), current.voice(), current.dynamics(),
                            current.impulse(), current.boost(), current.threeBands());
                    applied = current;
                }
                processor.process(block, count);
                mix.apply(block, count);
                // Packs little-endian 16-bit, low byte first: the sample -2 (0xFFFE) becomes 0xFE
                // then 0xFF, and 480 samples fill 960 bytes.
                for (var index = 0; index < count; index++) {
                    bytes[index * 2] = (byte) block[index];
                    bytes[index * 2 + 1] = (byte) (block[index] >> 8);
                }
                output.write(bytes, 0, count * 2);
                if (!flowing) {
                    flowing = true;
                    main.post(() -> {
                        // Checked again on the main thread, so the listening status is not shown
                        // once a stop has been requested.
                        if (stopMessage == null)
                            status.accept("In ascolto: il microfono arriva nelle cuffie.");
                    });
                }
            }
        } finally {
            // Runs after a normal stop, a read error or an exception in processing, so the devices
            // are always released here on the audio thread.
            input.stop();
            input.release();
            output.stop();
            output.release();
            // Read once into a final local for the posted lambda; a stop call after this point no
            // longer changes the reported end.
            var ending = stopMessage != null ? stopMessage
                    : "Il microfono non risponde. Ascolto fermato.";
            main.post(() -> end.accept(ending));
        }
    }
}
