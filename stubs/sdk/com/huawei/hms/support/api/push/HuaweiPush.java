// Stand-in for the Huawei HMS 2 push SDK (not served by any registry).
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.entity.push.TokenResp;

/**
 * The push API of HMS. The token itself arrives later through PushReceiver.onToken; the direct
 * answers here only say whether the request could be made (0) or the client is not connected.
 */
public class HuaweiPush {

    public static final Api PUSH_API = new Api();

    /** Error code: the client is not connected. */
    private static final int CLIENT_NOT_CONNECTED = 907135001;

    public static class HuaweiPushApi {

        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            int code = client != null && client.isConnected() ? 0 : CLIENT_NOT_CONNECTED;
            return new PendingResult<TokenResult>(new TokenResult(new TokenResp(code, "")));
        }

        /**
         * Does nothing here. In HMS the state later reaches PushReceiver.onPushState.
         */
        public static void getPushState(HuaweiApiClient client) {
        }
    }
}
