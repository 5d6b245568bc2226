package com.google.android.apps.listen;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Definitions for feed columns. See {@link ListenProvider}.
 *
 */
public final class SubscriptionsColumns implements BaseColumns {
  /**
   * Constants only, never instantiated. _ID and _COUNT come from BaseColumns.
   */
  private SubscriptionsColumns() {}

  /**
   * Follows the Android convention: cursor.item for one row, cursor.dir for a set.
   */
  static final String CONTENT_ITEMTYPE =
      "vnd.android.cursor.item/vnd.google.listen.subscription";
  static final String CONTENT_TYPE =
      "vnd.android.cursor.dir/vnd.google.listen.subscription";

  /**
   * The authority must match the one ListenProvider is registered under.
   */
  public static final Uri CONTENT_URI =
      Uri.parse("content://com.google.android.apps.listen.ListenProvider/subscriptions");

  public static final Uri SUBSCRIPTIONS_ITEMS_CONTENT_URI =
      Uri.parse("content://com.google.android.apps.listen.ListenProvider/subscriptions/items");

  public static final Uri SUBSCRIPTIONS_ITEMS_UNLISTENED_COUNT_CONTENT_URI =
      Uri.parse("content://com.google.android.apps.listen.ListenProvider/subscriptions/items_group");

  // the feed's title
  public static final String TITLE = "title";
  // the index of this feed in the list of all feeds
  public static final String SORTID = "sortid";
  // item count for this feed
  public static final String COUNT = "count";
  // how many enclosures from this feed does the user want us to keep in cache?
  public static final String KEEP_COUNT = "keep_count";
  // does the user want us to keep unplayed enclosures, oldest-first (FIFO), or newest-first (LIFO)?
  public static final String KEEP_OLDEST = "keep_oldest";
  public static final String DEFAULT_SORT_ORDER = SORTID;
  // the timestamp (microseconds) of the newest item in the feed
  public static final String NEWEST_ITEM_TIMESTAMP_USEC = "newestItemTimestampUsec";


  /**
   * Column order here fixes the indexes seen by any cursor queried with this projection.
   */
  public static final String[] PROJECTION = {
    _ID, TITLE, SORTID, COUNT, NEWEST_ITEM_TIMESTAMP_USEC, KEEP_COUNT, KEEP_OLDEST
  };
}
