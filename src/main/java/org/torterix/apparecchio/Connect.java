/*
 * Links the app to an HTTPS relay with two single-thread schedulers: one polls the inbox action
 * every 220 ms, and the other sends queued work every 160 ms, both through a bearer-token POST.
 * Microphone chunks passed to capture are decimated by three into 4800-sample packets held in a
 * three-slot in-memory queue. Items from enqueue are written as JSON files in a per-endpoint
 * directory so they survive failures; flush then sends them oldest first, one per tick. Results
 * and status text are posted to the main looper and dropped after close, which stops both
 * schedulers and should be the last call.
 */
package org.torterix.apparecchio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Connect implements AutoCloseable {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService receiver = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
    /**
     * offer on this bounded queue never blocks the capture thread; a packet is dropped when all
     * three slots are full.
     */
    private final ArrayBlockingQueue<VoicePacket> voice = new ArrayBlockingQueue<>(3);
    private final URL endpoint;
    private final String token;
    private final Consumer<JSONObject> show;
    private final Consumer<String> status;
    private final Context context;
    /**
     * 4800 kept samples correspond to 14400 input samples.
     */
    private short[] packet = new short[4800];
    private int length;
    /**
     * Counts input samples across calls to pick every third one.
     */
    private int phase;
    /**
     * Highest event id seen so far; it is sent as "after" so that each poll returns only newer
     * events.
     */
    private long cursor;
    // Set while push-to-talk is active; captured audio is only queued then.
    volatile boolean transmitting;
    // Recipient attached to newly captured voice packets.
    volatile String destination = "all";
    private volatile boolean closed;

    // Keep the destination with each packet so an already queued frame is never
    // redirected when the user changes the selector during capture.
    private record VoicePacket(short[] samples, String to) {}

    Connect(Context applicationContext, String address, String token,
            Consumer<JSONObject> show, Consumer<String> status) throws Exception {
        this.context = applicationContext.getApplicationContext();
        // Without the trailing slash, resolving "send" against this URL would replace the last
        // path segment instead of appending to it.
        endpoint = new URL(address.endsWith("/") ? address : address + "/");
        // Accepts only https with no user info, query or fragment, and a token of exactly 48
        // lowercase hex characters.
        if (!endpoint.getProtocol().equals("https") || endpoint.getUserInfo() != null
                || endpoint.getQuery() != null || endpoint.getRef() != null
                || !token.matches("[a-f0-9]{48}")) {
            throw new IllegalArgumentException("Servono indirizzo HTTPS e chiave partecipante.");
        }
        this.token = token; this.show = show; this.status = status;
        // Both tasks start at once, so the fields they read are assigned first.
        receiver.scheduleWithFixedDelay(this::receive, 0, 220, MILLISECONDS);
        sender.scheduleWithFixedDelay(this::flush, 0, 160, MILLISECONDS);
    }

    /**
     * packet, length and phase are unsynchronized, so capture is meant for a single caller thread.
     */
    void capture(short[] source, int samples) {
        if (!transmitting || closed) {
            // Send the final microphone tail captured before STOP, unless this
            // session has been closed.
            if (!closed && length > 0) {
                // The leftover samples are copied, trimmed to length, so the reused buffer can
                // keep filling.
                voice.offer(new VoicePacket(Arrays.copyOf(packet, length), destination));
            }
            length = 0; phase = 0; return;
        }
        // Keep one sample in three. The fixed phase makes the decimation
        // independent of the capture chunk size.
        for (int index = 0; index < samples; index++) if (++phase == 3) {
            phase = 0;
            packet[length++] = source[index];
            if (length == packet.length) {
                // When the queue accepts the array it owns it, so a new buffer is allocated. When
                // the queue is full, the same buffer is overwritten and that packet is dropped.
                if (voice.offer(new VoicePacket(packet, destination))) {
                    packet = new short[packet.length];
                }
                length = 0;
            }
        }
    }

    void endTalk() { transmitting = false; }
    /**
     * Sent directly rather than through the outbox; the callback runs on the main thread only
     * after the server returns 200.
     */
    void voiceControl(String type, String to, Runnable grantedOnMain) {
        sender.execute(() -> {
            try {
                post("send", event(type, true, to), 5000);
                if (grantedOnMain != null) main.post(() -> { if (!closed) grantedOnMain.run(); });
            } catch (Exception e) { update("Richiesta vocale non inviata."); }
        });
    }
    /**
     * The random nonce names the file, so concurrent items never collide.
     */
    void enqueue(String kind, Object value, String to) {
        sender.execute(() -> {
            try {
                JSONObject item = event(kind, value, to);
                File destination = new File(outbox(), item.getString("nonce") + ".json");
                AtomicFile file = new AtomicFile(destination);
                var output = file.startWrite();
                boolean committed = false;
                try {
                    output.write(item.toString().getBytes(UTF_8));
                    // committed is set after the write succeeds, so failWrite runs only when
                    // writing threw.
                    committed = true;
                    file.finishWrite(output);
                } finally {
                    // Do not commit a truncated message.
                    if (!committed) file.failWrite(output);
                }
                update("In attesa di invio");
            } catch (Exception e) {
                update("Impossibile salvare il messaggio");
            }
        });
    }

    private File outbox() throws Exception {
        // The directory is named by a URL-safe SHA-256 of endpoint plus token, so messages queued
        // for one service or key are never sent to another.
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        String scope = Base64.encodeToString(hash.digest((endpoint.toString() + token)
                .getBytes(UTF_8)), Base64.URL_SAFE | Base64.NO_WRAP);
        File directory = new File(context.getFilesDir(), "outbox/" + scope);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Coda non disponibile");
        return directory;
    }

    private static JSONObject event(String kind, Object value, String to) throws Exception {
        return new JSONObject().put("nonce", UUID.randomUUID().toString())
                .put("kind", kind).put("value", value).put("to", to);
    }

    /**
     * Packs samples as little-endian 16-bit values in unwrapped Base64.
     */
    static String encode(short[] voice) {
        ByteBuffer bytes = ByteBuffer.allocate(voice.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(voice);
        return Base64.encodeToString(bytes.array(), Base64.NO_WRAP);
    }

    /**
     * Repeats each sample repeat times; with 3, a 4800-sample packet (9600 bytes) becomes 14400
     * samples, undoing the decimation in capture.
     */
    static short[] decode(String text, int repeat) {
        ByteBuffer bytes = ByteBuffer.wrap(Base64.decode(text, Base64.DEFAULT))
                .order(ByteOrder.LITTLE_ENDIAN);
        short[] voice = new short[bytes.remaining() / 2 * repeat]; int write = 0;
        while (write < voice.length) {
            short sample = bytes.getShort();
            for (int copy = 0; copy < repeat; copy++) voice[write++] = sample;
        }
        return voice;
    }

    /**
     * Each tick sends at most one voice packet, then one outbox file. An exception skips the rest
     * of the tick.
     */
    private void flush() {
        if (closed) return;
        try {
            VoicePacket outgoing = voice.poll();
            if (outgoing != null) post("send",
                    event("voice", encode(outgoing.samples()), outgoing.to()), 3000);
            File[] files = outbox().listFiles((folder, name) -> name.endsWith(".json"));
            if (files == null || files.length == 0) return;
            // Oldest file first; it is deleted only after a successful POST, so a failure retries
            // the same file on the next tick.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            AtomicFile next = new AtomicFile(files[0]);
            post("send", new JSONObject(new String(next.readFully(), UTF_8)), 7000);
            next.delete();
            update("Inviato al servizio");
        } catch (Exception e) { update("Rete o destinatario non disponibile. Messaggi conservati."); }
    }

    private void receive() {
        if (closed) return;
        try {
            JSONObject result = post("inbox", new JSONObject().put("after", cursor), 6000);
            JSONArray events = result.getJSONArray("events");
            for (int index = 0; index < events.length(); index++)
                cursor = Math.max(cursor, events.getJSONObject(index).getLong("id"));
            main.post(() -> { if (!closed) show.accept(result); });
        } catch (Exception ignored) { /* Trasmissione interrotta. Si riprova. */ }
    }

    /**
     * Fire-and-forget: failures are ignored and not retried.
     */
    void receipt(long id, boolean played) {
        sender.execute(() -> {
            try { post("receipt", new JSONObject().put("id", id).put("played", played), 5000); }
            catch (Exception ignored) { }
        });
    }

    private JSONObject post(String action, JSONObject body, int timeout) throws Exception {
        return request(endpoint, action, body, timeout, token);
    }

    // Single bounded HTTPS POST implementation.
    static JSONObject request(URL base, String action, JSONObject body, int timeout, String token) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base, action).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout); connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] json = body.toString().getBytes(UTF_8);
            // Streaming avoids a hidden internal copy in Android's request buffer.
            connection.setFixedLengthStreamingMode(json.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(json); }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            try (var input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] chunk = new byte[8192]; int read;
                while ((read = input.read(chunk)) != -1) {
                    // A compromised TLS endpoint must not exhaust device memory.
                    if (output.size() + read > 8_000_000) throw new IOException("Risposta troppo grande");
                    output.write(chunk, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
    /**
     * Status updates reach the listener on the main thread, and none are delivered after close.
     */
    private void update(String value) { main.post(() -> { if (!closed) status.accept(value); }); }
    @Override public void close() {
        // closed is set first so tasks and main-thread posts already pending do nothing;
        // shutdownNow also interrupts a request in progress.
        closed = true; endTalk(); receiver.shutdownNow(); sender.shutdownNow();
    }
}
