package com.google.android.apps.listen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

/**
 * Class for receiving SD card notifications.
 */
class SdCardReceiver extends BroadcastReceiver {

  private static final String TAG = "Listen";
  private AlertDialog noSdCardDialog = null;

  /**
   * Checks the mounting status of the SD card. Shows a non-cancelable "No SD card"
   * dialog while the card is not mounted and dismisses it once the card is mounted.
   */
  void checkSdCard(Context context) {
    Log.d(TAG, "checkSdCard");
    // show a dialog saying that the app needs a SD card
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // Reuse the dialog so repeated broadcasts don't stack several dialogs.
      if (noSdCardDialog == null) {
        noSdCardDialog = new AlertDialog.Builder(context)
            .setTitle(R.string.no_sd_card_title)
            .setMessage(R.string.no_sd_card_message)
            .setCancelable(false)
            .create();
      }
      noSdCardDialog.show();
    } else {
      if (noSdCardDialog != null) {
        noSdCardDialog.dismiss();
        // Cleared so the next unmount builds a fresh dialog.
        noSdCardDialog = null;
      }
    }
  }

  /**
   * Checks the status of the SD card when receiving a media notification.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "checkSdCard intent received");
    checkSdCard(context);
  }

  static IntentFilter getIntentFilter() {
    IntentFilter sdCardFilter = new IntentFilter();
    // A shared card is not mounted for the app, so it also shows the dialog.
    sdCardFilter.addAction(Intent.ACTION_MEDIA_SHARED);
    sdCardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    sdCardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
    // Media broadcasts carry a file: URI, and a filter without a data scheme never matches intents
    // that have data.
    sdCardFilter.addDataScheme("file");
    return sdCardFilter;
  }

}
