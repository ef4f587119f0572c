// Stand-in for the Huawei HMS 2 push SDK (not served by any registry).
package com.huawei.hms.api;

/**
 * Why a HuaweiApiClient could not connect.
 */
public class ConnectionResult {

    /** The HMS service is not installed on the device. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
