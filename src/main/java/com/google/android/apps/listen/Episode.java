/*
 * Holds the metadata and playback state of a single program and moves it between three forms: an
 * Android Parcel, a row of ContentValues for the episodes table, and a JSON object parsed by
 * createFromJson. The parcel form is positional, so readFromParcel must read fields in exactly the
 * order writeToParcel writes them. Identity rests on the fingerprint, a SHA-1 hex string over
 * feed, title and audio URL unless the JSON already supplies one; equals and hashCode both use it.
 * Download state is filled in afterwards from a CacheRecord through updateFromCacheRecord.
 */
package com.google.android.apps.listen;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.apps.listen.reader.Reader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains meta-data about a ONE PROGRAM;
 * i.e. one podcast episode or one news broadcast.
 * All Episodes have a set of data fields, which can be thought of as columns
 * in our table of Episodes.  An actual instance of Episode exists when these data fields
 * are filled in.
 */
public class Episode implements Parcelable {
  public static final String NOTIFY_QUEUED = "com.google.android.apps.listen.NOTIFY_QUEUED";
  /**
   * Android rebuilds parcelled episodes through this creator, which hands the parcel to the
   * private constructor and so to readFromParcel.
   */
  public static final Parcelable.Creator<Episode> CREATOR = new Parcelable.Creator<Episode>() {
    @Override
    public Episode createFromParcel(Parcel parcel) {
      return new Episode(parcel);
    }

    @Override
    public Episode[] newArray(int size) {
      return new Episode[size];
    }
  };
  /**
   * Id held by an episode until setId assigns a real one; the default constructor starts with it.
   */
  public static final int INVALID_ID = -1;
  protected static final String EXTRA_AUDIO_URL = "audio_url";
  protected static final String EXTRA_FINGERPRINT = "com.google.android.apps.listen.Episode.EXTRA_FINGERPRINT";

  /**
   * Marks an unknown duration; used by the default constructor and as the fallback when JSON has
   * no "duration".
   */
  protected static final int INVALID_DURATION = -1;
  enum ListType {
    QUEUED, SUBSCRIBED, HISTORY, POPULAR
  }

  private long id;
  private String mThumbnailUrl;
  private String mChannelGuid;
  private String mTitle;
  private String mAuthor;
  private String mSubtitle;
  private String mSummary;
  private String mAudioUrl;
  private String mListenId;
  private String mFingerprint;
  private String mReaderId;
  private int mDuration;
  private long mPubTimestamp;
  private String mUrl;
  private long mTotalSize;
  private long mDownloadedSize;
  private String mFilename;
  private int mStatusCode;
  private long mPlayTime;
  private long mQueueTime;
  /**
   * Kept as an int 0 or 1 so it can be written straight into the parcel and the table; skipped()
   * treats any positive value as true.
   */
  private int mSkipped;
  private int mPlayPosition;
  public boolean mAutoQueued;
  /**
   * Carried as whole seconds in both parcel and table, with -1 standing for null.
   */
  private Date mFetchDate;
  private String mKeywords;
  private String mChannelKeywords;
  private String mSource;
  private int mListened;
  private int mRating;
  private String thumbnailPath;

  private Episode(Parcel parcel) {
    readFromParcel(parcel);
  }

  public void setKeywords(String keywords) {
    mKeywords = keywords;
  }

  public void setChannelKeywords(String keywords) {
    mChannelKeywords = keywords;
  }

  /**
   * Parcels carry no field names, so a field added here must be read at the same position it is
   * written in writeToParcel, or every later field is read from the wrong bytes.
   */
  private void readFromParcel(Parcel in) {
    id = in.readLong();
    mThumbnailUrl = in.readString();
    mChannelGuid = in.readString();
    mTitle = in.readString();
    mAuthor = in.readString();
    mSubtitle = in.readString();
    mSummary = in.readString();
    mAudioUrl = in.readString();
    mListenId = in.readString();
    mFingerprint = in.readString();
    mReaderId = in.readString();
    mDuration = in.readInt();
    mPubTimestamp = in.readLong();
    mUrl = in.readString();
    mTotalSize = in.readLong();
    mDownloadedSize = in.readLong();
    mFilename = in.readString();
    mStatusCode = in.readInt();
    mPlayTime = in.readLong();
    mQueueTime = in.readLong();
    mSkipped = in.readInt();
    mPlayPosition = in.readInt();
    // The written value is seconds, so sub-second precision is lost: a date of 1500 ms is written
    // as 1 and read back as 1000 ms.
    long fetchDateSecs = in.readLong();
    if (fetchDateSecs == -1) {
      mFetchDate = null;
    } else {
      mFetchDate = new Date();
      mFetchDate.setTime(fetchDateSecs * 1000);
    }
    mKeywords = in.readString();
    mChannelKeywords = in.readString();
    mSource = in.readString();
    mListened = in.readInt();
    // Exactly 1 means true; anything else is false.
    mAutoQueued = in.readInt() == 1;
  }

