/*
 * Wraps a cursor over one Reader feed's items and fetches more of them from the server. factory
 * picks one of two modes. In stored mode, fetched items are bulk-inserted into the item table
 * rather than into the cursor. In memory mode, fetched rows are appended to a MatrixCursorExt and
 * observers are notified. load adds the pubDate of the boundary item already held to the request,
 * and the response handler updates the title and the hasMoreItems flag.
 */
package com.google.android.apps.listen.reader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.util.Log;

import com.google.android.apps.listen.Episode;
import com.google.android.apps.listen.HttpRequest;
import com.google.android.apps.listen.ItemColumns;
import com.google.android.apps.listen.ItemUtil;
import com.google.android.apps.listen.JsonRequestTask;
import com.google.android.apps.listen.SharedThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamCursor extends CursorWrapper {
  public static final String NOTIFY_NO_VALID_ITEMS =
          "com.google.android.apps.listen.StreamCursor.NOTIFY_NO_VALID_ITEMS";
  private static final String TAG = "Listen";
  
  private MatrixCursorExt wrappedMatrixCursor;
  private String feedId;
  private String feedTitle;
  /**
   * Starts true and turns false once a response has no continuation; nothing sets it back.
   */
  private boolean hasMoreItems = true;

  public StreamCursor(Cursor cursor, String feedId, String feedTitle) {
    super(cursor);
    if (cursor instanceof MatrixCursorExt) {
      this.wrappedMatrixCursor = (MatrixCursorExt) cursor;
    } else {
      this.wrappedMatrixCursor = null;
    }
    this.feedId = feedId;
    this.feedTitle = feedTitle;
  }

  /**
   * In stored mode the network is used only when the table has no rows for the feed; in memory
   * mode a first page is always requested. Either way the fetch runs on the shared pool, so the
   * returned cursor may still be empty.
   */
  public static StreamCursor factory(Activity activity, String feedId, String feedTitle,
      boolean existingItems) {
    StreamCursor cursor;
    if (existingItems) {
      Cursor c = ItemUtil.getFeedListCursor(activity, feedId);
      activity.startManagingCursor(c);
      cursor = new StreamCursor(c, feedId, feedTitle);
      if (cursor.getCount() == 0) {
        cursor.load(activity);
      }
    } else {
      cursor = new StreamCursor(
          new MatrixCursorExt(Reader.COLUMNS, 20), feedId, feedTitle);
      cursor.load(activity);
    }
    return cursor;
  }
  
  /**
   * Prefers the stored episode with the row's fingerprint, so saved state wins over the row. Only
   * when none exists is an Episode built from the row's columns, with a nonzero listened value
   * read as true.
   */
  public static Episode cursorRowToEpisode(Context context, Cursor c) {
    Episode e;
    String fp = c.getString(c.getColumnIndex("fingerprint"));
    e = ItemUtil.queryEpisode(context, fp);
    if (e == null) {
      e = new Episode();
      e.setId(c.getLong(c.getColumnIndex("_id")));
      e.setChannelGuid(c.getString(c.getColumnIndex("channelGuid")));
      e.setTitle(c.getString(c.getColumnIndex("title")));
      e.setSubtitle(c.getString(c.getColumnIndex("subtitle")));
      e.setSummary(c.getString(c.getColumnIndex("summary")));
      e.setAuthor(c.getString(c.getColumnIndex("author")));
      e.setAudioUrl(c.getString(c.getColumnIndex("audioLink")));
      e.setListened(c.getInt(c.getColumnIndex("listened")) != 0);
      e.setPubTimestamp(c.getLong(c.getColumnIndex("pubDate")));
      e.setSource(c.getString(c.getColumnIndex("source")));
      e.setListenId(c.getString(c.getColumnIndex("readerid")));
      e.setFingerprint(fp);
    }
    return e;
  }

  /**
   * Appends an nt parameter with a pubDate: in stored mode the earliest pubDate in the table for
   * this feed, in memory mode the pubDate of the last matrix row. When nothing is held, no
   * parameter is added. In memory mode, moveToLast also moves the position seen through this
   * wrapper.
   */
  public void load(Context context) {
    String requestUrl = Reader.getFeedRequestUrl(feedId);

    if (wrappedMatrixCursor == null) {
      Cursor c = context.getContentResolver().query(
          ItemColumns.CONTENT_URI, new String[] { "pubDate" },
          "channelGuid = ?", new String[] { feedId },
          "pubDate ASC LIMIT 1");
      if (c.moveToFirst()) {
        requestUrl += "&nt=" + c.getLong(0);
      } else {
        Log.e(TAG, "Error retrieving oldest pubdate from feedId: " + feedId);
      }
      c.close();
    } else if (wrappedMatrixCursor.moveToLast()) {
      requestUrl += "&nt=" + wrappedMatrixCursor.getLong(
          wrappedMatrixCursor.getColumnIndex("pubDate"));
    }

    JsonRequestTask task = new ReaderJsonRequestTask(context, requestUrl);
    SharedThreadPool.execute(task);
  }

  public boolean hasMoreItems() {
    return hasMoreItems;
  }

  public String getTitle() {
    return feedTitle;
  }

  private class ReaderJsonRequestTask extends JsonRequestTask {

    protected ReaderJsonRequestTask(Context context, String requestUrl) {
      super(context, requestUrl);
      setAuthType(HttpRequest.AuthType.READER);
    }

    @Override
    protected void onSuccess(JSONObject dictionary) {
      try {
        // A missing continuation marks this page as the last one.
        if (dictionary.optString("continuation", null) == null) {
          hasMoreItems = false;
        }
        feedTitle = HtmlUtils.unescapeHTML(dictionary.getString("title"));
        JSONArray items = Reader.cleanReaderItems(dictionary);
        // An empty page only broadcasts NOTIFY_NO_VALID_ITEMS and adds nothing, though the title
        // has already been updated.
        if (items.length() == 0) {
          Intent intent = new Intent(NOTIFY_NO_VALID_ITEMS);
          context.sendBroadcast(intent);
        } else {
          Set<String> fingerprints = new HashSet<String>();
          ArrayList<ContentValues> bulkItems = new ArrayList<ContentValues>(items.length());
          for (int i = 0; i < items.length(); i++) {
            JSONObject j = items.getJSONObject(i);
            if (wrappedMatrixCursor != null) {
              wrappedMatrixCursor.addRow(Reader.jsonToColumnValues(j));
            } else {
              Episode e = Reader.createEpisode(j);
              // Skips a fingerprint already seen in this page, then any item already stored under
              // that fingerprint and reader id, so one response never inserts the same item twice.
              if (fingerprints.add(e.fingerprint())) {
                if (!ItemUtil.episodeExists(context, e.fingerprint(), e.readerId())) {
                  bulkItems.add(e.toContentValues());
                }
              }
            }
          }
          // One bulkInsert covers the whole page; only stored mode ever fills bulkItems.
          if (bulkItems.size() > 0) {
            context.getContentResolver().bulkInsert(ItemColumns.CONTENT_URI,
                bulkItems.toArray(new ContentValues[bulkItems.size()]));
          }
          if (wrappedMatrixCursor != null) {
            wrappedMatrixCursor.doChange();
          }
        }
      } catch (JSONException e) {
        // A malformed response leaves the rows as they were, though the title or hasMoreItems may
        // already have changed.
        Log.e(TAG, "Couldn't parse JSON, assuming connection failed", e);
      }

    }

    @Override
    protected void onDone() {
    }

    @Override
    protected void onAuthenticationFailed() {
    }

    @Override
    protected void onConnectionFailed() {
    }

  }
  
  /**
   * Exists to expose the protected onChange, so appended rows reach content observers.
   */
  private static class MatrixCursorExt extends MatrixCursor {
    public MatrixCursorExt(String[] columnNames, int initialCapacity) {
      super(columnNames, initialCapacity);
    }

    public void doChange() {
      onChange(true);
    }
  }

}
