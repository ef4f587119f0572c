/*
 * Read-only primary service class: its key, display name and logo path. All three are strings that
 * the class never sets.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * A primary service class from serviceclass/queryServicePrimaryClass.
 */
public class ServiceTypeBean {
    private String pkPrimaryClass;
    private String name;
    private String logoPath;

    public String getPkPrimaryClass() {
        return pkPrimaryClass;
    }

    public String getName() {
        return name;
    }

    public String getLogoPath() {
        return logoPath;
    }
}