  /**
   * Easy getting a new Episode; just use "new Episode()" and fill in whatever you want!
   */
  public Episode() {
    // Title, subtitle and url start as empty strings rather than null; the other text fields start
    // null.
    id = INVALID_ID;
    mThumbnailUrl = null;
    mChannelGuid = null;
    mTitle = new String();
    mAuthor = null;
    mSubtitle = new String();
    mSummary = null;
    mAudioUrl = null;
    mListenId = null;
    mFingerprint = null;
    mReaderId = null;
    mDuration = INVALID_DURATION;
    mPubTimestamp = 0;
    mUrl = new String();
    // A total size of -1 means unknown until setTotalSize or updateFromCacheRecord supplies one.
    mTotalSize = -1;
    mDownloadedSize = 0;
    mFilename = null;
    mStatusCode = ItemColumns.STATUS_UNKNOWN;
    mPlayTime = 0;
    mQueueTime = 0;
    mSkipped = 0;
    mPlayPosition = 0;
    mFetchDate = null;
    mKeywords = null;
    mChannelKeywords = null;
    mSource = null;
    mListened = 0;
    mAutoQueued = false;
  }

  public final long id() {
    return id;
  }

  public final String thumbnailUrl() {
    return mThumbnailUrl;
  }

  public final String channelGuid() {
    return mChannelGuid;
  }

  public final String title() {
    return mTitle;
  }

  public final String author() {
    return mAuthor;
  }

  public final String subtitle() {
    return mSubtitle;
  }

  public final String summary() {
    return mSummary;
  }

  public final String audioUrl() {
    return mAudioUrl;
  }

  public final String listenId() {
    return mListenId;
  }

  public final String fingerprint() {
    return mFingerprint;
  }

  public final String readerId() {
    return mReaderId;
  }

  public final int duration() {
    return mDuration;
  }

  public final long pubTimestamp() {
    return mPubTimestamp;
  }

  public final Date fetchDate() {
    return mFetchDate;
  }

  public final long playTime() {
    return mPlayTime;
  }

  public final long queueTime() {
    return mQueueTime;
  }

  public final boolean skipped() {
    return mSkipped > 0;
  }

  public final int playPosition() {
    return mPlayPosition;
  }

  public final String filename() {
    return mFilename;
  }

  public void setFilename(String filename) {
    mFilename = filename;
  }

  public final String url() {
    return mUrl;
  }

  public final long totalSize() {
    return mTotalSize;
  }

  public void setTotalSize(long totalSize) {
    mTotalSize = totalSize;
  }

  public long downloadedSize() {
    return mDownloadedSize;
  }

  public void setDownloadedSize(long downloadedSize) {
    mDownloadedSize = downloadedSize;
  }

  public void setId(long id) {
    this.id = id;
  }

  public int getStatusCode() {
    return mStatusCode;
  }

  public void setStatusCode(int code) {
    mStatusCode = code;
  }

  protected void setThumbnailUrl(String url) {
    this.mThumbnailUrl = url;
  }

  public void setChannelGuid(String channelId) {
    this.mChannelGuid = channelId;
  }

  public void setTitle(String title) {
    this.mTitle = title;
  }

  public void setAuthor(String author) {
    this.mAuthor = author;
  }

  public void setSubtitle(String subtitle) {
    this.mSubtitle = subtitle;
  }

  public void setSummary(String summary) {
    this.mSummary = summary;
  }

  public void setAudioUrl(String audioUrl) {
    this.mAudioUrl = audioUrl;
  }

  public void setListenId(String listenId) {
    this.mListenId = listenId;
  }

  public void setFingerprint(String fingerprint) {
    this.mFingerprint = fingerprint;
  }

