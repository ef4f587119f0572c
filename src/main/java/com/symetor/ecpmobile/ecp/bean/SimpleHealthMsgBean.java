/*
 * Mutable flat row that pairs one item of a HealthMsgBean with its type. HealthInfoAdapter reads
 * typeName, itemName and value. type has a setter but no getter, so nothing reads it back through
 * this class.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * One row of the health data list: an exam item flattened with its type.
 */
public class SimpleHealthMsgBean {
    private int type;
    private String typeName;
    private String itemName;
    private String value;

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
