/*
 * Keeps the app's local subscription, stream and item tables in step with a remote Reader web API,
 * and turns Reader item JSON into Episode objects or row values. User actions such as subscribing,
 * unsubscribing or marking items listened change the local tables first; insertReaderChange then
 * queues a pending-change row and broadcasts that a change is waiting. The methods named
 * ...Synchronous are the ones that talk to the server, and every POST goes through doHTTPRequest.
 * A refresh runs refreshFeedSynchronous per stream: it fetches JSON, filters it through
 * cleanReaderItems, builds episodes with createEpisode, drops duplicates, bulk inserts the rest
 * and trims the feed. Two lazily filled static strings cache the folder label and its stream URL.
 */
package com.google.android.apps.listen.reader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.android.apps.listen.Episode;
import com.google.android.apps.listen.HttpRequest;
import com.google.android.apps.listen.ItemColumns;
import com.google.android.apps.listen.ItemUtil;
import com.google.android.apps.listen.R;
import com.google.android.apps.listen.SharedThreadPool;
import com.google.android.apps.listen.StreamColumns;
import com.google.android.apps.listen.StreamUtil;
import com.google.android.apps.listen.SubscriptionsColumns;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor at the end stops instances from being made.
 */
public class Reader {
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_FEEDID = "id";
  public static final String NOTIFY_REFRESHED =
    "com.google.android.apps.listen.reader.NOTIFY_REFRESHED";
  /**
   * Action broadcast by refreshFeedSynchronous once per stream whose JSON parsed, carrying
   * EXTRA_TITLE (the unescaped feed title) and EXTRA_FEEDID (the stream id), even when the stream
   * has no audio items.
   */
  public static final String NOTIFY_REFRESHED_STATUS =
    "com.google.android.apps.listen.reader.NOTIFY_REFRESHED_STATUS";

  private static final String STREAM_REQUEST =
    "api/0/stream/contents/";
  private static final String ITEM_EDIT_REQUEST =
    "api/0/edit-tag";
  private static final String SUBSCRIPTION_EDIT_REQUEST =
    "api/0/subscription/edit";
  /**
   * Query parameter added only to the folder stream URL built by getListenLabelStreamRequestUrl;
   * feed URLs from getFeedRequestUrl do not carry it.
   */
  private static final String UNREAD_ONLY_PARAMETER =
    "xt=user/-/state/com.google/read";
  private static final String MARK_ALL_AS_READ_REQUEST =
    "api/0/mark-all-as-read";
  private static final String LABEL_STREAM_REQUEST =
    "api/0/stream/contents/user/-/label/";
  /**
   * Base of every request URL; the listen.reader.url system property replaces the default, and the
   * request suffixes are appended directly, so the base has to end in a slash.
   */
  static final String URI_PREFIX =
    System.getProperty("listen.reader.url", "https://www.google.com/reader/");

  static final String TAG = "Listen";

  /**
   * Filled on first use and never reset inside this class, so later changes to the folder string
   * resource are not seen while the process lives.
   */
  private static String listenSubscriptionsLabel = null;
  private static String listenLabelStreamRequest = null;

  /**
   * Column order used by jsonToColumnValues; index 0 is _id, which jsonToContentValues skips.
   */
  public static final String[] COLUMNS = {
    "_id",
    "channelGuid",
    "title",
    "subtitle",
    "summary",
    "author",
    "audioLink",
    "listened",
    "pubDate",
    "source",
    "readerid",
    "fingerprint"
  };

  /**
   * Only the first call reads the string resource; later calls return the cached value and ignore
   * the Context.
   */
  public static final String getListenSubscriptionLabel(Context context) {
    if (listenSubscriptionsLabel == null) {
      listenSubscriptionsLabel = context.getString(R.string.reader_folder);
    }
    return listenSubscriptionsLabel;
  }

