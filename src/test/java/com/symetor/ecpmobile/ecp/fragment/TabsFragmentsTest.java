/*
 * Drives the Finance, Service and Mine tabs of MainActivity against the local BackendServer, for a
 * visitor and for member 100 with preset GlobalDataHelper values. Each test opens one tab through
 * its bottom label and polls with waitFor until server answers fill the tab. It then clicks
 * entries and reads the page each click opens through nextPage, and checks what the tab sent by
 * filtering BackendServer's recorded requests. The activity controller is kept so that tearDown
 * can destroy it. waitFor, nextPage, card and pull are shared with HomeTabTest.
 */
package com.symetor.ecpmobile.ecp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.symetor.ecpmobile.ecp.activity.MainActivity;
import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.activity.home.health.HealthActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The Finance, Service and Mine tabs of MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsFragmentsTest {

    /**
     * The activity opened by openTab. tearDown destroys it unless a test has already done so and
     * set the field to null.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        GlobalDataHelper.getInstance().clearAll();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls cond every 20 ms for up to 30 s, running main-looper work on each round, then idles
     * once more and fails with the message what if cond is still false.
     */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue(what, cond.getAsBoolean());
    }

    /** The page (with its decoded query) of the next screen started: WebActivity's page, or the class and "data" of another. */
    public static String nextPage(Activity a) throws Exception {
        // Intents without a component, such as a location permission request, are skipped so that
        // the page a click opened is the one read.
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && i.getComponent() == null) {
            i = shadowOf(a).getNextStartedActivity(); // the home tab's location permission request
        }
        // Returns null when nothing was started, which tests use to assert that a click opened no
        // screen.
        if (i == null) return null;
        if (!WebActivity.class.getName().equals(i.getComponent().getClassName())) {
            return i.getComponent().getClassName() + " " + i.getStringExtra("data");
        }
        String url = new org.json.JSONObject(i.getStringExtra("webData")).getString("url");
        // Keeps the URL-decoded text after the first "/home/" (6 characters). For example, an
        // encoded url ending in /home/orgDetail?params=%7B...%7D gives orgDetail?params={...}.
        return URLDecoder.decode(url.substring(url.indexOf("/home/") + 6), "UTF-8");
    }

    /**
     * The decoded page that every login-guarded entry opens for a visitor.
     */
    static final String LOGIN = "transfer?target=login&params={\"firstLoginFlag\":\"1\"}&flag=1";

    /**
     * Member 100, user 200, with names and the id number that the holdings request must carry;
     * certified sets certificateStatus to "true" or "false".
     */
    private static void member(boolean certified) {
        GlobalDataHelper g = GlobalDataHelper.getInstance();
        g.put("loginStatus", "true");
        g.put("certificateStatus", certified ? "true" : "false");
        g.put("pkMember", "100");
        g.put("pkUser", "200");
        g.put("name", "张小明");
        g.put("cstNm", "张建国");
        g.put("crdtNo", "110101194601011234");
    }

    /**
     * Keeps the /home/remote requests whose serviceParam contains the service name, as a substring
     * match, oldest first.
     */
    private static List<Map<String, String>> remote(String service) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> p : BackendServer.requests("/home/remote")) {
            if (p.get("serviceParam").contains(service)) out.add(p);
        }
        return out;
    }

    private static int remoteCalls(String service) {
        return remote(service).size();
    }

    /** MainActivity with the tab of the label clicked; returns that tab's fragment view. */
    private View openTab(int tabId, String tag) {
        // These preferences are stored before the activity is built, and the tab's fragment must
        // be visible after the click.
        SharedPreferencesHelper.getInstance().put("first_in_app", true);
        SharedPreferencesHelper.getInstance().put("show_finance", "1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.get().findViewById(tabId).performClick();
        idle();
        Fragment f = controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(f.isVisible());
        return f.getView();
    }

    /** A downward pull over the refresh view, released past the header. */
    static void pull(View refreshView) {
        // Sends four events with one downTime, 50 ms apart, all at x 20: down at y 10, moves to 60
        // and 400, and up at 700. That is a 690 px downward drag. The final idle runs what the
        // release posted.
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 60, 400, 700};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 20, ys[i], 0);
            refreshView.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns -1 while the list has no adapter, so conditions that compare counts stay false
     * instead of throwing.
     */
    private static int count(View root, int recyclerId) {
        RecyclerView.Adapter<?> a = ((RecyclerView) root.findViewById(recyclerId)).getAdapter();
        return a == null ? -1 : a.getItemCount();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    // ---- Finance ----

    @Test
    public void financeShowsHoldingsMaskedUntilTheEyeIsTappedAndProductsAndOpensItsPages() throws Exception {
        member(true);
        // A stored finance_ciphertext of true makes the holdings appear masked.
        SharedPreferencesHelper.getInstance().put("finance_ciphertext", true);
        final View v = openTab(R.id.item_finance, "finance");
        Activity a = controller.get();
        waitFor("products", () -> count(v, R.id.recycler_finance_recommend) == 3);
        waitFor("holdings shown masked", () -> "******".equals(text(v, R.id.finance_card_value)));
        // Exactly one holdings request is sent, and it carries the certified member's crdtNo as
        // Scr_Ivsr_Crdt_No.
        assertEquals(1, remoteCalls("qryHoldList"));
        Map<String, String> hold = remote("qryHoldList").get(0);
        assertTrue(hold.get("jsonData"), hold.get("jsonData").contains("\"Scr_Ivsr_Crdt_No\":\"110101194601011234\""));
        assertEquals(View.VISIBLE, v.findViewById(R.id.finance_card_logined).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.finance_card_unlogin).getVisibility());
        assertEquals("******", text(v, R.id.finance_card_value));
        assertEquals("昨日收益 ******", text(v, R.id.yesterday_earnings_view));

        // The first tap on the eye shows the values and stores finance_ciphertext as false; the
        // second tap masks them again.
        click(v, R.id.finance_card_ciphertext_pic);
        assertEquals("70000.50", text(v, R.id.finance_card_value));
        assertEquals("昨日收益 8.05", text(v, R.id.yesterday_earnings_view));
        assertEquals("持仓盈亏 1195.30", text(v, R.id.position_gain_loss_view));
        assertEquals(false, SharedPreferencesHelper.getInstance().getBoolean("finance_ciphertext", true));
        click(v, R.id.finance_card_ciphertext_pic);
        assertEquals("持仓盈亏 ******", text(v, R.id.position_gain_loss_view));

        RecyclerView products = v.findViewById(R.id.recycler_finance_recommend);
        assertEquals("安心养老目标2035", text(products.getChildAt(0), R.id.finance_product_name));

        click(v, R.id.recommend_child_2);
        assertEquals("saveHouse", nextPage(a));
        click(v, R.id.recommend_child_7);
        assertEquals("pensionPlanAdv", nextPage(a));
        click(v, R.id.recommend_child_4);
        assertEquals("pensionEmptyList", nextPage(a));
        click(v, R.id.finance_recommend);
        assertEquals("fundMain", nextPage(a));
        click(v, R.id.finance_card_details);
        assertEquals("asset", nextPage(a));
        RecyclerView others = v.findViewById(R.id.recycler_other_service);
        others.getChildAt(0).performClick();
        assertEquals("pensionEmptyList", nextPage(a));
        others.getChildAt(1).performClick();
        assertEquals("corpPensionList", nextPage(a));

        // The pull reloads both products and holdings, taking each request count from 1 to 2.
        pull(v.findViewById(R.id.finance_scroll_view));
        waitFor("reloaded", () -> remoteCalls("qryProdList") == 2 && remoteCalls("qryHoldList") == 2);
    }

    @Test
    public void financeAsksAVisitorToLogInAndAnUncertifiedMemberToCertify() throws Exception {
        // For a visitor, products still load, but holdings are never requested and the card offers
        // the login button.
        View v = openTab(R.id.item_finance, "finance");
        Activity a = controller.get();
        waitFor("products", () -> remoteCalls("qryProdList") == 1);
        assertEquals(View.VISIBLE, v.findViewById(R.id.finance_card_unlogin).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.finance_card_logined).getVisibility());
        assertEquals("立即登录", text(v, R.id.login_or_auth));
        click(v, R.id.login_or_auth);
        assertEquals(LOGIN, nextPage(a));
        assertEquals(0, remoteCalls("qryHoldList"));

        // Switching to Mine and back makes the Finance tab reread the now-uncertified member, so
        // the button turns into the certification entry.
        member(false);
        controller.get().findViewById(R.id.item_mine).performClick();
        controller.get().findViewById(R.id.item_finance).performClick();
        idle();
        assertEquals("实名认证", text(v, R.id.login_or_auth));
        assertEquals(View.VISIBLE, v.findViewById(R.id.finance_card_unlogin).getVisibility());
        click(v, R.id.login_or_auth);
        assertEquals("realNameAuth", nextPage(a));
    }

    // ---- Service ----

    private static void deviceAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(30f);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    @Test
    public void serviceShowsRelativesTheirRemindersRecordsAndNearbyInstitutionsOnTheMap() throws Exception {
        member(true);
        deviceAt(39.95, 116.40);
        final View v = openTab(R.id.item_service, "service");
        Activity a = controller.get();
        final ServiceFragment f = (ServiceFragment) controller.get().getSupportFragmentManager().findFragmentByTag("service");
        final ViewPager pager = v.findViewById(R.id.viewPager_crads);
        // Three cards: the member's two relatives plus the add card.
        waitFor("cards", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        waitFor("reminders and records", () -> count(v, R.id.memorandum_reminding_recycler) == 2
                && count(v, R.id.nursing_records_recycler) == 3);
        // Reminders are first requested for relative 101, the one on the first card.
        assertEquals("101", BackendServer.requests("/remindsettings/query").get(0).get("target"));
        assertEquals(View.GONE, v.findViewById(R.id.remind_more).getVisibility());
        assertEquals("更多记录", text(v, R.id.nursing_record_more));
        assertEquals(View.VISIBLE, v.findViewById(R.id.rel_distance_view).getVisibility());
        assertEquals("年龄:78", text(card(pager, "张建国(爸爸)"), R.id.health_persion_age));
        assertEquals("添加老人", text(card(pager, null), R.id.add_elder_message));

        // Two marker views are expected for the institutions in range, with the map centred on the
        // device fix at zoom 16.
        final MapView map = f.mBaiduMapView;
        waitFor("markers", () -> map.getChildCount() == 2);
        assertEquals(39.95, map.getMap().getMapStatus().target.latitude, 1e-9);
        assertEquals(116.40, map.getMap().getMapStatus().target.longitude, 1e-9);
        assertEquals(16f, map.getMap().getMapStatus().zoom, 0f);
        map.getChildAt(0).performClick();
        assertEquals("orgDetail?params={\"pkOrganization\":\"1001\"}", nextPage(a));

        card(pager, "张建国(爸爸)").performClick();
        assertEquals(HealthActivity.class.getName() + " {\"pkMember\":\"101\",\"pkUser\":\"201\"}", nextPage(a));
        click(v, R.id.memorandum_view);
        assertEquals("remindMsg?params={\"pkMember\":\"101\",\"name\":\"张建国\",\"nickname\":\"爸爸\"}", nextPage(a));
        click(v, R.id.rel_distance_view);
        assertEquals("location?params={\"pkMember\":\"101\"}", nextPage(a));
        click(v, R.id.service_search_view);
        assertEquals("serviceList", nextPage(a));
        click(v, R.id.nursing_record_more);
        assertEquals("serviceNurseRecord", nextPage(a));

        // the second relative's reminders and records when its card is selected
        pager.setCurrentItem(1);
        waitFor("second card", () -> count(v, R.id.nursing_records_recycler) == 1
                && "102".equals(last("/remindsettings/query").get("target")));
        waitFor("one reminder", () -> count(v, R.id.memorandum_reminding_recycler) == 1);
        assertEquals(View.GONE, v.findViewById(R.id.nursing_record_more).getVisibility());

        // A pull sends the relatives query exactly once more.
        int before = BackendServer.requests("/member/querymemberbypersonal").size();
        pull(v.findViewById(R.id.service_refresh_view));
        waitFor("reloaded", () -> BackendServer.requests("/member/querymemberbypersonal").size() == before + 1);
    }

    /** The pager page showing the relative of that name, or the add/login card for null. */
    static View card(ViewPager pager, String name) {
        // Searches only the pages the pager has created as children. A page counts as a person
        // card when frame_persion_info is VISIBLE, and null selects the first page that is not a
        // person card.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            boolean person = page.findViewById(R.id.frame_persion_info).getVisibility() == View.VISIBLE;
            if (name == null ? !person : person && text(page, R.id.health_persion_name).equals(name)) return page;
        }
        throw new AssertionError("no card " + name);
    }

    /**
     * Returns the newest request to path, or an empty map so that get returns null instead of
     * throwing.
     */
    private static Map<String, String> last(String path) {
        List<Map<String, String>> r = BackendServer.requests(path);
        return r.isEmpty() ? new java.util.HashMap<String, String>() : r.get(r.size() - 1);
    }

    // the cards shown follow a refresh of the card adapter with other relatives
    @Test
    public void serviceCardsShowTheRelativesOfARefresh() throws Exception {
        member(true);
        View v = openTab(R.id.item_service, "service");
        final ViewPager pager = v.findViewById(R.id.viewPager_crads);
        waitFor("cards", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        com.symetor.ecpmobile.ecp.adapter.PersionInfoCardAdapter cards = (com.symetor.ecpmobile.ecp.adapter.PersionInfoCardAdapter) pager.getAdapter();
        // Replaces the three cards with a single relative, 109, aged 80. The current item's card
        // view must then belong to the new page.
        cards.refresh(java.util.Collections.singletonList(com.symetor.ecpmobile.ecp.utils.GsonUtils.genObj(
                "{\"pkMember\":\"109\",\"name\":\"李秀英\",\"age\":80}", com.symetor.ecpmobile.ecp.bean.RelativesMsgBean.class)));
        idle();
        View page = card(pager, "李秀英");
        assertEquals("年龄:80", text(page, R.id.health_persion_age));
        assertTrue(cards.getCardViewAt(pager.getCurrentItem()) == page.findViewById(R.id.cardView));
    }

    @Test
    public void serviceShowsAVisitorTheLoginCardAndGuardsTheRelativeLinks() throws Exception {
        final View v = openTab(R.id.item_service, "service");
        Activity a = controller.get();
        ViewPager pager = v.findViewById(R.id.viewPager_crads);
        // A visitor gets only the one login card.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("请登录", text(card(pager, null), R.id.add_elder_message));
        click(card(pager, null), R.id.add_elder_message);
        assertEquals(LOGIN, nextPage(a));
        assertEquals(View.GONE, v.findViewById(R.id.rel_remind_view).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.rel_distance_view).getVisibility());
        click(v, R.id.memorandum_view);
        // The reminders entry shows a toast, and the distance entry opens nothing.
        assertEquals("数据错误", ShadowToast.getTextOfLatestToast());
        click(v, R.id.rel_distance_view);
        assertNull(nextPage(a));
        // no fix: the map shows the default centre and asks for no institutions
        ServiceFragment f = (ServiceFragment) controller.get().getSupportFragmentManager().findFragmentByTag("service");
        // Without a location fix, the map centres on its default latitude, and the tab requests
        // neither nearby institutions nor relatives.
        waitFor("map centred", () -> f.mBaiduMapView.getMap().getMapStatus().target != null);
        assertEquals(39.91560456, f.mBaiduMapView.getMap().getMapStatus().target.latitude, 1e-9);
        assertEquals(0, remoteCalls("getInstInRange"));
        assertEquals(0, BackendServer.requests("/member/querymemberbypersonal").size());
        final View refresh = v.findViewById(R.id.service_refresh_view);
        pull(refresh);
        waitFor("refresh ended", () -> refresh.getScrollY() == 0);
    }

    /** The service tab of member 100 with the first relative's reminders and records shown. */
    private View serviceLoaded() throws Exception {
        member(true);
        final View v = openTab(R.id.item_service, "service");
        waitFor("first card", () -> count(v, R.id.memorandum_reminding_recycler) == 2
                && count(v, R.id.nursing_records_recycler) == 3);
        return v;
    }

    @Test
    public void serviceClosesTheLoadingAndEndsTheRefreshWhenTheServerFails() throws Exception {
        final View v = serviceLoaded();
        // Once loading has finished, server requests are pointed at an unreachable port. Selecting
        // the second card then opens a loading dialog, which must close when the request fails.
        System.setProperty("ecp.server", "http://127.0.0.1:1");
        ((ViewPager) v.findViewById(R.id.viewPager_crads)).setCurrentItem(1);
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor("loading closed", () -> !loading.isShowing());
        final View refresh = v.findViewById(R.id.service_refresh_view);
        pull(refresh);
        waitFor("refresh ended", () -> refresh.getScrollY() == 0);
    }

    @Test
    public void serviceStopsItsReminderTimerWhenClosed() throws Exception {
        // The threads alive before the tab opens are recorded so that the one new "Timer-" thread,
        // the default name java.util.Timer gives its thread, can be picked out. After the activity
        // is destroyed that thread must end, and the controller is cleared so tearDown does not
        // destroy the activity again.
        SharedPreferencesHelper.getInstance().put("remind_time", 1L);
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        serviceLoaded();
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-") && !before.contains(t)) timers.add(t);
        }
        assertEquals(1, timers.size());
        controller.pause().stop().destroy();
        controller = null;
        waitFor("timer ended", () -> !timers.get(0).isAlive());
    }

    // ---- Mine ----

    @Test
    public void mineShowsTheMemberAndRelativesAndOpensItsEntries() throws Exception {
        member(true);
        final View v = openTab(R.id.item_mine, "mine");
        Activity a = controller.get();
        final LinearLayout row = v.findViewById(R.id.lin_mine_relatives);
        // Two relatives plus the trailing add tile.
        waitFor("relatives", () -> row.getChildCount() == 3);
        assertEquals("爸爸", text(row.getChildAt(0), R.id.tv_title));
        assertEquals("妈妈", text(row.getChildAt(1), R.id.tv_title));
        assertEquals("添加", text(row.getChildAt(2), R.id.tv_title));
        assertEquals("张小明", text(v, R.id.mine_name_txt));
        assertEquals(View.GONE, v.findViewById(R.id.mine_unlogin_txt).getVisibility());
        assertEquals(R.drawable.authenticated_pic, shadowOf(((android.widget.ImageView) v.findViewById(R.id.mine_authenticated_status)).getDrawable()).getCreatedFromResId());

        row.getChildAt(2).performClick();
        assertEquals("barcode", nextPage(a));
        click(v, R.id.mine_health);
        assertEquals(HealthActivity.class.getName() + " {\"pkMember\":\"100\",\"pkUser\":\"200\"}", nextPage(a));
        click(v, R.id.rel_mine_dpj);
        assertEquals("serviceOrderList?params={\"activeIndex\":\"3\"}", nextPage(a));
        click(v, R.id.mine_setting_view);
        assertEquals("settings", nextPage(a));
        // Without intatus_name, the institution entry opens nothing and shows a toast; once the
        // value is set, the entry opens myOrg.
        click(v, R.id.mine_institution);
        assertNull(nextPage(a));
        assertEquals("您还未入住任何机构", ShadowToast.getTextOfLatestToast());
        GlobalDataHelper.getInstance().put("intatus_name", "阳光养老院");
        click(v, R.id.mine_institution);
        assertEquals("myOrg", nextPage(a));

        // After a pull the row still has three children, so reloaded relatives replace the old
        // tiles rather than being added to them.
        int before = BackendServer.requests("/member/querymemberbypersonal").size();
        pull(v.findViewById(R.id.mine_refresh_view));
        waitFor("reloaded", () -> BackendServer.requests("/member/querymemberbypersonal").size() == before + 1);
        assertEquals(3, row.getChildCount());
    }

    @Test
    public void mineShowsAVisitorTheLoginTextAndOnlyTheAddTile() throws Exception {
        // A visitor sees the login text and only the add tile, and every guarded entry opens the
        // login page.
        View v = openTab(R.id.item_mine, "mine");
        Activity a = controller.get();
        assertEquals(View.VISIBLE, v.findViewById(R.id.mine_unlogin_txt).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.mine_name_txt).getVisibility());
        LinearLayout row = v.findViewById(R.id.lin_mine_relatives);
        assertEquals(1, row.getChildCount());
        click(v, R.id.mine_unlogin_txt);
        assertEquals(LOGIN, nextPage(a));
        click(v, R.id.mine_health);
        assertEquals(LOGIN, nextPage(a));
        click(v, R.id.mine_institution);
        assertEquals(LOGIN, nextPage(a));
        // a member known only by phone number
        GlobalDataHelper.getInstance().put("mblphNo", "13800000000");
        controller.get().findViewById(R.id.item_home).performClick();
        controller.get().findViewById(R.id.item_mine).performClick();
        idle();
        assertEquals("13800000000", text(v, R.id.mine_name_txt));
        assertEquals(0, BackendServer.requests("/member/querymemberbypersonal").size());
    }

    @Test
    public void mineDropsTheRelativesThatArriveAfterItLeft() throws Exception {
        member(true);
        GlobalDataHelper.getInstance().put("pkUser", "");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MineFragment mine = new MineFragment();
        LinearLayout row;
        // While this block holds the BackendServer class lock, the fragment is added to a plain
        // host, its relatives row is captured, and the fragment is removed again.
        synchronized (BackendServer.class) { // the stand-in answers once the fragment has left
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
            row = mine.getView().findViewById(R.id.lin_mine_relatives);
            host.getSupportFragmentManager().beginTransaction().remove(mine).commitNow();
            idle();
        }
        // Waits up to 1500 × 20 ms = 30 s for a reply to be posted to the main looper, then runs
        // it. The captured row of the removed fragment must stay empty.
        for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        assertFalse("the answer is waiting on the main thread", shadowOf(Looper.getMainLooper()).isIdle());
        idle();
        assertEquals(0, row.getChildCount());
    }
}
