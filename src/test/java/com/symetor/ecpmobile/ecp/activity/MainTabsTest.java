/*
 * Robolectric tests that drive MainActivity through its bottom tabs, deep links, a push-message
 * extra, the back-press dialog and HandlerHelper messages, checking the fragment manager, the
 * intents it starts and whether it finishes. Every screen is built through main(), which writes
 * the first_in_app and show_finance preferences before setup and records the controller in built
 * so tearDown can close it. Tests share the backend stub server, GlobalDataHelper and the app
 * singleton, so setUp resets or re-initialises all three before each test. Started intents are
 * taken from Robolectric's shadow queue, and webData checks that a page is opened through
 * WebActivity.
 */
package com.symetor.ecpmobile.ecp.activity;

import static com.symetor.ecpmobile.ecp.activity.MainLaunchTest.idle;
import static com.symetor.ecpmobile.ecp.activity.MainLaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.home.health.HealthActivity;
import com.symetor.ecpmobile.ecp.app.ECPMobileYNTAPP;
import com.symetor.ecpmobile.ecp.pushmsg.HPushUtil;
import com.symetor.ecpmobile.ecp.view.CCBCallBack2;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.stubs.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MainActivity's tabs, links, push intent, back, messages and resume. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Every controller main() creates, kept so tearDown can close each screen even when a test
     * fails partway through.
     */
    private final List<ActivityController<MainActivity>> built = new ArrayList<>();

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        // Emptied so that login keys written by loggedIn() in one test cannot reach the next
        // test's screens.
        GlobalDataHelper.getInstance().clearAll();
        // the launcher has initialised the app (permissions granted) before the main screen opens
        ECPMobileYNTAPP.getInstance().init();
    }

    @After
    public void tearDown() {
        // Screens are closed in lifecycle order (pause, stop, destroy), one controller at a time.
        for (ActivityController<MainActivity> c : built) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // the screen already finished itself
            }
        }
    }

    /**
     * The preferences are written before setup() because the screen reads them while it is
     * created: "1" gives four tab fragments and "0" gives three with the finance tab gone. The
     * idle() afterwards runs the work queued during setup before any test inspects fragments or
     * started intents.
     */
    private ActivityController<MainActivity> main(String showFinance, Intent intent) {
        SharedPreferencesHelper.getInstance().put("first_in_app", true);
        SharedPreferencesHelper.getInstance().put("show_finance", showFinance);
        // With no intent Robolectric's default launch intent is used; otherwise the given link or
        // push intent becomes the screen's getIntent().
        ActivityController<MainActivity> c = intent == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        built.add(c);
        c.setup();
        idle();
        return c;
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * The fragment tags MainActivity gives its tab fragments; the helpers below ignore any other
     * fragment in the manager.
     */
    private static final List<String> TABS = Arrays.asList("home", "finance", "service", "mine");

    /**
     * Counts only tab-tagged fragments, for example 4 with show_finance "1" and 3 with "0".
     */
    private static int tabCount(MainActivity a) {
        int n = 0;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            n += TABS.contains(f.getTag()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns the tag of the only tab fragment that is not hidden, failing if a second one is
     * visible; null when every tab is hidden.
     */
    private static String visibleTab(MainActivity a) {
        String shown = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (TABS.contains(f.getTag()) && !f.isHidden()) {
                assertNull("one tab at a time", shown);
                shown = f.getTag();
            }
        }
        return shown;
    }

    private static int textColor(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Gives the drawable resource id the icon's current drawable was created from, so it can be
     * compared with R.drawable ids.
     */
    private static int icon(MainActivity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The page WebActivity is asked to open (its webData), or fails when the intent is not WebActivity's. */
    private static String webData(Intent i) {
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("webData");
    }

    /**
     * The three session keys the mainTab5 link checks; pkMember 101 and pkUser 201 reappear in the
     * health screen's data JSON.
     */
    private static void loggedIn() {
        GlobalDataHelper.getInstance().put("pkMember", "101");
        GlobalDataHelper.getInstance().put("pkUser", "201");
        GlobalDataHelper.getInstance().put("loginStatus", "true");
    }

    @Test
    public void tabsShowTheirFragmentAndColourTheirLabelAndIcon() {
        MainActivity a = main("1", null).get();
        assertEquals(4, tabCount(a));
        assertEquals("home", visibleTab(a));
        // 0xffff7700 is the label colour of the selected tab and 0xff999999 that of an unselected
        // one, as the Home label shows after Finance is clicked.
        assertEquals(0xffff7700, textColor(a, R.id.item_home_txt));
        assertEquals(R.drawable.home_selected, icon(a, R.id.item_home_pic));

        a.findViewById(R.id.item_finance).performClick();
        // idle() lets the fragment transaction started by the click commit before visibility is
        // checked.
        idle();
        assertEquals("finance", visibleTab(a));
        assertEquals(0xffff7700, textColor(a, R.id.item_finance_txt));
        assertEquals(R.drawable.finance_selected, icon(a, R.id.item_finance_pic));
        assertEquals(0xff999999, textColor(a, R.id.item_home_txt));
        assertEquals(R.drawable.home_normal, icon(a, R.id.item_home_pic));

        a.findViewById(R.id.item_service).performClick();
        idle();
        assertEquals("service", visibleTab(a));
        assertEquals(R.drawable.relative_selected, icon(a, R.id.item_service_pic));

        a.findViewById(R.id.item_mine).performClick();
        idle();
        assertEquals("mine", visibleTab(a));
        assertEquals(R.drawable.mine_selected, icon(a, R.id.item_mine_pic));
        assertEquals(0xffff7700, textColor(a, R.id.item_mine_txt));

        // without the finance flag its tab is hidden
        MainActivity noFinance = main("0", null).get();
        assertEquals(View.GONE, noFinance.findViewById(R.id.item_finance).getVisibility());
        // The finance fragment is never added, not merely hidden, so only three tab fragments
        // exist.
        assertNull(noFinance.getSupportFragmentManager().findFragmentByTag("finance"));
        assertEquals(3, tabCount(noFinance));
    }

    @Test
    public void recreatedScreenKeepsWorkingWithItsRestoredTabs() {
        ActivityController<MainActivity> c = main("1", null);
        // recreate() runs a full save and restore. tabCount still being 4 shows the restored tab
        // fragments are reused and not added a second time.
        c.recreate();
        idle();
        MainActivity a = c.get();
        assertEquals(4, tabCount(a));
        // Switching away and back checks that clicks still drive the restored fragments and
        // colours.
        a.findViewById(R.id.item_mine).performClick();
        idle();
        a.findViewById(R.id.item_home).performClick();
        idle();
        assertEquals("home", visibleTab(a));
        assertEquals(0xffff7700, textColor(a, R.id.item_home_txt));
    }

    @Test
    public void linksSelectTabsOrOpenPages() {
        // started by a link to the Mine tab
        ActivityController<MainActivity> c = main("0", link("ccbfteasyagedlife://mainTab4"));
        MainActivity a = c.get();
        assertEquals("mine", visibleTab(a));

        // mainTab2 falls back to Home without finance
        c.newIntent(link("ccbfteasyagedlife://mainTab2"));
        idle();
        assertEquals("home", visibleTab(a));
        c.newIntent(link("ccbfteasyagedlife://mainTab3"));
        idle();
        assertEquals("service", visibleTab(a));

        // mainTab5: the login page, or the health screen for a logged-in member
        c.newIntent(link("ccbfteasyagedlife://mainTab5"));
        idle();
        // Not yet logged in, so a WebActivity login page opens. getNextStartedActivity removes the
        // intent from the queue, so the next check sees only the next start.
        assertTrue(webData(shadowOf(a).getNextStartedActivity()).contains("login"));
        loggedIn();
        c.newIntent(link("ccbfteasyagedlife://mainTab5"));
        idle();
        Intent health = shadowOf(a).getNextStartedActivity();
        assertEquals(HealthActivity.class.getName(), health.getComponent().getClassName());
        // The health screen receives the session ids as a JSON string in its data extra.
        JSONObject data = new JSONObject(health.getStringExtra("data"));
        assertEquals("101", data.getString("pkMember"));
        assertEquals("201", data.getString("pkUser"));

        // any other host is a page, the query its params
        c.newIntent(link("ccbfteasyagedlife://serviceList?classify=7&pkServiceName=%E5%8A%A9%E9%A4%90"));
        idle();
        String page = webData(shadowOf(a).getNextStartedActivity());
        assertTrue(page, page.contains("serviceList"));
        assertTrue(page, page.contains("classify") && page.contains("助餐"));
    }

    @Test
    public void pushMessageIntentOpensTheReminderDetailPage() {
        // KEY_MESSAGE holds JSON whose detail field is itself a JSON string carrying the id. Both
        // levels must be parsed for 5001 to reach the page under pkRemindMessage.
        Intent push = new Intent().putExtra("KEY_MESSAGE", "{\"title\":\"用药提醒\",\"detail\":\"{\\\"id\\\":\\\"5001\\\"}\"}");
        MainActivity a = main("1", push).get();
        String page = webData(shadowOf(a).getNextStartedActivity());
        assertTrue(page, page.contains("remindDetail") && page.contains("pkRemindMessage") && page.contains("5001"));
        // The extra is removed from the screen's intent once it has been handled.
        assertNull(a.getIntent().getStringExtra("KEY_MESSAGE"));
    }

    @Test
    public void backAsksBeforeExitingAndConfirmExits() {
        MainActivity a = main("1", null).get();
        // A back press shows a confirmation dialog; the screen does not finish yet.
        a.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // the dialog shows the question; 确定 exits
        assertEquals("您确定退出应用?", ((TextView) ask.findViewById(R.id.ccb_dialog_msg)).getText().toString());
        View ok = ask.findViewById(R.id.ccb_dialog_ok);
        assertEquals("确定", ((TextView) ok).getText().toString());
        // Checked before the click, so finishing can only come from 确定 and not from the back
        // press.
        assertFalse(a.isFinishing());
        ok.performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void messagesLogoutLoginFinishAndPushRegistration() throws Exception {
        MainActivity a = main("1", null).get();
        a.findViewById(R.id.item_mine).performClick();
        idle();

        // 122: back to Home and the login page
        HandlerHelper.getInstance().sendMessage(true, 0, 122);
        idle();
        assertEquals("home", visibleTab(a));
        assertTrue(webData(shadowOf(a).getNextStartedActivity()).contains("login"));

        // 137: logout through CommUtil, reported to the sender
        loggedIn();
        // done[0] records success and done[1] records failure. An array lets the anonymous
        // callback write them, and waitFor polls because the callback may arrive after idle()
        // returns.
        final boolean[] done = new boolean[2];
        HandlerHelper.getInstance().sendMessage(true, 0, 137, new CCBCallBack2() {
            @Override
            public void onSucceed() {
                done[0] = true;
            }

            @Override
            public void onFailed() {
                done[1] = true;
            }
        });
        waitFor(() -> done[0] || done[1]);
        assertTrue(done[0]);

        // 123 / 124: push registration through HPushUtil
        JSONObject reg = new JSONObject();
        reg.put("userCode", "101");
        reg.put("groups", "");
        HandlerHelper.getInstance().sendMessage(true, 0, 123, reg);
        idle();
        // The registration JSON handed over by message 123 is stored as the same object.
        assertSame(reg, HPushUtil.getInstance().getRegisterData());
        JSONObject unreg = new JSONObject();
        unreg.put("userCode", "101");
        unreg.put("eventID", "ev9");
        HandlerHelper.getInstance().sendMessage(true, 0, 124, unreg);
        idle();
        // Message 124's unregistration data replaces the stored data, so its eventID ev9 is read
        // back.
        assertEquals("ev9", HPushUtil.getInstance().getRegisterData().optString("eventID"));

        // 118: finish
        HandlerHelper.getInstance().sendMessage(true, 0, 118);
        idle();
        assertTrue(a.isFinishing());
    }
}
