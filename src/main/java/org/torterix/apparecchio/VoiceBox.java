/*
 * Stores message drafts for a recipient in a local SQLite table, each with text and optional audio
 * kept as a little-endian 16-bit sample blob. Capture gathers samples until finish() returns a
 * trimmed copy. save() writes that array, drafts() lists rows newest first with only an audio
 * flag, and audio(id) reads one blob back into samples.
 */
package org.torterix.apparecchio;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

final class VoiceBox extends SQLiteOpenHelper {
  /**
   * Fixed capacity of every Capture (720,000 samples); samples past it are dropped.
   */
  static final int MAX_SAMPLES = 48_000 * 15;

  final static class Capture {
    private final short[] buffer = new short[MAX_SAMPLES];
    private int length;
    private boolean stopped;

    /**
     * Copies at most the space left, so a full buffer copies zero; once finish() has run, further
     * calls are ignored.
     */
    synchronized void accept(short[] samples, int count) {
      if (stopped) return;
      int copied = Math.min(count, buffer.length - length);
      System.arraycopy(samples, 0, buffer, length, copied);
      length += copied;
    }

    synchronized short[] finish() {
      stopped = true;
      return Arrays.copyOf(buffer, length);
    }
  }

  VoiceBox(Context context) {
    super(context, "voicebox.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE drafts(id INTEGER PRIMARY KEY, recipient TEXT NOT NULL, "
        + "message TEXT NOT NULL, pcm BLOB, created INTEGER NOT NULL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only schema version 1 exists, so opening a database stored at any other version fails here.
    throw new IllegalStateException("Versione archivio non supportata");
  }

  void save(String recipient, String message, short[] audio) {
    var row = new ContentValues();
    row.put("recipient", recipient);
    row.put("message", message);
    row.put("created", System.currentTimeMillis());
    if (audio != null) {
      // Two bytes per sample, low byte first: 3 samples become a 6-byte blob. Null audio leaves
      // pcm NULL, which drafts() reports as no audio.
      var bytes = ByteBuffer.allocate(audio.length * 2).order(ByteOrder.LITTLE_ENDIAN);
      for (short sample : audio) bytes.putShort(sample);
      row.put("pcm", bytes.array());
    }
    getWritableDatabase().insertOrThrow("drafts", null, row);
  }

  ArrayList<Draft> drafts() {
    var result = new ArrayList<Draft>();
    try (var cursor = getReadableDatabase().rawQuery(
        "SELECT id,recipient,message,pcm IS NOT NULL FROM drafts ORDER BY id DESC", null)) {
      while (cursor.moveToNext()) result.add(new Draft(
          cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1));
    }
    return result;
  }

  short[] audio(long id) {
    try (var cursor = getReadableDatabase().rawQuery(
        "SELECT pcm FROM drafts WHERE id=?", new String[]{Long.toString(id)})) {
      if (!cursor.moveToFirst() || cursor.isNull(0)) return null;
      var buffer = ByteBuffer.wrap(cursor.getBlob(0)).order(ByteOrder.LITTLE_ENDIAN);
      // A trailing odd byte is dropped (7 bytes give 3 samples); the short view keeps
      // little-endian order.
      var result = new short[buffer.remaining() / 2];
      buffer.asShortBuffer().get(result);
      return result;
    }
  }

  record Draft(long id, String recipient, String message, boolean audio) {
    @Override
    public String toString() {
      return "Per " + recipient + " · " + (audio ? "Messaggio vocale" : message);
    }
  }
}
