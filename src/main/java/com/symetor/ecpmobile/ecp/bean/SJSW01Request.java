/*
 * Request whose public fields carry the query parameters. The constructor binds the trade code
 * "SJSW01" to SJSW01Response as the reply type.
 */
package com.symetor.ecpmobile.ecp.bean;

import com.symetor.sdk.TxRequest;

/**
 * 零钱包账户查询（交易码 SJSW01）请求
 */
public class SJSW01Request extends TxRequest<SJSW01Response> {
    public String Txn_Fcn_No;
    public String TrdPCt_ID_ID;
    public String TrdPt_Pltfrm_OrCd;
    public String BRANCHID;

    public SJSW01Request() {
        super("SJSW01", SJSW01Response.class);
    }
}
