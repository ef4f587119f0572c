// Stand-in for the bank transaction client SDK (com.symetor.sdk): a transaction request. Its public
// String fields go as form fields, with TXCODE, to the bank gateway's transaction service; the
// reply (JSON: SUCCESS, ERRORMSG and the response's fields) fills the response object.
// The gateway base is the system property "ecp.server" when set, else the placeholder host.
package com.symetor.sdk;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class TxRequest<T> {

    private static final String DEFAULT_GATEWAY = "https://gateway.example";
    private static final String SERVICE_PATH = "/LHECISM/LanHaiDedicatedService";
    private static final OkHttpClient client = new OkHttpClient();

    private final String txCode;
    private final Class<T> responseType;

    protected TxRequest(String txCode, Class<T> responseType) {
        this.txCode = txCode;
        this.responseType = responseType;
    }

    private static String serviceUrl() {
        String base = System.getProperty("ecp.server");
        return (base == null ? DEFAULT_GATEWAY : base) + SERVICE_PATH;
    }

    /** Sends the request; the listener is called on a worker thread. */
    public void send(final ResultListener<T> listener) throws IllegalAccessException {
        FormBody.Builder form = new FormBody.Builder().add("TXCODE", txCode);
        for (Field f : getClass().getFields()) {
            if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
                Object v = f.get(this);
                if (v != null)
                    form.add(f.getName(), (String) v);
            }
        }
        Request request = new Request.Builder().url(serviceUrl()).post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onExecuted(null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result;
                try {
                    String body = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code());
                    JSONObject json = new JSONObject(body);
                    if (!json.optBoolean("SUCCESS", false))
                        throw new IOException(json.optString("ERRORMSG"));
                    result = responseType.newInstance();
                    for (Field f : responseType.getFields()) {
                        if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers()) && json.has(f.getName()))
                            f.set(result, json.optString(f.getName()));
                    }
                } catch (Exception e) {
                    listener.onExecuted(null, e);
                    return;
                } finally {
                    response.close();
                }
                listener.onExecuted(result, null);
            }
        });
    }
}
