package com.google.android.apps.listen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.google.android.apps.listen.reader.Reader;

/** Draw a button which shows the user's subscription status to a given feed, 
 * and pops up a warning if they attempt to unsubscribe
 */ 
class SubscriptionButtonController {
  private CompoundButton button;
  private String feedId;
  private String feedTitle;

  public SubscriptionButtonController(CompoundButton button, String feedId, String feedTitle) {
    this.button = button;
    setItem(feedId, feedTitle);
  }

  public void setItem(String feedId, String feedTitle) {
    this.feedId = feedId;
    this.feedTitle = feedTitle;
    update();
  }

  /**
   * The listener is detached while the state is set from the stored subscription. Otherwise a
   * refresh would subscribe the user or open the unsubscribe dialog.
   */
  public void update() {
    button.setOnCheckedChangeListener(null);
    button.setChecked(Reader.isSubscribed(button.getContext(), feedId));
    button.setOnCheckedChangeListener(listener);
  }

  CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {      
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Checking subscribes at once. Unchecking only asks, and the button stays unchecked until
      // the user answers.
      if (isChecked){
        Reader.addSubscription(feedId, feedTitle, buttonView.getContext());
      } else {
        // Display popup warning - are you sure you want to unsubscribe?
        final String id = feedId;
        final String title = feedTitle;
        final Context context = buttonView.getContext();
        new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.unsubscribe_title))
            .setMessage(context.getString(R.string.unsubscribe_message_start)
              + title
              + context.getString(R.string.unsubscribe_message_end))
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Back or a touch outside keeps the subscription, so the button shows it again.
                update();
              }
            })
            .setNegativeButton(context.getString(R.string.unsubscribe_cancel_button), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // restore the button's checked status without
                // triggering the listener.
                buttonView.setOnCheckedChangeListener(null);
                // Re-checked with the listener detached, so no second subscribe request is sent.
                buttonView.setChecked(true);
                buttonView.setOnCheckedChangeListener(listener);
              }
            })
            .setPositiveButton(context.getString(R.string.unsubscribe_confirm_button), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Reader.removeSubscription(id, context);
              }
            })
            .show();
      }
    }};
}
