/*
 * Wraps the totals in a nested msgEntity object that matches the response shape. Each total is a
 * primitive double, so a missing value reads as 0.0, not null.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * The customer's fund holdings totals, from qryHoldList.
 */
public class FinanceHoldBean {
    private MsgEntityBean msgEntity;

    public MsgEntityBean getMsgEntity() {
        return msgEntity;
    }

    public static class MsgEntityBean {
        private double Acm_Fnd_Tot_Ast;
        private double Total_Yes_Income;
        private double Total_Pos_PftLoss;

        public double getAcm_Fnd_Tot_Ast() {
            return Acm_Fnd_Tot_Ast;
        }

        public double getTotal_Yes_Income() {
            return Total_Yes_Income;
        }

        public double getTotal_Pos_PftLoss() {
            return Total_Pos_PftLoss;
        }
    }
}
