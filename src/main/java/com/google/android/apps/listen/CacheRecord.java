/*
 * Holds the state of one cached download: its key, source URL, local file path, byte limit,
 * progress, status, error text, etag and request time in seconds. The key-only constructor makes a
 * placeholder with unknown status. The full constructor makes a waiting request stamped with the
 * current time. writeToParcel and the private Parcel constructor must read and write the same
 * fields in the same order, including the conditional error message. getContentValues copies the
 * fields that change during a download into database columns.
 */
package com.google.android.apps.listen;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * CacheRecord container class.
 */
class CacheRecord implements Parcelable {
  protected long rowid;
  protected int statusCode;
  protected String errorMessage;
  protected String guid;
  protected String url;
  protected String filePath;
  protected long maxBytes;
  protected long receivedBytes;
  protected long expectedBytes;
  protected String etag;
  long timestamp;

  protected CacheRecord(String inKey) {
    rowid = -1;
    statusCode = ItemColumns.STATUS_UNKNOWN;
    errorMessage = null;
    guid = inKey;
    url = null;
    filePath = null;
    maxBytes = 0;
    receivedBytes = 0;
    // Starts at -1, which no real byte count can equal.
    expectedBytes = -1;
    etag = null;
    timestamp = 0;
  }

  protected CacheRecord(String inKey, String inUrl, String inFilePath, long inMax) {
    rowid = -1;
    statusCode = ItemColumns.STATUS_WAITING;
    errorMessage = null;
    guid = inKey;
    url = inUrl;
    filePath = inFilePath;
    maxBytes = inMax;
    receivedBytes = 0;
    expectedBytes = -1;
    etag = null;
    // Seconds, not milliseconds, since currentTimeMillis is divided by 1000.
    timestamp = System.currentTimeMillis() / 1000;
  }

  // Implementation of Parcelable interface.
  public int describeContents() {
    return 0;
  }

  // Implementation of Parcelable interface.
  public void writeToParcel(Parcel out, int flags) {
    out.writeLong(rowid);
    out.writeInt(statusCode);
    // The error message is written only for error status, and the reader checks the same status
    // before reading it, so both sides must change together.
    if (statusCode == ItemColumns.STATUS_ERROR) {
      out.writeString(errorMessage);
    }
    out.writeString(guid);
    out.writeString(url);
    out.writeLong(maxBytes);
    out.writeLong(receivedBytes);
    out.writeLong(expectedBytes);
    out.writeLong(timestamp);
    if (filePath != null) {
      out.writeString(filePath);
    } else {
      // A null path is written as an empty string and read back as null, so an empty path also
      // comes back as null; etag works the same way.
      out.writeString("");
    }
    if (etag != null) {
      out.writeString(etag);
    } else {
      out.writeString("");
    }
  }

  // Implementation of Parcelable interface.
  public static final Parcelable.Creator<CacheRecord> CREATOR = new Parcelable.Creator<CacheRecord>() {
    public CacheRecord createFromParcel(Parcel in) {
      return new CacheRecord(in);
    }

    public CacheRecord[] newArray(int size) {
      return new CacheRecord[size];
    }
  };

  // Constructor called when reading from the Parcel.
  private CacheRecord(Parcel in) {
    rowid = in.readLong();
    statusCode = in.readInt();
    if (statusCode == ItemColumns.STATUS_ERROR) {
      errorMessage = in.readString();
    } else {
      errorMessage = null;
    }
    guid = in.readString();
    url = in.readString();
    maxBytes = in.readLong();
    receivedBytes = in.readLong();
    expectedBytes = in.readLong();
    timestamp = in.readLong();
    filePath = in.readString();
    if (filePath.length() == 0) {
      filePath = null;
    }
    etag = in.readString();
    if (etag.length() == 0) {
      etag = null;
    }
  }

  /**
   * Only status, error, byte counts, etag and timestamp are included, with the timestamp stored as
   * requestTime; rowid, guid, url, filePath and maxBytes are left out.
   */
  protected static ContentValues getContentValues(CacheRecord rec) {
    ContentValues items = new ContentValues();
    items.put("statusCode", rec.statusCode);
    items.put("errorMessage", rec.errorMessage);
    items.put("expectedBytes", rec.expectedBytes);
    items.put("receivedBytes", rec.receivedBytes);
    items.put("etag", rec.etag);
    items.put("requestTime", rec.timestamp);
    return items;
  }

  @Override
  public String toString() {
    return "url=" + url + "\nguid=" + guid + "\nfilePath=" + filePath + "\nstatus=" + statusCode;
  }
}
