/*
 * The app's one screen, built in code inside a vertical ScrollView: the listening controls
 * (microphone, headphones, ten equaliser bands, three-band levels, output gain, boost, noise gate
 * and the voice, dynamics and impulse modes, a start/stop button and the state line), then the
 * AMBIENTE LIVE, COMUNICA, VoiceBox and Emergenza panels. Listening runs in ListeningService:
 * the screen starts and stops it, sends every control change while it runs, and forwards its state
 * to the panels. Picker and permission results, invite links and lifecycle calls are handed on to
 * the panels that asked for them.
 */
package org.torterix.apparecchio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntFunction;

/**
 * The screen keeps no session of its own; it reaches the running one through ListeningService's
 * static calls, so a recreated screen finds the same session.
 */
public final class MainActivity extends Activity {
    /**
     * Request code that tells the microphone request apart in onRequestPermissionsResult; other
     * codes are left to the emergency panel.
     */
    private static final int MIC_PERMISSION = 0x33a;
    /**
     * Only seeds the controls. onCreate reads the band, level, gain, boost, noise and mode values
     * but never the null frequencies and widths. Bands start at 0, output gain at -12 dB and
     * impulse protection on.
     */
    private static final ListeningSession.Settings DEFAULTS = new ListeningSession.Settings(
            new int[BustaBanda.FREQUENCIES.length], null, null, -12, 0, 0,
            false, false, true, new int[ThreeBand.COUNT]);

    private AudioManager audio;
    /**
     * Parallel to the spinner entries: position i of the microphone spinner is inputs.get(i), and
     * refresh rebuilds the list and the adapter together.
     */
    private final ArrayList<AudioDeviceInfo> inputs = new ArrayList<>();
    private final ArrayList<AudioDeviceInfo> outputs = new ArrayList<>();
    private Spinner microphone;
    private Spinner headphones;
    private final SeekBar[] bands = new SeekBar[BustaBanda.FREQUENCIES.length];
    private final SeekBar[] levels = new SeekBar[ThreeBand.COUNT];
    private SeekBar gain;
    private SeekBar boost;
    private SeekBar noise;
    private Switch voice;
    private Switch dynamics;
    private Switch impulse;
    private Button toggle;
    private TextView state;
    private TranslationPanel translation;
    private ConnectPanel connect;
    private VoiceBoxPanel voiceBox;
    private EmergencyPanel emergency;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        var density = getResources().getDisplayMetrics().density;
        // 16 dp converted to pixels: at density 2.75 this rounds 44.0 to 44 px.
        var padding = Math.round(16 * density);
        root.setPadding(padding, padding, padding, padding);
        var scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        var title = new TextView(this);
        title.setText("Ascolta con le cuffie");
        title.setTextSize(22);
        title.setAccessibilityHeading(true);
        root.addView(title);
        microphone = devices(root, "Microfono");
        headphones = devices(root, "Cuffie");
        audio = getSystemService(AudioManager.class);
        // Both spinners must exist before this call, because the callback fills them at once. A
        // null handler runs the callbacks on the main looper's thread.
        audio.registerAudioDeviceCallback(deviceList, null);

