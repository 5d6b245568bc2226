/*
 * Fetches one JSON object over HTTP in runInBackground, using POST when post data was given and
 * GET otherwise. Connection and authentication failures are recorded in fields that
 * onDone(JSONObject) reads afterwards. onDone(JSONObject) then calls at most one of
 * onConnectionFailed, onAuthenticationFailed or onSuccess, followed by onDone(). setAuthType takes
 * effect only if it is called before runInBackground reads authType.
 */
package com.google.android.apps.listen;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRequestTask extends ListenAsyncTask<JSONObject> {
	protected String requestUrl;
	protected ArrayList<NameValuePair> postData;
	private boolean authFailed;
	private boolean connectionFailed;
	protected Context context;
	private HttpRequest.AuthType authType;
	
	
	public JsonRequestTask(Context context, String requestUrl) {
		this(context, requestUrl, null);
	}
	
	public JsonRequestTask(Context context, String requestUrl, ArrayList<NameValuePair> postData) {
		this.context = context;
		this.requestUrl = requestUrl;
		this.postData = postData;
		// Requests carry no authentication unless setAuthType changes this.
		authType = HttpRequest.AuthType.NONE;
	}
	
	public void setAuthType(HttpRequest.AuthType aAuthType) {
		authType = aAuthType;
	}
	
	@Override 
	protected JSONObject runInBackground() {
		JSONObject jsonDictionary = null;
		// Cleared at the start of each run; authFailed is assigned only when a response arrives.
		connectionFailed = false;
		try {
			HttpResponse response;
			if (postData != null) {
				response = HttpRequest.post(context, requestUrl, this.postData, authType);
			} else {
				response = HttpRequest.get(context, requestUrl, authType);
			}
			// A null response leaves the result null, so onDone only logs the null dictionary.
			if (response != null) {
				authFailed = HttpRequest.checkAuthFailed(response);

				if (! authFailed) {		
					String jsonStr = HttpRequest.getResponseString(response);
					jsonDictionary = new JSONObject(jsonStr);
				} else {
					// Read to its end, which hands the connection back.
					EntityUtils.consume(response.getEntity());
				}
			}
		} catch (IllegalArgumentException ex) {
			Log.e("Listen", "ListenHttp failed", ex);
			connectionFailed = true;
		} catch (IOException ioEx) {
			Log.e("Listen", "ListenHttp failed");
			connectionFailed = true;
		} catch (JSONException e) {
			// Malformed JSON sets no failure flag, so the null result reaches the null-dictionary
			// branch of onDone.
			Log.e("Listen", "JSONException in fetch "+e);
		}
		return jsonDictionary;
	}
	
	protected abstract void onSuccess(JSONObject jsonDictionary);
	
	protected abstract void onAuthenticationFailed();
	
	protected abstract void onConnectionFailed();
	
	protected abstract void onDone();
	
	@Override 
	protected void onDone(JSONObject jsonDictionary) {
		// The order of checks sets precedence: a connection failure is reported before
		// authentication, and success is considered only when both flags are false.
		if (connectionFailed) {
			Log.e("Listen", "Network connection error");
			onConnectionFailed();
		} else if (authFailed) {
			Log.e("Listen", "Authentication error");
			onAuthenticationFailed();
		} else if(jsonDictionary == null) {
			Log.e("Listen", "The JSON dictionary returned was null");
		} else {
			try {
				onSuccess(jsonDictionary);
			} catch (IllegalArgumentException exx) {
				// An IllegalArgumentException from onSuccess is logged here, so onDone() is still
				// called.
				Log.e("Listen", "IllegalArgument");
			}			
		}
		onDone();
	}
}