  public static final String getListenLabelStreamRequestUrl(Context context) {
    if (listenLabelStreamRequest == null) {
      String subscriptionFolder = getListenSubscriptionLabel(context);
      // URLEncoder turns a space into '+', which in a path segment would be a literal plus, so
      // each '+' is rewritten as %20; e.g. a folder named "My Pods" becomes My%20Pods. A real '+'
      // in the name was already encoded as %2B, so it is not touched.
      subscriptionFolder = URLEncoder.encode(subscriptionFolder);
      subscriptionFolder = subscriptionFolder.replaceAll("\\+", "%20");
      // Asks for at most 10 unread items from the folder stream.
      listenLabelStreamRequest = URI_PREFIX + LABEL_STREAM_REQUEST + subscriptionFolder
                                 + "?" + UNREAD_ONLY_PARAMETER + "&n=10&client=listen";
    }

    return listenLabelStreamRequest;
  }

  public static final String getFeedRequestUrl(String feedId) {
    // Same 10-item limit as the folder URL but without the unread filter.
    return URI_PREFIX + STREAM_REQUEST + urlEncodeReaderFeedId(feedId) + "?n=10&client=listen";
  }

  public static Cursor getSubscriptionsCursor(Context context, String sortBy) {
    return
      context.getContentResolver().query(SubscriptionsColumns.CONTENT_URI,
                                         SubscriptionsColumns.PROJECTION, null, null,
                                         sortBy);
  }

  public static Cursor getSubscriptionsCursor(Context context) {
    // Default order is the subscriptions' sortid, ascending.
    return getSubscriptionsCursor(context, "sortid ASC");
  }

  public static void refreshSubscriptions(Context context) {
    // Returns at once; the request runs on the shared thread pool.
    SharedThreadPool.execute(new SubscriptionsRequestTask(context));
  }

  public static void updateUnreadCounts(Context context) {
    SharedThreadPool.execute(new UnreadCountRequestTask(context));
  }

  public static Cursor getSubscriptionsItemsCursor(Context context, String sortBy) {
    // Names are qualified with the subscriptions table and aliased back to _id and title so cursor
    // users can read them under the plain names.
    final String[] PROJECTION = {
      "subscriptions._id as _id",
      "subscriptions.title as title",
      "sortid",
      "newestItemTimestampUsec",
      "keep_count",
      "keep_oldest",
      "channelGuid",
      "_count"
    };
    return
      context.getContentResolver().query(
          SubscriptionsColumns.SUBSCRIPTIONS_ITEMS_UNLISTENED_COUNT_CONTENT_URI,
          PROJECTION, null, null, sortBy);
  }

  public static String getFeedId(String feedUri) {
    // A feed URI u becomes the Reader stream id "feed/u"; urlEncodeReaderFeedId undoes nothing
    // here and only encodes the part after the prefix.
    return "feed/" + feedUri;
  }

  /**
   * Encode feed id to avoid characters that confuse Google Reader
   * in its resource url identifiers. Ids without the "feed/" prefix are returned unchanged.
   *
   * @param readerFeedId A Reader stream id.
   * @return The id with the part after "feed/" url encoded.
   */
  public static String urlEncodeReaderFeedId(String readerFeedId) {
    if (readerFeedId.startsWith("feed/")) {
      // substring(5) drops the five characters of "feed/"; e.g. "feed/a b?c" becomes
      // "feed/a+b%3Fc".
      return "feed/" + URLEncoder.encode(readerFeedId.substring(5));
    } else {
      return readerFeedId;
    }
  }

  /**
   * Returns a title for the subscription matching the given feed id.
   *
   * @param context App context.
   * @param feedId The id of the subscription to find.
   * @return The subscription title (or the empty string if not found).
   */
  public static String subscriptionTitle(Context context, String feedId) {
    // Only the title column is read, from the subscriptions row whose _id equals feedId.
    Cursor cursor = context.getContentResolver().query(
        SubscriptionsColumns.CONTENT_URI,
        new String[] { "title" },
        "_id=?",
        new String[] { feedId },
        null);
    try {
      if (!cursor.moveToFirst()) {
        return "";
      }
      return cursor.getString(0);
    } finally {
      // Closing in finally also covers both return paths above.
      cursor.close();
    }
  }

