package com.symetor.ecpmobilecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.symetor.ecpmobile.ecp.activity.MainLaunchTest.idle;
import static com.symetor.ecpmobile.ecp.activity.MainLaunchTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.activity.author.AuthorEndVC;
import com.symetor.ecpmobile.ecp.activity.home.remind.AddRemindActivity;
import com.symetor.ecpmobile.ecp.activity.home.remind.MemoRemindActivity;
import com.symetor.ecpmobile.ecp.activity.home.remind.MemoRemindDetailActivity;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.symetor.stubs.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The base framework the screens stand on, driven through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class CoreFrameworkTest {

    private final List<HandlerHelper.HandlerListener> registered = new ArrayList<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        GlobalDataHelper.getInstance().clearAll();
        GlobalDataHelper.getInstance().getAtyList().clear();
    }

    @After
    public void tearDown() {
        for (HandlerHelper.HandlerListener l : registered)
            HandlerHelper.getInstance().removeHandleListener(l);
        for (ActivityController<?> c : opened)
            c.pause().stop().destroy();
    }

    /** Opens a screen as the system does; it is closed after the test, so it leaves HandlerHelper. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent, Bundle saved) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        if (saved == null)
            c.setup();
        else
            c.setup(saved);
        opened.add(c);
        return c;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An INT field takes a number given as text; a set-listener field is bound and its click reaches the screen. */
    @Test
    public void intExtraAsTextAndSetListenerClickReachTheScreen() throws Exception {
        Intent intent = new Intent(app(), MemoRemindActivity.class).putExtra("data", "7");
        MemoRemindActivity aty = open(MemoRemindActivity.class, intent, null).get();

        waitFor(() -> !BackendServer.requests("/remindsettings/query").isEmpty());
        assertEquals("7", BackendServer.requests("/remindsettings/query").get(0).get("target"));

        aty.findViewById(R.id.view_right_picture).performClick();
        Intent next = shadowOf(aty).getNextStartedActivity();
        assertEquals(AddRemindActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("pkMember", -1));
    }

    /** A JSONOBJECT extra arrives as JSON text; the saved state restores it into a new screen without extras. */
    @Test
    public void jsonExtraIsShownAndSavedStateRestored() {
        JSONObject data = new JSONObject();
        data.put("name", "用药");
        data.put("time", "2030-01-02 08:00:00");
        data.put("repitition", "每天");
        data.put("other", "饭后");
        Intent intent = new Intent(app(), MemoRemindDetailActivity.class).putExtra("data", data.toString());
        ActivityController<MemoRemindDetailActivity> first = open(MemoRemindDetailActivity.class, intent, null);
        assertEquals("用药", ((TextView) first.get().findViewById(R.id.remind_detail_title)).getText().toString());

        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        MemoRemindDetailActivity second = open(MemoRemindDetailActivity.class,
                new Intent(app(), MemoRemindDetailActivity.class), saved).get();
        assertEquals("时间:2030-01-02 08:00:00",
                ((TextView) second.findViewById(R.id.remind_detail_time)).getText().toString());

        second.findViewById(R.id.view_back).performClick();
        assertTrue(second.isFinishing());
    }

    /** A STRING extra and an INT extra: type 1 makes WebActivity show the given html. */
    @Test
    public void stringAndIntExtrasReachWebActivity() {
        Bundle b = new Bundle();
        b.putInt("type", 1);
        b.putString("html", "<p>hello</p>");
        WebActivity aty = open(WebActivity.class, new Intent(app(), WebActivity.class).putExtras(b), null).get();
        WebView web = aty.findViewById(R.id.webview);
        assertEquals("<p>hello</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    /** getWebParams gives WebActivity the named page under the app's page base, with its params or target. */
    @Test
    public void webParamsOpenTheNamedPage() throws Exception {
        String url = loadedUrl(CommUtil.getWebParams("orgDetail", "{\"pkOrganization\":\"12\"}"));
        assertTrue(url, url.startsWith("https://mhealth.portal.example/home/orgDetail?params="));
        assertEquals("{\"pkOrganization\":\"12\"}",
                URLDecoder.decode(url.substring(url.indexOf("params=") + 7), "UTF-8"));
        assertEquals("https://mhealth.portal.example/home/msg", loadedUrl(CommUtil.getWebParams("msg", "")));
        String login = loadedUrl(CommUtil.getWebParams("transfer", false, "login", "{\"firstLoginFlag\":\"1\"}", 1));
        assertTrue(login, login.startsWith("https://mhealth.portal.example/home/transfer?target=login"));
    }

    private String loadedUrl(Bundle params) {
        WebActivity aty = open(WebActivity.class, new Intent(app(), WebActivity.class).putExtras(params), null).get();
        return shadowOf((WebView) aty.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private HandlerHelper.HandlerListener listener(final List<Message> got) {
        HandlerHelper.HandlerListener l = new HandlerHelper.HandlerListener() {
            @Override
            public void handleMessage(Message msg, boolean mainThread) {
                Message copy = Message.obtain(msg);
                got.add(copy);
            }
        };
        registered.add(l);
        return l;
    }

    /** Messages reach every registered listener once, after their delay; a removed one gets nothing. */
    @Test
    public void messagesReachRegisteredListenersAfterTheDelay() {
        List<Message> a = new ArrayList<>();
        List<Message> b = new ArrayList<>();
        HandlerHelper hh = HandlerHelper.getInstance();
        HandlerHelper.HandlerListener la = listener(a);
        HandlerHelper.HandlerListener lb = listener(b);
        hh.addHandleListener(la);
        hh.addHandleListener(la);
        hh.addHandleListener(lb);
        hh.removeHandleListener(lb);

        hh.sendMessage(true, 1000, 4711, 3, 4, "payload");
        idle();
        assertTrue(a.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, a.size());
        assertEquals(4711, a.get(0).what);
        assertEquals(3, a.get(0).arg1);
        assertEquals(4, a.get(0).arg2);
        assertEquals("payload", a.get(0).obj);
        assertTrue(b.isEmpty());

        hh.sendMessage(true, 500, 4712);
        hh.removeMessageWhat(true, 4712);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, a.size());
    }

    /** ShutDownAPP, called off the main thread, finishes every listed screen and ends the process. */
    @Test
    public void shutDownFinishesListedScreens() throws Exception {
        WebActivity web = open(WebActivity.class, new Intent(app(), WebActivity.class).putExtras(
                CommUtil.getWebParams("msg", "")), null).get();
        AuthorEndVC end = open(AuthorEndVC.class, new Intent(app(), AuthorEndVC.class), null).get();
        assertTrue(GlobalDataHelper.getInstance().getAtyList().contains(web));

        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                IntentHelper.ShutDownAPP();
            }
        });
        timer.start();
        timer.join();
        idle();
        assertTrue(web.isFinishing());
        assertTrue(end.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** An action string reaches its screen through the manifest's intent filter. */
    @Test
    public void actionStringResolvesToItsScreen() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle b = new Bundle();
        b.putString("cardData", "{}");
        IntentHelper.startIntent2Activity(from, "appccbecpmobileocc_authorIDCardConfire", b);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals("{}", started.getStringExtra("cardData"));
        ResolveInfo info = app().getPackageManager().resolveActivity(started, 0);
        assertNotNull(info);
        assertEquals("com.symetor.ecpmobile.ecp.activity.author.AuthorIdCardConfireVC", info.activityInfo.name);
    }
}
