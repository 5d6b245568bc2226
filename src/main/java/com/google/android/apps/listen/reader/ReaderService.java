/*
 * Drains the Reader change table to the server and drives periodic feed refreshes for a host
 * Service, which must call onCreate before use and onDestroy at the end. onCreate registers one
 * receiver. Each broadcast it handles either delays a push through a Handler timer, starts an
 * UpdateTask at once on a single-thread pool, or reschedules a wake-up alarm. Each UpdateTask
 * reads all pending rows and sends each one to the server, then deletes the row or adds to its
 * retry count, and re-arms the timer if any rows remain. Refresh runs also store the refresh time
 * and broadcast NOTIFY_REFRESHED, which in turn schedules the next alarm.
 */
package com.google.android.apps.listen.reader;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.listen.CompatAccountManager;
import com.google.android.apps.listen.HttpRequest;
import com.google.android.apps.listen.PlayListActivity;
import com.google.android.apps.listen.R;
import com.google.android.apps.listen.StreamUtil;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReaderService {
  public static final String NOTIFY_READER_CHANGE_PENDING =
      "com.google.android.apps.listen.ReaderService.NOTIFY_READER_CHANGE_PENDING";
  public static final String NOTIFY_READER_CHANGES_PUSHED =
      "com.google.android.apps.listen.ReaderService.NOTIFY_READER_CHANGES_PUSHED";
  public static final String ACTION_PUSH_READER_CHANGES =
      "com.google.android.apps.listen.ReaderService.ACTION_PUSH_READER_CHANGES";
  public static final String ACTION_REFRESH_READER_ITEMS =
      "com.google.android.apps.listen.ReaderService.ACTION_REFRESH_READER_ITEMS";
  private static final String REFRESH_PREFERENCES =
      "com.google.android.apps.listen.PREFERENCE_CHANGED";
  /**
   * Debounce window: onPendingChange pushes this long after the latest pending-change signal, so a
   * burst of edits goes out in one run.
   */
  private static final int CHANGE_DELAY_MILLIS = 30 * 1000;
  /**
   * Wait before retrying a pass that could not get an auth token.
   */
  private static final int INVALID_TOKEN_DELAY_MILLIS = 5 * 60 * 1000;
  /**
   * A row that has already failed this many times is dropped on its next failure, so a row
   * starting at 0 gets three failed attempts in all (0 to 1, 1 to 2, then deleted).
   */
  private static final int MAX_RETRY_COUNT = 2;

  /**
   * In-memory copy of one change row. run tells finished rows from waiting ones by id, which is
   * set to DELETED_ID once a row is pushed or dropped.
   */
  private class ReaderChange {
    public static final int DELETED_ID = -1;
    public long id;
    public String feedId;
    public String itemId;
    public ReaderChangeColumns.Type type;
    public int retryCount;

    public ReaderChange(long id, String feedId, String itemId, ReaderChangeColumns.Type type,
        int retryCount) {
      this.id = id;
      this.feedId = feedId;
      this.itemId = itemId;
      this.type = type;
      this.retryCount = retryCount;
    }
  }

  /**
   * One push pass, run only on the single-thread pool, so two passes never work on the same rows
   * at once. refreshItemsRequest adds a full feed refresh, but only when no changes are left
   * unhandled.
   */
  private class UpdateTask implements Runnable {

    private boolean refreshItemsRequest;

    public UpdateTask(boolean refreshItems) {
      this.refreshItemsRequest = refreshItems;
    }

    @Override
    public void run() {
      Log.e(TAG, "Running UpdateTask");
      // Without a connection nothing is attempted and nothing is re-armed, so the rows stay in the
      // table for a later pass.
      if (!HttpRequest.isConnected(hostService)) {
        Log.e(TAG, "Not connected in UpdateTask, exiting");
        return;
      }

      refreshNotification(hostService);
      int unhandledChanges = 0;
      LinkedList<ReaderChange> changes = getReaderChanges();
      if (changes.size() == 0) {
        Log.d(TAG, "No reader changes to push to server");
        // With an empty queue only a requested refresh is done. On success the refresh time is
        // stored and NOTIFY_REFRESHED goes out, which the receiver turns into the next alarm.
        if (refreshItemsRequest && Reader.refreshAllFeedsSynchronous(hostService)) {
          StreamUtil.updateStreamRefreshTimestamp(hostService,
              Reader.getListenSubscriptionLabel(hostService));
          hostService.sendBroadcast(
              new Intent("com.google.android.apps.listen.reader.NOTIFY_REFRESHED"));
        }
        ReaderService.cancelRefreshNotification(hostService);
        return;
      }

      String token = ReaderAuthenticationUtil.getToken(hostService);
      // Without a token the whole pass is retried in five minutes, rather than failing every row
      // and spending its retries.
      if (token == null) {
        ReaderService.cancelRefreshNotification(hostService);
        handler.removeCallbacks(startUpdateTaskCallback);
        handler.postDelayed(startUpdateTaskCallback, INVALID_TOKEN_DELAY_MILLIS);
        return;
      }
      // Rows arrive sorted by item, feed, then _id, so several changes to the same item are sent
      // in _id order. Every case follows one pattern: success deletes the row, a failure with the
      // connection gone ends the pass and leaves later rows untouched, and any other failure
      // spends a retry.
      for (ReaderChange change : changes) {
        switch (change.type) {
        case SUBSCRIBE:
          Log.d(TAG, "Subscribing to " + change.feedId);
          if (Reader.addReaderSubscriptionSynchronous(change.feedId, token, hostService)) {
            deleteReaderChange(change);
          } else if (!HttpRequest.isConnected(hostService)) {
            ReaderService.cancelRefreshNotification(hostService);
            return;
          } else {
            incrementRetryCountOrDelete(change);
          }
          break;
        case UNSUBSCRIBE:
          Log.d(TAG, "Unsubscribe from " + change.feedId);
          if (Reader.removeReaderSubscriptionSynchronous(change.feedId, token, hostService)) {
            deleteReaderChange(change);
          } else if (!HttpRequest.isConnected(hostService)) {
            ReaderService.cancelRefreshNotification(hostService);
            return;
          } else {
            incrementRetryCountOrDelete(change);
          }
          break;
        case MARK_READ:
          Log.d(TAG, "Mark read for " + change.itemId);
          if (Reader.updateReaderReadStatusSynchronous(
              hostService, token, change.feedId, change.itemId, true)) {
            deleteReaderChange(change);
          } else if (!HttpRequest.isConnected(hostService)) {
            ReaderService.cancelRefreshNotification(hostService);
            return;
          } else {
            incrementRetryCountOrDelete(change);
          }
          break;
        case MARK_UNREAD:
          Log.d(TAG, "Mark unread for " + change.itemId + " change=" + change.id);
          if (Reader.updateReaderReadStatusSynchronous(
              hostService, token, change.feedId, change.itemId, false)) {
            deleteReaderChange(change);
          } else if (!HttpRequest.isConnected(hostService)) {
            ReaderService.cancelRefreshNotification(hostService);
            return;
          } else {
            incrementRetryCountOrDelete(change);
          }
          break;
        case MARK_ALL_AS_READ:
          Log.d(TAG, "Marking all as read for " + change.feedId);
          if (Reader.markReaderStreamAsReadSynchronous(change.feedId, token, hostService)) {
            deleteReaderChange(change);
          } else if (!HttpRequest.isConnected(hostService)) {
            ReaderService.cancelRefreshNotification(hostService);
            return;
          } else {
            incrementRetryCountOrDelete(change);
          }
          break;
        default:
          break;
        }

        // Both deleteReaderChange and the dropping branch of incrementRetryCountOrDelete set
        // DELETED_ID; any other row counts as still pending.
        if (change.id != ReaderChange.DELETED_ID) {
          unhandledChanges++;
        }
      }

      // Leftover rows re-arm the 30-second timer. Only a pass with nothing left broadcasts
      // NOTIFY_READER_CHANGES_PUSHED and goes on to a requested refresh.
      if (unhandledChanges > 0) {
        Log.d(TAG, "Restarting ReaderService timer, " + unhandledChanges + " changes left unhandled");
        onPendingChange();
      } else {
        Intent intent = new Intent(NOTIFY_READER_CHANGES_PUSHED);
        hostService.sendBroadcast(intent);
        if (refreshItemsRequest && Reader.refreshAllFeedsSynchronous(hostService)) {
          StreamUtil.updateStreamRefreshTimestamp(hostService, 
              Reader.getListenSubscriptionLabel(hostService));
          hostService.sendBroadcast(
              new Intent("com.google.android.apps.listen.reader.NOTIFY_REFRESHED"));
        }
      }
      ReaderService.cancelRefreshNotification(hostService);
    }
  }

  private static final String TAG = "Listen";
  private Service hostService;
  /**
   * Bound to the Looper of the thread that constructs this object, so delayed callbacks run there
   * even when UpdateTask posts them from the pool thread.
   */
  private Handler handler = new Handler();
  /**
   * Alarm target that broadcasts ACTION_REFRESH_READER_ITEMS. It is built once, so the cancel in
   * scheduleRefreshAlarm always matches the alarm set before.
   */
  private PendingIntent pendingIntent;
  private Runnable startUpdateTaskCallback;
  private BroadcastReceiver pendingChangeReceiver;
  private ExecutorService threadPool;
  /**
   * Seconds between automatic refreshes; zero or less leaves no alarm set.
   */
  private int refreshInterval;

  public ReaderService(Service service) {
    this.hostService = service;
    pendingIntent = PendingIntent.getBroadcast(hostService, 0,
        new Intent(ACTION_REFRESH_READER_ITEMS), PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public void onCreate() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(hostService);
    // The preference is stored as a string, and the default "0" leaves the refresh alarm unset.
    refreshInterval = Integer.valueOf(preferences.getString("refresh_preference", "0"));

    // One receiver serves every trigger. Connectivity changes and finished refreshes reschedule
    // the alarm, an explicit push starts at once, a pending change is debounced, and the alarm
    // itself starts a push with refresh.
    pendingChangeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
          scheduleRefreshAlarm();
        } else if (action.equals(ACTION_PUSH_READER_CHANGES)) {
          startUpdateTask(false);
        } else if (action.equals(NOTIFY_READER_CHANGE_PENDING)) {
          onPendingChange();
        } else if (action.equals(REFRESH_PREFERENCES)) {
          preferenceChanged(intent);
        } else if (action.equals(ACTION_REFRESH_READER_ITEMS)) {
          startUpdateTask(true);
        } else if (action.equals("com.google.android.apps.listen.reader.NOTIFY_REFRESHED")) {
          scheduleRefreshAlarm();
        }
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction(NOTIFY_READER_CHANGE_PENDING);
    filter.addAction(ACTION_PUSH_READER_CHANGES);
    filter.addAction(ACTION_REFRESH_READER_ITEMS);
    filter.addAction("com.google.android.apps.listen.reader.NOTIFY_REFRESHED");
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(REFRESH_PREFERENCES);
    hostService.registerReceiver(pendingChangeReceiver, filter);
    // A single worker runs UpdateTasks one at a time; further requests queue behind the running
    // one.
    threadPool = Executors.newFixedThreadPool(1);
    
    // Delayed entry point shared by the debounce timer and the token retry; it never asks for a
    // feed refresh.
    startUpdateTaskCallback = new Runnable() {

      @Override
      public void run() {
        startUpdateTask(false);
      }};

    // Kick off a task in case there are leftover changes, and schedule the next refresh.
    onPendingChange();
    scheduleRefreshAlarm();
  }

  public void onDestroy() {
    hostService.unregisterReceiver(pendingChangeReceiver);
    // A posted update would otherwise start on the shut-down pool.
    handler.removeCallbacks(startUpdateTaskCallback);
    threadPool.shutdownNow();
  }

  /**
   * Removing before posting keeps at most one delayed push queued, and each call restarts the
   * 30-second wait.
   */
  private void onPendingChange() {
    handler.removeCallbacks(startUpdateTaskCallback);
    handler.postDelayed(startUpdateTaskCallback, CHANGE_DELAY_MILLIS);
  }
  
  /**
   * Cancels any delayed push, since this run will see the same rows.
   */
  private void startUpdateTask(boolean refreshItems) {
    handler.removeCallbacks(startUpdateTaskCallback);
    threadPool.execute(new UpdateTask(refreshItems));
  }

  /**
   * Cancels first so at most one alarm is pending. The alarm fires refreshInterval seconds after
   * the last stored refresh time: a stored time of 1,000 s and an interval of 3,600 s give
   * 4,600,000 ms. A time already past makes the alarm fire right away.
   */
  private void scheduleRefreshAlarm() {
    AlarmManager am = (AlarmManager) hostService.getSystemService(Context.ALARM_SERVICE);
    am.cancel(pendingIntent);
    if (refreshInterval > 0) {
      long lastRefreshTimestamp = StreamUtil.getStreamRefreshTimestamp(hostService, 
          Reader.getListenSubscriptionLabel(hostService));
      long alarmTimeMillis = (lastRefreshTimestamp + refreshInterval) * 1000;
      am.set(AlarmManager.RTC_WAKEUP, alarmTimeMillis, pendingIntent);
      long secondsLeft = (alarmTimeMillis - System.currentTimeMillis()) / 1000;
      Log.e(TAG, "scheduleRefreshAlarm in " + secondsLeft);
    }
  }

  /**
   * Reads every row, ordered by item, feed and _id, and closes the cursor even if parsing a type
   * name throws.
   */
  private LinkedList<ReaderChange> getReaderChanges() {
    LinkedList<ReaderChange> changes = new LinkedList<ReaderChange>();
    Cursor c = hostService.getContentResolver().query(ReaderChangeColumns.CONTENT_URI,
        ReaderChangeColumns.PROJECTION, null, null, ReaderChangeColumns.ITEMID + " ASC, " +
        ReaderChangeColumns.FEEDID + " ASC, " + ReaderChangeColumns._ID + " ASC");
    try {
      if (c.moveToFirst()) {
        int idIndex = c.getColumnIndex(ReaderChangeColumns._ID);
        int feedIdIndex = c.getColumnIndex(ReaderChangeColumns.FEEDID);
        int itemIdIndex = c.getColumnIndex(ReaderChangeColumns.ITEMID);
        int typeIndex = c.getColumnIndex(ReaderChangeColumns.TYPE);
        int retryCountIndex = c.getColumnIndex(ReaderChangeColumns.RETRY_COUNT);
        do {
          ReaderChange change = new ReaderChange(
                                  c.getLong(idIndex), c.getString(feedIdIndex),
                                  c.getString(itemIdIndex), ReaderChangeColumns.Type.valueOf(
                                  c.getString(typeIndex)), c.getInt(retryCountIndex));
          changes.add(change);
        } while (c.moveToNext());
      }
    } finally {
      c.close();
    }
    return changes;
  }

  /**
   * Marks the in-memory copy with DELETED_ID so run stops counting it as pending.
   */
  private void deleteReaderChange(ReaderChange change) {
    String[] selectionArgs = new String[] {Long.toString(change.id)};
    hostService.getContentResolver().delete(
        ReaderChangeColumns.CONTENT_URI, ReaderChangeColumns._ID + " = ?", selectionArgs);
    change.id = ReaderChange.DELETED_ID;
  }

  /**
   * Below the limit, the retry count is raised both in memory and in the row, and the row is left
   * for the next pass. At the limit the change is logged and dropped.
   */
  private void incrementRetryCountOrDelete(ReaderChange change) {
    if (change.retryCount < MAX_RETRY_COUNT) {
      change.retryCount++;
      ContentValues values = new ContentValues();
      values.put(ReaderChangeColumns.RETRY_COUNT, change.retryCount);
      String[] selectionArgs = new String[] {Long.toString(change.id)};
      hostService.getContentResolver().update(ReaderChangeColumns.CONTENT_URI, values,
          ReaderChangeColumns._ID + "=?", selectionArgs);
    } else {
      Log.e(TAG, "Failed to insert reader change (type=" + change.type.toString() +
          ", itemid=" + change.itemId + ", feedid=" + change.feedId + ")");
      deleteReaderChange(change);
    }
  }

  /**
   * Handles preference broadcasts carrying key and value extras. Here the refresh interval arrives
   * as an int extra, unlike the string read in onCreate, and takes effect by rescheduling the
   * alarm. An account change switches the account and refreshes subscriptions.
   */
  private void preferenceChanged(Intent intent) {
    String key = intent.getStringExtra("key");
    Log.d(TAG, "ReaderService preferenceChanged:" + key);
    if ("refresh_preference".equals(key)) {
      refreshInterval = intent.getIntExtra("value", 0);
      scheduleRefreshAlarm();
    } else if ("account".equals(key)) {
      String account = intent.getStringExtra("value");
      CompatAccountManager.get(hostService).setAccount(hostService, account, false);
      Reader.refreshSubscriptions(hostService);
    }
  }

  /**
   * Shows an ongoing, non-clearable sync notification that opens PlayListActivity. It uses the
   * player_service_label resource id as the notification id, which cancelRefreshNotification must
   * match.
   */
  private static void refreshNotification(Service service) {
    Notification notification = new Notification();
    notification.icon = android.R.drawable.stat_notify_sync;
    notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    PendingIntent contentIntent = PendingIntent.getActivity(
        service, 0, new Intent(service, PlayListActivity.class), 0);
    notification.setLatestEventInfo(service,
        service.getText(R.string.player_service_label), "Refreshing subscriptions", contentIntent);
    NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(R.string.player_service_label, notification);
  }

  private static void cancelRefreshNotification(Service service) {
    NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(R.string.player_service_label);
  }

}