  public void setReaderId(String readerId) {
    this.mReaderId = readerId;
  }

  public void setDuration(int duration) {
    this.mDuration = duration;
  }

  public void setPubTimestamp(long unixTime) {
    this.mPubTimestamp = unixTime;
  }

  public void setFetchDate(Date fetchDate) {
    this.mFetchDate = fetchDate;
  }

  public void setUrl(String url) {
    this.mUrl = url;
  }

  public void setPlayTime(long playTime) {
    this.mPlayTime = playTime;
  }

  public void setQueueTime(long queueTime) {
    this.mQueueTime = queueTime;
  }

  public void setSkipped(boolean skipped) {
    this.mSkipped = skipped ? 1 : 0;
  }

  public void setPlayPosition(int playPosition) {
    this.mPlayPosition = playPosition;
  }

  public void setRating(int rating) {
    this.mRating = rating;
  }

  public String keywords() {
    return mKeywords;
  }

  public String channelKeywords() {
    return mChannelKeywords;
  }

  public String getThumbnailPath() {
    return thumbnailPath;
  }

  public void setThumbnailPath(String path) {
    thumbnailPath = path;
  }

  public final String source() {
    return mSource;
  }

  public void setSource(String source) {
    mSource = source;
  }

  /**
   * Any positive stored value counts as listened, matching the 1/0 that setListened stores.
   */
  public boolean listened() {
    return mListened > 0;
  }

  public void setListened(boolean listened) {
    mListened = listened ? 1 : 0;
  }

  /**
   * Field order here is the parcel format shared with readFromParcel. mRating and thumbnailPath
   * are not written, so an episode rebuilt from a parcel has them at 0 and null.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeLong(id);
    out.writeString(mThumbnailUrl);
    out.writeString(mChannelGuid);
    out.writeString(mTitle);
    out.writeString(mAuthor);
    out.writeString(mSubtitle);
    out.writeString(mSummary);
    out.writeString(mAudioUrl);
    out.writeString(mListenId);
    out.writeString(mFingerprint);
    out.writeString(mReaderId);
    out.writeInt(mDuration);
    out.writeLong(mPubTimestamp);
    out.writeString(mUrl);
    out.writeLong(mTotalSize);
    out.writeLong(mDownloadedSize);
    out.writeString(mFilename);
    out.writeInt(mStatusCode);
    out.writeLong(mPlayTime);
    out.writeLong(mQueueTime);
    out.writeInt(mSkipped);
    out.writeInt(mPlayPosition);
    // Same seconds encoding with a -1 sentinel that readFromParcel decodes.
    if (mFetchDate != null) {
      out.writeLong(mFetchDate.getTime() / 1000);
    } else {
      out.writeLong(-1);
    }
    out.writeString(mKeywords);
    out.writeString(mChannelKeywords);
    out.writeString(mSource);
    out.writeInt(mListened);
    out.writeInt(mAutoQueued ? 1 : 0);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Converts this episode to content values for the episodes table.
   */
  public ContentValues toContentValues() {
    // Keys are table column names, some differing from field names: the audio URL goes to
    // "audioLink", the thumbnail URL to "imageLink", the queue time to "saveTime". Id, url,
    // filename, sizes, status code, rating and thumbnail path are not included.
    ContentValues values = new ContentValues();
    values.put("channelGuid", mChannelGuid);
    values.put("audioLink", mAudioUrl);
    values.put("title", mTitle);
    values.put("listenid", mListenId);
    values.put("fingerprint", mFingerprint);
    values.put("readerid", mReaderId);
    values.put("summary", mSummary);
    values.put("subtitle", mSubtitle);
    values.put("author", mAuthor);
    values.put("imageLink", mThumbnailUrl);
    values.put("pubDate", mPubTimestamp);
    values.put("skipped", mSkipped);
    values.put("playTime", mPlayTime);
    values.put("saveTime", mQueueTime);
    values.put("duration", mDuration);
    values.put("playPosition", mPlayPosition);
    // Uses the same seconds-or-minus-one encoding as the parcel, so both forms agree on fetch
    // dates.
    if (mFetchDate != null) {
      values.put("fetchDate", mFetchDate.getTime() / 1000);
    } else {
      values.put("fetchDate", -1);
    }
    values.put("keywords", mKeywords);
    values.put("channelKeywords", mChannelKeywords);
    values.put("source", mSource);
    values.put("listened", mListened);
    values.put("auto_queued", mAutoQueued ? 1 : 0);
    return values;
  }

