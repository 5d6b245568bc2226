package com.google.android.apps.listen.reader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.android.apps.listen.HttpRequest;
import com.google.android.apps.listen.JsonRequestTask;
import com.google.android.apps.listen.StreamColumns;
import com.google.android.apps.listen.SubscriptionsColumns;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the local subscriptions match the Reader feeds that carry the Listen label, then asks for
 * the unread counts. A failed request leaves the local subscriptions as they were.
 */
class SubscriptionsRequestTask extends JsonRequestTask {

  SubscriptionsRequestTask(Context context) {
    super(context, Reader.URI_PREFIX + "api/0/subscription/list?output=json");
    setAuthType(HttpRequest.AuthType.READER);
  }

  @Override
  protected void onSuccess(JSONObject dictionary) {
    String label = Reader.getListenSubscriptionLabel(context);
    // The whole list is read before anything is written, so malformed JSON changes nothing.
    ArrayList<ContentValues> feeds = new ArrayList<ContentValues>();
    HashSet<String> feedIds = new HashSet<String>();
    try {
      JSONArray subscriptions = dictionary.getJSONArray("subscriptions");
      for (int i = 0; i < subscriptions.length(); i++) {
        JSONObject subscription = subscriptions.getJSONObject(i);
        if (hasLabel(subscription, label)) {
          ContentValues values = new ContentValues();
          values.put("_id", subscription.getString("id"));
          values.put("title", HtmlUtils.unescapeHTML(subscription.getString("title")));
          values.put("sortid", subscription.optString("sortid", null));
          feeds.add(values);
          feedIds.add(values.getAsString("_id"));
        }
      }
    } catch (JSONException e) {
      Log.e(Reader.TAG, "SubscriptionsRequestTask JSONException", e);
      return;
    }

    for (ContentValues values : feeds) {
      String feedId = values.getAsString("_id");
      if (!Reader.isSubscribed(context, feedId)) {
        Reader.addLocalSubscription(feedId, values.getAsString("title"), context);
      }
      values.remove("_id");
      context.getContentResolver().update(SubscriptionsColumns.CONTENT_URI, values,
          "_id = ?", new String[] { feedId });
    }

    // Feeds gone from the server lose their subscription and stream rows; unlike
    // Reader.removeSubscription no unsubscribe is queued, and their items stay.
    ArrayList<String> goneIds = new ArrayList<String>();
    Cursor c = Reader.getSubscriptionsCursor(context);
    try {
      while (c.moveToNext()) {
        if (!feedIds.contains(c.getString(0))) {
          goneIds.add(c.getString(0));
        }
      }
    } finally {
      c.close();
    }
    for (String feedId : goneIds) {
      context.getContentResolver().delete(SubscriptionsColumns.CONTENT_URI,
          "_id = ?", new String[] { feedId });
      context.getContentResolver().delete(StreamColumns.CONTENT_URI,
          StreamColumns.LABEL + " = ?", new String[] { feedId });
    }

    Reader.updateUnreadCounts(context);
  }

  private static boolean hasLabel(JSONObject subscription, String label) throws JSONException {
    JSONArray categories = subscription.optJSONArray("categories");
    if (categories != null) {
      for (int i = 0; i < categories.length(); i++) {
        if (label.equals(categories.getJSONObject(i).optString("label"))) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  protected void onAuthenticationFailed() {
    // Already logged by JsonRequestTask; the local subscriptions stay as they were.
  }

  @Override
  protected void onConnectionFailed() {
    // Already logged by JsonRequestTask; the local subscriptions stay as they were.
  }

  @Override
  protected void onDone() {
  }
}
