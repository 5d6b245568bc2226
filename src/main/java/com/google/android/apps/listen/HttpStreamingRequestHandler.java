package com.google.android.apps.listen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Streams files to the MediaPlayer. If the requested file has started
 * downloading, return the partially-downloaded file. Otherwise, request the
 * CacheDownloadService to download it and then return the partially-downloaded
 * file.
 */
class HttpStreamingRequestHandler implements HttpRequestHandler {
  private CacheDownloadService downloadService;
  private Service hostService;

  /**
   * @param hostService the service used to register receivers and send
   *        broadcasts
   * @param downloadService the CacheDownloadService to use
   */
  protected HttpStreamingRequestHandler(Service hostService,
      CacheDownloadService downloadService) {
    this.downloadService = downloadService;
    this.hostService = hostService;
  }

  @Override
  public void handle(org.apache.http.HttpRequest request, HttpResponse response,
      HttpContext context) {
    Log.d("Listen", "HttpStreamingRequestHandler " + request.getRequestLine());
    String requestUri = request.getRequestLine().getUri();
    if (!requestUri.startsWith("/")) {
      Log.e("Listen", "Invalid URL");
      return;
    }
    // The path after the leading slash, URL-decoded, is the episode fingerprint.
    String fingerprint = URLDecoder.decode(requestUri.substring(1));
    Episode episode = ItemUtil.queryEpisode(hostService, fingerprint);
    if (episode == null) {
      Log.e("Listen", "Invalid fingerprint: " + fingerprint);
      return;
    }
    Log.d("Listen", "Request for " + episode.audioUrl() + " starting");

    DownloadRecordReceiver downloadRecordReceiver =
        new DownloadRecordReceiver();
    // Register before requesting the download so that a record broadcast sent right away is not
    // missed.
    downloadRecordReceiver.register(episode.fingerprint());
    Log.d("listen", "Started listening for " + episode.fingerprint());

    CacheDownloadService.sendStartDownload(hostService, episode);
    // Blocks for at most DOWNLOAD_START_TIMEOUT_MS (15 s). It returns at once if a matching record
    // has already arrived.
    downloadRecordReceiver.waitForCacheRecord();
    // A null path means no record for this fingerprint arrived before the wait ended.
    String filePath = downloadRecordReceiver.getFilePath();
    if (filePath == null) {
      // error - download never started
      response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
      Log.e("Listen", "Didn't receive a cache record for "
          + episode.audioUrl());
      downloadRecordReceiver.unregister();
      return;
    }
    int downloadStatus = downloadRecordReceiver.getStatusCode();
    // Only an active or complete download has a file that can be streamed. Any other status gets a
    // 503 response.
    if ((downloadStatus != ItemColumns.STATUS_ACTIVE)
        && (downloadStatus != ItemColumns.STATUS_COMPLETE)) {
      // error - download did not start
      response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
      Log.e("Listen", "Download not started for " + episode.audioUrl()
          + ", status=" + downloadStatus);
      downloadRecordReceiver.unregister();
      return;
    }

    response.setHeader("Server", "Listen/1.0");
    // The receiver stays registered here, and the entity now owns it. Its writeTo unregisters it
    // once the response is written.
    CacheFileEntity fileEntity =
        new CacheFileEntity(fingerprint, new File(filePath),
            "audio/mpeg", Boolean.valueOf("HEAD".equalsIgnoreCase(request
                .getRequestLine().getMethod())), downloadRecordReceiver);
    response.setEntity(fileEntity);
  }

  /**
   * Handles the broadcasts from {@link CacheDownloadService} relating to the
   * record of the requested download. Makes the broadcasts available to the
   * caller through convenience functions.
   * 
   */
  private class DownloadRecordReceiver extends BroadcastReceiver {
    private CacheRecord cacheRecord;
    private String fingerprint = null;
    private IntentFilter filter = new IntentFilter();

    /**
     * Timeout while waiting for the CacheDownloadService to return the record
     * for a requested file.
     */
    private static final int DOWNLOAD_START_TIMEOUT_MS = 15000; // 15 seconds

    protected DownloadRecordReceiver() {
      filter.addAction("com.google.android.apps.listen.CacheDownloadService.STARTED");
      filter.addAction("com.google.android.apps.listen.CacheDownloadService.STATUS");
      filter.addAction("com.google.android.apps.listen.CacheDownloadService.STOPPED");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      CacheRecord record = (CacheRecord) intent.getParcelableExtra("record");
      // Every download shares these actions. Only a record whose guid matches the registered
      // fingerprint is kept. After unregister the fingerprint is null, so every record is ignored.
      if ((record == null) || !(record.guid.equals(fingerprint))) {
        // ignore this one - not for us
        return;
      }
      // onReceive runs on a different thread from handle(). notifyAll wakes the thread blocked in
      // waitForCacheRecord.
      synchronized (this) {
        cacheRecord = record;
        notifyAll();
      }
    }

    /**
     * Waits once and does not loop. Callers must check getFilePath for null afterwards.
     */
    protected synchronized void waitForCacheRecord() {
      if (cacheRecord == null) {
        try {
          wait(DOWNLOAD_START_TIMEOUT_MS);
        } catch (InterruptedException e) {
          // ignored
        }
      }
    }

