// Stand-in for the renamed copy com.loopj.android.httppush of android-async-http: a thin subclass of the served 1.4.9 class.
package com.loopj.android.httppush;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * The ports given here are the defaults for URLs that name none. 1.4.9 puts them into its scheme
 * registry, which the served httpclient 4.4 no longer consults for such URLs (it takes 80/443), so
 * this subclass writes the port into the URL itself.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    private final int httpPort;
    private final int httpsPort;

    public AsyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
        this.httpPort = httpPort < 1 ? 80 : httpPort;
        this.httpsPort = httpsPort < 1 ? 443 : httpsPort;
    }

    @Override
    public RequestHandle post(Context context, String url, HttpEntity entity, String contentType,
            ResponseHandlerInterface responseHandler) {
        return super.post(context, withPort(url), entity, contentType, responseHandler);
    }

    private String withPort(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null || uri.getHost() == null || uri.getPort() != -1) {
            return url;
        }
        int port = "https".equalsIgnoreCase(uri.getScheme()) ? httpsPort : httpPort;
        return uri.buildUpon().encodedAuthority(uri.getEncodedAuthority() + ":" + port).build().toString();
    }
}
