/*
 * Runs offline transcription through a native library whose model is loaded from an app asset on
 * first use. supports tells callers which language codes this engine accepts. transcribe is
 * synchronized, so loading and decoding never overlap on the one native model, and it turns the
 * native reply into a Transcript of text and detected language.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

final class AscSpeech {
    private static final Set<String> LANGUAGES =
            Set.of("ar", "es", "cmn", "it", "auto");
    /**
     * Set only after the model initializes, so a failed load is tried again on the next call.
     */
    private static boolean loaded;

    static boolean supports(String language) {
        return LANGUAGES.contains(language);
    }

    static synchronized DeviceLanguage.Transcript transcribe(Context context,
                                                             byte[] pcm,
                                                             String language)
            throws IOException {
        // "cmn" is passed as "zh"; empty audio returns at once without loading anything.
        var code = language.equals("cmn") ? "zh" : language;
        if (pcm.length == 0) return new DeviceLanguage.Transcript("", code);
        var started = SystemClock.elapsedRealtime();
        try {
            if (!loaded) {
                System.loadLibrary("apparecchio_asc");
                // openFd gives a descriptor with an offset and length inside the package for the
                // native side to read, which works only for assets stored uncompressed.
                try (AssetFileDescriptor model = context.getAssets()
                        .openFd("asc/ggml-base-q5_1.bin")) {
                    if (!initialize(model.getParcelFileDescriptor().getFd(),
                            model.getStartOffset(), model.getLength())) {
                        throw new IOException("Impossibile inizializzare il modello vocale ASC.");
                    }
                }
                loaded = true;
                Log.i("AscSpeech", "Modello caricato in "
                        + (SystemClock.elapsedRealtime() - started) + " ms");
            }
            var inference = SystemClock.elapsedRealtime();
            var result = decode(pcm, code);
            // pcm.length / 32 reads as milliseconds for 16 kHz 16-bit mono: 32000 bytes log as
            // 1000 ms.
            Log.i("AscSpeech", language + ": " + pcm.length / 32 + " ms audio, "
                    + (SystemClock.elapsedRealtime() - inference) + " ms calcolo, "
                    + (result == null ? "errore" : result.length + " byte di testo"));
            if (result == null) {
                throw new IOException("Trascrizione offline ASC non riuscita.");
            }
            // The first line holds the detected language, the rest the text.
            var text = new String(result, StandardCharsets.UTF_8);
            var separator = text.indexOf('\n');
            // A reply with no newline has no language line, so it is rejected rather than guessed
            // at.
            if (separator < 0) {
                throw new IOException("Risposta del riconoscitore ASC non valida.");
            }
            return new DeviceLanguage.Transcript(
                    text.substring(separator + 1).trim(),
                    text.substring(0, separator));
        } catch (LinkageError error) {
            throw new IOException("Motore vocale ASC non disponibile su questo dispositivo.", error);
        }
    }

    private static native boolean initialize(int descriptor, long offset,
                                             long length);

    private static native byte[] decode(byte[] pcm, String language);
}
