/*
 * Immutable pair of an icon resource id and a title, both fixed by the constructor.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * 弹出列表的一项：图标资源（0 表示无图标）与标题。
 */
public class BasicBean {
    private int icon;
    private String title;

    public BasicBean(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
