/*
 * A view that handles a back action itself through doBack.
 */
package com.symetor.ecpmobile.ecp.view;

/**
 * 可响应返回操作的视图。
 */
public interface BackClickView {
    void doBack();
}
