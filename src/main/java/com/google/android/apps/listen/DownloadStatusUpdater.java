package com.google.android.apps.listen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages communication with CacheDownloadService and other objects in the 
 * system to update views which display the status of downloads.
 */
class DownloadStatusUpdater extends BroadcastReceiver {

  // Constants
  // ---------
  
  private static final String TAG = "Listen";

  private static final int REFRESH = 1;
  private static final long REFRESH_DELAY = 1000; // milliseconds
  private static final long SHORT_REFRESH_DELAY = 500; // milliseconds



  // Fields
  // ------

  private Activity activity;
  
  private IntentFilter filter;

  private Handler handler;

  private boolean isBusy;
  
  private HashMap<String, View> downloadViews;     // guid -> View
  private HashMap<String, CacheRecord> downloadRecords;  // guid -> CacheRecord



  // Constructor
  // -----------

  public DownloadStatusUpdater(Activity activityParam) {
    activity = activityParam;
    downloadViews = new HashMap<String, View>();
    downloadRecords = new HashMap<String, CacheRecord>();
    filter = new IntentFilter();
    handler = new UpdateHandler();

    filter.addAction(
      "com.google.android.apps.listen.CacheDownloadService.STARTED");
    filter.addAction(
      "com.google.android.apps.listen.CacheDownloadService.STOPPED");
    filter.addAction(
      "com.google.android.apps.listen.CacheDownloadService.REMOVED");

    isBusy = false;
  }


  // Methods
  // -------

  public void onPause() {
    handler.removeMessages(REFRESH);
    // This must pair with the registerReceiver in onResume(), since unregistering a receiver that
    // was never registered throws.
    activity.unregisterReceiver(this);
  }

  public void onResume() {
    // Force a refresh of info, in case it changed while paused.
    // Don't call updateDownloadInfo, because that doesn't update downloadViews
    for (Map.Entry<String, CacheRecord> entry : 
         downloadRecords.entrySet()) {
      // Values are set to null but keys are kept. That marks every record stale, and the next
      // update reloads it from the database.
      entry.setValue(null);
    }
    
    activity.registerReceiver(this, filter);

    // Wait a short time, to gather other CacheDownloadService.STARTED messages.
    if (!isBusy) {
      scheduleUpdate(SHORT_REFRESH_DELAY);
    }
  }


  /**
   * While busy, pending refreshes are dropped. Clearing the flag refreshes right away.
   */
  public void setBusy(boolean isBusyParam) {
    isBusy = isBusyParam;
    if (isBusy) {
      handler.removeMessages(REFRESH);
    } else {
      updateDownloadInfo();
    }
  }


  // Returns the latest known state for guid.  As a fallback, get the
  // record from the DB.
  public CacheRecord getDownloadInfo(String guid) {
    CacheRecord cacheRecord = downloadRecords.get(guid);

    // A missing or stale entry is read from the database without being stored here.
    if (cacheRecord == null) {
      cacheRecord = ListenApp.getCacheRecord(guid);
      Log.d(TAG, "getDownloadInfo refreshing slow DownloadView - " + guid);
      // Next update will get setView();
    }
    return cacheRecord;
  }

  // Binds view to the download status of guid, dropping its previous binding.
  public void bindView(View view, String guid) {
    String oldGuid = (String)view.getTag();
    // Views are recycled, and the tag holds the guid. The old mapping is removed only if it still
    // points to this view, since another view may already be bound to that guid.
    if (oldGuid != null && view.equals(downloadViews.get(oldGuid))) {
      downloadViews.remove(oldGuid);
    }
    view.setTag(guid);
    downloadViews.put(guid, view);

    CacheRecord cacheRecord = downloadRecords.get(guid);
    if (cacheRecord != null) {
      // We have current state
      setView(view, cacheRecord);
    } else if (isBusy) {
      // The null placeholder makes the delayed update load this guid from the database.
      downloadRecords.put(guid, null);
      ((TextView)view).setText("");   //don't paint the actual progress
      scheduleUpdate(SHORT_REFRESH_DELAY);
    } else if (updateOneDownloadInfo(view, guid)) {
      // Got state from db, is download in progress? Then we need to
      // keep track of it.
      scheduleUpdate(REFRESH_DELAY);
    }
    return;
  }


  /**
   * @inheritDoc
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    String guid = intent.getStringExtra(
      "com.google.android.apps.listen.CacheRecord.guid");

    if (guid==null) {
      Log.d(TAG, "DownloadStatusUpdater.onReceive guid:null");
      for (Map.Entry<String, CacheRecord> entry : 
           downloadRecords.entrySet()) {
        entry.setValue(null);
      }
    } else {
      Log.d(TAG, "DownloadStatusUpdater.onReceive guid:" + guid);
      // Unknown guids are not added, so only bound views are tracked. A null guid invalidates
      // everything.
      if (downloadRecords.containsKey(guid)) {
        downloadRecords.put(guid, null);
      }
    }

    updateDownloadInfo();
  }



  // Internal Methods
  // ----------------

  private void setView(View view, CacheRecord cacheRecord) {
    if (view != null) {
      String formattedProgress = StringFormatUtils
        .formatDownloadProgress(cacheRecord, activity);

      ((TextView)view).setText(formattedProgress);
    }
  }


  // - Update via iterating through downloadViews.  Get the guid.  Query the
  // downloadRecords HashMap.  If there is no CacheRecord, query the DB and add
  // the record to the HashMap for future passes.  If it isn't there, yet, that
  // is normal.  If the download is in progress, set the return value
  // dirty which will schedule a refresh.
  private void updateDownloadInfo() {
    boolean dirty = false;
    Set<Map.Entry<String, View>> entries = downloadViews.entrySet();

    for (Map.Entry<String, View> pair : entries) {
      String guid = pair.getKey();

      if (!downloadRecords.containsKey(guid)) {
        Log.e(TAG, "DownloadStatusUpdater active view no CacheRecord");
      }

      CacheRecord cacheRecord = downloadRecords.get(guid);
      // Completed or failed records are not re-read; only stale records or those still in progress
      // (3) are re-read.
      if (cacheRecord == null || cacheRecord.statusCode == ItemColumns.STATUS_ACTIVE) {
        if (updateOneDownloadInfo(pair.getValue(), guid)) {
          dirty = true;
        }
      }
    }
    if (dirty) {
      scheduleUpdate(REFRESH_DELAY);
    }
  }

  private boolean updateOneDownloadInfo(View view, String guid) {
    boolean retval = false;
    CacheRecord cacheRecord = ListenApp.getCacheRecord(guid);

    // A null result is stored too, which keeps the guid stale, and true is returned so polling
    // continues until the record appears.
    downloadRecords.put(guid, cacheRecord);
    if (cacheRecord == null) {
      retval = true;
    } else {
      setView(view, cacheRecord);
      retval = (cacheRecord.statusCode == ItemColumns.STATUS_ACTIVE); // download in progress
    }
    return retval;
  }


  // Removing pending messages first ensures only one refresh is in the
  // queue at any time.
  private void scheduleUpdate(long delayMillis) {
    // The message is obtained before the removal but is not yet queued, so it survives. Each call
    // also restarts the delay.
    Message msg = handler.obtainMessage(REFRESH);

    handler.removeMessages(REFRESH);
    handler.sendMessageDelayed(msg, delayMillis);
  }


  // Classes
  // -------

  private class UpdateHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case REFRESH:
          updateDownloadInfo();
          break;
      }
    }
  }
}