  public static boolean isSubscribed(Context context, String id) {
    // A null projection fetches all columns; only whether a row exists matters.
    Cursor c =
      context.getContentResolver().query(SubscriptionsColumns.CONTENT_URI,
                                         null, "_id=?",
                                         new String[] {id}, null);
    try {
      if (c.moveToFirst()) {
        // Feed is already subscribed to
        return true;
      } else {
        return false;
      }
    } finally {
      c.close();
    }
  }

  public static boolean areReaderSubscriptionChangesPending(Context context) {
    // Only SUBSCRIBE and UNSUBSCRIBE rows count, so queued mark-read changes are ignored; "LIMIT
    // 1" rides on the sort order so at most one row is fetched.
    Cursor cursor = context.getContentResolver().query(
        ReaderChangeColumns.CONTENT_URI, null,
        "type='" +
        ReaderChangeColumns.Type.SUBSCRIBE.toString() + "'" +
        " OR " +
        "type='" +
        ReaderChangeColumns.Type.UNSUBSCRIBE.toString() + "'",
        null,
        "_id ASC " +
        "LIMIT 1");
    int count = cursor.getCount();
    cursor.close();
    return count > 0;
  }

  /**
   * Appends a row to the pending-change table for later replay against the server; itemId is left
   * out of the row when null, as for subscription and mark-all changes.
   */
  private static void insertReaderChange(Context context, String feedId,
                                         String itemId, ReaderChangeColumns.Type type) {
    ContentValues values = new ContentValues();
    values.put("feedid", feedId);
    if (itemId != null) {
      values.put("itemid", itemId);
    }
    values.put("type", type.toString());
    context.getContentResolver().insert(ReaderChangeColumns.CONTENT_URI, values);
    // Sent after the insert so the row is already stored when a receiver reacts.
    Intent intent = new Intent("com.google.android.apps.listen.ReaderService.NOTIFY_READER_CHANGE_PENDING");
    context.sendBroadcast(intent);
  }

  /**
   * The server is not contacted here; the SUBSCRIBE row is queued for later.
   */
  public static void addSubscription(String feedId, String feedTitle, Context context) {
    addLocalSubscription(feedId, feedTitle, context);
    insertReaderChange(context, feedId, null, ReaderChangeColumns.Type.SUBSCRIBE);
  }

  /**
   * Helper for add subscription.  Adds the feed to the local caches, doesn't
   * notify reader, service, etc.
   */
  static void addLocalSubscription(String feedId, String feedTitle, Context context) {
    // Insert a subscription row for the feed
    ContentValues values = new ContentValues();
    values.put("title", feedTitle);
    // The subscription row is keyed by the Reader feed id, which isSubscribed and
    // subscriptionTitle look up.
    values.put("_id", feedId);
    context.getContentResolver().insert(SubscriptionsColumns.CONTENT_URI, values);

    // Also insert a row into Stream for the feed, used by
    // StreamUtil.getStreamOldestTimestamp.
    values = new ContentValues();
    // refreshAllFeedsSynchronous finds feeds through these Stream rows by their "feed/" label
    // prefix, and removeSubscription deletes this row again.
    values.put("label", feedId);
    context.getContentResolver().insert(StreamColumns.CONTENT_URI, values);
  }

  /**
   * Convenience function that combines the effects of the local and reader subscription functions.
   *
   * @return See {@link Reader#addReaderSubscriptionSynchronous}.
   */
  public static boolean addSubscriptionSynchronous(String feedId, Context context) {
    // No token means the server cannot be asked, so nothing is changed locally and false is
    // returned.
    String token = ReaderAuthenticationUtil.getToken(context);
    if (token == null) {
      return false;
    }
    if (addReaderSubscriptionSynchronous(feedId, token, context)) {
      // The local rows are added only after the server accepts; the feed id also serves as the
      // title because no title is known here.
      addLocalSubscription(feedId, feedId, context);
      return true;
    }
    return false;
  }

