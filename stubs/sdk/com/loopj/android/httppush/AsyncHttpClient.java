// Stand-in for the renamed copy com.loopj.android.httppush of android-async-http: a thin subclass of the served 1.4.9 class.
package com.loopj.android.httppush;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The https port given here is the default for https URLs that name none (the push SDK's
 * registration URLs). 1.4.9 puts it into its scheme registry, which the served httpclient 4.4 no
 * longer consults for such URLs (it takes 443), so this subclass writes the port into the URL.
 * Each request gets its own context over the client's shared one: with one context for all,
 * concurrent requests read each other's connection from it and fail once that one is released.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    private final int httpsPort;

    public AsyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
        this.httpsPort = httpsPort < 1 ? 443 : httpsPort;
    }

    @Override
    public RequestHandle post(Context context, String url, HttpEntity entity, String contentType,
            ResponseHandlerInterface responseHandler) {
        return super.post(context, withPort(url), entity, contentType, responseHandler);
    }

    @Override
    protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
            HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
        return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                responseHandler, context);
    }

    private String withPort(String url) {
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getPort() != -1) {
            return url;
        }
        return uri.buildUpon().encodedAuthority(uri.getEncodedAuthority() + ":" + httpsPort).build().toString();
    }
}
