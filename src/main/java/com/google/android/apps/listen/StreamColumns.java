/*
 * Names the content URI and columns of the provider's stream table, where each row keeps a
 * stream's refresh time, oldest timestamp and continuation token. PROJECTION fixes cursor indexes:
 * with it, _ID is at 0, LABEL at 1 and CONTINUATION at 4.
 */
package com.google.android.apps.listen;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Definitions for stream columns. See {@link ListenProvider}. A stream row is keyed by its label:
 * a feed id for each subscribed feed, or the Listen subscription label.
 */
public final class StreamColumns implements BaseColumns {
  /**
   * Constants only, never instantiated.
   */
  private StreamColumns() {}

  /**
   * StreamUtil queries and updates rows under this URI, selecting on LABEL.
   */
  public static final Uri CONTENT_URI =
      Uri.parse("content://com.google.android.apps.listen.ListenProvider/stream");

  // the stream id: a feed id or the Listen subscription label
  public static final String LABEL = "label";
  // time (seconds) of the last successful refresh of the stream
  public static final String REFRESH = "refresh";
  // the oldest timestamp (ot) to ask the stream for on its next refresh
  public static final String OT = "ot";
  // continuation token of the stream
  public static final String CONTINUATION = "continuation";

  /**
   * Column order here fixes the indexes seen by any cursor queried with this projection.
   */
  public static final String[] PROJECTION = {
    _ID, LABEL, REFRESH, OT, CONTINUATION
  };
}
