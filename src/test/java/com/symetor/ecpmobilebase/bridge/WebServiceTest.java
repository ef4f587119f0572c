/*
 * Exercises bridge commands that reach outside services: eSafe encryption and HMAC, the SJSW01
 * account query to the backend, WeChat login and sharing, and push registration. The stub servers,
 * BackendServer and PushServer, answer the network calls and record the requests they get, so
 * tests can check both what the page receives and what was sent. WeChat is simulated by installing
 * a package with the signature its SDK expects and by sending its answers through the SDK's own
 * message channel. Several answers arrive from background threads, so those tests poll with
 * waitFor instead of expecting the result straight after the reply.
 */
package com.symetor.ecpmobilebase.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.rallerex.android.push.api.PushCallBack;
import com.rallerex.android.push.api.PushManager;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.stubs.server.BackendServer;
import com.symetor.stubs.server.PushServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.velnotra.mobile.occ.easyagedlife.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** eSafe, the SJSW01 account query, WeChat and push registration (registMdmPush). */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends WebTestBase {

    /**
     * The backend path where the SJSW01 account queries are recorded.
     */
    private static final String SERVICE = "/LHECISM/LanHaiDedicatedService";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * ESafe commands take their input as a JSON object with a single plainText field.
     */
    private static String plain(String text) throws Exception {
        return new JSONObject().put("plainText", text).toString();
    }

    @Test
    public void eSafeRoundTripsAcrossCallsAndRefusesForeignText() throws Exception {
        openPage("finance");
        String card = "卡号6217000012345678";
        String[] sealed = new String[3];
        String[] kinds = {"local", "tran", "jump"};
        // For each of the three kinds: encrypt, check the reply is true and no longer shows the
        // card digits, keep the ciphertext after "true|", then decrypt it back to the exact input.
        for (int i = 0; i < 3; i++) {
            String enc = reply("ESafe_" + kinds[i] + "Encrypt", plain(card));
            assertTrue(enc, enc.startsWith("true|") && !enc.contains("6217000012345678"));
            sealed[i] = enc.substring(5);
            assertEquals("true|" + card, reply("ESafe_" + kinds[i] + "Decrypt", plain(sealed[i])));
        }
        // Ciphertext from one kind is refused by another kind's decrypt, with an error prefix
        // rather than garbled text.
        assertTrue(reply("ESafe_tranDecrypt", plain(sealed[0])).startsWith("false|解密错误:"));
        // A well-formed base64 string that no encrypt call produced is refused the same way.
        assertTrue(reply("ESafe_jumpDecrypt", plain("bm90IHNlYWxlZA==")).startsWith("false|解密错误:"));

        String mac = reply("ESafe_calc_HMAC", plain(card));
        // The MAC is 64 lowercase hex characters, that is a 32-byte digest; the same input gives
        // the same value and one extra character changes it.
        assertTrue(mac, mac.matches("true\\|[0-9a-f]{64}"));
        assertEquals(mac, reply("ESafe_calc_HMAC", plain(card)));
        assertNotEquals(mac, reply("ESafe_calc_HMAC", plain(card + "0")));

        assertEquals("false|", reply("ESafe_checkSign", "{}"));   // the stand-in cannot compare the certificate
    }

    /**
     * Builds the SJSW01 query for one person: the event to answer, the function number, the ID
     * number, the platform code and the branch.
     */
    private String account(String eventId, String idNo) throws Exception {
        return new JSONObject().put("eventId", eventId).put("Txn_Fcn_No", "SJSW01").put("TrdPCt_ID_ID", idNo)
                .put("TrdPt_Pltfrm_OrCd", "YNT").put("BRANCHID", "530000000").toString();
    }

    /**
     * The answer comes from a background thread, so this waits until the last JavaScript run in
     * the WebView names the event id in quotes before reading it.
     */
    private String awaitEvent(final String eventId) throws Exception {
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("'" + eventId + "'"));
        return event(eventId);
    }

    @Test
    public void walletAccountQueryGoesToTheBankAfterPhonePermission() throws Exception {
        // The server is started and its recorded requests cleared, so get(0) below is this test's
        // request.
        BackendServer.start();
        BackendServer.reset();
        openPage("finance");
        // Denied so the query has to wait for the phone permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("true|", reply("CCBAccountSJSW01", account("acc1", "110101194601011234")));
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(23, asked.requestCode);
        // Request code 23 was asked for and nothing has reached the backend yet.
        assertTrue(BackendServer.requests(SERVICE).isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granting through onRequestPermissionsResult lets the held query go out, and its answer
        // arrives on another thread.
        activity.onRequestPermissionsResult(23, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("true|{\"success\":\"true\"}", awaitEvent("acc1"));
        Map<String, String> sent = BackendServer.requests(SERVICE).get(0);
        // The function number is sent as TXCODE, and the ID number and branch pass through under
        // their own names.
        assertEquals("SJSW01", sent.get("TXCODE"));
        assertEquals("110101194601011234", sent.get("TrdPCt_ID_ID"));
        assertEquals("530000000", sent.get("BRANCHID"));

        // The answer depends on the ID number sent; the next two numbers get refusals from the
        // server.
        reply("CCBAccountSJSW01", account("acc2", "110101194905052345"));   // account state 3
        assertEquals("false|{\"success\":\"false\"}", awaitEvent("acc2"));
        reply("CCBAccountSJSW01", account("acc3", "999999999999999999"));   // no wallet account
        assertEquals("false|{\"success\":\"false\"}", awaitEvent("acc3"));
        // A query without an ID number is not answered by event: a data error toast is shown and
        // the page closes.
        reply("CCBAccountSJSW01", "{\"eventId\":\"acc4\",\"Txn_Fcn_No\":\"SJSW01\"}");
        assertEquals(activity.getString(R.string.data_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** WeChat answers the app the way it does on a phone: through its SDK's message channel. */
    private void weChatAnswers(int errCode, String code) {
        // The SDK response is turned into a Bundle and given the token key the SDK reads, then
        // sent to this app's package as WeChat would.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = b;
        assertTrue(MMessageActV2.send(app, args));
        // The SDK starts WXEntryActivity with the response; it is set up here, must pass the code
        // on to the bridge and then finish.
        Intent fromWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), fromWeChat.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get().isFinishing());
    }

    @Test
    public void wechatCodeReachesThePageThroughWXEntryActivity() throws Exception {
        openPage("login");
        // With no WeChat package installed the request is refused at once.
        assertEquals("false|", reply("getWechatCode", "{\"eventId\":\"wx0\"}"));   // no WeChat app here
        installWeChat();
        assertEquals("true|", reply("getWechatCode", "{\"eventId\":\"wx1\"}"));
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The login request WeChat receives asks for the user-info scope.
        assertEquals("snsapi_userinfo", new SendAuth.Req(toWeChat.getExtras()).scope);

        weChatAnswers(0, "081AbCdE");
        assertEquals("true|081AbCdE", event("wx1"));
        // No new request is made, so the cancel answers the same event wx1, now with
        // "false|error".
        weChatAnswers(-2, null);   // the user cancelled
        assertEquals("false|error", event("wx1"));
    }

    /** WeChat on the device: its package, signed with the certificate its SDK checks for. */
    private void installWeChat() throws Exception {
        // The signature the SDK checks for is read from its own private field, so the fake package
        // passes the SDK's check.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        // The package claims the SDK version this build was compiled against, so the SDK treats it
        // as able to take the request.
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        weChat.signatures = new Signature[]{new Signature((String) cert.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** The message the app hands to WeChat (its share screen is started with it). */
    private SendMessageToWX.Req shared() throws Exception {
        final Intent[] sent = new Intent[1];
        // Sharing is built on another thread, so this polls until an activity has been started;
        // every poll takes the next entry off the queue.
        waitFor(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull("nothing reached WeChat", sent[0]);
        assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());
        return new SendMessageToWX.Req(sent[0].getExtras());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the thumbnails are real pictures
    public void shareBuildsEachMessageTypeAndRefusesUnknownOnes() throws Exception {
        // start returns the server's base URL; the picture is served from the share path on it.
        String picture = BackendServer.start() + "/share/orgDetail.png";
        BackendServer.reset();
        openPage("orgDetail");
        installWeChat();
        assertEquals("true|", reply("shareToAPP", new JSONObject().put("shareType", "WXSceneSession")
                .put("msgType", "text").put("msg", "阳光养老院欢迎您").toString()));
        assertEquals("阳光养老院欢迎您", ((WXTextObject) shared().message.mediaObject).text);
        // Each pair is a message type and the key its picture URL goes under; kinds holds the
        // media type expected at the same index.
        String[][] types = {{"picture", "image"}, {"voice", "image"}, {"video", "image"}, {"url", "imageUrl"},
                {"program", "imageUrl"}};
        int[] kinds = {IMediaObject.TYPE_IMAGE, IMediaObject.TYPE_MUSIC, IMediaObject.TYPE_VIDEO, IMediaObject.TYPE_URL,
                IMediaObject.TYPE_OPENSDK_APPBRAND};
        for (int i = 0; i < types.length; i++) {   // each is built on its own thread, its picture fetched first
            JSONObject msg = new JSONObject().put("title", "阳光养老院").put("content", "欢迎入住")
                    .put(types[i][1], picture).put("musicUrl", "https://music.example/a.mp3")
                    .put("videoUrl", "https://video.example/a.mp4").put("pageUrl", "https://mhealth.portal.example/home/orgDetail")
                    .put("pagePath", "pages/org/index").put("webUrl", "https://mhealth.portal.example/home/orgDetail");
            assertEquals("true|", reply("shareToAPP", new JSONObject().put("shareType", "WXSceneTimeline")
                    .put("msgType", types[i][0]).put("msg", msg.toString()).toString()));
            SendMessageToWX.Req req = shared();
            assertEquals(types[i][0], kinds[i], req.message.getType());
            assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
            // The thumbnail is decoded to check it was really made from the served picture: 150
            // pixels wide, with the picture's colour at its centre.
            Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
            assertEquals(150, thumb.getWidth());
            assertEquals(0xFFFCA609, thumb.getPixel(75, 75));   // the picture's colour
        }
        // An unknown message type is refused at once in the reply.
        assertEquals("false|", reply("shareToAPP", "{\"msgType\":\"gif\",\"msg\":\"x\"}"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureShareHandsWeChatThePictureItself() throws Exception {
        String picture = BackendServer.start() + "/share/orgDetail.png";
        BackendServer.reset();
        openPage("orgDetail");
        installWeChat();
        assertEquals("true|", reply("shareToAPP", new JSONObject().put("shareType", "WXSceneSession").put("msgType", "picture")
                .put("msg", new JSONObject().put("content", "欢迎入住").put("image", picture).toString()).toString()));
        WXImageObject image = (WXImageObject) shared().message.mediaObject;
        assertNotNull("WeChat cannot load " + image.imagePath, image.imageData);
        // The image message carries the picture's own bytes at its own width of 40, not a
        // 150-pixel thumbnail.
        assertEquals(40, BitmapFactory.decodeByteArray(image.imageData, 0, image.imageData.length).getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareGoesOutWithoutItsThumbnail() throws Exception {
        // The server answers this URL, but not with a picture.
        String noPicture = BackendServer.start() + "/version/check";   // answers, but with no picture
        BackendServer.reset();
        openPage("orgDetail");
        installWeChat();
        JSONObject msg = new JSONObject().put("title", "阳光养老院").put("pageUrl", "https://mhealth.portal.example/home/orgDetail");
        // No imageUrl at all: the message goes out with no thumbnail.
        reply("shareToAPP", new JSONObject().put("msgType", "url").put("msg", msg.toString()).toString());
        assertNull(shared().message.thumbData);
        // A URL that gives no picture still lets the message go out as a URL message.
        reply("shareToAPP", new JSONObject().put("msgType", "url").put("msg", msg.put("imageUrl", noPicture).toString()).toString());
        assertEquals(IMediaObject.TYPE_URL, shared().message.getType());
    }

    @Test
    public void registMdmPushRegistersTheMemberWithPush() throws Exception {
        PushServer.start();
        PushServer.reset();
        // The push SDK reads its server settings from the app's meta-data, which is pointed at the
        // stub push server here.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        meta.putString("regServer", PushServer.regServerMetaData());
        meta.putString("endpoint", PushServer.endpointMetaData());
        // PushManager keeps a static instance; clearing it makes getInstance build one that reads
        // the meta-data set above.
        Field single = PushManager.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        final boolean[] registered = new boolean[1];
        PushManager.getInstance(app).init(new PushCallBack() {
            public void onMessageArrived(int msgId, String msg) { }
            public void networkChange(int status) { }
            public void initStatus(int status, String msg) { }
            // Only registerStatus matters here: its flag is recorded so the test can wait for
            // registration.
            public void registerStatus(boolean flag, String info, int status) { registered[0] = flag; }
            public void unRegisterStatus(boolean flag, String info) { }
            public void registerGroup(boolean flag, String info) { }
            public void unRegisterGroup(boolean flag, String info) { }
        });
        // This member id is expected to be sent as the userName in the bind request.
        GlobalDataHelper.getInstance().put("pkMember", "101");
        openPage("mine");
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("true|", reply("registMdmPush", "{}"));   // without the phone permission: nothing sent
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission granted the registration goes out, and the callback flag is set from
        // the SDK's thread.
        assertEquals("true|", reply("registMdmPush", "{}"));
        waitFor(() -> registered[0]);
        List<Map<String, String>> sent = PushServer.requests("/athena/psh/bindUda");
        // Exactly one bind request proves the call made while the permission was denied sent
        // nothing.
        assertEquals(1, sent.size());
        assertEquals("101", sent.get(0).get("userName"));
    }
}
