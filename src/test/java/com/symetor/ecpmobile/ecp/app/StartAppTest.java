/*
 * Runs the app's launch flow under Robolectric against a locally started BackendServer and
 * PushServer. On a first start the flow goes from GuideActivity's skip button to MainActivity; on
 * a later start it goes from GuideActivity through WelcomeActivity to MainActivity. Each screen
 * reached is printed as its visible texts and pager page counts. MainActivity is printed only once
 * its Home lists have filled from server answers. Each test ends by running the push service the
 * app started and checking that PushServer sees this device's UUID.
 */
package com.symetor.ecpmobile.ecp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallerex.android.push.internal.PushService;
import com.rallerex.push.tool.DeviceUUID;
import com.rallerex.push.tool.UserConnectUtil;
import com.symetor.ecpmobile.ecp.activity.GuideActivity;
import com.symetor.ecpmobile.ecp.activity.MainActivity;
import com.symetor.ecpmobile.ecp.activity.WelcomeActivity;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.stubs.server.BackendServer;
import com.symetor.stubs.server.PushServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepalpush.LitePalApplication;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The start command (README): runs the app from its launcher with the stand-in servers running,
 * and prints what each screen shows, on a first start and on a later one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * The test application, shared by setup and printPush; its shadow records every service the
     * app starts.
     */
    private Application app;

    /**
     * Must run before any activity is built, because the app reads these metadata entries and
     * permissions while it starts.
     */
    @Before
    public void startServers() throws Exception {
        BackendServer.start();
        PushServer.start();
        app = RuntimeEnvironment.getApplication();
        // This is the package's live metadata bundle, so the two entries put next are what the app
        // finds as its "endpoint" and "regServer" meta-data.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("endpoint", PushServer.endpointMetaData());
        meta.putString("regServer", PushServer.regServerMetaData());
        // Granted up front so that no permission request interrupts the launch flow being printed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void firstStartShowsTheGuideThenTheMainTabs() throws Exception {
        // No first_in_app flag is stored yet, so the guide stays on screen after setup() has run
        // create, start and resume.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        print(guide);
        guide.findViewById(R.id.guide_skip).performClick();
        // The skip click may finish the guide only after queued work has run, so poll until it is
        // finishing before reading the started intent.
        waitFor(guide::isFinishing);
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The skip stores first_in_app as true; the later-start test presets exactly this value.
        assertTrue(SharedPreferencesHelper.getInstance().getBoolean("first_in_app", false));
        printMain(next);
        printPush();
    }

    @Test
    public void laterStartShowsTheSplashThenTheMainTabs() throws Exception {
        // Presets what a first start leaves behind: the first_in_app flag, plus a saved connect
        // choice for this device's UUID, after LitePal has been initialised for the application.
        SharedPreferencesHelper.getInstance().put("first_in_app", true);
        LitePalApplication.initialize(app);
        UserConnectUtil.save(DeviceUUID.getMyUUID(app), true); // the first start's choice to connect
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // With the flag set, GuideActivity starts WelcomeActivity during setup(), so the intent is
        // already recorded here.
        Intent toWelcome = shadowOf(guide).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), toWelcome.getComponent().getClassName());
        // Built from the recorded intent so that WelcomeActivity receives whatever extras the
        // guide passed.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, toWelcome).setup().get();
        print(welcome);
        waitFor(welcome::isFinishing);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        printMain(next);
        printPush();
    }

    /** The app started its push service once initialised: run it, and show its link to the push stand-in. */
    private void printPush() throws InterruptedException {
        // getNextStartedService pops recorded starts in order, so a null on the second call shows
        // that the push service was started exactly once.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), service.getComponent().getClassName());
        assertNull("push service started twice", shadowOf(app).getNextStartedService());
        // Robolectric records service starts without running them, so create() and
        // startCommand(flags 0, startId 1) run the service's lifecycle here.
        Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);
        String device = DeviceUUID.getMyUUID(app);
        // Gives the service up to 30 s to connect and register the device UUID with PushServer.
        assertTrue(PushServer.awaitDevice(device, 30000));
        System.out.println("== push ==\n  connected to the push server as " + device + "\n");
    }

    /**
     * Polls cond every 20 ms for up to 30 s, draining the main looper on each round so that
     * callbacks posted by network replies run. A last idle and assert fail the test if cond is
     * still false; for example, a condition that turns true on the third round returns after about
     * 60 ms.
     */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cond.getAsBoolean());
    }

    /** Prints the main tabs once the Home tab shows its server answers: service grid, knowledge and partners. */
    private static void printMain(Intent intent) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // These three Home lists get items only from server answers, so all three counts above 0
        // means the tab has loaded.
        int[] lists = {R.id.service_page_gridview, R.id.promotion_information_recycler, R.id.recycler_institutions};
        waitFor(() -> Arrays.stream(lists).allMatch(id -> ((RecyclerView) main.findViewById(id)).getAdapter().getItemCount() > 0));
        print(main);
    }

    /** Prints the screen's name and what it shows: its visible texts and pages. */
    private static void print(Activity activity) {
        // Output opens with the activity's simple class name between == markers.
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        describe(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    /**
     * Walks the view tree depth-first in child order. An INVISIBLE or GONE view is skipped
     * together with its whole subtree. A ViewPager with an adapter adds its page count, and every
     * TextView with non-empty text, including buttons, adds its text on its own line.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null)
            out.append("  [pages: ").append(((ViewPager) view).getAdapter().getCount()).append("]\n");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
    }
}
