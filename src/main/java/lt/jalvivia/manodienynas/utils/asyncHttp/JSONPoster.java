/*
 * Sends POST requests through DiaryAsyncHttpClient and hands each outcome to a JSONResponseHandler
 * as one text string, if one was given. DefaultParams builds the login and school fields from the
 * Globals singleton. post adds device and app fields to the same params object. The loopj handler
 * built in the constructor forwards JSON object, JSON array or plain-string bodies as text.
 * Failures are replaced by a fixed JSON error object, so the receiving handler sees the same shape
 * for every network or parse error.
 */
package lt.jalvivia.manodienynas.utils.asyncHttp;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.responseHandlers.DiaryAsyncHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONPoster {
    private final String LOG_TAG = "JSON_POSTER";
    /**
     * Built once in the constructor and shared by both post overloads, so one JSONPoster delivers
     * all its replies to the same handler.
     */
    private JsonHttpResponseHandler httpResponseHandler;

    /**
     * Reads the stored credentials and the active child from Globals, so an active child with a
     * school must be set before calling. child_id is added only when withChildID is true. Ids are
     * sent as decimal strings, e.g. school id 12 becomes "12".
     */
    public static RequestParams DefaultParams(boolean withChildID) {
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance().ActiveChild().getSchool().getId()));
        if (withChildID) {
            params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
        }
        return params;
    }

    /**
     * A null handler is allowed: every callback checks it and then does nothing.
     */
    public JSONPoster(final JSONResponseHandler handler) {
        httpResponseHandler = new JsonHttpResponseHandler() {
            private final String LOG_TAG = "HTTP_RESPONSE_HANDLER";

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (handler != null) {
                    handler.handle(response.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (handler != null) {
                    handler.handle(response.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (handler != null) {
                    handler.handle(responseString);
                }
            }

            // The responseString argument is not read. Whatever the server sent, the handler gets
            // {"error":"errMessageConnect"}, which JSONResponseHandler parses as a non-empty error
            // and looks up in the Globals error table.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(LOG_TAG, "error: " + throwable.getMessage());
                JSONObject o = new JSONObject();
                try {
                    o.put("error", "errMessageConnect");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    handler.handle(o.toString());
                }
            }

            // No connection, a malformed JSON body or a non-2xx JSON body: the same error as above.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        };
    }

    /**
     * Changes the caller's params by putting the OS, device model and app version and build
     * fields. Reusing one RequestParams for several posts therefore puts the same keys again with
     * current values.
     */
    public void post(Context ctx, String url, RequestParams params) {
        params.put("osType", "Android");
        params.put("osVersion", Globals.getOsVersion());
        params.put("deviceModel", Globals.getDeviceModel());
        params.put("version", String.valueOf(Globals.getVersion(ctx)));
        params.put("build", String.valueOf(Globals.getCodeVersion(ctx)));
        DiaryAsyncHttpClient.post(ctx, url, params, httpResponseHandler);
    }

    /**
     * Adds the same device and app fields as the other overload, then passes baseUrl on to
     * DiaryAsyncHttpClient together with url.
     */
    public void post(Context ctx, String url, RequestParams params, String baseUrl) {
        params.put("osType", "Android");
        params.put("osVersion", Globals.getOsVersion());
        params.put("deviceModel", Globals.getDeviceModel());
        params.put("version", String.valueOf(Globals.getVersion(ctx)));
        params.put("build", String.valueOf(Globals.getCodeVersion(ctx)));
        DiaryAsyncHttpClient.post(ctx, url, params, httpResponseHandler, baseUrl);
    }
}
