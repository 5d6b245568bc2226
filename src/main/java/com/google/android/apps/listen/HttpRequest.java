package com.google.android.apps.listen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Utility class for constructing and performing HTTP requests.
 * All of the facilities are via static convenience methods; responses are
 * checked and failures are logged.
 */
public class HttpRequest {

    /**
     * Kind of authentication added to a request.
     */
    public enum AuthType {

        /**
         * The request will not be adorned with any authentication checking.
         */
        NONE,

        /**
         * The request will be adorned with appengine authentication.
         */
        APP_ENGINE,

        /**
         * The request will be adorned with Google Reader authentication.
         */
        READER
    }

    private static final String TAG = "Listen";
    protected static final String APP_ENGINE_URL_PREFIX = "https://listen-backend.example/";

    /**
     * Shared by all requests. It is created on the first execute, with a user agent that includes
     * the device name.
     */
    private static AndroidHttpClient client = null;

    private HttpRequest() {}    // not constructable

    /**
     * Does an HTTP POST request with given the specified urlPath and entity.
     * Adds appropriate credentials from <code>context</code> if needed for <code>authType</code>.
     */
    public static HttpResponse post(Context context, String urlPath, ArrayList<NameValuePair> nameValuePairs,
            AuthType authType) throws IOException {
        HttpPost req = new HttpPost(urlPath);
        // Form fields are URL-encoded as UTF-8.
        req.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        return execute(context, req, authType);
    }

    /**
     * Does and HTTP GET request with given the specified urlPath.
     * Adds appropriate credentials from <code>context</code> if needed for <code>authType</code>.
     */
    public static HttpResponse get(Context context, String urlPath, AuthType authType)
            throws IOException {
        HttpGet req = new HttpGet(urlPath);
        return execute(context, req, authType);
    }

    /**
     * Pulls the response string out of a HttpResponse object and returns it as a String.
     * @throws IOException
     */
    public static String getResponseString(HttpResponse response) throws IOException {
        if (response == null) {
            throw new IOException("No HttpResponse object");
        }
        // The body is decoded with the charset named in Content-Type, or with ISO-8859-1 when none
        // is given.
        return EntityUtils.toString(response.getEntity());
    }

    /**
     * 302, 401 and 403 all count as authentication failures. A null response returns false, so no
     * retry is attempted; checkFailure reports the null separately.
     */
    protected static boolean checkAuthFailed(HttpResponse response) {
        if (response == null) {
            return false;
        }
        int responseCode = response.getStatusLine().getStatusCode();
        return responseCode == HttpStatus.SC_MOVED_TEMPORARILY || responseCode == HttpStatus.SC_UNAUTHORIZED
                || responseCode == HttpStatus.SC_FORBIDDEN;
    }

    /**
     * Checks run in order: null, then auth, then status. Any status other than 200 is a failure,
     * including other 2xx codes.
     */
    protected static boolean checkFailure(HttpResponse response) {
        if (response == null) {
            Log.w(TAG, "null HTTP response");
            return true;
        }
        if (checkAuthFailed(response)) {
            Log.w(TAG, "Authorization failed");
            return true;
        }
        int responseCode = response.getStatusLine().getStatusCode();
        if (responseCode != HttpStatus.SC_OK) {
            Log.w(TAG, "Received response " + responseCode + ": " + response.getStatusLine().getReasonPhrase());
            return true;
        }
        return false;
    }

    /**
     * Only a missing response counts here. HTTP error statuses are not treated as connection
     * failures.
     */
    protected static boolean checkConnectionFailure(HttpResponse response) {
        if (response == null) {
            Log.w(TAG, "null HTTP response");
            return true;
        }
        return false;
    }

