// Stand-in for the Huawei HMS 2 push SDK (not served by any registry).
package com.huawei.hms.support.api.client;

/**
 * A result that is handed to a callback once it is known.
 */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * The callback runs at once, not later as it does in HMS.
     */
    public void setResultCallback(ResultCallback<R> callback) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
