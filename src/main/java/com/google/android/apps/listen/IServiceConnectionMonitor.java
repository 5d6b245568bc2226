package com.google.android.apps.listen;

/**
 * Implemented by callers that need to know when CacheDownloadService is connected.
 */
interface IServiceConnectionMonitor {
  /**
   * Callback to advise that the CacheDownloadService has been connected.
   */
  void onConnect();
}
