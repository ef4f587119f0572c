/*
 * Handles a bridge command that verifies a fingerprint while a modal dialog is shown. doWork saves
 * the page id and eventId, inflates the dialog, sizes it and starts FingerUtil's check. It then
 * returns an empty success to the bridge at once. The fingerprint callback later dismisses the
 * dialog and posts an H_bridge_noteOne_callJS4Params message with status "1" for code "2" and
 * status "0" for code "1". The Cancel button stops the check and closes the dialog without telling
 * the page.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.utils.FingerUtil;
import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 验证指纹
 */

public class CMDCheckFinger extends BaseCMD {

    /**
     * The callback reads these fields when it runs, so it sees the values from the latest doWork
     * call on this object.
     */
    private String eventId;
    private int webId;
    private static final String TAG = "CMDCheckFinger";
    private Context context;
    public CMDCheckFinger(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
        this.context = context;
    }

    @Override
    public String doWork(JSONObject data) {
        // The WebView tag must be an integer string, or parseInt throws.
        webId = Integer.parseInt(mWebView.getTag().toString());
        eventId = data.optString("eventId");
        View dialogView;
        dialogView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_finger, null);
        final Dialog dialog = new Dialog(context,R.style.Theme_Dialog);
        dialog.setContentView(dialogView);
        // Cancelling sends no message, so the page's eventId gets no reply on this path.
        dialogView.findViewById(R.id.ccb_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerUtil.getInstance(context).cancleFinger();
                dialog.dismiss();
            }
        });
        // The dialog can't be dismissed with Back or an outside touch; it closes only through
        // Cancel or a callback code of "1" or "2".
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        // The attributes are read and set after show(), once the dialog has a window to apply them
        // to.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.x = 0;
        lp.y = 0;
        // The width is 70% of the screen, multiplied before dividing in int math: 1080 px gives
        // 1080*7/10 = 756.
        lp.width = context.getResources().getDisplayMetrics().widthPixels * 7 / 10;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        FingerUtil.getInstance(context).checkFinger(new CCBCallBack() {
            @Override
            public void callback(Object obj) {
                if(obj != null) {
                    JSONObject jsonObject = new JSONObject();
                    // Only the codes "1" and "2" are handled. Any other value, or null, leaves the
                    // dialog open and sends nothing, so the page keeps waiting.
                    switch (obj.toString()) {
                        case "1":
                            dialog.dismiss();
                            jsonObject.put("success","false");
                            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId, new String[]{eventId, "0", jsonObject.toString(), jsonObject.toString()});
                            break;
                        case "2":
                            dialog.dismiss();
                            jsonObject.put("success","true");
                            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId, new String[]{eventId, "1", jsonObject.toString(), jsonObject.toString()});
                            break;
                    }
                }
            }
        });
        return mBridge.buildReturn(true,"");
    }
}
