package com.dralatec.highway.net;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client that NetUtils creates for each request.
 */
public class DralatecHttpClient extends DefaultHttpClient {
}
