// Stand-in for the okhttputils callback class (com.zhy.http.okhttp.callback.StringCallback), which no
// registry serves. Only the two methods the app's callers override; OkHttpHelper does the HTTP work with
// okhttp3 and calls them on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    /** Any failure: no valid url, no connection, a non-2xx answer. */
    public abstract void onError(Call call, Exception e, int id);

    /** The answer's body as text. */
    public abstract void onResponse(String response, int id);
}
