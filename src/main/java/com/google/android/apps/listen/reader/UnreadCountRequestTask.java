package com.google.android.apps.listen.reader;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.android.apps.listen.HttpRequest;
import com.google.android.apps.listen.JsonRequestTask;
import com.google.android.apps.listen.SubscriptionsColumns;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes Reader's unread count and newest item timestamp into each subscribed feed's row. Ids
 * with no subscription row, such as labels, match nothing and are skipped.
 */
class UnreadCountRequestTask extends JsonRequestTask {

  UnreadCountRequestTask(Context context) {
    super(context, Reader.URI_PREFIX + "api/0/unread-count?output=json");
    setAuthType(HttpRequest.AuthType.READER);
  }

  @Override
  protected void onSuccess(JSONObject dictionary) {
    // The whole list is read before anything is written, so malformed JSON changes nothing.
    ArrayList<ContentValues> counts = new ArrayList<ContentValues>();
    try {
      JSONArray unreadCounts = dictionary.getJSONArray("unreadcounts");
      for (int i = 0; i < unreadCounts.length(); i++) {
        JSONObject unreadCount = unreadCounts.getJSONObject(i);
        ContentValues values = new ContentValues();
        values.put("_id", unreadCount.getString("id"));
        values.put(SubscriptionsColumns.COUNT, unreadCount.getInt("count"));
        values.put(SubscriptionsColumns.NEWEST_ITEM_TIMESTAMP_USEC,
            unreadCount.getLong("newestItemTimestampUsec"));
        counts.add(values);
      }
    } catch (JSONException e) {
      Log.e(Reader.TAG, "UnreadCountRequestTask JSONException", e);
      return;
    }
    for (ContentValues values : counts) {
      String feedId = values.getAsString("_id");
      values.remove("_id");
      context.getContentResolver().update(SubscriptionsColumns.CONTENT_URI, values,
          "_id = ?", new String[] { feedId });
    }
  }

  @Override
  protected void onAuthenticationFailed() {
    // Already logged by JsonRequestTask; the counts stay as they were.
  }

  @Override
  protected void onConnectionFailed() {
    // Already logged by JsonRequestTask; the counts stay as they were.
  }

  @Override
  protected void onDone() {
  }
}
