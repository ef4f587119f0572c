/*
 * Starts a QR scan for the page and later hands the scanned text back to it. doWork refuses while
 * a scan is marked in progress. Otherwise checkPermission either starts the scan at once or stores
 * the request under "bar_code_obj" and asks for the camera permission. startScan launches the
 * scanner and records eventId and webId in static fields. parseActivityResult then sends the
 * outcome to the page through HandlerHelper and clears the in-progress flag.
 */
package com.symetor.ecpmobilebase.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.activity.AnyOrientationCaptureActivity;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilebase.PermissionUtil;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * 启动扫码
 */
public class CMDbarcodeScan extends BaseCMD {
    /**
     * These fields are static, so every instance and every WebView share one scan state, and only
     * one scan can be pending at a time.
     */
    private static boolean processing = false;
    private static String eventId;
    private static int webId;

    public CMDbarcodeScan(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
    }

    @Override
    public String doWork(JSONObject data) {
        String ret;
        // processing turns true only in startScan, so while a permission request is still pending,
        // a second call is not rejected.
        if (processing) {
            ret = this.mBridge.buildReturn(false, "不可重复调用");
        } else {
            checkPermission(data);
            // Success here means only that the request was taken; the scan result reaches the page
            // later through the event callback.
            ret = this.mBridge.buildReturn(true, "");
        }
        return ret;
    }

    private void checkPermission(JSONObject data){
        int hasPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        boolean has = PermissionUtil.hasPermission(mContext, new String[]{Manifest.permission.CAMERA});
        // The scan starts only if both the ContextCompat check and PermissionUtil report the
        // camera as granted.
        if (hasPermission == PackageManager.PERMISSION_GRANTED && has) {
            CMDbarcodeScan.startScan(mContext, data, mWebView);
        } else {
            // The request is stored before asking for permission so that it can still be found
            // once the permission result comes back.
            GlobalDataHelper.getInstance().put("bar_code_obj", data);
            ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.CAMERA}, PermissionUtil.CODE_CAMERA);
        }
    }

    public static void startScan(Activity activity, JSONObject data, WebView webView) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);//配置感兴趣的格式
        integrator.setPrompt("");//设置提示语
        integrator.setCameraId(0);//选择使用的相机
        integrator.setBeepEnabled(false);//不使用声音
        integrator.setBarcodeImageEnabled(true);//保存为Bitmap
        integrator.initiateScan();
        // The event id and web id are stored for parseActivityResult, which runs later and has no
        // access to the request.
        processing = true;
        eventId = data.optString("eventId");
        // The WebView tag must hold an integer string; otherwise parseInt throws here, after the
        // scan has already been launched.
        webId = Integer.parseInt(webView.getTag().toString());
    }

    public static boolean parseActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        boolean handle = false;
        // zxing returns null for results that are not its own, so handle stays false and the
        // caller can pass the result to other handlers.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult != null) {
            // Null contents means no code came back, so the page gets {eventId, "0", "Cancelled",
            // ""}.
            if (intentResult.getContents() == null) {
                HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params,
                        webId,
                        webId,
                        new String[]{eventId, "0", "Cancelled", ""});
            } else {
                String ret = intentResult.getContents();
                // A scanned code is sent as {eventId, "1", text, ""}, and webId is given as both
                // integer arguments of the message.
                HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params,
                        webId,
                        webId,
                        new String[]{eventId, "1", ret, ""});
            }
            // The flag is cleared for both outcomes, which lets the next doWork start a new scan.
            processing = false;
            handle = true;
        }
        return handle;
    }
}
