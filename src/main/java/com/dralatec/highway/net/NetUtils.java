package com.dralatec.highway.net;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Use this class to perform various network activities like `POST`, `GET`, etc.
 *
 * The functions here are synchronous and should be thus executed off the main thread.
 */
public class NetUtils {

    /**
     * Generates a `POST` request to the given url with the given JSONObject's
     * string representation as the body.
     *
     * @param data the JSON to send http with.
     * @param url the URL to use.
     * @return org.apache.http.HttpResponse object containing response data.
     * @throws Exception if there is an error related to network.
     */
    public static HttpResponse post(JSONObject data, String url) throws Exception {

        // The client is created per call, so no connection state is shared between requests.
        HttpClient httpClient = new DralatecHttpClient();
        HttpPost request = new HttpPost(url);

        request.setHeader("Content-type", "application/json");
        String json = data.toString();
        // The body is sent as UTF-8 text; a null data argument fails here with an exception before
        // any request is made.
        StringEntity entity = new StringEntity(json, "UTF8");

        request.setEntity(entity);
        // Blocks until the server answers; any status code is returned, only transport failures
        // throw.
        return httpClient.execute(request);
    }
}
