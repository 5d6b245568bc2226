package com.google.android.apps.listen;

/**
 * Interface for download cache listener.
 */
interface CacheDownloadListener {
  void reportFirstCacheRecord(CacheRecord cacheRecord);

  /**
   * CachedImageView treats this as the final report and reads the downloaded bytes here.
   */
  void reportLastCacheRecord(CacheRecord cacheRecord);
}
