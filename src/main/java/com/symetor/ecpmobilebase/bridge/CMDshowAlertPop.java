/*
 * Shows a native alert for a page and reports the user's choice later. doWork reads the texts and
 * eventId, takes the target web view id from GlobalDataHelper, and returns success right away.
 * Without cancelText a single-button dialog is shown and any click reports "true". Otherwise the
 * dialog has two buttons: cancel reports "false" and confirm reports "true". Every reply carries
 * status "1" and goes through HandlerHelper's callJS4Params message.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.utils.DialogUtil;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.CommHelper;

/**
 * 显示弹窗
 */

public class CMDshowAlertPop extends BaseCMD {
    public CMDshowAlertPop(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
    }

    @Override
    public String doWork(JSONObject data) {
        String cancelText = data.optString("cancelText");// 取消的文本内容
        String title = data.optString("title");//标题内容
        String message = data.optString("message");//正文内容
        final String eventId = data.optString("eventId");//事件id
        String confirmText = data.optString("confirmText");//确定文本内容
        // Read once when the dialog opens, not on click, so the reply goes to the id stored under
        // p_current_webview_tag at that moment. The long is narrowed to int for the message
        // arguments.
        final long id = GlobalDataHelper.getInstance().getLong(IConfig.p_current_webview_tag);
        // CommHelper.checkNull on cancelText picks the dialog form; when it holds, only a confirm
        // button is offered.
        if (CommHelper.checkNull(cancelText)) {
            DialogUtil.getInstance(mContext).showConfirmDialog(mContext, title, message, confirmText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params,
                            (int) id, (int) id, new String[]{eventId, "1", "true", ""});
                }
            });
        } else {
            DialogUtil.getInstance(mContext).showConfirmOrCancel(mContext, title, message, cancelText, confirmText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Button values other than negative and positive send nothing back to the
                    // page.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params,
                                (int) id, (int) id, new String[]{eventId, "1", "false", ""});
                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                        HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params,
                                (int) id, (int) id, new String[]{eventId, "1", "true", ""});
                    }
                }
            });
        }
        return mBridge.buildReturn(true,"");
    }
}
