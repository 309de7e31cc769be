/*
 * Turns Italian text into mono 48 kHz 16-bit samples through the platform text-to-speech engine,
 * using a voice that needs no network. The engine's init status is posted to the main thread,
 * where the voice is chosen and ready is set. speak then synthesizes one utterance at a time to a
 * temporary WAV file in the cache. When the engine reports done or error, readWave parses the
 * file, the samples or null go to the caller's consumer, and the file is deleted.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.function.Consumer;

final class ItalianVoice implements AutoCloseable {
    private final Context context;
    private final TextToSpeech engine;
    /**
     * These are volatile because initialized writes ready outside the lock. pending and activeId
     * are only touched while holding the instance lock.
     */
    private volatile boolean ready, closed;
    private File pending;
    private String activeId;

    ItalianVoice(Context context) {
        this.context = context.getApplicationContext();
        engine = new TextToSpeech(this.context,
                status -> new Handler(Looper.getMainLooper()).post(() -> initialized(status)));
    }

    /**
     * Takes the first Italian voice that needs no network. If there is none, or setVoice fails,
     * ready stays false and every call to speak returns false.
     */
    private void initialized(int status) {
        if (status != TextToSpeech.SUCCESS || closed) return;
        var available = engine.getVoices();
        if (available == null) return;
        var voice = available.stream()
                .filter(item -> item.getLocale().getLanguage()
                        .equals(Locale.ITALIAN.getLanguage()))
                .filter(item -> !item.isNetworkConnectionRequired()).findFirst();
        ready = voice.isPresent() &&
                engine.setVoice(voice.get()) == TextToSpeech.SUCCESS;
    }

    /**
     * Returns true only when synthesis was queued. After a true result, play runs once, with the
     * samples or with null on failure, unless close runs first. After a false result, play is
     * never called.
     */
    boolean speak(String text, Consumer<short[]> play) {
        synchronized (this) {
            if (!ready || closed || pending != null) return false;
            try {
                var wav = File.createTempFile("italiano-", ".wav", context.getCacheDir());
                var utteranceId = wav.getName();
                pending = wav;
                activeId = utteranceId;
                // The listener is replaced on every call. finish checks both its own utterance id
                // and activeId, so callbacks from an earlier or cancelled utterance are ignored.
                engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    @Override public void onDone(String id) { finish(id, true); }
                    @Override public void onError(String id) { finish(id, false); }

                    private void finish(String id, boolean created) {
                        synchronized (ItalianVoice.this) {
                            if (!utteranceId.equals(id) ||
                                    !utteranceId.equals(activeId)) return;
                            try {
                                if (!created || closed) {
                                    if (!closed) play.accept(null);
                                } else play.accept(readWave(wav));
                            } catch (Exception failed) {
                                if (!closed) play.accept(null);
                            } finally {
                                pending = null;
                                activeId = null;
                                wav.delete();
                            }
                        }
                    }
                });
                if (engine.synthesizeToFile(text, new Bundle(), wav, utteranceId) !=
                        TextToSpeech.SUCCESS) {
                    pending = null;
                    activeId = null;
                    wav.delete();
                    return false;
                }
            } catch (Exception failed) {
                pending = null;
                activeId = null;
                return false;
            }
            return true;
        }
    }

    // Reads a 16-bit PCM WAV file, mixes it down to mono and resamples it to 48 kHz.
    private static short[] readWave(File file) throws Exception {
        try (var input = new RandomAccessFile(file, "r")) {
            if (input.readInt() != 0x52494646)
                throw new IllegalArgumentException("Formato voce");
            input.skipBytes(4);
            if (input.readInt() != 0x57415645)
                throw new IllegalArgumentException("Formato voce");
            var format = 0;
            var channels = 0;
            var sampleRate = 0;
            var bits = 0;
            // Walks the chunks in order and stops at one whose size is negative or runs past the
            // end of the file. Sample data is taken only after a format chunk has set format 1,
            // one or two channels, 8 to 96 kHz and 16 bits, and only up to 4,000,000 bytes. Any
            // other sample chunk is skipped like every other chunk.
            while (input.getFilePointer() + 8 <= input.length()) {
                var id = input.readInt();
                var bytes = Integer.reverseBytes(input.readInt());
                var start = input.getFilePointer();
                if (bytes < 0 || start + bytes > input.length()) break;
                if (id == 0x666d7420 && bytes >= 16) {
                    format = Short.toUnsignedInt(Short.reverseBytes(input.readShort()));
                    channels = Short.toUnsignedInt(Short.reverseBytes(input.readShort()));
                    sampleRate = Integer.reverseBytes(input.readInt());
                    // Skips the byte-rate and block-align fields to reach the bits-per-sample
                    // field.
                    input.skipBytes(6);
                    bits = Short.toUnsignedInt(Short.reverseBytes(input.readShort()));
                } else if (id == 0x64617461 && format == 1 &&
                        (channels == 1 || channels == 2) && sampleRate >= 8_000 &&
                        sampleRate <= 96_000 && bits == 16 && bytes <= 4_000_000) {
                    // Each stereo frame is averaged into one sample. For example, 1,000 bytes of
                    // stereo data give 250 frames.
                    var frames = bytes / (channels * 2);
                    var source = new short[frames];
                    for (var index = 0; index < frames; index++) {
                        var left = Short.reverseBytes(input.readShort());
                        source[index] = (short) (channels == 2 ?
                                (left + Short.reverseBytes(input.readShort())) / 2 : left);
                    }
                    // Resampling picks the earlier source sample without interpolation. 22,050
                    // frames at 22,050 Hz become 48,000 output frames, and output index 3 reads
                    // source index 3 × 22,050 / 48,000 = 1.
                    var outputFrames = (int) (frames * 48_000L / sampleRate);
                    var output = new short[outputFrames];
                    for (var index = 0; index < outputFrames; index++)
                        output[index] = source[(int) (((long) index * sampleRate) / 48_000L)];
                    return output;
                }
                // Chunks are padded to an even size.
                input.seek(start + bytes + (bytes & 1));
            }
        }
        // Reached when the walk ends without an acceptable sample chunk.
        throw new IllegalArgumentException("Audio italiano non supportato");
    }

    /**
     * Clearing activeId makes any later done or error callback return early.
     */
    @Override public synchronized void close() {
        closed = true;
        engine.stop();
        engine.shutdown();
        if (pending != null) pending.delete();
        pending = null;
        activeId = null;
    }
}
