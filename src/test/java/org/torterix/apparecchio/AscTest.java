/*
 * Robolectric tests of ambient transcription through AscSpeech. One test drives the screen end to
 * end, and one calls AscSpeech.transcribe directly. The other two replace AscSpeech's native entry
 * points with the Unlabelled shadow so that its reply lacks a language line. The last test checks
 * that an ASC failure hands over to the platform SpeechRecognizer only once the active network
 * reports the validated capability.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AscTest {
    @Test
    public void transcribesItalianAmbientSoundWithTheAscEngine() {
        // The screen has to be listening before "Trascrivi ambiente" can start; the button then
        // reads "Ferma trascrizione" until it is tapped again.
        var activity = Host.start();
        Host.listen(activity);
        Host.click(activity, "Trascrivi ambiente");
        Host.find(activity, "Ferma trascrizione");
        // Both texts are awaited because they come from background work, not from the click
        // itself.
        Host.until(() -> Host.shows(activity, "4,0 secondi di audio"));
        Host.until(() -> Host.shows(activity, "In ascolto · ASC"));
        Host.click(activity, "Ferma trascrizione");
        Host.stop(activity);
    }

    /**
     * An engine whose reply has no language line (instrumented native methods answer nothing).
     */
    @Implements(value = AscSpeech.class, isInAndroidSdk = false)
    public static class Unlabelled {
        /**
         * Reports a successful engine load, so the failure comes only from the reply that decode
         * returns.
         */
        @Implementation
        protected static boolean initialize(int descriptor, long offset, long length) {
            return true;
        }

        /**
         * A bare text with no language line, which transcribe is expected to reject.
         */
        @Implementation
        protected static byte[] decode(byte[] pcm, String language) {
            return "testo".getBytes();
        }
    }

    /**
     * Robolectric can shadow an app class only when its package is instrumented, hence the extra
     * Config entry next to the shadow.
     */
    @Test
    @Config(shadows = Unlabelled.class, instrumentedPackages = "org.torterix.apparecchio")
    public void aReplyWithoutTheLanguageLineIsRefused() {
        // 3200 bytes of silence are enough to reach decode, unlike the empty input in the next
        // test.
        var refused = assertThrows(IOException.class,
                () -> AscSpeech.transcribe(Host.application(), new byte[3200], "it"));
        assertEquals("Risposta del riconoscitore ASC non valida.", refused.getMessage());
    }

    @Test
    public void emptyAudioLoadsNothingAndTheEngineReplyIsParsed() throws Exception {
        // Reset first, so the check below depends only on this call and not on an earlier load by
        // another test.
        ReflectionHelpers.setStaticField(AscSpeech.class, "loaded", false);
        var empty = AscSpeech.transcribe(Host.application(), new byte[0], "cmn");
        // Empty audio still yields a Transcript: empty text, with "cmn" reported as "zh".
        assertEquals(new DeviceLanguage.Transcript("", "zh"), empty);
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(
                AscSpeech.class, "loaded"));
        // With "auto" the engine picks the language; the expected text gives the duration, 1,2
        // seconds for 38400 bytes.
        var auto = AscSpeech.transcribe(Host.application(), new byte[38400], "auto");
        assertEquals(new DeviceLanguage.Transcript("1,2 secondi di audio", "it"), auto);
    }

    @Test
    @Config(shadows = Unlabelled.class, instrumentedPackages = "org.torterix.apparecchio")
    public void anAscFailureFallsBackToTheAndroidRecognizerOnlyOnAValidatedNetwork() {
        var activity = Host.start();
        var connectivity = activity.getSystemService(ConnectivityManager.class);
        var network = connectivity.getActiveNetwork();
        // A capabilities object with no capabilities added, so the active network is not validated
        // at first.
        var capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        // Registers a resolvable recognition service, so a SpeechRecognizer can be created once
        // fallback is allowed.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), new ResolveInfo());
        Host.listen(activity);
        Host.click(activity, "Trascrivi ambiente");
        // Without validation the ASC error stays on screen and no fallback recognizer is created.
        Host.until(() -> Host.shows(activity, "Risposta del riconoscitore ASC non valida."));

        // Adding the validated capability is what lets the fallback start; the test waits for the
        // recognizer to appear.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Host.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        var recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Italian ambient transcription asks the platform recognizer for "it-IT".
        assertEquals("it-IT", recognizer.getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        var results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of("ciao a tutti")));
        // Results delivered through the shadow reach the screen as the transcript.
        recognizer.triggerOnResults(results);
        Host.until(() -> Host.shows(activity, "ciao a tutti"));
        Host.click(activity, "Ferma trascrizione");
        Host.stop(activity);
    }
}
