/*
 * Lets list views ask for episodes, their fingerprints, feed titles and feed ids by row position;
 * ViewHolder caches one row's views together with its fingerprint, cache record and position.
 */
package com.google.android.apps.listen;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

interface EpisodeAdapter {
  String getEpisodeFingerprint(int position);
  Episode getEpisode(Context context, int position);
  String getEpisodeFeedTitle(int position);
  String getEpisodeFeedId(int position);

  class ViewHolder {
    TextView subtitle;
    TextView summary;
    TextView dateAndDuration;
    TextView title;
    CachedImageView thumbnail;
    TextView downloadProgress;
    View expandedView;
    String fingerprint;
    TextView searchSubscriptionView;
    String searchSubscription;
    CacheRecord cacheRecord;
    int position = 0;
  }
}