  static boolean addReaderSubscriptionSynchronous(String feedId, String token, Context context) {
    ArrayList<NameValuePair> nvpsSubscribe = new ArrayList<NameValuePair>();

    nvpsSubscribe.add(new BasicNameValuePair("T", token));
    nvpsSubscribe.add(new BasicNameValuePair("s", feedId));
    nvpsSubscribe.add(new BasicNameValuePair("ac", "subscribe"));
    // Also files the feed under the app's folder label, which is the label stream that
    // getListenLabelStreamRequestUrl reads.
    String label = "user/-/label/" + context.getString(R.string.reader_folder);
    nvpsSubscribe.add(new BasicNameValuePair("a", label));
    if (!doHTTPRequest(context, nvpsSubscribe, SUBSCRIPTION_EDIT_REQUEST)) {
      Log.e(TAG, "Failed to subscribe to " + feedId);
      return false;
    }
    return true;
  }

  /**
   * Removes the same two rows that addLocalSubscription inserts, then queues UNSUBSCRIBE; the
   * server is not contacted here.
   */
  public static void removeSubscription(String feedId, Context context) {
    // Delete the local subscription row
    context.getContentResolver().delete(SubscriptionsColumns.CONTENT_URI,
                                        "_id = ?",
                                        new String[] { feedId });

    // Also delete row from Stream table
    context.getContentResolver().delete(StreamColumns.CONTENT_URI,
                                        "label = ?",
                                        new String[] { feedId });

    insertReaderChange(context, feedId, null, ReaderChangeColumns.Type.UNSUBSCRIBE);
  }

  /**
   * Unlike the subscribe request, no folder label is sent; the result of doHTTPRequest is returned
   * as is.
   */
  static boolean removeReaderSubscriptionSynchronous(String feedId, String token, Context context) {
    ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
    nvps.add(new BasicNameValuePair("ac", "unsubscribe"));
    nvps.add(new BasicNameValuePair("s", feedId));
    nvps.add(new BasicNameValuePair("T", token));
    return doHTTPRequest(context, nvps, SUBSCRIPTION_EDIT_REQUEST);
  }

  /**
   * Calls {@code refreshFeedSynchronous} on every subscribed feed.
   */
  public static boolean refreshAllFeedsSynchronous(Context context) {
    // Labels without the "feed/" prefix are skipped, since only those are single feed streams.
    String selection = "label LIKE ?";
    String[] selectionArgs = new String[] { "feed/%" };
    String sortOrder = null;
    Cursor subs = context.getContentResolver().query(StreamColumns.CONTENT_URI,
    		StreamColumns.PROJECTION, selection, selectionArgs, sortOrder);
    while (subs.moveToNext()) {
    	String streamId = subs.getString(subs.getColumnIndex("label"));
    	long ot = StreamUtil.getStreamOldestTimestamp(context, streamId);
    	// A failed feed does not stop the loop; only successful feeds get a new refresh timestamp,
    	// and the method returns true whatever happens.
    	if (refreshFeedSynchronous(context, streamId, ot)) {
    		StreamUtil.updateStreamRefreshTimestamp(context, streamId);
    	}
    }
    subs.close();
    return true;
  }

