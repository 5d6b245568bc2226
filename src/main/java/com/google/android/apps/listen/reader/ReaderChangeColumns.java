/*
 * Defines the table columns, content URI, MIME types and projection for queued Reader changes
 * waiting to be sent to the server. Each row pairs a feed and an item with an action type and a
 * retry count.
 */
package com.google.android.apps.listen.reader;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns for tracking changes to Reader, such as mark read.
 */
public final class ReaderChangeColumns implements BaseColumns {

  private ReaderChangeColumns() {
    // Do not instantiate
  }

  /**
   * Rows store the constant's name in the TYPE column, and ReaderService reads it back with
   * valueOf, so renaming a constant makes existing rows unreadable.
   */
  public enum Type {
      MARK_READ,
      MARK_UNREAD,
      SUBSCRIBE,
      UNSUBSCRIBE,
      MARK_ALL_AS_READ,
  }
  
  public static final String FEEDID = "feedid";
  public static final String ITEMID = "itemid";
  public static final String TYPE = "type";
  public static final String RETRY_COUNT = "retrycount";

  static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.listen.reader.changes";

  static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.listen.reader.changes";

  public static final Uri CONTENT_URI = Uri.parse(
      "content://com.google.android.apps.listen.ListenProvider/readerchanges");
  
  public static final String[] PROJECTION = new String[] {
      _ID,
      FEEDID,
      ITEMID,
      TYPE,
      RETRY_COUNT,
  };
}
