package com.symetor.ecpmobile.ecp.bean;

/**
 * 零钱包账户查询（交易码 SJSW01）应答
 */
public class SJSW01Response {
    /** 账户状态："0" 存在，"3" 不存在 */
    public String Dep_Acdn_Cd;
}
