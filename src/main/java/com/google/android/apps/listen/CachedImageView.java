package com.google.android.apps.listen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An ImageView that downloads images in the background, and resizes them for
 * more efficient memory usage.
 */
class CachedImageView extends ImageView {
  private static final String TAG = "Listen";
  private static final int THUMBNAIL_WIDTH = 75;
  private static final int THUMBNAIL_HEIGHT = 75;
  /**
   * Byte cap given to each thumbnail download's record: 200 * 1024 = 204800 bytes.
   */
  private static final int MAX_THUMBNAIL_BYTES = 200 * 1024;

  /**
   * Shared by all instances, so at most two thumbnails download at once.
   */
  private static Executor executor = Executors.newFixedThreadPool(2);
  /**
   * Maps each URL to its download in progress, so views showing the same image share one job. Also
   * the lock guarding every view's imageDownload and each job's userData.
   */
  private static HashMap<String, DownloadJob> currentDownloads = new HashMap<String, DownloadJob>();
  private Activity activity;
  private DownloadJob imageDownload;
  private Runnable setErrorImage = new Runnable() {
    public void run() {
      setImageResource(R.drawable.error);
    }
  };

  private CacheDownloadListener downloadListener = new CacheDownloadListener() {
    public void reportFirstCacheRecord(CacheRecord cacheRecord) {
    }

    public void reportLastCacheRecord(final CacheRecord cacheRecord) {
      // Snapshot of the URL this view currently wants. A report for any other URL comes from a job
      // this view has left, and it is ignored.
      final String urlForResult = urlString;

      if (!cacheRecord.url.equals(urlForResult)) {
        Log.e(TAG, "Received record for " + cacheRecord.url + " while downloading "
            + urlForResult);
        return;
      }

      final DownloadJob thisDownload;
      final Bitmap bitmapToSet;

      // Grab the download object and bitmap reference for this reported
      // download and clear out our local reference. This ensures that the bitmap
      // will get set only once.
      synchronized (currentDownloads) {
        thisDownload = imageDownload;
        imageDownload = null;
        // This view holds no job (it was released or already handled), so the error image is
        // shown.
        if (thisDownload == null) {
          activity.runOnUiThread(setErrorImage);
          return;
        }
        currentDownloads.remove(thisDownload.getUrl());
        bitmapToSet = (Bitmap) thisDownload.userData;
      }

      if (bitmapToSet != null) {
        // This is the case if some other instance of CachedImageView already
        // told
        // the download to save a scaled version of the image. So set that
        // bitmap
        // and we're done.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setImageBitmap(bitmapToSet);
          }
        });
        return;
      }

      // No one had previously told the download object to set a scaled
      // bitmap--that means we're the first one to process this reported
      // download. So:
      thisDownload.removeListener(downloadListener);
      if (cacheRecord.statusCode != ItemColumns.STATUS_COMPLETE) {
        activity.runOnUiThread(setErrorImage);
        return;
      }

      // It was a successful download. Get the byte array.
      byte[] imageBytes = thisDownload.getByteArray();

      if (imageBytes == null) {
        Log.e(TAG, "No data for download of " + urlForResult);
        activity.runOnUiThread(setErrorImage);
        return;
      }

      // Got data. Decode into a bitmap.
      Bitmap fullSizeImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

      if (fullSizeImage == null) {
        Log.e(TAG, "Couldn't decode byte array for " + urlForResult);
        activity.runOnUiThread(setErrorImage);
        return;
      }

      final Bitmap scaledImage = createScaledImage(fullSizeImage);

      if (scaledImage == null) {
        Log.e(TAG, "Couldn't scale image for " + urlForResult);
        activity.runOnUiThread(setErrorImage);
        return;
      }

      // Need to make sure no other instance of CachedImageView already had this
      // complete download set out as their current download. Now that we're done
      // creating the bitmap, we know the download is done, so we share the
      // bitmap
      // with any instance of CachedImageView that has that download set as
      // their
      // current download.
      synchronized (currentDownloads) {
        thisDownload.userData = scaledImage;
      }

      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setImageBitmap(scaledImage);
        }
      });
      // Stored by source URL, so later requests for it skip the download.
      ListenApp.getApplication().getThumbnailDb().insert(urlForResult, scaledImage);
    }
  };

  private String urlString = null;

  public CachedImageView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    this.activity = (Activity) context;
    setImageResource(R.drawable.missing);
  }

  public void setImageFromFeedId(String feedId) {
    if (feedId.startsWith("feed/")) {
      String img = System.getProperty("listen.thumbnail.url", "http://thumbnails.example/img?url=")
          + feedId.substring(5);
      setImageFromUrl(img);
    } else {
      setImageFromUrl(null);
    }
  }

  private void setImageFromUrl(String newUrlString) {
    // Same URL as before: keep the current image or the pending download.
    if (newUrlString != null && newUrlString.equals(urlString)) {
      return;
    }

    synchronized (currentDownloads) {
      // Detach from the old job. It is cancelled only if no other view still listens and it is not
      // done, so shared downloads keep running.
      if (imageDownload != null) {
        imageDownload.removeListener(downloadListener);
        if (imageDownload.getListenerCount() == 0 && !imageDownload.isDone()) {
          currentDownloads.remove(imageDownload.getUrl());
          imageDownload.setState(ItemColumns.STATUS_PAUSED);
        }
        imageDownload = null;
      }
    }

    // Null shows the default thumbnail and clears urlString, so the next URL is never treated as a
    // repeat. The old job was left above, as for any other change.
    if (newUrlString == null) {
      setImageResource(R.drawable.default_thumbnail);
      urlString = null;
      return;
    }

    urlString = newUrlString;
    // The stored thumbnail is checked before any download starts.
    Bitmap bitmap = ListenApp.getApplication().getThumbnailDb().get(urlString);
    if (bitmap != null) {
      setImageBitmap(bitmap);
      return;
    }

    setImageResource(R.drawable.missing);

    synchronized (currentDownloads) {
      // Join an existing download for this URL instead of starting a second one.
      imageDownload = currentDownloads.get(urlString);
      if (imageDownload != null) {
        imageDownload.addListener(downloadListener);
      } else {
        // The URL serves as both key and address, and the record has no file path.
        CacheRecord rec = new CacheRecord(urlString, urlString, null, MAX_THUMBNAIL_BYTES);
        imageDownload = new DownloadJob(rec, downloadListener, activity, true);
        currentDownloads.put(urlString, imageDownload);
        executor.execute(imageDownload);
      }
    }
  }

  /**
   * Scale image so that its shorter side matches the thumbnail size.
   */
  private Bitmap createScaledImage(Bitmap bi) {
    int scaledWidth;
    int scaledHeight;

    // Both candidates are computed: the height if the width fits 75, and the width if the height
    // fits 75. Keeping the one at or above 75 makes the shorter side 75. For example, for 150x300,
    // scaledWidth rounds to 38, which is below 75, so the result is 75x150.
    scaledHeight = Math.round((THUMBNAIL_WIDTH * 1.f) / bi.getWidth() * bi.getHeight());
    scaledWidth = Math.round((THUMBNAIL_HEIGHT * 1.f) / bi.getHeight() * bi.getWidth());

    if (scaledWidth >= THUMBNAIL_WIDTH) {
      scaledHeight = THUMBNAIL_HEIGHT;
    } else {
      scaledWidth = THUMBNAIL_WIDTH;
    }
    Bitmap thumbnail;
    // createScaledBitmap rejects sizes of zero or less with IllegalArgumentException. Null makes
    // the caller show the error image.
    try {
      thumbnail = Bitmap.createScaledBitmap(bi, scaledWidth, scaledHeight, true);
    } catch (IllegalArgumentException e) {
      Log.w(TAG, "failed to create scaled bitmap");
      thumbnail = null;
    }
    return thumbnail;
  }

  /**
   * Frees up resources held by this view.
   */
  public void releaseResources() {
    // Unlike setImageFromUrl, this cancels the job even when other views still listen to it.
    synchronized (currentDownloads) {
      // Cancel the current download to save resources.
      if (imageDownload != null) {
        currentDownloads.remove(imageDownload.getUrl());
        imageDownload.setState(ItemColumns.STATUS_PAUSED);
        imageDownload = null;
      }
    }
  }
}
