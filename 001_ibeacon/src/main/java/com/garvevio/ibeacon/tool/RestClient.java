/*
 * Sends GET and POST requests through one shared asynchronous HTTP client to a single map
 * configuration address that carries the API key; replies reach the caller later through the given
 * handler.
 */
package com.garvevio.ibeacon.tool;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RestClient {

    /**
     * Created once at class load and reused by every request.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String apikey, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(buildUrl(apikey), params, responseHandler);
    }

    public static void post(String apikey, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(buildUrl(apikey), params, responseHandler);
    }

    private static String buildUrl(String apikey) {
        // The system property positioner.server (host[:port]) points the client at another server.
        return "http://" + System.getProperty("positioner.server", "203.0.113.10")
                + "/api/il/projects/123/maps/24d0509564b14b23/config?apikey=" + apikey;
    }
}
