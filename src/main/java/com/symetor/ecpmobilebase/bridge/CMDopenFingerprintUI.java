/*
 * Runs a fingerprint check for a page and reports the outcome later. doWork returns success as
 * soon as HFingerHelper.authenticate has been started, so its answer says nothing about the check
 * itself. The verdict comes through onFingerAuthResult. It is posted via HandlerHelper to the
 * stored web id, with the stored eventID as the first parameter.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.utils.HFingerHelper;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 指纹识别
 *  结果通过消息 -2348 回传
 *  参数：String[] data
 *          value :eventID,0(失败)or1(成功),result,""
 */

public class CMDopenFingerprintUI extends BaseCMD implements HFingerHelper.HFingerListerner {
    /**
     * Starts as an empty string, so a callback that runs before any doWork sends "" rather than
     * null as the event id.
     */
    private String eventID = "";
    private int webId;
    public CMDopenFingerprintUI(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
    }

    @Override
    public String doWork(JSONObject data) {

        // doWork records where to reply and starts the check. The outcome arrives later through
        // onFingerAuthResult, which reads these two fields.
        webId = Integer.parseInt(mWebView.getTag().toString());//设置触发的webid
        // Reads the key "eventID" with a capital D, while CMDgetWechatCode and CMDshowAlertPop
        // read "eventId", so a page must use the spelling each command expects.
        eventID = data.optString("eventID");//事件id
        HFingerHelper.authenticate(mContext, this);
        return mBridge.buildReturn(true,"");
    }

    @Override
    public void onFingerAuthResult(boolean success, int result) {
        // Three outcomes: success sends "1"; a failure with result 1 is reported as a timeout; any
        // other failure code is reported as a general failure. Both failure cases send status "0".
        if(success){
            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params,
                    webId, webId,new String[]{eventID, "1", "指纹验证成功", ""});
        }else if(result ==1){
            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params,
                    webId, webId,new String[]{eventID, "0", "指纹验证超时", ""});
        }else{
            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params,
                    webId, webId,new String[]{eventID, "0", "指纹验证失败", ""});
        }
    }
}
