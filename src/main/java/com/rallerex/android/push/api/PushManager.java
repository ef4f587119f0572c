/*
 * Manages one app's registration with a push backend: it reads endpoint and server settings from
 * manifest metadata, starts or stops the push service, and posts JSON requests to bind or unbind
 * users, groups and devices. A singleton holds static state shared by all callers: the context,
 * the endpoint, one network receiver, the callback and a cached sign. The constructor picks the
 * registration server and port once, so later requests reuse that choice. Registration may first
 * wait on a Handler for a vendor push token, then posts to the server and reports through the
 * PushCallBack set by init, which must be called before any register or unregister method.
 */
package com.rallerex.android.push.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.api.HuaweiApiClient;
import com.rallerex.android.common.util.Base64;
import com.rallerex.android.push.Endpoint;
import com.rallerex.android.push.internal.PushService;
import com.rallerex.android.push.serializer.JSONUtil;
import com.rallerex.android.push.util.StringUtils;
import com.rallerex.android.push.util.Utility;
import com.rallerex.push.tool.DeviceUUID;
import com.rallerex.push.tool.UserConnectUtil;
import com.loopj.android.httppush.AsyncHttpClient;
import com.loopj.android.httppush.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushManager implements PushConstants {
    private static final String TAG = "PushManager";

    /**
     * Sign accepted by the last successful validate; the empty string means none is cached.
     */
    private static final AtomicReference<String> cachedSign = new AtomicReference("");
	private static Context context;
    private static String endpoint;
    private static NetWorkStateReceiver receiver;
    private static PushCallBack callBack;
    /**
     * Last status code from a network-state broadcast; stays -1 until one arrives while a callback
     * is set.
     */
    private static int netStatusCode = -1 ;

    /**
     * The first getInstance call creates this, so the context and settings of that call apply to
     * every later caller.
     */
    private static PushManager instance = null;
    private AsyncHttpClient asyncHttpClient = null;
    /**
     * Replaced in the constructor by getRegServer's result, which is null when no valid server is
     * configured; the request methods treat null and empty alike as a bad address.
     */
    private String regUrl = "";
    private Endpoint regEndpoint;
    private final int MSG_WHAT_REGIST = 222;
    /**
     * While a vendor token is missing, the wait cases repost themselves every second and count
     * attempts in arg1.
     */
    private final int MSG_WHAT_WAIT_HUAWEI_TOKEN = 223;
    private final int MSG_WHAT_WAIT_MI_TOKEN = 224;

    /**
     * In debug mode the "endpoint_debug" metadata wins, falling back to "endpoint" when it is
     * empty.
     */
    private PushManager(Context ctx) {
        if (ctx != null) {
            context = ctx;
            if (!PushSettings.isDebugMode()) {
                endpoint = Utility.getMetaDataString(context, "endpoint");
            } else {
                endpoint = Utility.getMetaDataString(context, "endpoint_debug");
                if (TextUtils.isEmpty(endpoint)) {
                    endpoint = Utility.getMetaDataString(context, "endpoint");
                }
            }
            // getRegServer must run before getRegPort, because with several endpoints the port
            // comes from the regEndpoint that getRegServer stores.
            regUrl = getRegServer();
            // The port argument is the chosen endpoint's port, or 0 when no valid server endpoint
            // is configured.
            asyncHttpClient = new AsyncHttpClient(true, 80, getRegPort());
        }
    }
    /**
     * Returns the static status code kept by NetWorkStateReceiver, or -1 before any broadcast has
     * been handled.
     */
    public int imStatus(){
        return  netStatusCode;
    }

    public static String getEndpoint(){
        return endpoint;
    }
    /**
     * Lazy singleton without locking; a context passed after the first call is ignored.
     */
    public static PushManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new PushManager(ctx);
        }
        return instance;
    }

    /**
     * Assigns the static callback, so one PushCallBack serves all instances and the network
     * receiver.
     */
    public void init(PushCallBack mCallBack) {
        this.callBack = mCallBack;
    }

    /**
     * The no-argument Handler is bound to the Looper of the thread that creates the PushManager,
     * so registration callbacks run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String os = Utility.getOsType();
            switch (msg.what) {
                case MSG_WHAT_REGIST:{
                    Bundle bundle = msg.getData();
                    // Registration from this case passes retry as true, so a rejected vendor
                    // registration gets one fallback attempt.
                    doRegist(bundle.getString("userName"), bundle.getString("token"), os, true,bundle.getBoolean("huawei"));
                    break;
                }
                case MSG_WHAT_WAIT_HUAWEI_TOKEN: {
                    Message msg_huawei = handler.obtainMessage();
                    if (TextUtils.isEmpty(PushApplication.getInstance(context.getApplicationContext()).getHuaweiToken())) {
                        // arg1 starts at 1 and grows by one per second, so after about 31 seconds
                        // without a token the user is registered with an empty vendor token.
                        if (msg.arg1 > 30) {
                            Bundle data = msg.getData();
                            doRegist(data.getString("userName"), "", os, true,data.getBoolean("huawei"));
                        } else {
                            msg_huawei.arg1 = msg.arg1+1;
                            msg_huawei.what = msg.what;
                            msg_huawei.setData(msg.getData());
                            handler.sendMessageDelayed(msg_huawei,1000);
                        }
                    } else {
                        // The token has arrived, so control moves to the MSG_WHAT_REGIST case
                        // through a new message.
                        msg_huawei.what = MSG_WHAT_REGIST;
                        handler.sendMessage(msg_huawei);
                    }
                    break;
                }
                // Same wait-and-retry scheme as the Huawei case, polling the Mi token instead.
                case MSG_WHAT_WAIT_MI_TOKEN: {
                    Message msg_mi = handler.obtainMessage();
                    if (TextUtils.isEmpty(PushApplication.getInstance(context.getApplicationContext()).getMiToken())) {
                        if (msg.arg1 > 30) {
                            Bundle data = msg.getData();
                            doRegist(data.getString("userName"), "", os, true,data.getBoolean("huawei"));
                        } else {
                            msg_mi.arg1 =  msg.arg1+1;
                            msg_mi.what = msg.what;
                            msg_mi.setData(msg.getData());
                            handler.sendMessageDelayed(msg_mi,1000);
                        }
                    } else {
                        msg_mi.what = MSG_WHAT_REGIST;
                        handler.sendMessage(msg_mi);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Registers the network-state receiver, unless one is registered, before validating. The
     * service is started only when validate accepts the token and endpoint.
     */
    public boolean startWork(Context context, String deviceToken, String endpoint) {
        // The extras carry the device token and endpoint into validate, which adds a "sign" entry
        // on success; the bundle is then copied into the service intent.
        boolean success = false;
        if (context != null) {
            Context aContext = context.getApplicationContext();
            PushSettings.context(aContext);
            Bundle extras = new Bundle();
            extras.putString("device_token", deviceToken);
            extras.putString("endpoint", endpoint);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.rallerex.android.push.action.NETWORK_STATE_CHANGE");
            // The receiver is static and registered only once; stopWork unregisters it and clears
            // the field so a later start registers again.
            if (receiver == null) {
                receiver = new NetWorkStateReceiver();
                aContext.registerReceiver(receiver, intentFilter);
            }
            // validate compares this value against the MD5 of the package name again.
            String appkey = StringUtils.md5String(aContext.getPackageName());
            if (validate(aContext, appkey, extras)) {
                Intent intent = Utility.createMethodIntent("com.rallerex.android.push.action.METHOD");
                intent.setPackage(aContext.getPackageName());
                intent.setClass(aContext, PushService.class);
                // The service receives a bind request that names this package.
                intent.putExtra("method", "method_bind");
                intent.putExtra("pkg_name", aContext.getPackageName());
                if (extras != null) {
                    intent.putExtras(extras);
                }
                aContext.startService(intent);
                success = true;
            }
        }
        return success;
    }

    /**
     * Copies the names in order into a JSON array; duplicates are kept.
     */
    private JSONArray getGroupNames(List<String> groupName) {
        JSONArray groups = new JSONArray();
        for (String name : groupName) {
            groups.put(name);
        }
        return groups;
    }

    /**
     * Records the connect flag as true for this device's UUID, then starts work with that UUID as
     * the device token and the manifest endpoint.
     */
    public void connect() {
        UserConnectUtil.save(DeviceUUID.getMyUUID(context), true);
        startWork(context, DeviceUUID.getMyUUID(context), endpoint);
    }

    /**
     * Records the connect flag as false, then stops work.
     */
    public void disConnect() {
        UserConnectUtil.save(DeviceUUID.getMyUUID(context), false);
        PushManager.stopWork(context);
    }

    public interface CacheInfoCallBack {
        void onSuccess(int status, JSONObject response);

        void onFailure(int status, JSONObject response);
    }

    /**
     * Unlike the register methods, this sends without checking regUrl and tolerates a null
     * callback. A failure without a JSON body reports an empty JSONObject.
     */
    public void getCacheInfo(String userName, final CacheInfoCallBack callBack) {
        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userName", userName);
            jsonObject.put("pkgName", context.getPackageName());
            // If building the body throws, stringEntity stays null and the post still goes out.
            stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        asyncHttpClient.post(context, regUrl + "/athena/psh/queryCacheInfo", stringEntity, "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (callBack != null){
                            callBack.onSuccess(statusCode, response);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (callBack != null){
                            callBack.onFailure(statusCode, errorResponse);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if (callBack != null){
                            callBack.onFailure(statusCode, new JSONObject());
                        }
                    }
                });
    }
    /**
     * 用户注册到的组列表
     *
     * @param userName
     * @param groupName
     */
    public void registGroup(String userName, List<String> groupName) {
        // Needs init to have set callBack, since the error is reported through it.
        if (TextUtils.isEmpty(regUrl)) {
            callBack.registerGroup(false, "服务器地址错误");
            return;
        }
        JSONArray groups = getGroupNames(groupName);

        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userName", userName);
            jsonObject.put("groupList", groups);
            stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        asyncHttpClient.post(context, regUrl+ "/athena/psh/bindUser", stringEntity, "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Server status 200 gives an empty message, 400 forwards the server's
                        // "errors" text, and any other status gives a fixed message. The success
                        // flag comes from the response's "success" field, which is false when
                        // absent.
                        if (response.optInt("status") == 200) {
                            callBack.registerGroup(response.optBoolean("success"), "");
                        } else if (response.optInt("status") == 400) {
                            callBack.registerGroup(response.optBoolean("success"), response.optString("errors"));
                        } else {
                            callBack.registerGroup(response.optBoolean("success"), "未知错误");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        callBack.registerGroup(false, "连接服务器失败");
                    }
                });
    }

    /**
     * Unbinds the user from one named group; responses map to callback results in the same way as
     * registGroup.
     */
    public void unRegistGroup(String userName, String groupName) {
        if (TextUtils.isEmpty(regUrl)) {
            callBack.unRegisterGroup(false, "服务器地址错误");
            return;
        }
        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userName", userName);
            jsonObject.put("group", groupName);
            stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        asyncHttpClient.post(context, regUrl+ "/athena/psh/unbindUser", stringEntity, "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response.optInt("status") == 200) {
                            callBack.unRegisterGroup(response.optBoolean("success"), "");
                        } else if (response.optInt("status") == 400) {
                            callBack.unRegisterGroup(response.optBoolean("success"), response.optString("errors"));
                        } else {
                            callBack.unRegisterGroup(response.optBoolean("success"), "未知错误");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        callBack.unRegisterGroup(false, "连接服务器失败");
                    }
                });
    }

    /**
     * 取消注册
     */
    public void unregistUser(String userName) {
        // Removes the binding of this user to this device's UUID and package, reporting through
        // unRegisterStatus.
        if (TextUtils.isEmpty(regUrl)) {
            callBack.unRegisterStatus(false, "服务器地址错误");
            return;
        }
        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userName", userName);
            jsonObject.put("deviceToken", DeviceUUID.getMyUUID(context));
            // The device type "1" is the same value doRegist sends.
            jsonObject.put("deviceType", "1");
            jsonObject.put("pkgName", context.getPackageName());
            stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        asyncHttpClient.post(context, regUrl+ "/athena/psh/unbindUda", stringEntity, "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response.optInt("status") == 200) {
                            callBack.unRegisterStatus(response.optBoolean("success"), "");
                        } else if (response.optInt("status") == 400) {
                            callBack.unRegisterStatus(response.optBoolean("success"), response.optString("errors"));
                        } else {
                            callBack.unRegisterStatus(response.optBoolean("success"), "未知错误");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        callBack.unRegisterStatus(false, "连接服务器失败");
                    }
                });
    }


    /**
     * 注册
     *
     * @param userName
     */
    public void registUser(String userName) {
        if (TextUtils.isEmpty(regUrl)) {
            callBack.registerStatus(false, "服务器地址错误",0);
            return;
        }
        // An EMUI code of 5 or below clears the flag, which doRegist turns into a brand suffix: on
        // EMUI 4 a HUAWEI device registers as "HUAWEIOLD".
        boolean huawei = true;
        int code = Utility.getEMUI();
        if (code <= 5) {
            huawei = false;
        }
        String os = Utility.getOsType();
        if ("HUAWEI".equals(os)) {
            HuaweiApiClient client = PushApplication.getInstance(context.getApplicationContext()).getClient();
            // Without a connected HMS client no token can come, so failure is reported with code 0
            // and the user is still registered with an empty token.
            if (client != null && client.isConnected()) {
                Message msg = handler.obtainMessage();
                msg.arg1 = 1;
                Bundle bundle = new Bundle();
                bundle.putString("userName", userName);
                bundle.putString("token", PushApplication.getInstance(context.getApplicationContext()).getHuaweiToken());
                bundle.putBoolean("huawei", huawei);
                msg.setData(bundle);
                // An empty token starts the one-second polling loop at arg1 = 1; otherwise
                // registration is queued at once.
                if (TextUtils.isEmpty(PushApplication.getInstance(context.getApplicationContext()).getHuaweiToken())) {
                    msg.what = MSG_WHAT_WAIT_HUAWEI_TOKEN;
                    handler.sendMessageDelayed(msg, 1000);
                } else {
                    msg.what = MSG_WHAT_REGIST;
                    handler.sendMessage(msg);
                }
            } else {
                callBack.registerStatus(false, "华为初始化失败",0);
                doRegist(userName, "", os, true,false);
            }
        } else if ("XIAOMI".equals(os)) {
            Message msg = handler.obtainMessage();
            msg.arg1 = 1;
            Bundle bundle = new Bundle();
            bundle.putString("userName", userName);
            bundle.putBoolean("huawei", huawei);
            bundle.putString("token", PushApplication.getInstance(context.getApplicationContext()).getMiToken());
            msg.setData(bundle);
            if (TextUtils.isEmpty(PushApplication.getInstance(context).getMiToken())) {
                msg.what = MSG_WHAT_WAIT_MI_TOKEN;
                handler.sendMessageDelayed(msg, 1000);
            } else {
                msg.what = MSG_WHAT_REGIST;
                handler.sendMessage(msg);
            }
        } else {
            // Other brands have no vendor token, so they register directly with retry off.
            doRegist(userName, "", os, false,false);
        }
    }

    /**
     * Posts the binding of user, device UUID and vendor token to bindUda, then reports the
     * server's answer through registerStatus with code 200, 400 or 0.
     */
    private void doRegist(final String username, String vendorToken, final String os, boolean retry,boolean huawei) {
        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userName", username);
            jsonObject.put("deviceToken", DeviceUUID.getMyUUID(context));
            jsonObject.put("qtToken", vendorToken);
            jsonObject.put("deviceType", "1");
            // The brand is written here and then overwritten by the branch below; only the HUAWEI
            // case with the flag cleared changes the value.
            jsonObject.put("brand", os);
            if ("HUAWEI".equals(os)) {
                if (huawei) {
                    jsonObject.put("brand", os);
                } else {
                    jsonObject.put("brand", os + "OLD");
                }
            } else {
                jsonObject.put("brand", os);
            }
            jsonObject.put("pkgName", context.getPackageName());
            stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
            if (PushSettings.isDebugMode()) {
                Log.i(TAG, "doRegist: "+jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        asyncHttpClient.post(context, regUrl+ "/athena/psh/bindUda", stringEntity, "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response.optInt("status") == 200) {
                            callBack.registerStatus(response.optBoolean("success"), "",200);
                        } else if (response.optInt("status") == 400) {
                            callBack.registerStatus(response.optBoolean("success"), response.optString("errors"),400);
                            // The fallback registers as brand "other" with an empty token and
                            // retry false, so at most one extra request follows.
                            if (retry) {
                                doRegist(username, "", "other", false,false);
                            }
                        } else {
                            callBack.registerStatus(response.optBoolean("success"), "未知错误",0);
                            if (retry) {
                                doRegist(username, "", "other", false,false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Transport failures report the HTTP status code and are not retried.
                        throwable.printStackTrace();
                        callBack.registerStatus(false, "连接服务器失败",statusCode);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        throwable.printStackTrace();
                        callBack.registerStatus(false, "连接服务器失败",statusCode);
                    }
                });
    }

    /**
     * Static so it can run without an instance. It returns true whenever a context is given, even
     * if unregistering fails.
     */
    public static boolean stopWork(Context context) {
        boolean success = false;
        if (context != null) {
            // Clearing the sign makes the next validate parse and check the endpoint again instead
            // of trusting the cache.
            clearLocalSign();
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            // The disconnect broadcast is limited to this app's own package.
            intent.setAction("com.rallerex.android.push.action.ACTION_DISCONNECT");
            context.sendBroadcast(intent);
            try {
                if (receiver != null) {
                    // unregisterReceiver throws when the receiver is not registered; the catch
                    // keeps stopWork from failing in that case.
                    context.unregisterReceiver(receiver);
                    receiver = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            success = true;
        }
        return success;
    }

    /**
     * Builds the sign as the MD5 of a fixed prefix plus device token, endpoint and appkey. A match
     * with the cached sign skips the endpoint check.
     */
    public boolean validate(Context context, String appkey, Bundle extras) {
        boolean success = false;
        if ((context != null) && (extras != null)) {
            String deviceToken = extras.getString("device_token");
            String endpoint = extras.getString("endpoint");
            if (PushSettings.isDebugMode()) {
                Log.i(TAG, ">> validate() deviceToken:" + deviceToken + ",endpoint:" + endpoint);
            }
            if (!TextUtils.isEmpty(deviceToken) && !TextUtils.isEmpty(endpoint)) {
                String sign = StringUtils.md5String("com.rallerex.pushservice." + deviceToken + endpoint + appkey);
                if (sign.equals(cachedSign.get())) {
                    extras.putString("sign", sign);
                    success = true;
                } else {
                    // The endpoint must decode to at least one usable Endpoint before the appkey
                    // is checked.
                    ArrayList<Endpoint> endpoints = endpoints(endpoint);
                    if (!isEmpty(endpoints)) {
                        // The appkey must have 32 characters and equal the MD5 of the caller's
                        // package name; only then is the sign cached and added to the extras.
                        if (!TextUtils.isEmpty(appkey) && (appkey.length() == 32)) {
                            String packageName = context.getPackageName();
                            if (!StringUtils.md5String(packageName).equals(appkey)) {
                                Log.e(TAG, ">> validate() Invalid appkey: " + appkey);
                            } else {
                                cachedSign.set(sign);
                                extras.putString("sign", sign);
                                success = true;
                            }
                        } else {
                            Log.e(TAG, ">> validate() invalid appkey: " + appkey);
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * The value is Base64-decoded to JSON, parsed to Endpoint objects and filtered by validate;
     * null means nothing usable.
     */
    public static ArrayList<Endpoint> endpoints(String endpoint) {
        String json = Base64.decodeToString(endpoint);
        if (PushSettings.isDebugMode()) {
            Log.i(TAG, ">> endpoints(): " + endpoint + ",json: " + json);
        }
        ArrayList<Endpoint> endpoints = JSONUtil.parseEndpoints(json);
        if (!validate(endpoints)) {
            endpoints = null;
        }
        return endpoints;
    }

    /**
     * Reads the same metadata as getRegServer and parses it again; one endpoint gives its own
     * port, several use regEndpoint, and none gives 0.
     */
    private int getRegPort() {
        String regServerValue;
        if (!PushSettings.isDebugMode()) {
            regServerValue = com.rallerex.push.tool.StringUtils.readAppMetaData(context, "regServer");
        } else {
            regServerValue = com.rallerex.push.tool.StringUtils.readAppMetaData(context, "regServer_debug");
            if (TextUtils.isEmpty(regServerValue)) {
                regServerValue = com.rallerex.push.tool.StringUtils.readAppMetaData(context, "regServer");
            }
        }
        ArrayList<Endpoint> endpoints = endpoints(regServerValue);
        if (endpoints != null && endpoints.size() != 0) {
            Endpoint endpoint;
            if (endpoints.size() == 1) {
                endpoint = endpoints.get(0);
            } else {
                // With several endpoints the port is that of the endpoint getRegServer chose.
                endpoint = regEndpoint;
            }
            return endpoint.getPort();
        }
        return 0;
    }

    private String getRegServer() {
        String regServerValue;
        if (!PushSettings.isDebugMode()) {
            regServerValue = com.rallerex.push.tool.StringUtils.readAppMetaData(context, "regServer");
        } else {
            regServerValue = com.rallerex.push.tool.StringUtils.readAppMetaData(context, "regServer_debug");
            if (TextUtils.isEmpty(regServerValue)) {
                regServerValue = com.rallerex.push.tool.StringUtils.readAppMetaData(context, "regServer");
            }
        }

        String host = null;
        ArrayList<Endpoint> endpoints = endpoints(regServerValue);
        if (endpoints != null && endpoints.size() != 0) {
            Endpoint endpoint = null;
            if (endpoints.size() == 1) {
                endpoint = endpoints.get(0);
            } else {
                endpoint = doSelect(endpoints);
            }
            regEndpoint = endpoint;
            host = "https://" + endpoint.getHost();
        }
        return host;
    }

    /**
     * Weighted random choice: with weights 2, 0 and 3 the total is 5, and nextInt(5) = 3 gives 3-2
     * = 1, then 1-0 = 1, then 1-3 = -2, so the third endpoint is picked. Draws 0 and 1 pick the
     * first, and a zero-weight endpoint is never picked while the total is positive.
     */
    private Endpoint doSelect(ArrayList<Endpoint> endpoints) {
        Random random = new Random();
        int totalWeight = 0;
        for (Endpoint endpoint : endpoints) {
            totalWeight += endpoint.getWeight();
        }
        if (totalWeight > 0) {
            int index = random.nextInt(totalWeight);
            Iterator<Endpoint> iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                Endpoint endpoint = iterator.next();
                index -= endpoint.getWeight();
                if (index < 0) {
                    return endpoint;
                }
            }
        }
        // When every weight is 0 the choice is uniform.
        return endpoints.get(random.nextInt(endpoints.size()));
    }

    /**
     * Any null entry, empty host, port outside 1 to 65535 or negative weight rejects the whole
     * list. Unavailable entries are removed from the caller's list, and the result is true only if
     * at least one entry remains.
     */
    private static boolean validate(ArrayList<Endpoint> endpoints) {
        boolean success = false;
        if (!isEmpty(endpoints)) {
            Iterator<Endpoint> iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                Endpoint endpoint = iterator.next();
                if ((endpoint == null) || TextUtils.isEmpty(endpoint.getHost()) || (endpoint.getPort() <= 0)
                        || (endpoint.getPort() > 65535) || (endpoint.getWeight() < 0)) {
                    // The early return may leave some unavailable entries already removed from the
                    // list.
                    return success;
                }
                if (!endpoint.isAvailable()) {
                    iterator.remove();
                }
            }
            if (endpoints.size() > 0) {
                success = true;
            }
        }
        return success;
    }

    private static boolean isEmpty(ArrayList<Endpoint> endpoints) {
        return (endpoints == null) || endpoints.isEmpty();
    }

    /**
     * Exposes the cached sign; it is empty before the first successful validate and after
     * stopWork.
     */
    public static String localSign() {
        return cachedSign.get();
    }

    public static void clearLocalSign() {
        cachedSign.set("");
    }

	/**
	 * Static nested receiver that reads the shared callBack and netStatusCode fields.
	 */
	static class NetWorkStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rallerex.android.push.action.NETWORK_STATE_CHANGE".equals(action)) {
				// Only broadcasts that carry a status code are handled; without a callback the
				// status is dropped and netStatusCode is not updated.
				if (intent.hasExtra("KEY_STATUS_CODE")) {
					int status = intent.getIntExtra("KEY_STATUS_CODE", -1);
                    if (callBack != null){
                        PushManager.netStatusCode = status;
                        callBack.networkChange(status);
                    }
				}
			}
		}
	}

}
