/*
 * The host's part that Android plays on a phone, shared by the tests and the start command:
 * Robolectric's audio devices (one microphone, one pair of wired headphones), the manifest's
 * startup provider created as at process start, the Comunica relay stand-in, a microphone that
 * plays a paced sine wave, the headphones' output level, and a listening service started as
 * Android starts it. Also finds and clicks views by their text, and waits while idling the main
 * looper.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import connect.Relay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

final class Host {
    /**
     * Rebuilt on each start and set as the AudioManager's only input and only output device.
     */
    static AudioDeviceInfo microphone;
    static AudioDeviceInfo headphones;
    /**
     * The microphone's sine wave: amplitude (full scale 1) and frequency in Hz.
     */
    static volatile double amplitude = 0.1;
    static volatile double frequency = 1000;
    /**
     * RMS of the last block any AudioTrack wrote; the audio data listener sets it on the writing
     * thread, hence volatile.
     */
    private static volatile double heard;

    private Host() {}

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Controller of the latest activity built by start; tests call recreate on it.
     */
    static ActivityController<MainActivity> screen;

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static MainActivity start(Intent intent) {
        // Clearing the WorkManager and App Startup singletons lets the startup provider below
        // initialise a fresh WorkManager for this test's application instead of reusing the
        // previous test's instance.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        // A service left running by an earlier test would leave the app seeing a busy listener, so
        // its static instance and state are reset to stopped.
        if (ListeningService.isBusy()) {
            ReflectionHelpers.setStaticField(ListeningService.class, "active", null);
            ReflectionHelpers.setStaticField(ListeningService.class, "state",
                    new ListeningService.State(false, false, "Ascolto fermo."));
        }
        try {
            Relay.start();
        } catch (Exception unavailable) {
            throw new AssertionError(unavailable);
        }
        // Tests may change the tone, so each start restores 0.1 at 1000 Hz.
        amplitude = 0.1;
        frequency = 1000;
        var audio = shadowOf(application().getSystemService(AudioManager.class));
        microphone = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        headphones = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        audio.setInputDevices(List.of(microphone));
        audio.setOutputDevices(List.of(headphones));
        // Acquiring and closing a client for the startup provider makes Robolectric create it,
        // running its initialisers as process start would.
        application().getContentResolver()
                .acquireContentProviderClient(BuildConfig.APPLICATION_ID + ".androidx-startup")
                .close();
        // Every AudioRecord reads the paced sine; position carries over between reads of the same
        // record, so consecutive buffers join without a jump.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long position;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // A sleep of size/48 ms paces reads at the 48 kHz rate: 960 samples take 20
                    // ms, and the 1 ms floor keeps tiny reads from spinning. An interrupt returns
                    // 0 samples, so a reader being stopped gets nothing more.
                    Thread.sleep(Math.max(1, size / 48));
                } catch (InterruptedException stopped) {
                    return 0;
                }
                for (var index = 0; index < size; index++) buffer[offset + index] = sine(position++);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            // Bytes are read as little-endian 16-bit samples; an empty write gives 0, because
            // power is 0 and the divisor is raised to 1.
            var samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            var power = 0.0;
            for (var index = 0; index < samples.limit(); index++)
                power += Math.pow(samples.get(index) / 32768.0, 2);
            heard = Math.sqrt(power / Math.max(1, samples.limit()));
        });
        // setup runs the activity through create, start, resume and visible before it is returned.
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return screen.get();
    }

    /**
     * Sample number position of the microphone's sine at 48 kHz.
     */
    private static short sine(long position) {
        // At 1000 Hz one period is 48 samples, so position 12 is the peak: 0.1 × 32767 = 3276.7,
        // rounded to 3277.
        return (short) Math.round(amplitude * 32767
                * Math.sin(2 * Math.PI * frequency * position / 48000));
    }

    /**
     * A sine with a period of 6π samples; amplitude in full scale 1.
     */
    static short[] tone(int samples, double amplitude) {
        var tone = new short[samples];
        for (var index = 0; index < samples; index++)
            tone[index] = (short) (amplitude * 32767 * Math.sin(index / 3.0));
        return tone;
    }

    /**
     * RMS of the microphone's sine once BustaBanda, set as the listening session sets it, has
     * settled.
     */
    static double processed(ListeningSession.Settings settings) {
        var equaliser = new BustaBanda(48000);
        equaliser.configure(settings.bands(), settings.frequencies(), settings.widths(),
                settings.gain(), settings.noise(), settings.voice(), settings.dynamics(),
                settings.impulse(), settings.boost(), settings.threeBands());
        // One second of the sine at 48 kHz goes through in a single call; only the last 4800
        // samples, from index 43200, count, so the filter's start-up transient is left out.
        var block = new short[48000];
        for (var index = 0; index < block.length; index++) block[index] = sine(index);
        equaliser.process(block, block.length);
        var power = 0.0;
        for (var index = 43200; index < block.length; index++)
            power += Math.pow(block[index] / 32768.0, 2);
        return Math.sqrt(power / 4800);
    }

    /**
     * Whether the headphones now play the microphone as the running session processes it.
     */
    static boolean playsProcessed() {
        var settings = ListeningService.activeSettings();
        // Null settings mean no session is running; the 0.001 tolerance compares the level just
        // heard with the expected RMS of the same sine.
        return settings != null && Math.abs(heard - processed(settings)) < 0.001;
    }

    /**
     * RMS (full scale 1) of the last block written to the headphones.
     */
    static double heard() {
        return heard;
    }

    /**
     * Presses the start button on screen and starts the service as Android would.
     */
    static void listen(Activity activity) {
        shadowOf(application()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(activity, "Avvia ascolto");
        var intent = shadowOf(application()).getNextStartedService();
        // create and then startCommand with flags 0 and start id 1 follow the order Android uses;
        // the wait returns once a nonzero level reaches the headphones.
        Robolectric.buildService(ListeningService.class, intent).create().startCommand(0, 1);
        until(() -> heard() > 0);
    }

    static void stop(Activity activity) {
        click(activity, "Ferma ascolto");
        // Waits for the service to report it is no longer busy, so the next test step does not see
        // a running listener.
        until(() -> !ListeningService.isBusy());
    }

    static List<TextView> shown(View view) {
        return shown(view, TextView.class);
    }

    /**
     * Depth-first in child order; isShown is false for a hidden view, so its whole subtree is
     * skipped.
     */
    static <T extends View> List<T> shown(View view, Class<T> type) {
        var found = new ArrayList<T>();
        if (!view.isShown()) return found;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group)
            for (var index = 0; index < group.getChildCount(); index++)
                found.addAll(shown(group.getChildAt(index), type));
        return found;
    }

    /**
     * Matches by hint rather than text, so a field is found whatever it holds.
     */
    static EditText field(Activity activity, String hint) {
        for (var view : shown(activity.getWindow().getDecorView(), EditText.class))
            if (hint.contentEquals(view.getHint())) return view;
        throw new AssertionError("No field: " + hint);
    }

    /**
     * Returns the first shown TextView whose whole text equals the string; buttons match too, as
     * they extend TextView.
     */
    static TextView find(Activity activity, String text) {
        for (var view : shown(activity.getWindow().getDecorView()))
            if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("Not on screen: " + text);
    }

    static boolean shows(Activity activity, String text) {
        return shown(activity.getWindow().getDecorView()).stream()
                .anyMatch(view -> view.getText().toString().equals(text));
    }

    static View described(Activity activity, String description) {
        var found = new ArrayList<View>();
        // findViewsWithText with this flag matches content descriptions containing the string,
        // ignoring case, unlike find's exact text.
        activity.getWindow().getDecorView().findViewsWithText(found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) throw new AssertionError("Not on screen: " + description);
        return found.get(0);
    }

    static void click(Activity activity, String text) {
        // The idle runs whatever the click posted to the main looper before the caller checks the
        // result.
        find(activity, text).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for at most 15 seconds.
     */
    static void until(BooleanSupplier condition) {
        // The deadline uses the wall clock; after each idle the condition is checked, then a 20 ms
        // sleep lets background threads such as WorkManager's and the audio threads make progress.
        var end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException stopped) {
                throw new AssertionError(stopped);
            }
        }
    }
}
