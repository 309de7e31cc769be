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
        // A 0.1 sine (RMS 0.0707) at the default -12 dB output gain.
        Host.until(() -> Math.abs(Host.heard() - 0.0707 * 0.251) < 0.002);
        ((SeekBar) Host.described(activity, "Banda 1 kHz")).setProgress(12);
        Host.until(() -> Host.heard() > 0.06);

        var notification = shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        Host.click(activity, "Ferma ascolto");
        Host.until(() -> ListeningService.currentSession() == null && !ListeningService.isBusy());
        Host.find(activity, "Ascolto fermato.");
        Host.find(activity, "Avvia ascolto");

        Host.listen(activity);
        shadowOf(activity.getSystemService(AudioManager.class))
                .removeOutputDevice(Host.headphones, true);
        Host.until(() -> !ListeningService.isBusy());
        Host.find(activity, "Dispositivo scollegato. Ascolto fermato.");
    }

    @Test
    public void losingAudioFocusStops() {
        var activity = Host.start();
        Host.listen(activity);
        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.until(() -> !ListeningService.isBusy());
        Host.find(activity, "Ascolto fermato per un’interruzione audio.");
    }
}
