/*
 * Lets a page ask for a WeChat authorization code and receive it later. doWork stores the calling
 * web view's id and the page's eventId, starts the request through CommUtil.sendWXRequest, and
 * returns at once whether the request could be sent. The code itself arrives later as a
 * HandlerHelper message. handleMessage forwards it to the same page through the stored web id and
 * event id. The constructor registers the instance as a listener, so it gets messages as soon as
 * it exists.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.os.Message;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 获取微信Code信息
 */

public class CMDgetWechatCode extends BaseCMD implements HandlerHelper.HandlerListener {
    /**
     * Parsed from the calling web view's tag in doWork and passed as both target arguments of the
     * reply message.
     */
    private int webId;
    private String eventId;//事件id
    public CMDgetWechatCode(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
        HandlerHelper.getInstance().addHandleListener(this);
    }

    @Override
    protected void finalize() throws Throwable {
        HandlerHelper.getInstance().removeHandleListener(this);
        super.finalize();
    }

    @Override
    public String doWork(JSONObject data) {
        // The tag must be a decimal integer string, or parseInt throws out of doWork.
        webId = Integer.parseInt(mWebView.getTag().toString());
        eventId = data.optString("eventId");
        boolean result = CommUtil.sendWXRequest(mContext);
        if(result){
            return mBridge.buildReturn(true,"");
        }else{
            return mBridge.buildReturn(false,"");
        }
    }

    @Override
    public void handleMessage(Message msg, boolean bMainThread) {
        // 140: 微信登录结果，-2348: 回传给webview的事件结果
        if(msg.what == 140){
            // A String payload is the code and goes back with status "1". Any other payload,
            // including null, goes back with status "0" and the text "error".
            if(msg.obj instanceof String){
                String code = (String) msg.obj;//获取code
                HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params,
                        webId, webId,new String[]{eventId, "1", code, ""});
            }else{
                HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params,
                        webId, webId,new String[]{eventId, "0", "error", ""});
            }
        }
    }
}
