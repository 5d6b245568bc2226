/*
 * Downloads one item's URL into a file or an in-memory buffer on a background thread, recording
 * progress, status and errors in the shared CacheRecord. run() builds a GET, adding Range and
 * If-Range headers to resume a partial download. It appends on 206, restarts on 200 and aborts on
 * other statuses. It then copies the body in 100 KB chunks while requestedState stays active.
 * Other threads stop the loop through setState and poll isDone; listeners hear
 * reportFirstCacheRecord once data starts and reportLastCacheRecord when the job completes or
 * aborts.
 */
package com.google.android.apps.listen;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/** DownloadJobs download one content item.  They operate asynchronously.  
    Requesters can kill them, prematurely.  Requesters periodically check to
    see if they're done.
*/

class DownloadJob implements Runnable {

  // Constants
  // ---------

  private static final String TAG = "Listen";



  // Fields
  // ------

  private Context context;          
  // Set in constructor and not modified

  private CacheRecord cacheRecord;  
  // Set in constructor, and atomically loaded with download statistics.

  private OutputStream outputStream;
  // Only modified in this file

  private byte[] byteArray = null;
  // Maintained when using in-memory storage

  private LinkedList<CacheDownloadListener> listeners;
  // Only modified by adding or removing listeners.

  private volatile int requestedState;
  // Mutated on several different threads, use synchronized.

  private boolean isDone;
  // Set in run() and accessed by request thread; use synchronized.

  private boolean isInMemory;

  public Object userData;
  // Undefined; available for use by callers.



  // Constructors
  // ------------

  public DownloadJob(CacheRecord inCacheRecord, CacheDownloadListener inListener,
        Context inContext, boolean inIsInMemory) {
    cacheRecord = inCacheRecord;
    outputStream = null;

    listeners = new LinkedList<CacheDownloadListener>();
    if (inListener != null) {
      listeners.add(inListener);
    }

    context = inContext;
    // Starting as active lets run's read loop proceed until another thread calls setState with a
    // different value.
    requestedState = ItemColumns.STATUS_ACTIVE; // download in progress
    isDone = false;
    isInMemory = inIsInMemory;
  }



  // Listeners
  // ---------

  public int getListenerCount() {
    // The listener list is locked because requesters add and remove listeners on their own threads
    // while run broadcasts on the download thread.
    synchronized (listeners) {
      return listeners.size();
    }
  }

  public void addListener(CacheDownloadListener listener) {
    synchronized(listeners) {
      listeners.add(listener);
    }
  }
  
  public void removeListener(CacheDownloadListener listener) {
    synchronized(listeners) {
      listeners.remove(listener);
    }
  }
  
  // Accessors
  // ---------

  public String getUrl() { 
    return cacheRecord.url;
  }

  private void reportFirstCacheRecord(CacheRecord cacheRecord) {
    // The lock is held through every callback, so an add or remove from another thread waits until
    // the broadcast ends.
    synchronized(listeners) {
      for (CacheDownloadListener listener : listeners) {
        listener.reportFirstCacheRecord(cacheRecord);
      }
    }
  }
  
  private void reportLastCacheRecord(CacheRecord cacheRecord) {
    LinkedList<CacheDownloadListener> listenersClone;
    synchronized(listeners) {
      // clone the list before broadcasting
      listenersClone = (LinkedList<CacheDownloadListener>) listeners.clone();
    }
    for (CacheDownloadListener listener : listenersClone) {
      listener.reportLastCacheRecord(cacheRecord);
    }
  }

  // Other methods
  // -------------

  private void abortWithStatus(int statusCode, String errorMsg) {
    // The status is stored before close(), because close() deletes the partial file only when the
    // status is STATUS_ERROR. A STATUS_WAITING abort keeps the file and receivedBytes so a later
    // run can resume with a Range request.
    cacheRecord.statusCode = statusCode;
    cacheRecord.errorMessage = errorMsg;
    try { 
      close(); 
    } catch (IOException e) {
      Log.w(TAG, "DownloadJob close:" + e.getMessage());
    }
    reportLastCacheRecord(cacheRecord);
  }


  private void abort(String errorMsg) {
    abortWithStatus(ItemColumns.STATUS_ERROR, errorMsg);
  }


  private void close() throws IOException {
    if (outputStream != null) {
      // In memory mode the bytes are captured before the stream is closed. Nulling the stream
      // makes a second close() a no-op.
      outputStream.flush();
      if (isInMemory) {
        byteArray = ((ByteArrayOutputStream)outputStream).toByteArray();
      }
      outputStream.close();
      outputStream = null;
      if (cacheRecord.statusCode == ItemColumns.STATUS_ERROR && cacheRecord.filePath != null) {
        Log.i(TAG, "DownloadJob failed, deleting " + cacheRecord.filePath);
        new File(cacheRecord.filePath).delete();
        // Resetting receivedBytes after deleting the file stops addByteRangeHeader from asking to
        // resume data that no longer exists.
        cacheRecord.receivedBytes = 0;
      }
    }
  }


