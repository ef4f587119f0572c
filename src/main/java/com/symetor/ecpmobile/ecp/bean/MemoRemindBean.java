/*
 * Mutable record of one reminder, linked to a calendar event by eventId. remindRepitition and
 * remindOther have setters only, so nothing reads them back through this class. checked holds the
 * row's selection state in a list.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * 备忘提醒：日历事件 id、事项、名称、时间、重复、备注与列表中的勾选状态。
 */
public class MemoRemindBean {
    /**
     * Defaults to 0 until setEventId is called, so a bean not yet linked to an event reads 0.
     */
    private long eventId;
    private String remindStyle;
    private String remindName;
    private String remindTime;
    private String remindRepitition;
    private String remindOther;
    /**
     * Starts false for every new bean and changes only through setChecked.
     */
    private boolean checked;

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getRemindStyle() {
        return remindStyle;
    }

    public void setRemindStyle(String remindStyle) {
        this.remindStyle = remindStyle;
    }

    public String getRemindName() {
        return remindName;
    }

    public void setRemindName(String remindName) {
        this.remindName = remindName;
    }

    public String getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(String remindTime) {
        this.remindTime = remindTime;
    }

    public void setRemindRepitition(String remindRepitition) {
        this.remindRepitition = remindRepitition;
    }

    public void setRemindOther(String remindOther) {
        this.remindOther = remindOther;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
