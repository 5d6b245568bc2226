/*
 * Reads and writes episode rows through the content resolver at ItemColumns.CONTENT_URI.
 * parseEpisodeFromCursor turns cursor rows into Episode objects, and Episode.toContentValues turns
 * them back into rows. A row's saveTime marks queue membership and order: zero means not queued,
 * and any other value sorts the queue ascending. playTime marks history, and the listened and
 * auto_queued columns flag state; the queue, fresh, history and count queries all select on these
 * columns. An episode whose id is Episode.INVALID_ID is inserted first by getOrInsertEpisode and
 * addToQueue, so later updates matched on _id find its row.
 */
package com.google.android.apps.listen;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.util.Log;

import com.google.android.apps.listen.reader.Reader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries and updates episode items through the item content provider.
 */
public class ItemUtil {
	/**
	 * Rows per channel that trim keeps before it considers older rows of that channel for
	 * deletion.
	 */
	public static final int MAX_FEEDITEM_ROWS = 30;
	
	/**
	 * Private, so the class cannot be instantiated and is used only through its static methods.
	 */
	private ItemUtil() {		
	}
	
	/**
	 * Looks up one row by _id, placing the number directly into the selection. Returns null when
	 * no row matches, and closes the cursor in both cases.
	 */
	protected static Episode queryEpisode(Context context, long rowid) {
		Episode episode = null;
		Cursor cursor = context.getContentResolver().query(ItemColumns.CONTENT_URI, ItemColumns.ITEM_PROJECTION, "_id=" + String.valueOf(rowid), null, null);
		if (cursor.moveToFirst()) {
			episode = parseEpisodeFromCursor(cursor);
		}

		cursor.close();
		return episode;
	}
	
	/**
	 * Matches the fingerprint column through a bound argument and returns the first matching
	 * episode, or null.
	 */
	public static Episode queryEpisode(Context context, String fingerprint) {
		return queryEpisode(context, "fingerprint=?", new String [] { fingerprint }, null);
	}

	/**
	 * Only the first row of the result, in the given sort order, is parsed and any further rows
	 * are ignored. The cursor is closed before returning.
	 */
	public static Episode queryEpisode(Context context, String selection, String[] selectionArgs, String sort) {
		Episode episode = null;
		Cursor cursor = context.getContentResolver().query(ItemColumns.CONTENT_URI, ItemColumns.ITEM_PROJECTION, selection, selectionArgs, sort);
		if (cursor.moveToFirst()) {
			episode = parseEpisodeFromCursor(cursor);
		}

		cursor.close();
		return episode;
	}
	
