/*
 * Exercises the translation panel: live transcription with partial results, translation of the
 * ambient audio and of the dialogue's voice, sound-event tags, the spoken Italian voice and the
 * AudioMix gains. Recognition is driven through Robolectric's SpeechRecognizer shadow, which the
 * tests feed with partial and final results. The panel and its transcript view are read by
 * reflection. Translations come from the translator stub, which marks each text with its source
 * language, for example "(en) good morning". Speech synthesis comes from the Speaker shadow where
 * a test asks for it.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    /**
     * A text-to-speech engine that, as the platform's does, reports its start, writes a 16-bit WAV
     * file (ten seconds of a 500 Hz tone at half scale, 16 kHz) and then reports the utterance done.
     */
    @Implements(TextToSpeech.class)
    public static class Speaker extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected int initTts() {
            // Success is reported through a post to the main looper, so the app's onInit runs only
            // when that looper is idled, not inside the constructor.
            new Handler(Looper.getMainLooper())
                    .post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
            return TextToSpeech.SUCCESS;
        }

        @Implementation
        @Override
        protected int synthesizeToFile(CharSequence text, Bundle params, File file, String id) {
            // 160,000 samples at 16 kHz make ten seconds; the buffer holds a 44-byte header plus 2
            // bytes for each sample, 320,044 bytes in all.
            var samples = 160_000;
            var wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            // The header fields go out little-endian in WAV order: mono, 16,000 samples a second,
            // 32,000 bytes a second (16,000 × 2), 2-byte frames of 16 bits.
            wav.putInt(0x46464952).putInt(36 + samples * 2).putInt(0x45564157).putInt(0x20746d66)
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000)
                    .putInt(32000).putShort((short) 2).putShort((short) 16).putInt(0x61746164)
                    .putInt(samples * 2);
            for (var index = 0; index < samples; index++)
                wav.putShort((short) (16384 * Math.sin(2 * Math.PI * 500 * index / 16000.0)));
            try (var output = new FileOutputStream(file)) {
                output.write(wav.array());
            } catch (Exception failed) {
                // When the file cannot be written, the engine returns ERROR and never calls
                // onDone.
                return TextToSpeech.ERROR;
            }
            // The listener is read before the thread starts, and onDone runs on that new thread,
            // so the completion does not wait for the main looper.
            var listener = getUtteranceProgressListener();
            new Thread(() -> listener.onDone(id)).start();
            return TextToSpeech.SUCCESS;
        }
    }

    private static TranslationPanel panel(Activity activity) {
        // Reads the activity's private "translation" field by name; renaming that field breaks
        // every test here.
        return ReflectionHelpers.getField(activity, "translation");
    }

    private static CharSequence history(Activity activity) {
        return ReflectionHelpers.<TextView>getField(panel(activity), "transcript").getText();
    }

    private static int sirens(Activity activity) {
        // A limit of −1 keeps trailing empty pieces, so the count is right even when the text ends
        // with a tag: "a[Sirena]" splits into "a" and "", which counts 1.
        return history(activity).toString().split("\\[Sirena]", -1).length - 1;
    }

    private static void language(Activity activity, int position) {
        // The third spinner on the screen is taken as the speech-language picker; the expected
        // texts tie position 1 to English, 4 to Spanish and 5 to Italian.
        Host.shown(activity.getWindow().getDecorView(), Spinner.class).get(2)
                .setSelection(position);
    }

    private static ShadowSpeechRecognizer recognizer() {
        // The panel starts recognition asynchronously, so this waits until a recognizer exists and
        // has been given its intent.
        Host.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .getLastRecognizerIntent() != null);
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle results(String text) {
        var results = new Bundle();
        // One hypothesis only, in the bundle key the platform's recognizer uses for results.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of(text)));
        return results;
    }

    @Test
    public void transcribesEnglishLiveWithPartialResultsInItalics() throws Exception {
        var activity = Host.start();
        language(activity, 1);
        // Without on-device recognition the panel refuses with the Android 13 message; with it, it
        // still refuses until listening is on.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        Host.click(activity, "Trascrivi ambiente");
        Host.find(activity,
                "Serve il riconoscimento vocale sul dispositivo con Android 13 o successivo.");
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        Host.click(activity, "Trascrivi ambiente");
        Host.find(activity, "Attiva prima Ascolta con le cuffie.");

        Host.listen(activity);
        Host.click(activity, "Trascrivi ambiente");
        var recognizer = recognizer();
        var intent = recognizer.getLastRecognizerIntent();
        // The recognizer gets the app's own 16 kHz audio through a file descriptor in
        // EXTRA_AUDIO_SOURCE, not the microphone.
        assertEquals(16000, intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0));
        ParcelFileDescriptor pipe = intent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE);
        // Robolectric's pipe is a file: its reader meets the end until more audio is written.
        var input = new FileInputStream(pipe.getFileDescriptor());
        // 3,200 bytes are 1,600 16-bit samples, a tenth of a second at 16 kHz.
        var bytes = new byte[3200];
        for (var read = 0; read < bytes.length; Thread.sleep(10))
            read += Math.max(0, input.read(bytes, read, bytes.length - read));
        var samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        var crossings = 0;
        for (var index = 1; index < samples.limit(); index++)
            if ((samples.get(index - 1) < 0) != (samples.get(index) < 0)) crossings++;
        // A 1 kHz tone crosses zero 200 times in 1,600 samples at 16 kHz.
        assertEquals(200, crossings, 12);

        recognizer.triggerOnPartialResults(results("hello"));
        Host.until(() -> history(activity).toString().equals("hello"));
        // The partial result is shown with one StyleSpan over its five characters.
        assertEquals(1, ((Spanned) history(activity)).getSpans(0, 5, StyleSpan.class).length);
        recognizer.triggerOnResults(results("hello world"));
        Host.until(() -> history(activity).toString().equals("hello world"));
        // The final result replaces the partial one and carries no span.
        assertEquals(0, ((Spanned) history(activity)).getSpans(0, 11, StyleSpan.class).length);

        Host.stop(activity);
        Host.find(activity, "Ambiente LIVE fermo");
        assertTrue(Host.find(activity, "Trascrivi ambiente").isEnabled());
        // After listening stops, both buttons are enabled again for the next run.
        assertTrue(Host.find(activity, "Traduci ambiente").isEnabled());
    }

    @Test
    public void translatesEnglishAndLeavesItalianSpeechAsItIs() {
        var activity = Host.start();
        language(activity, 1);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        Host.listen(activity);
        Host.click(activity, "Traduci ambiente");
        recognizer().triggerOnResults(results("good morning"));
        // The translation follows the original on a new line, labelled "Italiano · ", with the
        // stub's "(en) " mark.
        Host.until(() -> history(activity).toString()
                .equals("good morning\nItaliano · (en) good morning"));
        // The toggle hides the original line; the second click brings it back before the run is
        // stopped.
        Host.click(activity, "Mostra originale");
        assertEquals("Italiano · (en) good morning", history(activity).toString());
        Host.click(activity, "Mostra originale");
        Host.click(activity, "Ferma ambiente LIVE");
        Host.find(activity, "Ambiente LIVE fermo");

        language(activity, 5);
        Host.click(activity, "Traduci ambiente");
        // No recognizer result is injected here, yet the history must end with a "secondi di
        // audio" line, and no "Italiano" line may appear because the speech is already Italian.
        Host.until(() -> history(activity).toString().endsWith("secondi di audio"));
        assertTrue(!history(activity).toString().contains("Italiano"));
        Host.click(activity, "Ferma ambiente LIVE");
        Host.stop(activity);
    }

    @Test
    @Config(shadows = Speaker.class)
    public void speaksTranslationsIntoTheMixAtTheSlidersGains() {
        // Registers an Italian voice that needs no network, which the panel can pick for the
        // spoken translation.
        ShadowTextToSpeech.addVoice(new Voice("it-local", Locale.ITALY, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Set.of()));
        var activity = Host.start();
        language(activity, 1);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        Host.listen(activity);
        Host.click(activity, "Riproduci voce sintetica italiana");
        Host.click(activity, "Traduci ambiente");
        var recognizer = recognizer();
        // The microphone tone is set to zero so that heard() measures only the synthetic voice.
        Host.amplitude = 0;
        recognizer.triggerOnResults(results("good morning"));
        // The voice (RMS 0.354) at the "Mix italiano" default of 35%, then at 100%.
        Host.until(() -> Math.abs(Host.heard() - 0.354 * 0.35) < 0.01);
        ((SeekBar) Host.described(activity, "Mix italiano")).setProgress(100);
        Host.until(() -> Math.abs(Host.heard() - 0.354) < 0.01);

        // The microphone tone comes back at 0.1 and a second click turns the voice off, so only
        // processed ambient audio is left.
        Host.amplitude = 0.1;
        Host.click(activity, "Riproduci voce sintetica italiana");
        Host.until(Host::playsProcessed);
        ((SeekBar) Host.described(activity, "Mix ambiente")).setProgress(0);
        // With "Mix ambiente" at 0 the ambient audio must fall below 0.001.
        Host.until(() -> Host.heard() < 0.001);
        Host.click(activity, "Ferma ambiente LIVE");
        Host.stop(activity);
    }

    @Test
    public void showsSoundEventsAboveTheThresholdOnceEveryThreeSeconds() throws Exception {
        var activity = Host.start();
        Host.listen(activity);
        Host.click(activity, "Attiva eventi sonori");
        Host.click(activity, "Trascrivi ambiente");
        // At amplitude 0.1 the tone's RMS is about 0.0707; the classifier stub puts 1 kHz in its
        // Siren band (800 to 1,600 Hz) and scores it 10 × 0.0707 ≈ 0.71, so a single "[Sirena]"
        // tag appears.
        Host.until(() -> sirens(activity) == 1);
        // Windows last about a second; the same label waits 3 s of the host's clock.
        Thread.sleep(2_500);
        Host.idle();
        // 2.5 s of real time pass without moving the system clock, so the same label is not shown
        // again.
        assertEquals(1, sirens(activity));
        // Moving the system clock 3 s forward lets the next window add a second tag.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Host.until(() -> sirens(activity) == 2);
        // The 1 kHz tone scores 0.71: under a 0.95 threshold nothing more is heard.
        ((SeekBar) Host.described(activity, "Soglia di attendibilità degli eventi sonori"))
                .setProgress(95);
        // The threshold is now 0.95, above the tone's 0.71, so even after the clock moves no third
        // tag may appear.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Thread.sleep(2_500);
        Host.idle();
        assertEquals(2, sirens(activity));
        Host.click(activity, "Disattiva eventi sonori");
        // Turning sound events off removes the tags already shown from the history.
        assertTrue(!history(activity).toString().contains("[Sirena]"));
        Host.click(activity, "Ferma trascrizione");
        Host.stop(activity);
    }

    @Test
    public void translatesTheDialoguesVoiceInItsOwnBox() {
        var activity = Host.start();
        language(activity, 4);
        Host.listen(activity);
        Host.amplitude = 0;
        Host.click(activity, "Traduci anche la voce del dialogo");
        Host.click(activity, "Traduci ambiente");
        // The remote clip is 144,000 samples, which the panel reports as 3.0 seconds, that is
        // 48,000 samples a second, and shows in its own box with the "(es)" translation.
        panel(activity).remoteAudio(Host.tone(144000, 0.5));
        Host.until(() -> Host.shows(activity, "COMUNICAZIONE REMOTA\nOriginale\n"
                + "3,0 secondi di audio\nItaliano\n(es) 3,0 secondi di audio"));
        Host.click(activity, "Ferma ambiente LIVE");
        Host.stop(activity);
    }

    @Test
    public void batchModeTranscribesAndTranslatesOnlyLoudBuffers() {
        var segments = new ArrayList<AmbientTranslation.Segment>();
        // Uses AmbientTranslation on its own with target "es"; segments are collected in a list
        // and status messages are dropped.
        var batch = new AmbientTranslation(Host.application(), "es", segments::add, status -> {});
        batch.capture(new short[144000], 144000);
        batch.capture(Host.tone(144000, 0.5), 144000);
        // The assertions expect two segments, both numbered 1: first the transcript with an empty
        // translation, then the same transcript with its "(es)" translation.
        Host.until(() -> segments.size() == 2);
        assertEquals(new AmbientTranslation.Segment(1, "3,0 secondi di audio", ""),
                segments.get(0));
        assertEquals(new AmbientTranslation.Segment(1, "3,0 secondi di audio",
                "(es) 3,0 secondi di audio"), segments.get(1));
        batch.close();
    }

    @Test
    public void translationNeedsAKnownLanguageAndKeepsItalian() throws Exception {
        // An empty language tag fails with the "not detected" message; "fr-FR" fails as
        // unsupported because the stub's TranslateLanguage offers no "fr"; Italian text comes back
        // unchanged.
        var engine = new DeviceLanguage(Host.application(), status -> {});
        var unknown = assertThrows(IOException.class,
                () -> engine.translate(new DeviceLanguage.Transcript("ciao", "")));
        assertEquals("Lingua non rilevata. Scegli la lingua del parlato.", unknown.getMessage());
        var french = assertThrows(IOException.class,
                () -> engine.translate(new DeviceLanguage.Transcript("salut", "fr-FR")));
        assertEquals("Lingua non supportata.", french.getMessage());
        assertEquals("ciao", engine.translate(new DeviceLanguage.Transcript("ciao", "it-IT")));
    }

    @Test
    public void theMixClampsAndEndsANoteOnce() {
        var mix = new AudioMix();
        var ended = new int[1];
        // The note's end callback counts how often it runs.
        mix.playNote(new short[] {30000, 30000}, () -> ended[0]++);
        mix.play(new short[] {30000});
        var block = new short[] {30000, 0, 0};
        mix.apply(block, 3);
        // 30000 + 0.35 x 30000 + 0.65 x 30000 passes full scale; then the note alone.
        assertEquals(32767, block[0]);
        // The second sample has only the note left: 0.65 × 30,000 = 19,500; the third is 0 because
        // the two-sample note is used up.
        assertEquals(19500, block[1]);
        assertEquals(0, block[2]);
        mix.apply(new short[4], 4);
        // Another block after the note has ended must not call the callback a second time.
        assertEquals(1, ended[0]);
        // An empty remote clip is skipped; the next one plays at 0.4.
        mix.playRemote(new short[0]);
        mix.playRemote(new short[] {1000});
        block = new short[2];
        mix.apply(block, 2);
        // 1,000 × 0.4 = 400.
        assertEquals(400, block[0]);
    }
}
