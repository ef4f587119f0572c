// Stand-in for the Huawei HMS 2 push SDK (not served by any registry).
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
