/*
 * Builds the Bundle a web screen reads: a JSON webData holding a page URL under PAGE_BASE with
 * either the raw params or a header flag, plus type 0. It also reads fields and flags of the
 * logged-in user from GlobalDataHelper and wraps one-shot Android and SDK calls: logout, dialing,
 * the app's settings page, two-decimal rounding, a WeChat auth request, a single location fix and
 * the update dialog. All methods are static and keep no state of their own. getLocation and
 * getLocationCity both go through locate, which starts a client and stops it after the first fix.
 */
package com.symetor.ecpmobile.ecp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.symetor.ecpmobile.ecp.bean.AppUpdateBean;
import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ecp.view.CCBCallBack2;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The app's shared helpers: web page parameters, the logged-in user's fields, logout, phone,
 * settings, WeChat login, location and the update dialog.
 */
public class CommUtil {

    /** Base of the app's own web pages. */
    private static final String PAGE_BASE = "https://mhealth.portal.example/home/";

    /** The WeChat app id WXEntryActivity registers. */
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Appends "?query" only when the query is non-empty, so a page with no params gets a bare URL
     * such as PAGE_BASE + "index".
     */
    private static String pageUrl(String page, String query) {
        return PAGE_BASE + page + (query.length() == 0 ? "" : "?" + query);
    }

    /**
     * UTF-8 is always supported, so the fallback to the raw text is not expected to run; a space
     * becomes "+" and "{" becomes "%7B".
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Both getWebParams overloads go through here, so type is always 0. webData is stored as JSON
     * text, so the reader must parse it back.
     */
    private static Bundle webBundle(JSONObject webData) {
        Bundle bundle = new Bundle();
        bundle.putString("webData", webData.toString());
        bundle.putInt("type", 0);
        return bundle;
    }

    /**
     * The Bundle WebActivity reads for an app page: {@code webData.url} is the page under
     * {@link #PAGE_BASE}, with the params (JSON text, may be "") as its {@code params} query.
     */
    public static Bundle getWebParams(String page, String params) {
        // With params "" the URL has no query at all. With params {"a":1} the URL ends in
        // ?params=%7B%22a%22%3A1%7D, while webData.params keeps the unencoded text.
        String query = params.length() == 0 ? "" : "params=" + encode(params);
        JSONObject webData = new JSONObject();
        webData.put("url", pageUrl(page, query));
        webData.put("params", params);
        return webBundle(webData);
    }

    /**
     * The Bundle WebActivity reads for a page that forwards to {@code target} (e.g. the login):
     * the URL carries the target, the params and the flag; {@code showHeader} goes in webData.
     */
    public static Bundle getWebParams(String page, boolean showHeader, String target, String params, int flag) {
        JSONObject webData = new JSONObject();
        // Unlike the other overload, the query is always present even when target or params is "",
        // giving target=&params=&flag=0. A null target or params makes URLEncoder throw
        // NullPointerException.
        webData.put("url", pageUrl(page, "target=" + encode(target) + "&params=" + encode(params) + "&flag=" + flag));
        webData.put("showHeader", showHeader);
        return webBundle(webData);
    }

    /** A field of the logged-in user ("" when absent). */
    public static String getString(String key) {
        // A null from GlobalDataHelper becomes "", so callers can use length() or equals() without
        // a null check.
        String value = GlobalDataHelper.getInstance().get(key);
        return value == null ? "" : value;
    }

