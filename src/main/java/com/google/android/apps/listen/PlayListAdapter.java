/*
 * Shows a two-group expandable list, "queued" and "newest" items, built from a small in-memory
 * cursor whose row positions pick each group's child query. Child rows are bound from item cursors
 * that the activity manages, and their download-status text is delegated to a
 * DownloadStatusUpdater that is marked busy while the list scrolls. The newest group also shows a
 * refresh-status line and, while expanded, a refresh button that may show a confirmation dialog
 * before broadcasting a refresh request. The status line is redrawn on bind, on resume, every 60
 * seconds through a Handler message and when a refreshed broadcast arrives. The owning activity
 * must call onResume and onPause in pairs, and onDestroy to release thumbnails.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.apps.listen.reader.Reader;

import java.util.LinkedList;

/**
 * A ListAdapter which populates top-level playlist categories such as "Queue"
 * or "New".
 */
class PlayListAdapter extends CursorTreeAdapter implements
        View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * Position of the newest-items row in the cursor built by factory; it must match case 1 in
     * getChildrenCursor.
     */
    private static final int FRESH_ITEMS_POS = 1;

    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * Stays null until the newest group is first bound, and setRefreshStatusText does nothing
     * until then.
     */
    private TextView statusView = null;
    private Handler handler;
    /**
     * Every holder made in newChildView is appended here and never removed, so onDestroy reaches
     * each thumbnail ever created.
     */
    private LinkedList<ViewHolder> viewHolders; // mainly to release resources
    private DownloadStatusUpdater downloadStatusUpdater;

    public PlayListAdapter(Cursor cursor, Activity activity,
            ExpandableListView listView) {
        super(cursor, activity);
        this.activity = activity;
        // A no-argument Handler binds to the Looper of the constructing thread, so delayed status
        // updates run on that thread.
        this.handler = new UpdateHandler();
        inflater = LayoutInflater.from(activity);
        viewHolders = new LinkedList<ViewHolder>();
        downloadStatusUpdater = new DownloadStatusUpdater(activity);

        // want to know when the list is scrolling or not so we
        // can avoid drawing download status when it won't be seen
        listView.setOnScrollListener(this);
    }

    /**
     * Registers the receiver that onPause unregisters, and the status update also schedules the
     * next 60-second tick.
     */
    public void onResume() {
        downloadStatusUpdater.onResume();
        IntentFilter f = new IntentFilter();
        f.addAction("com.google.android.apps.listen.reader.NOTIFY_REFRESHED");
        activity.registerReceiver(receiver, f);
        setRefreshStatusText();
    }

    public void onPause() {
        // Cancelling the pending tick stops the periodic loop while paused; unregisterReceiver
        // throws if onResume did not register the receiver first.
        handler.removeMessages(STATUS_REFRESH);
        activity.unregisterReceiver(receiver);
        downloadStatusUpdater.onPause();
    }

    public static PlayListAdapter factory(Activity activity,
            ExpandableListView listView) {
        // The "_id" column gives each group its id, and bindGroupView reads "title" as column
        // index 1.
        String[] COLUMN_NAMES = new String[] {
                "_id", "title"
        };
        MatrixCursor cursor =
            new MatrixCursor(COLUMN_NAMES, /* initialCapacity = */ 2);
        // Row order fixes the group positions: 0 is queued and 1 is newest, which
        // getChildrenCursor and FRESH_ITEMS_POS rely on.
        cursor.newRow()
                .add(1)
                .add(activity.getString(R.string.playlist_queued));
        cursor.newRow()
                .add(2)
                .add(activity.getString(R.string.playlist_newest));
        return new PlayListAdapter(cursor, activity, listView);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        Cursor childrenCursor;
        // Chooses the child query by the group's row position rather than by its id or title.
        switch (groupCursor.getPosition()) {
        case 0:
            childrenCursor = ItemUtil.getQueuedItemsCursor(
                    activity, ItemColumns.ITEM_PROJECTION, null);
            break;
        case 1:
            childrenCursor = ItemUtil.getFreshItemsCursor(
                    activity, ItemColumns.ITEM_PROJECTION, null);
            break;
        // Any position other than 0 or 1 gets null, so that group has no children.
        default:
            Log.e("Listen", "getChildrenCursor unexpected index");
            return null;
        }
        // Hands the cursor's lifecycle to the activity, which deactivates, requeries and closes it
        // as the activity stops, restarts and is destroyed.
        activity.startManagingCursor(childrenCursor);
        return childrenCursor;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor,
            boolean isExpanded, ViewGroup parent) {
        View retval = inflater.inflate(
                R.layout.episode_group, parent, false);
        return retval;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.refresh:
            // With no connection, a network failure dialog is shown and no refresh is requested.
            if (!HttpRequest.isConnected(activity)) {
                HttpRequest.networkFailureDialog(activity, false);
            } else {
                refreshDialog();
            }
            break;
        }
    }

    @Override
    public void bindGroupView(View view, Context context, Cursor cursor,
            boolean isExpanded) {
        // The same position drives the child count in the title, for example "New (12)", and picks
        // the newest group's extras.
        int position = cursor.getPosition();
        // show number of items in the list as title
        TextView title = (TextView) view.findViewById(R.id.title);

        // XXX: should query DB instead. This information is only accurate
        // for currently-cached items on this device.
        title.setText(
            cursor.getString(1) +
            " (" +
            getChildrenCount(position) +
            ")");

        // refresh status if on new items list
        if (position == FRESH_ITEMS_POS) {
            // Kept so that timer and broadcast updates can reach the status line of the most
            // recently bound newest-group view.
            statusView = (TextView) view.findViewById(R.id.refresh_status);
            statusView.setVisibility(View.VISIBLE);
            setRefreshStatusText();
        } else {
            view.findViewById(R.id.refresh_status).setVisibility(View.GONE);
        }

        // show "refresh" button if this is new items list and it is
        // expanded
        ImageButton refreshButton = (ImageButton)
            view.findViewById(R.id.refresh);
        // The button shows only on the newest group while it is expanded; making it non-focusable
        // lets the group row still take clicks to expand or collapse.
        if (position == FRESH_ITEMS_POS && isExpanded) {
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setFocusable(false);
            refreshButton.setOnClickListener(this);
        } else {
            refreshButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View newChildView(Context context, Cursor cursor,
            boolean isLastChild, ViewGroup parent) {
        View retval = inflater.inflate(
                R.layout.episode_item, parent, false);
        // The holder caches child lookups so that bindChildView, which runs on every rebind, needs
        // no findViewById calls.
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) retval.findViewById(R.id.title);
        holder.subtitle = (TextView) retval.findViewById(R.id.summary);
        holder.dateAndDuration =
            (TextView) retval.findViewById(R.id.date_duration);
        holder.thumbnail =
            (CachedImageView) retval.findViewById(R.id.thumbnail);
        holder.downloadProgress =
            (TextView) retval.findViewById(R.id.download_status);
        retval.setTag(holder);
        viewHolders.add(holder);
        return retval;
    }

    @Override
    public void bindChildView(View view, Context context, Cursor cursor,
            boolean isLastChild) {
        // Relies on the tag set in newChildView; a recycled view keeps its holder and only its
        // contents are replaced.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(ItemColumns.ITEM_TITLE_INDEX));
        holder.subtitle.setText(cursor.getString(ItemColumns.ITEM_SUBTITLE_INDEX));
        holder.thumbnail.setImageFromFeedId(cursor.getString(ItemColumns.ITEM_CHANNELGUID_INDEX));

        int duration = cursor.getInt(ItemColumns.ITEM_DURATION_INDEX);
        String timeInfo = StringFormatUtils.formatTimestampAndDuration(
                cursor.getLong(ItemColumns.ITEM_PUBDATE_INDEX), duration, context);
        holder.dateAndDuration.setText(timeInfo);

        // Stored on the holder and passed to the updater so that a recycled row shows the download
        // status of the item now bound to it.
        holder.fingerprint = cursor.getString(ItemColumns.ITEM_FINGERPRINT_INDEX);
        downloadStatusUpdater.bindView(holder.downloadProgress, holder.fingerprint);

        int listened = cursor.getInt(ItemColumns.ITEM_LISTENED_INDEX);

        // Items with a positive listened count get a gray title; zero or less stays white.
        if (listened > 0) {
            holder.title.setTextColor(Color.GRAY);
        } else {
            holder.title.setTextColor(Color.WHITE);
        }
    }

    /**
     * Holders stay in the list after release, so calling this twice releases each thumbnail again.
     */
    public void onDestroy() {
        for (ViewHolder holder : viewHolders) {
            holder.thumbnail.releaseResources();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // don't need to do anything with scroll event
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // Flinging or touch-scrolling marks the updater busy, and idle clears it; any other
            // scroll state leaves the flag unchanged.
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                downloadStatusUpdater.setBusy(true);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                downloadStatusUpdater.setBusy(false);
                break;
        }
    }

    // updates list view now and every 60 seconds in the future
    private void setRefreshStatusText() {
        if (statusView != null) {
            long timestamp = StreamUtil.getStreamRefreshTimestamp(activity,
                    Reader.getListenSubscriptionLabel(activity));
            // Both values are compared in seconds; for example, a refresh 90 s ago gives 90 ≥ 60
            // and shows the check text plus a formatted time, while one 30 s ago shows up to date.
            long currentTimestamp = System.currentTimeMillis() / 1000;
            // within the last minute, show "up to date" instead of a
            // timestamp
            if (currentTimestamp - timestamp >= 60) {
                StringBuffer stats = new StringBuffer();
                stats.append(activity.getString(R.string.refresh_check));
                stats.append(StringFormatUtils.formatTimestamp(timestamp,
                        activity));
                statusView.setText(stats);
            } else {
                statusView.setText(
                    activity.getString(R.string.refresh_up_to_date));
            }

            // this method is also called every 60 seconds, so needs to reset
            Message msg = handler.obtainMessage(STATUS_REFRESH);
            // Removing queued ticks before sending keeps at most one pending, whether this call
            // came from the timer, the broadcast, a bind or a resume.
            handler.removeMessages(STATUS_REFRESH);
            handler.sendMessageDelayed(msg, STATUS_REFRESH_DELAY);
        }
    }

    private void refreshDialog() {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // The preference defaults to true, so the dialog appears until the user unchecks its box.
        if (prefs.getBoolean("dialog_refresh_preference", true)) {
            // The single checkbox starts checked; unchecking it stores false, and later refreshes
            // then broadcast straight away.
            boolean[] initialSelection = { true };
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.dialog_refresh_preference))
                    .setPositiveButton(activity.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK sends the same refresh broadcast as the no-dialog branch
                                    // below.
                                    activity.sendBroadcast(new Intent(
                                            "com.google.android.apps.listen.ReaderService.ACTION_REFRESH_READER_ITEMS"));
                                }
                            })
                    .setNeutralButton(activity.getString(R.string.button_refresh_settings),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ListenPreferences.refreshSettingsDialog(activity);
                                }
                            })
                    .setMultiChoiceItems(R.array.show_skip_refresh, initialSelection,
                            new DialogInterface.OnMultiChoiceClickListener() {
                        // The choice is saved as soon as the box is toggled, even if the dialog is
                        // then dismissed without OK.
                        public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                            SharedPreferences.Editor prefsE =
                                    PreferenceManager.getDefaultSharedPreferences(activity).edit();
                            prefsE.putBoolean("dialog_refresh_preference", isChecked);
                            prefsE.commit();
                         }
                    }).show();
        } else {
            activity.sendBroadcast(new Intent(
                    "com.google.android.apps.listen.ReaderService.ACTION_REFRESH_READER_ITEMS"));
        }
    }

    private static final int STATUS_REFRESH = 1;
    /**
     * 60 × 1000 ms, so the status line is redrawn once a minute while the adapter is resumed.
     */
    private static final long STATUS_REFRESH_DELAY = 60 * 1000;

    /**
     * Handles only STATUS_REFRESH messages, so each delayed tick redraws the status and schedules
     * the next one.
     */
    private class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATUS_REFRESH:
                    setRefreshStatusText();
                    break;
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                Intent intent) {
            // Checks the action even though the registered filter has only this action, so any
            // other intent is ignored.
            if (intent.getAction().equals(
                    "com.google.android.apps.listen.reader.NOTIFY_REFRESHED")) {
                setRefreshStatusText();
            }
        }
    };

    private class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView dateAndDuration;
        CachedImageView thumbnail;
        TextView downloadProgress;
        /**
         * Fingerprint of the item last bound to this row.
         */
        String fingerprint;
        CacheRecord cacheRecord;
    }
}
