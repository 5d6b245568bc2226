/*
 * Shows one episode's details and lets the user play it, queue or dequeue it, open its feed, or
 * download it or remove its download. Each onResume picks the episode from the current intent: a
 * parcelled Episode under "episode", a URI whose "id" parameter names a guid (that episode is also
 * played), or else the player's current episode. updateEpisode applies the choice to the views,
 * rewriting the text fields only when the episode differs from the one shown. While resumed, a
 * receiver follows player broadcasts to refresh the playing episode, toggle a buffering spinner
 * and report errors.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * The main playback activity of the application
 */
public class PlayActivity extends Activity implements View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

  private static final String TAG = "Listen";
  /**
   * Intent extra holding the parcelled Episode; start() and processIntent also write it back so
   * the next onResume shows that episode again.
   */
  private static final String KEY_EPISODE = "episode";

  /**
   * Episode on screen; null until updateEpisode gets a non-null one, which is why onClick and
   * onPrepareOptionsMenu return early on null.
   */
  private Episode mEpisode = null;
  private TextView mAuthor;
  private TextView mFeedName;
  private TextView mTitle;
  private CachedImageView mThumbnail;
  /**
   * Rebuilt whenever a different episode is shown; stays null until then, so onResume checks it
   * before update().
   */
  private SubscriptionButtonController subscribeButton;
  private TextView mTimeInfo;
  private TextView mSummary;
  private TextView mSize;
  private View mEpisodeMetadata;
  private AudioManager mAudioManager;
  private View playButton;

  private MediaQueueReceiver mediaQueueReceiver;
  /**
   * Created on first use and reused for every later show or dismiss.
   */
  private ProgressDialog bufferingDialog = null;
  private NowPlayingView nowPlaying;
  private DownloadStatusUpdater downloadStatusUpdater;
  private SdCardReceiver sdCardReceiver;
  /**
   * Player's current episode, reread in onResume and on play or stop broadcasts; the play button
   * is hidden when it has the shown episode's fingerprint.
   */
  private Episode nowPlayingEpisode;

  /** {@inheritDoc} */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Volume keys are only logged; every key still goes to the default handling.
    if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
        (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
      Log.i(TAG, "key event detected");
    }
    return (super.onKeyUp(keyCode, event));
  }
  
  /**
   * Updates the UI with episode details.
   * 
   * NOTE: This must be called from the UI thread.
   */
  private void updateEpisode(Episode episode) {
    Log.d(TAG, "upateEpisode");
    
    // Reached, for example, when the intent has neither extra nor URI and nothing is playing, so
    // the screen closes instead of showing empty fields.
    if (episode == null) {
      Log.e(TAG, "No episode to display!");
      finish();
      return;
    }

    // Matched by fingerprint rather than equals, so two Episode objects for the same item count as
    // one.
    boolean isCurrentEpisode = 
      nowPlayingEpisode != null && nowPlayingEpisode.fingerprint().equals(episode.fingerprint());
    playButton.setVisibility(isCurrentEpisode ? View.GONE : View.VISIBLE);

    CompoundButton queueButton = (CompoundButton) findViewById(R.id.button_queue);
    // The listener is detached while the state is set from code, otherwise setChecked would fire
    // onCheckedChanged, change the queue and call updateEpisode again.
    queueButton.setOnCheckedChangeListener(null);
    // A non-zero queueTime is taken as queued, the same test PlayListActivity uses to offer the
    // dequeue items.
    queueButton.setChecked(episode.queueTime() != 0);
    queueButton.setOnCheckedChangeListener(this);

    // Rebound on each call, even for the same episode, so the size view follows the shown
    // episode's download state.
    downloadStatusUpdater.bindView(mSize, episode.fingerprint());

    nowPlaying.onResume(episode);

    // The parts above run on every call; from here on only a different episode rewrites the text,
    // thumbnail and subscription button.
    if (episode.equals(mEpisode)) {
      Log.d(TAG, "updateUi same episode");
      // Nothing else to do.
      return;
    }

    mEpisode = episode;

    mAuthor.setText(mEpisode.author());
    mFeedName.setText(mEpisode.source());
    mTitle.setText(mEpisode.title());

    mSummary.setText(mEpisode.summary());
    mTimeInfo.setText(StringFormatUtils.formatTimestamp(mEpisode.pubTimestamp(), this));
    // A new controller per episode ties the subscribe button to this episode's channel.
    subscribeButton = new SubscriptionButtonController(
        (CompoundButton) findViewById(R.id.button_subscribe), mEpisode.channelGuid(),
        mEpisode.source());
    mThumbnail.setImageFromFeedId(mEpisode.channelGuid());
  }

  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    sdCardReceiver = new SdCardReceiver();

    // Volume keys adjust the music stream while this screen is in front, even when nothing plays.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

    setContentView(R.layout.play);

    Log.d(TAG, "onCreate");

    // Initialize receivers -- activity-scoped
    mediaQueueReceiver = new MediaQueueReceiver();
    // The receivers and updater are created once here but only registered between onResume and
    // onPause.
    downloadStatusUpdater = new DownloadStatusUpdater(this);

    // Init display constructs
    mAuthor = (TextView) findViewById(R.id.program_author);
    mFeedName = (TextView) findViewById(R.id.program_title);
    mSummary = (TextView) findViewById(R.id.episode_summary);
    mTitle = (TextView) findViewById(R.id.episode_title);

    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

    playButton = findViewById(R.id.button_play);

    findViewById(R.id.button_more_episodes).setOnClickListener(this);
    findViewById(R.id.button_play).setOnClickListener(this);

    mThumbnail = (CachedImageView) findViewById(R.id.program_thumbnail);
    mTimeInfo = (TextView) findViewById(R.id.episode_time_info);

    mSize = (TextView) findViewById(R.id.episode_size);
    mEpisodeMetadata = findViewById(R.id.episode_metadata);
    // Always shown on this screen; the layout may hide it by default.
    mEpisodeMetadata.setVisibility(View.VISIBLE);

    nowPlaying = (NowPlayingView) findViewById(R.id.now_playing_view);
  }

  /**
   * Resolves the episode to show from the current intent; onResume calls it after refreshing
   * nowPlayingEpisode, which the last fallback uses.
   */
  private void processIntent() {
    // Try to extract an Episode.  This can fail if one wasn't found in the
    // intent.
    Bundle b = getIntent().getExtras();
    if ((b != null) && (b.keySet().contains(KEY_EPISODE))) {
      // Unpack the parcelable
      Episode episode = (Episode) b.getParcelable(KEY_EPISODE);
      // If we have an ID of an item actually in the database, then re-query it to
      // ensure we have all the fields loaded.
      if (episode.id() != Episode.INVALID_ID) {
        // A parcelled episode may lack fields, so a real database id is reloaded; INVALID_ID means
        // it is not stored and is shown as given.
        episode = ItemUtil.queryEpisode(this, episode.id());
      }
      updateEpisode(episode);
    } else {
      Uri uri = getIntent().getData();
      if (uri != null) {
        String guid = uri.getQueryParameter("id");
        if (guid != null) {
          // If no episode matches the guid nothing is updated and mEpisode keeps its previous
          // value, null on a first launch.
          Episode episode = ItemUtil.queryEpisode(this, guid);
          if (episode != null) {
            // Opening a link starts playback at once.
            ListenApp.playEpisode(this, episode);
            // As in start(), the extra makes the next onResume show this episode without playing
            // it again.
            getIntent().putExtra(KEY_EPISODE, episode);
            updateEpisode(episode);
          }
        } else {
          Log.e(TAG, "No guid in URI: " + uri.toString());
        }
      } else {
        // With nothing playing this passes null, and updateEpisode closes the activity.
        updateEpisode(nowPlayingEpisode);
      }
    }
  }
  
  /** {@inheritDoc} */
  public void onClick(View v) {
    Log.d(TAG, "onClick id=" + v.getId());
    // Without an episode (a link to none) there is nothing to play or to show more of.
    if (mEpisode == null) {
      return;
    }

    // Only the play and more-episodes buttons register this listener in onCreate.
    switch (v.getId()) {
      case R.id.button_play:
        ListenApp.playEpisode(this, mEpisode);
        // Refreshes the now-playing view right away instead of waiting for the player's broadcast.
        nowPlaying.onResume(mEpisode);
        Analytics.getInstance().trackEvent("item", "play", null, 1);
        break;
      case R.id.button_more_episodes:
        Analytics.getInstance().trackEvent("item", "more", null, 1);
        FeedListActivity.startActivity(this, mEpisode.channelGuid());
        break;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Fired only by the user, since updateEpisode detaches this listener while it sets the checked
    // state.
    if (buttonView.getId() == R.id.button_queue) {
      if (isChecked) {
        EpisodeHelper.addToPlayQueue(this, mEpisode, false);
        Analytics.getInstance().trackEvent("item", "queue", null, 1);
      } else {
        EpisodeHelper.deleteFromPlayQueue(this, mEpisode);
        Analytics.getInstance().trackEvent("item", "dequeue", null, 1);
      }
      // mEpisode equals itself, so only the per-call part of updateEpisode reruns: play button,
      // queue box, size and now-playing view.
      updateEpisode(mEpisode);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onPause() {
    // Unregisters exactly what onResume registered; broadcasts are not handled while paused.
    super.onPause();
    nowPlaying.onPause();
    downloadStatusUpdater.onPause();
    unregisterReceiver(mediaQueueReceiver);
    unregisterReceiver(sdCardReceiver);
    Log.d(TAG, "onPause");
  }

  /** {@inheritDoc} */
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Without this, getIntent would keep returning the old intent and the next onResume would show
    // the previous episode.
    setIntent(intent);
  }

  /** {@inheritDoc} */
  @Override
  public void onResume() {
    super.onResume();
    // Only these four player notifications reach mediaQueueReceiver.
    IntentFilter f = new IntentFilter();
    f.addAction("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PLAY");
    f.addAction("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_STOP");
    f.addAction("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_BUFFERING");
    f.addAction("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_ERROR");
    registerReceiver(mediaQueueReceiver, f);
    registerReceiver(sdCardReceiver, SdCardReceiver.getIntentFilter());
    // Checks the card state now, since a change while paused was never received.
    sdCardReceiver.checkSdCard(this);
    // Must come before processIntent, whose fallback and play-button test both read
    // nowPlayingEpisode.
    nowPlayingEpisode = ListenApp.getApplication().getCurrentEpisode();
    processIntent();

    if (subscribeButton != null) {
      subscribeButton.update();
    }
    // Runs even when processIntent already did, and with the episode it settled on.
    nowPlaying.onResume(mEpisode);
    downloadStatusUpdater.onResume();
    Analytics.getInstance().trackPageView("/item");
  }

  /** {@inheritDoc} */
  @Override
  public void onDestroy() {
    super.onDestroy();
    mThumbnail.releaseResources();
    Log.d(TAG, "onDestroy");
  }

  /** {@inheritDoc} */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.common_options, menu);
    // The shared menu hides home by default on other screens; here it is shown.
    menu.findItem(R.id.menu_home).setVisible(true);
    return (super.onCreateOptionsMenu(menu));
  }

  /** {@inheritDoc} */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs before each display of the menu, so the download items follow the current cache status.
    // Without an episode (a link to none) both stay hidden.
    if (mEpisode == null) {
      return super.onPrepareOptionsMenu(menu);
    }
    CacheRecord record = downloadStatusUpdater.getDownloadInfo(mEpisode.fingerprint());
    // An active download counts as downloaded, so while one runs the menu offers removal rather
    // than a second download.
    boolean downloaded = record.statusCode == ItemColumns.STATUS_COMPLETE
        || record.statusCode == ItemColumns.STATUS_ACTIVE;
    menu.findItem(R.id.menu_remove_download).setVisible(downloaded);
    menu.findItem(R.id.menu_download).setVisible(!downloaded);
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Shows the spinner for true and dismisses it for false; cancelling it pauses playback by
   * broadcast and closes this screen.
   */
  private void bufferingDialog(boolean isBuffering) {
    if (bufferingDialog == null) {
      bufferingDialog = new ProgressDialog(this);
      bufferingDialog.setTitle(R.string.buffering);
      bufferingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      bufferingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          sendBroadcast(new Intent("com.google.android.apps.listen.MediaQueuePlayer.PAUSE"));
          finish();
        }
      });
    }

    if (isBuffering) {
      bufferingDialog.show();
    } else {
      bufferingDialog.dismiss();
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Shared menu items are handled first; only unhandled ones reach the download cases.
    if (MenuUtil.onMenuItemSelected(this, item)) {
      return (true);
    }

    switch (item.getItemId()) {
      case R.id.menu_download:
        ListenApp.startDownloadEpisode(this, mEpisode);
        return (true);

      case R.id.menu_remove_download:
        ListenApp.removeDownloadEpisode(mEpisode);
        return (true);

      default:
        return super.onOptionsItemSelected(item);
    }

  }

  /**
   * Shows the episode's details; a null episode is logged and ignored.
   */
  protected static void start(Context context, Episode episode) {
    if (episode == null) {
      Log.e(TAG, "Attempting to get details for null episode");
      return;
    }

    Log.d(TAG, "starting playlist activity");

    // Only an exact PlayActivity context is updated in place; subclasses and other contexts send a
    // new intent.
    if (context.getClass() == PlayActivity.class) {
      PlayActivity activity = (PlayActivity) context;
      Log.d(TAG, "called from PlayActivity");

      // Stored in the intent so the next onResume, through processIntent, shows this episode
      // rather than an older one.
      activity.getIntent().putExtra(KEY_EPISODE, episode);
      activity.updateEpisode(episode);
    } else {
      Intent intent = new Intent(context, PlayActivity.class);
      intent.putExtra(KEY_EPISODE, episode);
      // Brings a running instance to the front instead of stacking another; that instance gets the
      // intent through onNewIntent.
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      context.startActivity(intent);
    }
  }

  private class MediaQueueReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The id extra is only logged; 0 is shown when it is missing.
      Log.d(TAG, "Receiver got episode " + intent.getLongExtra("id", 0));
      if (action.equals("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PLAY") ||
          action.equals("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_STOP")) {
        // Play and stop both reread the player's episode, redraw and hide the spinner, since
        // buffering is over either way.
        nowPlayingEpisode = ListenApp.getApplication().getCurrentEpisode();
        updateEpisode(nowPlayingEpisode);
        bufferingDialog(false);
      } else if (action.equals("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_ERROR")) {
        bufferingDialog(false);
        String message;
        // The message depends on connectivity, so a user offline is told the connection is the
        // problem.
        if (HttpRequest.isConnected(PlayActivity.this)) {
          message = getString(R.string.play_error_message);
        } else {
          message = getString(R.string.play_error_message_no_connection);
        }

        new AlertDialog.Builder(PlayActivity.this)
            .setTitle(getString(R.string.play_error_title))
            .setMessage(message)
            .setNeutralButton(getString(R.string.play_error_ok_button), null)
            .show();
      } else if (action.equals("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_BUFFERING")) {
        bufferingDialog(true);
      }
    }
  }
}
