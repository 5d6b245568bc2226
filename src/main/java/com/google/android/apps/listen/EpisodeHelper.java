/*
 * Maps the episode context menu ids to actions and wraps the queue and listened-state changes that
 * need a follow-up. Every queue change goes through ItemUtil and then broadcasts
 * Episode.NOTIFY_QUEUED, so receivers learn of it. Marking an episode listened writes the flag to
 * the episode object, then its stored row, then the reader, in that order.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.google.android.apps.listen.reader.Reader;

/**
 * Episode actions shared by the list screens' context menus and the episode screen.
 */
class EpisodeHelper {

    /**
     * Static helpers only; never instantiated.
     */
    private EpisodeHelper() {
    }

    /**
     * Acts on a context menu item for the given episode. Returns true when the item id is one of
     * the episode entries and false otherwise, so the caller can pass unknown items on.
     */
    static boolean onContextItemSelected(Activity activity, MenuItem item, Episode episode) {
        // Each handled case breaks to the shared return true, and an id not listed falls to
        // default and returns false without acting.
        switch (item.getItemId()) {
            case R.id.play_context_menu:
                ListenApp.playEpisode(activity, episode);
                break;
            case R.id.queue_context_menu:
                addToPlayQueue(activity, episode, false);
                break;
            case R.id.dequeue_context_menu:
                deleteFromPlayQueue(activity, episode);
                break;
            case R.id.queue_top_context_menu:
                // The queue moves don't go through addToPlayQueue, so they send the broadcast
                // themselves.
                ItemUtil.moveToQueueTop(activity, episode);
                activity.sendBroadcast(new Intent(Episode.NOTIFY_QUEUED));
                break;
            case R.id.queue_bottom_context_menu:
                ItemUtil.moveToQueueBottom(activity, episode);
                activity.sendBroadcast(new Intent(Episode.NOTIFY_QUEUED));
                break;
            case R.id.more_episodes_context_menu:
                FeedListActivity.startActivity(activity, episode.channelGuid());
                break;
            case R.id.mark_listened_context_menu:
                setListened(activity, episode, true);
                break;
            case R.id.mark_not_listened_context_menu:
                setListened(activity, episode, false);
                break;
            case R.id.download_context_menu:
                ListenApp.startDownloadEpisode(activity, episode);
                break;
            case R.id.remove_episode_context_menu:
                ListenApp.removeDownloadEpisode(episode);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Queues the episode (storing it first if it has no row yet) and tells the downloader.
     */
    static void addToPlayQueue(Context context, Episode episode, boolean autoQueued) {
        ItemUtil.addToQueue(context, episode, autoQueued);
        context.sendBroadcast(new Intent(Episode.NOTIFY_QUEUED));
    }

    /**
     * Mirrors addToPlayQueue: it removes the episode through ItemUtil and then broadcasts the same
     * NOTIFY_QUEUED action.
     */
    static void deleteFromPlayQueue(Context context, Episode episode) {
        ItemUtil.removeFromQueue(context, episode);
        context.sendBroadcast(new Intent(Episode.NOTIFY_QUEUED));
    }

    /**
     * Stores the listened flag and queues the change for the reader server.
     */
    private static void setListened(Context context, Episode episode, boolean listened) {
        // Setting the in-memory flag first keeps this object in step with the row written below,
        // for screens that still hold it.
        episode.setListened(listened);
        ContentValues values = new ContentValues();
        // Stored as 1 or 0, and this is the only column in the update.
        values.put("listened", listened ? 1 : 0);
        ItemUtil.update(context, episode, values);
        Reader.setListened(context, episode, listened);
    }
}
