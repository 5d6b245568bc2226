package com.google.android.apps.listen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

/**
 * This BroadcastReceiver handles and passes on all Headset Key Events. These
 * events are received as Intents with the
 * {@link Intent#ACTION_MEDIA_BUTTON} action. A single click of the headset
 * button is used for "play/pause" and a double-click for "skip to next".
 */
public class HeadsetEventReceiver extends BroadcastReceiver {
  private static final String TAG = "Listen";

  /** Double-clicking the headset controls must occur w/ in 300ms of the last press */
  private static final int DOUBLE_CLICK_MILLIS = 300;
  
  /** Whether headset keys are handled when the app isn't foregrounded. */
  protected static boolean headsetEnabledInBackground = false;

  /** time of the last single headset button click (used for double-click detection) */
  private static long lastClickTime = 0;

  @Override
  public void onReceive(Context context, Intent intent) {
  	Log.e(TAG, "** App is isAppForeground:" + ListenApp.isAppForeground(context));
    // Key events are dropped while the app is in the background unless background handling is
    // enabled.
    if (!headsetEnabledInBackground && !ListenApp.isAppForeground(context)) {
      Log.d(TAG, "HeadsetEventReceiver headsetEnabledInBackground:true");
      return;
    }

    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    if (event != null) {
      // on key down events only
      if (event.getAction() == KeyEvent.ACTION_DOWN 
          && event.getRepeatCount() == 0) {
        switch (event.getKeyCode()) {
          case KeyEvent.KEYCODE_MEDIA_STOP:
            context.sendBroadcast(new Intent(
                "com.google.android.apps.listen.MediaQueuePlayer.PAUSE"));
            break;
          case KeyEvent.KEYCODE_MEDIA_NEXT:
          case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            context.sendBroadcast(new Intent(
                "com.google.android.apps.listen.MediaQueuePlayer.NEXT"));
            break;
          case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
          case KeyEvent.KEYCODE_MEDIA_REWIND:
            context.sendBroadcast(new Intent(
                "com.google.android.apps.listen.MediaQueuePlayer.PREVIOUS"));
            break;
          case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
          case KeyEvent.KEYCODE_HEADSETHOOK:

            // Pseudo double clicks are detected using the
            // time since the last click action.
            long eventTime = event.getEventTime();
            // lastClickTime is static because each broadcast may reach a new receiver instance.
            // The first click has already sent PLAYPAUSE, so a double click toggles playback and
            // then skips to the next item.
            if (eventTime - lastClickTime < DOUBLE_CLICK_MILLIS) {
              // DoubleClick

              // Since single click starts / pauses the media player,
              // double-click should skip to next stream
              context.sendBroadcast(new Intent(
                  "com.google.android.apps.listen.MediaQueuePlayer.NEXT"));

              // On a double-click event, set the lastClickTime to be 0 so
              // that a following click starts a new sequence.
              lastClickTime = 0;
            } else {
              // SingleClick

              context.sendBroadcast(new Intent(
                  "com.google.android.apps.listen.MediaQueuePlayer.PLAYPAUSE"));

              // Times come from the key event's own clock, so both clicks are compared on the same
              // base.
              lastClickTime = eventTime;
            }
            break;
        }
      } 
    }
  }
}
