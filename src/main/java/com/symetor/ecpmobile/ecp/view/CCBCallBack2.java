/*
 * Two-outcome callback; CommUtil.logout calls exactly one of the two methods per call.
 */
package com.symetor.ecpmobile.ecp.view;

/**
 * The outcome of a job: succeeded or failed.
 */
public interface CCBCallBack2 {
    void onSucceed();

    void onFailed();
}