  /**
   * Returns false on a non-200 status, an I/O error or malformed JSON; true otherwise, including
   * when the feed has no audio items.
   */
  public static boolean refreshFeedSynchronous(Context context, String streamId, long ot) {
    try {
      String requestUrl = URI_PREFIX + STREAM_REQUEST +
          urlEncodeReaderFeedId(streamId) + "?client=listen";
      // An ot of 0 means no lower bound, so the parameter is left off; with ot 42 the URL ends in
      // "?client=listen&ot=42".
      if (ot != 0) {
        requestUrl += "&ot=" + ot;
      }
      HttpResponse response = HttpRequest.get(context, requestUrl, HttpRequest.AuthType.READER);
      if (response.getStatusLine().getStatusCode() != 200) {
        Log.e(TAG, "Bad status, response: " + HttpRequest.getResponseString(response));
        return false;
      }
      JSONObject dictionary = new JSONObject(HttpRequest.getResponseString(response));
      // The response's "updated" value is stored as the stream's oldest timestamp, which
      // refreshAllFeedsSynchronous reads back as ot next time; a missing or zero value keeps the
      // stored one.
      long updatedOt = dictionary.optLong("updated", 0L);
      if (updatedOt != 0L) {
        StreamUtil.updateStreamOldestTimestamp(context, streamId, updatedOt);
      }
      JSONArray items = cleanReaderItems(dictionary);
      Intent intent = new Intent(NOTIFY_REFRESHED_STATUS);
      // getString throws when the feed has no title, which makes the whole refresh return false
      // before any items are stored.
      intent.putExtra(EXTRA_TITLE, HtmlUtils.unescapeHTML(dictionary.getString("title")));
      intent.putExtra(EXTRA_FEEDID, streamId);
      context.sendBroadcast(intent);
      if (items.length() == 0) {
        // No audio items in this feed
        return true;
      }
      // Skip duplicate items and episodes that are already stored
      HashSet<String> episodeFingerprints = new HashSet<String>();
      // Presized to the cleaned item count, the most rows one response can add.
      ArrayList<ContentValues> values = new ArrayList<ContentValues>(items.length());
      for (int i = 0; i < items.length(); i++) {
    	Episode episode = createEpisode(items.getJSONObject(i));
        // Items that createEpisode can't read are skipped. Duplicates within this response are
        // dropped next. The database check then skips items already stored under the same
        // fingerprint or reader id.
        if (episode == null || !episodeFingerprints.add(episode.fingerprint())) {
          // Skip this one, it's unreadable or a duplicate
          continue;
        }
        if (!ItemUtil.episodeExists(context, episode.fingerprint(), episode.readerId())) {
          // The auto-queued test below is on the index in the cleaned array, so if item 0 is
          // unreadable or already stored, no item from this response is auto-queued.
          ContentValues episodeValues = episode.toContentValues();
          // Only the first item of the feed is marked as auto-queued.
          episodeValues.put("auto_queued", i == 0 ? 1 : 0);
          values.add(episodeValues);
        }
      }
      if (values.size() > 0) {
        // Clear the auto-queued flag from this feed's earlier items.
        ContentValues autoQueuedValues = new ContentValues();
        autoQueuedValues.put("auto_queued", 0);
        // Runs before bulkInsert so the new first item keeps its flag; it runs whenever anything
        // new arrives, even if item 0 itself was skipped.
        context.getContentResolver().update(ItemColumns.CONTENT_URI,
            autoQueuedValues, "channelGuid = ? AND " +
                    "auto_queued = 1", new String[]{streamId});
        // Insert them
        context.getContentResolver().bulkInsert(ItemColumns.CONTENT_URI,
            values.toArray(new ContentValues[values.size()]));
      }
      // Reached only when the cleaned list is non-empty; the early return above skips trimming.
      ItemUtil.trim(context, streamId);
    } catch (IOException e) {
      // Rows and timestamps written before the failure stay in place; the caller only sees false
      // and skips its refresh timestamp.
      Log.e(TAG, "refreshItemsSynchronous IOException");
      return false;
    } catch (JSONException e) {
      Log.e(TAG, "refreshItemsSynchronous JSONException");
      return false;
    }
    return true;
  }

  static boolean updateReaderReadStatusSynchronous(
      Context context, String token, String streamId, String itemId, boolean newStatusIsRead) {
    ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
    // Fill the nvps with the appropriate parameters to mark an item as
    // read/unread based on newStatusIsRead.
    String addLabel;
    String removeLabel;
    // The read and kept-unread state labels are swapped: the new state is added and the opposite
    // one removed in the same request.
    if (newStatusIsRead) {
      addLabel = "user/-/state/com.google/read";
      removeLabel = "user/-/state/com.google/kept-unread";
    } else {
      addLabel = "user/-/state/com.google/kept-unread";
      removeLabel = "user/-/state/com.google/read";
    }
    nvps.add(new BasicNameValuePair("a", addLabel));
    nvps.add(new BasicNameValuePair("r", removeLabel));
    nvps.add(new BasicNameValuePair("s", streamId));
    nvps.add(new BasicNameValuePair("i", itemId));
    nvps.add(new BasicNameValuePair("T", token));
    return doHTTPRequest(context, nvps, ITEM_EDIT_REQUEST);
  }

