package com.google.android.apps.listen;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and projection indices for items served at CONTENT_URI.
 */
public final class ItemColumns implements BaseColumns {
  public static final String ID = "_id";
  public static final String LISTENID = "listenid";
  /** Channel GUID */
  public static final String CHANNELGUID = "channelGuid";
  /** Item title */
  public static final String TITLE = "title";
  /** Short item descr for blue */
  public static final String SUBTITLE = "subtitle";
  /** Item descr for gray */
  public static final String SUMMARY = "summary";
  /** Item author */
  public static final String AUTHOR = "author";
  /** Audio file link */
  public static final String AUDIOLINK = "audioLink";
  /** URL for image */
  public static final String IMAGELINK = "imageLink";
  /**
   * Duration of audio file, in mm:ss, hh:mm:ss, or milliseconds (only digits).
   */
  public static final String DURATION = "duration";
  /** Publish date */
  public static final String PUBDATE = "pubDate";
  /** Date item was last played */
  public static final String PLAYTIME = "playTime";
  /** Date item was loaded onto the phone */
  public static final String QUEUETIME = "saveTime";
  /** TRUE if item was skipped */
  public static final String SKIPPED = "skipped";
  public static final String RATED = "rated";
  public static final String PLAYPOSITION = "playPosition";
  public static final String FETCHDATE = "fetchDate";
  public static final String KEYWORDS = "keywords";
  public static final String CHANNELKEYWORDS = "channelKeywords";
  public static final String SOURCE = "source";
  // listened keeps track of whether or not an item has been heard at all.
  public static final String LISTENED = "listened";
  // Reader human-readable name that the user configured in settings
  public static final String READERID = "readerid";
  // User-friendly Id used to identify the episode
  public static final String FINGERPRINT = "fingerprint";
  // Set to true if the current item was queued automatically.
  public static final String AUTO_QUEUED = "auto_queued";

  // Downloader columns
  public static final String STATUSCODE = "statusCode";
  public static final String ERRORMESSAGE = "errorMessage";
  public static final String EXPECTEDBYTES = "expectedBytes";
  public static final String RECEIVEDBYTES = "receivedBytes";
  public static final String ETAG = "etag";
  public static final String REQUESTTIME = "requestTime";

  /** The URI to match */
  public static final Uri CONTENT_URI = Uri
      .parse("content://com.google.android.apps.listen.ListenProvider/item");

  // Query position of fields in projection
  protected static final int ITEM_ID_INDEX = 0;
  protected static final int ITEM_LISTENID_INDEX = 1;
  protected static final int ITEM_CHANNELGUID_INDEX = 2;
  protected static final int ITEM_TITLE_INDEX = 3;
  protected static final int ITEM_SUBTITLE_INDEX = 4;
  protected static final int ITEM_SUMMARY_INDEX = 5;
  protected static final int ITEM_AUTHOR_INDEX = 6;
  protected static final int ITEM_AUDIOLINK_INDEX = 7;
  protected static final int ITEM_IMAGELINK_INDEX = 8;
  protected static final int ITEM_DURATION_INDEX = 9;
  protected static final int ITEM_PUBDATE_INDEX = 10;
  protected static final int ITEM_PLAYTIME_INDEX = 11;
  protected static final int ITEM_QUEUETIME_INDEX = 12;
  protected static final int ITEM_SKIPPED_INDEX = 13;
  protected static final int ITEM_RATED_INDEX = 14;
  protected static final int ITEM_PLAYPOSITION_INDEX = 15;
  protected static final int ITEM_KEYWORDS_INDEX = 17;
  protected static final int ITEM_CHANNELKEYWORDS_INDEX = 18;
  protected static final int ITEM_SOURCE_INDEX = 19;
  protected static final int ITEM_LISTENED_INDEX = 20;
  protected static final int ITEM_READERID_INDEX = 21;
  protected static final int ITEM_FINGERPRINT_INDEX = 22;
  protected static final int ITEM_AUTO_QUEUED_INDEX = 23;

  // Code status values
  public static final int STATUS_UNKNOWN = 0;
  public static final int STATUS_RESERVED = 1;
  public static final int STATUS_WAITING = 2;
  public static final int STATUS_ACTIVE = 3;
  public static final int STATUS_PAUSED = 4;
  public static final int STATUS_REMOVED = 5;
  public static final int STATUS_COMPLETE = 6;
  /**
   * Negative, so it falls outside the 0 to 6 range of the other codes.
   */
  public static final int STATUS_ERROR = -1;

  // Indices for downloader + status code
  protected static final int ITEM_STATUSCODE_INDEX = 24;
  protected static final int ITEM_ERRORMESSAGE_INDEX = 25;
  protected static final int ITEM_EXPECTEDBYTES_INDEX = 26;
  protected static final int ITEM_RECEIVEDBYTES_INDEX = 27;

  protected static final int ITEM_ETAG_INDEX = 28;
  protected static final int ITEM_REQUESTTIME_INDEX = 29;

  /**
   * Columns of the item table, in index order.
   */
  protected static final String[] ITEM_PROJECTION = new String[] { ID, // 0
      LISTENID, // 1
      CHANNELGUID, // 2
      TITLE, // 3
      SUBTITLE, // 4
      SUMMARY, // 5
      AUTHOR, // 6
      AUDIOLINK, // 7
      IMAGELINK, // 8
      DURATION, // 9
      PUBDATE, // 10
      PLAYTIME, // 11
      QUEUETIME, // 12
      SKIPPED, // 13
      RATED, // 14
      PLAYPOSITION, // 15
      FETCHDATE, // 16
      KEYWORDS, // 17
      CHANNELKEYWORDS, // 18
      SOURCE, // 19
      LISTENED, // 20
      READERID, // 21
      FINGERPRINT, // 22
      AUTO_QUEUED, // 23
      STATUSCODE, // 24
      ERRORMESSAGE, // 25
      EXPECTEDBYTES, // 26
      RECEIVEDBYTES, // 27
      ETAG, // 28
      REQUESTTIME // 29
  };

  // No public constructor since this is a utility class
  private ItemColumns() {
  }
}
