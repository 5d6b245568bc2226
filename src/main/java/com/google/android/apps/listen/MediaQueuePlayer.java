/*
 * Plays a queue of episodes through a single Android MediaPlayer. Each episode comes either from a
 * fully downloaded local file or as a stream through a local HTTP server. Commands arrive as
 * broadcast intents, and CommandReceiver routes them to playItem, nextItem, pause, play, seek and
 * seekBy. playItem always records the outgoing episode through stopPlayer before updateDataSource
 * resets the player and prepares it asynchronously; preparedListener then seeks to the saved
 * position and starts. The paths share the fields currentEpisode, isPaused, isBuffering and
 * isStreaming, and the periodic position save and the buffering timeout are both posted to one
 * Handler. onCreate must run before any command, and onDestroy releases the player and unregisters
 * the receivers.
 */
package com.google.android.apps.listen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.apps.listen.reader.Reader;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;

/**
 * Class that controls playing media from either a local file given from the
 * CacheDownloadService, or streams from the network.
 *
 * This class uses Android's MediaPlayer to play a specific file.  The service
 * will keep a "play queue" on top of the downloaded files.
 *
 */
public class MediaQueuePlayer {
  /**
   * Command accepted by CommandReceiver; the episode travels as a Parcelable under EXTRA_EPISODE,
   * and a missing extra reaches playItem as null, which clears the current episode and its
   * notification.
   */
  public static final String ACTION_PLAY = "com.google.android.apps.listen.PLAY";
  public static final String EXTRA_EPISODE = "EXTRA_EPISODE";
  protected static final String ACTION_PLAYPAUSE =
      "com.google.android.apps.listen.MediaQueuePlayer.PLAYPAUSE";
  protected static final String ACTION_PAUSE =
      "com.google.android.apps.listen.MediaQueuePlayer.PAUSE";
  /**
   * ACTION_NEXT reads a boolean "remove" extra that becomes the skipped flag, so removing marks
   * the current episode listened and reports "skipped".
   */
  protected static final String ACTION_NEXT =
      "com.google.android.apps.listen.MediaQueuePlayer.NEXT";
  /**
   * Relative seek; the offset comes from EXTRA_MILLIS and defaults to 0, which seeks to the
   * current position.
   */
  protected static final String ACTION_SEEKBY =
      "com.google.android.apps.listen.MediaQueuePlayer.SEEKBY";
  /**
   * Absolute seek to EXTRA_FRACTION of the duration; a missing extra defaults to -1 and no seek
   * happens.
   */
  protected static final String ACTION_SEEK =
      "com.google.android.apps.listen.MediaQueuePlayer.SEEK";
  protected static final String ACTION_PREVIOUS =
      "com.google.android.apps.listen.MediaQueuePlayer.PREVIOUS";
  /**
   * Stop broadcast whose EXTRA_STOP reason is one of "skipped", "completed", "stopped", "error" or
   * "timeout"; NOTIFY_PLAY and NOTIFY_BUFFERING carry the episode id under "id" instead.
   */
  public static final String NOTIFY_STOP =
      "com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_STOP";
  protected static final String NOTIFY_PAUSE =
      "com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PAUSE";
  protected static final String NOTIFY_PLAY =
      "com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PLAY";
  /**
   * Sent with no extras for every player error except a dead media server.
   */
  protected static final String NOTIFY_ERROR =
      "com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_ERROR";
  protected static final String NOTIFY_BUFFERING =
      "com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_BUFFERING";
  public static final String EXTRA_STOP = "EXTRA_STOP";
  public static final String EXTRA_MILLIS = "EXTRA_MILLIS";
  public static final String EXTRA_FRACTION = "EXTRA_FRACTION";

  private static final String TAG = "Listen";

  /**
   * Number of seconds to skip when resuming playback.
   */
  private static final int RESUME_SKIP = 3;

  /** Conversion multiplier. */
  private static final int MS_PER_SECOND = 1000;

  /** Delay after which an unfinished buffering attempt is abandoned. */
  private static final int STOP_BUFFERING_DELAY = 1000 * 15;

  /** The Android service object controlling this player. */
  private Service hostService;

  /** Android notification manager to pop up the status icon. */
  private NotificationManager notifier = null;

  /** Are we currently paused? */
  private boolean isPaused = false;

  /** Are we currently streaming from the network? */
  private boolean isStreaming;

  /** Are we currently buffering? */
  private boolean isBuffering = false;

  /** The Android MediaPlayer object that actually controls the audio. */
  private MediaPlayer mediaPlayer;

  /** Registered audio focus change listener. */
  private Object audioFocusChangeListener;

  /** The system audio manager. */
  private AudioManager audioManager;

  /** Used to access AudioManager methods that may not be available on every device. */
  private AudioManagerCompat audioManagerCompat;

  /** Object to receive headset events. */
  private HeadsetEventReceiver headsetReceiver;

  /** Object to receive commands from elsewhere. */
  private CommandReceiver commandReceiver;

