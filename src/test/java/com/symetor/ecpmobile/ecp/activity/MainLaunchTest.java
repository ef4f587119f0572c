/*
 * Launches GuideActivity and WelcomeActivity under Robolectric against BackendServer. It checks
 * the guide's pages and dots, the skip button's config request, the permission flow, and Welcome's
 * version check with its update dialog. Every screen goes through launch, which records its
 * controller for tearDown and drains the main looper. waitFor keeps draining the looper while
 * background requests complete. The failure tests point the ecp.server system property at an
 * unreachable port and restore BackendServer's base in finally.
 */
package com.symetor.ecpmobile.ecp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.stubs.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The launcher's guide, its permissions, the splash's version check. */
@RunWith(RobolectricTestRunner.class)
public class MainLaunchTest {

    /**
     * These are the permissions the guide must request; their order matches the result arrays
     * passed to onRequestPermissionsResult.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /**
     * Holds every controller launched in the current test so that tearDown can take each one down.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        GlobalDataHelper.getInstance().clearAll();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : built) {
            try {
                // A screen that has already finished and been destroyed throws on these calls,
                // which is why RuntimeException is ignored.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the screen itself
            }
        }
    }

    /**
     * Runs the whole setup lifecycle, then drains the main looper so that work posted during
     * start-up is done before the test reads views.
     */
    private <T extends android.app.Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        built.add(c);
        c.setup();
        idle();
        return c.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 30 s, draining the looper every 20 ms so callbacks posted from background
     * requests can run; it does not fail on timeout, so the caller's assertions must catch that.
     */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * The light dot's slot is read from its RelativeLayout left margin.
     */
    private static int leftMargin(View v) {
        return ((RelativeLayout.LayoutParams) v.getLayoutParams()).leftMargin;
    }

    @Test
    public void firstStartGuidePagesDotsAndSkipStoreFinanceFlagAndOpenMain() throws Exception {
        GuideActivity guide = launch(GuideActivity.class, null);
        ViewPager pager = guide.findViewById(R.id.in_viewpager);
        LinearLayout dots = guide.findViewById(R.id.in_ll);
        View light = guide.findViewById(R.id.iv_light_dots);
        View next = guide.findViewById(R.id.bt_next);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        // Step is the distance between dot slots; requiring more than 40 ensures the dots are laid
        // out and multiples of step are distinct.
        int step = dots.getChildAt(1).getLeft() - dots.getChildAt(0).getLeft();
        assertTrue(step > 40);

        // a dot tap moves to its page and the light dot to its slot
        dots.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        // The light dot sits at index × step, so dot 2 puts it at 2 × step.
        assertEquals(2 * step, leftMargin(light));
        assertEquals(View.GONE, next.getVisibility());

        // the last page swaps the dots for the next button
        pager.setCurrentItem(3, false);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, dots.getVisibility());

        // dragging half a page back puts the light dot half-way between two slots
        pager.beginFakeDrag();
        // Dragging right by half a page from page 3 moves back toward page 2, so the margin
        // becomes step × 2.5, truncated to int.
        pager.fakeDragBy(pager.getWidth() / 2f);
        assertEquals((int) (step * 2.5f), leftMargin(light));
        pager.endFakeDrag();

        guide.findViewById(R.id.guide_skip).performClick();
        // A loading dialog must be showing while the skip's config request runs.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading != null && loading.isShowing());
        waitFor(guide::isFinishing);

        // The last getValue request asked for app.showFinanceFlag; its answer is stored as
        // show_finance "1", and first_in_app is set.
        List<Map<String, String>> asked = BackendServer.requests("/systemconfig/getValue");
        assertEquals("app.showFinanceFlag", asked.get(asked.size() - 1).get("name"));
        assertEquals("1", SharedPreferencesHelper.getInstance().getString("show_finance", null));
        assertTrue(SharedPreferencesHelper.getInstance().getBoolean("first_in_app", false));
        assertTrue(guide.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertFalse(loading.isShowing());
    }

    @Test
    public void guideWhoseConfigRequestFailsDropsTheLoadingAndSaysSo() throws Exception {
        // BackendServer.start returns the base to restore later; port 1 refuses the connection, so
        // the request fails.
        String base = BackendServer.start();
        System.setProperty("ecp.server", "http://127.0.0.1:1");
        try {
            GuideActivity guide = launch(GuideActivity.class, null);
            guide.findViewById(R.id.guide_skip).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            waitFor(() -> !loading.isShowing());
            assertFalse(loading.isShowing());
            // The failure drops the loading dialog, shows this toast and keeps the guide open.
            assertEquals("获取数据错误，请稍后重试", ShadowToast.getTextOfLatestToast());
            assertFalse(guide.isFinishing());
        } finally {
            System.setProperty("ecp.server", base);
        }
    }

