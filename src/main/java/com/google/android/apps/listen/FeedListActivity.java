/*
 * Shows one feed's episodes in a list, with a header (thumbnail, author, title, queue and mark
 * buttons) above it and a load-more footer below it. When newCursorNeeded is set, onResume reads
 * the feed id from the intent, closes any old StreamCursor, builds a new one and gives it to
 * FeedListAdapter. The adapter's onContentChanged then refreshes the footer and header each time
 * the cursor data changes. Broadcast receivers registered in onResume and removed in onPause
 * switch to the empty view or show a refresh toast. Item clicks, context menus and the refresh
 * menu item act on the episode or feed under the cursor.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.listen.reader.Reader;
import com.google.android.apps.listen.reader.StreamCursor;

/**
 * Shows details about a particular feed (podcast show) including the programs
 * within it.
 */
public class FeedListActivity extends ListActivity
    implements AdapterView.OnItemClickListener {

  /**
   * Intent extra key; startActivity writes it, and onResume and onNewIntent read it.
   */
  private static final String FEED_ID_KEY = "FeedId";

  private NowPlayingView nowPlaying;

  /**
   * Paused and resumed with the activity; bindView gives it each row's status view and
   * fingerprint.
   */
  private DownloadStatusUpdater downloadStatusUpdater;

  /**
   * Replaced in onResume whenever newCursorNeeded is set. setHeader, loadMoreItems, the context
   * menu and onContentChanged read it directly, so they rely on onResume having run first.
   */
  private StreamCursor streamCursor;

  private SdCardReceiver sdCardReceiver;
  private BroadcastReceiver noItemsReceiver;
  private BroadcastReceiver refreshStatusReceiver;

  /**
   * Starts true so the first onResume builds a cursor; onNewIntent sets it again only when the
   * feed id changes.
   */
  private boolean newCursorNeeded = true;
  private String feedId;
  private String feedTitle;
  /**
   * Decides whether the header is filled from onResume, whether the listened column is read, and
   * whether listened items appear in the context menu.
   */
  private boolean isSubscribedToFeed;

  private FeedListAdapter feedListAdapter;

  private View headerView;

  /**
   * Holds the load-more button, and shows only while the cursor reports more items.
   */
  private View footer;

  /**
   * Progress indicator shown while a load is in flight and hidden again in onContentChanged.
   */
  private View footerLoadingView;
  private Button queueNewButton;
  private Button markAllListenedButton;

  /**
   * Episode under the long-pressed row; onCreateContextMenu sets it and onContextItemSelected uses
   * it.
   */
  private Episode menuEpisode = null;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // Volume keys adjust the music stream while this screen is showing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    sdCardReceiver = new SdCardReceiver();
    
    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    
    LayoutInflater inflater = LayoutInflater.from(this);

    headerView = inflater.inflate(R.layout.program_list_header, null, false);
    // The view starts off invisible
    headerView.setVisibility(View.INVISIBLE);

    // Inflate the footer and add it to the listview before
    // setListAdapter() is called.
    footer = inflater.inflate(R.layout.load_more_episodes_footer, null, false);
    footerLoadingView = footer.findViewById(R.id.load_more_episodes_progress);
    
    footerLoadingView.setVisibility(View.INVISIBLE);
    footer.findViewById(R.id.search_more_results).setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            loadMoreItems();
          }
        });        

    setContentView(R.layout.feed_list);

    nowPlaying = (NowPlayingView) findViewById(R.id.now_playing_view);

    getListView().addFooterView(footer);

    // The header is added as not selectable. It takes list position 0, so onItemClick and
    // onCreateContextMenu subtract one to get the cursor row.
    getListView().addHeaderView(headerView, null, false);
    // Starts with no cursor; onResume supplies one through changeCursor.
    feedListAdapter = new FeedListAdapter(this, null);
    setListAdapter(feedListAdapter);

    queueNewButton = (Button) findViewById(R.id.button_queue_new);
    queueNewButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        feedListAdapter.queueNew();
      }
    });

    markAllListenedButton = (Button) findViewById(R.id.button_mark_all_listened);
    markAllListenedButton.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            feedListAdapter.markAllAsListened();
          }
        });

    // register context menu
    getListView().setOnCreateContextMenuListener(this);

    getListView().setOnItemClickListener(this);
    getListView().setFocusableInTouchMode(true);

    // Hide the listview.
    getListView().setVisibility(View.GONE);

    downloadStatusUpdater = new DownloadStatusUpdater(this);

    // Show the empty state when the stream has no valid items
    noItemsReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {

        // Both receivers are registered with the same two-action filter, so each checks the action
        // before acting.
        if (intent.getAction().equals("com.google.android.apps.listen.StreamCursor.NOTIFY_NO_VALID_ITEMS")) {
          findViewById(R.id.loading_view).setVisibility(View.GONE);
          findViewById(R.id.no_results_view).setVisibility(View.VISIBLE);
        }
      }
    };

    // Indicate when this feed has been refreshed.
    refreshStatusReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {

        // Only refreshes of the feed being shown produce a toast.
        if (intent.getAction().equals("com.google.android.apps.listen.reader.NOTIFY_REFRESHED_STATUS")
            && feedId.equals(intent.getStringExtra("id"))) {

          Toast.makeText(context, context.getString(R.string.playlist_toast_refresh)
            + feedTitle, Toast.LENGTH_SHORT).show();
        }
      }
    };    
  }
  
  /**
   * Shows the spinner and asks the cursor for the next batch; onContentChanged hides the spinner
   * when the data arrives.
   */
  private void loadMoreItems() {
    footerLoadingView.setVisibility(View.VISIBLE);
    streamCursor.load(this);
  }

  @Override
  public void onPause() {
    super.onPause();

    nowPlaying.onPause();

    // Must stay paired with the three registrations in onResume, because unregistering a receiver
    // that isn't registered throws IllegalArgumentException.
    unregisterReceiver(sdCardReceiver);
    unregisterReceiver(noItemsReceiver);
    unregisterReceiver(refreshStatusReceiver);

    downloadStatusUpdater.onPause();
  }
  
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Expects the new intent to carry a feed id. The cursor is rebuilt only when the id differs
    // from the current intent's id, so reopening the same feed keeps the loaded list.
    if (!intent.getStringExtra(FEED_ID_KEY).equals(
        getIntent().getStringExtra(FEED_ID_KEY))) {
      newCursorNeeded = true;
    }
    // onResume reads the feed id from getIntent(), so the new intent must replace the old one
    // before the resume.
    setIntent(intent);
  }

  @Override
  public void onResume() {
    super.onResume();

    nowPlaying.onResume(null);

    // Register receivers and check the sd card state.
    registerReceiver(sdCardReceiver, SdCardReceiver.getIntentFilter());
    sdCardReceiver.checkSdCard(this);
    
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.google.android.apps.listen.StreamCursor.NOTIFY_NO_VALID_ITEMS");
    filter.addAction("com.google.android.apps.listen.reader.NOTIFY_REFRESHED_STATUS");
    // Each receiver gets both actions and filters by action itself.
    registerReceiver(noItemsReceiver,  filter);
    registerReceiver(refreshStatusReceiver,  filter);

    // Runs on the first resume and after onNewIntent switched to a different feed; the flag is
    // cleared first so later resumes reuse the cursor.
    if (newCursorNeeded) {
      newCursorNeeded = false;

      feedId = getIntent().getStringExtra(FEED_ID_KEY);
      if (feedId == null) {
        finish();
      }

      Log.i("Listen", "Request episodes for " + feedId);

      isSubscribedToFeed = Reader.isSubscribed(this, feedId);
      // An unsubscribed feed has no stored title, and must not keep the previous feed's.
      feedTitle = null;
      if (isSubscribedToFeed) {
        feedTitle = Reader.subscriptionTitle(this, feedId);
      }
      if (streamCursor != null) {
        // The old cursor is no longer managed before it is closed, so the activity stops tracking
        // it once it is closed here.
        stopManagingCursor(streamCursor);
        streamCursor.close();
      }

      // Make a new cursor for the new feed.
      streamCursor = StreamCursor.factory(this, feedId, feedTitle, isSubscribedToFeed);

      // Unsubscribed feeds get their header later, when onContentChanged calls setHeader after
      // data arrives.
      if (isSubscribedToFeed) {
        setHeader();
      }

      // The loading view stays up until data arrives or noItemsReceiver swaps in the no-results
      // view.
      findViewById(R.id.no_results_view).setVisibility(View.GONE);
      findViewById(R.id.loading_view).setVisibility(View.VISIBLE);

      startManagingCursor(streamCursor);
      // Goes through the overridden changeCursor, which also re-reads the cached column indices.
      feedListAdapter.changeCursor(streamCursor);
    }

    downloadStatusUpdater.onResume();
    
    Analytics.getInstance().trackPageView("/program_list");
  }

  @Override
  public void onDestroy() {
    // The header thumbnail's resources are released before the activity is torn down.
    CachedImageView image =
        ((CachedImageView)
                headerView.findViewById(R.id.program_thumbnail));
    image.releaseResources();

    super.onDestroy();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.common_options, menu);
    menu.findItem(R.id.menu_home).setVisible(true);
    menu.findItem(R.id.menu_search).setVisible(true);
    menu.findItem(R.id.menu_refresh_feed).setVisible(true);
    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * Non-null while a refresh is running; repeated refresh taps are ignored until onPostExecute
   * clears it.
   */
  private AsyncTask<Void, Void, Boolean> currentTask = null;
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.menu_refresh_feed && currentTask == null) {
      currentTask = new FeedRefreshTask().execute();
    }

    // The refresh item still goes on to MenuUtil and the superclass after the task is started.
    return MenuUtil.onMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
  }

  /**
   * Callback function that if a particular episode in the list is clicked,
   * tell the play activity to start playing it.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Adding a header and footer makes the list wrap feedListAdapter in a HeaderViewListAdapter,
    // so the cursor has to be taken from the wrapped adapter.
    CursorAdapter ca = (CursorAdapter) ((HeaderViewListAdapter) parent.getAdapter())
        .getWrappedAdapter();
    Cursor cursor = ca.getCursor();

    // Get offset by 1 to account for header view
    cursor.moveToPosition(position - 1);

    PlayActivity.start(this, StreamCursor.cursorRowToEpisode(this, cursor));
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Offset by 1 to account for header view
    int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - 1;
    // streamCursor is the same object the adapter holds after changeCursor, so it can be
    // positioned directly.
    streamCursor.moveToPosition(position);
    menuEpisode = StreamCursor.cursorRowToEpisode(this, streamCursor);
    
    // queue context menu item -- item is either 'queue' or 'dequeue'
    if (menuEpisode.queueTime() != 0) {
      // A non-zero queue time means the episode is already queued, so dequeue is offered instead
      // of queue.
      menu
        .add(1, R.id.dequeue_context_menu, 0,
             getString(R.string.dequeue_context_menu));
    } else {
      menu
      .add(1, R.id.queue_context_menu, 0,
           getString(R.string.queue_context_menu));      
    }

    // listened (marked as played or not played) menu item
    if (isSubscribedToFeed) {
      // Only one of mark listened and mark not listened is offered, whichever is the opposite of
      // the current state.
      if (menuEpisode.listened()) {
        menu
          .add(2, R.id.mark_not_listened_context_menu, 0,
               getString(R.string.mark_not_listened_context_menu));
      } else {
        menu
          .add(2, R.id.mark_listened_context_menu, 0,
               getString(R.string.mark_listened_context_menu));      
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Always reports the item as handled.
    EpisodeHelper.onContextItemSelected(this, item, menuEpisode);
    return true;
  }
  
  /**
   * Fill in the program list header with tidbits from the current
   * stream cursor and the feed properties.
   */
  private void setHeader() {
    // Called from onResume for subscribed feeds and from onContentChanged on every data change, so
    // it must cope with an empty cursor.
    CachedImageView image = (CachedImageView)
        headerView.findViewById(R.id.program_thumbnail);
    image.setImageFromFeedId(feedId);

    // The author comes from the first row, so an empty cursor leaves the author text as it was.
    if (streamCursor.getCount() > 0) {      
      TextView authorView = (TextView) headerView.findViewById(R.id.program_author);
      streamCursor.moveToPosition(0);
      String author = streamCursor.getString(streamCursor.getColumnIndex("author"));
      authorView.setText(author);
    }
    
    TextView title = (TextView) headerView.findViewById(R.id.program_title);
    title.setText(streamCursor.getTitle());
    
    // The buttons act on listened and queue state, so they show only for a subscribed feed.
    if (isSubscribedToFeed) {
      queueNewButton.setVisibility(View.VISIBLE);
      markAllListenedButton.setVisibility(View.VISIBLE);
    } else {
      queueNewButton.setVisibility(View.GONE);
      markAllListenedButton.setVisibility(View.GONE);
    }

    headerView.setVisibility(View.VISIBLE);
  }
  /**
   * Helper method that starts the feed list activity
   * with a given feed id.
   *
   * @param context current application context.
   * @param feedId the feed id to show details for.
   */
  protected static void startActivity(Context context, String feedId) {
    Log.i("Listen", "FeedList for " + feedId);
    
    Intent intent = new Intent(context, FeedListActivity.class);
    intent.putExtra(FeedListActivity.FEED_ID_KEY, feedId);
    // Reorder-to-front brings an existing instance forward, and onNewIntent then decides whether
    // the feed changed.
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    context.startActivity(intent);
  }

  /**
   * Fetches the feed off the main thread, starting from the stream's oldest stored timestamp, and
   * records a new refresh time only when the fetch reports success.
   */
  private class FeedRefreshTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      long oldestTimestamp = StreamUtil.getStreamOldestTimestamp(FeedListActivity.this, feedId);
      return Reader.refreshFeedSynchronous(FeedListActivity.this, feedId, oldestTimestamp);
    }

    @Override
    protected void onPostExecute(Boolean retVal) {
      if (retVal) {
        StreamUtil.updateStreamRefreshTimestamp(FeedListActivity.this, feedId);
      }
      // Clearing the task on every outcome lets the next refresh tap start a new one.
      currentTask = null;
    }
  }
  
  
  
  /**
   * Constructed with auto-requery on, so changes to the cursor's data reach onContentChanged.
   */
  private class FeedListAdapter extends CursorAdapter {

    // Cached indices into cursor columns.
    int titleIndex;
    int listenedIndex;
    int summaryIndex;
    int pubdateIndex;
    int fingerprintIndex;

    /** Used to inflate the row view */
    private LayoutInflater inflater = null;

    public FeedListAdapter(Activity activity, Cursor cursor) {
      super(activity, cursor, true);

      inflater = LayoutInflater.from(activity);

      if (cursor != null) {
        onChangeCursor(cursor);
      }
    }

    @Override
    public void changeCursor(Cursor cursor) {
      super.changeCursor(cursor);
      // Column indices are re-read after each swap, because a new cursor may order its columns
      // differently.
      onChangeCursor(cursor);
    }

    private void onChangeCursor(Cursor cursor) {
      // Pre-fetch commonly used indices.
      titleIndex = cursor.getColumnIndex("title");
      listenedIndex = cursor.getColumnIndex("listened");
      summaryIndex = cursor.getColumnIndex("summary");
      pubdateIndex = cursor.getColumnIndex("pubDate");
      fingerprintIndex = cursor.getColumnIndex("fingerprint");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // Only a new row's views are looked up here; bindView reuses them through the tag.
      View view = inflater.inflate(R.layout.program_list_item, null, false);

      ViewHolder holder = new ViewHolder();

      holder.title = (TextView) view.findViewById(R.id.program_list_item_title);
      holder.subtitle = (TextView) view.findViewById(R.id.program_list_item_subtitle);
      holder.dateAndDuration =
          (TextView) view.findViewById(R.id.program_list_item_date_and_duration);
      holder.downloadProgress = (TextView) view.findViewById(R.id.download_status);

      view.setTag(holder);
      return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // Reuse the holder to avoid find view ID's on the Views again
      ViewHolder holder = (ViewHolder) view.getTag();

      holder.title.setText(cursor.getString(titleIndex));

      boolean isListened = false;
      // For unsubscribed feeds the listened column isn't read and titles are always white; for
      // example, a listened value of 1 turns the title grey only for subscribed feeds.
      if (isSubscribedToFeed) {
        isListened = cursor.getInt(listenedIndex) != 0;
      }

      holder.title.setTextColor(isListened ? Color.GRAY : Color.WHITE);
      holder.subtitle.setText(cursor.getString(summaryIndex));

      // The publication date is passed with a duration of 0.
      long timestamp = cursor.getInt(pubdateIndex);
      holder.dateAndDuration.setText(StringFormatUtils
          .formatTimestampAndDuration(timestamp, 0, context));

      String fingerprint = cursor.getString(fingerprintIndex);
      // The fingerprint links this row's status text to its download entry in the updater.
      downloadStatusUpdater.bindView(holder.downloadProgress, fingerprint);
    }

    @Override
    public void onContentChanged() {
      // Runs when the cursor's data changes: the spinner is hidden, the footer stays only while
      // more items remain, and the header is refilled.
      super.onContentChanged();
      footerLoadingView.setVisibility(View.INVISIBLE);
      footer.setVisibility(streamCursor.hasMoreItems() ? View.VISIBLE : View.GONE);
      setHeader();
    }

    /**
     * Holds each of the list row's views so that it only needs
     * to find those by id once.
     */
    class ViewHolder {
      /**
       * newView fills only title, subtitle, dateAndDuration and downloadProgress.
       */
      TextView title;
      TextView subtitle;
      TextView summary;
      TextView dateAndDuration;
      String fingerprint;
      CacheRecord cacheRecord;
      TextView downloadProgress;
      CachedImageView thumbnail;
    }

    /**
     * Shows a single-choice dialog. The chosen index picks the matching entry of values_queue_new,
     * which is parsed as an integer count; for example, picking index 2 uses values_queue_new[2].
     * The toast then reports how many episodes were queued, or that none were.
     */
    void queueNew() {
      final Activity activity = FeedListActivity.this;

      new AlertDialog.Builder(FeedListActivity.this)
      .setTitle(getText(R.string.button_queue_new))
      .setSingleChoiceItems(R.array.entries_queue_new, -1,
                            new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int item) {
                                String value = getResources()
                                    .getStringArray(R.array.values_queue_new)[item];
                                int items = ItemUtil.queueNew(activity, feedId, Integer
                                    .parseInt(value));
                                String text;
                                if (items == 0) {
                                  text = activity.getText(R.string.queue_new_none).toString();
                                } else {
                                  text = activity.getText(R.string.queue_new_toast_prefix)
                                          + Integer.toString(items)
                                          + activity.getText(R.string.queue_new_toast_suffix);
                                }
                                // The dialog closes as soon as a choice is made, before the toast
                                // shows.
                                dialog.dismiss();
                                Toast.makeText(FeedListActivity.this,
                                               text, Toast.LENGTH_SHORT).show();
                              }
                            }).show();
    }

    /**
     * Asks for confirmation before changing every episode's listened state. The feed id and title
     * are captured when the dialog is built, and a null title (unsubscribed feed) selects the
     * generic message.
     */
    public void markAllAsListened() {
      final Activity activityContext = FeedListActivity.this;

      final String theFeedId = FeedListActivity.this.feedId;
      final String feedTitle = FeedListActivity.this.feedTitle;

      String message;
      if (feedTitle == null) {
        message = activityContext.getString(R.string.mark_all_as_read_all_message);
      } else {
        message = activityContext.getString(R.string.mark_all_as_read_feed_message_start)
                + feedTitle
                + activityContext.getString(R.string.mark_all_as_read_feed_message_end);
      }

      new AlertDialog.Builder(FeedListActivity.this)
          .setTitle(activityContext.getString(R.string.mark_all_as_read_title))
          .setMessage(message)
          .setNeutralButton(activityContext.getString(R.string.mark_all_as_unread_confirm_button),
                            new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                // The neutral button does the opposite of the title, marking every
                                // episode as not listened.
                                ItemUtil.setListened(activityContext, theFeedId, false);
                              }
                            })
      .setPositiveButton(activityContext.getString(R.string.mark_all_as_read_confirm_button),
                         new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                             ItemUtil.setListened(activityContext, theFeedId, true);
                           }
                         }).show();
    }
  }
}
