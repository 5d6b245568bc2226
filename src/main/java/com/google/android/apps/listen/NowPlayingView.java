/*
 * Shows the current episode either as a compact bar or, when it is the episode the hosting screen
 * is about, as a full panel with a seek bar. Button presses and seeks are turned into broadcasts
 * to the media queue player. The host must call onResume, which registers a receiver for play,
 * stop and pause notices and starts a once-a-second refresh loop on a Handler, and then onPause,
 * which unregisters that receiver and ends the loop. Each updateView call reads the current
 * episode fresh from the application, so the view keeps no playback state of its own beyond the
 * episode fields and the loop flag.
 */
package com.google.android.apps.listen;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * View which shows the current state of what's playing.
 */
class NowPlayingView extends LinearLayout implements View.OnClickListener,
    SeekBar.OnSeekBarChangeListener {
  
  private static final String TAG="Listen";
  
  /**
   * This is the period of the refresh loop; each UPDATE_VIEW message posts the next one this many
   * milliseconds later.
   */
  private static final int UPDATE_INTERVAL_MS = 1000;
  
  private ImageButton miniToggle;
  private TextView miniTitle;
  private TextView miniPositionText;
  
  private ImageButton maxiToggle;
  private TextView maxiPositionText;
  private TextView maxiDurationText;
  private SeekBar maxiSeekBar;
  
  private View miniLayout;
  private View maxiLayout;
  
  /**
   * This flag gates the loop: once stopUpdating clears it, a message that is already queued does
   * nothing and is not rescheduled.
   */
  private boolean updateActive = false;
  
  /**
   * updateView sets this each time to the application's current episode; it is null when the queue
   * is empty, and then startUpdating does not start the loop.
   */
  private Episode episode;
  /**
   * This is the episode the hosting screen shows, set in onResume; when it matches the current
   * episode the full panel is used instead of the compact bar.
   */
  private Episode viewEpisode;
  private static final int UPDATE_VIEW = 1;
  /**
   * Each UPDATE_VIEW message refreshes the view and queues the next one, so the loop runs until
   * updateActive is cleared.
   */
  private Handler updateHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (updateActive) {
        switch(msg.what) {
          case UPDATE_VIEW : {
            updateView();
            updateHandler.sendEmptyMessageDelayed(UPDATE_VIEW, UPDATE_INTERVAL_MS);
          }
        }
      }
    }
  };

  public NowPlayingView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NowPlayingView(Context context) {
    this(context, null);
  }
  
  /**
   * Both layouts contain a view with id pause, so each lookup is scoped to its own layout to get
   * the right toggle; onClick handles both toggles through that shared id.
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    
    miniLayout = findViewById(R.id.now_playing_mini_layout);
    maxiLayout = findViewById(R.id.now_playing_maxi_layout);
    
    maxiPositionText = (TextView) maxiLayout.findViewById(R.id.time_current);
    maxiDurationText = (TextView) maxiLayout.findViewById(R.id.time);
    
    maxiToggle = (ImageButton) maxiLayout.findViewById(R.id.pause);
    maxiToggle.setOnClickListener(this);
    
    maxiSeekBar = (SeekBar) maxiLayout.findViewById(R.id.progress);
    maxiSeekBar.setOnSeekBarChangeListener(this);
    
    maxiLayout.findViewById(R.id.prev).setOnClickListener(this);
    maxiLayout.findViewById(R.id.rew).setOnClickListener(this);
    maxiLayout.findViewById(R.id.next).setOnClickListener(this);
    maxiLayout.findViewById(R.id.ffwd).setOnClickListener(this);

    miniToggle = (ImageButton) miniLayout.findViewById(R.id.pause);
    miniToggle.setOnClickListener(this);

    miniLayout.findViewById(R.id.now_playing_button)
        .setOnClickListener(this);
    miniPositionText = (TextView) miniLayout.findViewById(R.id.current_time);
    miniTitle = (TextView) miniLayout.findViewById(R.id.feed_name);
  }
  
  /**
   * This refreshes once at once, then starts the loop only if an episode exists. Removing queued
   * messages first means that repeated calls, such as onResume followed by NOTIFY_PLAY, do not
   * start two loops that each reschedule themselves.
   */
  private void startUpdating() {
    updateView();
    if (episode != null) {
      updateActive = true;
      updateHandler.removeMessages(UPDATE_VIEW);
      updateHandler.sendEmptyMessage(UPDATE_VIEW);
    }
  }

  private void stopUpdating() {
    updateActive = false;
    updateHandler.removeMessages(UPDATE_VIEW);
  }

  /**
   * With "keep" or "remove" stored, NEXT is broadcast at once with the matching remove extra; any
   * value containing "ask" shows a dialog first, and other values are only logged.
   */
  private void handleNext() {
    String skipPreference = PreferenceManager.getDefaultSharedPreferences(
        ListenApp.getApplication()).getString("skip_preference", "ask");
    final Intent intent = new Intent("com.google.android.apps.listen.MediaQueuePlayer.NEXT"); 
    final Context context = getContext();
        
    if (skipPreference.equals("keep")) {
      intent.putExtra("remove", false);
      context.sendBroadcast(intent);
    } else if (skipPreference.equals("remove")) {
      intent.putExtra("remove", true);
      context.sendBroadcast(intent);
    } else if (skipPreference.contains("ask")) {
      // This supplies the dialog's initial unchecked state; the checkbox choice is carried to the
      // button listener through the "save" extra on the shared intent.
      final boolean[] suppressPrompt = new boolean[] { false };
      
      DialogInterface.OnClickListener listener = 
          new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            intent.putExtra("remove", true);
          } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            intent.putExtra("remove", false);
          }
          // When the box was ticked, the chosen answer replaces "ask" in the preferences, so later
          // skips take the direct branch without a dialog.
          if (intent.getBooleanExtra("save", false)) {
            Application app = ListenApp.getApplication();
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
            if (intent.getBooleanExtra("remove", false)) {
              e.putString("skip_preference", "remove");
            } else {
              e.putString("skip_preference", "keep");
            }
            e.commit();
          }
          context.sendBroadcast(intent);
        }
      };
      new AlertDialog.Builder(context)
          .setTitle(context.getString(R.string.remove_queue_title))
          .setCancelable(true)
          .setPositiveButton(context.getString(R.string.remove_queue_button), 
              listener)
          .setNegativeButton(context.getString(R.string.dont_remove_queue_button), 
              listener)
          .setMultiChoiceItems(R.array.show_skip_prompt, 
              suppressPrompt, 
              new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which,
                    boolean suppressChecked) {
                  // This writes onto the same intent that the button listener later reads and
                  // broadcasts.
                  intent.putExtra("save", suppressChecked);
                }
          })
          .show();
    } else {
      Log.e(TAG, "Unknown skipPreference value " + skipPreference);
    }
  }
  
  public void onResume(Episode theViewEpisode) {
    viewEpisode = theViewEpisode;
    // The receiver is created once and reused, so onPause unregisters the same instance that was
    // registered here.
    if (mediaQueueReceiver == null) {
      mediaQueueReceiver = new MediaQueueReceiver();
    }
    IntentFilter f = new IntentFilter();
    f.addAction("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PLAY");
    f.addAction("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_STOP");
    f.addAction("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PAUSE");
    ListenApp.getApplication().registerReceiver(mediaQueueReceiver, f);
    
    startUpdating();

    Log.d(TAG,"NowPlayingView onResume");
  }
  
  public void onPause() {
    // This must pair with onResume; it stops both the notifications and the refresh loop.
    ListenApp.getApplication().unregisterReceiver(mediaQueueReceiver);
    stopUpdating();
    Log.d(TAG,"NowPlayingView onPause");
  }
  
  @Override
  public void onClick(View v) {
    ListenApp app = ListenApp.getApplication();
    
    switch (v.getId()) {
      case R.id.pause:
        // Both toggles send this; the icon changes on a later updateView, either from the loop or
        // from a received notice.
        getContext().sendBroadcast(new Intent("com.google.android.apps.listen.MediaQueuePlayer.PLAYPAUSE"));
        break;
      
      case R.id.now_playing_button:
        // This looks up the current episode only for logging; the start call reads it from the
        // application again.
        Episode e = app.getCurrentEpisode();
        Log.e(TAG, "now playing episode " + (e == null ? null : e.audioUrl()));        
        PlayActivity.start(getContext(), app.getCurrentEpisode());
        break;
      
      case R.id.prev:
        // Without this stop, the loop would keep redrawing the old episode while the player moves
        // to the previous one.
        stopUpdating(); // We are skipping, so stop updating while we move to the previous episode
        getContext().sendBroadcast(new Intent("com.google.android.apps.listen.MediaQueuePlayer.PREVIOUS"));
        break;
      
      case R.id.rew:
      case R.id.ffwd:
        int ffwdAmount = 30000;
        int rwdAmount = -7000;
        // Forward jumps 30000 ms and rewind jumps back 7000 ms; the player gets a signed offset in
        // EXTRA_MILLIS.
        int jumpTime = v.getId() == R.id.ffwd ? ffwdAmount : rwdAmount;
        Intent intent = new Intent("com.google.android.apps.listen.MediaQueuePlayer.SEEKBY");
        intent.putExtra("EXTRA_MILLIS", jumpTime);
        getContext().sendBroadcast(intent);
        break;
      case R.id.next:
        stopUpdating(); // We are skipping, so stop updating while we move to next episode       
        // handleNext may wait on a dialog before it broadcasts, so the loop stays stopped until a
        // NOTIFY_PLAY arrives.
        handleNext();
        break;
    }
    
  }

  /** 
   * Update the view in response to changes in the Application state.
   */  
  public void updateView() {
    ListenApp app = ListenApp.getApplication();

    // startUpdating checks this field right after calling updateView, so this assignment decides
    // whether the loop starts.
    episode = app.getCurrentEpisode();
    
    if (episode == null) {
      // Queue is empty so we have nothing to show
      setVisibility(GONE);
      
    } else {
      // Status code 6 means the episode is fully downloaded
      if (episode.getStatusCode() != ItemColumns.STATUS_COMPLETE) {
        // The app can hold old episode objects from before the cache 
        // completed. 
        CacheRecord r = ListenApp.getCacheRecord(episode.fingerprint());
        // With no cache record, the episode keeps its existing status and sizes.
        if (r != null) {
          episode.updateFromCacheRecord(r);
        }
      }
      
      // This is read after the cache refresh, so an episode that has just finished downloading
      // counts as complete.
      boolean isComplete = episode.getStatusCode() == ItemColumns.STATUS_COMPLETE;
      
      ImageButton toggle;
      
      setVisibility(VISIBLE);
      
      int duration = episode.duration();
      
      // A null viewEpisode is never equal to the episode, so screens that pass none get the
      // compact bar.
      if (episode.equals(this.viewEpisode)) {
        maxiLayout.setVisibility(VISIBLE);
        miniLayout.setVisibility(GONE);
        toggle = maxiToggle;
       
        if (duration > 0) {
          // The progress is a percentage, multiplied before dividing so integer division does not
          // give 0; for example, a position of 90 with a duration of 360 gives 9000 / 360 = 25.
          maxiSeekBar.setProgress(episode.playPosition() * 100 / duration);
          
          maxiDurationText.setText(StringFormatUtils.formatSeconds(duration));
          maxiDurationText.setVisibility(VISIBLE);
        } else {
          // No length information is available, so reset the seekbar and 
          // hide the duration
          maxiSeekBar.setProgress(0);
          maxiDurationText.setVisibility(INVISIBLE);
        }
        maxiSeekBar.setVisibility(VISIBLE);
        maxiPositionText.setVisibility(VISIBLE);
        maxiPositionText.setText(
            StringFormatUtils.formatSeconds(episode.playPosition()));
        // The secondary bar shows download progress; for example, 3000000 of 12000000 bytes gives
        // 25. When the total size is not above 0 and the download is incomplete, the secondary bar
        // is left as it was.
        if (isComplete) {
          maxiSeekBar.setSecondaryProgress(100);
        } else if (episode.totalSize() > 0) {
          maxiSeekBar.setSecondaryProgress(
              (int) (100.0 * episode.downloadedSize() / episode.totalSize()));
        }
      } else {
        miniLayout.setVisibility(VISIBLE);
        maxiLayout.setVisibility(GONE);
        toggle = miniToggle;
        
        this.miniTitle.setText(episode.source());
        
        StringBuffer currentTime = 
            new StringBuffer(StringFormatUtils
                .formatSeconds(episode.playPosition()));
        // This reads as the position, then a separator, then the duration; the duration part is
        // dropped when it is not above 0.
        if (duration > 0) {
          currentTime.append(getContext().getString(R.string.now_playing_time_separator))
              .append(StringFormatUtils.formatSeconds(
                  episode.duration()));
        }
        miniPositionText.setText(currentTime.toString());

      }
      
      if (app.isPlaying()) {
        toggle.setImageResource(R.drawable.pause);
      } else {
        toggle.setImageResource(R.drawable.play);
        // The loop ends only when paused and fully downloaded; while a download is still
        // incomplete, it keeps refreshing even when paused.
        if (isComplete) {
          stopUpdating();
        }
      }
    }
  }

  @Override
  public void onProgressChanged(SeekBar theSeekBar, int progress, boolean fromTouch) {
  }

  /**
   * Changes made while dragging are ignored; seeking happens only on release.
   */
  @Override
  public void onStartTrackingTouch(SeekBar theSeekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar theSeekBar) {
    // Progress is 0 to 100, so for example 40 becomes a fraction of 0.4.
    float fraction = 
      theSeekBar.getProgress() / 100.0f;
    Log.i(TAG, "change percentage to " + fraction);
    Intent intent = new Intent("com.google.android.apps.listen.MediaQueuePlayer.SEEK");
    intent.putExtra("EXTRA_FRACTION", fraction);
    getContext().sendBroadcast(intent);
    
    // The position text is set from the fraction times the duration without waiting for the next
    // refresh; for example, 0.4 × 300 = 120.
    maxiPositionText.setText(StringFormatUtils
        .formatSeconds((int) (episode.duration() * fraction)));
  }
  
  private MediaQueueReceiver mediaQueueReceiver;
  
  /**
   * NOTIFY_PLAY restarts the loop, which a skip or a completed pause may have stopped; NOTIFY_STOP
   * and NOTIFY_PAUSE only redraw once and leave the loop state as it is.
   */
  private class MediaQueueReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PLAY")) {
        startUpdating();
      } else if (action.equals("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_STOP") || 
               action.equals("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PAUSE")) {
        updateView();
      }
    }
  }  
}
