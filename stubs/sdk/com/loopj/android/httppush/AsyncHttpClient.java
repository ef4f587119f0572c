// Stand-in for the renamed copy com.loopj.android.httppush of android-async-http: a thin subclass of the served 1.4.9 class.
package com.loopj.android.httppush;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    public AsyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
    }
}
