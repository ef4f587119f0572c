/*
 * Sends the app's HTTP requests through one shared OkHttpClient. Every path first runs resolve,
 * which parses the URL and moves it to the ecp.server base when that property is set; newRequest
 * then adds the app's User-Agent. The asynchronous get and post enqueue the call and pass success
 * or error to the StringCallback through a main-thread Handler, skipping it if the context is an
 * Activity already destroyed. The blocking sendDataEncode and postForm go through execute and
 * return the body or null, so they must run off the main thread.
 */
package com.symetor.ecpmobile.ecp.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.symetor.ecpmobilecore.json.JSONArray;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's one HTTP client (okhttp3). get/post are asynchronous and call back on the main thread;
 * sendDataEncode/postForm are synchronous, for background steps. With the system property
 * {@code ecp.server} set (e.g. http://127.0.0.1:PORT), every request keeps its path and query and goes
 * to that base instead of the host written in the code.
 */
public class OkHttpHelper {

    private static final String SERVER_PROPERTY = "ecp.server";

    private static OkHttpHelper helper;

    /**
     * One client per helper shares its connection pool and dispatcher across all calls.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so callbacks run on the UI thread, where views may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized OkHttpHelper getHelper() {
        if (helper == null) {
            helper = new OkHttpHelper();
        }
        return helper;
    }

    /** The client's User-Agent, also used by the WebView. */
    public static String getUserAgentStr() {
        // On Android 13 with model "X1" this gives "ECPMobileYNT (Linux; Android 13; X1)"; it
        // varies only with the device.
        return "ECPMobileYNT (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** GET with params as the query string. */
    public void get(Context context, String url, Map<String, String> params, StringCallback callback) {
        // A bad URL is still reported through onError on the main thread, with a null Call, rather
        // than thrown.
        HttpUrl httpUrl = resolve(url);
        if (httpUrl == null) {
            deliverError(context, null, new IllegalArgumentException("bad url: " + url), callback);
            return;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // addQueryParameter encodes each name and value and keeps any query already in the
                // URL; a null value is sent as an empty parameter such as "key=".
                builder.addQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        enqueue(context, newRequest(builder.build()).build(), callback);
    }

    /** POST of params as a form. */
    public void post(Context context, String url, Map<String, String> params, StringCallback callback) {
        HttpUrl httpUrl = resolve(url);
        if (httpUrl == null) {
            deliverError(context, null, new IllegalArgumentException("bad url: " + url), callback);
            return;
        }
        // Null params give an empty form body, which is still sent as a POST.
        enqueue(context, newRequest(httpUrl).post(form(params)).build(), callback);
    }

    /**
     * Asks the server at url to encode the name/value pairs (sent as the form fields names and values,
     * each a JSON array). Blocking. Returns the encoded text, or null on any failure.
     */
    public String sendDataEncode(String url, JSONArray names, JSONArray values) {
        // Each array travels as its JSON text, so names ["id"] is sent as the field names holding
        // ["id"], URL-encoded.
        FormBody body = new FormBody.Builder()
                .add("names", names.toString())
                .add("values", values.toString())
                .build();
        return execute(url, body);
    }

    /** Blocking form POST. Returns the body, or null on any failure. */
    public String postForm(String url, Map<String, String> params) {
        return execute(url, form(params));
    }

    private String execute(String url, FormBody body) {
        HttpUrl httpUrl = resolve(url);
        if (httpUrl == null) {
            return null;
        }
        // try-with-resources closes the response and releases the connection on every path; a
        // non-2xx status returns null just like an I/O error.
        try (Response response = client.newCall(newRequest(httpUrl).post(body).build()).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The answer goes to the callback unless the caller's screen has been destroyed by then. */
    private void enqueue(final Context context, Request request, final StringCallback callback) {
        // onFailure and onResponse run on OkHttp's worker thread, so everything meant for the
        // caller is posted to mainHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(context, call, e, callback);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliverError(context, call, new IOException("HTTP " + response.code()), callback);
                        return;
                    }
                    // The body is read here on the worker thread, before the post, because finally
                    // closes the response as soon as this method returns.
                    final String text = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The destroyed check runs when the posted task runs, not when the
                            // answer arrived, so a screen closed in between gets nothing.
                            if (!destroyed(context)) {
                                // The id argument is always 0, for both success and error.
                                callback.onResponse(text, 0);
                            }
                        }
                    });
                } catch (IOException e) {
                    deliverError(context, call, e, callback);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliverError(final Context context, final Call call, final Exception e, final StringCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed(context)) {
                    callback.onError(call, e, 0);
                }
            }
        });
    }

    private static boolean destroyed(Context context) {
        // Non-Activity contexts, such as the application context, are never treated as destroyed.
        return context instanceof Activity && ((Activity) context).isDestroyed();
    }

    private Request.Builder newRequest(HttpUrl url) {
        return new Request.Builder().url(url).header("User-Agent", getUserAgentStr());
    }

    private static FormBody form(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Null values are sent as empty fields, the same rule get uses for query
                // parameters.
                builder.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        return builder.build();
    }

    /** Parses url; with ecp.server set, keeps path and query and swaps scheme, host and port. Null if invalid. */
    private static HttpUrl resolve(String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        String server = System.getProperty(SERVER_PROPERTY);
        HttpUrl base = server == null || server.isEmpty() ? null : HttpUrl.parse(server);
        if (base == null) {
            return httpUrl;
        }
        // Only scheme, host and port are replaced, so a URL's path and query survive unchanged. If
        // the property gives no explicit port, base.port() is the scheme's default of 80 or 443.
        // An unparsable property is ignored and the original URL is kept.
        return httpUrl.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }
}
