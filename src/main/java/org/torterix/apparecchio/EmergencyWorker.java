/*
 * Sends a queued emergency message both as a text and as an audio multimedia message, run by
 * WorkManager with an outbox entry id as its input. doWork reads the entry from EmergencyOutbox
 * and sends only the channels whose status is not yet the sent status. Each send first claims a
 * fresh attempt id, and each part carries a one-shot broadcast to EmergencySent tagged with id,
 * channel, attempt and part. The job asks for a retry for as long as the re-read entry is still
 * active.
 */
package org.torterix.apparecchio;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public final class EmergencyWorker extends Worker {
    public EmergencyWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * A missing permission, no valid default SMS subscription and any exception all end in retry;
     * only an inactive entry ends in success. The entry is read again after sending so that the
     * outcome reflects the outbox state left by this run's claims and results.
     */
    @NonNull @Override public Result doWork() {
        var context = getApplicationContext();
        var id = getInputData().getString("id");
        try {
            var entry = EmergencyOutbox.read(context, id);
            if (!EmergencyOutbox.active(entry)) return Result.success();
            if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager
                    .PERMISSION_GRANTED) return Result.retry();
            var subscription = SubscriptionManager.getDefaultSmsSubscriptionId();
            if (!SubscriptionManager.isValidSubscriptionId(subscription)) return Result.retry();
            var sender = manager(context, subscription);
            if (!EmergencyOutbox.SENT.equals(entry.getString("sms")) &&
                    !isStopped()) sendText(context, sender, id, entry);
            if (!EmergencyOutbox.SENT.equals(entry.getString("mms")) &&
                    !isStopped()) sendAudio(context, sender, id, entry);
            var current = EmergencyOutbox.read(context, id);
            return EmergencyOutbox.active(current) ? Result.retry() : Result.success();
        } catch (Exception unavailable) {
            return Result.retry();
        }
    }

    /**
     * From Android S onward the manager comes from the system service bound to the subscription;
     * earlier versions use the static per-subscription factory.
     */
    private static SmsManager manager(Context context, int subscription) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? context
                .getSystemService(SmsManager.class).createForSubscriptionId(subscription) :
                SmsManager.getSmsManagerForSubscriptionId(subscription);
    }

    /**
     * Each call gets a new random attempt id, which keeps its results apart from earlier attempts.
     * Nothing is sent when the text divides into no parts or claim refuses. A runtime failure
     * while sending is recorded as a failed result for part 0.
     */
    private void sendText(
            Context context, SmsManager sender, String id, JSONObject entry) throws Exception {
        var attempt = UUID.randomUUID().toString();
        var parts = sender.divideMessage(entry.getString("text"));
        if (parts.isEmpty() || !EmergencyOutbox.claim(context, id,
                "sms", attempt, parts.size())) return;
        try {
            var callbacks = new ArrayList<PendingIntent>(parts.size());
            for (var index = 0; index < parts.size(); index++)
                callbacks.add(callback(context, id, "sms", attempt, index));
            // A single part uses the plain call. A text divided into three parts goes through the
            // multipart call with three callbacks, for part indexes 0 to 2.
            if (parts.size() == 1) sender.sendTextMessage(
                    entry.getString("number"), null,
                    parts.get(0), callbacks.get(0), null);
            else sender.sendMultipartTextMessage(
                    entry.getString("number"), null,
                    parts, callbacks, null);
        } catch (RuntimeException undelivered) {
            EmergencyOutbox.result(context, id, "sms", attempt, 0, false);
        }
    }

    /**
     * validId checks the draft id before it becomes a file name under the recordings directory.
     * The recording is read and the PDU composed before the claim, so a missing file throws back
     * to doWork, which retries with no attempt claimed.
     */
    private void sendAudio(
            Context context, SmsManager sender, String id, JSONObject entry) throws Exception {
        var draft = entry.getString("audio");
        if (!EmergencyOutbox.validId(draft)) throw new IOException("Bozza vocale non valida.");
        var audio = new File(EmergencyOutbox.directory(
                context, "recordings"), draft + ".3gp");
        var pdu = EmergencyMms.compose(entry.getString("number"), id,
                Files.readAllBytes(audio.toPath()));
        var attempt = UUID.randomUUID().toString();
        if (!EmergencyOutbox.claim(context, id, "mms", attempt, 1)) return;
        try {
            var directory = new File(context.getCacheDir(), "emergency-mms");
            // isDirectory is checked again after a failed mkdirs because the directory may have
            // been created in between.
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
                throw new IOException();
            // The staged file is named after the entry id, so each attempt overwrites it.
            // getUriForFile needs a provider authority that is declared for the app.
            var staged = new File(directory, id + ".pdu");
            Files.write(staged.toPath(), pdu);
            sender.sendMultimediaMessage(context, FileProvider.getUriForFile(context,
                            "org.torterix.apparecchio.asc.emergenza", staged), null, null,
                    callback(context, id, "mms", attempt, 0));
        } catch (Exception undelivered) {
            EmergencyOutbox.result(context, id, "mms", attempt, 0, false);
        }
    }

    /**
     * All callbacks share request code 0. FLAG_ONE_SHOT lets each one be sent only once, and
     * FLAG_IMMUTABLE keeps its extras fixed.
     */
    private PendingIntent callback(
            Context context, String id, String kind, String attempt, int part) {
        // The data URI keeps each part's PendingIntent distinct.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, EmergencySent.class)
                        .setData(Uri.parse("apparecchio-emergency://" +
                                id + "/" + kind + "/" + attempt + "/" + part))
                        .putExtra("id", id).putExtra("kind", kind)
                        .putExtra("attempt", attempt)
                        .putExtra("part", part),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }
}