	/**
	 * True when any row shares either the fingerprint or the reader id, so a match on one alone is
	 * enough. Only _id is fetched because the row's contents are not needed, and the finally block
	 * closes the cursor even though the return happens inside try.
	 */
	public static boolean episodeExists(Context context, String fingerprint, String readerId) {
		Cursor c = context.getContentResolver().query(ItemColumns.CONTENT_URI,
				new String[] {"_id"},
				"fingerprint = ? OR readerid = ?",
				new String[] {fingerprint, readerId},
				null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
	
	/**
	 * Copies the cursor's current row into a new Episode by the fixed ItemColumns indexes. The
	 * cursor must therefore come from ItemColumns.ITEM_PROJECTION, or a projection in the same
	 * order, and be positioned on a row. Integer flag columns become true when greater than zero.
	 * A null cursor yields null.
	 */
	protected static Episode parseEpisodeFromCursor(Cursor cursor) {
		if (cursor != null) {
			Episode episode = new Episode();
			episode.setId(cursor.getLong(ItemColumns.ITEM_ID_INDEX));
			episode.setListenId(cursor.getString(ItemColumns.ITEM_LISTENID_INDEX));
			episode.setFingerprint(cursor.getString(ItemColumns.ITEM_FINGERPRINT_INDEX));
			episode.setReaderId(cursor.getString(ItemColumns.ITEM_READERID_INDEX));
			episode.setChannelGuid(cursor.getString(ItemColumns.ITEM_CHANNELGUID_INDEX));
			episode.setTitle(cursor.getString(ItemColumns.ITEM_TITLE_INDEX));
			episode.setSubtitle(cursor.getString(ItemColumns.ITEM_SUBTITLE_INDEX));
			episode.setSummary(cursor.getString(ItemColumns.ITEM_SUMMARY_INDEX));
			episode.setAuthor(cursor.getString(ItemColumns.ITEM_AUTHOR_INDEX));
			episode.setAudioUrl(cursor.getString(ItemColumns.ITEM_AUDIOLINK_INDEX));
			episode.setThumbnailUrl(cursor.getString(ItemColumns.ITEM_IMAGELINK_INDEX));
			episode.setDuration(cursor.getInt(ItemColumns.ITEM_DURATION_INDEX));
			episode.setPubTimestamp(cursor.getLong(ItemColumns.ITEM_PUBDATE_INDEX));
			episode.setPlayTime(cursor.getLong(ItemColumns.ITEM_PLAYTIME_INDEX));
			episode.setQueueTime(cursor.getLong(ItemColumns.ITEM_QUEUETIME_INDEX));
			episode.setSkipped(cursor.getInt(ItemColumns.ITEM_SKIPPED_INDEX) > 0);
			episode.setRating(cursor.getInt(ItemColumns.ITEM_RATED_INDEX));
			episode.setPlayPosition(cursor.getInt(ItemColumns.ITEM_PLAYPOSITION_INDEX));
			episode.setKeywords(cursor.getString(ItemColumns.ITEM_KEYWORDS_INDEX));
			episode.setChannelKeywords(cursor.getString(ItemColumns.ITEM_CHANNELKEYWORDS_INDEX));
			episode.setSource(cursor.getString(ItemColumns.ITEM_SOURCE_INDEX));
			episode.setListened(cursor.getInt(ItemColumns.ITEM_LISTENED_INDEX) > 0);
			episode.mAutoQueued = cursor.getInt(ItemColumns.ITEM_AUTO_QUEUED_INDEX) > 0;
			return episode;
		} 
		return null;
	}
	
	/**
	 * Inserts the episode's values and takes the new row id from the second path segment of the
	 * returned URI. For example, a URI whose second segment is 42 gives 42, parsed as an int and
	 * widened to long.
	 */
	public static long insertEpisode(Context context, Episode episode) {
		Log.d("Listen", "insertEpisode "+episode.source());
		ContentValues values = episode.toContentValues();
		Uri newContent = context.getContentResolver().insert(ItemColumns.CONTENT_URI, values);
		return Integer.parseInt(newContent.getPathSegments().get(1));
	}	
	
	
	
	/**
	 * Upserts by fingerprint, so values must carry a fingerprint. If a row with that fingerprint
	 * exists, its _id is returned, and the values overwrite it only when its readerid is still
	 * null. Otherwise the values are inserted and the new id is read from the returned URI, as in
	 * insertEpisode.
	 */
	public static long insertItem (Context context, ContentValues values) {
		long rowId = 0;
		String[] projection = { "_id", "readerid"};
		String[] selectionArgs = { values.getAsString("fingerprint") };
		Cursor cursor = context.getContentResolver().query(
				ItemColumns.CONTENT_URI, projection, "fingerprint = ?", selectionArgs, null);
		// Only the first row with this fingerprint is examined.
		if (cursor.moveToNext()) {
			String readerId = cursor.getString(1);
			// A row that already has a reader id keeps its stored values.
			if (readerId == null) {
				Log.d("Listen", "insertEpisode reader update");
				context.getContentResolver().update(ItemColumns.CONTENT_URI, values,
						"fingerprint = ?", selectionArgs);
			}
			rowId = cursor.getLong(0);
			cursor.close();
		} else {
			// The lookup cursor is closed before the insert, since the insert path no longer needs
			// it.
			cursor.close();
			Log.d("Listen", "insert fp:" + values.getAsString("fingerprint")
					+ "  readerid:" + values.getAsString("readerid"));
			Uri insertedUri = context.getContentResolver().insert(
					ItemColumns.CONTENT_URI, values);
			rowId = Integer.parseInt(insertedUri.getPathSegments().get(1));
		}
		return rowId;		
	}
	
	
	/**
	 * Prefers the stored row with the feed item's fingerprint and, if there is none, builds an
	 * unsaved Episode from the JSON. A JSONException is logged and null is returned; it arises,
	 * for instance, when feed_title, title or enclosure_href is missing.
	 */
	protected static Episode getEpisode(Context context, JSONObject feedItem) {
		Episode episode = null;
		try {
			episode = queryEpisode(context, getFingerprint(feedItem));
			if (episode==null) {
				episode = Episode.createFromJson(feedItem);
			}
		} catch (JSONException e) {
			Log.e("Listen", "GetEpisode failed");
		}
		return episode;
	}
	/**
	 * Returns every row of one channel, newest pubDate first. The caller owns the cursor and must
	 * close it.
	 */
	public static Cursor getFeedListCursor(Context context, String feedId) {
		String[] args = new String[] { feedId };
		Cursor listCursor = context.getContentResolver().query(
				ItemColumns.CONTENT_URI, ItemColumns.ITEM_PROJECTION,
				"channelGuid=?", args,
				"pubDate DESC");
		return listCursor;
	}	

	/**
	 * getString throws JSONException when any of the three keys is absent, so a fingerprint is
	 * produced only for items that have all three. The whole item is also passed on to
	 * Episode.fingerprint.
	 */
	protected static String getFingerprint(JSONObject feedItem) 
	throws JSONException {
		String channelTitle = feedItem.getString("feed_title");
		String episodeTitle = feedItem.getString("title");
		String enclosureHref = feedItem.getString("enclosure_href");
		return Episode.fingerprint(channelTitle, episodeTitle, enclosureHref, feedItem);
	}
	
	/**
	 * Like getEpisode, but an episode not yet stored is inserted and given its new row id, so it
	 * can then be updated by _id. A null from getEpisode passes through unchanged.
	 */
	protected static Episode getOrInsertEpisode(Context context, JSONObject feedItem) {
		Episode episode = getEpisode(context, feedItem);
		if (episode != null && episode.id() == Episode.INVALID_ID) {
			long rowId = ItemUtil.insertEpisode(context, episode);
			episode.setId(rowId);
		}
		return episode;
	}

	/**
	 * Zeroing saveTime on the object and in the row takes the episode out of every query that
	 * selects saveTime<> 0.
	 */
	protected static void removeFromQueue(Context context, Episode episode) {
		episode.setQueueTime(0);
		ContentValues values = new ContentValues();
		values.put("saveTime", episode.queueTime());
		update(context, episode, values);
	}

	/**
	 * Makes sure the episode has a row, then resets it into the queue. A manual queue stamps the
	 * current time, which places it last under saveTime ASC. An auto-queued episode keeps saveTime
	 * 0 and gets auto_queued set, so it can match the fresh-items query instead of the queue.
	 * Either way, play time is cleared, skipped is written back and listened is cleared through
	 * Reader.
	 */
	public static Episode addToQueue(Context context, Episode episode, boolean autoQueued) {
		if (episode.id() == Episode.INVALID_ID) {
			long rowId = ItemUtil.insertEpisode(context, episode);
			episode.setId(rowId);
		}
		// An episode that is already queued, unplayed and not listened is returned with no writes.
		if ((episode.queueTime() == 0) || (episode.playTime() != 0) || (episode.listened())) {
			ContentValues values = new ContentValues();
			if (! autoQueued) {
				episode.setQueueTime(System.currentTimeMillis());
			} else {
				values.put("auto_queued", 1);
				episode.setQueueTime(0);
			}
			values.put("saveTime", episode.queueTime());
			episode.setPlayTime(0);
			values.put("playTime", 0);
			values.put("skipped", episode.skipped() ? 1 : 0);
			Reader.setListened(context, episode, false);
			update(context, episode, values);
		}
		return episode;
	}
	
	/**
	 * Gives the episode a saveTime one below the smallest queued saveTime, so it sorts first under
	 * saveTime ASC. For example, if the head holds 1000, the episode gets 999. When the queue is
	 * empty, nothing is written.
	 */
	public static void moveToQueueTop(Context context, Episode episode) {
		Cursor queued = getQueuedItemsCursor(context, 
				new String[] { "saveTime" },
				null);
		if (queued.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("saveTime", queued.getLong(0) - 1);
			context.getContentResolver().update(ItemColumns.CONTENT_URI, values,
					"_id=?", 
					new String[] { Long.toString(episode.id()) });			
		}
		queued.close();
	}
	/**
	 * Stamping the current time sorts the episode after entries with earlier stamps. It also
	 * queues an episode whose saveTime was 0.
	 */
	public static void moveToQueueBottom(Context context, Episode episode) {
		ContentValues values = new ContentValues();
		values.put("saveTime", System.currentTimeMillis());
		context.getContentResolver().update(ItemColumns.CONTENT_URI, values, 
				"_id=?", new String []{ Long.toString(episode.id()) });
	}

	/**
	 * Writes only the given columns to the row whose _id equals episode.id(); the Episode object
	 * itself is left as it is.
	 */
	protected static void update(Context context, Episode episode, ContentValues values) {
		String[] selectionArgs = { Long.toString(episode.id()) };
		context.getContentResolver().update(ItemColumns.CONTENT_URI, values, "_id=?", selectionArgs);
	}
	
	/**
	 * Queue rows are those with a non-zero saveTime, oldest stamp first. An extra selection is
	 * ANDed on, and a null projection means ITEM_PROJECTION, so parseEpisodeFromCursor can read
	 * the rows.
	 */
	public static Cursor getQueuedItemsCursor(Context context, String[] projection, 
			String selection) {
		if (projection == null) projection = ItemColumns.ITEM_PROJECTION;
		if (selection == null) selection = "saveTime<> 0";
		else selection = "saveTime<> 0 AND " + selection;
		return context.getContentResolver().query(ItemColumns.CONTENT_URI, projection, selection,
				null, "saveTime ASC");
	}

	/**
	 * Selects rows that are not queued, not listened and flagged auto_queued, ordered by latest
	 * fetchDate with pubDate breaking ties. As in the queue query, an extra selection is ANDed on
	 * and a null projection means ITEM_PROJECTION.
	 */
	public static Cursor getFreshItemsCursor(Context context, String[] projection,
			 String selection) {
		if (projection == null) projection = ItemColumns.ITEM_PROJECTION;
		// Find new items (e.g. have not been queued or saved for later listen)
		if (selection == null) selection = "saveTime= 0 AND " +
		"auto_queued<> 0 AND " + "listened= 0";
		else selection = "saveTime= 0 AND " +
		"auto_queued<> 0 AND " + "listened= 0 AND "+
		selection;

		return context.getContentResolver().query(ItemColumns.CONTENT_URI, projection,
				selection, null, "fetchDate DESC, " + "pubDate DESC");
	}		

	/**
	 * Chains the queue, in queue order, ahead of the fresh items in one MergeCursor, applying the
	 * same projection and selection to both. Closing the merged cursor closes both.
	 */
	public static Cursor getMyListenItemsCursor(Context context, String[] projection,
			String selection) {
		if (projection == null) projection = ItemColumns.ITEM_PROJECTION;

		Cursor queued = getQueuedItemsCursor(context, projection, selection);
		Cursor unqueued = getFreshItemsCursor(context, projection, selection);
		return new MergeCursor(new Cursor[] { queued, unqueued });
	}
	/**
	 * History is rows with playTime> 0, most recently played first. A non-zero startTimestamp
	 * keeps only rows played strictly before it, while 0 means no bound.
	 */
	public static Cursor getHistoryCursor(Context context, long startTimestamp) {
		String condition = "";
		if (startTimestamp != 0) {
			condition = " AND playTime < "
			+ Long.toString(startTimestamp);
		}
		Cursor cursor = context.getContentResolver().query(
				ItemColumns.CONTENT_URI, ItemColumns.ITEM_PROJECTION,
				"playTime> 0" + condition, null,
				"playTime DESC");
		return cursor;
	}
	

	/**
	 * Walks the merged queue-then-fresh list and returns the first episode whose id differs from
	 * excludeRowId, so that row is skipped even when it comes first. Returns null when no other
	 * row remains.
	 */
	protected static Episode getFirstQueuedEpisode(Context context, long excludeRowId) {
		Cursor queued = getMyListenItemsCursor(context, null, null);
		try {
			while (queued.moveToNext()) {
				Episode next = parseEpisodeFromCursor(queued);
				if (next.id() != excludeRowId) {
					return next;
				}
			}
		} finally {
			queued.close();
		} 
		return null;
	}

	/**
	 * With no current episode, returns the most recently played one; otherwise returns the latest
	 * one played before current.playTime(). A current episode with playTime 0 also gets the most
	 * recent one, because 0 means no bound in getHistoryCursor.
	 */
	protected static Episode getPreviousHistoryEpisode(Context context, Episode current) {
		Cursor cursor;
		if (current == null) {
			cursor = getHistoryCursor(context, 0);
		} else { 
			cursor = getHistoryCursor(context, current.playTime());
		}
		Episode episode = null;
		try {
			if (cursor.moveToFirst()) {
				episode = parseEpisodeFromCursor(cursor);
			}
		} finally {
			cursor.close();
		}
		return episode;
	}
	
	/**
	 * The count(*) projection makes the provider return one row whose first column is the count.
	 * The method returns 0 when there is no row.
	 */
	public static int getCount (Context context, String selection, String[] selectionArgs) {
		String[] countColumns = new String[] { "count(*)"};
		Cursor c = context.getContentResolver().query(ItemColumns.CONTENT_URI,
				countColumns, selection, selectionArgs, null);
		int result = 0;
		if (c != null && c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	/**
	 * Counts rows with any non-zero playTime, whereas getHistoryCursor lists rows with playTime>
	 * 0.
	 */
	protected static int getHistoryCount(Context context) {
		return getCount(context, 
				"playTime <> 0",
				null);
	}	
	
	
	public static int getFeedListCount(Context context, String feedId) {
		String[] selectionArgs = new String[] { feedId };
		return getCount(context, "channelGuid=?", selectionArgs);
	}
	
	/**
	 * Zeroing playTime drops the rows from the history queries without deleting them.
	 */
	protected static void clearHistory(Context context) {
		ContentValues values = new ContentValues();
		values.put("playTime", "0");
		context.getContentResolver().update(ItemColumns.CONTENT_URI,
				values, "playTime > 0", null);
	}	
	
	
	
	/**
	 * Queue new (unlistened, not queued) items.
	 * Max Age is the maximum publication age of items, in seconds.
	 * 
	 * @param maxAge Maximum age (in seconds) of unlistened entries to be queued.
	 */
	protected static int queueNew(Context context, String channelGuid, int maxAge) {
		String[] selectionArgs = new String[] { channelGuid };
		ContentValues values = new ContentValues();
		String selection = "channelGuid = ? AND "
				+ "listened = 0 AND " + "saveTime"
				+ " = 0";
		// A negative maxAge disables the age limit. pubDate is compared in seconds: at 1,000,000 s
		// with maxAge 86400, only rows with pubDate above 913,600 are queued.
		if (maxAge >= 0) {
			int minTime = (int)(System.currentTimeMillis()/1000) - maxAge;
			selection += " AND pubDate > " + minTime;
		}
		// Every matching row receives the same stamp, so they tie with each other under saveTime
		// ASC.
		values.put("saveTime", System.currentTimeMillis());
		// Returns the number of rows the provider reports as updated.
		return context.getContentResolver().update(ItemColumns.CONTENT_URI, values, selection, selectionArgs);
	}

	/**
	 * Selects the channel's rows currently in the opposite state, reports each row's reader id to
	 * Reader, then flips them in the provider and broadcasts ACTION_PUSH_READER_CHANGES.
	 */
	protected static void setListened(Context context, String channelGuid, boolean listened) {
		String[] selectionArgs = new String[] { channelGuid };
		String[] projection = { "readerid" };
		String selection = "channelGuid = ? AND listened = " + (listened ? 0 : 1);
		Cursor c = context.getContentResolver().query(ItemColumns.CONTENT_URI, projection, 
				selection, selectionArgs, null);
		
		while (c.moveToNext()) {
			String readerId = c.getString(0);
			Reader.setListened(context, channelGuid, readerId, listened);
		}
		c.close();
		
		ContentValues values = new ContentValues();
		values.put("listened", listened ? 1 : 0);
		// The update reuses the query's selection and must come after the loop, because once
		// flipped the rows no longer match it.
		context.getContentResolver().update(ItemColumns.CONTENT_URI, values, selection, selectionArgs);
		context.sendBroadcast(new Intent("com.google.android.apps.listen.ReaderService.ACTION_PUSH_READER_CHANGES"));
	}

	protected static void clearQueue(Context context) {
		// clear queued items
		ContentValues values = new ContentValues();
		values.put("saveTime", 0);
		context.getContentResolver().update(ItemColumns.CONTENT_URI, values,
				"saveTime <> 0", null);
		// Sent after the rows are updated.
		Intent intent = new Intent("com.google.android.apps.listen.NOTIFY_QUEUED");
		context.sendBroadcast(intent);
	}
	/**
	 * Rows are matched where channelGuid equals feedId, oldest pubDate first. For example, 35 rows
	 * allow up to 5 deletions; at 30 rows or fewer maxrows is not positive and nothing is removed.
	 */
	public static void trim(Context context, String feedId) {
		// Read by index below: 0 is _id, 1 is saveTime, 2 is statusCode, 3 is fingerprint.
		String[] cols = { "_id", "saveTime", "statusCode",
				"fingerprint" };
		String[] selectionArgs = { feedId };
		Cursor c = context.getContentResolver().query(
				ItemColumns.CONTENT_URI, cols, "channelGuid = ?",
				selectionArgs, "pubDate ASC");
		StringBuilder idList = new StringBuilder();
		int maxrows = c.getCount()-MAX_FEEDITEM_ROWS;
		// Oldest unsaved items beyond the row limit are removed, along with any downloaded file
		for(int i=0; i<maxrows && c.moveToNext(); i++) {
			if (c.getLong(1) != 0) continue; // saved in the queue: kept
			if (idList.length() > 0) idList.append(',');
			idList.append(c.getLong(0));
			// For a non-zero statusCode, the file that CacheDownloadService.downloadFile gives for
			// the fingerprint is deleted too. A failed delete is only logged, and the row is still
			// removed.
			if (c.getInt(2) != 0) {
				File file = CacheDownloadService.downloadFile(c.getString(3));
				if (!file.delete()) Log.d("Listen", "Failed to delete item in " + feedId);
			}
			
		}
		// All collected ids go into one delete as a comma-joined list of numbers read from the
		// cursor.
		if (idList.length() > 0) {
			Log.d("Listen", "Trimming idList " + idList.toString());
			context.getContentResolver().delete(ItemColumns.CONTENT_URI, "_id IN ("+idList.toString()+")", null);
		}
		c.close();
	}
}
