/*
 * Runs live listening from a chosen microphone to chosen headphones as a microphone-type
 * foreground service, and publishes progress through one static State. begin packs the settings
 * into extras and starts the service. onStartCommand checks the extras and the devices, takes
 * transient audio focus, starts a ListeningSession and watches for removed devices. stop asks the
 * session to end, and the session's end callback is finish, which releases focus and the device
 * callback, leaves the foreground and reports idle.
 */
package org.torterix.apparecchio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.util.function.Consumer;

public final class ListeningService extends Service {
    private static final String CHANNEL = "ascolto";
    private static final int NOTIFICATION = 1;
    /**
     * These are shared process-wide: a single observer, the last reported State, and the instance
     * whose session runs, or null when none does.
     */
    private static Consumer<State> observer;
    private static State state = new State(false, false, "Ascolto fermo. Collega le cuffie e parti a volume basso.");
    private static ListeningService active;
    private ListeningSession session;
    private ListeningSession.Settings settings;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private boolean watchingDevices;
    private int inputId, outputId;

    /**
     * Replaces any earlier listener and sends it the current state at once, so a screen that
     * attaches late is still up to date.
     */
    static void observe(Consumer<State> listener) {
        observer = listener;
        if (listener != null) listener.accept(state);
    }

    private static void report(State next) {
        state = next;
        var current = observer;
        if (current != null) current.accept(next);
    }

    /**
     * Returns null once a stop is pending, so callers cannot act on a session that is ending.
     */
    static ListeningSession currentSession() {
        return active != null && !state.stopping() ? active.session : null;
    }

    static boolean isBusy() {
        return state.busy();
    }

    static ListeningSession.Settings activeSettings() {
        return active == null ? null : active.settings;
    }

    /**
     * The stored settings are replaced along with the session's, so activeSettings returns what
     * the session was last given.
     */
    static void updateSettings(ListeningSession.Settings next) {
        if (active == null || active.session == null || state.stopping()) return;
        active.settings = next;
        active.session.update(next);
    }

    /**
     * A call made while busy is ignored. Busy is reported before the start request. If Android
     * refuses the foreground start, the state goes back to idle with an error message.
     */
    static void begin(Context context, int input, int output, ListeningSession.Settings profile) {
        if (isBusy()) return;
        var intent = new Intent(context, ListeningService.class)
                .putExtra("input", input).putExtra("output", output)
                .putExtra("bands", profile.bands())
                .putExtra("frequencies", profile.frequencies())
                .putExtra("threeBands", profile.threeBands())
                .putExtra("widths", profile.widths()).putExtra("gain", profile.gain())
                .putExtra("boost", profile.boost()).putExtra("noise", profile.noise())
                .putExtra("voice", profile.voice())
                .putExtra("dynamics", profile.dynamics()).putExtra("impulse", profile.impulse());
        report(new State(true, false, "Verifica del percorso audio in corso."));
        try {
            context.startForegroundService(intent);
        } catch (IllegalStateException | SecurityException denied) {
            report(new State(false, false,
                    "Android non ha consentito l’avvio dell’ascolto. Riprova dall’app aperta."));
        }
    }

    static void stopFromScreen() {
        if (active != null) active.stop("Ascolto fermato.");
    }