  //synchronous, multithreaded
  synchronized public int getState() {
    // The requestedState read in run's loop is not synchronized, so the field's volatile modifier
    // is what makes setState visible there.
    return requestedState;
  }

  //synchronous, multithreaded
  synchronized public void setState(int state) {
    requestedState = state;
  }

  //synchronous, multithreaded
  synchronized public boolean isDone() {
    return isDone;
  }


  // Returns the byteArray if we are in memory mode.
  public byte[] getByteArray() {
    // This stays null until close() has run in memory mode.
    return byteArray;
  }

  private void emit(byte[] buffer, int bytes) throws IOException {
    // The check runs before writing. With maxBytes 1000 and receivedBytes 950, a 100-byte chunk
    // gives 1050, so it throws and nothing from that chunk is stored. run catches the IOException
    // and aborts.
    if (cacheRecord.receivedBytes + bytes > cacheRecord.maxBytes) {
      Log.e(TAG, "DownloadJob emit read more than " 
            + cacheRecord.maxBytes + " bytes.");
      throw new IOException(
                context.getString(R.string.max_download_bytes_exceeded));
    }
    outputStream.write(buffer, 0, bytes);
    cacheRecord.receivedBytes += bytes;
  }

  private static String getETagHeader(HttpResponse response) {
    // An ETag is preferred and Last-Modified is the fallback; either is later sent back as the
    // If-Range validator.
    Header header = response.getFirstHeader("Etag");
    if (header != null) {
      return header.getValue();
    }
    header = response.getFirstHeader("Last-Modified");
    if (header != null) {
      return header.getValue();
    }
    return null;
  }

  private static void addByteRangeHeader(HttpMessage request, 
        CacheRecord cacheRecord) {
    // A resume needs both a validator and some bytes on hand. With receivedBytes 5000 the header
    // is "bytes=5000-".
    if (cacheRecord.etag == null || cacheRecord.receivedBytes <= 0) {
      return; //no attempt at bytes-range requests yet
    }
    String range = "bytes=" + cacheRecord.receivedBytes + "-";
    request.addHeader("Range", range);
    request.addHeader("If-Range", cacheRecord.etag);
  }

  @Override
  public void run() {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    
    // A missing URL aborts before any client is built, still notifying listeners.
    if (cacheRecord.url == null || cacheRecord.url.length() == 0) {
      Log.d(TAG, "DownloadJob missing url");
      abortWithStatus(ItemColumns.STATUS_ERROR, "Missing url" );
      return;
    }

    // Setup the client, request, and context.
    HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setUserAgent(params, 
                                    HttpRequest.userAgent(context, true));
    // This is 100 seconds, in milliseconds; it limits only connecting, not reading.
    HttpConnectionParams.setConnectionTimeout(params, 1000 * 100); 
    //XXX - is this long enough for a slower connection?
    HttpClient httpClient = new DefaultHttpClient(params);
    HttpGet request = null;
    try {
      request = new HttpGet(cacheRecord.url);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "DownloadJob bad URL - " + cacheRecord.url);
      abort(context.getString(R.string.file_not_found_error));
      return;
    }
    addByteRangeHeader(request, cacheRecord);
    HttpContext httpContext = new BasicHttpContext();

    // Execute the GET request, get the response entity, parse and 
    // validate it, check the content length, compare ETags, setup 
    // downloading, or get an error.
    HttpResponse response;
    try {
      response = httpClient.execute(request, httpContext);
    } catch (ClientProtocolException e) {
      Log.e(TAG, 
            "DownloadJob ClientProtocolException - " + cacheRecord.url, e);
      abort(context.getString(R.string.network_error));
      return;
    } catch (IOException e) {
      // When the device is offline the job becomes STATUS_WAITING rather than an error, so the
      // partial file survives for a retry.
      if (HttpRequest.isConnected(context)) {
        abortWithStatus(ItemColumns.STATUS_ERROR, e.getMessage());
      } else {
        abortWithStatus(ItemColumns.STATUS_WAITING, null); // disconnected
      }
      return;
    } catch (IllegalStateException e) {
      Log.e(TAG, "DownloadJob IllegalStateException - " + cacheRecord.url, e);
      abort(context.getString(R.string.network_error));
      return;
    } catch (IllegalArgumentException e) {
      Log.e(TAG, 
            "DownloadJob IllegalArgumentException - " + cacheRecord.url, e);
      abort(context.getString(R.string.network_error));
      return;
    }
    HttpEntity entity = response.getEntity();
    // Without an entity there is no body to read, so this is treated like a missing file.
    if (entity == null) { 
      Log.e(TAG, "DownloadJob no entity for " + cacheRecord.url);
      abort(context.getString(R.string.file_not_found_error));
      return;
    }
      
