// Stand-in for the Huawei HMS 2 push SDK (not served by any registry).
package com.huawei.hms.api;

/**
 * An API a HuaweiApiClient can be built with.
 */
public class Api {
}