    @Nullable @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A start that arrives while a session exists is ignored. A null intent, or band levels of the
     * wrong length, end the service at once.
     */
    @Override public int onStartCommand(Intent intent, int flags, int identifier) {
        if (session != null) return START_NOT_STICKY;
        var bands = intent == null ? null : intent.getIntArrayExtra("bands");
        if (bands == null || bands.length != BustaBanda.FREQUENCIES.length) {
            finish("Ascolto fermato.");
            return START_NOT_STICKY;
        }
        try {
            startForeground(NOTIFICATION, notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            audio = getSystemService(AudioManager.class);
            // Devices are looked up by the ids chosen on the screen. An id that is not among the
            // current devices gives null and ends the service.
            inputId = intent.getIntExtra("input", -1);
            outputId = intent.getIntExtra("output", -1);
            var microphone = device(inputId, AudioManager.GET_DEVICES_INPUTS);
            var headset = device(outputId, AudioManager.GET_DEVICES_OUTPUTS);
            if (microphone == null || headset == null) {
                finish("Il microfono o le cuffie non sono più disponibili.");
                return START_NOT_STICKY;
            }
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(ListeningSession.ATTRIBUTES)
                    .setOnAudioFocusChangeListener(changed -> {
                        // Negative values are focus losses, transient or permanent, and any of
                        // them stops listening.
                        if (changed < 0) stop("Ascolto fermato per un’interruzione audio.");
                    }).setWillPauseWhenDucked(true).build();
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                finish("L’audio è occupato. Riprova più tardi.");
                return START_NOT_STICKY;
            }
            // A missing or wrong-sized three-band array becomes three zeros.
            var levels = intent.getIntArrayExtra("threeBands");
            if (levels == null || levels.length != ThreeBand.COUNT)
                levels = new int[ThreeBand.COUNT];
            settings = new ListeningSession.Settings(bands,
                    bandExtra(intent, "frequencies", 20, 20000),
                    bandExtra(intent, "widths", 30, 1200),
                    intent.getIntExtra("gain", -12), intent.getIntExtra("boost", 0),
                    intent.getIntExtra("noise", 0), intent.getBooleanExtra("voice", false),
                    intent.getBooleanExtra("dynamics", false),
                    intent.getBooleanExtra("impulse", true), levels);
            // The session reports progress through report and is given finish as its end callback.
            // active is set only after the device callback is registered and just before the
            // session starts.
            session = new ListeningSession(microphone, headset, settings,
                    message -> report(new State(true, false, message)), this::finish);
            audio.registerAudioDeviceCallback(devices, null);
            watchingDevices = true;
            active = this;
            session.start();
            report(new State(true, false, "Verifica del percorso audio in corso."));
        } catch (IllegalStateException | SecurityException denied) {
            // A session that was already built is asked to stop before finish clears it.
            if (session != null) session.stop("Ascolto fermato.");
            finish("Android non ha consentito l’avvio del microfono.");
        }
        return START_NOT_STICKY;
    }

    private AudioDeviceInfo device(int identifier, int type) {
        for (var item : audio.getDevices(type))
            if (item.getId() == identifier) return item;
        return null;
    }

    private Notification notification() {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Ascolto ambientale",
                        NotificationManager.IMPORTANCE_LOW));
        var open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        var builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("AppArecchio in ascolto")
                .setContentText("Tocca per tornare ai controlli.")
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }

    /**
     * Only the first request while a session runs takes effect, because later ones see stopping.
     * Cleanup is left to the end callback given to the session.
     */
    private void stop(String message) {
        if (session != null && !state.stopping()) {
            report(new State(true, true, "Arresto dell’ascolto in corso."));
            session.stop(message);
        }
    }

    /**
     * Each release is guarded and its marker cleared, so calling it again after finish does
     * nothing more.
     */
    private void releaseAudio() {
        if (watchingDevices) {
            audio.unregisterAudioDeviceCallback(devices);
            watchingDevices = false;
        }
        if (focus != null) {
            audio.abandonAudioFocusRequest(focus);
            focus = null;
        }
    }

    /**
     * Reports idle last, so observers see the finished state only after cleanup. active is cleared
     * only if it still points to this instance.
     */
    private void finish(String message) {
        session = null;
        settings = null;
        if (active == this) active = null;
        releaseAudio();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        report(new State(false, false, message));
    }

    /**
     * Reached with a session still set when the service is destroyed without going through finish.
     */
    @Override public void onDestroy() {
        if (session != null) {
            session.stop("Ascolto interrotto da Android.");
            if (active == this) active = null;
        }
        releaseAudio();
        super.onDestroy();
    }

    /**
     * Returns null unless there is one value per band and every value lies in range. For example,
     * one frequency of 25,000 against the 20 to 20,000 range gives null for the whole array.
     */
    private static int[] bandExtra(
            Intent intent, String key, int minimum, int maximum) {
        var values = intent.getIntArrayExtra(key);
        if (values == null || values.length != BustaBanda.FREQUENCIES.length)
            return null;
        for (var item : values)
            if (item < minimum || item > maximum) return null;
        return values;
    }

    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        // Removing the selected microphone or headphones calls stop once, even when both are
        // removed in the same batch.
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            for (var item : removed)
                if (item.getId() == inputId || item.getId() == outputId) {
                    stop("Dispositivo scollegato. Ascolto fermato.");
                    break;
                }
        }
    };

    /**
     * busy covers both starting and running. stopping marks a requested stop that has not finished
     * yet.
     */
    record State(boolean busy, boolean stopping, String message) {}
}