  /**
   * Keys read with getString or getLong are required: if any is absent, JSONException is thrown
   * and the whole result is null rather than a partly filled episode. The fingerprint is computed
   * only after source, title and audio URL are set, because it hashes those values.
   */
  protected static Episode createFromJson(JSONObject json) {
    Episode episode = new Episode();
    try {
      episode.setChannelGuid(Reader.getFeedId(json.getString("feed_url")));
      episode.setTitle(json.getString("title"));
      episode.setSubtitle(json.getString("subtitle"));
      episode.setSummary(json.getString("summary"));
      episode.setAudioUrl(json.getString("enclosure_href"));
      episode.setKeywords(json.getString("keywords"));
      episode.setSource(json.getString("feed_title"));
      episode.setPubTimestamp(json.getLong("timestamp"));
      // May write a "fingerprint" key into the passed JSON object as a side effect.
      episode.setFingerprint(fingerprint(episode.source(), episode.title(), episode.audioUrl(), json));

      // Optional keys fall back to defaults: null author and thumbnail, empty channel keywords, -1
      // for the enclosure length (stored as the downloaded size) and INVALID_DURATION.
      episode.setAuthor(json.optString("author", null));
      episode.setChannelKeywords(json.optString("feed_keywords", ""));
      episode.setThumbnailUrl(json.optString("image_href", null));
      episode.setDownloadedSize(json.optInt("enclosure_length", -1));
      episode.setDuration(json.optInt("duration", INVALID_DURATION));
    } catch (JSONException e) {
      e.printStackTrace();
      episode = null;
    }
    return episode;
  }

  /**
   * Kept in step with equals: episodes with the same fingerprint hash alike; without a fingerprint
   * both fall back to object identity.
   */
  @Override
  public int hashCode() {
    return (mFingerprint != null) ? mFingerprint.hashCode() : super.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    // Two episodes with the same fingerprint are equal whatever their other fields hold; an
    // Episode whose fingerprint is null compares unequal, since String.equals(null) is false.
    if ((mFingerprint != null) && (o instanceof Episode)) {
      return mFingerprint.equals(((Episode) o).fingerprint());
    }
    return super.equals(o);
  }

  /**
   * Overwrites the status, file path and both byte counts with the cache record's values,
   * replacing any sizes taken from JSON.
   */
  protected void updateFromCacheRecord(CacheRecord cacheRecord) {
    this.mStatusCode = cacheRecord.statusCode;
    this.mFilename = cacheRecord.filePath;
    this.mTotalSize = cacheRecord.expectedBytes;
    this.mDownloadedSize = cacheRecord.receivedBytes;
  }

  protected int rating() {
    return mRating;
  }

  /**
   * Hashes the bytes of feed, title and audio URL in that order using the platform default
   * charset; a null argument throws NullPointerException. Each digest byte is masked to 0..255
   * before hex conversion, so byte -85 becomes 171 and appends "ab".
   */
  public static String generateFingerprint(String itemFeed, String itemTitle, String audioUrl) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.reset();

      md.update(itemFeed.getBytes());
      md.update(itemTitle.getBytes());
      md.update(audioUrl.getBytes());

      byte[] mdbytes = md.digest();

      //convert the byte to hex format
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < mdbytes.length; i++) {
        sb.append(Integer.toHexString(0xff & mdbytes[i]));
      }

      return sb.toString();
    } catch (NoSuchAlgorithmException ex) {
      // Turns the checked exception into an unchecked one so callers need no try block.
      throw new IllegalStateException("Java environment missing SHA-1 algorithm: " + ex.getMessage());
    }
  }

  /**
   * A fingerprint already present in the JSON wins over the computed one. A computed value is
   * stored back into the object so later calls on it skip hashing; if storing fails, the failure
   * is only logged and the computed value is still returned.
   */
  public static String fingerprint(String itemFeed, String itemTitle, String audioUrl, JSONObject json) {
    String fp = json.optString("fingerprint", null);
    if (fp == null) {
      fp = generateFingerprint(itemFeed, itemTitle, audioUrl);
      try {
        json.put("fingerprint", fp);
      } catch (JSONException e) {
        Log.e("Listen", "Couldn't cache fingerprint", e);
      }
    }
    return fp;
  }
}