    boolean append = false;
    int statusCode = response.getStatusLine().getStatusCode();
    Log.d(TAG, "DownloadJob " + statusCode + " " + cacheRecord.url);
    switch (statusCode) {
      case 200: { //OK - just follow through on a GET, gobbing new etag
        cacheRecord.expectedBytes = entity.getContentLength(); //may be -1
        // A 200 after a range request means the server sent the whole body, either ignoring the
        // range or because the If-Range validator no longer matched. Zeroing receivedBytes and
        // leaving append false makes the file start over.
        if (cacheRecord.receivedBytes > 0) {
          Log.d(TAG, 
                "DownloadJob - range rejected, receivedBytes:" 
                + cacheRecord.receivedBytes);
          // The server returned everything rather than the range we 
          // requested.
          cacheRecord.receivedBytes = 0;
          append = false;
          cacheRecord.etag = getETagHeader(response);
        } else {
          cacheRecord.etag = getETagHeader(response);
        }
      }
      break;
      // On 206 expectedBytes and etag keep the values stored by the earlier run.
      case 206: { //Partial Content
        append = true;
      }
      break;
      case 403: { //Forbidden,  
        abort(context.getString(R.string.authentication_failed)); 
        return; 
      }
      // Any status other than 200, 206 and 403, including redirects the client did not follow,
      // aborts as file not found.
      default: {
        abort(context.getString(R.string.file_not_found_error)); 
        return; 
      }
    }

    // Setup the output stream, report the first cacheRecord, start the 
    // request.
    if (isInMemory) {
      outputStream = new ByteArrayOutputStream();
    } else {
      try { 
        // With append true the existing partial file is extended; with false it is truncated.
        outputStream = new FileOutputStream(cacheRecord.filePath, append); 
      }
      catch (IOException e) { 
        Log.e(TAG, "DownloadJob OutputStream error", e);
        abort(e.getMessage());
        return;
      }
    }

    // We are now getting data from the server.
    cacheRecord.statusCode = ItemColumns.STATUS_ACTIVE; // download in progress
    // The status becomes active before the first report, so listeners see the download as in
    // progress.
    reportFirstCacheRecord(cacheRecord);

    try {
      InputStream inputStream = entity.getContent();
      byte[] buffer = new byte[100 * 1024];

      // cannot just read in infinite loop, because requestedState may 
      // change (and simultaneously be observed)
      while (requestedState == ItemColumns.STATUS_ACTIVE) {
        int bytes = inputStream.read(buffer, 0, buffer.length);
        // read returns -1 at end of stream, which ends the download as complete.
        if (bytes <= 0) {
          // A mismatch is only logged. For example, expectedBytes is -1 when the server sent no
          // content length.
          if (cacheRecord.receivedBytes != cacheRecord.expectedBytes) {
            Log.i(TAG, "DownloadJob total:" + cacheRecord.receivedBytes
                  + " but expected:" + cacheRecord.expectedBytes);
          }
          cacheRecord.statusCode = ItemColumns.STATUS_COMPLETE; // download completed
          // Copying receivedBytes makes the record consistent even when the length was unknown or
          // wrong.
          cacheRecord.expectedBytes = cacheRecord.receivedBytes;
          close();
          // isDone is written under this object's monitor, the same lock the synchronized isDone()
          // reads under.
          synchronized(this) { 
            isDone = true; 
          }
          reportLastCacheRecord(cacheRecord);
          return;
        }
        emit(buffer, bytes);
      }
      // The loop only ends here when another thread changed requestedState, and that value becomes
      // the record's status. The file is deleted only if that value is STATUS_ERROR.
      abortWithStatus(requestedState, null);
    } catch (FileNotFoundException e) { 
      Log.e(TAG, "DownloadJob FileNotFoundException " + cacheRecord.url, e);
      abort(context.getString(R.string.file_not_found_error)); 
    } catch (IllegalStateException e) { 
      Log.e(TAG, "DownloadJob IllegalStateException " + cacheRecord.url, e);
      abort(e.getMessage()); 
    } catch (IOException e) { 
      // Possible interrupted system call
      Log.e(TAG, 
            "DownloadJob IOException (" + e.getMessage() + ") reading "
            + cacheRecord.url);
      // As with the execute failure, losing connectivity mid-read leaves the job waiting with its
      // bytes kept for a later resume.
      if (HttpRequest.isConnected(context)) {
        abortWithStatus(ItemColumns.STATUS_ERROR, e.getMessage());
      } else {
        abortWithStatus(ItemColumns.STATUS_WAITING, null); // disconnected
      }
    }
  }

  public CacheRecord getCacheRecord() {
    // This is the live record the download thread keeps changing, not a snapshot.
    return cacheRecord;
  }
}
