/*
 * Holds permission name strings as constants: the platform's network-state permission and one
 * app-specific receive permission.
 */
package com.symetor.ecpmobile.ynt;

public final class Manifest {

    public static final class permission {
        public static final String ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
        public static final String MIPUSH_RECEIVE = "com.velnotra.mobile.occ.easyagedlife.permission.MIPUSH_RECEIVE";
    }

}
