/*
 * Lists popular searches fetched once as JSON from the API and starts a search when a row is
 * tapped. onCreate sets up an empty adapter and hides the list; onResume registers the SD card
 * receiver, checks the card and, while the adapter is empty and no request is running, runs the
 * request on a shared thread pool. A successful response fills the adapter from parallel "display"
 * and "params" arrays, and onDone reveals the list and hides the loading view. onPause undoes the
 * receiver registration and pauses the now-playing view.
 */
package com.google.android.apps.listen;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularListActivity extends ListActivity implements
        AdapterView.OnItemClickListener {
    private static final String TAG = "Listen";
    /**
     * Base URL is taken from the "listen.api.url" system property when set, otherwise the default;
     * onResume appends "popular".
     */
    static final String API_URL = System.getProperty("listen.api.url", "http://api.example/");
    private ArrayAdapter<PopularSearchItem> adapter;
    private NowPlayingView nowPlaying;
    private View loadingView;
    /** Set while the popular request runs, so that a resume meanwhile starts no second one. */
    private boolean loading;
    private SdCardReceiver sdCardReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here, then registered in each onResume and unregistered in the matching
        // onPause.
        this.sdCardReceiver = new SdCardReceiver();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Typing on the keyboard with no focused text field starts a local search in this
        // activity.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        setContentView(R.layout.popular_list);
        setTitle(R.string.home_popular);

        this.adapter = new ArrayAdapter<PopularSearchItem>(this,
                android.R.layout.simple_list_item_1);
        setListAdapter(this.adapter);
        getListView().setOnItemClickListener(this);

        nowPlaying = (NowPlayingView) findViewById(R.id.now_playing_view);
        loadingView = findViewById(R.id.loading_view);
        // Stays hidden behind the loading view until the request's onDone runs.
        getListView().setVisibility(View.GONE);

    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Log.e(TAG, "onItemClick position " + position);
        ArrayAdapter<PopularSearchItem> clickAdapter =
                (ArrayAdapter<PopularSearchItem>) l.getAdapter();
        // The row's item supplies its display text as the search label and its params as the
        // query, with "popular" passed as the source.
        PopularSearchItem item = clickAdapter.getItem(position);
        SearchListActivity.startSearch(
                item.display,
                item.params,
                "popular",
                this);
    }

    @Override
    public void onPause() {
        super.onPause();
        nowPlaying.onPause();
        unregisterReceiver(sdCardReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        nowPlaying.onResume(null);

        registerReceiver(sdCardReceiver, SdCardReceiver.getIntentFilter());
        sdCardReceiver.checkSdCard(this);

        // After a successful fetch, later resumes find items and skip the request; after a
        // connection failure the adapter is empty, so a resume fetches again once loading has been
        // cleared.
        if (adapter.getCount() == 0 && !loading) {
            // fetch popular searches only while the list is still empty
            loading = true;
            String requestUrl = API_URL + "popular";
            SharedThreadPool.execute(
                new JsonRequestTask(this, requestUrl) {
                    @Override
                    protected void onAuthenticationFailed() {
                        HttpRequest.authenticationFailureDialog(
                                PopularListActivity.this);
                    }

                    @Override
                    protected void onConnectionFailed() {
                        HttpRequest.networkFailureDialog(PopularListActivity.this,
                                true);
                        // Clearing drops any rows already added, so the list stays empty and a
                        // later resume retries.
                        adapter.clear();
                    }

                    @Override
                    protected void onDone() {
                        loading = false;
                        getListView().setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onSuccess(JSONObject dictionary) {
                        try {
                            JSONArray display = dictionary.getJSONArray(
                                    "display");
                            JSONArray params = dictionary.getJSONArray(
                                    "params");
                            // Index i of each array forms one item, so display of two entries and
                            // params of two give two rows; a shorter params array makes getString
                            // throw, ending in the exception below.
                            for (int i = 0; i < display.length(); ++i) {
                                adapter.add(new PopularSearchItem(
                                        display.getString(i),
                                        params.getString(i)));
                            }
                        } catch (JSONException e) {
                            // A malformed reply is rethrown unchecked, with the JSON error as its
                            // cause.
                            throw new IllegalArgumentException(e);
                        }
                    }
                });
        }
        // Counted on every resume, whether or not a fetch started.
        Analytics.getInstance().trackPageView("/popular");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(
            R.menu.common_options,
            menu);
        menu.findItem(R.id.menu_home).setVisible(true);
        menu.findItem(R.id.menu_search).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MenuUtil handles the item first; only when it returns false does the default handling
        // run.
        return MenuUtil.onMenuItemSelected(this, item) ||
            super.onOptionsItemSelected(item);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, PopularListActivity.class);
        context.startActivity(intent);
    }

    private static class PopularSearchItem {
        public String display;
        public String params;

        public PopularSearchItem(String display, String params) {
            this.display = display;
            this.params = params;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows each row's toString, so only the display text appears in the
            // list.
            return display;
        }
    }
}
