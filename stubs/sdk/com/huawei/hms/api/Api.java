// Stand-in for the Huawei HMS 2 push SDK (not served by any registry).
package com.huawei.hms.api;

/**
 * An API a HuaweiApiClient can be built with, known by its name.
 */
public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
