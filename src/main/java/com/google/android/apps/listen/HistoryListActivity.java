/*
 * Shows the listening history as a list bound to the cursor from ItemUtil.getHistoryCursor.
 * Tapping a row opens that episode in PlayActivity, and a long press offers play, more episodes
 * and, for a complete or active cache record, remove. The inner cursor adapter fills each row and
 * hands its status view and fingerprint to a DownloadStatusUpdater, which it marks busy while the
 * list scrolls. onResume and onPause forward to the now-playing view, the adapter and the SD card
 * receiver in pairs, and onPause saves the scroll position that onResume restores.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;

public class HistoryListActivity extends ListActivity implements View.OnCreateContextMenuListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "Listen";

    private SdCardReceiver sdCardReceiver;
    private HistoryListCursorAdapter adapter;
    private Episode contextEpisode;
    private NowPlayingView nowPlaying;
    /**
     * Index of the top visible row, saved in onPause and restored in onResume; it starts at 0, so
     * the first showing begins at the top.
     */
    private int firstVisiblePosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdCardReceiver = new SdCardReceiver();
        setContentView(R.layout.history_list);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        // startManagingCursor lets the activity deactivate and requery this cursor along with its
        // own lifecycle.
        Cursor cursor = ItemUtil.getHistoryCursor(this, 0L);
        startManagingCursor(cursor);
        ListView listView = getListView();
        // The adapter needs the ListView because its constructor registers itself as the list's
        // scroll listener.
        adapter = new HistoryListCursorAdapter(this, cursor, listView);
        setListAdapter(adapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(this);
        nowPlaying = (NowPlayingView) findViewById(R.id.now_playing_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        nowPlaying.onResume(null);
        adapter.onResume();
        // The receiver is registered here and unregistered in onPause. checkSdCard runs at once
        // because no broadcast reaches the receiver while it is unregistered.
        registerReceiver(sdCardReceiver, SdCardReceiver.getIntentFilter());
        sdCardReceiver.checkSdCard(this);
        this.setSelection(firstVisiblePosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        nowPlaying.onPause();
        adapter.onPause();
        unregisterReceiver(sdCardReceiver);
        // Read while pausing so the next onResume can scroll back to the same row.
        firstVisiblePosition = getListView().getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        // Releases the thumbnail resources of every row holder before the activity is torn down.
        adapter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu info id is the adapter's row id, the same id onItemClick uses to load an
        // episode. The episode is kept in contextEpisode so onContextItemSelected acts on it after
        // the menu closes.
        long id = ((AdapterView.AdapterContextMenuInfo)menuInfo).id;
        Log.d(TAG, "onCreateContextMenu with id:" + id);
        contextEpisode = ItemUtil.queryEpisode(this, id);
        // Play sits alone in group 1 so that the final step can disable just that entry while this
        // episode is playing; the other entries are in group 0 and stay enabled.
        menu.add(1, R.id.play_context_menu, 0, getString(R.string.play_context_menu));
        menu.add(0, R.id.more_episodes_context_menu, 0, getString(R.string.more_episodes_context_menu));
        CacheRecord cacheRecord = ListenApp.getCacheRecord(contextEpisode.fingerprint());
        // A null record, or any status other than complete or active, leaves the remove entry out.
        if (cacheRecord != null &&
           (cacheRecord.statusCode == ItemColumns.STATUS_COMPLETE ||
            cacheRecord.statusCode == ItemColumns.STATUS_ACTIVE)) {
            menu.add(0, R.id.remove_episode_context_menu, 0, getString(R.string.remove_context_menu));
        }
        menu.setGroupEnabled(1, !isCurrentlyPlaying(contextEpisode.fingerprint()));
    }

    /**
     * Compares fingerprints with the application's current episode; returns false whenever nothing
     * is playing.
     */
    public boolean isCurrentlyPlaying(String fingerprint) {
        Episode playing = getCurrentlyPlayingEpisode();
        return playing != null && playing.fingerprint().equals(fingerprint);
    }

    public Episode getCurrentlyPlayingEpisode() {
        Episode playing = ListenApp.getApplication().getCurrentEpisode();
        if (playing != null) {
            Log.d(TAG, "isPlayer and playing " + playing.fingerprint());
        } else {
            Log.d(TAG, "isPlayer and not playing");
        }
        return playing;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The handler gets the episode saved when the menu was built, and the superclass result is
        // still returned.
        EpisodeHelper.onContextItemSelected(this, item, contextEpisode);
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_options, menu);
        menu.findItem(R.id.menu_home).setVisible(true);
        menu.findItem(R.id.menu_search).setVisible(true);
        menu.findItem(R.id.menu_clear_history).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shared menu items are handled by MenuUtil; when it reports them consumed, the superclass
        // is skipped.
        if (MenuUtil.onMenuItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The episode is queried again on each tap from the row id.
        PlayActivity.start(this, ItemUtil.queryEpisode(this, id));
    }

    /**
     * Start HistoryListActivity
     *
     * @param context Context used to start the activity
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, HistoryListActivity.class));
    }

    /**
     * Turns cursor rows into episode rows and forwards the list's scroll state to the download
     * status updater.
     */
    class HistoryListCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener {

        private LayoutInflater inflater = null;
        private DownloadStatusUpdater downloadStatusUpdater;
        /**
         * Only grows. Because CursorAdapter reuses row views, its size follows the number of row
         * views created, not the number of cursor rows.
         */
        private LinkedList<ViewHolder> viewHolders;

        public HistoryListCursorAdapter(Activity activity, Cursor cursor, ListView listView) {
            super(activity, cursor);
            inflater = LayoutInflater.from(activity);
            viewHolders = new LinkedList<ViewHolder>();
            downloadStatusUpdater = new DownloadStatusUpdater(activity);
            listView.setOnScrollListener(this);
        }

        public void onResume() {
            downloadStatusUpdater.onResume();
        }

        public void onPause() {
            downloadStatusUpdater.onPause();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.episode_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.subtitle = (TextView) view.findViewById(R.id.summary);
            holder.dateAndDuration = (TextView) view.findViewById(R.id.date_duration);
            holder.thumbnail = (CachedImageView) view.findViewById(R.id.thumbnail);
            holder.downloadProgress = (TextView) view.findViewById(R.id.download_status);
            view.setTag(holder);
            // keep the holder so its thumbnail resources can be released in onDestroy
            viewHolders.add(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder was attached in newView, so no view lookups are repeated when a row is
            // rebound.
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(cursor.getString(ItemColumns.ITEM_TITLE_INDEX));
            holder.subtitle.setText(cursor.getString(ItemColumns.ITEM_SUBTITLE_INDEX));
            holder.thumbnail.setImageFromFeedId(cursor.getString(ItemColumns.ITEM_CHANNELGUID_INDEX));
            int duration = cursor.getInt(ItemColumns.ITEM_DURATION_INDEX);
            long date = cursor.getLong(ItemColumns.ITEM_PUBDATE_INDEX);
            String dateAndDuration = StringFormatUtils.formatTimestampAndDuration(date, duration, context);
            holder.dateAndDuration.setText(dateAndDuration);
            // The fingerprint is stored on the holder and passed with the status view, so the
            // updater learns which episode a reused view now shows.
            holder.fingerprint = cursor.getString(ItemColumns.ITEM_FINGERPRINT_INDEX);
            downloadStatusUpdater.bindView(holder.downloadProgress, holder.fingerprint);
            // Only the value 1 counts as listened and greys the title; any other value gives a
            // white title.
            boolean isListened = cursor.getInt(ItemColumns.ITEM_LISTENED_INDEX) == 1;
            holder.title.setTextColor(isListened ? Color.GRAY : Color.WHITE);
        }

        public void onDestroy() {
            for (ViewHolder holder : viewHolders) {
                holder.thumbnail.releaseResources();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Idle clears the busy flag and both kinds of scrolling set it; any other state leaves
            // it unchanged.
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                downloadStatusUpdater.setBusy(false);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  // same as SCROLL_STATE_FLING
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                downloadStatusUpdater.setBusy(true);
                break;
            }
        }

        /**
         * Holds the child views found once in newView, so bindView does not search the row again.
         */
        private class ViewHolder {
            TextView title;
            TextView subtitle;
            TextView dateAndDuration;
            CachedImageView thumbnail;
            TextView downloadProgress;
            CacheRecord cacheRecord;
            String fingerprint;
        }
    }
}