  /** Object to receive telephone call events. */
  private PhoneStateListener phoneListener;

  /** Tracks what we are currently playing. */
  private Episode currentEpisode;

  /** To post tasks to the UI thread. */
  private Handler handler = new Handler();

  /** The data source for media items. */
  private CacheDownloadService cacheDownloadService;

  /** Base URL of the local server that streamed episodes are played through. */
  private String httpServerUrl;

  /** If an audio focus event paused us */
  private boolean pausedByTransient = false;
  
  /** Preparation listener when mediaplayer finishes preparing.*/
  private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {    
    @Override
    public void onPrepared(MediaPlayer mp) {
      // Runs on the prepared callback set by prepareMediaPlayer; an IllegalStateException here is
      // only logged.
      Log.i(TAG, "Call start");
      try {
        if (currentEpisode == null) {
          Log.e(TAG, "no episode");
        } else {
          // getDuration is only read after preparation, so the stored duration is refreshed here,
          // before any position is applied.
          updateDuration();
          // playPosition is in seconds: a saved 120 s, lowered to 117 by RESUME_SKIP in playItem,
          // seeks to 117000 ms.
          mediaPlayer.seekTo(currentEpisode.playPosition() * MS_PER_SECOND);
          // If a pause arrived while preparing, the source stays prepared at the position without
          // starting, so a later play() can start it directly.
          if (!isPaused) {
            restartSavePlayPositionTask();
            mediaPlayer.start();
            notifyEvent(NOTIFY_PLAY, currentEpisode);
            hostService.setForeground(true);
          }
          // Clearing isBuffering and removing the timeout keeps stopBufferingTask from resetting a
          // player that did finish preparing within STOP_BUFFERING_DELAY.
          isBuffering = false;
          handler.removeCallbacks(stopBufferingTask);
        }
      } catch (IllegalStateException e) {
        Log.e(TAG, "Received illegal state exception in preparedListener");
        e.printStackTrace();
      }
    }
  };

  /** Event listener that responds to the music coming to a completed end. */
  private MediaPlayer.OnCompletionListener mCompletedListener =
      new MediaPlayer.OnCompletionListener() {
    public void onCompletion(MediaPlayer mp) {
      // A completion while isPaused is treated as an unexpected end: the notification goes, a stop
      // with reason "error" is broadcast and the queue does not advance.
      Log.i(TAG, "Media file completed isPaused:" + isPaused);
      // Check to see if we were expecting to stop as part of a pause
      if (isPaused) {
        notifier.cancel(R.string.player_service_label);
        HeadsetEventReceiver.headsetEnabledInBackground = false;
        notifyStop("error");
      } else {
        // complete=true makes stopPlayer write a position of 0 for the finished episode and report
        // "completed" before the next queued one is prepared.
        nextItem(false, true);
      }
    }
  };