        // A recreated screen shows the settings of the session that is running.
        var initial = ListeningService.activeSettings();
        // With no running session, the controls start from DEFAULTS.
        if (initial == null) initial = DEFAULTS;
        var strip = new BandStrip(this);
        var columns = new LinearLayout(this);
        strip.addView(columns);
        root.addView(strip);
        for (var index = 0; index < bands.length; index++) {
            var column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            // Each band column is 56 dp wide and 180 dp tall for the slider; the columns sit side
            // by side inside the strip.
            columns.addView(column, new LinearLayout.LayoutParams(Math.round(56 * density),
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            var value = new TextView(this);
            column.addView(value);
            var band = new VerticalBand(this);
            column.addView(band, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Math.round(180 * density)));
            var frequency = BustaBanda.FREQUENCIES[index];
            var name = new TextView(this);
            // Integer Hz becomes a label: 125 gives "125 Hz" and 8000 gives "8 kHz".
            name.setText(frequency < 1000 ? frequency + " Hz" : frequency / 1000 + " kHz");
            column.addView(name);
            band.slider.setContentDescription("Banda " + name.getText());
            // The lowest position, EXCLUDED, turns the band off and is labelled "escluso"; the
            // other values are shown in dB with a sign.
            bands[index] = slider(band.slider, value, BustaBanda.EXCLUDED, BustaBanda.MAX_BAND_GAIN,
                    initial.bands()[index],
                    level -> level == BustaBanda.EXCLUDED ? "escluso" : signed(level) + " dB");
        }
        var names = new String[] {"Bassi", "Medi", "Alti"};
        for (var index = 0; index < levels.length; index++) {
            var name = names[index];
            // Symmetric range of ±ThreeBand.LIMIT; a level of 3 on the first slider reads "Bassi ·
            // +3".
            levels[index] = slider(root, -ThreeBand.LIMIT, ThreeBand.LIMIT,
                    initial.threeBands()[index], level -> name + " · " + signed(level));
        }
        // Output gain runs from -40 to +12 dB; boost only adds, from 0 to 24 dB.
        gain = slider(root, -40, 12, initial.gain(), level -> "Volume in uscita · " + level + " dB");
        boost = slider(root, 0, 24, initial.boost(), level -> "Amplificazione · +" + level + " dB");
        // 0 reads "spenta"; levels 1 to 5 show the number itself.
        noise = slider(root, 0, 5, initial.noise(),
                level -> "Riduzione rumore · " + (level == 0 ? "spenta" : level));
        voice = mode(root, "Voce in primo piano", initial.voice());
        dynamics = mode(root, "Compressione dinamica", initial.dynamics());
        impulse = mode(root, "Protezione dai rumori improvvisi", initial.impulse());
        toggle = new Button(this);
        // One button does three jobs: while busy it stops, without permission it asks (and listen
        // follows on grant), otherwise it starts.
        toggle.setOnClickListener(view -> {
            if (ListeningService.isBusy()) ListeningService.stopFromScreen();
            else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION);
            else listen();
        });
        root.addView(toggle);
        state = new TextView(this);
        root.addView(state);

