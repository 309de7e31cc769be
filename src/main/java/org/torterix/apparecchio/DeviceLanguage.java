/*
 * Turns 16-bit mono PCM speech into a `Transcript` and translates transcripts into Italian.
 * Languages that `AscSpeech` supports are transcribed offline from an in-memory copy of the audio.
 * If that fails, it can fall back to the online Android recognizer. Other languages go to the
 * Android `SpeechRecognizer`, which reads the audio from a pipe. A `Recognition` is started and
 * torn down on the main looper while a worker thread feeds the pipe and the caller waits on a
 * future. The caller must not be the main thread, since the work the wait depends on runs there. A
 * static semaphore lets only one recognition run at a time across all instances, and `close` sets
 * a flag that every stage checks before going on.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

final class DeviceLanguage implements AutoCloseable {
    /**
     * Fair single permit shared by all instances. `recognize` takes it before building a session
     * and gives it back in its finally block.
     */
    private static final Semaphore SPEECH = new Semaphore(1, true);
    /**
     * Maps the short codes callers pass to the tags the recognizer expects. "auto" has no entry,
     * so its session starts with an empty language, and all of these tags become the candidates
     * for language switching.
     */
    private static final Map<String, String> TAGS = Map.of(
            "it", "it-IT",
            "en", "en-US",
            "ar", "ar-SA",
            "cmn", "zh-CN",
            "es", "es-ES");

    private final Context context;
    private final Consumer<String> status;
    /**
     * Session start, recognizer callbacks, status reports and disposal are all posted here, so the
     * recognizer is only touched from the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Caches one ML Kit translator per source language, guarded by synchronizing on the map
     * itself; `close` closes and clears it.
     */
    private final Map<String, Translator> translators = new HashMap<>();
    /**
     * Volatile because the audio, caller and main threads all read it to abandon work after
     * `close`.
     */
    private volatile boolean closed;

    DeviceLanguage(Context context, Consumer<String> status) {
        this.context = context.getApplicationContext();
        this.status = status;
    }

    /**
     * Passes at once for `AscSpeech` languages. Otherwise it needs API 33+ and on-device
     * recognition, or it throws `IOException`. `Recognition.start` calls it again.
     */
    static void check(Context context, String language) throws IOException {
        if (AscSpeech.supports(language)) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            throw new IOException("Serve il riconoscimento vocale sul dispositivo con Android 13 o successivo.");
        }
    }

    /**
     * One-shot path. `AscSpeech` languages reuse the streaming overload with a no-op listener.
     * Others use the on-device recognizer with a 20 s limit and no live results, so a timeout
     * always throws rather than returning a partial transcript.
     */
    Transcript transcribe(short[] pcm, String language) throws Exception {
        if (AscSpeech.supports(language)) {
            return transcribe(language, output -> writePcm(output, pcm), ignored -> {});
        }
        return recognize(language, output -> writePcm(output, pcm), ignored -> {}, 20, false);
    }

    /**
     * For `AscSpeech` the whole audio is buffered before transcribing, so the bytes can be
     * replayed to the Android recognizer if offline transcription throws `IOException` and
     * `canUseAndroidFallback` allows it. Other languages stream straight to the on-device
     * recognizer with a 17 s limit and live interim results.
     */
    Transcript transcribe(String language, AudioSource audio, Consumer<Transcript> interim)
            throws Exception {
        if (AscSpeech.supports(language)) {
            var buffered = new ByteArrayOutputStream();
            audio.write(buffered);
            // Writing may block for the length of the recording, so cancellation is checked again
            // once it returns.
            if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            byte[] pcm = buffered.toByteArray();
            try {
                report("Trascrizione offline ASC in corso");
                Transcript result = AscSpeech.transcribe(context, pcm, language);
                if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedException();
                return result;
            } catch (IOException offlineFailure) {
                if (!canUseAndroidFallback(language)) throw offlineFailure;
                report("Riconoscimento Android. L’audio può essere inviato per la trascrizione.");
                // `allowOnline` true makes the session use the default recognizer instead of the
                // on-device one, which the status message above warns about.
                return recognize(language, out -> out.write(pcm), interim, 17, true, true);
            }
        }
        return recognize(language, audio, interim, 17, true);
    }

    /**
     * The fallback needs API 33+, an available recognizer, API 34+ for "auto" (language-switch
     * extras), and an active network reported as validated.
     */
    private boolean canUseAndroidFallback(String language) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || !SpeechRecognizer.isRecognitionAvailable(context)) return false;
        if (language.equals("auto")
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
        var connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity == null) return false;
        var network = connectivity.getActiveNetwork();
        if (network == null) return false;
        var capabilities = connectivity.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private Transcript recognize(
            String language,
            AudioSource audio,
            Consumer<Transcript> interim,
            int maxSeconds,
            boolean liveResults) throws Exception {
        return recognize(language, audio, interim, maxSeconds, liveResults, false);
    }

    /**
     * Posts `start` to the main thread and waits up to `maxSeconds`. An `IOException` cause is
     * rethrown as is, and any other failure is wrapped. On timeout a live session returns its last
     * interim transcript. The finally block cancels the future so late callbacks see it as done,
     * stops the audio thread, disposes on the main thread and releases the permit.
     */
    private Transcript recognize(
            String language,
            AudioSource audio,
            Consumer<Transcript> interim,
            int maxSeconds,
            boolean liveResults,
            boolean allowOnline) throws Exception {
        // Only one recognition session runs at a time.
        SPEECH.acquire();
        Recognition recognition = new Recognition(language, audio, interim, liveResults, allowOnline);
        try {
            // The semaphore wait may have been long, so `close` may have happened meanwhile.
            if (closed) throw new InterruptedException();
            main.post(recognition::start);
            return recognition.result.get(maxSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof IOException io) throw io;
            throw new IOException("Riconoscimento vocale non disponibile.", failure);
        } catch (TimeoutException timeout) {
            return recognition.recoverOrThrow(
                    new IOException("Il riconoscimento vocale non ha risposto.", timeout));
        } finally {
            recognition.result.cancel(false);
            if (recognition.audioThread != null) recognition.audioThread.interrupt();
            main.post(recognition::dispose);
            SPEECH.release();
        }
    }

    String translate(Transcript transcript) throws Exception {
        if (transcript.language().isBlank()) {
            throw new IOException("Lingua non rilevata. Scegli la lingua del parlato.");
        }
        // `fromLanguageTag` returns null for tags ML Kit cannot translate. Italian input is
        // returned untranslated.
        String code = TranslateLanguage.fromLanguageTag(transcript.language());
        if (code == null) throw new IOException("Lingua non supportata.");
        if (TranslateLanguage.ITALIAN.equals(code)) return transcript.text();
        Translator translator;
        synchronized (translators) {
            // Checked inside the lock, so no translator is created after `close` has cleared the
            // map.
            if (closed) throw new InterruptedException();
            translator = translators.computeIfAbsent(code, source -> Translation.getClient(
                    new TranslatorOptions.Builder()
                            .setSourceLanguage(source)
                            .setTargetLanguage(TranslateLanguage.ITALIAN)
                            .build()));
        }
        report("Preparazione dei modelli di traduzione");
        try {
            // Downloads the model on first use, with up to two minutes allowed. Translating then
            // has 12 s. Failures or timeouts of either step become one `IOException`, while
            // interruption propagates.
            Tasks.await(
                    translator.downloadModelIfNeeded(new DownloadConditions.Builder().build()),
                    2, TimeUnit.MINUTES);
            return Tasks.await(translator.translate(transcript.text()), 12, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException offline) {
            throw new IOException(
                    "Modelli di traduzione non disponibili. Controlla la connessione al primo uso.",
                    offline);
        }
    }

    /**
     * One recognizer session. Whichever of the callbacks, the audio thread or the caller's timeout
     * resolves `result` first wins, and later completions are ignored because the future is
     * already done.
     */
    private final class Recognition implements RecognitionListener {
        private final String code;
        private final AudioSource source;
        private final Consumer<Transcript> interim;
        private final boolean live;
        private final boolean systemFallback;
        private final LiveTranscript transcript = new LiveTranscript();
        private final CompletableFuture<Transcript> result = new CompletableFuture<>();
        /**
         * Tag used in every `Transcript`. It is only written on the main thread and may change
         * mid-session in "auto" mode.
         */
        private String language;
        private volatile Thread audioThread;
        /**
         * Last published interim transcript. It is read by the waiting thread in `recoverOrThrow`,
         * hence volatile.
         */
        private volatile Transcript latest;
        private SpeechRecognizer recognizer;
        private ParcelFileDescriptor reader;
        private ParcelFileDescriptor writer;
        /**
         * Scheduled 1.6 s after audio ends in live mode. If the recognizer has not ended by then,
         * the session resolves with the last interim or fails.
         */
        private final Runnable finishAfterAudio = () -> {
            if (!result.isDone()) {
                recover(new IOException("Il riconoscitore non ha chiuso il segmento audio."));
            }
        };

        Recognition(String code, AudioSource source, Consumer<Transcript> interim,
                boolean live, boolean systemFallback) {
            this.code = code;
            this.source = source;
            this.interim = interim;
            this.live = live;
            this.systemFallback = systemFallback;
            language = TAGS.getOrDefault(code, "");
        }

        /**
         * Returns early if the caller already timed out or closed before this post ran. The pipe's
         * read end goes to the recognizer, and the write end goes to the audio thread. The
         * declared format (mono, 16-bit, 16000 Hz) must match what `writePcm` produces. The
         * segmented session makes results arrive through `onSegmentResults` and end with
         * `onEndOfSegmentedSession`.
         */
        void start() {
            if (closed || result.isDone()) return;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                result.completeExceptionally(new IOException("Serve Android 13 o successivo."));
                return;
            }
            try {
                check(context, code);
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                reader = pipe[0];
                writer = pipe[1];
                var intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(
                                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, reader)
                        .putExtra(
                                RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                        .putExtra(
                                RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                                AudioFormat.ENCODING_PCM_16BIT)
                        .putExtra(
                                RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000)
                        .putExtra(
                                RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                                RecognizerIntent.EXTRA_AUDIO_SOURCE);
                // On API 33 "auto" falls through to the else branch and sends an empty language.
                if (code.equals("auto")
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    var candidates = new ArrayList<>(TAGS.values());
                    intent.putExtra(
                            RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, "balanced")
                            .putStringArrayListExtra(
                                    RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES,
                                    candidates)
                            .putStringArrayListExtra(
                                    RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES,
                                    candidates);
                } else {
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                }
                recognizer = systemFallback
                        ? SpeechRecognizer.createSpeechRecognizer(context)
                        : SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
                recognizer.setRecognitionListener(this);
                recognizer.startListening(intent);
                // Started after `startListening`, so the recognizer is already attached to the
                // read end when bytes arrive.
                audioThread = new Thread(
                        () -> writeAudio(writer), "Audio del riconoscimento");
                audioThread.start();
            } catch (Exception failure) {
                result.completeExceptionally(failure);
            }
        }

        private void writeAudio(ParcelFileDescriptor writeEnd) {
            // Closing the stream closes the write end, which tells the recognizer the audio has
            // ended.
            try (var output = new ParcelFileDescriptor.AutoCloseOutputStream(writeEnd)) {
                source.write(output);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag. No delayed finish is scheduled, because the session
                // is being torn down.
                Thread.currentThread().interrupt();
            } catch (IOException failure) {
                if (!result.isDone()) {
                    main.post(() -> recover(new IOException(
                            "Il riconoscitore Android non ha accettato l’audio.", failure)));
                }
                return;
            }
            // A failed write returns above, so this only runs after the full audio was written.
            if (live && !result.isDone()) main.postDelayed(finishAfterAudio, 1_600);
        }

        private String phrase(Bundle results) {
            List<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Takes the top hypothesis, or "" when the bundle has none.
            return values == null || values.isEmpty() ? "" : values.get(0).trim();
        }

        private void publish(String text) {
            if (text.isBlank()) return;
            Transcript value = new Transcript(text, language);
            // Record equality compares text and language, so an identical repeat is not sent to
            // the listener again.
            if (value.equals(latest)) return;
            latest = value;
            interim.accept(value);
        }

        private void finish(String text) {
            // Completes with the output of `transcript.finish` for the final text and the current
            // language. It has no effect if `result` is already done.
            result.complete(new Transcript(transcript.finish(text), language));
        }

        /**
         * Only live sessions with at least one interim result can recover. For example, the
         * one-shot `transcribe(short[], ...)` is never live, so it always throws here.
         */
        private Transcript recoverOrThrow(IOException failure) throws IOException {
            Transcript value = latest;
            if (!live || value == null) throw failure;
            return value;
        }

        private void recover(IOException failure) {
            try {
                result.complete(recoverOrThrow(failure));
            } catch (IOException error) {
                result.completeExceptionally(error);
            }
        }

        /**
         * Runs on the main thread after the caller stops waiting. Every resource can still be null
         * if `start` never ran or failed early, hence the checks.
         */
        void dispose() {
            main.removeCallbacks(finishAfterAudio);
            if (audioThread != null) audioThread.interrupt();
            if (recognizer != null) {
                recognizer.cancel();
                recognizer.destroy();
            }
            closePipe(reader);
            closePipe(writer);
        }

        private static void closePipe(ParcelFileDescriptor pipe) {
            if (pipe == null) return;
            try {
                pipe.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void onLanguageDetection(Bundle results) {
            // The bundle is read only on API 34+, and it only changes the language in "auto" mode,
            // affecting transcripts produced after this point.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
            String detected = results.getString(SpeechRecognizer.DETECTED_LANGUAGE);
            if (code.equals("auto") && detected != null) language = detected;
        }

        @Override
        public void onSegmentResults(Bundle results) {
            if (result.isDone()) return;
            publish(transcript.segment(phrase(results)));
        }

        @Override
        public void onEndOfSegmentedSession() {
            // Ends with an empty final phrase, leaving what `transcript` has accumulated to
            // `transcript.finish`.
            finish("");
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResults(Bundle results) {
            if (!result.isDone()) finish(phrase(results));
        }

        @Override
        public void onError(int error) {
            if (result.isDone()) return;
            // No match and speech timeout end normally with whatever was accumulated. A missing
            // language model triggers a download but still fails this attempt. Other errors
            // resolve through `recover`.
            if (error == SpeechRecognizer.ERROR_NO_MATCH
                    || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                finish("");
            } else if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED) {
                result.completeExceptionally(
                        new IOException("Lingua non supportata dal riconoscitore Android."));
            } else if (error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) {
                prepareSpeechModels();
                result.completeExceptionally(
                        new IOException("Preparazione della lingua di riconoscimento."));
            } else {
                recover(new IOException("Problema tecnico del riconoscitore Android."));
            }
        }

        private void prepareSpeechModels() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
            var intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            try {
                // "auto" requests every tag in `TAGS`. Failures are ignored so that `onError`
                // still goes on to complete `result`.
                for (String requested : code.equals("auto") ? TAGS.values() : List.of(language)) {
                    recognizer.triggerModelDownload(new Intent(intent).putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE, requested));
                }
            } catch (RuntimeException ignored) {
            }
        }

        @Override
        public void onPartialResults(Bundle results) {
            if (result.isDone()) return;
            publish(transcript.partial(phrase(results)));
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }

    /**
     * Two little-endian bytes per sample, so sample 0x1234 is written as 0x34 then 0x12. An empty
     * array writes nothing.
     */
    static void writePcm(OutputStream output, short[] audio) throws IOException {
        ByteBuffer encoded = ByteBuffer.allocate(audio.length * Short.BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);
        encoded.asShortBuffer().put(audio);
        output.write(encoded.array());
    }

    private void report(String message) {
        // Posted to the main thread, and dropped if `close` ran before the message is handled.
        main.post(() -> {
            if (!closed) status.accept(message);
        });
    }

    @Override
    public void close() {
        // Set first, so in-flight transcription, recognition and translation stop at their next
        // check.
        closed = true;
        synchronized (translators) {
            for (Translator translator : translators.values()) translator.close();
            translators.clear();
        }
    }

    @FunctionalInterface
    interface AudioSource {
        void write(OutputStream output) throws IOException, InterruptedException;
    }

    /**
     * `language` is a tag, or "" when none was known or detected, which `translate` rejects.
     */
    record Transcript(String text, String language) {
    }
}
