/*
 * Receives the WeChat SDK callback after an authorization request, passes the result on through
 * HandlerHelper, and then finishes. onCreate hands the launching intent to IWXAPI.handleIntent,
 * which calls back into onResp. If the intent is not handled or handling throws, close is called
 * directly. Success and failure both post message number 140 through HandlerHelper, with the code
 * on success and null otherwise, so a listener hears from every path that reaches onResp or close.
 * getAccessToken and getUserInfo chain two GET requests: the code is exchanged for an access token
 * and openid, which then fetch the user profile.
 */
package com.velnotra.mobile.occ.easyagedlife.wxapi;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.LoadingDialog2;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 微信SDK回调处理类：<br>
 *     需要调用 IWXAPI.handleIntent(Intent, IWXAPIEventHandler)才能进入到这个回调裡面
 */

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    private String TAG = WXEntryActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before any content is added to the
        // window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //5.0系统
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, the layout extends under a transparent status bar, and the
            // window draws the bar background itself instead of using the translucent flags.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Passing false for checkSignature tells the SDK not to verify the signature of the
        // calling WeChat app.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
        try {
            // A false result means the intent was not a WeChat callback, so onResp will not run
            // and the activity must close itself.
            boolean result = api.handleIntent(getIntent(), this);
            Log.i(TAG, "result:" + result);
            if (!result) {
                close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }

    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * 授权成功时将返回的code通过HandlerHelper发出，其余情况关闭页面
     */
    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // The cast assumes that every successful response here is an authorization
                // response.
                String code = ((SendAuth.Resp)baseResp).code;
                HandlerHelper.getInstance().sendMessage(true, 0, 140, code);
                // finish is used instead of close so that a null message does not follow the code.
                finish();
                break;
            case	BaseResp.ErrCode.ERR_USER_CANCEL:
            case	BaseResp.ErrCode.ERR_AUTH_DENIED:
            default:
                // User cancel, denial and any other error code all end up here and post a null
                // payload.
                close();
                break;
        }
    }

    private void getAccessToken(String code) {
        LoadingDialog2.getInstance(this).show();
        Map<String, String> map = new HashMap<>();
        map.put("appid", "YOUR_WX_APP_ID");
        map.put("secret", "YOUR_WX_APP_SECRET");
        map.put("code", code);
        map.put("grant_type", "authorization_code");
        // Exchanges the one-time code, together with the app id and secret, for an access token
        // and openid.
        OkHttpHelper.getHelper().get(this, "https://api.weixin.qq.com/sns/oauth2/access_token", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                close();
            }

            @Override
            public void onResponse(String s, int i) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // getString throws if the key is absent, for example in an error reply, and
                    // the catch below then closes.
                    String access = jsonObject.getString("access_token");
                    String openId = jsonObject.getString("openid");
                    getUserInfo(access, openId);
                } catch (Exception e) {
                    e.printStackTrace();
                    close();
                }
            }
        });
    }

    private void getUserInfo(String access, String openId) {
        Map<String, String> map = new HashMap<>();
        map.put("access_token", access);
        map.put("openid", openId);
        // The profile request uses the token and openid taken from the first reply.
        OkHttpHelper.getHelper().get(this, "https://api.weixin.qq.com/sns/userinfo", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                close();
            }

            @Override
            public void onResponse(String s, int i) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int sex = jsonObject.getInt("sex");
                    String openid = jsonObject.getString("openid");
                    String nickname = jsonObject.getString("nickname");
                    String city = jsonObject.getString("city");
                    String province = jsonObject.getString("province");
                    String country = jsonObject.getString("country");
                    String headimgurl = jsonObject.getString("headimgurl");
                    String unionid = jsonObject.getString("unionid");
                    // Any missing field throws before this line, so the toast appears only if
                    // every field read above is present.
                    Toast.makeText(WXEntryActivity.this, nickname+":"+province+"-"+city, Toast.LENGTH_SHORT).show();
                    // Even on success this path posts a null payload through close.
                    close();
                } catch (Exception e) {
                    e.printStackTrace();
                    close();
                }
            }
        });
    }

    /**
     * Shared by every failure path: it signals the listener with a null payload and then ends the
     * activity.
     */
    private void close() {
        HandlerHelper.getInstance().sendMessage(true, 0, 140, null);
        finish();
    }
}
