/*
 * One exam type with its item list, read-only. HealthInfoAdapter shows SimpleHealthMsgBean, the
 * flat form that pairs one item with its type. pkExamDataType is an int, so an absent value reads
 * as 0.
 */
package com.symetor.ecpmobile.ecp.bean;

import java.util.List;

/**
 * One exam data type of a member with its items, from app/examdata/member.
 */
public class HealthMsgBean {
    private int pkExamDataType;
    private String typeName;
    private List<ItemDataListBean> itemDataList;

    public int getPkExamDataType() {
        return pkExamDataType;
    }

    public String getTypeName() {
        return typeName;
    }

    public List<ItemDataListBean> getItemDataList() {
        return itemDataList;
    }

    public static class ItemDataListBean {
        private String itemName;
        private String value;

        public String getItemName() {
            return itemName;
        }

        public String getValue() {
            return value;
        }
    }
}
