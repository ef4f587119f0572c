/*
 * Read-only reminder record with its key, version string, title and time. remindTime is a long
 * that reads 0 when absent. remindStatus may be null, so check it before reading its value.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * A reminder of a member, from remindsettings/query.
 */
public class RemindBean {
    private String pkRemindSettings;
    private String version;
    private String title;
    private long remindTime;
    private RemindStatusBean remindStatus;

    public String getPkRemindSettings() {
        return pkRemindSettings;
    }

    public String getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public long getRemindTime() {
        return remindTime;
    }

    public RemindStatusBean getRemindStatus() {
        return remindStatus;
    }

    public static class RemindStatusBean {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
