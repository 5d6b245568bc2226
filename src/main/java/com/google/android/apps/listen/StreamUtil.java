/*
 * Reads and writes single columns of the stream table through the content resolver. Every getter
 * goes through getLong and every setter through update, one column at a time.
 */
package com.google.android.apps.listen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Reads and writes the timestamps of one stream row, found by its label. A label without a row
 * reads as 0, and updating it changes nothing.
 */
public final class StreamUtil {
  private StreamUtil() {}

  public static long getStreamOldestTimestamp(Context context, String label) {
    return getLong(context, label, StreamColumns.OT);
  }

  public static void updateStreamOldestTimestamp(Context context, String label, long ot) {
    update(context, label, StreamColumns.OT, ot);
  }

  /**
   * Returns the time of the last successful refresh in seconds.
   */
  public static long getStreamRefreshTimestamp(Context context, String label) {
    return getLong(context, label, StreamColumns.REFRESH);
  }

  /**
   * Records now, in seconds, as the stream's last successful refresh.
   */
  public static void updateStreamRefreshTimestamp(Context context, String label) {
    // The division truncates, so 5999 ms since the epoch would be stored as 5.
    update(context, label, StreamColumns.REFRESH, System.currentTimeMillis() / 1000);
  }

  private static long getLong(Context context, String label, String column) {
    Cursor c = context.getContentResolver().query(StreamColumns.CONTENT_URI,
        new String[] { column }, StreamColumns.LABEL + " = ?", new String[] { label }, null);
    try {
      // Only the first matching row is read, and the one-column projection puts the value at index
      // 0.
      return c.moveToFirst() ? c.getLong(0) : 0;
    } finally {
      // Released even if reading throws.
      c.close();
    }
  }

  private static void update(Context context, String label, String column, long value) {
    ContentValues values = new ContentValues();
    values.put(column, value);
    context.getContentResolver().update(StreamColumns.CONTENT_URI, values,
        StreamColumns.LABEL + " = ?", new String[] { label });
  }
}
