package com.google.android.apps.listen;

import com.google.android.apps.listen.CacheRecord;
import com.google.android.apps.listen.Episode;

/**
 * What ListenService hands to ListenApp through its binder.
 */
interface IListenService {
    Episode getCurrentEpisode();
    boolean isBuffering();
    boolean isPaused();
    boolean isPlaying();
    void seek(float position);
    void seekBy(int millis);
    CacheRecord getDownloadInfo(String fingerprint);
    int getBlockingStringId(int minNetworkClass);
}