    /**
     * Adds the appropriate authentication header to the given request.
     */
    private static void addAuthHeader(Context context, HttpUriRequest req, AuthType authType, boolean refreshToken) {
        if (authType == AuthType.APP_ENGINE) {
            String cookie = CompatAccountManager.get(context).getAppEngineCookie(context, refreshToken,
                    APP_ENGINE_URL_PREFIX);
            // Existing cookies are removed first, so the retry replaces the cookie rather than
            // sending two.
            req.removeHeaders("Cookie");
            req.addHeader("Cookie", cookie);
        } else if (authType == AuthType.READER) {
            String authToken = CompatAccountManager.get(context).blockingGetAuthToken(context, "reader", refreshToken);
            // A null or empty token adds no header, and the request goes out unauthenticated.
            if (!TextUtils.isEmpty(authToken)) {
                req.addHeader("Authorization", "GoogleLogin auth=" + authToken);
            }
        }
    }

    /**
     * Executes an HttpUriRequest, adding the given auth header and handling auth failures by
     * refreshing the credentials and trying again
     */
    private static HttpResponse execute(Context context, HttpUriRequest req, AuthType authType)
            throws IOException {
        if (client == null) {
            client = AndroidHttpClient.newInstance(userAgent(context, false));
        }

        // The first attempt uses the current credentials. On an auth failure they are refreshed
        // and the request is retried exactly once.
        addAuthHeader(context, req, authType, false);
        HttpResponse resp = client.execute(req);
        // Requests with AuthType.NONE are never retried.
        if (authType != AuthType.NONE && checkAuthFailed(resp)) {
            // The refused answer's body is read to its end, which hands its connection back.
            EntityUtils.consume(resp.getEntity());
            addAuthHeader(context, req, authType, true);
            resp = client.execute(req);
            if (checkAuthFailed(resp)) {
                Log.i(TAG, "Authentication failed on retry.");
            }
        }
        // Failures are only logged. The response is returned either way, so callers must check it
        // themselves.
        if (checkFailure(resp)) {
            Log.e(TAG, "Request failed for " + req.toString());
        }
        Log.d(TAG, "HttpRequest connectionsInPool:" + client.getConnectionsInPool() + " " + req.getMethod() + " "
                + req.getURI());
        return resp;
    }

    /**
     * Get the app's User-Agent string.
     * @param context A Context object
     * @param hideDeviceName Whether to leave the device name out of the string.
     */
    public static String userAgent(Context context, boolean hideDeviceName) {
        // Format is "<name>/<versionName> (<Build.DEVICE> <Build.ID>)", or "<name>/<versionName>
        // (<Build.ID>)" when the device name is hidden.
        return new StringBuilder().append(context.getString(R.string.user_agent_name)).append("/")
                .append(ListenApp.getApplication().getVersionName()).append(" (")
                .append(hideDeviceName ? Build.ID : Build.DEVICE + " " + Build.ID).append(")").toString();
    }

    /**
     * Check if the network is connected and working.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // The network must be both available and connected. Missing network info gives false.
        return ni != null && ni.isAvailable() && ni.isConnected();
    }

    /**
     * Check if the network is connected via WiFi and is working.
     */
    protected static boolean isWiFiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Checks only the WiFi network, whichever network is currently active.
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ni != null && ni.isAvailable() && ni.isConnected();
    }

    /**
     * Displays an authentication failure dialog for the given <code>activity</code>.
     */
    public static void authenticationFailureDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.auth_title).setMessage(R.string.auth_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both confirming and cancelling finish the activity, so it never stays
                        // open after an auth failure.
                        activity.finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                }).show();
    }

    /**
     * Displays an connection failure dialog using the given <code>activity</code> as a parent
     * context.  When the dialog is confirmed or cancelled, the <code>activity</code> will finish
     * itself if <code>doFinish</code> is <code>true</code>.
     */
    public static void networkFailureDialog(final Activity activity, final boolean doFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.connection_error_title).setMessage(R.string.connection_error_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With doFinish false, the dialog just closes and the activity stays open.
                        if (doFinish) {
                            activity.finish();
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (doFinish) {
                            activity.finish();
                        }
                    }
                }).show();

    }
}
