/*
 * Lists the user's subscriptions sorted case-insensitively by title, below a header row whose
 * button opens AddSubscriptionActivity. The cursor comes from Reader through the adapter and is
 * managed by the activity. Opening the screen and each reader-sync broadcast both call
 * refreshSubscriptions, which either broadcasts a push of pending local changes or asks Reader to
 * refresh. Because the header takes list position 0, click and context-menu positions are reduced
 * by one before the cursor is read. Both receivers exist only between onResume and onPause, and
 * onPause also saves the scroll position that onResume restores.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.google.android.apps.listen.reader.Reader;

/**
 * Page which displays the user's subscriptions
 * 
 */
public class SubscriptionListActivity extends ListActivity implements View.OnCreateContextMenuListener {

  private SubscriptionListAdapter adapter;
  private SdCardReceiver sdCardReceiver;
  private BroadcastReceiver readerSyncReceiver;
  private NowPlayingView nowPlaying;
  /**
   * Set in onPause and passed to setSelection in onResume, so the list reopens at the row that was
   * at the top.
   */
  private int firstVisiblePosition = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    sdCardReceiver = new SdCardReceiver();
    setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

    // Each reader-sync notification reruns refreshSubscriptions. That method broadcasts another
    // push while changes remain pending, and otherwise refreshes from Reader.
    readerSyncReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        refreshSubscriptions();
      }
    };

    setContentView(R.layout.subscription_list);
    setTitle(R.string.screen_title_subscriptions);

    // Create header.
    View header = LayoutInflater.from(this).inflate(R.layout.subscription_header, null, false);
    // The header is added before setListAdapter, as ListView requires on older platform versions.
    // It becomes position 0, so every subscription's list position is one more than its cursor
    // row.
    getListView().addHeaderView(header);
    View button = header.findViewById(R.id.add_subscription_button);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(SubscriptionListActivity.this, AddSubscriptionActivity.class);
        startActivity(intent);
      }
    });

    adapter = new SubscriptionListAdapter();
    setListAdapter(adapter);
    
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
          Log.e("Listen", "Header clicked");
          // Header clicked.
        } else {
          // Subtracting one for the header gives the cursor row.
          listItemSelected(position - 1);
        }
      }});

    nowPlaying = (NowPlayingView) findViewById(R.id.now_playing_view);
    getListView().setOnCreateContextMenuListener(this);

    // Lets the activity deactivate and requery the adapter's cursor along with its own lifecycle.
    startManagingCursor(adapter.getCursor());
    refreshSubscriptions();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Listen for SD card mounting.
    registerReceiver(sdCardReceiver, SdCardReceiver.getIntentFilter());
    // Checked at once because broadcasts sent while the receiver was unregistered during pause
    // were not delivered.
    sdCardReceiver.checkSdCard(this);
    nowPlaying.onResume(null);
    // Registered only while resumed, paired with the unregister in onPause. Sync notifications are
    // therefore ignored while the screen is hidden.
    registerReceiver(readerSyncReceiver,
        new IntentFilter("com.google.android.apps.listen.ReaderService.NOTIFY_READER_CHANGES_PUSHED"));
    setSelection(firstVisiblePosition);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Both receivers were registered in onResume. Unregistering a receiver that is not registered
    // throws an IllegalArgumentException, so these calls depend on that pairing.
    unregisterReceiver(sdCardReceiver);
    unregisterReceiver(readerSyncReceiver);
    nowPlaying.onPause();
    firstVisiblePosition = getListView().getFirstVisiblePosition();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.common_options, menu);
    menu.findItem(R.id.menu_home).setVisible(true);
    menu.findItem(R.id.menu_search).setVisible(true);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return MenuUtil.onMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
  }

  // Refresh subscriptions from the server, possibly forcing a replay of
  // any locally pending changes.
  private void refreshSubscriptions() {
    // upload local changes to the server
    if (Reader.areReaderSubscriptionChangesPending(this)) {
      // When local changes are pending, they are pushed through a broadcast instead of refreshing.
      // readerSyncReceiver reruns this method when the NOTIFY_READER_CHANGES_PUSHED broadcast
      // arrives.
      Intent intent = new Intent("com.google.android.apps.listen.ReaderService.ACTION_PUSH_READER_CHANGES");
      sendBroadcast(intent);
    } else {
      // just refresh subscriptions
      Reader.refreshSubscriptions(ListenApp.getApplication());
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Row 0 is the header, which is no subscription.
    if (((AdapterView.AdapterContextMenuInfo) menuInfo).position > 0) {
      // Only subscription rows get the unsubscribe entry, so onContextItemSelected never sees
      // position 0.
      menu.add(0, R.id.unsubscribe_context_menu, 0, getString(R.string.unsubscribe_context_menu));
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.unsubscribe_context_menu:
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor cursor = adapter.getCursor();
        // Position minus one maps the list row back to the cursor row, matching the click handler.
        // It cannot go negative, because the menu exists only for positions above 0.
        cursor.moveToPosition(info.position -1);
        String feedId = cursor.getString(adapter.idIndex);
        Reader.removeSubscription(feedId, this);
        Analytics.getInstance().trackEvent("feed", "delete", null, 1);
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Respond to a click on one of the listview's items.
   */
  private void listItemSelected(int position) {
    Cursor cursor = adapter.getCursor();
    cursor.moveToPosition(position);

    // Resolves the _ID column by name on each click. The context menu uses the cached
    // adapter.idIndex, which points at the same column.
    int idCol = cursor.getColumnIndex(BaseColumns._ID);
    String feedId = cursor.getString(idCol);
    FeedListActivity.startActivity(this, feedId);
  }
      
  private class SubscriptionListAdapter extends CursorAdapter {
    
    int idIndex;
    int titleIndex;
    int countIndex;
    LayoutInflater inflater;
    
    public SubscriptionListAdapter() {
      // The cursor is queried once, ordered by title ignoring case. The column indexes below are
      // resolved once and reused for every row that bindView fills.
      super(SubscriptionListActivity.this, Reader.getSubscriptionsItemsCursor(SubscriptionListActivity.this, SubscriptionsColumns.TITLE + " COLLATE NOCASE ASC"));
      
      idIndex = getCursor().getColumnIndex(BaseColumns._ID);
      titleIndex = getCursor().getColumnIndex(SubscriptionsColumns.TITLE);
      countIndex = getCursor().getColumnIndex(BaseColumns._COUNT);
      inflater = LayoutInflater.from(SubscriptionListActivity.this);
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      
      // Set title.
      String title = cursor.getString(titleIndex);
      ((TextView) view.findViewById(R.id.subscription_title)).setText(title);
      
      // Set the unread count.
      int unreadCount = cursor.getInt(countIndex);
      TextView unreadView = (TextView) view.findViewById(R.id.subscription_unread);
      // Zero, one, several and negative counts each get their own text. For example, 3 shows "3"
      // followed by the unread suffix, while a negative count hides the view.
      if (unreadCount == 0) {
        unreadView.setText(getText(R.string.subscription_all_read));
        
        // dim the 'all read' indicator
        unreadView.setTextAppearance(context, R.style.TextSmall_Dim);
        unreadView.setVisibility(View.VISIBLE);
      } else if (unreadCount == 1) {
        unreadView.setText(getText(R.string.subscription_one_unread_suffix));
        // Every visible branch resets the style and visibility, because recycled rows may still
        // carry the dim style or GONE from an earlier binding.
        unreadView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        unreadView.setVisibility(View.VISIBLE);
      } else if (unreadCount > 1) {
        unreadView.setText(Integer.toString(unreadCount) + getText(R.string.subscription_unread_suffix));
        unreadView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        unreadView.setVisibility(View.VISIBLE);
      } else {
        // Negative count, hide the indicator.
        unreadView.setVisibility(View.GONE);
      }

      // Set the thumbnail.
      String id = cursor.getString(idIndex);
      CachedImageView iconView = (CachedImageView) view.findViewById(R.id.feed_thumbnail);
      // The thumbnail is looked up by the row's feed id.
      iconView.setImageFromFeedId(id);
    }
  
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // Only inflates the row. CursorAdapter calls bindView afterwards, and for recycled rows, to
      // fill in the data.
      return inflater.inflate(R.layout.subscription_item, parent, false);
    }
  
  }
}
