/*
 * Opens one of the gesture screens that the page asks for, chosen by the request's "status"
 * number. doWork first tags the request with the WebView's id and stores it globally under
 * "_gesture_data_". It then starts the matching activity for a result on the host WebActivity. A
 * thrown exception gives a failure reply.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.activity.gesture.GestureActivity;
import com.symetor.ecpmobile.ecp.activity.gesture.GestureModifyActivity;
import com.symetor.ecpmobile.ecp.activity.gesture.GestureSetActivity;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 手势操作相关
 */
public class CMDGesture extends BaseCMD {
    /**
     * The constructor casts the context, so this command can only be built with a WebActivity; any
     * other Activity throws ClassCastException.
     */
    private WebActivity webActivity;
    /**
     * Holds the WebView tag from the last doWork, parsed as an int.
     */
    private int webId;

    public CMDGesture(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
        this.webActivity = (WebActivity) context;
    }

    @Override
    public String doWork(JSONObject jsonObject) {
        try {
            // The webId string is added to the caller's own object and stored before status is
            // read, so the stored data exists even if a later step throws.
            jsonObject.put("webId", mWebView.getTag().toString());
            GlobalDataHelper.getInstance().put("_gesture_data_", jsonObject);
            // The WebView tag must be a non-null number; otherwise this throws, no screen opens
            // and failure is returned.
            webId = Integer.parseInt(mWebView.getTag().toString());
            int status = jsonObject.getInt("status"); //手势操作类型
            // Status 1 opens GestureSetActivity, 2 opens GestureActivity with the status as an
            // extra, 3 opens GestureModifyActivity and 4 opens GestureActivity without the extra.
            // Any other value starts nothing. All four use the same request code.
            if (status == 1) {
                Intent intent = new Intent(webActivity, GestureSetActivity.class);
                webActivity.startActivityForResult(intent, IConfig.GESTURE_SET_SUCCESS);
            } else if (status == 2) {
                Intent intent = new Intent(webActivity, GestureActivity.class);
                intent.putExtra("status", status);
                webActivity.startActivityForResult(intent, IConfig.GESTURE_SET_SUCCESS);
            } else if (status == 3) {
                Intent intent = new Intent(webActivity, GestureModifyActivity.class);
                webActivity.startActivityForResult(intent, IConfig.GESTURE_SET_SUCCESS);
            } else if (status == 4) {
                Intent intent = new Intent(webActivity, GestureActivity.class);
                webActivity.startActivityForResult(intent, IConfig.GESTURE_SET_SUCCESS);
            }
        } catch (Exception e) {
            // Failure carries an empty payload, so the page learns only that it failed, not why.
            return this.mBridge.buildReturn(false, "");
        }
        // Success is reported once the request is read, whether or not a screen was started.
        return this.mBridge.buildReturn(true, "");
    }
}