  /**
   * Only queues the change; the local listened column is not touched here, and a null reader id
   * queues nothing.
   */
  public static void setListened(Context context, String feedId, String itemReaderId,
      boolean listened) {
    if (itemReaderId != null) {
      // Save it locally, in a queue of offline actions.
      insertReaderChange(context, feedId, itemReaderId,
          listened ? ReaderChangeColumns.Type.MARK_READ : ReaderChangeColumns.Type.MARK_UNREAD);
    }
  }

  public static void setListened(Context context, Episode ei, boolean listened) {
    if (ei.id() != Episode.INVALID_ID) {
      // Only episodes stored in the local cache are queued.
      String itemReaderId = ei.readerId();
      String feedId = ei.channelGuid();
      setListened(context, feedId, itemReaderId, listened);
    }
  }

  /**
   * Every local item of the feed is marked listened, whether or not it has a reader id, and the
   * feed id is queued as the stream to mark read.
   */
  public static void markFeedAsListened(Context context, String feedId) {
    // Update the local cache.
    ContentValues values = new ContentValues();
    values.put("listened", 1);
    String[] selectionArgs = { feedId };
    context.getContentResolver().update(ItemColumns.CONTENT_URI, values,
        "channelGuid=?", selectionArgs);
    // And queue the change as an offline action.
    insertReaderChange(context, feedId, null, ReaderChangeColumns.Type.MARK_ALL_AS_READ);
  }

  public static void markAllAsListened(Context context) {
    // Update the local cache.
    ContentValues values = new ContentValues();
    values.put("listened", 1);
    // Only items that came from Reader, i.e. have a reader id, are marked; the queued change
    // targets the app's folder stream rather than single feeds.
    context.getContentResolver().update(ItemColumns.CONTENT_URI, values,
        "readerid NOT NULL", null);
    // And queue the change as an offline action.
    String streamId = "user/-/label/" + getListenSubscriptionLabel(context);
    insertReaderChange(context, streamId, null, ReaderChangeColumns.Type.MARK_ALL_AS_READ);
  }

  /**
   * Posts a mark-all-as-read for one stream, which is a feed id or the folder label stream queued
   * above.
   */
  static boolean markReaderStreamAsReadSynchronous(String streamId, String token, Context context) {
    ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
    nvps.add(new BasicNameValuePair("T", token));
    nvps.add(new BasicNameValuePair("s", streamId));
    return doHTTPRequest(context, nvps, MARK_ALL_AS_READ_REQUEST);
  }

  /**
   * Appends client=listen to the caller's list, so the list is changed by the call; returns true
   * only for status 200.
   */
  private static boolean doHTTPRequest(Context context, ArrayList<NameValuePair> nvps,
      String uriSuffix) {
    try {
      nvps.add(new BasicNameValuePair("client", "listen"));
      String uri = URI_PREFIX + uriSuffix;
      HttpResponse response = HttpRequest.post(context, uri, nvps,
                                               HttpRequest.AuthType.READER);
      if (response.getStatusLine().getStatusCode() == 200) {
        // On success the body is closed unread to release the connection; on failure it is read
        // for the log.
        response.getEntity().getContent().close();
        return true;
      }
      Log.e(TAG, "Bad status, response: " + HttpRequest.getResponseString(response));
    } catch (IOException e) {
      Log.e(TAG, "IOException in doHTTPRequest", e);
    }
    return false;
  }

  /**
   * Throws JSONException if the title, origin title or first enclosure href is missing; uses the
   * same three fields that createEpisode passes to Episode.fingerprint.
   */
  public static String getFingerprint(JSONObject jsonEpisode) throws JSONException {
    String title = jsonEpisode.getString("title");
    String feed = jsonEpisode.getJSONObject("origin").getString("title");
    String audioUrl = jsonEpisode.getJSONArray("enclosure").getJSONObject(0).getString("href");
    return Episode.fingerprint(feed, title, audioUrl, jsonEpisode);
  }

