/*
 * Single-method callback that hands any result back as an Object, which the receiver casts.
 */
package com.symetor.ecpmobile.ecp.view;

/**
 * A result handed back to the caller.
 */
public interface CCBCallBack {
    void callback(Object obj);
}
