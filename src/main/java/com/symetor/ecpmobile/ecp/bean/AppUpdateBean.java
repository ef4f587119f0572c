/*
 * Plain holder with getters only; the class itself never sets a field. updateMessage feeds
 * AppUpdateAdapter, one row per string, and reads null when the response lacks it.
 */
package com.symetor.ecpmobile.ecp.bean;

import java.util.List;

/**
 * 版本更新信息（version/check 返回的 exMessage）
 */
public class AppUpdateBean {

    /**
     * 最新版本号，格式 x.y.z
     */
    private String version;
    /**
     * 安装包大小
     */
    private String appSize;
    /**
     * 安装包下载地址
     */
    private String downloadUrl;
    /**
     * 更新说明，每项一行
     */
    private List<String> updateMessage;

    public String getVersion() {
        return version;
    }

    public String getAppSize() {
        return appSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public List<String> getUpdateMessage() {
        return updateMessage;
    }
}
