/*
 * A single shared helper posts form-encoded requests to a server for device registration, app info
 * and video or search lists, and passes each JSON reply to one listener. Callers get the instance
 * with getInstance and must call init with a context and listener before any request, because each
 * request's response handler reads both when the request starts. A reply whose body is a JSON
 * object goes to the listener's onSuccessResponse. Any other body and any failure shows a toast
 * and calls the listener's onFailResponse. checkNetworkAvailable stands apart from the requests
 * and only tests and reports connectivity.
 */
package com.selbenix.fmusic.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.selbenix.fmusic.R;
import com.selbenix.fmusic.common.GlobalValues;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHelper {
    private static final String TAG = "HttpRequestHelper";
    /**
     * Created on the first getInstance call; after that every caller shares this instance, its one
     * client and its listener.
     */
    private static HttpRequestHelper m_singleton = null;
    private static final int MAX_TIMEOUT = 180000;
    private Context m_context;
    private OnParseResponseListener m_parseResponseListener;
    private AsyncHttpClient m_asyncHttpClient = new AsyncHttpClient();
    /**
     * Holds only the latest request's handle, because each request method overwrites it.
     */
    private RequestHandle m_requestHandle = null;

    public static HttpRequestHelper getInstance() {
        if (m_singleton == null) m_singleton = new HttpRequestHelper();
        return m_singleton;
    }

    /**
     * Running init again changes the context and listener only for requests started afterwards;
     * handlers already created keep the ones they copied.
     */
    public void init(Context context, OnParseResponseListener listener) {
        m_context = context;
        m_parseResponseListener = listener;
        setHttpClientProperty();
        setNeedFileTransfer(false);
    }

    // The flag is ignored; the long timeout is always used.
    public void setNeedFileTransfer(boolean isNeed) {
        m_asyncHttpClient.setTimeout(MAX_TIMEOUT);
    }

    /**
     * Passing true lets a request already in progress be interrupted; a null handle is ignored.
     */
    public void cancelHttpRequest(RequestHandle request) {
        if (request != null) request.cancel(true);
    }

    private void setHttpClientProperty() {
        m_asyncHttpClient.setMaxConnections(AsyncHttpClient.DEFAULT_MAX_CONNECTIONS);
        // Each attempt may wait up to 180000 ms (3 minutes), and a failed request may be retried
        // up to five times, 1.5 s apart.
        m_asyncHttpClient.setMaxRetriesAndTimeout(AsyncHttpClient.DEFAULT_MAX_RETRIES, AsyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
        // Lets the underlying Apache client follow a redirect back to a URL it has already visited
        // instead of failing the request.
        m_asyncHttpClient.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.TRUE);
    }

    /**
     * Returns true only when there is an active network that is connected and of type Wi-Fi,
     * mobile or WiMAX. For example, a connected Ethernet network gives false. Any exception while
     * querying counts as offline, and every false result also shows a short toast.
     */
    public boolean checkNetworkAvailable(Context context) {
        // Every branch below overwrites this initial value.
        boolean result = true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo n = cm.getActiveNetworkInfo();
            if (n != null) {
                if (n.isConnected()) {
                    if ((n.getType() == ConnectivityManager.TYPE_WIFI)
                            || (n.getType() == ConnectivityManager.TYPE_MOBILE)
                            || (n.getType() == ConnectivityManager.TYPE_WIMAX))
                        result = true;
                    else
                        result = false;
                } else
                    result = false;
            } else
                result = false;
        } catch (Exception e) {
            result = false;
            Log.d("HttpRequester", e.getMessage());
        }
        if (result == false) {
            Toast.makeText(context.getApplicationContext(),
                    context.getString(R.string.network_connect_error), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    public void registerDevice(String app_package) {
        RequestParams params = new RequestParams();
        params.put("app_package", app_package);
        params.put("push_token", FirebaseInstanceId.getInstance().getToken());

        // The endpoint name is appended directly to server_url, so server_url must end with a path
        // separator for the name to form its own path segment.
        m_requestHandle = m_asyncHttpClient.post(GlobalValues.server_url + "registerDevice", params, getResponseHandler());
    }

    public void getAppInfo(String app_package) {
        RequestParams params = new RequestParams();
        params.put("app_package", app_package);

        m_requestHandle = m_asyncHttpClient.post(GlobalValues.server_url + "getAppInfo", params, getResponseHandler());
    }

    public void getVideoByDivision(String app_package, String division, int page) {
        RequestParams params = new RequestParams();
        params.put("app_package", app_package);
        params.put("division", division);
        // The int page number is sent as an ordinary form field.
        params.put("page", page);

        m_requestHandle = m_asyncHttpClient.post(GlobalValues.server_url + "getVideoByDivision", params, getResponseHandler());
    }

    public void getVideoByRank(String app_package) {
        RequestParams params = new RequestParams();
        params.put("app_package", app_package);

        m_requestHandle = m_asyncHttpClient.post(GlobalValues.server_url + "getVideoByRank", params, getResponseHandler());
    }

    /**
     * Unlike the other requests, this one sends no app_package, only the search key and page.
     */
    public void getYoutubeContent(String search_key, int page) {
        RequestParams params = new RequestParams();
        params.put("search_key", search_key);
        params.put("page", page);

        m_requestHandle = m_asyncHttpClient.post(GlobalValues.server_url + "getYoutubeContent", params, getResponseHandler());
    }

    private ResponseHandlerInterface getResponseHandler() {
        // The fields are copied into finals so that each handler keeps the context and listener
        // that were set when its request started.
        final Context context = m_context;
        final OnParseResponseListener parseResponseListener = m_parseResponseListener;
        return new JsonHttpResponseHandler() {

            // If the listener throws JSONException, only a parse-error toast is shown, and
            // onFailResponse is not called.
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    parseResponseListener.onSuccessResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context.getApplicationContext(),
                            R.string.data_parse_error, Toast.LENGTH_SHORT).show();
                }
            }// success

            // Only a JSON object is an accepted response.
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

                onFailResponse(null);
            }// success

            // A plain-text body counts as a failure even when the HTTP status is a success.
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);

                onFailResponse(null);
            }// success

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Only this failure variant passes the server's JSON object on, so the listener
                // can read the error details; every other path passes null.
                onFailResponse(errorResponse);
            }// fail

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                onFailResponse(null);
            }// fail

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                onFailResponse(null);
            }// fail

            // Shows the fetch-error toast first and then notifies the listener; all failure paths
            // and non-object successes come through here.
            public void onFailResponse(JSONObject responseBody) {
                Toast.makeText(context.getApplicationContext(),
                        R.string.data_fetch_error, Toast.LENGTH_SHORT).show();
                parseResponseListener.onFailResponse(responseBody);
            }
        };
    }

    public interface OnParseResponseListener {
        /**
         * May throw JSONException; the handler catches it and turns it into a parse-error toast.
         */
        public abstract void onSuccessResponse(JSONObject response) throws JSONException;

        public abstract void onFailResponse(JSONObject response);

        public abstract boolean onError(int errorCode);
    }
}
