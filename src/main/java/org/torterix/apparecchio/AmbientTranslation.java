/*
 * Turns a microphone stream into numbered text segments, and optionally sound-event labels, which
 * reach the UI callbacks on the main thread. capture downsamples incoming samples into fixed-size
 * buffers and queues them. In batch mode one worker transcribes and translates each loud buffer.
 * In live mode a worker groups frames into utterances, streams them to the DeviceLanguage engine
 * and passes finished transcripts to a separate translator thread through a bounded queue, while
 * another thread classifies fixed-size sound windows. All threads start in the constructor and
 * stop when close sets the closed flag and interrupts them.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

final class AmbientTranslation implements AutoCloseable {
    /**
     * One UI update. Partial and final results of one utterance share a number; provisional marks
     * a partial live result, event marks a bracketed sound label, and spokenItalian marks text
     * recognized as Italian, which is never queued for translation.
     */
    record Segment(int number, String original, String italian,
                   boolean provisional, boolean event,
                   boolean spokenItalian) {
        /**
         * A final, non-event segment, used for batch results and finished translations.
         */
        Segment(int number, String original, String italian) {
            this(number, original, italian, false, false, false);
        }
    }

    /**
     * Samples per live frame after downsampling; writeFrame sizes its byte buffer from this, so
     * every live frame must have exactly this length.
     */
    private static final int LIVE_FRAME = 320;
    /**
     * Consecutive quiet frames that end an utterance in streamSpeech.
     */
    private static final int PAUSE_FRAMES = 70;
    /**
     * Bounds the quiet history kept before speech: at most 23 quiet frames plus the first audible
     * frame lead an utterance.
     */
    private static final int LEAD_IN_FRAMES = 24;
    /**
     * Frame caps per utterance, lead-in included: this one when AscSpeech supports the language,
     * MAX_LIVE_FRAMES otherwise.
     */
    private static final int MAX_ASC_FRAMES = 200;
    private static final int MAX_LIVE_FRAMES = 600;
    private final Context context;
    private final boolean live;
    private final boolean translate;
    private volatile boolean events;
    private volatile float threshold;
    private final String language;
    /**
     * Frames from capture to the recognizing worker; when it is full, capture drops the oldest
     * frame rather than the newest.
     */
    private final ArrayBlockingQueue<Frame> queue;
    /**
     * Holds at most two 15600-sample windows for classifySounds; a window that does not fit is
     * discarded.
     */
    private final ArrayBlockingQueue<short[]> eventFrames =
            new ArrayBlockingQueue<>(2);
    private final DeviceLanguage engine;
    private final Thread worker;
    private final Thread soundWorker;
    private final Consumer<Segment> show;
    private final Consumer<String> status;
    /**
     * Replaced after each queued frame because the Frame keeps a reference to the old array.
     */
    private short[] buffer;
    private short[] eventBuffer;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Finished live transcripts waiting for translation; once eight are waiting, new ones are not
     * translated.
     */
    private final ArrayBlockingQueue<Pending> pending =
            new ArrayBlockingQueue<>(8);
    private final Thread translator;
    private volatile boolean closed;
    /**
     * Capture-side state with no synchronization, touched only by capture, so capture must be
     * called from one thread at a time.
     */
    private int position;
    private long energy;
    private int sampleSum;
    private int phase;
    private int eventPosition;
    /**
     * Shared by the live recognizer and the sound classifier, so utterances and events get
     * distinct, increasing numbers.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    /**
     * Label and time of the last posted event, read and written only by classifySounds to suppress
     * repeats.
     */
    private String lastEvent = "";
    private long lastEventTime;

    /**
     * Batch mode with translation on, sound events off and threshold 0.55.
     */
    AmbientTranslation(Context context, String language, Consumer<Segment> show,
                       Consumer<String> status) {
        this(context, language, show, status, false, true, false, 0.55f);
    }

    AmbientTranslation(Context context, String language, Consumer<Segment> show,
                       Consumer<String> status, boolean live, boolean translate,
                       boolean events, float threshold) {
        this.context = context.getApplicationContext();
        this.live = live;
        this.translate = translate;
        this.events = events;
        this.threshold = threshold;
        queue = new ArrayBlockingQueue<>(live ? 300 : 4);
        buffer = new short[live ? LIVE_FRAME : 48000];
        // Only live mode collects sound-event windows; with null here capture never fills
        // eventFrames.
        eventBuffer = live ? new short[SoundEvents.WINDOW] : null;
        engine = new DeviceLanguage(context, status);
        this.language = language;
        this.show = show;
        this.status = status;
        // The translator thread exists only in live mode with translation on; in batch mode
        // translate() does both steps itself.
        translator = live && translate
                ? new Thread(this::translatePending, "Traduzione dei sottotitoli")
                : null;
        if (translator != null) translator.start();
        soundWorker = live
                ? new Thread(this::classifySounds, "Eventi acustici")
                : null;
        if (soundWorker != null) soundWorker.start();
        worker = new Thread(live ? this::recognizeLive : this::translate,
                "Riconoscimento ambientale");
        worker.start();
    }

    /**
     * Samples carry over between calls, including a partial group of three, because frames leave
     * only when the buffer is full; count must not exceed source.length.
     */
    void capture(short[] source, int count) {
        if (closed) return;
        for (int index = 0; index < count; index++) {
            // Averages every three input samples into one, downsampling the stream.
            sampleSum += source[index];
            if (++phase != 3) continue;
            short sample = (short) (sampleSum / 3);
            phase = 0;
            sampleSum = 0;
            buffer[position++] = sample;
            // Sum of squares, later divided by the frame length for mean power. E.g. samples
            // alternating +6 and -6 give 36: audible live (threshold 25), quiet in batch
            // (threshold 100).
            energy += (long) sample * sample;
            if (eventBuffer != null && events) {
                eventBuffer[eventPosition++] = sample;
                if (eventPosition == eventBuffer.length) {
                    // events is read again because eventOptions may turn it off from another
                    // thread; if the offer fails the same array is refilled, so that window's
                    // samples are lost.
                    if (events && eventFrames.offer(eventBuffer)) {
                        eventBuffer = new short[SoundEvents.WINDOW];
                    }
                    eventPosition = 0;
                }
            } else if (eventPosition != 0) {
                eventPosition = 0;
            }
            if (position == buffer.length) {
                var audible = energy / position >= (live ? 25 : 100);
                // Batch mode drops quiet buffers and refills the same array; live mode queues
                // every frame so silence can mark pauses.
                if (live || audible) {
                    var frame = new Frame(buffer, audible);
                    if (!queue.offer(frame)) {
                        queue.poll();
                        queue.offer(frame);
                    }
                    buffer = new short[buffer.length];
                }
                position = 0;
                energy = 0;
            }
        }
    }

    /**
     * Numbers every queued buffer, even those with a blank transcript, and posts the original at
     * once with empty Italian, then the same number again with the translation. An IOException
     * shows its message and the loop moves on to the next buffer.
     */
    private void translate() {
        var number = 0;
        while (!closed) {
            try {
                var segment = queue.take().samples();
                number++;
                update("Trascrizione in corso");
                var text = engine.transcribe(segment, language);
                if (text.text().isBlank()) {
                    update("In ascolto per la traduzione");
                    continue;
                }
                post(new Segment(number, text.text(), ""));
                var italian = engine.translate(text);
                post(new Segment(number, text.text(), italian));
                update("In ascolto per la traduzione");
            } catch (InterruptedException ignored) {
                break;
            } catch (Exception error) {
                update(error instanceof IOException
                        ? error.getMessage()
                        : "Risposta del servizio non leggibile");
            }
        }
    }

    /**
     * Waits for an audible frame, then hands the remembered lead-in to the engine, whose writer
     * callback streams the rest of the utterance. Partial results are posted as provisional
     * segments under the same number as the final one.
     */
    private void recognizeLive() {
        var pause = new ArrayDeque<Frame>(LEAD_IN_FRAMES);
        try {
            while (!closed) {
                var frame = queue.take();
                pause.addLast(frame);
                if (!frame.audible()) {
                    // After the add the deque holds 24, so the oldest is dropped, leaving at most
                    // 23 quiet frames.
                    if (pause.size() == LEAD_IN_FRAMES) pause.removeFirst();
                    continue;
                }
                // Speech begins with the quiet lead-in and the first audible frame; clearing
                // readies the deque for the next pause.
                var speech = pause.toArray(new Frame[0]);
                pause.clear();
                var current = sequence.incrementAndGet();
                try {
                    var text = engine.transcribe(language,
                            output -> streamSpeech(output, speech),
                            partial -> post(new Segment(current, partial.text(), "",
                                    true, false, isItalian(partial))));
                    if (text.text().isBlank()) {
                        update("In ascolto");
                        continue;
                    }
                    var spokenItalian = isItalian(text);
                    post(new Segment(current, text.text(), "",
                            false, false, spokenItalian));
                    if (AscSpeech.supports(language)) update("In ascolto · ASC");
                    // Italian speech is not translated; with eight transcripts already waiting,
                    // the new one is dropped with a warning so recognition never blocks.
                    if (translate && !spokenItalian
                            && !pending.offer(new Pending(current, text))) {
                        update("La traduzione è in ritardo. La trascrizione continua.");
                    }
                } catch (IOException error) {
                    update(error.getMessage());
                    Thread.sleep(250);
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            update("Problema tecnico del riconoscitore vocale.");
        }
    }

    /**
     * Writes the lead-in, then pulls frames from the shared queue until 70 consecutive quiet
     * frames, the frame cap, close, or 500 ms without a frame. E.g. for a non-ASC language with a
     * 24-frame lead-in, at most 576 more frames follow. Frames taken here never reach
     * recognizeLive's pause history.
     */
    private void streamSpeech(OutputStream output, Frame[] speech)
            throws IOException, InterruptedException {
        var raw = new byte[LIVE_FRAME * 2];
        for (var frame : speech) writeFrame(output, frame, raw);
        var silence = 0;
        var streamed = speech.length;
        var maximum = AscSpeech.supports(language) ? MAX_ASC_FRAMES : MAX_LIVE_FRAMES;
        while (streamed < maximum
                && !closed && silence < PAUSE_FRAMES) {
            var next = queue.poll(500, TimeUnit.MILLISECONDS);
            if (next == null) break;
            if (next.audible()) {
                silence = 0;
            } else {
                silence++;
            }
            writeFrame(output, next, raw);
            streamed++;
        }
    }

    /**
     * Encodes 16-bit little-endian PCM, so sample -2 (0xFFFE) becomes bytes 0xFE, 0xFF; raw is
     * reused across frames.
     */
    private void writeFrame(OutputStream output, Frame frame, byte[] raw)
            throws IOException {
        for (var index = 0; index < frame.samples().length; index++) {
            var sample = frame.samples()[index];
            raw[index * 2] = (byte) sample;
            raw[index * 2 + 1] = (byte) (sample >> 8);
        }
        output.write(raw);
    }

    /**
     * Creates the detector only when the first window arrives with events on. An Exception or
     * LinkageError ends this thread but not transcription, and the finally block closes the
     * detector either way.
     */
    private void classifySounds() {
        SoundEvents detector = null;
        try {
            while (!closed) {
                var samples = eventFrames.take();
                if (!events) continue;
                if (detector == null) detector = new SoundEvents(context);
                var heard = detector.detect(samples, threshold).event();
                var now = SystemClock.elapsedRealtime();
                // A repeated label posts again only after 3000 ms, while a different label posts
                // at once; events is checked again because it may have been turned off during
                // detection.
                if (events && !heard.isEmpty()
                        && (!heard.equals(lastEvent)
                        || now - lastEventTime >= 3000)) {
                    lastEvent = heard;
                    lastEventTime = now;
                    post(new Segment(sequence.incrementAndGet(), "[" + heard + "]",
                            "", false, true, false));
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception | LinkageError ignored) {
            update("Eventi sonori non disponibili. La trascrizione prosegue.");
        } finally {
            if (detector != null) detector.close();
        }
    }

    /**
     * Translates queued live transcripts in order and reposts each under its original number as a
     * final segment.
     */
    private void translatePending() {
        while (!closed) {
            try {
                var next = pending.take();
                var italian = engine.translate(next.transcript());
                post(new Segment(next.id(), next.transcript().text(), italian));
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception error) {
                update(error.getMessage());
            }
        }
    }

    /**
     * Compares only the primary language subtag, so a tag like "it-IT" counts as Italian.
     */
    private static boolean isItalian(DeviceLanguage.Transcript transcript) {
        return "it".equals(Locale.forLanguageTag(transcript.language())
                .getLanguage());
    }

    /**
     * Hands the segment to the main thread; closed is checked when the task runs, so updates
     * queued before close are dropped.
     */
    private void post(Segment segment) {
        main.post(() -> {
            if (!closed) show.accept(segment);
        });
    }

    private void update(String text) {
        main.post(() -> {
            if (!closed) status.accept(text);
        });
    }

    void eventOptions(boolean enabled, float selectedThreshold) {
        events = enabled;
        threshold = selectedThreshold;
        // Clearing drops windows already waiting so none are classified after events are turned
        // off.
        if (!enabled) eventFrames.clear();
    }

    /**
     * Sets closed first so loops and queued UI tasks stop, clears the queues so no stale work
     * remains, and interrupts threads blocked in take. It does not wait for the threads to end.
     */
    @Override
    public void close() {
        closed = true;
        queue.clear();
        eventFrames.clear();
        pending.clear();
        worker.interrupt();
        if (soundWorker != null) soundWorker.interrupt();
        if (translator != null) translator.interrupt();
        engine.close();
    }

    private record Frame(short[] samples, boolean audible) {}

    private record Pending(int id, DeviceLanguage.Transcript transcript) {}
}
