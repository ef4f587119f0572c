/*
 * Mirrors the response nesting: msgEntity, then LIST1, then one LIST1Bean per product. The field
 * names keep the response's own casing. FinanceRecommendAdapter shows the rows. Every getter can
 * return null, since nothing in the class sets a value.
 */
package com.symetor.ecpmobile.ecp.bean;

import java.util.List;

/**
 * The recommended fund products, from qryProdList.
 */
public class FinanceProductBean {
    private MsgEntityBean msgEntity;

    public MsgEntityBean getMsgEntity() {
        return msgEntity;
    }

    public static class MsgEntityBean {
        private List<LIST1Bean> LIST1;

        public List<LIST1Bean> getLIST1() {
            return LIST1;
        }

        public static class LIST1Bean {
            /** product code */
            private String Scr_PD_ECD;
            /** fund name */
            private String Fnd_Nm;
            /** yield of the last year, in percent */
            private String Yr_Yld;

            public String getScr_PD_ECD() {
                return Scr_PD_ECD;
            }

            public String getFnd_Nm() {
                return Fnd_Nm;
            }

            public String getYr_Yld() {
                return Yr_Yld;
            }
        }
    }
}
