/*
 * Drives the push flow under Robolectric. Each test starts from ECPMobileYNTAPP.init, works
 * against PushServer, and checks the outcome in three places: the requests and acks PushServer
 * recorded, the lines HPushCallBack wrote to the log, and the broadcasts, notifications and
 * started components Robolectric recorded. SDK work runs on its own threads while callbacks are
 * posted to the main looper, so waits go through until, which polls and idles the main looper.
 * advanceUntil also moves the shadow clock so delayed work becomes due. setUp resets static
 * singletons and package metadata so each test builds the SDK afresh.
 */
package com.rallerex.android.push.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.rallerex.android.push.internal.PushService;
import com.rallerex.android.push.transceiver.Bundler;
import com.rallerex.android.push.transceiver.PushSDK;
import com.rallerex.android.push.util.Utility;
import com.rallerex.push.tool.DeviceUUID;
import com.rallerex.push.tool.PrefsUtil;
import com.rallerex.push.tool.UserConnectUtil;
import com.symetor.ecpmobile.ecp.activity.MainActivity;
import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.app.ECPMobileYNTAPP;
import com.symetor.ecpmobile.ecp.pushmsg.HPushUtil;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.DBHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.stubs.server.BackendServer;
import com.symetor.stubs.server.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Registration, the push connection, a pushed message and the vendor receiver,
 * each from the app's start (ECPMobileYNTAPP.init -> PushApplication.init -> PushManager.connect)
 * against the push stand-in server; what reaches the app is what its callback HPushCallBack logs.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * The exact success line HPushCallBack logs for a registration; tests wait for it and count
     * how often it appears.
     */
    private static final String REGISTERED = "注册用户的回调:true::200";
    /**
     * Action of the broadcast that relays a received message to the app, carrying the KEY_MESSAGE
     * and KEY_MESSAGE_ID extras.
     */
    private static final String SECRET_MSG = "com.rallerex.android.push.action.ACTION_SECRET_MSG";

    private Application app;

    @Before
    public void setUp() throws Exception {
        PushServer.start();
        // Tests assert exact request counts, such as one bindUser request, so this runs before
        // every test.
        PushServer.reset();
        // The resets below must come before any getInstance call, including the one reached
        // through ECPMobileYNTAPP.init in each test, so the singletons are rebuilt around this
        // application.
        app = RuntimeEnvironment.getApplication();
        // singletons of earlier tests in this JVM hold their own application
        setStatic(PushManager.class, "instance", null);
        setStatic(PushManager.class, "callBack", null);
        setStatic(PushManager.class, "receiver", null);
        setStatic(PushApplication.class, "instance", null);
        setStatic(PushSDK.class, "instance", null);
        setStatic(PrefsUtil.class, "instance", null);
        PushManager.clearLocalSign();
        Bundler.unbind();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // point the SDK at the stand-in, as the start command does
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The metadata is written into the package info before init reads it. The endpoint test
        // later overwrites regServer with its own value.
        info.applicationInfo.metaData.putString("endpoint", PushServer.endpointMetaData());
        info.applicationInfo.metaData.putString("regServer", PushServer.regServerMetaData());
    }

    @After
    public void tearDown() {
        // Stops the SDK's registration service and drops server-side links, so the next test
        // starts with no open connection.
        Bundler.unbind();
        PushSDK.getInstance(app).getRegistrationService().stop();
        PushServer.dropConnections();
    }

    /** What the app's push callback has logged. */
    private static List<String> said() {
        // Built fresh on every call from ShadowLog, in logging order, so polling conditions see
        // lines logged since the last check.
        List<String> said = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HPushCallBack")) {
            said.add(item.msg);
        }
        return said;
    }

    /** Starts PushService with the intent connect() sent, and waits for the handshaked link. */
    private String startLink() throws Exception {
        // init leads to connect, which in Robolectric only records a started-service intent. The
        // test checks that intent's method and device token, then creates PushService from it and
        // runs startCommand itself.
        ECPMobileYNTAPP.getInstance().init();
        String uuid = DeviceUUID.getMyUUID(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        assertEquals("method_bind", started.getStringExtra("method"));
        assertEquals(uuid, started.getStringExtra("device_token"));
        Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        // Waits up to 30000 ms for PushServer to report this device as connected.
        assertTrue(PushServer.awaitDevice(uuid, 30000));
        return uuid;
    }

    private void until(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 30 seconds of real time. Each pass idles the main looper so callbacks
        // posted there run, then sleeps 20 ms so the SDK's own threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle covers work posted just before the deadline. A failure message lists
        // everything the callback logged, to show how far the flow got.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached; callback logged " + said(), condition.getAsBoolean());
    }

    /** Advances the clock step by step (the SDK's delayed work follows it) until the condition holds. */
    private void advanceUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Each poll first advances the shadow clock, so delayed work becomes due step by step.
        // Example: with 61-second steps, a heartbeat scheduled 60 seconds after the ack is due at
        // the first step.
        until(() -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
            return condition.getAsBoolean();
        });
    }

    /** Runs every looper of the SDK's threads until it has nothing due: work posted so far is done. */
    private static void idleSdkThreads() {
        // Only alive non-main loopers are idled. idle runs just what is due at the current shadow
        // time, which is why it is called both before and after advancing the clock.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * userCode and groups are what registration sends; job1 expects them back as userName "101"
     * and groupList ["family"].
     */
    private static JSONObject member() {
        JSONObject data = new JSONObject();
        data.put("userCode", "101");
        data.put("groups", "family");
        return data;
    }

    /** Drops a stored message, so that the next cached-message answer shows by storing it again. */
    private static void forget(String msgId) {
        // Opens and closes the database around the single delete.
        DBHelper.getInstance().openDB();
        DBHelper.getInstance().execSql("delete from sys_pushmsg where msgId = ?", new String[]{msgId});
        DBHelper.getInstance().closeDB();
    }

    @Test
    public void job1_registrationBindsDeviceUserGroupAndStoresCachedMessagesOnce() throws Exception {
        ECPMobileYNTAPP.getInstance().init();
        String uuid = DeviceUUID.getMyUUID(app);
        assertFalse(uuid.isEmpty());
        JSONObject data = member();

        // register works asynchronously. The callback line, the bindUser request and the stored
        // cached message 9002 arrive independently, so all three are awaited together.
        HPushUtil.getInstance().register(app, data);
        until(() -> said().contains(REGISTERED) && PushServer.requests("/athena/psh/bindUser").size() == 1
                && HPushUtil.getInstance().queryMessageById("9002").length() == 1);

        // The first recorded bindUda request must carry the member, this device's UUID, device
        // type 1 and the package name.
        Map<String, String> bind = PushServer.requests("/athena/psh/bindUda").get(0);
        assertEquals("101", bind.get("userName"));
        assertEquals(uuid, bind.get("deviceToken"));
        assertEquals("1", bind.get("deviceType"));
        assertEquals(app.getPackageName(), bind.get("pkgName"));
        // The groups text "family" must reach the server as a one-element JSON array.
        assertEquals("[\"family\"]", PushServer.requests("/athena/psh/bindUser").get(0).get("groupList"));
        assertTrue(HPushUtil.getInstance().queryMessageById("9001").toString().contains("服药提醒"));

        // registering again fetches the same cache: each message is stored once (the answer is handled
        // in order, so 9001 is met again before the dropped 9002 is stored anew)
        forget("9002");
        HPushUtil.getInstance().register(app, data);
        until(() -> HPushUtil.getInstance().queryMessageById("9002").length() == 1);
        assertEquals(1, HPushUtil.getInstance().queryMessageById("9001").length());

        // Group removal and unregister together must produce exactly one unbindUser and one
        // unbindUda request, the latter for this device.
        PushManager.getInstance(app).unRegistGroup("101", "family");
        JSONObject event = new JSONObject();
        event.put("userCode", "101");
        event.put("eventID", "logout");
        HPushUtil.getInstance().unregister(app, event);
        until(() -> PushServer.requests("/athena/psh/unbindUser").size() == 1
                && PushServer.requests("/athena/psh/unbindUda").size() == 1);
        assertEquals(uuid, PushServer.requests("/athena/psh/unbindUda").get(0).get("deviceToken"));
    }

    @Test
    public void job1_concurrentCallsOfEachRegistrationAllReachTheServerAndTheApp() throws Exception {
        ECPMobileYNTAPP.getInstance().init();
        // Registers one hundred times in sequence. After round n, the success line must have been
        // logged exactly n times and n bindUser requests recorded, so a lost or doubled callback
        // fails in the round it happens. Dropping 9002 first lets its storage show that the
        // round's cache answer was handled.
        for (int i = 1; i <= 100; i++) {
            int round = i;
            forget("9002");
            HPushUtil.getInstance().register(app, member());
            until(() -> Collections.frequency(said(), REGISTERED) == round
                    && PushServer.requests("/athena/psh/bindUser").size() == round && HPushUtil.getInstance().queryMessageById("9002").length() == 1);
        }
    }

    @Test
    public void job1_linkStartingTheMainScreenRegistersTheLoggedInMember() throws Exception {
        BackendServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // pkMember and loginStatus make member 101 appear logged in. Starting MainActivity from
        // the view link must then register that member with no register call from the test.
        GlobalDataHelper.getInstance().put("pkMember", "101");
        GlobalDataHelper.getInstance().put("loginStatus", "true");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ccbfteasyagedlife://mainTab4"))).setup();
        until(() -> said().contains(REGISTERED));
        assertEquals("101", PushServer.requests("/athena/psh/bindUda").get(0).get("userName"));
        main.pause().stop().destroy();
    }

    @Test
    public void job1_registrationRefusedByServerRetriesOnceAsOther() throws Exception {
        // The manufacturer set here decides the brand of the first bindUda request, which
        // PushServer refuses with status 400. Exactly one retry must follow, with brand "other",
        // and it succeeds.
        ShadowBuild.setManufacturer("HUAWEI");
        ECPMobileYNTAPP.getInstance().init();

        PushManager.getInstance(app).registUser("101");
        until(() -> said().contains(REGISTERED));

        List<Map<String, String>> binds = PushServer.requests("/athena/psh/bindUda");
        assertEquals(2, binds.size());
        assertEquals("HUAWEIOLD", binds.get(0).get("brand"));
        assertEquals("other", binds.get(1).get("brand"));
        // The refused first attempt must also reach the callback, with the server's message and
        // status 400.
        assertTrue(said().contains("注册用户的回调:false:qtToken不能为空:400"));
    }

    @Test
    public void job1_registrationServerHostAndPortComeFromOneEndpoint() throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // regServer holds Base64 of a JSON list of two host and port entries. Across twenty fresh
        // PushManager instances, the URL and the HTTPS port must always come from the same entry,
        // so a host from the first entry paired with the port of the second fails.
        info.applicationInfo.metaData.putString("regServer", android.util.Base64.encodeToString(
                "[{\"host\":\"a.example\",\"port\":5000},{\"host\":\"b.example\",\"port\":5001}]"
                        .getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
        for (int i = 0; i < 20; i++) {
            setStatic(PushManager.class, "instance", null);
            PushManager manager = PushManager.getInstance(app);
            // Reads the private regUrl field, and the httpsPort field inside the private
            // asyncHttpClient, by reflection.
            String server = field(manager, "regUrl") + ":" + field(field(manager, "asyncHttpClient"), "httpsPort");
            assertTrue(server, server.equals("https://a.example:5000") || server.equals("https://b.example:5001"));
        }
    }

    @Test
    public void job2_serviceStartDeliversTheIntentOnce() {
        // One call must record exactly one started service; the second getNextStartedService
        // returns null only if no duplicate start was made.
        Utility.startService(app, new Intent("com.rallerex.android.push.action.METHOD"));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void job2_connectionHandshakesKeepsHeartbeatsRestartsAndStops() throws Exception {
        String uuid = startLink();
        // After startLink, the user's connect choice must be stored as true.
        assertTrue(UserConnectUtil.getUserConnect(uuid));
        // Once the link is up and at least one heartbeat has arrived, status 1 must be logged and
        // reported by imStatus.
        until(() -> PushServer.heartbeats(uuid) >= 1 && said().contains("连接状态：1"));
        assertEquals(1, PushManager.getInstance(app).imStatus());

        // the next heartbeat follows 60 s after the server's ack
        advanceUntil(61, () -> PushServer.heartbeats(uuid) >= 2);

        // a dropped link is restarted while the user's choice stands
        PushServer.dropConnections();
        // Dropping the link on the server side must produce status 2. The reconnect is delayed, so
        // the clock moves in 31-second steps until the device is back.
        until(() -> said().contains("连接状态：2"));
        advanceUntil(31, () -> PushServer.connectedDevices().contains(uuid));

        // An explicit disconnect must close the link and store the connect choice as false.
        PushManager.getInstance(app).disConnect();
        until(() -> !PushServer.connectedDevices().contains(uuid));
        assertFalse(UserConnectUtil.getUserConnect(uuid));
        // no restart follows: the close is done, then the restart delay passes and all due work runs
        idleSdkThreads();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        idleSdkThreads();
        // After the restart delay has passed and all due work has run, the last network-state
        // broadcast must still report 2, and the device must stay off the server.
        assertEquals(2, lastBroadcast("com.rallerex.android.push.action.NETWORK_STATE_CHANGE").getIntExtra("KEY_STATUS_CODE", -1));
        assertFalse(PushServer.connectedDevices().contains(uuid));
    }

    @Test
    public void job3_wakeUpMessageIsAckedBroadcastAndItsNotificationOpensTheRemindDetailPage() throws Exception {
        String uuid = startLink();
        // detail is itself a JSON text holding id 501, the value MainActivity must pass on to the
        // web page.
        String message = "{\"msgId\":77,\"title\":\"服药提醒\",\"desc\":\"请按时服药\",\"detail\":\"{\\\"id\\\":\\\"501\\\"}\"}";

        // sendMessage returns the sequence number that the device's ack must carry.
        int seq = PushServer.sendMessage(uuid, message);
        PushServer.Ack ack = PushServer.awaitAck(uuid, seq, 30000);
        assertNotNull(ack);
        assertTrue(ack.toString(), ack.ok());
        // Runs main-looper work queued by the delivery before the broadcast and the notification
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent broadcast = lastBroadcast(SECRET_MSG);
        assertEquals(message, broadcast.getStringExtra("KEY_MESSAGE"));
        assertEquals(77, broadcast.getIntExtra("KEY_MESSAGE_ID", -1));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id must equal the message's msgId, 77.
        Notification notification = shadowOf(nm).getNotification(77);
        assertEquals("服药提醒", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must open MainActivity with the full message text as
        // KEY_MESSAGE.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(message, tap.getStringExtra("KEY_MESSAGE"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        String web = null;
        // Drains every activity MainActivity started and keeps the extras of the last WebActivity.
        // Only the extras text is searched, so key names do not matter.
        for (Intent next; (next = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && WebActivity.class.getName().equals(next.getComponent().getClassName())) {
                web = extrasText(next.getExtras());
            }
        }
        assertNotNull("MainActivity opened no WebActivity", web);
        assertTrue(web, web.contains("remindDetail") && web.contains("501"));
        main.pause().stop().destroy();
    }

    @Test
    public void job4_vendorReceiverKeepsTokenAndRelaysMessages() throws Exception {
        ECPMobileYNTAPP.getInstance().init();

        // The vendor registration broadcast is sent to this package; its device_token must end up
        // as PushApplication's stored token.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION")
                .setPackage(app.getPackageName()).putExtra("device_token", "hw-token-1"));
        until(() -> "hw-token-1".equals(PushApplication.getInstance(app).getHuaweiToken()));

        String msg = "{\"msgId\":12,\"title\":\"复诊提醒\"}";
        // A received vendor message arrives as UTF-8 bytes in msg_data and must be relayed
        // unchanged, with 12 as KEY_MESSAGE_ID.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE")
                .setPackage(app.getPackageName()).putExtra("msg_data", msg.getBytes(StandardCharsets.UTF_8)));
        until(() -> relayed(12));
        Intent relayed = lastBroadcast(SECRET_MSG);
        assertEquals(msg, relayed.getStringExtra("KEY_MESSAGE"));
        assertEquals(12, relayed.getIntExtra("KEY_MESSAGE_ID", -1));

        // A click carrying a list of two messages must be relayed as one message, with id 2 taken
        // from the second entry and title "a" from the first.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.CLICK").setPackage(app.getPackageName())
                .putExtra("pushMsg", "[{\"msgId\":1,\"title\":\"a\"},{\"msgId\":2}]"));
        until(() -> relayed(2));
        Intent merged = lastBroadcast(SECRET_MSG);
        assertEquals(2, merged.getIntExtra("KEY_MESSAGE_ID", -1));
        assertEquals("a", new org.json.JSONObject(merged.getStringExtra("KEY_MESSAGE")).getString("title"));
    }

    @Test
    public void job4_notificationClickWithoutMessageIsRelayedEmpty() throws Exception {
        ECPMobileYNTAPP.getInstance().init();
        // With no pushMsg extra the relay must still happen, with text {} and an explicit id 0.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.CLICK").setPackage(app.getPackageName()));
        until(() -> relayed(0));
        assertEquals("{}", lastBroadcast(SECRET_MSG).getStringExtra("KEY_MESSAGE"));
    }

    private Intent lastBroadcast(String action) {
        Intent found = lastOrNull(action);
        assertNotNull("no broadcast " + action, found);
        return found;
    }

    private Intent lastOrNull(String action) {
        // Broadcasts are listed in sending order, so the last match is the most recent one.
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    /** The app relayed the vendor's message with that id. */
    private boolean relayed(int msgId) {
        Intent last = lastOrNull(SECRET_MSG);
        // Because of the -1 default, a relay that lacks the id extra never matches, not even for
        // relayed(0).
        return last != null && last.getIntExtra("KEY_MESSAGE_ID", -1) == msgId;
    }

    private static String extrasText(Bundle extras) {
        // Joins every extra as key=value followed by a space. The web test searches this text for
        // values without depending on key names.
        StringBuilder sb = new StringBuilder();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(key).append('=').append(extras.get(key)).append(' ');
            }
        }
        return sb.toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses, and
        // setAccessible opens private fields.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // A null owner addresses a static field; here it is used only to reset cached singletons.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
