/*
 * Sends asynchronous POST requests through one shared client, either under the service's phone
 * endpoint or under a caller-given base URL, passing results to the caller's handler.
 */
package lt.jalvivia.manodienynas.utils.responseHandlers;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import lt.jalvivia.manodienynas.utils.Globals;

/**
 * Helper class to do Async http post requests.
 */
public class DiaryAsyncHttpClient {
    private static final String BASE_URL = "/ajax/ws_phone/";

    /**
     * One instance serves every post call, so settings made here apply to all later requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Posts the request with default base url
     */
    public static void post(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // The user agent is reset from the http.agent system property before each request.
        client.setUserAgent(System.getProperty("http.agent"));
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Posts the request with custom base url
     */
    public static void post(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler, String baseUrl) {
        client.setUserAgent(System.getProperty("http.agent"));
        // The two strings are joined as they are, with no separator added between them.
        client.post(baseUrl + url, params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // For relativeUrl "login", this yields SERVICE_URL followed by "/ajax/ws_phone/login".
        return Globals.SERVICE_URL + BASE_URL + relativeUrl;
    }

}
