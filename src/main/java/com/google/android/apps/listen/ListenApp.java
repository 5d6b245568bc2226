/*
 * Application subclass that gives the rest of the app one process-wide route to the Listen
 * playback service and to shared app data. onCreate stores the instance in a static field, and
 * static helpers such as getCacheRecord and playEpisode reach the app through it, so they must not
 * run before onCreate. Each query goes through getService, which builds the connection helper on
 * first use and returns null while the service is not connected. In that case the query asks for a
 * connection and falls back to a fixed default (null, true or false). Play and download requests
 * go out as broadcasts, and a warning dialog comes first when the service reports a blocking
 * string id.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

/**
 * The Application for the Listen content.
 */
public class ListenApp extends Application {
    public static final String TAG = "Listen";
    /**
     * Created on first use by getThumbnailDb; onTerminate closes it only if it was ever created.
     */
    private ImageDatabaseHelper thumbnailDb = null;
    /**
     * Set in onCreate and null until then, so getApplication() returns null to any caller that
     * runs earlier.
     */
    private static ListenApp application;
    /**
     * Built on the first getService call and reused afterwards; it holds the connection state that
     * every service query reads.
     */
    private ServiceConnectionHelper serviceHelper;
    /**
     * Caches for the version getters: null and 0 mean the value has not been looked up yet.
     */
    private String versionName = null;
    private int versionCode = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (thumbnailDb != null) {
            thumbnailDb.close();
        }
    }

    /**
     * The first call creates the helper; later calls return that same instance.
     */
    public ImageDatabaseHelper getThumbnailDb() {
        if (thumbnailDb == null) {
            thumbnailDb = new ImageDatabaseHelper();
        }
        return thumbnailDb;
    }

    protected static ListenApp getApplication() {
        return application;
    }

    /**
     * Ensures that serviceHelper is initialized and requests the
     * service.  If the service is already connected, returns it,
     * otherwise requests a connection and returns null.
     */
    private IListenService getService() {
        if (serviceHelper == null) {
            serviceHelper = new ServiceConnectionHelper(this);
        }
        IListenService service = serviceHelper.getService();
        // A null service means the app is not connected yet. A connection is requested, but this
        // call still returns null, so only a later call can receive the service.
        if (service == null) {
            Log.w(TAG, "ListenService requestConnection.");
            serviceHelper.requestConnection();
        }
        return service;
    }

    /**
     * Returns the download information for the episode with the given guid.
     */
    protected static CacheRecord getCacheRecord(String guid) {
        // Returns null in two cases: the service is not connected, or the remote call throws.
        IListenService service = getApplication().getService();
        CacheRecord ret = null;
        if (service != null) {
            try {
                ret = service.getDownloadInfo(guid);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException for " + guid, e);
            }
        }
        return ret;
    }

    public Episode getCurrentEpisode() {
        IListenService service = getService();
        if (service != null) {
            try {
                return service.getCurrentEpisode();
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception in getCurrentEpisode", e);
            }
        } else {
            Log.e(TAG, "not connected in getCurrentEpisode");
        }
        return null;
    }

    /**
     * Stopped means the service has no current episode. If the service is unreachable or the call
     * fails, this reports true.
     */
    public boolean isStopped() {
        IListenService service = getService();
        if (service != null) {
            try {
                return service.getCurrentEpisode() == null;
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception in isStopped", e);
            }
        } else {
            Log.e(TAG, "not connected in isStopped");
        }
        return true;
    }

    public boolean isPlaying() {
        IListenService service = getService();
        if (service != null) {
            try {
                return service.isPlaying();
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception in isPlaying", e);
            }
        } else {
            Log.e(TAG, "not connected in isPlaying");
        }
        // Same fallback pattern as the other queries: no connection or a RemoteException both
        // yield false.
        return false;
    }

    public boolean isPaused() {
        IListenService service = getService();
        if (service != null) {
            try {
                return service.isPaused();
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception in isPaused", e);
            }
        } else {
            Log.e(TAG, "not connected in isPaused");
        }
        return false;
    }

    /**
     * Finds this app's process by matching process names against ListenApp's Java package name,
     * then reports whether its importance is foreground. If no process matches, it returns false.
     */
    static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(ListenApp.class.getPackage().getName())) {
                return appProcess.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public boolean isBuffering() {
        IListenService service = getService();
        if (service != null) {
            try {
                return service.isBuffering();
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception in isBuffering", e);
            }
        } else {
            Log.e(TAG, "not connected in isBuffering");
        }
        return false;
    }

    /**
     * Zero means no warning. Zero is also returned when the service is disconnected or the call
     * fails, so playback or download then goes ahead without a dialog.
     */
    private int getBlockingStringId(int episodeId) {
        IListenService service = getService();
        if (service != null) {
            try {
                return service.getBlockingStringId(episodeId);
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception in isStreamingPlaybackBlocked", e);
            }
        } else {
            Log.e(TAG, "not connected in isStreamingPlaybackBlocked");
        }
        return 0;
    }

    /**
     * Builds the PLAY broadcast with the episode as an extra. It is sent right away, or from a
     * dialog button if the service reports a warning.
     */
    protected static void playEpisode(final Activity activity, Episode episode) {
        final Intent intent = new Intent("com.google.android.apps.listen.PLAY");
        intent.putExtra("EXTRA_EPISODE", episode);

        if (episode.id() == Episode.INVALID_ID) {
            // If the episode hasn't been saved into the database, do so now.
            episode.setId(ItemUtil.insertEpisode(getApplication(), episode));
        }

        // Check for blocked playback warnings.
        int warningId = getApplication().getBlockingStringId((int) episode.id());
        // A nonzero warningId is a string resource id, and it is used directly as the dialog
        // message.
        if (warningId != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(activity.getString(
                    R.string.blocked_playback_title))
                    .setMessage(warningId)
                    .setNegativeButton(activity.getString(android.R.string.cancel), null);

            // For blocked_media and blocked_network the dialog offers only Cancel, so the
            // broadcast is never sent from it.
            if (warningId != R.string.blocked_media && warningId != R.string.blocked_network) {
                // If there's one that's not permanently blocked, give the user the option
                // to try anyhow to let them override things.
                builder.setPositiveButton(activity.getString(R.string.blocked_playback_positive),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the intent built before the dialog; it is captured as final so
                        // this listener can use it.
                        getApplication().sendBroadcast(intent);
                    }
                });
            }
            builder.show();
        } else {
            // With no warning, the broadcast goes out at once.
            getApplication().sendBroadcast(intent);
        }
    }

    /**
     * Builds START_DOWNLOAD from the episode fingerprint (as the guid) and its audio URL, then
     * applies the same blocking-dialog flow as playEpisode.
     */
    protected static void startDownloadEpisode(final Activity activity, Episode episode) {
        final Intent intent = new Intent("com.google.android.apps.listen.START_DOWNLOAD");
        intent.putExtra("com.google.android.apps.listen.CacheRecord.guid", episode.fingerprint());
        intent.putExtra("url", episode.audioUrl());
        // As in playEpisode, an episode not yet in the database is saved first.
        if (episode.id() == Episode.INVALID_ID) {
            episode.setId(ItemUtil.insertEpisode(getApplication(), episode));
        }

        // Check for blocked download warnings.
        int warningId = getApplication().getBlockingStringId((int) episode.id());
        // Uses the same blocking check as playback, keyed by the episode id.
        if (warningId != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(activity.getString(
                    R.string.blocked_download_title))
                    .setMessage(warningId)
                    .setNegativeButton(activity.getString(android.R.string.cancel), null);

           // As with playback, blocked_media and blocked_network leave only Cancel, so that
           // download cannot be started from this dialog.
           if (warningId != R.string.blocked_media && warningId != R.string.blocked_network) {
                // If there's one that's not permanently blocked, give the user the option
                // to try anyhow to let them override things.
                builder.setPositiveButton(activity.getString(R.string.blocked_download_positive),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getApplication().sendBroadcast(intent);
                    }
                });
            }
            builder.show();
        } else {
            getApplication().sendBroadcast(intent);
        }
    }

    /**
     * Needs no database id or blocking check. It is keyed only by the fingerprint, under the same
     * guid extra name that startDownloadEpisode uses.
     */
    protected static void removeDownloadEpisode(Episode episode) {
        Intent intent = new Intent("com.google.android.apps.listen.REMOVE_DOWNLOAD");
        intent.putExtra("com.google.android.apps.listen.CacheRecord.guid", episode.fingerprint());
        getApplication().sendBroadcast(intent);
    }

    protected String getVersionName() {
        // Looked up once and cached. If the package cannot be found, "??" is cached, and later
        // calls return it without retrying.
        if (versionName == null) {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "??";
            }
        }
        return versionName;
    }

    protected int getVersionCode() {
        // Zero marks the value as not yet loaded. A failed lookup caches 1 instead.
        if (versionCode == 0) {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                versionCode = 1;
            }
        }
        return versionCode;
    }
}
