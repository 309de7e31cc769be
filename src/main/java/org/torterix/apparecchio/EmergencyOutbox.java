/*
 * Stores one JSON record per emergency message on disk and tracks its delivery state. add checks
 * the input, writes the record and enqueues unique WorkManager work named after the record id.
 * claim marks one channel ("sms" or "mms") as SENDING for a numbered attempt, and result folds
 * per-part outcomes of that attempt back into the record until every part is acknowledged. Every
 * read-modify-write holds the static LOCK, so updates from the panel's executor, broadcast threads
 * and workers in this process do not interleave. stop and restore decide which records keep
 * scheduled work.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.util.AtomicFile;

import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class EmergencyOutbox {

    /**
     * These status strings are stored in the record under "sms" and "mms" and are shown to the
     * user as they are, so they double as persisted state. Records are compared against them with
     * equals, so changing a value leaves older records on disk that no longer match.
     */
    static final String SENDING = "In attesa del gestore";
    static final String QUEUED = "In attesa della rete";
    static final String SENT = "Inviato al gestore";
    static final String STOPPED = "Invio fermato";

    /**
     * A single process-wide monitor. Java monitors are reentrant, so claim and result can call
     * read and write while already holding it.
     */
    private static final Object LOCK = new Object();

    static boolean validId(String id) {

        // Accepts exactly 36 lowercase hex digits and hyphens, the shape produced by
        // UUID.toString. Every id used as a file name passes through here, so no id can carry a
        // path separator.
        return id != null && id.matches("[a-f0-9-]{36}");
    }

    static File directory(Context context, String name) throws IOException {

        File directory = new File(context.getFilesDir(), "emergency/" + name);

        // The second isDirectory check covers another thread creating the directory between the
        // first check and mkdirs, which makes mkdirs return false even though the directory now
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()
                && !directory.isDirectory()) {

            throw new IOException("Archivio non disponibile.");
        }

        return directory;
    }

    static String add(Context context, String name, String number,
                      String text, String audio) throws Exception {

        // The number must be an optional plus followed by 5 to 18 digits, and at least one of text
        // or audio must be present. A non-empty audio value must itself be a valid id, because it
        // names a recording file.
        if (!number.matches("\\+?[0-9]{5,18}")
                || (text.isBlank() && audio.isEmpty())
                || (!audio.isEmpty() && !validId(audio))) {

            throw new IOException("Messaggio o numero non valido.");
        }

        String id = UUID.randomUUID().toString();

        write(context, new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("number", number)
                .put("text", text)
                .put("audio", audio)
                .put("created", System.currentTimeMillis())
                .put("sms", text.isBlank() ? SENT : QUEUED)
                .put("mms", audio.isEmpty() ? SENT : QUEUED));

        // The record is written before scheduling, so the work never starts for an id whose file
        // does not exist yet.
        schedule(context, id);

        return id;
    }

    private static AtomicFile file(Context context, String id)
            throws IOException {

        // Rejecting a bad id here keeps every read and write inside the outbox directory.
        if (!validId(id)) {
            throw new IOException("Identificativo non valido.");
        }

        return new AtomicFile(new File(
                directory(context, "outbox"), id + ".json"));
    }

    static JSONObject read(Context context, String id) throws Exception {

        synchronized (LOCK) {

            byte[] raw = file(context, id).readFully();

            return new JSONObject(
                    new String(raw, StandardCharsets.UTF_8));
        }
    }

    private static void write(Context context, JSONObject message)
            throws Exception {

        synchronized (LOCK) {

            // The target file is derived from the record's own "id" field, so a write always
            // replaces that message's file and never creates a new name.
            AtomicFile target = file(context, message.getString("id"));
            FileOutputStream output = target.startWrite();

            try {

                output.write(message.toString()
                        .getBytes(StandardCharsets.UTF_8));
                // finishWrite replaces the previous file as a whole, so readers see either the old
                // record or the new one, never a partial write.
                target.finishWrite(output);

            } catch (IOException error) {

                // failWrite discards the partial output and leaves the last good record in place
                // before the error is rethrown.
                target.failWrite(output);
                throw error;
            }
        }
    }

    static boolean active(JSONObject message) {

        // A record is active until it is stopped or both channels reach SENT. A record with sms
        // QUEUED and mms SENT is still active.
        return !message.optBoolean("stopped")
                && (!SENT.equals(message.optString("sms"))
                || !SENT.equals(message.optString("mms")));
    }

    static boolean claim(
            Context context,
            String id,
            String kind,
            String attempt,
            int parts
    ) throws Exception {

        synchronized (LOCK) {

            JSONObject message = read(context, id);

            // Claiming a channel that is already SENT, or a record that is stopped or finished,
            // returns false, so a worker can call claim freely and skip work that is already done.
            if (!active(message) || SENT.equals(message.optString(kind))) {

                return false;
            }

            long now = System.currentTimeMillis();
            JSONObject old = message.optJSONObject(kind + "Attempt");

            // A SENDING attempt younger than three minutes blocks a new claim. For example, an
            // attempt made at minute 0 blocks claims at minute 2, but a claim at minute 4 replaces
            // it. After that, late results from the old attempt id are ignored by result.
            if (old != null
                    && SENDING.equals(message.optString(kind))
                    && now - old.optLong("at")
                    < TimeUnit.MINUTES.toMillis(3)) {

                return false;
            }

            // Each attempt records how many parts must be acknowledged and starts with an empty
            // ack list. Overwriting the previous attempt object is what retires its id.
            message.put(kind, SENDING)
                    .put(kind + "Attempt", new JSONObject()
                            .put("id", attempt)
                            .put("at", now)
                            .put("parts", parts)
                            .put("ack", new JSONArray()));

            write(context, message);

            return true;
        }
    }

    static void result(
            Context context,
            String id,
            String kind,
            String attempt,
            int part,
            boolean delivered
    ) throws Exception {

        synchronized (LOCK) {

            JSONObject message = read(context, id);
            JSONObject old = message.optJSONObject(kind + "Attempt");

            // Results are dropped when they belong to a different attempt, or when the channel has
            // already left SENDING, for example after a failure reset it to QUEUED.
            if (old == null
                    || !old.optString("id").equals(attempt)
                    || !SENDING.equals(message.optString(kind))) {

                return;
            }

            if (!delivered) {

                // A single failed part sends the whole channel back to QUEUED. Any parts
                // acknowledged earlier are discarded on the next claim.
                message.put(kind, QUEUED);

            } else {

                JSONArray received = old.getJSONArray("ack");

                // A part already acknowledged leaves the record untouched
                for (int index = 0;
                     index < received.length();
                     index++) {

                    if (received.optInt(index) == part) {
                        return;
                    }
                }

                received.put(part);

                // The channel becomes SENT once distinct acknowledged parts reach the attempt's
                // part count. With parts 3, the acks 0, 2 and then 1 reach length 3 and switch it
                // to SENT.
                if (received.length() >= old.getInt("parts")) {
                    message.put(kind, SENT);
                }
            }

            write(context, message);
        }
    }

    static void stop(Context context, String id) throws Exception {

        synchronized (LOCK) {

            JSONObject message = read(context, id);
            // The record is kept and only flagged as stopped, so it still appears in list while
            // active now returns false for it.
            message.put("stopped", true);
            write(context, message);
        }

        // This runs outside the lock. The work name must match the one used in schedule for the
        // cancel to apply.
        WorkManager.getInstance(context)
                .cancelUniqueWork("emergency:" + id);
    }

    static ArrayList<JSONObject> list(Context context)
            throws IOException {

        ArrayList<JSONObject> messages = new ArrayList<>();

        File[] files = directory(context, "outbox")
                .listFiles((dir, name) -> name.endsWith(".json"));

        if (files == null) {
            return messages;
        }

        for (File file : files) {

            String name = file.getName();

            try {
                // Strips the five-character ".json" suffix to get the id. Files that cannot be
                // parsed, or whose names are not valid ids, throw and are skipped, so one bad file
                // does not hide the others.
                messages.add(read(context,
                        name.substring(0, name.length() - 5)));

            } catch (Exception ignored) {
            }
        }

        // Sorted newest first by creation time. A record without "created" counts as 0 and ends up
        // last.
        messages.sort((first, second) ->
                Long.compare(second.optLong("created"),
                        first.optLong("created")));

        return messages;
    }

    static void restore(Context context) throws IOException {

        for (JSONObject message : list(context)) {

            // Only records that still have something to send get work. Because of the KEEP policy,
            // calling restore repeatedly does not duplicate work that is already enqueued.
            if (active(message)) {

                schedule(context, message.optString("id"));
            }
        }
    }

    private static void schedule(Context context, String id) {

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(
                EmergencyWorker.class)
                .setInputData(new Data.Builder()
                        .putString("id", id)
                        .build())
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        20,
                        TimeUnit.SECONDS)
                .build();

        // One unique work name per message. KEEP leaves existing pending or running work untouched
        // instead of replacing it.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "emergency:" + id,
                ExistingWorkPolicy.KEEP,
                work);
    }
}