    /** A flag of the logged-in user ("true" or "1"; false when absent). */
    public static boolean getStatus(String key) {
        String value = GlobalDataHelper.getInstance().get(key);
        // Surrounding spaces are ignored and "TRUE" counts, but "yes" or "0" give false.
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    /** Ends the session: forgets the stored login cookie and the login flag. */
    public static void logout(Activity activity, CCBCallBack2 callBack) {
        // Any runtime exception in the clearing steps reports onFailed and skips onSucceed, so
        // exactly one callback runs per call.
        try {
            SharedPreferencesHelper.getInstance().clear("sys_cookie");
            CookieManager cookies = CookieManager.getInstance();
            // Passing null means no completion callback is wanted; flush then writes the removal
            // to persistent storage.
            cookies.removeAllCookies(null);
            cookies.flush();
            GlobalDataHelper.getInstance().clear("loginStatus");
        } catch (RuntimeException e) {
            callBack.onFailed();
            return;
        }
        callBack.onSucceed();
    }

    public static void callPhone(Context context, String tel) {
        // ACTION_CALL dials at once without showing the dialer and needs the CALL_PHONE
        // permission; without it startActivity throws SecurityException.
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
    }

    /** Opens the system settings page of this app (to grant permissions). */
    public static void toPermissionSetting(Activity activity) {
        // The "package:<name>" URI selects this app's own details screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /** The number with two decimals ("0.00" when it is not a number). */
    public static String decimalPoint2(String number) {
        try {
            // HALF_UP turns "2.345" into "2.35" and "-1.005" into "-1.01". toPlainString avoids
            // exponent form, so "1e3" gives "1000.00". Null or non-numeric input throws and lands
            // in the "0.00" branch.
            return new BigDecimal(number.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (RuntimeException e) {
            return "0.00";
        }
    }

    /** Asks WeChat for a login code; false when WeChat is not installed. The code comes back in WXEntryActivity. */
    public static boolean sendWXRequest(Context context) {
        // registerApp runs before sendReq so WeChat knows the app id; the false argument turns off
        // signature checking.
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, false);
        api.registerApp(WX_APP_ID);
        if (!api.isWXAppInstalled())
            return false;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is sent with the request and returned with the code, so the receiver can match
        // the answer to this request.
        req.state = "ecp_wx_login";
        return api.sendReq(req);
    }

    /**
     * Each call makes a new LocationClient. The listener unregisters itself and stops the client
     * on the first fix, so every call calls back exactly once. city decides both whether the
     * address is requested and what is passed back: the city string or the whole BDLocation.
     */
    private static void locate(Context context, final CCBCallBack callBack, final boolean city) {
        final LocationClient client = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setIsNeedAddress(city);
        client.setLocOption(option);
        client.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                client.unRegisterLocationListener(this);
                client.stop();
                // In city mode, a fix without an address gives a null city, which is passed on as
                // "".
                if (city)
                    callBack.callback(location.getCity() == null ? "" : location.getCity());
                else
                    callBack.callback(location);
            }
        });
        client.start();
    }

    /** The current position as a BDLocation (coordinates of Double.MIN_VALUE when none is known). */
    public static void getLocation(Context context, CCBCallBack callBack) {
        locate(context, callBack, false);
    }

    /** The city of the current position ("" when unknown). */
    public static void getLocationCity(Context context, CCBCallBack callBack) {
        locate(context, callBack, true);
    }

    /** Shows the new version with its notes; the button opens the download and calls back. */
    public static void showUpdateAppDialog(final Activity activity, final AppUpdateBean bean, final CCBCallBack callBack) {
        // Version "2.1" with apk_length "12MB" gives "V2.1 (12MB)"; with no stored size it is just
        // "V2.1".
        String version = "V" + bean.getVersion();
        String size = GlobalDataHelper.getInstance().get("apk_length");
        if (size != null && size.length() > 0)
            version += " (" + size + ")";
        // A null update-message list is shown as an empty list rather than passed on.
        DialogUtil.getInstance(activity).showAppUpdateDialog(activity, version,
                bean.getUpdateMessage() == null ? new ArrayList<String>() : bean.getUpdateMessage(),
                "立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download URL is opened by whatever app handles ACTION_VIEW, and the
                        // same URL is then handed to the callback.
                        String url = bean.getDownloadUrl();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        callBack.callback(url);
                    }
                });
    }
}