    @Test
    public void welcomeWhoseVersionCheckFailsStillOpensMain() throws Exception {
        String base = BackendServer.start();
        System.setProperty("ecp.server", "http://127.0.0.1:1");
        try {
            WelcomeActivity welcome = launch(WelcomeActivity.class, null);
            // Even when the version check cannot connect, Welcome still finishes and opens Main.
            waitFor(welcome::isFinishing);
            assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.setProperty("ecp.server", base);
        }
    }

    @Test
    public void firstStartAsksPhoneAndStoragePermissionsGrantedInitRefusedDialogs() throws Exception {
        GuideActivity guide = launch(GuideActivity.class, null);
        // The guide asks for permissions on its own at launch, with request code 1.
        ShadowActivity.PermissionsRequest req = shadowOf(guide).getLastRequestedPermission();
        assertEquals(1, req.requestCode);
        assertTrue(java.util.Arrays.asList(req.requestedPermissions).containsAll(java.util.Arrays.asList(PERMS)));

        // refused once (rationale shown): the reminder asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        guide.onRequestPermissionsResult(1, PERMS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("为保证程序正常运行，请允许读写和电话权限", ((TextView) ask.findViewById(R.id.tv_message)).getText().toString());
        ask.findViewById(R.id.btn_confirm).performClick();
        idle();
        assertEquals(1, shadowOf(guide).getLastRequestedPermission().requestCode);

        // granted: the app initialises (ECPMobileYNTAPP.init() sets up the push-message store)
        assertFalse(app.getDatabasePath("ecp").exists());
        shadowOf(app).grantPermissions(PERMS);
        guide.onRequestPermissionsResult(1, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(app.getDatabasePath("ecp").exists());
        // Permissions are denied again so that the next result is treated as a refusal.
        shadowOf(app).denyPermissions(PERMS);

        // refused for good: the failure dialog leads to the settings and shuts the app
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        guide.onRequestPermissionsResult(1, PERMS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog fail = ShadowDialog.getLatestDialog();
        assertEquals("权限获取失败", ((TextView) fail.findViewById(R.id.tv_title)).getText().toString());
        fail.findViewById(R.id.btn_confirm).performClick();
        idle();
        Intent settings = shadowOf(guide).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterStartGoesThroughWelcomeCheckingTheVersion() throws Exception {
        // With first_in_app already set, the guide skips its pages and goes straight to Welcome.
        SharedPreferencesHelper.getInstance().put("first_in_app", true);
        GuideActivity guide = launch(GuideActivity.class, null);
        Intent toWelcome = shadowOf(guide).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), toWelcome.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        WelcomeActivity welcome = launch(WelcomeActivity.class, toWelcome);
        // Waits for both the finish and a stored remind_time, since both follow the version reply.
        waitFor(() -> welcome.isFinishing() && SharedPreferencesHelper.getInstance().getLong("remind_time", 0) != 0);
        assertEquals(1, BackendServer.requests("/version/check").size());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", SharedPreferencesHelper.getInstance().getString("show_finance", null));
        // After the reply, show_finance is "1" and remind_time holds 30, the values the test
        // expects.
        assertEquals(30L, SharedPreferencesHelper.getInstance().getLong("remind_time", 0));
        assertTrue(welcome.isFinishing());

        // a version newer than the app's: the update dialog with its notes; its button shuts the app a second later
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";
        WelcomeActivity older = launch(WelcomeActivity.class, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog update = ShadowDialog.getLatestDialog();
        RecyclerView notes = update.findViewById(R.id.dialog_msg);
        assertEquals(2, notes.getAdapter().getItemCount());
        assertEquals("V1.0.0 (18.6M)", ((TextView) update.findViewById(R.id.dialog_version)).getText().toString());
        // Nothing is started while the update dialog is up.
        assertNull(shadowOf(older).peekNextStartedActivity());
        update.findViewById(R.id.dialog_btn).performClick();
        idle();
        // The activity is not yet finishing just after the click; waitFor then drains the looper
        // until it is.
        assertFalse(older.isFinishing());
        waitFor(older::isFinishing);
        assertTrue(older.isFinishing());
    }
}
