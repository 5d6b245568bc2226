/*
 * Downloads episode audio one job at a time inside a host Android Service. Files go under
 * DOWNLOAD_DIRECTORY, and progress is kept in rows of ItemColumns.CONTENT_URI keyed by the
 * fingerprint column. Requests arrive as broadcasts that DownloadServiceReceiver routes to the
 * start, pause, remove and clear methods, while the battery and connectivity receivers re-check
 * the blocking conditions through startNextDownload. Each job is a DownloadJob run on a two-thread
 * pool and tracked in currentDownload; its final CacheRecord comes back as a
 * NOTIFY_DOWNLOAD_STOPPED broadcast, which writes the row, trims finished episodes to storageCount
 * and picks the next job. onCreate must run before anything else, since it builds the pool and
 * registers the receivers that onDestroy removes.
 */
package com.google.android.apps.listen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheDownloadService implements CacheDownloadListener {
  private static final String TAG              = "Listen";

  /**
   * Every downloaded file sits directly in this directory under the name downloadFile gives it;
   * checkAndRepair, clearDownloads and trimCache all act on its contents.
   */
  public static final String  DOWNLOAD_DIRECTORY = "/sdcard/com.google.android.apps.listen/downloads";
  
  protected static final String ACTION_CLEAR_ALL_DOWNLOADS = "com.google.android.apps.listen.CLEAR_ALL_DOWNLOADS";
  
  /** One argument: 
   * "com.google.android.apps.listen.CacheRecord.guid" -> Episode.fingerprint() of episode to remove. */
  protected static final String ACTION_REMOVE_DOWNLOAD = "com.google.android.apps.listen.REMOVE_DOWNLOAD";
  
  /** Two arguments: 
   *  "com.google.android.apps.listen.CacheRecord.guid" -> Episode.fingerprint() of episode
   *  "url" -> Episode.audioUrl() of episode */
  protected static final String ACTION_START_DOWNLOAD = "com.google.android.apps.listen.START_DOWNLOAD";
  
  /** One argument: 
   * "com.google.android.apps.listen.CacheRecord.guid" -> Episode.fingerprint() of episode. */
  protected static final String ACTION_PAUSE_DOWNLOAD = "com.google.android.apps.listen.PAUSE_DOWNLOAD";

  /** Extras: {@link #EXTRA_CACHE_GUID} and {@link #EXTRA_RECORD}. */
  protected static final String NOTIFY_DOWNLOAD_STARTED =
      "com.google.android.apps.listen.CacheDownloadService.STARTED";

  /** Extras: {@link #EXTRA_CACHE_GUID} and {@link #EXTRA_RECORD}. */
  protected static final String NOTIFY_DOWNLOAD_STOPPED =
      "com.google.android.apps.listen.CacheDownloadService.STOPPED";

  /** Extras: {@link #EXTRA_CACHE_GUID} and {@link #EXTRA_RECORD}. */
  protected static final String NOTIFY_DOWNLOAD_STATUS =
      "com.google.android.apps.listen.CacheDownloadService.STATUS";

  /**
   * Sent with EXTRA_CACHE_GUID after a single episode is removed, and with no extras at all after
   * clearDownloads wipes everything.
   */
  protected static final String NOTIFY_DOWNLOAD_REMOVED =
      "com.google.android.apps.listen.CacheDownloadService.REMOVED";

  /**
   * The value is the episode fingerprint, matched against the fingerprint column in every row
   * lookup here.
   */
  protected static final String EXTRA_CACHE_GUID = "com.google.android.apps.listen.CacheRecord.guid";

  protected static final String EXTRA_RECORD = "record";

  protected static final String EXTRA_URL = "url";

  /**
   * The pool has two threads although only one job is tracked in currentDownload, so a new job can
   * run while a replaced job is still finishing on its thread.
   */
  private static final int      NUM_WORKER_THREADS = 2;
  
  // Use our class name to construct an old data directory so we can remove it.
  private static final String DATA_DIR_V1 = "/sdcard/" + CacheDownloadService.class.getName();
  private static final String CACHE_NAME_CONTENT_V1 = "com.google.android.apps.listen.cache.content";
  
  /**
   * Byte cap given to every new CacheRecord: 1 * 1024 * 1024 * 1024 = 1073741824, which is 2^30
   * and still fits in an int.
   */
  private static final int      MAX_CONTENT_BYTES = 1 * 1024 * 1024 * 1024;
    
  private Service hostService;
    
  private ExecutorService pool;
  
  private DownloadServiceReceiver downloadServiceReceiver;
  
  /**
   * The one job this class treats as active; null means none. Receiver callbacks read and replace
   * it, and downloadJobFinished compares against it to tell the end of the current job from the
   * end of a replaced one.
   */
  private DownloadJob currentDownload;
  
  /**
   * Maximum number of completed episodes kept on disk and counted while auto-picking; it is read
   * as a string preference in onCreate and as an int extra in preferenceChanged.
   */
  private int storageCount;
  /**
   * Copies of the download preferences. downloadsBlocked reads them on every check, so a change
   * through preferenceChanged takes effect at the next check.
   */
  private boolean autoDownloads;
  private boolean chargingOnlyDownloads;
  private boolean wifiOnlyDownloads;
  
  /**
   * Only batteryCharging feeds a decision (charging-only downloads); status and level are only
   * logged. These defaults stand until onCreate reads the sticky battery intent.
   */
  private int batteryStatus = 1;
  private int batteryLevel = 0;
  private boolean batteryCharging = false;
  
  // Receives battery events and kicks downloads if any other are blocked
  private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
      // Battery broadcasts arrive when charge or plug state changes. batteryCharging is updated
      // before startNextDownload because that call consults it through downloadsBlocked.
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
          batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 1);
          batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
          int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
          Log.d("Listen", "battery state change: " + 
                batteryStatus + ":" + batteryLevel + ":" + plugType);
          // Any nonzero EXTRA_PLUGGED value counts as charging, whatever the power source.
          batteryCharging = (plugType != 0);
          startNextDownload();
        }
      }
    };
    
  /**
   * CONNECTIVITY_ACTION fires for any network change, not only Wi-Fi, so startNextDownload
   * re-evaluates both the network check and the Wi-Fi-only check.
   */
  private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Connectivity changed, try to resume downloads.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
          Log.e(TAG, "wifiReceiver onReceive");
          startNextDownload();
        }
      }
    };
  
  // Receives broadcasts and acts on them.
  private class DownloadServiceReceiver extends BroadcastReceiver {
    /**
     * NOTIFY_DOWNLOAD_STOPPED is listed so this class hears back its own reportLastCacheRecord
     * broadcast. ACTION_MEDIA_MOUNTED is not in this filter because it needs a separate filter
     * with a file data scheme, which onCreate adds.
     */
    public IntentFilter getIntentFilter() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.google.android.apps.listen.PREFERENCE_CHANGED");
      filter.addAction(ACTION_CLEAR_ALL_DOWNLOADS);
      filter.addAction(ACTION_PAUSE_DOWNLOAD);
      filter.addAction(ACTION_REMOVE_DOWNLOAD);
      filter.addAction(ACTION_START_DOWNLOAD);
      filter.addAction(NOTIFY_DOWNLOAD_STOPPED);
      filter.addAction("com.google.android.apps.listen.NOTIFY_QUEUED");
      filter.addAction("com.google.android.apps.listen.reader.NOTIFY_REFRESHED");
      return filter;
    }

    
    @Override
    public void onReceive(Context context, Intent intent) {
      // The receivers are registered without a Handler, so dispatch runs on the main thread and
      // every change to currentDownload happens on that one thread. An action that matches no
      // branch is ignored.
      String action = intent.getAction();
      if (action.equals(NOTIFY_DOWNLOAD_STOPPED)) {
        // A job's outcome reaches the database here: the job side only broadcasts the record, and
        // this handler writes the row.
        downloadJobFinished(intent);          
      } else if (action.equals("com.google.android.apps.listen.NOTIFY_QUEUED") ||
                 action.equals("com.google.android.apps.listen.reader.NOTIFY_REFRESHED")) {
        episodeChanged(intent);
      } else if (action.equals("com.google.android.apps.listen.PREFERENCE_CHANGED")) {
        preferenceChanged(intent);
      } else if (action.equals(ACTION_CLEAR_ALL_DOWNLOADS)) {
        // Resets every row and deletes every file in the directory, not only the active
        // download's.
        clearDownloads(DOWNLOAD_DIRECTORY);
      } else if (action.equals(ACTION_REMOVE_DOWNLOAD)) {
        String guid = intent.getStringExtra(EXTRA_CACHE_GUID);
        removeDownload(guid);
      } else if (action.equals(ACTION_START_DOWNLOAD)) {
        String guid = intent.getStringExtra(EXTRA_CACHE_GUID);
        String url = intent.getStringExtra(EXTRA_URL);
        startDownload(guid, url);
      } else if (action.equals(ACTION_PAUSE_DOWNLOAD)) {
        String guid = intent.getStringExtra(EXTRA_CACHE_GUID);
        pauseDownload(guid);
      } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
        // When the SD card is mounted see if we have orphaned downloads and fix them.
        checkAndRepair();
      }
    }
  }
  
  /** Constructor for when embedded in a Service */
  protected CacheDownloadService(Service aService) {
    // Only stores the host; the pool, preferences and receivers are set up when onCreate runs.
    hostService = aService;
  }
  
  protected void onCreate() {
    Log.d(TAG, "creating download service");
    
    // Fixed two-thread pool shared by all DownloadJobs for the life of the service; onDestroy
    // shuts it down.
    pool = Executors.newFixedThreadPool(NUM_WORKER_THREADS);
    File downloadDirFile = new File(DOWNLOAD_DIRECTORY);
    // mkdirs also creates missing parents, and it returns false without error when the directory
    // already exists.
    downloadDirFile.mkdirs();
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(hostService);
    autoDownloads = prefs.getBoolean("auto_downloads_preference", true);
    chargingOnlyDownloads = prefs.getBoolean("download_charging_preference", false);
    wifiOnlyDownloads = prefs.getBoolean("download_wifi_preference", true);
    // The preference is stored as a string, so a non-numeric value makes Integer.valueOf throw
    // NumberFormatException here.
    storageCount = Integer.valueOf(prefs.getString("storage_preference", "20"));
        
    // Runs before any job starts, so completed rows and files on disk agree before the first
    // startNextDownload.
    checkAndRepair();
    
    // Remove old v1 data directories if present
    deleteV1();
    
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // Registering a null receiver for the sticky battery action returns the last battery intent,
    // or null if there is none. This gives the charging state at once instead of waiting for the
    // next change.
    Intent batteryIntent = hostService.registerReceiver(null, intentFilter);
    
    if (null != batteryIntent) {
      batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 1);
      batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
      int plugType = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
      batteryCharging = (plugType != 0);
    }
    
    hostService.registerReceiver(batteryReceiver, intentFilter);
    downloadServiceReceiver = new DownloadServiceReceiver();
    // The same receiver instance is registered twice, with this filter and with the media-mounted
    // one below; the single unregisterReceiver in onDestroy removes both registrations.
    hostService.registerReceiver(downloadServiceReceiver, downloadServiceReceiver.getIntentFilter());
    
    IntentFilter sdIntent = new IntentFilter();
    sdIntent.addAction(Intent.ACTION_MEDIA_MOUNTED);
    // Media-mounted broadcasts carry a file: data URI, so the filter matches them only when it
    // names that scheme.
    sdIntent.addDataScheme("file");
    hostService.registerReceiver(downloadServiceReceiver, sdIntent);
    
    IntentFilter wifiIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    hostService.registerReceiver(wifiReceiver, wifiIntentFilter);
    
    Log.d(TAG, "onStart autoDownloads:" + autoDownloads +
          " chargingOnlyDownloads:" + chargingOnlyDownloads +
          " wifiOnlyDownloads:" + wifiOnlyDownloads +
          " storageCount:" + storageCount);    
    }
  
  protected void onDestroy() {
    // shutdownNow interrupts running jobs and returns the queued ones that never started; those
    // are only counted for the log and are not rescheduled.
    List<Runnable> pending = pool.shutdownNow();
    Log.w(TAG, "shutdown " + pending.size() + " downloads");
    hostService.unregisterReceiver(downloadServiceReceiver);
    hostService.unregisterReceiver(batteryReceiver);
    hostService.unregisterReceiver(wifiReceiver);
  }
  
  /**
   * These listener callbacks only build and send a broadcast and read no field except hostService,
   * so they change no state of this object.
   */
  @Override
  public void reportFirstCacheRecord(CacheRecord cacheRecord) {
    Intent intent = new Intent(NOTIFY_DOWNLOAD_STARTED);
    intent.putExtra(EXTRA_CACHE_GUID, cacheRecord.guid);
    intent.putExtra(EXTRA_RECORD, cacheRecord);
    hostService.sendBroadcast(intent);
  }

  @Override
  public void reportLastCacheRecord(CacheRecord cacheRecord) {
    // DownloadServiceReceiver receives this STOPPED broadcast and passes it to
    // downloadJobFinished. That round trip is what stores the final record and starts the next
    // download.
    Intent intent = new Intent(NOTIFY_DOWNLOAD_STOPPED);
    intent.putExtra(EXTRA_CACHE_GUID, cacheRecord.guid);
    intent.putExtra(EXTRA_RECORD, cacheRecord);
    hostService.sendBroadcast(intent);
  }
  
  /**
   * Used when a record needs no new job, such as a finished download or a request for the job
   * already running.
   */
  private void reportCacheRecordStatus(CacheRecord cacheRecord) {
    Intent intent = new Intent(NOTIFY_DOWNLOAD_STATUS);
    intent.putExtra(EXTRA_CACHE_GUID, cacheRecord.guid);
    intent.putExtra(EXTRA_RECORD, cacheRecord);
    hostService.sendBroadcast(intent);
  }
  
  private void removeDownload(String guid) {
    // If the guid is the active job, the job is told to stop with STATUS_REMOVED and reports back
    // later; downloadJobFinished then sees that status and deletes the file. Otherwise the row is
    // reset and the file deleted right away.
    if (currentDownload != null &&
        currentDownload.getCacheRecord().guid.equals(guid)) {
      currentDownload.setState(ItemColumns.STATUS_REMOVED);
      currentDownload = null;
    } else {
      CacheRecord cacheRecord = getDownloadInfo(guid);
      updateCacheRecordAndRemoveFile(cacheRecord);
    }
  }
  
  /**
   * Shared by removeDownload for idle episodes and by downloadJobFinished for jobs that ended as
   * removed. It writes the row, deletes the file and announces NOTIFY_DOWNLOAD_REMOVED with the
   * guid.
   */
  private void updateCacheRecordAndRemoveFile(CacheRecord cacheRecord) {
    // Remove record and delete file
    cacheRecord.statusCode = ItemColumns.STATUS_REMOVED;
    cacheRecord.receivedBytes = 0;
    // The update result is ignored, so a guid with no matching row still has its file deleted and
    // the broadcast sent.
    updateCacheRecord(cacheRecord);
    downloadFile(cacheRecord.guid).delete();
    
    Intent intent = new Intent(NOTIFY_DOWNLOAD_REMOVED);
    intent.putExtra(EXTRA_CACHE_GUID, cacheRecord.guid);
    hostService.sendBroadcast(intent);        
  }
  
  /**
   * Try to update existing row. If no row return false.
   */
  private boolean insertCacheRecord(CacheRecord cacheRecord) {
    // Only updates and never inserts: it writes the row for the fingerprint and returns true only
    // when exactly one row changed and its _id could be read back into cacheRecord.rowid. Zero or
    // several matching rows give false.
    ContentResolver cr = hostService.getContentResolver();
    ContentValues values = CacheRecord.getContentValues(cacheRecord);
    String[] whereArgs = new String[] {cacheRecord.guid};
    int count = cr.update(ItemColumns.CONTENT_URI, values, "fingerprint = ?", whereArgs);
    if (count==1) {
      // success updated existing row but we still need to get its rowid
      Cursor cur = cr.query(ItemColumns.CONTENT_URI,
                            new String[] {"_id"},
                            "fingerprint = ?", whereArgs, null);
      // A second query is needed because ContentResolver.update reports only a count, not the row
      // id.
      if (cur.moveToFirst()) {
        cacheRecord.rowid = cur.getLong(0);
        Log.d("Item rowId: ", String.valueOf(cacheRecord.rowid));
        cur.close();
        return true;
      }
      cur.close();
    } else {
      Log.e(TAG, "Failed updating single row in insertCacheRecord");
    }
    return false;
  }
  
  /**
   * Update the cache record or return false.
   */
  private boolean updateCacheRecord(CacheRecord cacheRecord) {
    // Writes every CacheRecord column, matched by fingerprint; true means exactly one row matched.
    // downloadJobFinished and pauseDownload ignore the result.
    ContentResolver cr = hostService.getContentResolver();
    ContentValues values = CacheRecord.getContentValues(cacheRecord);
    String[] whereArgs = new String[] {cacheRecord.guid};
    int count = cr.update(ItemColumns.CONTENT_URI, values, "fingerprint = ?", whereArgs);
    return (count==1);
  }
  
  /**
   * Returns 0 when downloads are not blocked, or when the given row is already STATUS_COMPLETE
   * because that episode plays from disk anyway. Otherwise it returns the string for the first
   * failing check, in the same order as downloadsBlocked. A block caused only by autoDownloads
   * being off matches none of the branches and gives blocked_unknown.
   */
  protected int getBlockingStringId(int currentWatchingRowId) {
    int ret = 0;

    if (downloadsBlocked()) {
      boolean isPlayback = false;
      // The row id is appended to the content URI. A missing row leaves isPlayback false, and the
      // search for a reason continues.
      Uri currentItemUri = ContentUris.withAppendedId(ItemColumns.CONTENT_URI, currentWatchingRowId);
      Cursor c = hostService.getContentResolver().query(currentItemUri,
                                                    ItemColumns.ITEM_PROJECTION,
                                                    null,
                                                    null,
                                                    null);
      if (c != null && c.moveToFirst()) {
        isPlayback = (c.getInt(ItemColumns.ITEM_STATUSCODE_INDEX) == ItemColumns.STATUS_COMPLETE);          
      }
      if (c != null) {
        c.close();
      }
      
      if (isPlayback) {
        ret = 0;
      } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        ret = R.string.blocked_media;
      } else if (!HttpRequest.isConnected(hostService)) {
        ret = R.string.blocked_network;
      } else if ((chargingOnlyDownloads && !batteryCharging)) {
        ret = R.string.blocked_charging;
      } else if (wifiOnlyDownloads && !HttpRequest.isWiFiConnected(hostService)) {
        ret = R.string.blocked_wifi;
      } else {
        Log.e(TAG, "getBlockingStringId: unknown blocking reason");
        ret = R.string.blocked_unknown;
      }
    }
    return ret;
  }
  
  /**
   * Prefers the active job's record because it holds live progress that the database only receives
   * when the job ends. When no row exists it returns a new CacheRecord(guid); startDownload treats
   * STATUS_UNKNOWN as meaning no record.
   */
  protected CacheRecord getDownloadInfo(String guid) {
    if (currentDownload != null) {
      CacheRecord cacheRecord = currentDownload.getCacheRecord();
      if (guid.equals(cacheRecord.guid))
        return cacheRecord;
    } 

    CacheRecord cacheRecord = null;
    ContentResolver cr = hostService.getContentResolver();
    String[] whereArgs = new String[] {guid};
    Cursor cur = cr.query(ItemColumns.CONTENT_URI,
                          ItemColumns.ITEM_PROJECTION,
                          "fingerprint = ?",
                          whereArgs,
                          null);
    
    try {
      if (cur.moveToFirst()) {
        cacheRecord = cacheRecordFromCursor(cur); 
      } else {
        cacheRecord = new CacheRecord(guid);
      }
    } finally {
      cur.close();
    }
    return cacheRecord;
  }

  /**
   * Pausing the active job sets its state to STATUS_PAUSED and drops the reference at once,
   * without waiting for it to report back. An idle row becomes paused only if its status is not
   * already STATUS_UNKNOWN, so a pause never creates download state for an untouched episode.
   * lastCode is only logged.
   */
  private void pauseDownload(String guid) {
    int lastCode = -1;
    if (currentDownload != null &&
        currentDownload.getCacheRecord().guid.equals(guid)) {
      lastCode = currentDownload.getCacheRecord().statusCode;
      currentDownload.setState(ItemColumns.STATUS_PAUSED);
      currentDownload = null;
    } else {
      CacheRecord cacheRecord = getDownloadInfo(guid);
      lastCode = cacheRecord.statusCode;
      if (cacheRecord.statusCode != ItemColumns.STATUS_UNKNOWN) {
        cacheRecord.statusCode = ItemColumns.STATUS_PAUSED;
        updateCacheRecord(cacheRecord);
      }
    }
    Log.d(TAG, "pauseDownload " + guid + " last statusCode:" + lastCode);
  }
  
  /**
   * For an episode with no download state, this creates an empty file and fills the row with the
   * URL, file path and byte cap before the job starts; if that row update fails, the request is
   * dropped. Existing records, including paused or finished ones, go straight to startDownloadJob.
   */
  private void startDownload(String guid, String audioUrl) {
    Log.d(TAG, "startDownload " + guid + " " + audioUrl);
    CacheRecord cacheRecord = getDownloadInfo(guid);
    if (cacheRecord.statusCode==ItemColumns.STATUS_UNKNOWN) {
      Log.d(TAG, "no cache record for:" + guid);
      // audioUrl is used only here; an existing record keeps the URL read from its row.
      cacheRecord = new CacheRecord(guid, audioUrl,
                                    downloadFileName(guid),
                                    MAX_CONTENT_BYTES);
      createDownloadFile(guid);
      if (!insertCacheRecord(cacheRecord)) {
        Log.e(TAG, "Unable to insert cache record:" + cacheRecord.toString());
        return;
      }
    }
    startDownloadJob(cacheRecord);
  }
  
  /**
   * True when any condition stops downloading: auto downloads off, external storage not mounted,
   * no network, charging required while unplugged, or Wi-Fi required while off Wi-Fi. Connectivity
   * is queried again on each call, while the charging and preference parts come from fields.
   */
  private boolean downloadsBlocked() {
    return !autoDownloads ||
           !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
           !HttpRequest.isConnected(hostService) ||
           (chargingOnlyDownloads && !batteryCharging) ||
           (wifiOnlyDownloads && !HttpRequest.isWiFiConnected(hostService));
  }
  
  /**
   * Queuing or refreshing only prompts a search for the next download; the intent's extras are not
   * read.
   */
  private void episodeChanged(Intent intent) {
    // An episode was queued up or the list was refreshed
    Log.d(TAG, "episodeChanged downloadBlocked:" + downloadsBlocked());
    startNextDownload();
  }
  
  /**
   * Returns the oldest row with the given status, ordered by requestTime ascending, or null when
   * none exists. startNextDownload calls it with STATUS_WAITING, so explicit requests run in the
   * order they were made.
   */
  private CacheRecord getFirstCacheRecord(int statusCode) {
    CacheRecord cacheRecord = null;
    ContentResolver cr = hostService.getContentResolver();
    String[] whereArgs = new String[] {String.valueOf(statusCode)};
    Cursor cur = cr.query(ItemColumns.CONTENT_URI,
                          ItemColumns.ITEM_PROJECTION,
                          "statusCode = ?",
                          whereArgs,
                          "requestTime ASC");
    try {
      if (cur.moveToFirst()) {
        cacheRecord = cacheRecordFromCursor(cur); 
      }
      return cacheRecord;
    } finally {
      cur.close();
    }
  }

  /**
   * A job that ended as removed always has its row reset and its file deleted. Any other ending
   * writes the row and then continues only if no job is tracked or this guid is the tracked one. A
   * job that was replaced earlier stops here, so it cannot clear or replace the job that followed
   * it.
   */
  private void downloadJobFinished(Intent intent) {
    CacheRecord cacheRecord = (CacheRecord)intent.getParcelableExtra(EXTRA_RECORD);
    
    if (cacheRecord.statusCode==ItemColumns.STATUS_REMOVED) {
      // Remove record and delete file
      updateCacheRecordAndRemoveFile(cacheRecord);
    } else {
      updateCacheRecord(cacheRecord);
      // If this is a proxy job for the current one, clear it
      if (currentDownload==null ||
          cacheRecord.guid.equals(currentDownload.getCacheRecord().guid)) {
        currentDownload = null;
      } else {
        // Don't start next download, this was an old proxy job
        Log.d(TAG, "downloadJobFinished " + cacheRecord.statusCode);
        return;
      }
    }
    
    // Removed records also reach this point. Their status is STATUS_REMOVED, so no duration is
    // read, but the trim and the next start still run.
    if (cacheRecord.statusCode == ItemColumns.STATUS_COMPLETE) {
      updateDuration(cacheRecord);
    }
    Log.d(TAG, "downloadJobFinished " + cacheRecord.url + " " 
          + cacheRecord.filePath + " " + cacheRecord.statusCode);
    trimCacheIfNeeded();
    startNextDownload();
  }
  
  /**
   * Prepares a MediaPlayer on the downloaded file synchronously to read its length, then stores
   * whole seconds in the duration column; for example, 185400 ms gives 185. getDuration returns -1
   * when the length is unknown, and -1 / 1000 is 0 in integer division, so nothing is written. The
   * player is reset and released in finally even when prepare throws.
   */
  private void updateDuration(CacheRecord cacheRecord) {
    MediaPlayer mp =  new MediaPlayer();
    long before = SystemClock.uptimeMillis();
    int durationSec = 0;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(downloadFile(cacheRecord.guid));
      mp.setDataSource(fis.getFD());
      mp.prepare();
      durationSec = mp.getDuration() / 1000;
      if (durationSec > 0) {
        ContentValues cv = new ContentValues();
        cv.put("duration", durationSec);
        hostService.getContentResolver().update(ItemColumns.CONTENT_URI,
                                            cv,
                                            "fingerprint=?",
                                            new String[] {cacheRecord.guid});
      }
    } catch (IOException ioe) {
      Log.e(TAG, "updateDuration error " + ioe);
    } finally {
	    mp.reset();
	    mp.release();
	    try {
	      if (fis != null) {
	        fis.close();
	      }
	    } catch (IOException e) {
	      Log.w(TAG, "updateDuration close " + e);
	    }
    }
    // prepare blocked the calling thread for this long; the figure is only logged.
    long msecs = SystemClock.uptimeMillis() - before;
    Log.d(TAG, "updateDuration guid: " + cacheRecord.url + " duration:" + durationSec + " in msecs:" + msecs);
  }

  /**
   * Does nothing while downloads are blocked or a job is tracked. Otherwise WAITING requests go
   * first, and only when none are left does it auto-pick an unlistened episode from the listen
   * list.
   */
  private void startNextDownload() {
    Log.d(TAG, "startNextDownload isBlocked:" + downloadsBlocked());
    if (!downloadsBlocked()) {
      // If null, then allow ourselves to set it, if non-null then return
      // We know the guid doesn't match because we have a foreground download
      if (currentDownload != null) {
        Log.w(TAG, "startNextDownload active download, ignoring.");
      } else {
        // Are there still some queued?
        CacheRecord cacheRecord = getFirstCacheRecord(ItemColumns.STATUS_WAITING);
        if (cacheRecord != null) {
          // Yes, first queued up should be next.
          startDownloadJob(cacheRecord);
        } else {
          // No queued, do auto-download of not downloaded if space and not disabled
          Integer downloadCount = new Integer(0);  // number of downloads
          if (!startNextDownloadFromCursor(downloadCount)) {
            // Stopped because were out of episodes to download
            Log.d(TAG, "startNextDownload: done, downloaded:" + downloadCount);
          }
        }
      } 
    }
  }
  
  // Walk cursor to find max number of items to download
  // Return false if ran out of things to download.
  private boolean startNextDownloadFromCursor(Integer downloadCount) {
    // Walks the listen list in cursor order. Rows with STATUS_ERROR or STATUS_REMOVED are skipped,
    // completed rows add one to downloadCount, and the first other row never listened to is
    // started, returning true. The walk also ends once downloadCount reaches storageCount: with
    // storageCount 2 and the list complete, complete, new, the count reaches 2 on the second row,
    // so the third is never started and the result is false.
    Log.d(TAG, "startNextDownloadFromCursor downloadCount:" + downloadCount);
    Cursor cursor = ItemUtil.getMyListenItemsCursor(hostService, null, null);
    try {
      if (cursor.moveToFirst()) {
        do {
          String guid = cursor.getString(ItemColumns.ITEM_FINGERPRINT_INDEX);
          CacheRecord cacheRecord = getDownloadInfo(guid);
          switch(cacheRecord.statusCode) {
            case ItemColumns.STATUS_ERROR:
            case ItemColumns.STATUS_REMOVED: {
              // continue to next file;
            } break;
            // Downloaded counts against space and keeps downloading
            case ItemColumns.STATUS_COMPLETE: {
              // downloadCount is a boxed Integer parameter, so this rebinds the local to a new
              // Integer; the loop limit sees the new value.
              downloadCount += 1;
            } break;
            // Every other status lands here, including WAITING and PAUSED, so a paused episode
            // that has not been listened to is restarted. A listened row falls out of the switch
            // to the next row.
            default:
            // This item is not blocked or downloaded
            int listened = cursor.getInt(ItemColumns.ITEM_LISTENED_INDEX);
            if (listened == 0) {
              // Found a new thing to download, go
              startDownload(guid, cursor.getString(ItemColumns.ITEM_AUDIOLINK_INDEX));
              return true;
            }
            // else episode listened before, fall thru to next item
          }
        } while (cursor.moveToNext() && (downloadCount < storageCount));
      }        
    } finally {
      cursor.close();
    }
    return false;
  }
    
  /**
   * A completed record needs no job, so only its status is broadcast, and a request for the
   * tracked guid also just reports. A different guid displaces the tracked job: it is set back to
   * STATUS_WAITING, so getFirstCacheRecord can find it again after downloadJobFinished writes its
   * final record. The new record is then marked WAITING and submitted to the pool.
   */
  private void startDownloadJob(CacheRecord cacheRecord) {
    // If this is a complete record, notify its present and let listen service know to updated
    if (cacheRecord.statusCode==ItemColumns.STATUS_COMPLETE) {
      reportCacheRecordStatus(cacheRecord);
    } else {
      if (currentDownload != null) {
        // If this is the same job as the current one, just report its status
        if (cacheRecord.guid.equals(currentDownload.getCacheRecord().guid)) {
          reportCacheRecordStatus(currentDownload.getCacheRecord());
          return;
        }

        // These are not the same so stop current job and start new job
        currentDownload.setState(ItemColumns.STATUS_WAITING);
        currentDownload = null;
      }
      
      Log.d(TAG, "startDownloadJob statusCode:" + cacheRecord.statusCode);
      cacheRecord.statusCode = ItemColumns.STATUS_WAITING;
      currentDownload = new DownloadJob(cacheRecord, this, hostService, false);
      pool.execute(currentDownload);
    }
  }
  
  /**
   * Runs only while storage is mounted. Each STATUS_COMPLETE row whose file name is missing from
   * DOWNLOAD_DIRECTORY is reset to STATUS_UNKNOWN with zeroed counters, and each matched name is
   * taken out of the set. The names left over are files with no completed row, partial downloads
   * included, and they are deleted.
   */
  private void checkAndRepair() {
    // Can only do reliable caching on SDCARD

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      long before = SystemClock.uptimeMillis();

      // Build set of all files in the directory
      String repositoryPath = DOWNLOAD_DIRECTORY;

      
      // Build set of all records saying its downloaded
      //   Compute the file name and then if in the set, discard both
      //   Otherwise place on list for fixing
      
      HashSet<String> guids = createFileSet(repositoryPath);
      
      int orphanedFilesFixed = 0;
      int orphanedRecordsFixed = 0;
      String statusCodeClause = "statusCode = ?";
      // Row ids are collected first and updated after the cursor closes, rather than writing rows
      // during the query.
      List<Long> orphans = new ArrayList<Long>();
      String[] projection = new String[] {
          "_id",
          "fingerprint",
      };
      String[] statusCodeArg = new String[] {String.valueOf(ItemColumns.STATUS_COMPLETE)};
      ContentResolver cr = hostService.getContentResolver();
      Cursor cur = cr.query(ItemColumns.CONTENT_URI, projection, statusCodeClause, statusCodeArg, null);
      
      if (cur.moveToFirst()) {
        do {
          String filename = downloadFile(cur.getString(1)).getName();
          
          // Is this guid in the set?
          if (!guids.contains(filename)) {
            orphans.add(new Long(cur.getString(0)));
          } else {
            guids.remove(filename);
          }
        } while (cur.moveToNext());
      }
      cur.close();
      ContentValues cv = new ContentValues();
      // These six column values are the same reset used in trimCache and clearDownloads; they
      // leave the episode as if it had never been downloaded.
      cv.put("statusCode", ItemColumns.STATUS_UNKNOWN); 
      cv.put("errorMessage", (String) null);
      cv.put("expectedBytes", 0);
      cv.put("receivedBytes", 0);
      cv.put("etag", (String) null);
      cv.put("requestTime", 0);
      for (long idValue : orphans) {
        cr.update(ItemColumns.CONTENT_URI,
            cv, "_id = ?", new String[] { Long.toString(idValue) });
        orphanedRecordsFixed += 1;
      }
      
      // Now everything left in the guid set must be orphaned files that can be deleted.
      Iterator<String> iter = guids.iterator();
      while (iter.hasNext()) {
        String name = iter.next();
        File f = new File(repositoryPath, name);
        f.delete();
        orphanedFilesFixed += 1;
      }

      long after = SystemClock.uptimeMillis();
      Log.d(TAG, "cacheCheck orphan records:" + orphanedRecordsFixed +
            " files:" + orphanedFilesFixed + " msecs:" + (after-before));
    }
  }
  

  /**
   * Holds names only, not paths, to match downloadFile(guid).getName(). A missing or unreadable
   * directory gives an empty set, because listFiles then returns null.
   */
  private static HashSet<String> createFileSet(String path) {
    HashSet<String> set = new HashSet<String>();
    
    File dir = new File(path);
    // Build names of all files in this directory
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        set.add(file.getName());
      }
    }
    return set;
  }
  /**
   * Trim background download cache if more episodes are stored than allowed.
   */
  private void trimCacheIfNeeded() {
    // Count all the cached episodes
    ContentResolver cr = hostService.getContentResolver();
    // Counts completed rows and trims the excess; for example, 23 completed rows with storageCount
    // 20 calls trimCache(3). A count at or under the limit changes nothing.
    Cursor cursor = cr.query(ItemColumns.CONTENT_URI,
                new String[] {"fingerprint"},
                "statusCode = ?",
                new String[]{String.valueOf(ItemColumns.STATUS_COMPLETE)},
                null);

    int count = cursor.getCount();
    cursor.close();
    
    if (count > storageCount) {
      trimCache(count - storageCount);
    }
    Log.d(TAG, "trimCache end count: " + count);
  }
  /**
   * Starts with every completed fingerprint as a deletion candidate, then walks the listen list in
   * order and takes each listed one off until only count candidates remain. The survivors are
   * deleted: completed episodes absent from the list, plus any listed too late for the walk to
   * reach. For example, with 23 completed, 2 of them unlisted and count 3, the walk removes the
   * first 20 listed ones, leaving the 2 unlisted and the last listed.
   */
  private void trimCache(int count) {
    ContentResolver cr = hostService.getContentResolver();
    Cursor cursor = cr.query(ItemColumns.CONTENT_URI,
        new String[] {"fingerprint"},
        "statusCode = ?",
        new String[]{String.valueOf(ItemColumns.STATUS_COMPLETE)},
        null);

    ArrayList<String> downloaded_files = new ArrayList<String>(cursor.getCount());
    while (cursor.moveToNext()) {
    	downloaded_files.add(cursor.getString(0));
    }
    cursor.close();
    
    // Listen-list order decides what is kept: earlier entries leave the deletion list first.
    cursor = ItemUtil.getMyListenItemsCursor(hostService, new String[]{"fingerprint"}, null);
    while (cursor.moveToNext()) {
    	if(downloaded_files.size() <= count)
    		break;
    	String fp = cursor.getString(0);
    	downloaded_files.remove(fp);
    }
    cursor.close();
    
    Log.d(TAG, "trimCache deleting " + downloaded_files.size());
    // A missing file only logs a warning; the row is reset either way, so it no longer claims a
    // download.
    for(String guid : downloaded_files) {
    	File file = downloadFile(guid);
    	if (file.exists()) 
    	{
          file.delete();
          Log.d(TAG, "trimCache deleted:" + file.getName());
    	}
    	else {
    		Log.w(TAG, "trimCache missing:" + file.getName());
    	}
        ContentValues cv = new ContentValues();
        cv.put("statusCode", ItemColumns.STATUS_UNKNOWN); 
        cv.put("errorMessage", (String) null);
        cv.put("expectedBytes", 0);
        cv.put("receivedBytes", 0);
        cv.put("etag", (String) null);
        cv.put("requestTime", 0);
        cr.update(ItemColumns.CONTENT_URI,
                    cv, "fingerprint = ?",
                    new String[]{guid});
    }
  }
  
  /**
   * storage_preference arrives as an int extra with default 20 and only triggers a trim. The other
   * keys update their flag and then reconcile with the active job: becoming blocked sends it back
   * to STATUS_WAITING, and becoming unblocked starts the next download. An unrecognised key still
   * runs that reconciliation.
   */
  private void preferenceChanged(Intent intent) {
    String key = intent.getStringExtra("key");
    if ("storage_preference".equals(key)) {
      storageCount = intent.getIntExtra("value", 20);
      trimCacheIfNeeded();
    } else {
      if ("auto_downloads_preference".equals(key)) {
        autoDownloads = intent.getBooleanExtra("value", true);
        Log.d(TAG, "preferenceChanged autoDownloads:" + autoDownloads);
      } else if ("download_charging_preference".equals(key)) {
        chargingOnlyDownloads = intent.getBooleanExtra("value", false);
        Log.d(TAG, "preferenceChanged chargingOnlyDownloads:" + chargingOnlyDownloads);
      } else if ("download_wifi_preference".equals(key)) {
        wifiOnlyDownloads = intent.getBooleanExtra("value", true);
        Log.d(TAG, "preferenceChanged wifiOnlyDownloads:" + wifiOnlyDownloads);
      }
      
      if (downloadsBlocked() && currentDownload != null) {
        // Downloads were blocked by a setting change, stop the current download
        currentDownload.setState(ItemColumns.STATUS_WAITING);
        currentDownload = null;
      } else if (!downloadsBlocked() && currentDownload == null) {
        // Downloads were enabled by a setting change, start a new job
        startNextDownload();
      }
    }
  }
  
  /**
   * With a null selection the update resets every row, not only downloaded ones. The REMOVED
   * broadcast that follows carries no guid.
   */
  private void clearDownloads(String cacheDir) {
    // Update the database to clear all status
    ContentValues cv = new ContentValues();
    cv.put("statusCode", ItemColumns.STATUS_UNKNOWN);
    cv.put("errorMessage", (String) null);
    cv.put("expectedBytes", 0);
    cv.put("receivedBytes", 0);
    cv.put("etag", (String) null);
    cv.put("requestTime", 0);
    ContentResolver cr = hostService.getContentResolver();
    cr.update(ItemColumns.CONTENT_URI, cv, null, null);
    
    // Delete all the files in the store
    deleteDownloads(cacheDir);
    Intent intent = new Intent(NOTIFY_DOWNLOAD_REMOVED);
    hostService.sendBroadcast(intent);
  }
  
  /**
   * Deletes only entries directly inside cacheDir; File.delete fails on a non-empty subdirectory,
   * which is logged and left in place.
   */
  private static void deleteDownloads(String cacheDir) {
    Log.d(TAG, "deleteDownloads " + cacheDir);

    File rootDirFile = new File(cacheDir);
    if (rootDirFile.exists()) {
      // List all the files and delete them
      File[] files = rootDirFile.listFiles();
      for (File file : files) {
        if (!file.delete()) 
          Log.w(TAG, "failed to remove " + file.getAbsolutePath());
      }
    }
  }
  
  /**
   * Creates an empty file if none exists. createNewFile returns false without error when the file
   * already exists, and an IOException is only logged.
   */
  private File createDownloadFile(String guid) {
    File file = downloadFile(guid); 
    try {
      file.createNewFile();
    } catch (IOException e) {
      Log.w(TAG, "unable to create file " + file);
    }
    return file;
  }
  
  private String downloadFileName(String guid) {
    return downloadFile(guid).getPath();
  }
  
  /**
   * The name is the hex form of the guid's String.hashCode, so a guid always maps to the same
   * file; a hashCode of -1 gives ffffffff, and 255 gives ff. It is static, so other classes can
   * find a download without an instance.
   */
  public static File downloadFile(String guid) {
    return new File(DOWNLOAD_DIRECTORY, Integer.toHexString(guid.hashCode()));
  }
  
  /**
   * Removes the old layout from the innermost level outward, since File.delete removes a directory
   * only once it is empty; each step does nothing when its path is absent.
   */
  private void deleteV1() {
    Log.d(TAG, "Deleting version 1 repository");
    deleteDownloads(DATA_DIR_V1 + "/" + CACHE_NAME_CONTENT_V1);
    File cacheFile1 = new File(DATA_DIR_V1 + "/" + CACHE_NAME_CONTENT_V1);
    if (cacheFile1.exists()) {
      cacheFile1.delete();
    }
    File dirFile1 = new File(DATA_DIR_V1);
    if (dirFile1.exists()) {
      dirFile1.delete();
    }
  }
  
  /**
   * Relies on the cursor using ItemColumns.ITEM_PROJECTION, whose index constants it reads. The
   * file path and byte cap are computed from the guid and the constant; they are not read from the
   * row.
   */
  private CacheRecord cacheRecordFromCursor(Cursor cur) {
    String guid = cur.getString(ItemColumns.ITEM_FINGERPRINT_INDEX);
    CacheRecord cacheRecord = new CacheRecord(guid,
                                              cur.getString(ItemColumns.ITEM_AUDIOLINK_INDEX),
                                              downloadFileName(guid),
                                              MAX_CONTENT_BYTES);
    cacheRecord.rowid = cur.getInt(ItemColumns.ITEM_ID_INDEX);
    cacheRecord.statusCode = cur.getInt(ItemColumns.ITEM_STATUSCODE_INDEX);
    cacheRecord.errorMessage = cur.getString(ItemColumns.ITEM_ERRORMESSAGE_INDEX);
    cacheRecord.expectedBytes = cur.getLong(ItemColumns.ITEM_EXPECTEDBYTES_INDEX);
    cacheRecord.receivedBytes = cur.getLong(ItemColumns.ITEM_RECEIVEDBYTES_INDEX);
    cacheRecord.etag = cur.getString(ItemColumns.ITEM_ETAG_INDEX);
    cacheRecord.timestamp = cur.getLong(ItemColumns.ITEM_REQUESTTIME_INDEX);
    
    return cacheRecord;
  }
  
  /**
   * Only sends the broadcast. It has an effect only after onCreate has registered the receiver and
   * before onDestroy removes it.
   */
  public static void sendStartDownload(Context context, Episode episode) {
    Intent intent = new Intent(CacheDownloadService.ACTION_START_DOWNLOAD);
    intent.putExtra(CacheDownloadService.EXTRA_CACHE_GUID, episode.fingerprint());
    intent.putExtra(CacheDownloadService.EXTRA_URL, episode.audioUrl());
    context.sendBroadcast(intent);
  }

  /** 
   * Broadcasts {@link #ACTION_REMOVE_DOWNLOAD} with one extra: {@link #EXTRA_CACHE_GUID}
   */
  public static void sendRemoveDownload(Context context, Episode episode) {
    Intent intent = new Intent(CacheDownloadService.ACTION_REMOVE_DOWNLOAD);
    intent.putExtra(CacheDownloadService.EXTRA_CACHE_GUID, episode.fingerprint());
    context.sendBroadcast(intent);
  }

  /**
   * Returns the episode after currentRowId in the listen list, wrapping to the first row. With ids
   * 4, 7, 9, current 7 gives 9, current 9 wraps to 4, and a list holding only 9 gives null. While
   * downloads are blocked, only rows whose statusCode is 6 are considered.
   */
  public Episode getNextQueuedEpisode(Context ctxt, long currentRowId) {
    String selection =
        downloadsBlocked() ? "statusCode=6" : null;
    Cursor c = ItemUtil.getMyListenItemsCursor(ctxt, null, selection);
    try {
      boolean startLooking = false;
      long prevItemId = -1;
      while (c.moveToNext()) {
        // prevItemId starts at -1, so a currentRowId of -1 returns the first row. A currentRowId
        // not in the list is never matched in this loop and falls through to the wrap.
        if (!startLooking && (prevItemId == currentRowId)) {
          // Found the current Episode in the cursor, the one after it is next.
          startLooking = true;
        }
        
        if (startLooking) {
          return ItemUtil.parseEpisodeFromCursor(c);
        }
        
        prevItemId = c.getLong(ItemColumns.ITEM_ID_INDEX);
      }
      
      // Try to smartly wrap
      c.moveToPosition(-1);
      if (c.moveToNext() && (c.getLong(ItemColumns.ITEM_ID_INDEX) != currentRowId)) {
        return ItemUtil.parseEpisodeFromCursor(c);
      }
    } finally {
      c.close();
    }
    Log.d(TAG, "getNextQueuedEpisode none");
    return null;
  }
  
}
