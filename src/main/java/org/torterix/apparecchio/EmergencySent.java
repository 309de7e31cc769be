/*
 * Receives the sent-status broadcast for one part of an emergency SMS or MMS and records its
 * outcome through EmergencyOutbox.result. Broadcasts with malformed extras are ignored. goAsync
 * keeps the broadcast alive while a separate thread does the file work.
 */
package org.torterix.apparecchio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class EmergencySent extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String message = intent.getStringExtra("id");
        String kind = intent.getStringExtra("kind");
        String attempt = intent.getStringExtra("attempt");
        int part = intent.getIntExtra("part", -1);

        if (!EmergencyOutbox.validId(message)
                || !EmergencyOutbox.validId(attempt)
                || (!"sms".equals(kind) && !"mms".equals(kind))
                || part < 0) {

            return;
        }

        // The result code must be read before goAsync. RESULT_OK counts as accepted, and any other
        // code resets the channel to QUEUED.
        boolean delivered = getResultCode() == Activity.RESULT_OK;
        PendingResult result = goAsync();

        new Thread(() -> {

            try {

                EmergencyOutbox.result(
                        context,
                        message,
                        kind,
                        attempt,
                        part,
                        delivered);

            } catch (Exception ignored) {
            } finally {
                result.finish();
            }
        }, "Esito invio emergenza").start();
    }
}
