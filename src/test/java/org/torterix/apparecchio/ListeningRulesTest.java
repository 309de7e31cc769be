/*
 * Checks three rules of the listening path: how the equaliser's bands change a test tone, how
 * LiveTranscript builds its text from partial and final phrases, and how ListeningService gives up
 * at once on bad input. The equaliser cases measure output through Host, whose static tone
 * amplitude and frequency are set by through() before each measurement. The service cases start
 * ListeningService by hand from the intent the activity queued, then read the message the screen
 * shows.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListeningRulesTest {
    /**
     * RMS of a 1 kHz sine of amplitude 0.5 through the equaliser, with no output gain.
     */
    private static double through(int[] bands, int[] threeBands) {
        // Host.amplitude and Host.frequency are static, so these values stay in force for every
        // later Host call in the same test.
        Host.amplitude = 0.5;
        Host.frequency = 1000;
        // Only the two band arrays change between calls; every other argument stays null, zero or
        // false.
        return Host.processed(new ListeningSession.Settings(bands, null, null, 0, 0, 0, false,
                false, false, threeBands));
    }

    @Test
    public void aBandAtExcludedIsANotchAndThreeBandCutsReachSilence() {
        var bands = new int[10];
        var flat = through(bands, null);
        // 0.3536 is 0.5 / √2, the RMS of a sine of amplitude 0.5, so ten zero bands leave the tone
        // as it was.
        assertEquals(0.3536, flat, 0.01);
        bands[5] = -12;
        var cut = through(bands, null);
        // Index 5 is the 1 kHz band, the same index the "Banda 1 kHz" slider writes in
        // ListeningTest; −12 dB is a gain of 10^(−12/20) ≈ 0.251, that is 1/3.98, so 0.3536
        // becomes about 0.089.
        assertEquals(flat / 3.98, cut, 0.01);
        bands[5] = BustaBanda.EXCLUDED;
        // EXCLUDED must cut far deeper than −12 dB: below a tenth of the cut level, about 0.0089.
        assertTrue(through(bands, null) < cut / 10);
        // An all-zero three-band array must give the same level as passing null.
        assertEquals(flat, through(new int[10], new int[3]), 0.01);
        // Only the middle band is cut, by the full LIMIT, and that alone must bring the 1 kHz tone
        // below a quarter of the flat level, about 0.088.
        assertTrue(through(new int[10], new int[] {0, -ThreeBand.LIMIT, 0}) < flat / 4);
    }

    @Test
    public void liveTranscriptJoinsSegmentsAndShowsThePhraseInProgress() {
        var transcript = new LiveTranscript();
        assertEquals("buon", transcript.partial("buon"));
        assertEquals("buongiorno", transcript.segment("buongiorno"));
        assertEquals("buongiorno", transcript.segment("  "));
        assertEquals("buongiorno a", transcript.partial("a"));
        assertEquals("buongiorno a tutti", transcript.segment("a tutti"));
        assertEquals("buongiorno a tutti", transcript.finish(""));
        assertEquals("buongiorno a tutti voi", transcript.finish("voi"));
    }

    @Test
    public void theServiceEndsAtOnceOnBadBandsMissingDevicesOrBusyAudio() {
        var activity = Host.start();
        var settings = new ListeningSession.Settings(new int[10], null, null, -12, 0, 0, false,
                false, true, new int[3]);
        // The bands extra has 5 entries where the settings elsewhere use 10, and the service must
        // stop with the plain stopped message.
        Robolectric.buildService(ListeningService.class, new Intent().putExtra("bands", new int[5]))
                .create().startCommand(0, 1);
        Host.find(activity, "Ascolto fermato.");

        // The ids 7 and 7 are not the ids of Host's microphone or headphones, so the service
        // reports that the devices are gone.
        ListeningService.begin(activity, 7, 7, settings);
        start(activity);
        Host.find(activity, "Il microfono o le cuffie non sono più disponibili.");

        // Robolectric's AudioManager shadow makes the next focus request fail; the service must
        // report busy audio and leave no current session.
        shadowOf(activity.getSystemService(AudioManager.class))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ListeningService.begin(activity, Host.microphone.getId(), Host.headphones.getId(), settings);
        start(activity);
        Host.find(activity, "L’audio è occupato. Riprova più tardi.");
        assertNull(ListeningService.currentSession());
    }

    /**
     * Takes the intent that ListeningService.begin queued on the application and runs it in a
     * newly built service, then idles so that the activity shows the service's message.
     */
    private static void start(Activity activity) {
        Robolectric.buildService(ListeningService.class,
                shadowOf(Host.application()).getNextStartedService()).create().startCommand(0, 1);
        Host.idle();
    }
}