    protected synchronized String getFilePath() {
      return ((cacheRecord == null) ? null : cacheRecord.filePath);
    }

    protected synchronized int getStatusCode() {
      return ((cacheRecord == null) ? ItemColumns.STATUS_UNKNOWN : cacheRecord.statusCode);
    }

    /**
     * Clear any earlier record first, so a previous request's record cannot satisfy this wait.
     */
    protected void register(String episodeFingerprint) {
      cacheRecord = null;
      fingerprint = episodeFingerprint;
      // From API 33 a runtime receiver must declare whether it is exported. NOT_EXPORTED limits it
      // to broadcasts from this app.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        hostService.registerReceiver(this, filter,
            Context.RECEIVER_NOT_EXPORTED);
      } else {
        hostService.registerReceiver(this, filter);
      }
    }

    /**
     * A non-null fingerprint marks the receiver as registered, so a second call does nothing. Both
     * handle() and writeTo may call this.
     */
    protected void unregister() {
      if (fingerprint != null) {
        hostService.unregisterReceiver(this);
        fingerprint = null;
      }
    }
  }

  /**
   * Extends FileEntity to stream a partially-downloaded file. This
   * includes watching the status of the CacheDownloadService to figure out if
   * the download is still going on or has finished.
   */
  public class CacheFileEntity extends FileEntity {
    private String fingerprint;
    private Boolean isHeadMethod;
    private DownloadRecordReceiver downloadRecordReceiver;

    /**
     * 50 KB read buffer, which is 51200 bytes.
     */
    private static final int BUFSIZE = (1024 * 50);

    /**
     * Number of one-second cycles to sleep while waiting for the
     * partially-downloaded file to expand.
     */
    private static final int MAX_CYCLES = 15;

    /**
     * @param fingerprint the episode fingerprint
     * @param file the (possibly partially downloaded) cache file
     * @param mimetype the content type of the entity
     * @param isHeadMethod whether the request is a HEAD request
     * @param downloadRecordReceiver receiver tracking the download status
     */
    public CacheFileEntity(String fingerprint, File file, String mimetype,
        Boolean isHeadMethod, DownloadRecordReceiver downloadRecordReceiver) {
      super(file, mimetype);
      this.fingerprint = fingerprint;
      this.isHeadMethod = isHeadMethod;
      this.downloadRecordReceiver = downloadRecordReceiver;
    }

    /**
     * Writes the contents of the file to the given output stream, following
     * the file while the download is still active.
     */
    @Override
    public void writeTo(OutputStream outstream) throws IOException {
      InputStream instream;
      byte[] tmp;
      int bytes;
      int tries = 0;

      if (outstream == null) {
        throw new IllegalArgumentException("Output stream may not be null");
      }
      Log.d("Listen", "writeTo isHeadMethod:" + isHeadMethod);
      // A HEAD response has no body, so the receiver is released at once.
      if (isHeadMethod) {
        downloadRecordReceiver.unregister();
      } else {
        instream = null;

        try {
          instream = new FileInputStream(file);
          tmp = new byte[BUFSIZE];
          // Copy to EOF, then check the download. tries counts consecutive one-second waits with
          // no new data, and any successful read resets it. The stream therefore ends after about
          // 15 s without growth.
          copyLoop: while (tries < MAX_CYCLES) {
            while ((bytes = instream.read(tmp)) != -1) {

              outstream.write(tmp, 0, bytes);
              tries = 0; // reset the count
            }

            outstream.flush();

            // What's the status on the download?
            int statusCode = downloadRecordReceiver.getStatusCode();
            switch (statusCode) {
            case ItemColumns.STATUS_ACTIVE:
              try {
                Thread.sleep(1000);
              } catch (InterruptedException e) {
              }
              tries++;
              break; // keep trying

            case ItemColumns.STATUS_COMPLETE:
              // Complete, but unread bytes remain, so go round again to drain them. tries is not
              // incremented here.
              if (instream.available() != 0) {
                break; // continue consuming partial file
              } else {
                break copyLoop; // download complete, partial file done
              }

            // The download went back to waiting. End the stream with whatever has already been
            // sent.
            case ItemColumns.STATUS_WAITING:
              Log.e("Listen", "Streaming interrupted: " + fingerprint);
              break copyLoop;

            // Paused, removed, error or unknown. Tell the player. The finally block still
            // unregisters and closes the file.
            default:
              // Abort on pause, error, removed.
              hostService.sendBroadcast(new Intent(
                  "com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_ERROR"));
              return;
            }
          }
          // tries hit the maximum - give up
        } finally {
          // In some cases we're closing the stream before the
          // download has completed.
          downloadRecordReceiver.unregister();
          Log.d("Listen", "Request for " + fingerprint + " ending");
          if (instream != null) {
            instream.close();
          }
        }

      }
    }

    @Override
    public long getContentLength() {
      // Reports the full expected size from the download service, not the current length of the
      // partial file.
      return downloadService.getDownloadInfo(fingerprint).expectedBytes;
    }
  }
}
