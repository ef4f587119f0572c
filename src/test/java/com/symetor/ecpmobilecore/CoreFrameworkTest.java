/*
 * Tests HandlerHelper's delayed message delivery and IntentHelper.ShutDownAPP against real app
 * screens under Robolectric. setUp starts and resets BackendServer and empties GlobalDataHelper,
 * so each test sees only the screens it opens itself. tearDown removes the HandlerHelper
 * singleton's listeners that this test registered and destroys its screens, so neither leaks into
 * the next test. Time is driven by hand through the main looper's shadow.
 */
package com.symetor.ecpmobilecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.symetor.ecpmobile.ecp.activity.MainLaunchTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.activity.author.AuthorEndVC;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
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
        // The screen list is cleared too, so screens from an earlier test cannot satisfy the
        // membership check in shutDownFinishesListedScreens.
        GlobalDataHelper.getInstance().getAtyList().clear();
    }

    @After
    public void tearDown() {
        // Listeners come off the singleton before the screens are destroyed.
        for (HandlerHelper.HandlerListener l : registered)
            HandlerHelper.getInstance().removeHandleListener(l);
        for (ActivityController<?> c : opened)
            c.pause().stop().destroy();
    }

    /** Opens a screen as the system does; it is closed after the test, so it leaves HandlerHelper. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup() takes the screen through create, start and resume, as the system would on
        // launch.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private HandlerHelper.HandlerListener listener(final List<Message> got) {
        HandlerHelper.HandlerListener l = new HandlerHelper.HandlerListener() {
            @Override
            public void handleMessage(Message msg, boolean mainThread) {
                // A copy is stored, so the asserts read what, arg1, arg2 and obj even if the
                // delivered Message is recycled after dispatch.
                got.add(Message.obtain(msg));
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
        // la is added twice, yet a receives exactly one message below, so a duplicate add does not
        // double delivery.
        hh.addHandleListener(la);
        hh.addHandleListener(lb);
        // lb is removed before the send, so b must stay empty.
        hh.removeHandleListener(lb);

        // The asserts show how the arguments map: 1000 is the delay in ms, and 4711, 3, 4 and
        // "payload" become what, arg1, arg2 and obj.
        hh.sendMessage(true, 1000, 4711, 3, 4, "payload");
        // idle() runs only work that is already due, so the message still waits for the 1000 ms
        // delay.
        idle();
        assertTrue(a.isEmpty());
        // Advancing the clock 1000 ms makes the message due, and it reaches a.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, a.size());
        assertEquals(4711, a.get(0).what);
        assertEquals(3, a.get(0).arg1);
        assertEquals(4, a.get(0).arg2);
        assertEquals("payload", a.get(0).obj);
        assertTrue(b.isEmpty());

        // A message of what 4712 due in 500 ms is withdrawn before the clock passes it; after 600
        // ms, a still holds only the first message.
        hh.sendMessage(true, 500, 4712);
        hh.removeMessageWhat(true, 4712);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, a.size());
    }

    /** ShutDownAPP, called off the main thread, finishes every listed screen and ends the process. */
    @Test
    public void shutDownFinishesListedScreens() throws Exception {
        WebActivity web = open(WebActivity.class, new Intent(app(), WebActivity.class).putExtras(
                CommUtil.getWebParams("msg", ""))).get();
        AuthorEndVC end = open(AuthorEndVC.class, new Intent(app(), AuthorEndVC.class)).get();
        // Opening a screen must put it on GlobalDataHelper's list that ShutDownAPP works through.
        assertTrue(GlobalDataHelper.getInstance().getAtyList().contains(web));

        // The call runs on its own thread, which is joined, so ShutDownAPP is made off the main
        // thread; idle() then runs whatever it left on the main looper.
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
        // Robolectric's ShadowProcess records killProcess for this pid instead of ending the test
        // JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
