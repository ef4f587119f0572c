/*
 * Lets a page place a phone call. doWork passes the "telno" value unchanged to a confirm-or-cancel
 * dialog and returns success before the user answers. On confirm, the call is dialed directly when
 * CALL_PHONE is granted. Otherwise the number is stored under "tel_call" in GlobalDataHelper and
 * the permission is requested with PermissionUtil.CODE_CALL; this class does not dial in that
 * case.
 */
package com.symetor.ecpmobilebase.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.WebView;

import com.symetor.ecpmobilebase.PermissionUtil;
import com.symetor.ecpmobilebase.views.DialogUtil;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 唤起系统电话
 */

public class CMDopenSysDail extends BaseCMD {
    public CMDopenSysDail(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
    }

    @Override
    public String doWork(JSONObject data) {
        String telno = data.optString("telno");

        showSingleDialog(telno);

        return mBridge.buildReturn(true,"");
    }

    private void showMultiDialog(String[] telno){
    }

    private void showSingleDialog(String phone){
        DialogUtil.getInstance(mContext).showConfirmOrCancel(mContext, phone, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the negative button counts as cancel; every other button value is handled
                // as confirm.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                } else {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // 没有拨号权限时先记下号码，再申请权限
                        GlobalDataHelper.getInstance().put("tel_call", phone);
                        ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.CALL_PHONE}, PermissionUtil.CODE_CALL);
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                        // ACTION_CALL dials without asking the user again, which is why it runs
                        // only in the branch where the permission check has passed.
                        Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phone));
                        mContext.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Splits on the full-width semicolon "；", not the ASCII ";". For example, "123；456" gives
     * ["123", "456"]. Text without it gives a one-element array, and null or empty text gives an
     * empty array. split reads the separator as a regex, which makes no difference here because
     * "；" is not a metacharacter.
     */
    private String[] checkPhone(String telno){
        String[] tels = null;
        String splitRegEx = "；";
        if (!TextUtils.isEmpty(telno)) {
            if (telno.contains(splitRegEx)) {
                tels = telno.split(splitRegEx);
            } else {
                tels = new String[]{telno};
            }
        } else {
            tels = new String[]{};
        }
        return tels;
    }
}