        translation = new TranslationPanel(this, root);
        // Order matters: each bound method reference needs its target already built, so
        // translation comes before connect and connect before voiceBox.
        connect = new ConnectPanel(this, root, translation::remoteAudio);
        voiceBox = new VoiceBoxPanel(this, root, connect::enqueueAudio);
        emergency = new EmergencyPanel(this, root);
        // Registered after the panels exist, because render calls into them.
        ListeningService.observe(this::render);
        // The launch link is handed on once; a recreated screen offers "Rientra nella stanza".
        if (saved == null) acceptLink(getIntent());
    }

    /**
     * A visible label, then the spinner carrying the same text as its content description.
     */
    private Spinner devices(LinearLayout root, String label) {
        var name = new TextView(this);
        name.setText(label);
        root.addView(name);
        var spinner = new Spinner(this);
        spinner.setContentDescription(label);
        root.addView(spinner);
        return spinner;
    }

    private SeekBar slider(LinearLayout root, int min, int max, int initial,
                           IntFunction<String> label) {
        var text = new TextView(this);
        root.addView(text);
        var seek = new SeekBar(this);
        root.addView(seek);
        return slider(seek, text, min, max, initial, label);
    }

    /**
     * The listener is attached after setMin, setMax and setProgress, so building the screen sends
     * no update while later controls are still null for settings().
     */
    private SeekBar slider(SeekBar seek, TextView text, int min, int max, int initial,
                           IntFunction<String> label) {
        seek.setMin(min);
        seek.setMax(max);
        seek.setProgress(initial);
        text.setText(label.apply(initial));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                text.setText(label.apply(value));
                // Every change, from touch or from code, sends a whole new Settings built from all
                // controls.
                ListeningService.updateSettings(settings());
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        return seek;
    }

    private Switch mode(LinearLayout root, String label, boolean initial) {
        var value = new Switch(this);
        value.setText(label);
        value.setChecked(initial);
        // Like the sliders, the listener comes after setChecked, so the initial value sends
        // nothing.
        value.setOnCheckedChangeListener((button, checked) ->
                ListeningService.updateSettings(settings()));
        root.addView(value);
        return value;
    }

    /**
     * 3 gives "+3", 0 gives "0" and -5 gives "-5".
     */
    private static String signed(int value) {
        return value > 0 ? "+" + value : Integer.toString(value);
    }

    /**
     * New arrays on every call, so a running session never sees an installed Settings change, and
     * each call yields a new object that the loop reconfigures for.
     */
    private ListeningSession.Settings settings() {
        var widths = new int[bands.length];
        // Every band gets the same width, BustaBanda.DEFAULT_Q.
        Arrays.fill(widths, BustaBanda.DEFAULT_Q);
        return new ListeningSession.Settings(
                Arrays.stream(bands).mapToInt(SeekBar::getProgress).toArray(),
                BustaBanda.FREQUENCIES.clone(), widths, gain.getProgress(), boost.getProgress(),
                noise.getProgress(), voice.isChecked(), dynamics.isChecked(), impulse.isChecked(),
                Arrays.stream(levels).mapToInt(SeekBar::getProgress).toArray());
    }

    private void listen() {
        // An empty spinner gives -1, which is passed on as device id -1 instead of indexing the
        // list.
        var input = microphone.getSelectedItemPosition();
        var output = headphones.getSelectedItemPosition();
        ListeningService.begin(this, input < 0 ? -1 : inputs.get(input).getId(),
                output < 0 ? -1 : outputs.get(output).getId(), settings());
    }

    private void render(ListeningService.State current) {
        state.setText(current.message());
        toggle.setText(current.busy() ? "Ferma ascolto" : "Avvia ascolto");
        // The panels follow whether a session object exists, which is a separate call from the
        // busy flag that drives the button.
        var listening = ListeningService.currentSession() != null;
        translation.listeningChanged(listening);
        connect.listeningChanged(listening);
        voiceBox.listeningChanged(listening);
    }

    /**
     * Called with every current device as soon as it is registered, and again on each change; the
     * choice in each list is kept while its device is still there.
     */
    private final AudioDeviceCallback deviceList = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            refresh(microphone, inputs, AudioManager.GET_DEVICES_INPUTS);
            refresh(headphones, outputs, AudioManager.GET_DEVICES_OUTPUTS);
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            // A removal triggers the same full reread from AudioManager; the removed array itself
            // is not used.
            onAudioDevicesAdded(removed);
        }
    };

    private void refresh(Spinner spinner, ArrayList<AudioDeviceInfo> list, int kind) {
        // The chosen device is kept by id across the reread. With [A id 7, B id 9] and B selected,
        // removing A leaves [B] with position 0 still B; if the chosen device itself is gone,
        // position 0 is selected.
        var position = spinner.getSelectedItemPosition();
        var chosen = position < 0 || position >= list.size() ? -1 : list.get(position).getId();
        list.clear();
        list.addAll(Arrays.asList(audio.getDevices(kind)));
        var labels = new ArrayList<String>();
        var selected = 0;
        for (var item : list) {
            if (item.getId() == chosen) selected = labels.size();
            var name = item.getProductName();
            // The type label, plus " · " and the product name when one is given, for example "USB
            // · " followed by the name.
            labels.add(describe(item.getType())
                    + (name == null || name.length() == 0 ? "" : " · " + name));
        }
        var adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // An empty list sets no selection, which listen then turns into -1.
        if (!labels.isEmpty()) spinner.setSelection(selected);
    }

    private static String describe(int type) {
        return switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Microfono del telefono";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ->
                    "Altoparlante del telefono";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Auricolari con microfono";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Cuffie con filo";
            // Classic SCO, A2DP and BLE headsets share one label.
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                    AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth";
            case AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> "USB";
            default -> "Dispositivo audio";
        };
    }

    private void acceptLink(Intent intent) {
        // Only VIEW intents are invite links for the connect panel; any other action is ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) connect.acceptLink(intent.getData());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent.
        setIntent(intent);
        acceptLink(intent);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful contact pick with data reaches the emergency panel.
        if (request == EmergencyPanel.PICK_CONTACT && result == RESULT_OK && data != null)
            emergency.contactSelected(data.getData());
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Once granted, listening starts without a second tap.
        if (request == MIC_PERMISSION && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) listen();
        // Every permission result also goes to the emergency panel, whatever the request code.
        emergency.permissionResult(request, results);
    }

    @Override
    protected void onPause() {
        emergency.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the observer set in onCreate, so render is not called on this destroyed screen.
        // Listening itself is not stopped here.
        ListeningService.observe(null);
        audio.unregisterAudioDeviceCallback(deviceList);
        translation.close();
        connect.close();
        voiceBox.close();
        emergency.close();
        super.onDestroy();
    }
}
