/*
 * Remembers the room key and invite code for each service root in private app storage, so a room
 * can be resumed after the app restarts.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.content.SharedPreferences;

final class RoomMembership {
    private final SharedPreferences store;

    RoomMembership(Context context) {
        store = context.getSharedPreferences("comunica-stanza", Context.MODE_PRIVATE);
    }

    boolean exists() {
        return !store.getAll().isEmpty();
    }

    /**
     * Gives {key, invite} saved for that root, or null when none is.
     */
    String[] read(String root) {
        var key = store.getString(root + "#key", null);
        return key == null ? null : new String[] {key, store.getString(root + "#invite", "")};
    }

    void save(String root, String key, String invite) {
        if (!store.edit().putString(root + "#key", key).putString(root + "#invite", invite).commit())
            throw new IllegalStateException("Accesso alla stanza non salvato.");
    }
}
