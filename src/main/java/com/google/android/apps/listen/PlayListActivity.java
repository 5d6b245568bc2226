/*
 * Lists episodes in an expandable list, expands its first two groups on each resume and opens a
 * tapped episode's details through PlayActivity.start. A long press on an episode row builds a
 * context menu from that episode's current play, queue, listened and download state, and keeps the
 * episode in contextEpisode until an item is chosen and handed to EpisodeHelper. While resumed it
 * registers an SD-card receiver and a receiver that toasts feed-refresh notices, and it restores
 * the scroll position saved on pause. start() launches it with a list type and a title in the
 * intent.
 */
package com.google.android.apps.listen;

import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

/** An ExpandableList View of episodes */
public class PlayListActivity extends ExpandableListActivity
    implements View.OnCreateContextMenuListener, ExpandableListView.OnChildClickListener,
    ExpandableListView.OnGroupClickListener {
  private static final String TAG = "Listen";

  /**
   * Extra keys for the list type and title that start() writes.
   */
  private static final String INTENT_TYPE =
      "com.google.android.apps.listen.PlayListActivity.INTENT_TYPE";
  private static final String INTENT_TITLE =
      "com.google.android.apps.listen.PlayListActivity.INTENT_TITLE";

  /**
   * Set when a context menu is built and read when one of its items is chosen, so it always
   * belongs to the last long-pressed row.
   */
  private Episode contextEpisode;
  PlayListAdapter adapter;
  private SdCardReceiver sdCardReceiver;
  private BroadcastReceiver refreshStatusReceiver;
  /**
   * One toast is reused, so a burst of refresh notices replaces its text instead of queueing many
   * toasts.
   */
  private Toast toast;
  private NowPlayingView nowPlaying;

  // Scroll position kept across pause and resume
  private int firstVisiblePosition = 0;

  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sdCardReceiver = new SdCardReceiver();
    setContentView(R.layout.play_list);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    // Title comes from the intent; without the extra, null is passed.
    setTitle(getIntent().getStringExtra(INTENT_TITLE));

    adapter = PlayListAdapter.factory(this, getExpandableListView());

    setListAdapter(adapter);

    ExpandableListView listView = getExpandableListView();
    listView.setOnChildClickListener(this);
    listView.setOnGroupClickListener(this);
    // Lets focusable views inside rows take focus.
    listView.setItemsCanFocus(true);
    listView.setOnCreateContextMenuListener(this);

    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

    refreshStatusReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The toast text is a fixed prefix followed by the broadcast's title extra.
        if (action.equals("com.google.android.apps.listen.reader.NOTIFY_REFRESHED_STATUS")) {
          toast.setText(context.getString(R.string.playlist_toast_refresh)
              + intent.getStringExtra("title"));
          toast.show();
        }
      }
    };

    nowPlaying = (NowPlayingView) findViewById(R.id.now_playing_view);
  }

  /** {@inheritDoc} */
  @Override
  public void onResume() {
    super.onResume();
    // Passes no episode, so the view has no particular episode to show here.
    nowPlaying.onResume(null);
    adapter.onResume();
    registerReceiver(sdCardReceiver, SdCardReceiver.getIntentFilter());
    IntentFilter f = new IntentFilter();
    f.addAction("com.google.android.apps.listen.reader.NOTIFY_REFRESHED_STATUS");
    registerReceiver(refreshStatusReceiver, f);
    sdCardReceiver.checkSdCard(this);

    // Always expand the first two groups.
    getExpandableListView().expandGroup(0);
    // The groups are collapsed again in onStop, so each return starts from these two.
    getExpandableListView().expandGroup(1);
    // Restores the row saved in onPause; on the first resume it is 0, the top.
    getExpandableListView().setSelection(firstVisiblePosition);
  }

  /** {@inheritDoc} */
  @Override
  public void onPause() {
    super.onPause();
    nowPlaying.onPause();
    adapter.onPause();
    unregisterReceiver(sdCardReceiver);
    unregisterReceiver(refreshStatusReceiver);

    // Saved here and read in onResume, and only kept while this instance lives.
    firstVisiblePosition = getExpandableListView().getFirstVisiblePosition();
  }

  /** {@inheritDoc} */
  @Override
  public void onDestroy() {
    // The adapter is released before the activity's own teardown.
    adapter.onDestroy();
    super.onDestroy();
  }

  /** {@inheritDoc} */
  @Override
  public void onStop() {
    // Paired with the expandGroup calls in onResume.
    getExpandableListView().collapseGroup(0);
    getExpandableListView().collapseGroup(1);

    super.onStop();
  }

  /** {@inheritDoc} */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // everything is shared between groups except playing, which is conditionally enabled.

    ExpandableListView.ExpandableListContextMenuInfo info =
        (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
    // Only episode rows get a menu; a long press on a group header builds nothing.
    int type = ExpandableListView.getPackedPositionType(info.packedPosition);

    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
      // The child row's id is used as the episode's database id.
      long id = info.id;

      contextEpisode = ItemUtil.queryEpisode(this, id);

      menu.add(1, R.id.play_context_menu, 0, getString(R.string.play_context_menu));
      // Playing is disabled when this episode is already the player's current one; the other
      // groups stay enabled.
      menu.setGroupEnabled(1, !isCurrentlyPlaying(contextEpisode.fingerprint()));

      // A non-zero queueTime means queued, so move and dequeue are offered; otherwise only queue
      // is.
      if (contextEpisode.queueTime() != 0) {
        menu.add(2, R.id.queue_top_context_menu, 0, getString(R.string.queue_top_context_menu));
        menu.add(2, R.id.queue_bottom_context_menu, 0, getString(R.string.queue_bottom_context_menu));
        menu.add(2, R.id.dequeue_context_menu, 0, getString(R.string.dequeue_context_menu));
      } else {
        menu.add(2, R.id.queue_context_menu, 0, getString(R.string.queue_context_menu));
      }

      menu.add(0, R.id.more_episodes_context_menu, 0,
          getString(R.string.more_episodes_context_menu));

      if (contextEpisode.listened()) {
        menu.add(2, R.id.mark_not_listened_context_menu, 0,
            getString(R.string.mark_not_listened_context_menu));
      } else {
        menu.add(2, R.id.mark_listened_context_menu, 0,
            getString(R.string.mark_listened_context_menu));
      }


      // Determine whether download menu item should be inserted.
      CacheRecord cacheRecord = ListenApp.getCacheRecord(contextEpisode.fingerprint());
      // A download is offered only when a cache record exists and is neither complete nor active;
      // no record means no item.
      if (cacheRecord != null) {
        if (cacheRecord.statusCode != ItemColumns.STATUS_COMPLETE &&
            cacheRecord.statusCode != ItemColumns.STATUS_ACTIVE) {
          menu.add(0, R.id.download_context_menu, 0, getString(R.string.download_context_menu));
        }
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // EpisodeHelper acts on the stored episode, then the default result is returned.
    EpisodeHelper.onContextItemSelected(this, item, contextEpisode);

    return super.onContextItemSelected(item);
  }
  
  /** Return true if there is a currently playing episode and its fingerprint
   * matches the provided one
   */
  public boolean isCurrentlyPlaying(String fingerprint) {
    Episode episode = getCurrentlyPlayingEpisode();

    // Both a missing playing episode and a fingerprint mismatch give false.
    return (episode != null && episode.fingerprint().equals(fingerprint));
  }

  /** 
   * @return the currently playing episode, or null if nothing is playing
   */
  public Episode getCurrentlyPlayingEpisode() {
    // Asked from the application each call, so the answer follows the player.
    Episode episode = ListenApp.getApplication().getCurrentEpisode();
    if (episode != null) {
      Log.d(TAG, "isPlayer and playing " + episode.fingerprint());
    } else {
      Log.d(TAG, "isPlayer and not playing");
    }

    return (episode);
  }

  /** {@inheritDoc} */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.common_options, menu);

    menu.findItem(R.id.menu_home).setVisible(true);
    menu.findItem(R.id.menu_search).setVisible(true);
    // Clear-queue is shown only on this screen, on top of the shared items.
    menu.findItem(R.id.menu_clear_queue).setVisible(true);
    return super.onCreateOptionsMenu(menu);
  }

  /** {@inheritDoc} */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Shared menu items are handled first, the rest go to the default.
    if (MenuUtil.onMenuItemSelected(this, item)) {
      return (true);
    }

    return super.onOptionsItemSelected(item);
  }

  /** {@inheritDoc} */
  public boolean onChildClick(ExpandableListView parent, View v,
      int groupPosition, int childPosition, long id) {
    // Show the details of the clicked episode.
    PlayActivity.start(this, ItemUtil.queryEpisode(this, id));
    // Returning true marks the click as handled.
    return (true);
  }

  /** {@inheritDoc} */
  public boolean onGroupClick(ExpandableListView parent, View v,
      int groupPosition, long id) {
    // No current actions for this to do anything.
    return (false);
  }

  /**
   * Stores the list type by its toString and the title as the activity's title.
   */
  public static void start(Context context, Episode.ListType queueType, String title) {
    Intent intent = new Intent(context, PlayListActivity.class);
    intent.putExtra(INTENT_TYPE, queueType.toString());
    intent.putExtra(INTENT_TITLE, title);
    context.startActivity(intent);
  }
}
