/*
 * Runs a paged episode search against the web API and shows the results in a list with a load-more
 * footer. onCreate takes the query string and title from the launch intent and builds the views
 * hidden. onResume requests the first page while the adapter is empty, and each page is appended
 * to the adapter, whose count becomes the next start offset. Row taps open the episode screen, and
 * the context menu captures the row's episode for the shared episode actions plus subscribe. The
 * now-playing view, the download status and the SD card receiver are paused and resumed with the
 * activity.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.listen.reader.Reader;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the episodes the search API finds, a page at a time. A search comes either from the
 * platform's search box (ACTION_SEARCH) or from startSearch, for example a popular entry.
 */
public class SearchListActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Intent extra keys that startSearch writes and onCreate reads back when the intent is not a
     * platform search.
     */
    private static final String DISPLAY_KEY = "display";
    private static final String PARAMS_KEY = "params";
    private static final String SOURCE_KEY = "source";

    /** The query string sent to the API, without the paging offset. */
    private String params;
    private SearchResultsAdapter adapter;
    private ListView listView;
    private NowPlayingView nowPlaying;
    private View loadingView;
    private View noResultsView;
    private View footer;
    private View moreButton;
    private View moreProgress;
    /**
     * Binds each row's status text to the row's fingerprint, and is paused and resumed with the
     * activity.
     */
    private DownloadStatusUpdater downloadStatusUpdater;
    /**
     * Held between menu creation and item selection, since the selection callback does not carry
     * the row.
     */
    private Episode contextEpisode;
    /**
     * Registered in onResume and unregistered in onPause, so it only listens while the activity is
     * in the foreground.
     */
    private SdCardReceiver sdCardReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.sdCardReceiver = new SdCardReceiver();

        // Volume keys adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Typing on this screen starts a new local search.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        setContentView(R.layout.search);

        Intent intent = getIntent();
        String display;
        String source;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // A typed query is kept for the search box's recent suggestions.
            String query = intent.getStringExtra(SearchManager.QUERY);
            new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY,
                    SearchSuggestionProvider.MODE).saveRecentQuery(query, null);
            display = query;
            // For example, the query "tech news" becomes q=tech+news. Only this path encodes;
            // params from startSearch are used as given.
            params = "q=" + URLEncoder.encode(query);
            source = "query";
        } else {
            // All three extras come from startSearch; an intent without them leaves these values
            // null.
            display = intent.getStringExtra(DISPLAY_KEY);
            params = intent.getStringExtra(PARAMS_KEY);
            source = intent.getStringExtra(SOURCE_KEY);
        }
        setTitle(getString(R.string.search_title_prefix) + display);
        // Counts one search event per activity creation, labelled with the source.
        Analytics.getInstance().trackEvent("search", source, null, 1);

        downloadStatusUpdater = new DownloadStatusUpdater(this);
        adapter = new SearchResultsAdapter(this);

        // The footer must be added before setAdapter. It is not selectable, so list positions
        // stay equal to result positions.
        footer = LayoutInflater.from(this).inflate(R.layout.search_footer, null, false);
        moreButton = footer.findViewById(R.id.search_more_results);
        moreProgress = footer.findViewById(R.id.search_more_results_progress);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The footer button reuses loadResults, which takes the next offset from the
                // adapter's count.
                loadResults();
            }
        });
        // Shown by the first page only when more results follow.
        footer.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.search_result_list);
        listView.addFooterView(footer, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Long-pressing a row opens the menu built in onCreateContextMenu below.
        listView.setOnCreateContextMenuListener(this);
        // Stays hidden behind the loading view until the first page arrives.
        listView.setVisibility(View.GONE);

        nowPlaying = (NowPlayingView) findViewById(R.id.now_playing_view);
        loadingView = findViewById(R.id.loading_view);
        noResultsView = findViewById(R.id.no_results_view);
    }

    @Override
    public void onPause() {
        super.onPause();
        nowPlaying.onPause();
        downloadStatusUpdater.onPause();
        // Unregistering a receiver that is not registered throws, so this call must stay paired
        // with the registration in onResume.
        unregisterReceiver(sdCardReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        nowPlaying.onResume(null);
        downloadStatusUpdater.onResume();

        registerReceiver(sdCardReceiver, SdCardReceiver.getIntentFilter());
        // Checks the card state directly, in addition to waiting for broadcasts.
        sdCardReceiver.checkSdCard(this);

        // As in the popular list, the first page is requested again on each resume while the list
        // is still empty.
        if (adapter.getCount() == 0) {
            loadResults();
        }
        Analytics.getInstance().trackPageView("/search");
    }

    @Override
    public void onDestroy() {
        for (EpisodeAdapter.ViewHolder holder : adapter.getViewHolders()) {
            // Releases the thumbnail of every row view the adapter has made.
            holder.thumbnail.releaseResources();
        }
        super.onDestroy();
    }

    /**
     * Requests the page that starts after the results already listed. The first page shows the
     * loading view, later pages the footer's progress.
     */
    private void loadResults() {
        // An empty adapter means the first page, so the no-results view from an earlier empty
        // answer is hidden again.
        if (adapter.getCount() == 0) {
            noResultsView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            // Disabled until the page arrives, so the same page is not requested twice.
            moreButton.setEnabled(false);
            moreProgress.setVisibility(View.VISIBLE);
        }
        // The start offset is the number of results already listed; for example, with 20 results
        // shown and params q=jazz, the URL ends in search?q=jazz&start=20.
        String requestUrl = PopularListActivity.API_URL + "search?" + params
                + "&start=" + adapter.getCount();
        // The request runs on the shared pool rather than on the UI thread.
        SharedThreadPool.execute(
            new JsonRequestTask(this, requestUrl) {
                @Override
                protected void onAuthenticationFailed() {
                    // Shows the shared dialog for an authentication failure.
                    HttpRequest.authenticationFailureDialog(SearchListActivity.this);
                }

                @Override
                protected void onConnectionFailed() {
                    // Without any results there is nothing to show, so the screen closes. A failed
                    // "load more" keeps the list and its button for another try.
                    HttpRequest.networkFailureDialog(SearchListActivity.this,
                            adapter.getCount() == 0);
                }

                @Override
                protected void onDone() {
                    // Runs whatever the outcome, so no progress view stays up.
                    loadingView.setVisibility(View.GONE);
                    moreProgress.setVisibility(View.INVISIBLE);
                    moreButton.setEnabled(true);
                }

                @Override
                protected void onSuccess(JSONObject dictionary) {
                    try {
                        // Appends after the results already listed, which moves the next start
                        // offset forward by the page's length.
                        adapter.addItems(dictionary.getJSONArray("items"));
                        // The footer offers the next page only while the server has more.
                        footer.setVisibility(dictionary.getBoolean("more")
                                ? View.VISIBLE : View.GONE);
                    } catch (JSONException e) {
                        // A reply without the items array or the more flag ends as an unchecked
                        // exception.
                        throw new IllegalArgumentException(e);
                    }
                    // Called after addItems so the list redraws with the new rows.
                    adapter.notifyDataSetChanged();
                    // The list is revealed on the first non-empty page; an empty first answer
                    // shows the no-results view instead.
                    if (adapter.getCount() == 0) {
                        noResultsView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            });
    }

    /**
     * Opens the tapped result on the episode screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position works as a result index because the footer is the only extra row and comes
        // after all results.
        PlayActivity.start(this, adapter.getEpisode(this, position));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is registered only on listView, so menuInfo is the adapter kind and its
        // position indexes the results.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        contextEpisode = adapter.getEpisode(this, position);

        menu.add(0, R.id.play_context_menu, 0, getString(R.string.play_context_menu));
        menu.add(0, R.id.queue_context_menu, 0, getString(R.string.queue_context_menu));
        menu.add(0, R.id.more_episodes_context_menu, 0,
                getString(R.string.more_episodes_context_menu));
        // Subscribe is offered only for a feed not yet subscribed.
        if (!Reader.isSubscribed(this, contextEpisode.channelGuid())) {
            menu.add(0, R.id.subscribe_context_menu, 0,
                    getString(R.string.subscribe_context_menu));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // contextEpisode was captured in onCreateContextMenu for the row that opened the menu.
        if (item.getItemId() == R.id.subscribe_context_menu) {
            // Handled here because EpisodeHelper has no subscribe case; the feed guid and source
            // come from the captured episode.
            Reader.addSubscription(contextEpisode.channelGuid(), contextEpisode.source(), this);
            return true;
        }
        // Ids that EpisodeHelper doesn't know fall through to the platform handler.
        return EpisodeHelper.onContextItemSelected(this, item, contextEpisode)
                || super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_options, menu);
        // This screen shows the home and search items of the shared menu.
        menu.findItem(R.id.menu_home).setVisible(true);
        menu.findItem(R.id.menu_search).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MenuUtil handles the shared items, and anything else goes to the platform.
        return MenuUtil.onMenuItemSelected(this, item) ||
            super.onOptionsItemSelected(item);
    }

    /**
     * Starts a search.
     *
     * @param display what the user reads, shown after the title prefix.
     * @param params the query string sent to the API.
     * @param source where the search came from, tracked as an analytics event.
     * @param context used to start the activity.
     */
    public static void startSearch(String display, String params, String source,
            Context context) {
        // The intent carries no search action, so onCreate reads these extras instead of
        // SearchManager.QUERY.
        Intent intent = new Intent(context, SearchListActivity.class);
        intent.putExtra(DISPLAY_KEY, display);
        intent.putExtra(PARAMS_KEY, params);
        intent.putExtra(SOURCE_KEY, source);
        context.startActivity(intent);
    }

    /**
     * Shows each result with its title, feed title, summary, date and duration, feed thumbnail
     * and download status.
     */
    private class SearchResultsAdapter extends JsonEpisodeAdapter {

        /**
         * Rows use the episode_item layout, and their view holders are made and filled through the
         * two overrides below.
         */
        public SearchResultsAdapter(Context context) {
            super(context, R.layout.episode_item);
        }

        @Override
        protected ViewHolder createViewHolder(View container) {
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) container.findViewById(R.id.title);
            holder.searchSubscriptionView =
                (TextView) container.findViewById(R.id.search_subscription_display);
            // The row layout hides the feed title, which only search results show.
            holder.searchSubscriptionView.setVisibility(View.VISIBLE);
            holder.summary = (TextView) container.findViewById(R.id.summary);
            holder.dateAndDuration = (TextView) container.findViewById(R.id.date_duration);
            holder.thumbnail = (CachedImageView) container.findViewById(R.id.thumbnail);
            holder.downloadProgress = (TextView) container.findViewById(R.id.download_status);
            return holder;
        }

        @Override
        protected void fillViewFromJson(ViewHolder holder, JSONObject feedItem)
                throws JSONException {
            holder.title.setText(feedItem.getString("title"));
            // Kept on the holder as well as shown, so the row's feed title can be read from the
            // holder.
            holder.searchSubscription = feedItem.getString("feed_title");
            holder.searchSubscriptionView.setText(holder.searchSubscription);
            holder.summary.setText(feedItem.getString("summary"));
            // A missing duration passes -1, while a missing title, summary, timestamp or feed URL
            // throws JSONException to the caller.
            holder.dateAndDuration.setText(StringFormatUtils.formatTimestampAndDuration(
                    feedItem.getLong("timestamp"), feedItem.optInt("duration", -1), context));
            // The thumbnail is keyed by the feed id derived from the feed URL.
            holder.thumbnail.setImageFromFeedId(Reader.getFeedId(feedItem.getString("feed_url")));
            // The download status binding below is keyed on this fingerprint.
            holder.fingerprint = ItemUtil.getFingerprint(feedItem);
            downloadStatusUpdater.bindView(holder.downloadProgress, holder.fingerprint);
        }

        /**
         * Returns null instead of throwing when the JSON at this position lacks what the
         * fingerprint needs.
         */
        public String getEpisodeFingerprint(int position) {
            try {
                return ItemUtil.getFingerprint(getFeedItemJson(position));
            } catch (JSONException e) {
                return null;
            }
        }

        public String getEpisodeFeedTitle(int position) {
            return getFeedItemString(position, "feed_title");
        }

        public String getEpisodeFeedId(int position) {
            // Derives the id the same way the thumbnail does, from the item's feed_url.
            return Reader.getFeedId(getFeedItemString(position, "feed_url"));
        }
    }
}