  /** Event listener that responds to errors in the player. */
  private MediaPlayer.OnErrorListener mErrorListener =
    new MediaPlayer.OnErrorListener() {
    // Returning true marks the error as handled, so MediaPlayer does not go on to call the
    // completion listener.
    public boolean onError(MediaPlayer mp, int type, int extra) {
      switch (type) {
        // After the media server dies the player object cannot be reused, so it is released and
        // rebuilt; createMediaPlayer also clears currentEpisode and isPaused, so nothing resumes
        // by itself.
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
          // Current playing item player cannot be used, must recreate
          if (currentEpisode != null) {
            notifier.cancel(R.string.player_service_label);
            HeadsetEventReceiver.headsetEnabledInBackground = false;
            notifyStop("error");
          }
          mediaPlayer.release();
          // The field must be null first because createMediaPlayer only builds a player when none
          // exists.
          mediaPlayer = null;
          createMediaPlayer();
          Log.e(TAG, "Media server died, extra=" + extra);
          break;
        }
        // Any other error leaves the player as it is and only broadcasts NOTIFY_ERROR.
        default:
          hostService.sendBroadcast(new Intent(MediaQueuePlayer.NOTIFY_ERROR));
          break;
      }
      return true;
    }
  };

  /** Runnable to clean up a failed buffer. */
  private Runnable stopBufferingTask = new Runnable() {
    public void run() {
      Log.e(TAG, "MediaQueuePlayer stopBuffering reset " + isBuffering);
      // Fires STOP_BUFFERING_DELAY (15 s) after prepareMediaPlayer; if preparation has not
      // finished by then, reset() drops the pending prepareAsync and a "timeout" stop is
      // broadcast.
      if (isBuffering) {
        isBuffering = false;
        stopSavePlayPositionTask();
        mediaPlayer.reset();
        notifyStop("timeout");
      }
    }
  };

  /** Period with which to save the playing position. */
  private static final int SAVE_PLAY_POSITION_DELAY = 10000;

  /** Task to save the playing position every period. */
  private Runnable savePlayPositionTask = new Runnable() {
    public void run() {
      // Reschedules itself only while playing, so the chain of saves every
      // SAVE_PLAY_POSITION_DELAY (10 s) ends once playback stops or pauses, and each start path
      // restarts it.
      if (currentEpisode != null && MediaQueuePlayer.this.mediaPlayer.isPlaying()) {
        updateCurrentEpisodePlayPosition();
        restartSavePlayPositionTask();
      }
    }
  };

  /**
   * Only stores the collaborators; no player, listener or receiver exists until onCreate runs.
   */
  protected MediaQueuePlayer(Service hostService, CacheDownloadService cacheDownloadService,
      String httpServerUrl) {
    this.hostService = hostService;
    this.cacheDownloadService = cacheDownloadService;
    this.httpServerUrl = httpServerUrl;
  }

  /**
   * Gets the handle to the Android service object, creates all the listeners,
   * and loads the playable item.
   */
  protected void onCreate() {
    Log.i(TAG, "MediaQueuePlayer onCreate");
    // createMediaPlayer clears currentEpisode, so it has to run before the first queued episode is
    // loaded at the end of this method.
    createMediaPlayer();
    audioManager = (AudioManager) hostService.getSystemService(Context.AUDIO_SERVICE);
    audioManagerCompat = new AudioManagerCompat(audioManager, hostService);
    createAudioFocusChangeListener();

    // When media-button registration through AudioManagerCompat fails, a HeadsetEventReceiver for
    // ACTION_MEDIA_BUTTON is registered instead; onDestroy unregisters it only if it was created.
    if (!audioManagerCompat.registerMediaButtonEventReceiver()) {
      Log.i(TAG, "older device, can't register for media buttons");
      headsetReceiver = new HeadsetEventReceiver();
      hostService.registerReceiver(headsetReceiver,
          new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
    }

    // When focus cannot be requested, call-state events from TelephonyManager take over pausing
    // during calls and resuming after them.
    if (!audioManagerCompat.requestAudioFocus(audioFocusChangeListener)) {
      Log.i(TAG, "older device, listening to telephony service");
      phoneListener = new MediaPlayerPhoneStateListener();
      TelephonyManager telephony =
          (TelephonyManager) hostService.getSystemService(Context.TELEPHONY_SERVICE);
      telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    notifier =
        (NotificationManager) hostService.getSystemService(Service.NOTIFICATION_SERVICE);

    commandReceiver = new CommandReceiver();
    hostService.registerReceiver(commandReceiver, commandReceiver.getIntentFilter());

    // Loads the first queued episode without preparing it, passing -1 as nextItem does when
    // nothing is current; playback begins only on a later command.
    currentEpisode = ItemUtil.getFirstQueuedEpisode(hostService, -1);

  }

  protected void onDestroy() {
    // Receivers go first so no command can reach the player once it is released.
    hostService.unregisterReceiver(commandReceiver);
    // Posted tasks would otherwise run on the released player.
    handler.removeCallbacksAndMessages(null);
    isPaused = false;
    try {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
        hostService.setForeground(false);
      }
    } catch (IllegalStateException e) {
      Log.w(TAG, "Illegal state in stopping player");
    }
    // release runs whether or not stopping succeeded; mediaPlayer must not be used after this.
    mediaPlayer.release();
    Log.i(TAG, "MediaQueuePlayer destroyed");
    notifier.cancel(R.string.player_service_label);

    // A failed abandon mirrors the failed request in onCreate, where phoneListener was registered,
    // so it is unregistered here.
    if (!audioManagerCompat.abandonAudioFocus(audioFocusChangeListener)) {
      Log.i(TAG, "older device, using unlistening telephony service");
      TelephonyManager telephony =
          (TelephonyManager) hostService.getSystemService(Context.TELEPHONY_SERVICE);
      telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
      phoneListener = null;
    }

    // This static flag is shared with HeadsetEventReceiver and is cleared everywhere the player
    // notification is cancelled.
    HeadsetEventReceiver.headsetEnabledInBackground = false;
    if (headsetReceiver != null) {
      hostService.unregisterReceiver(headsetReceiver);
    }
    headsetReceiver = null;
  }

  private void createMediaPlayer() {
    // Create the player and connect the listeners (singleton)
    if (mediaPlayer == null) {
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setScreenOnWhilePlaying(false);
      mediaPlayer.setOnCompletionListener(mCompletedListener);
      mediaPlayer.setOnErrorListener(mErrorListener);
      // A new player belongs to no episode and is not paused, so callers must choose an episode
      // again.
      currentEpisode = null;
      isPaused = false;
    }
  }

  private void updateDataSource() {
    Log.i(TAG, "About to play item " + currentEpisode.audioUrl());

    // When a download record exists, it is merged into the episode before the source is chosen, so
    // a download that just finished is played from the file.
    CacheRecord downloadInfo = cacheDownloadService.getDownloadInfo(currentEpisode.fingerprint());
    if (downloadInfo != null) {
      currentEpisode.updateFromCacheRecord(downloadInfo);
    }

    try {
      // Any status other than STATUS_COMPLETE means streaming; updateDataSourceToFile later reads
      // isStreaming to decide whether to switch over to the file.
      isStreaming = currentEpisode.getStatusCode() != ItemColumns.STATUS_COMPLETE;
      if (!isStreaming) {
        // Local file
        FileInputStream fIn = new FileInputStream(currentEpisode.filename());
        // MediaPlayer lets the caller close the descriptor once setDataSource returns, so the
        // stream is closed in finally even if a later call throws.
        try {
          mediaPlayer.reset();
          mediaPlayer.setDataSource(fIn.getFD());
          prepareMediaPlayer();
        } finally {
          fIn.close();
        }
      } else {
        //streaming
        notifyEvent(NOTIFY_BUFFERING, currentEpisode);
        // A null audio URL ends in an "error" stop, after NOTIFY_BUFFERING has already gone out.
        String url = currentEpisode.audioUrl();
        Log.d(TAG, "Streaming " + url);
        if (url == null) {
          Log.w(TAG, "Could not resolve url");
          notifyStop("error");
        } else {
          mediaPlayer.reset();
          // The stream is fetched from the local server, addressed by the URL-encoded fingerprint;
          // the audio URL itself is only checked for null.
          mediaPlayer.setDataSource(httpServerUrl
                                    + "/" + URLEncoder.encode(currentEpisode.fingerprint()));
          prepareMediaPlayer();
        }
      }
    } catch (IllegalArgumentException e) {
      // All three failures are only logged; one thrown before prepareMediaPlayer schedules no new
      // buffering timeout.
      Log.w(TAG, "Illegal argument: " + e.getMessage());
    } catch (IllegalStateException e) {
      Log.w(TAG, "Illegal state: " + e.getMessage());
    } catch (IOException e) {
      Log.w(TAG, "IOException: " + e.getMessage());
    }
  }
  
  private void prepareMediaPlayer() {
    isBuffering = true;
    Log.w(TAG, "MediaQueuePlayer prepareMediaPlayer");
    // Removing before posting leaves a single pending timeout, so each new source gets the full 15
    // s.
    handler.removeCallbacks(stopBufferingTask);
    handler.postDelayed(stopBufferingTask, STOP_BUFFERING_DELAY);
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    // Stream type and listener are set before prepareAsync; the prepared callback then runs
    // preparedListener.
    mediaPlayer.setOnPreparedListener(preparedListener);
    // Returns at once; preparedListener or stopBufferingTask, whichever runs first, ends the
    // buffering state.
    mediaPlayer.prepareAsync();
  }

  private void nextItem(boolean skipped, boolean complete) {
    long currentEpisodeId;
    // With no current episode, -1 asks for the first queued one.
    if (currentEpisode == null) {
      currentEpisodeId = -1;
    } else {
      currentEpisodeId = currentEpisode.id();
    }
    Episode episode = cacheDownloadService.getNextQueuedEpisode(hostService,
                                                                currentEpisodeId);
    if (episode != null) {
      Log.d(TAG, "found item: " + episode.audioUrl());
      // playItem records the current episode with the same skipped and complete flags before the
      // next one is prepared.
      playItem(episode, skipped, complete);
    } else {
      Log.d(TAG, "no item found in either list");
      notifier.cancel(R.string.player_service_label);
      HeadsetEventReceiver.headsetEnabledInBackground = false;
      // With nothing queued, the current episode is still stopped and recorded, leaving
      // currentEpisode null, so a later play() looks for the next item again.
      stopPlayer(skipped, complete);
    }
  }

  private void previousItem() {
    // Steps back through listening history from currentEpisode; if nothing is found, nothing
    // changes and playback continues.
    Episode episode = ItemUtil.getPreviousHistoryEpisode(hostService, currentEpisode);
    if (episode != null) {
      Log.i(TAG, "found item: " + episode.audioUrl());
      // The outgoing episode is stopped as neither skipped nor complete, so its position is kept
      // and it is marked listened only when isPlayed holds.
      playItem(episode, false, false);
    } else {
      Log.i(TAG, "no item found in History");
    }
  }

  private void playItem(Episode episode, boolean skipped, boolean complete) {
    // Any current episode is recorded before it is replaced, even when the new episode is null.
    stopPlayer(skipped, complete);

    if (episode == null) {
      currentEpisode = null;
      notifier.cancel(R.string.player_service_label);
      HeadsetEventReceiver.headsetEnabledInBackground = false;
    } else {
      currentEpisode = episode;
      // Rewinds the resume point by RESUME_SKIP seconds, never below 0: a saved 50 s becomes 47
      // and a saved 2 s becomes 0.
      episode.setPlayPosition(Math.max(0, currentEpisode.playPosition() - RESUME_SKIP));
      // Preparation is asynchronous, so the notification appears before playback has actually
      // started.
      updateDataSource();
      showNotification(episode);
    }
  }

  private void showNotification(Episode episode) {
    final Notification notification = new Notification();
    notification.icon = R.drawable.listen_status_bar;
    // Ongoing and no-clear, so the notification stays while an episode is loaded.
    notification.flags |= Notification.FLAG_ONGOING_EVENT
        | Notification.FLAG_NO_CLEAR;

    Intent viewIntent = new Intent(hostService, PlayActivity.class);
    PendingIntent contentIntent = PendingIntent.getActivity(hostService,
        0, viewIntent, 0);
    notification.setLatestEventInfo(hostService,
        hostService.getText(R.string.player_service_label), episode.title(), contentIntent);

    // The string resource id also serves as the notification id, which is why every cancel uses
    // R.string.player_service_label.
    notifier.notify(R.string.player_service_label, notification);
    // Media-button handling in the background is enabled only while this notification is shown.
    HeadsetEventReceiver.headsetEnabledInBackground = true;
  }

  /**
   * Updates the play position in the Episode object from the media player and
   * stores it in the database.
   */
  private void updateCurrentEpisodePlayPosition() {
    // Integer division truncates: 65999 ms is stored as 65 s.
    currentEpisode.setPlayPosition(mediaPlayer.getCurrentPosition() / MS_PER_SECOND);
    ContentValues values = new ContentValues();
    values.put("playPosition", currentEpisode.playPosition());

    // The row is matched by _id here, while updateDuration matches by fingerprint.
    hostService.getContentResolver().update(ItemColumns.CONTENT_URI,
                                    values, "_id=?",
                                    new String[] { Long.toString(currentEpisode.id()) });
  }

  /**
   * Stops the player from playing, and updates information about the item.
   *
   * @param skipped If the current item was intentionally skipped.
   * @param complete If the player stopped naturally when the media was finished.
   * @return The ID of the item that was being played, or -1 if there was none.
   */
  private long stopPlayer(boolean skipped, boolean complete) {
    ContentValues values = new ContentValues();
    long currentMediaPosition = 0;
    long currentEpisodeId = -1;

    if (currentEpisode != null) {

      // Stop playback and remember the position if we were playing.
      if (mediaPlayer.isPlaying()) {
        // The periodic save is cancelled before stopping, so no save runs against the stopped
        // episode.
        stopSavePlayPositionTask();
        mediaPlayer.stop();
        // Read only if playback was running; for a paused episode it stays 0, so the position
        // saved by pause() is kept.
        currentMediaPosition = mediaPlayer.getCurrentPosition();
        hostService.setForeground(false);
      }

      // Set the update with the generic information.
      currentEpisode.setPlayTime(System.currentTimeMillis());
      values.put("playTime", currentEpisode.playTime());
      // complete takes precedence over a measured position, and a position of 0 writes nothing;
      // for example, 125400 ms is saved as 125.
      if (complete) {
        // Reset the stored play position to 0.
        values.put("playPosition", 0);
      } else if (currentMediaPosition > 0) {
        // Save it in seconds, not milliseconds.
        values.put("playPosition", currentMediaPosition / MS_PER_SECOND);
      }

      // Mark as listened if played through or skipped.
      if (isPlayed(currentEpisode) || skipped) {
        // isPlayed uses the episode's in-memory playPosition, which pause, the periodic save and
        // getCurrentEpisode update, not the position read above.
        currentEpisode.setListened(true);
        Reader.setListened(hostService, currentEpisode, true);
        values.put("listened", 1);

        // skipped is written only together with listened, so an episode finished past 90% without
        // skipping is stored with skipped 0.
        currentEpisode.setSkipped(skipped);
        values.put("skipped", skipped ? 1 : 0);

        if (currentEpisode.queueTime() > 0) {
          // Clear the queueTime if the item was in a queue
          currentEpisode.setQueueTime(0);
          values.put("saveTime", 0);
        }
      }

      // One update writes playTime, position and the listened fields together.
      ItemUtil.update(hostService, currentEpisode, values);
      // Exactly one NOTIFY_STOP goes out per stopped episode, and skipped takes precedence over
      // complete.
      if (skipped) {
        notifyStop("skipped");
      } else if (complete) {
        notifyStop("completed");
      } else {
        notifyStop("stopped");
      }
      currentEpisodeId = currentEpisode.id();
    }

    // Reset even when no episode was current, so on return the player holds no episode and is not
    // paused.
    isPaused = false;
    currentEpisode = null;

    // -1 when no episode was current.
    return currentEpisodeId;
  }

  /**
   * Removing before posting keeps at most one pending save, so repeated restarts do not multiply
   * the 10 s saves.
   */
  private void restartSavePlayPositionTask() {
    handler.removeCallbacks(savePlayPositionTask);
    handler.postDelayed(savePlayPositionTask, SAVE_PLAY_POSITION_DELAY);
  }

  private void stopSavePlayPositionTask() {
    handler.removeCallbacks(savePlayPositionTask);
  }
  
  private class CommandReceiver extends BroadcastReceiver {

    /**
     * Handles the player commands and the audio-becoming-noisy event.
     */
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ACTION_PLAY.equals(action)) {
        Episode episode = (Episode) intent.getParcelableExtra(EXTRA_EPISODE);
        // A null episode is passed through, which clears the current episode and its notification.
        playItem(episode, false, false);
        Log.d(TAG, "MediaQueuePlayer ACTION_PLAY " + (episode != null ? episode.title() : null));
      } else if (ACTION_PLAYPAUSE.equals(action)) {
        // Toggle: playing pauses, paused resumes in place, and otherwise the current episode is
        // prepared again from its saved position; with no current episode only the notification is
        // cleared.
        if (mediaPlayer.isPlaying()) {
          pause();
        } else if (MediaQueuePlayer.this.isPaused()) {
          play();
        } else {
          Log.d(TAG, "MediaQueuePlayer ACTION_PLAYPAUSE playItem");
          playItem(currentEpisode, false, false);
        }
      } else if (ACTION_PAUSE.equals(action)) {
        pause();
      } else if (ACTION_NEXT.equals(action)) {
        // The "remove" extra becomes skipped; the current episode is never treated as complete
        // here.
        nextItem(intent.getBooleanExtra("remove", false), false);
      } else if (ACTION_PREVIOUS.equals(action)) {
        previous();
      } else if (ACTION_SEEKBY.equals(action)) {
      	seekBy(intent.getIntExtra(EXTRA_MILLIS, 0));
      } else if (ACTION_SEEK.equals(action)) {
      	// The -1 default lets a missing fraction fail the check below, so no seek happens.
      	float fraction = intent.getFloatExtra(EXTRA_FRACTION, -1.0F);
      	if (fraction >= 0) {
      		seek(fraction);
      	}
      } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
        // Audio becoming noisy, such as a headset being unplugged, pauses rather than stops, so
        // the position is kept.
        Log.d(TAG, "ACTION_AUDIO_BECOMING_NOISY calling pause");
        pause();
      }
    }

    /**
     * Every action handled in onReceive must appear here, or it is never delivered.
     */
    public IntentFilter getIntentFilter() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(ACTION_PLAY);
      intentFilter.addAction(ACTION_PLAYPAUSE);
      intentFilter.addAction(ACTION_PAUSE);
      intentFilter.addAction(ACTION_NEXT);
      intentFilter.addAction(ACTION_PREVIOUS);
      intentFilter.addAction(ACTION_SEEKBY);
      intentFilter.addAction(ACTION_SEEK);
      intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

      return intentFilter;
    }
  }

  private void pause() {
    Log.i(TAG, "pause()");
    // Acts only while playing; a pause during buffering sets nothing, so preparedListener will
    // still start playback.
    if (mediaPlayer.isPlaying()) {
      // The position is written before pausing, so the database holds the exact resume point.
      updateCurrentEpisodePlayPosition();
      stopSavePlayPositionTask();
      mediaPlayer.pause();
      isPaused = true;
      // Transition from streaming to a local file, if appropriate.
      updateDataSourceToFile(-1);
      hostService.sendBroadcast(new Intent(NOTIFY_PAUSE));
      hostService.setForeground(false);
    }

    // No notification is shown while the app itself is in the foreground.
    if (ListenApp.isAppForeground(hostService)) {
      // The notification is removed whenever the app is in the foreground, even if nothing was
      // playing.
      notifier.cancel(R.string.player_service_label);
      HeadsetEventReceiver.headsetEnabledInBackground = false;
    }
  }

  private void play() {
    Log.i(TAG, "play()");
    // A player that is already playing only has isPaused cleared; focus and receivers are left as
    // they are.
    if (mediaPlayer.isPlaying()) {
      isPaused = false;
      Log.i(TAG, "Already playing.");
      return;
    }
    // Media-button registration is retried on every play, and the null check prevents a second
    // HeadsetEventReceiver.
    if (!audioManagerCompat.registerMediaButtonEventReceiver() && headsetReceiver == null) {
      Log.i(TAG, "older device, can't register for media buttons");
      headsetReceiver = new HeadsetEventReceiver();
      hostService.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
    }
    audioManagerCompat.requestAudioFocus(audioFocusChangeListener);
    // With no current episode, play advances to the next queued item instead of resuming.
    if (currentEpisode == null) {
      Log.i(TAG, "Play next file");
      nextItem(false, false);
    } else {
      Log.i(TAG, "Calling start");
      restartSavePlayPositionTask();
      // Resumes the already prepared source at its current position, without preparing again.
      mediaPlayer.start();
      isPaused = false;
      notifyEvent(NOTIFY_PLAY, currentEpisode);
      hostService.setForeground(true);
      showNotification(currentEpisode);
    }
  }

  private void previous() {
    previousItem();
  }

  /**
   * Returns the current episode, refreshing its play position while playing.
   */
  public Episode getCurrentEpisode() {
    // Refreshes only the in-memory position, without a database write, so callers that poll see
    // the seconds advance.
    if (currentEpisode != null && mediaPlayer.isPlaying()) {
      currentEpisode.setPlayPosition(mediaPlayer.getCurrentPosition() / MS_PER_SECOND);
    }
    return currentEpisode;
  }

  /**
   * Whether the player is playing.
   */
  public boolean isPlaying() {
    return mediaPlayer.isPlaying();
  }

  /**
   * Whether the player is paused.
   */
  public boolean isPaused() {
    return isPaused;
  }

  /**
   * Recreates the data source to correspond to the appropriate source based on isStreaming
   * and the episode's status code.
   * One use is to switch from streaming to downloaded file.
   *
   * @param milliseconds The time to seek within the source. A negative value leaves the
   * position unchanged.
   */
  private void updateDataSourceToFile(int milliseconds) {
    // Switch streaming data source to downloaded if appropriate
    if (isStreaming && currentEpisode.getStatusCode() == ItemColumns.STATUS_COMPLETE) {
      // When switching to the file, the position is only recorded and preparedListener seeks to
      // it; 90500 ms stores 90 and resumes at 90000.
      if (milliseconds >= 0) {
        currentEpisode.setPlayPosition(milliseconds / MS_PER_SECOND);
      }
      updateDataSource();
    } else if (milliseconds >= 0) {
      // Same source: the seek uses exact milliseconds while the stored seconds are truncated, so
      // 90500 ms seeks to 90500 and records 90.
      currentEpisode.setPlayPosition(milliseconds / MS_PER_SECOND);
      mediaPlayer.seekTo(milliseconds);
    }
  }

  /**
   * May only be called if media is either playing or paused.
   * @param milliseconds Number of milliseconds to jump ahead or behind, zero for no change.
   */
  public void seekBy(int milliseconds) {
  	if (currentEpisode != null && (mediaPlayer.isPlaying() || isPaused)) {
      // Not clamped: from 5000 ms, seekBy(-10000) gives -5000, which updateDataSourceToFile does
      // not use as a position, so no seek happens.
      int newPosition = mediaPlayer.getCurrentPosition() + milliseconds;
      updateDataSourceToFile(newPosition);
  	}
  }
  
  /**
   * May only be called if media is either playing or paused.
   * @param fraction Fraction between zero and one inclusive of the total time to seek to.
   */
  public void seek(float fraction) {
  	if (currentEpisode != null && (mediaPlayer.isPlaying() || isPaused)) {
      CacheRecord downloadInfo =
          cacheDownloadService.getDownloadInfo(currentEpisode.fingerprint());
      // Limit seeking to the downloaded part when the source is not fully downloaded
      if (downloadInfo.statusCode != ItemColumns.STATUS_COMPLETE) {
        // When either size is unknown, no downloaded fraction can be computed, so the seek is
        // dropped.
        if (downloadInfo.expectedBytes <= 0 || downloadInfo.receivedBytes <= 0) {
          return;
        }
        // The byte fraction is used as a time fraction: 3000000 of 10000000 bytes gives 0.3, so a
        // request for 0.5 is cut to 0.3.
        float downloadedFraction = downloadInfo.receivedBytes / (float)downloadInfo.expectedBytes;
        fraction = Math.min(fraction, downloadedFraction);
      }
      // The duration is refreshed from the player first, so a seek still works when the stored
      // duration was missing.
      updateDuration();
      // A duration of 0 or less cancels the seek.
      if (currentEpisode.duration() > 0) {
        // A duration of 1800 s at fraction 0.3 gives 540000 ms.
        int milliseconds = (int) (currentEpisode.duration() * MS_PER_SECOND * fraction);
        updateDataSourceToFile(milliseconds);
      }
  	}
  }

  public boolean isBuffering() {
    return isBuffering;
  }

  private void notifyEvent(String action, Episode episode) {
    Intent intent = new Intent(action);
    // Receivers get the episode only through its "id" extra, so episode must not be null.
    intent.putExtra("id", episode.id());
    hostService.sendBroadcast(intent);
  }

  private void notifyStop(String reason) {
    final Intent intent = new Intent(NOTIFY_STOP);
    // EXTRA_STOP names why playback stopped, so receivers can tell a finished, skipped, stopped,
    // failed or timed-out episode apart.
    intent.putExtra(EXTRA_STOP, reason);
    hostService.sendBroadcast(intent);
  }

  protected static boolean isPlayed(Episode episode) {
    // -1 marks an unknown duration, which never counts as played; with a duration of 600 s the
    // position must exceed 540 s.
    return (episode.duration() != -1
            && (episode.playPosition() > episode.duration() * 0.9));
  }

  /**
   * Updates the stored duration of the current episode from the value reported
   * by the media player, if it differs.
   */
  private void updateDuration() {
    long startUpdateTime = SystemClock.uptimeMillis();
    // getDuration is in milliseconds: 1234567 becomes 1234 s, and a non-positive value never
    // overwrites the stored duration.
    int mediaPlayerDurationSeconds = mediaPlayer.getDuration() / MS_PER_SECOND;
    boolean changed = mediaPlayerDurationSeconds > 0
                      && currentEpisode.duration() != mediaPlayerDurationSeconds;
    if (changed) {
      ContentValues values = new ContentValues();
      values.put("duration", mediaPlayerDurationSeconds);

      // Matched by fingerprint, so every row sharing this fingerprint receives the new duration.
      hostService.getContentResolver().update(ItemColumns.CONTENT_URI,
                                      values,
                                      "fingerprint=?",
                                      new String[] { currentEpisode.fingerprint() });
      currentEpisode.setDuration(mediaPlayerDurationSeconds);
    }
    Log.d(TAG, "updateDuration changed:" + changed + " duration:" + mediaPlayerDurationSeconds
               + " updated in msecs:" + (SystemClock.uptimeMillis() - startUpdateTime));
  }
  
  public void createAudioFocusChangeListener() {
    // When the listener class is unavailable, audioFocusChangeListener stays null.
    if (audioManagerCompat.audioFocusChangeClass != null) {
        // The listener interface is only available on newer devices, so it is implemented via a proxy.
        audioFocusChangeListener = Proxy.newProxyInstance(
                AudioManager.class.getClassLoader(),
                new Class[] { audioManagerCompat.audioFocusChangeClass },
                new InvocationHandler( ) {
                    // Every call on the proxy lands here; only onAudioFocusChange acts, and null
                    // is returned in all cases.
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                    	if (method.getName().equals("onAudioFocusChange")) {
                    		// The focus code arrives boxed as the only argument.
                    		int focusChange = ((Integer) args[0]).intValue();
                    		Log.i(TAG, "Audio focus change: " + Integer.toString(focusChange));
	                    	if (focusChange == AudioManagerCompat.AUDIOFOCUS_LOSS) {
	                    		Log.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
	                    		// A permanent loss pauses and clears pausedByTransient, so a later
	                    		// gain does not resume playback.
	                    		if(mediaPlayer.isPlaying()) {
	                    			pausedByTransient = false;
	                    		    MediaQueuePlayer.this.pause();
	                    		}
	                    	} else if (focusChange == AudioManagerCompat.AUDIOFOCUS_LOSS_TRANSIENT
	                    	        || focusChange == AudioManagerCompat.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
	                    		Log.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
	                    		// A transient loss, even when ducking is allowed, pauses and sets
	                    		// the flag so a later AUDIOFOCUS_GAIN resumes; if nothing was
	                    		// playing, the flag is not set.
	                    		if(mediaPlayer.isPlaying()) {
	                    			pausedByTransient = true;
	                    		    MediaQueuePlayer.this.pause();
	                    		}
	                    	} else if (focusChange == AudioManagerCompat.AUDIOFOCUS_GAIN) {
	                    		Log.v(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
	                    		// Resumes only a pause this listener caused; after a pause by the
	                    		// user, pausedByTransient stays false.
	                    		if(!mediaPlayer.isPlaying() && pausedByTransient) {
	                    			pausedByTransient = false;
	                    			restartSavePlayPositionTask();
	                    			mediaPlayer.start();
	                    			isPaused = false;
	                    			notifyEvent(MediaQueuePlayer.NOTIFY_PLAY, currentEpisode);
	                    			hostService.setForeground(true);
	                    		}
	                    	} else {
	                    		Log.e(TAG, "Unknown audio focus change code");
	                    	}
                    	}
                        return null;
                    }
                });
    }
  }
  
  class MediaPlayerPhoneStateListener extends PhoneStateListener {
    /**
     * Set only when this listener paused playback, so CALL_STATE_IDLE resumes only what a call
     * interrupted.
     */
    private boolean phoneListenerPaused = false;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      try {
        switch (state){
          // Ringing and off-hook both pause; an off-hook after ringing finds nothing playing and
          // leaves the flag set from the ring.
          case TelephonyManager.CALL_STATE_RINGING:
          case TelephonyManager.CALL_STATE_OFFHOOK:
            //when Call is coming or when outgoing we need to stop.
            Log.i(TAG, "phone number " + incomingNumber);
            if (mediaPlayer.isPlaying()) {
              phoneListenerPaused = true;
              pause();
            }
            break;
          case TelephonyManager.CALL_STATE_IDLE:
            //when no one is on call, we restart the media player.
            if (phoneListenerPaused) {
              // Cleared before resuming, so a second IDLE event does not start the player again.
              phoneListenerPaused = false;
              restartSavePlayPositionTask();
              mediaPlayer.start();
              isPaused = false;
              notifyEvent(MediaQueuePlayer.NOTIFY_PLAY, currentEpisode);
              hostService.setForeground(true);
            }
            break;
        }
      } catch (IllegalStateException e) {
        // A MediaPlayer call made in a wrong state is logged, and that call event is dropped.
        Log.e(TAG, "Received illegal state exception in phoneListener");
        e.printStackTrace();
      }
    }
  }
}