  /**
   * Looks the episode up by fingerprint; a stored one gets its reader id overwritten in memory and
   * in the table, otherwise a new episode is built and inserted. Returns null on a JSON error or
   * when createEpisode fails.
   */
  public static Episode getOrInsertEpisode(Context context, JSONObject jsonEpisode) {
  	Episode episode = null;
    try {
      String id = jsonEpisode.getString("id");
      String fingerprint = getFingerprint(jsonEpisode);
      episode = ItemUtil.queryEpisode(context, fingerprint);

      if (episode != null) {
        // Update reader ID in case it's wrong
        episode.setReaderId(id);
        ContentValues values = new ContentValues();
        values.put("readerid", id);
        String[] selectionArgs = { Long.toString(episode.id()) };
        context.getContentResolver().update(ItemColumns.CONTENT_URI, values,
            "_id=?", selectionArgs);
      } else {
        episode = createEpisode(jsonEpisode);
        if (episode != null) {
          episode.setId(ItemUtil.insertEpisode(context, episode));
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, "GetEpisode failed");
      episode = null;
    }
    return episode;
  }

  /**
   * Matches by suffix, so the read state counts under any user prefix; an item with no categories
   * array is unread.
   */
  public static boolean isJsonItemRead(JSONObject json) throws JSONException {
    JSONArray categories = json.optJSONArray("categories");
    if (categories != null) {
      // An item is read if one of its categories is the read state.
      for (int i = 0; i < categories.length(); i++) {
        if (categories.getString(i).endsWith("/state/com.google/read")) {
          return true;
        }
      }
    }
    return false;
  }

  private static long getTimestamp(JSONObject jsonEpisode) throws JSONException {
    // Milliseconds to seconds, truncating; e.g. 1234567 ms gives 1234.
    return jsonEpisode.getLong("crawlTimeMsec") / 1000;
  }

  /**
   * Builds an episode from a Reader item JSON object.
   * Returns null on failure (if json is malformed).
   */
  public static Episode createEpisode(JSONObject j) {
  	Episode episode = null;
    try {
    	episode = new Episode();
      JSONObject origin = j.getJSONObject("origin");
      episode.setChannelGuid(origin.getString("streamId"));
      episode.setSource(origin.getString("title"));
      episode.setTitle(j.getString("title"));
      episode.setReaderId(j.getString("id"));
      episode.setPubTimestamp(getTimestamp(j));
      episode.setListened(isJsonItemRead(j));
      JSONObject enclosure = j.getJSONArray("enclosure").getJSONObject(0);
      episode.setDownloadedSize(enclosure.optLong("length", 0));
      episode.setAudioUrl(enclosure.getString("href"));
      String fingerprint = Episode.fingerprint(
          episode.source(), episode.title(), episode.audioUrl(), j);
      episode.setFingerprint(fingerprint);
      // summary is preferred over content, and the same text is used as both subtitle and summary.
      JSONObject summaryJson = j.optJSONObject("summary");
      if (summaryJson == null) {
        summaryJson = j.optJSONObject("content");
      }
      if (summaryJson != null) {
        // A summary object without a content field throws here, so the whole episode becomes null.
        String subtitle = summaryJson.getString("content");
        episode.setSubtitle(subtitle);
        episode.setSummary(subtitle);
      }
      episode.setAuthor(j.optString("author", null));
    } catch (JSONException ex) {
      ex.printStackTrace();
      episode = null;
    }
    return episode;
  }

  /**
   * Converts a Reader item JSON object into values ordered like {@link #COLUMNS}.
   */
  public static ArrayList<Object> jsonToColumnValues(JSONObject j) throws JSONException {
    JSONObject origin = j.getJSONObject("origin");
    String channelGuid = origin.getString("streamId");
    String title = j.getString("title");
    String audioLink = j.getJSONArray("enclosure").getJSONObject(0).getString("href");
    String fingerprint = getFingerprint(j);
    String content = null;
    JSONObject summaryJson = j.optJSONObject("summary");
    if (summaryJson == null) {
      summaryJson = j.optJSONObject("content");
    }
    if (summaryJson != null) {
      content = summaryJson.getString("content");
    }
    ArrayList<Object> values = new ArrayList<Object>(COLUMNS.length);
    // Filler for the _id slot, which jsonToContentValues skips.
    values.add(-1);  // No _ID
    values.add(channelGuid);
    values.add(title);
    values.add(content);  // Subtitle
    values.add(content);  // Summary
    values.add(j.optString("author", null));
    values.add(audioLink);  // AudioLink
    // Stored as 1 or 0 to match an integer listened column.
    values.add(isJsonItemRead(j) ? 1 : 0);  // Listened
    values.add(getTimestamp(j));  // PubDate
    values.add(origin.getString("title"));  // Source
    values.add(j.getString("id"));  // ReaderId
    values.add(fingerprint);
    return values;
  }

  /**
   * Starts at index 1 to skip _id, leaves out null values such as a missing author, and stores
   * every value as a string.
   */
  public static ContentValues jsonToContentValues(JSONObject j) throws JSONException {
    ArrayList<Object> columnValues = jsonToColumnValues(j);
    ContentValues cv = new ContentValues(COLUMNS.length);
    for (int i = 1; i < COLUMNS.length; i++) {
      Object value = columnValues.get(i);
      if (value != null) {
        cv.put(COLUMNS[i], value.toString());
      }
    }
    // saveTime is not in COLUMNS, so it is added here with 0.
    cv.put("saveTime", 0);
    return cv;
  }

  /**
   * Clean the Reader feed data and delete all items that don't have a link to a podcast.
   */
  public static JSONArray cleanReaderItems(final JSONObject dictionary) throws JSONException {
    JSONArray items = dictionary.getJSONArray("items");
    JSONArray cleanedItems = new JSONArray();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      JSONArray enclosure = item.optJSONArray("enclosure");
      JSONObject firstEnclosure = null;
      if (enclosure != null && enclosure.length() > 0) {
        firstEnclosure = enclosure.getJSONObject(0);
      }
      if (firstEnclosure != null) {
        // An item needs a type: it is kept when the type starts with audio/ or x-audio/, or the
        // href ends in .mp3 in any case. E.g. type text/html with an href ending in .MP3 is kept,
        // while an .mp3 href with no type is dropped.
        if (firstEnclosure.has("type") && (
            firstEnclosure.getString("type").startsWith("audio/") ||
            firstEnclosure.getString("type").startsWith("x-audio/") ||
            (firstEnclosure.has("href") &&
             firstEnclosure.getString("href").toLowerCase().endsWith(".mp3")))) {
          String title = item.optString("title", null); 
          if (title != null) {
            item.put("title", HtmlUtils.unescapeHTML(title));
          }
          JSONObject origin = item.optJSONObject("origin");
          if (origin != null) {
            // An origin without a title throws here, which fails the whole clean and the refresh
            // that called it.
            origin.put("title", HtmlUtils.unescapeHTML(origin.getString("title")));
          }
          JSONObject summary = item.optJSONObject("summary");
          if (summary == null) {
            summary = item.optJSONObject("content");
          }

          if (summary != null) {
            String summaryText = summary.getString("content");
            // The non-greedy pattern strips each tag, e.g. "<b>Hi</b> there" becomes "Hi there".
            // "." does not match newlines, so tags that span lines stay. Entities are unescaped
            // afterwards so that escaped "&lt;" text is not removed as a tag.
            summaryText = summaryText.replaceAll("\\<.*?>", "");
            summaryText = HtmlUtils.unescapeHTML(summaryText);
            summary.put("content", summaryText);
          }

          cleanedItems.put(item);
        }
      }
    }
    // Debug log of how many items survived the filter.
    Log.d(Reader.TAG, "cleanReaderItems in:" + items.length() + " out:" + cleanedItems.length());

    return cleanedItems;
  }

  private Reader() {
  }
}
