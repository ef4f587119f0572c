/*
 * Relays Huawei push service events to the app by turning the token, custom messages and
 * notification events into broadcasts that only this package receives. Messages also go to the
 * callback held by PushApplication. onToken sends ACTION_HUAWEI_TOKEN, which the InitReceiver
 * registered by PushApplication stores. onPushMsg and onEvent both send ACTION_SECRET_MSG with the
 * message text and its msgId. The token broadcast is not sticky, so the token is kept only if
 * PushApplication.init has registered its receiver before it arrives.
 */
package com.rallerex.android.push.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.support.api.push.PushReceiver;

import java.io.UnsupportedEncodingException;
import java.util.Set;

public class HuaweiPushReceiver extends PushReceiver {

    private static final String TAG = "HuaweiPushReceiver";

    /**
     * 收到华为推送服务透传的token后，通过广播发送给本应用
     *
     * @param context 用户上下文
     * @param token   用户应用注册华为推送后所获取到的token
     */
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Intent intent = new Intent();
        intent.setAction("com.rallerex.android.push.action.ACTION_HUAWEI_TOKEN");
        intent.putExtra("KEY_TOKEN", token);
        // setPackage limits delivery to this app's own receivers, so the token is not sent to
        // other packages.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onToken(Context context, String token) {
        super.onToken(context, token);
    }

    /**
     * 收到自定义消息时，回调客户端并发送广播
     *
     * @param context 用户上下文
     * @param msg     收到的一条自定义消息
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {

        String str = "";
        try {
            str = new String(msg, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The payload must parse as a JSON object; its msgId, read with getIntValue, becomes 0
        // when the field is absent.
        JSONObject jObject = JSON.parseObject(str);

        //回调客户端
        if (PushApplication.getInstance(context).getCallBack() != null) {
            // The callback gets the re-serialized object, while the broadcast below carries the
            // raw decoded text, so key order or spacing can differ between the two.
            PushApplication.getInstance(context).getCallBack().onMessageArrived(jObject.getIntValue("msgId"), jObject.toJSONString());
        }
        //发送广播
        Intent intent = new Intent();
        // This is the same action that onEvent uses, so a listener cannot tell a pass-through
        // message from a notification event by the action alone.
        intent.setAction("com.rallerex.android.push.action.ACTION_SECRET_MSG");
        intent.putExtra("KEY_MESSAGE", str);
        intent.putExtra("KEY_MESSAGE_ID", jObject.getIntValue("msgId"));
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        return true;
    }

    @Override
    public void onPushMsg(Context context, byte[] bytes, String s) {
        super.onPushMsg(context, bytes, s);
    }

    /**
     * 华为推送通道的链接状态变化
     *
     * @param context 用户上下文
     * @param state   华为推送通道的链接状态，true:建立链接 false：链接断开
     */
    @Override
    public void onPushState(Context context, boolean state) {
        super.onPushState(context, state);
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {

        // Only the pushMsg extra is read here; the whole extras bundle is still passed unchanged
        // to the superclass at the end.
        String str = extras.getString("pushMsg");
        Log.i(TAG, "onEvent: " + str);

        // 将消息数组中各对象的字段合并为一个对象
        JSONObject objMsg = new JSONObject();
        // pushMsg holds a JSON array of objects. Their keys are merged in order, so a later object
        // overwrites an earlier key. For example, [{"msgId":1},{"msgId":2,"t":"a"}] becomes
        // {"msgId":2,"t":"a"}. Without pushMsg the array is null and an empty object is relayed.
        JSONArray arr = JSON.parseArray(str);
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Set<String> sets = o.keySet();
            for (String key : sets) {
                objMsg.put(key, o.get(key));
            }
        }

        //回调客户端
        if (PushApplication.getInstance(context).getCallBack() != null) {
            // The callback and the broadcast both get the merged object, so msgId here is the last
            // msgId found in the array.
            PushApplication.getInstance(context).getCallBack().onMessageArrived(objMsg.getIntValue("msgId"), objMsg.toJSONString());
        }
        //发送广播
        Intent intent = new Intent();
        intent.setAction("com.rallerex.android.push.action.ACTION_SECRET_MSG");
        intent.putExtra("KEY_MESSAGE", objMsg.toJSONString());
        intent.putExtra("KEY_MESSAGE_ID", objMsg.getIntValue("msgId"));
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        // The superclass runs only after both the callback and the broadcast have been delivered.
        super.onEvent(context, event, extras);
    }
}
