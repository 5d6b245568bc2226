/*
 * Home screen with four entries (queued, subscribed, popular, history), each opening its own list
 * screen when tapped. On its first start it runs a chain of steps. The terms screen is shown if
 * the stored accepted version is below ACCEPT_VERSION_CODE, then the account dialog if no account
 * is saved, then a subscription refresh through Reader. onActivityResult resumes the chain after
 * each launched screen, and a result other than OK at either step finishes the activity. The
 * history entry is dimmed and ignores taps while the history count is zero; this is re-checked on
 * each resume.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.listen.reader.Reader;

public class HomeActivity extends ListActivity implements AdapterView.OnItemClickListener {
    private static final int ACCOUNT_REQUEST = 2;    // used on startActivityForResult
    private static final int TOS_REQUEST = 3;
    private static final int ACCEPT_VERSION_CODE = 118;    // signals when new terms of service need to be accepted for a new app version
    private static final String PREF_FILE_NAME = "Listen";
    private static final String ACCEPT_KEY = "accept_version";
    /**
     * Instance field, so the chain runs once per activity instance rather than on every return to
     * the foreground; a recreated activity runs it again.
     */
    private boolean isStarted = false;
    private NowPlayingView nowPlaying;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        setContentView(R.layout.home_list);
        setListAdapter(new HomeAdapter(this));
        getListView().setOnItemClickListener(this);

        nowPlaying = (NowPlayingView)findViewById(R.id.now_playing_view);
        ImageButton searchBox = (ImageButton)findViewById(R.id.search_box);
        searchBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSearchRequested();    // launch the search activity
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isStarted) {
            isStarted = true;
            startTermsOfServiceDialog();
        }
    }

    private void startTermsOfServiceDialog() {
        // Mode 0 opens the private preferences file; a missing key reads as 0, so a first run
        // always fails the version check.
        SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, 0);
        int acceptVersion = settings.getInt(ACCEPT_KEY, 0);
        // For example, a stored 117 shows the terms screen, while a stored 118 or higher goes
        // straight to the account step.
        if (acceptVersion < ACCEPT_VERSION_CODE) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("accepted", false);
            // TOS_REQUEST lets onActivityResult route this screen's answer back into the chain.
            startActivityForResult(intent, TOS_REQUEST);
        } else {
            startAccountDialog();
        }
    }

    private void startAccountDialog() {
        String currentAccount = ListenPreferences.getAccountSharedPreference(this);
        // A null account means none has been chosen yet; the dialog's answer comes back under
        // ACCOUNT_REQUEST.
        if (currentAccount == null) {
            Intent intent = new Intent(this, AccountDialog.class);
            startActivityForResult(intent, ACCOUNT_REQUEST);
        } else {
            startSync();
        }
    }

    private void startSync() {
        // Reached only after both the terms check and the account check have passed.
        Reader.refreshSubscriptions(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TOS_REQUEST) {
            // Any result but OK, including a cancel, closes the home screen and leaves the chain
            // unfinished.
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, 0);
                SharedPreferences.Editor ed = prefs.edit();
                // Stores the app's own version code, not ACCEPT_VERSION_CODE. With a version code
                // of 120, the next start compares 120 against 118 and skips the terms screen.
                ed.putInt(HomeActivity.ACCEPT_KEY, ListenApp.getApplication().getVersionCode());
                // commit writes synchronously, so the acceptance is saved before the account step
                // starts.
                ed.commit();
                startAccountDialog();
            }
        } else if (requestCode == ACCOUNT_REQUEST) {
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                Log.d("Listen", "onActivityResult AccountDialog account:" + ListenPreferences.getAccountSharedPreference(this));
                startSync();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        HomeAdapter adapter = (HomeAdapter) adapterView.getAdapter();
        // A tap on a disabled entry, such as history with no items, does nothing.
        if (adapter.isViewEnabled(position)) {
            Episode.ListType listType = adapter.getListType(position);
            if (listType == Episode.ListType.POPULAR) {
                PopularListActivity.start(this);
            } else if (listType == Episode.ListType.SUBSCRIBED) {
                startActivity(new Intent(this, SubscriptionListActivity.class));
            } else if (listType == Episode.ListType.HISTORY) {
                HistoryListActivity.start(this);
            } else {
                // The queued entry falls through to here, passing its list type and the title from
                // titleIds.
                PlayListActivity.start(this, listType, adapter.getTitle(position));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        nowPlaying.onResume(null);
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        Analytics.getInstance().trackPageView("/home");
    }

    @Override
    public void onPause() {
        super.onPause();
        nowPlaying.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_options, menu);
        menu.findItem(R.id.menu_search).setVisible(true);
        menu.findItem(R.id.menu_settings).setVisible(true);
        menu.findItem(R.id.menu_help).setVisible(true);
        // The accounts item is shown only when CompatAccountManager.showAccountsDialog allows it.
        menu.findItem(R.id.menu_accounts).setVisible(CompatAccountManager.showAccountsDialog());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MenuUtil.onMenuItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A new entry needs a value at the same index in all four arrays, because each lookup reads
     * one array by list position.
     */
    private static class HomeAdapter extends BaseAdapter {
        // Parallel arrays holding the metadata of each home list entry
        private Episode.ListType [] listTypes = new Episode.ListType[] {
                Episode.ListType.QUEUED,
                Episode.ListType.SUBSCRIBED,
                Episode.ListType.POPULAR,
                Episode.ListType.HISTORY
            };
        private Integer[] stringIds = new Integer[] {
                R.string.home_queued,
                R.string.home_subscribed,
                R.string.home_popular,
                R.string.home_history
            };
        private Integer[] drawableIds = new Integer[] {
                R.drawable.ic_menu_queue,
                R.drawable.ic_subscribe,
                R.drawable.ic_menu_popular,
                R.drawable.ic_menu_recent_history
            };
        private Integer[] titleIds = new Integer[] {
                R.string.screen_title_queue,
                R.string.screen_title_subscriptions,
                R.string.screen_title_popular,
                R.string.screen_title_history
            };

        private LayoutInflater inflater;
        private Context context;

        private static class ViewHolder {
            private TextView text;
            private ImageView icon;
        }

        private HomeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count comes from stringIds alone, so any array shorter than it would throw on a
            // later position.
            return stringIds.length;
        }

        @Override
        public Object getItem(int position) {
            // The position itself serves as item and id, so the id in onItemClick equals the
            // position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.home_list_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(stringIds[position]);
            holder.icon.setImageResource(drawableIds[position]);
            // Disabled text uses setEnabled; the icon is dimmed by alpha, 245 when enabled and 70
            // when disabled, on a 0 to 255 scale.
            boolean viewEnabled = isViewEnabled(position);
            holder.text.setEnabled(viewEnabled);
            if (viewEnabled) {
                holder.icon.setAlpha(245);
            } else {
                holder.icon.setAlpha(70);
            }

            return convertView;
        }

        private Episode.ListType getListType(int position) {
            return listTypes[position];
        }

        private String getTitle(int position) {
            return context.getString(titleIds[position]);
        }

        private boolean isViewEnabled(int position) {
            boolean enabled = true;
            Episode.ListType listType = listTypes[position];
            if (listType == Episode.ListType.HISTORY) {
                // Queries the history count on every call. That happens each time the history row
                // is bound and on each tap.
                enabled = ItemUtil.getHistoryCount(context) > 0;
            }
            return enabled;
        }
    }
}
