/*
 * Handles a web-page bridge command that checks an account state and answers the page
 * asynchronously. doWork records the calling WebView's numeric tag. If READ_PHONE_STATE is not
 * granted, it stores the command data in GlobalDataHelper and requests the permission. Otherwise
 * it runs the request straight away. Either way it returns an empty success to the bridge at once.
 * The real answer arrives later, as an H_bridge_noteOne_callJS4Params message carrying the page
 * id, eventId, a "1"/"0" status and a JSON result. The context, activity and page id are static,
 * so the most recent instance and call overwrite them for all users.
 */
package com.symetor.ecpmobilebase.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.bean.SJSW01Request;
import com.symetor.ecpmobile.ecp.bean.SJSW01Response;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilebase.PermissionUtil;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.sdk.ResultListener;

/**
 * 查询零钱包账户是否存在
 */

public class CMDCCBAccountSJSW01 extends BaseCMD {
    /**
     * These statics let the static request method run without an instance; each new command object
     * replaces them.
     */
    private static Context context;
    private static WebActivity activity;
    private static int webId;
    public CMDCCBAccountSJSW01(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
        CMDCCBAccountSJSW01.context = context;
        // The cast fails with ClassCastException unless the Activity is a WebActivity.
        CMDCCBAccountSJSW01.activity = (WebActivity) context;
    }

    @Override
    public String doWork(JSONObject data) {
        // The WebView tag must hold an integer string, or parseInt throws out of doWork.
        webId = Integer.parseInt(mWebView.getTag().toString());
        //判断用户是否同意权限
        if (ContextCompat.checkSelfPermission(context,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The data is kept under this key so that it can be passed to requestCCBAccountSJSW01
            // once the permission request completes.
            GlobalDataHelper.getInstance().put("ccb_account_sjsw01_data",data);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, PermissionUtil.CODE_PHONE);
            // The immediate return only acknowledges the call; the page must wait for the handler
            // message that carries eventId.
            return mBridge.buildReturn(true,"");
        }
        requestCCBAccountSJSW01(data);
        return mBridge.buildReturn(true,"");
    }

    /**
     * Static and public, so it can be run with data held in GlobalDataHelper without a command
     * instance. The finally block clears that stored data as soon as send() returns, before the
     * callback runs.
     */
    public static void requestCCBAccountSJSW01(JSONObject data) {
        try {
            Log.i("CMDCCBAccountSJSW01",data.toString());
            final String eventId = data.optString("eventId");
            // The asking page's id, taken now: another page may issue the command before the reply.
            final int webId = CMDCCBAccountSJSW01.webId;
            SJSW01Request request = new SJSW01Request();
            // getString is used for these four fields, so a missing one throws into the catch,
            // which shows a toast and finishes the activity.
            request.Txn_Fcn_No = data.getString("Txn_Fcn_No");
            request.TrdPCt_ID_ID = data.getString("TrdPCt_ID_ID");
            request.TrdPt_Pltfrm_OrCd = data.getString("TrdPt_Pltfrm_OrCd");
            request.BRANCHID = data.getString("BRANCHID");

            // The listener receives either a result or an exception. Each outcome sends exactly
            // one message, with the same JSON in the last two slots.
            request.send(new ResultListener<SJSW01Response>() {
                @Override
                public void onExecuted(SJSW01Response result, Exception e) {
                    JSONObject jsonObject = new JSONObject();
                    if(e != null) {
                        Log.e("CMDCCBAccountSJSW01",e.toString());
                        // This error text is treated as a plain false result. Any other error puts
                        // the exception's text into "success", and the status is still "0".
                        if (e.toString().contains("零钱包账户不存在")) {
                            jsonObject.put("success","false");
                            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId, new String[]{eventId, "0", jsonObject.toString(), jsonObject.toString()});
                        } else {
                            jsonObject.put("success",e.toString());
                            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId, new String[]{eventId, "0", jsonObject.toString(), jsonObject.toString()});
                        }
                    } else {
                        //true:表示零钱包账户存在 false:零钱包账户不存在
                        Log.i("CMDCCBAccountSJSW01","零钱包账户存在!");
                        // The account code is mapped as "3" for false, "0" for true (the only case
                        // that sends status "1"), and any other value, including null, for an
                        // unknown state.
                        if(TextUtils.equals(result.Dep_Acdn_Cd,"3")) {
                            jsonObject.put("success","false");
                            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId, new String[]{eventId, "0", jsonObject.toString(), jsonObject.toString()});
                        } else if(TextUtils.equals(result.Dep_Acdn_Cd,"0")) {
                            jsonObject.put("success","true");
                            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId, new String[]{eventId, "1", jsonObject.toString(), jsonObject.toString()});
                        } else {
                            jsonObject.put("success","未知状态");
                            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId, new String[]{eventId, "0", jsonObject.toString(), jsonObject.toString()});
                        }
                    }
                }
            });
        } catch (Exception exception) {
            // Failures while building or sending the request land here; failures inside the
            // callback do not.
            Log.e("CMDCCBAccountSJSW01","Exception:" + exception.toString());
            Toast.makeText(context, context.getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
            activity.finish();
        } finally {
            GlobalDataHelper.getInstance().clear("ccb_account_sjsw01_data");
        }
    }
}
