/*
 * Fetches an edit token from the Reader API's token endpoint for the POST helpers in Reader, and
 * returns null on a non-200 status, on a body whose length is not one of the two accepted lengths,
 * or on an I/O error.
 */
package com.google.android.apps.listen.reader;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.listen.HttpRequest;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class ReaderAuthenticationUtil {
  private static final int VALID_TOKEN_LENGTH = 57;
  private static final int VALID_TOKEN_LENGTH2 = 22;
  
  private ReaderAuthenticationUtil() {}
  
  /**
   * Called by addSubscriptionSynchronous; a null result means no edit request should be sent.
   */
  static String getToken(Context context) {
    try {
      HttpResponse response = HttpRequest.get(context,
          Reader.URI_PREFIX + "api/0/token", HttpRequest.AuthType.READER);
      if (response.getStatusLine().getStatusCode() != 200) {
        Log.e(Reader.TAG, "Couldn't retrieve token, got status code "
            + response.getStatusLine().getStatusCode());
        // Read to its end, which hands the connection back.
        EntityUtils.consume(response.getEntity());
        return null;
      }
      String token = HttpRequest.getResponseString(response);
      // Any other length is rejected, e.g. a 40-character body returns null.
      if (token.length() != VALID_TOKEN_LENGTH && token.length() != VALID_TOKEN_LENGTH2) {
        Log.e(Reader.TAG, "Reader token had invalid length: " + token.length());
        return null;
      }
      return token;
    } catch (IOException e) {
      Log.e(Reader.TAG, "Failed to get Reader token", e);
      return null;
    }
  }
}
