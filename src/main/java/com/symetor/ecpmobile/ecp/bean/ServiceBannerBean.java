/*
 * Read-only banner record with url, tabPage, detail, title and a nested type. type may be null, so
 * check getType() before calling getKey().
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * A banner from banner/queryall.
 */
public class ServiceBannerBean {
    private String url;
    private String tabPage;
    private String detail;
    private String title;
    private TypeBean type;

    public String getUrl() {
        return url;
    }

    public String getTabPage() {
        return tabPage;
    }

    public String getDetail() {
        return detail;
    }

    public String getTitle() {
        return title;
    }

    public TypeBean getType() {
        return type;
    }

    public static class TypeBean {
        private String key;

        public String getKey() {
            return key;
        }
    }
}
