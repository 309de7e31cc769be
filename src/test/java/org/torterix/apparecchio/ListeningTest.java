/*
 * Drives the main screen end to end through Host's helpers: it starts the activity, turns
 * listening on and off, moves an equaliser slider and removes devices or audio focus. Audio runs
 * apart from the test thread, so each check waits with Host.until until its condition holds
 * instead of asserting once.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
    @Test
    public void startShowsEverySection() {
        var activity = Host.start();
        for (var title : List.of("Ascolta con le cuffie", "AMBIENTE LIVE", "COMUNICA", "VoiceBox",
                "Emergenza"))
            Host.find(activity, title);
        Host.find(activity, "Avvia ascolto");
    }

    @Test
    public void playsTheMicrophoneThroughTheEqualiserUntilStoppedOrUnplugged() {
        var activity = Host.start();
        Host.listen(activity);
        Host.until(() -> Host.shows(activity, "In ascolto: il microfono arriva nelle cuffie."));
        // Waits for processed output before taking the baseline level, so that the comparison
        // after the slider moves starts from a steady signal.
        Host.until(Host::playsProcessed);
        var before = Host.heard();
        ((SeekBar) Host.described(activity, "Banda 1 kHz")).setProgress(12);
        // The "Banda 1 kHz" slider at 12 must appear at once in bands()[5] of the active settings.
        assertEquals(12, ListeningService.activeSettings().bands()[5]);
        // +12 dB at the tone's band multiplies its level by about 3.98, so the heard level must
        // pass three times the baseline.
        Host.until(() -> Host.playsProcessed() && Host.heard() > before * 3);

        var notification = shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        // The ongoing notification's tap intent has to bring the user back to MainActivity.
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        Host.click(activity, "Ferma ascolto");
        // Waits until the session is cleared and the service is no longer busy before it checks
        // the screen.
        Host.until(() -> ListeningService.currentSession() == null && !ListeningService.isBusy());
        Host.find(activity, "Ascolto fermato.");
        Host.find(activity, "Avvia ascolto");

        Host.listen(activity);
        // Removing the headphones from the AudioManager shadow must stop listening and show the
        // disconnect message.
        shadowOf(activity.getSystemService(AudioManager.class))
                .removeOutputDevice(Host.headphones, true);
        Host.until(() -> !ListeningService.isBusy());
        Host.find(activity, "Dispositivo scollegato. Ascolto fermato.");
    }

    @Test
    public void losingAudioFocusStops() {
        var activity = Host.start();
        Host.listen(activity);
        // Calls the focus listener of the last focus request directly; even a transient loss has
        // to end listening.
        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.until(() -> !ListeningService.isBusy());
        Host.find(activity, "Ascolto fermato per un’interruzione audio.");
    }
}
