/*
 * Checks MainActivity's Home tab against the local BackendServer: the title row's city label and
 * unread badge, the children's home with its server-filled lists and the web pages its items open,
 * pull-to-refresh with and without a reachable server, restoring after recreation, and the parent
 * home shown to a checked-in member. Each test presets login and city values in GlobalDataHelper
 * and SharedPreferencesHelper before building the activity. It then polls with
 * TabsFragmentsTest.waitFor, inspects what the app sent through BackendServer.requests, and
 * inspects what the app tried to open through the next started intent. The public static helpers
 * at the end are used by the other test classes.
 */
package com.symetor.ecpmobile.ecp.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.CityActivity;
import com.symetor.ecpmobile.ecp.activity.InstitutionSearchActivity;
import com.symetor.ecpmobile.ecp.activity.MainActivity;
import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.activity.home.health.HealthActivity;
import com.symetor.ecpmobile.ecp.view.refresh.RefreshScrollView;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.stubs.server.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.symetor.ecpmobile.ecp.fragment.TabsFragmentsTest.pull;
import static com.symetor.ecpmobile.ecp.fragment.TabsFragmentsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Home tab of MainActivity against the backend stand-in: title row, children's home,
 * parent home and its title bar.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * The test application: its shadow grants permissions, and its location service takes the
     * simulated fixes.
     */
    private Application app;

    /**
     * Runs before each test: starts and resets the server, and empties GlobalDataHelper so that no
     * login or institution from an earlier test leaks into the next.
     */
    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        GlobalDataHelper.getInstance().clearAll();
        app = RuntimeEnvironment.getApplication();
    }

    // city label, location permission and located city, unread badge, bell and city entries
    @Config(shadows = CityGeocoder.class)
    @Test
    public void titleRowShowsLocatedCityAndUnreadCount() throws Exception {
        // A logged-in member 101 makes the app request its unread reminders; the expected badge
        // count of 2 comes from the server's answer.
        logIn("101", "201");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView city = act.findViewById(R.id.txt_location_view);
        final TextView badge = act.findViewById(R.id.msg_view_num);
        waitFor("loaded", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        assertEquals("101", BackendServer.requests("/remindmessage/hasreminds").get(0).get("target"));
        // Before any location is known, the label shows this default text.
        assertEquals("全国", city.getText().toString());

        // MainActivity asked for coarse location while it was set up. Granting the permission and
        // then replaying the same request code into onRequestPermissionsResult acts like a user
        // accepting the prompt.
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix and the geocoder's locality are set before the result is delivered, so they are
        // ready when the app reacts to the grant.
        locateAt("上海市");
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The label and the stored city hold the short name, while the organisations query carries
        // the full geocoded locality as cityNm.
        waitFor("loaded", () -> "上海".equals(city.getText().toString()) && lastOrgCity().equals("上海市"));
        assertEquals("上海", SharedPreferencesHelper.getInstance().getString("current_city", null));
        assertEquals("上海", GlobalDataHelper.getInstance().get("local_city"));

        // The message entry opens WebActivity at page "msg", and the city label opens
        // CityActivity.
        act.findViewById(R.id.rel_message_view).performClick();
        assertPage(next(), "msg");
        city.performClick();
        assertEquals(CityActivity.class.getName(), next().getComponent().getClassName());
    }

    // a city the user picked stays; logged out hides the badge
    @Config(shadows = CityGeocoder.class)
    @Test
    public void pickedCityStaysAndLoggedOutHidesBadge() throws Exception {
        // A stored current_city wins over the located one. The label and the organisations query
        // use the stored city, while local_city still records the geocoded fix.
        SharedPreferencesHelper.getInstance().put("current_city", "北京");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        locateAt("上海市");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("loaded", () -> "上海".equals(GlobalDataHelper.getInstance().get("local_city")) && !lastOrgCity().isEmpty());
        assertEquals("北京", ((TextView) act.findViewById(R.id.txt_location_view)).getText().toString());
        assertEquals("北京市", lastOrgCity());
        // Nobody is logged in, so the badge stays INVISIBLE and no unread-reminders request is
        // ever sent.
        assertEquals(View.INVISIBLE, act.findViewById(R.id.msg_view_num).getVisibility());
        assertTrue(BackendServer.requests("/remindmessage/hasreminds").isEmpty());
    }

    // banner, service grid, organisations of the city, tiles, knowledge, partners, pull to refresh
    @Test
    public void childrenHomeShowsServerContentAndOpensItsPages() throws Exception {
        SharedPreferencesHelper.getInstance().put("current_city", "北京");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The children's home is the "children" fragment nested inside the "home" fragment.
        final View root = child(act, "children").getView();
        final RecyclerView grid = root.findViewById(R.id.service_page_gridview);
        final RecyclerView knowledge = root.findViewById(R.id.promotion_information_recycler);
        final RecyclerView partners = root.findViewById(R.id.recycler_institutions);
        final ViewPager orgs = root.findViewById(R.id.in_viewpager);
        final ViewGroup banner = root.findViewById(R.id.is_gallery);
        // Loaded means four services, three knowledge items, three partners, an organisations
        // pager with an adapter, and the banner's first child being a ViewPager that has its
        // adapter.
        waitFor("loaded", () -> grid.getAdapter().getItemCount() == 4 && knowledge.getAdapter().getItemCount() == 3
                && partners.getAdapter().getItemCount() == 3 && orgs.getAdapter() != null
                && ((ViewPager) banner.getChildAt(0)).getAdapter() != null);
        // Until the window has been measured and laid out, findViewByPosition and pager getChildAt
        // find no item views to click.
        layout(act);

        ViewPager bannerPager = (ViewPager) banner.getChildAt(0);
        assertEquals(2, bannerPager.getAdapter().getCount());
        bannerPager.getChildAt(0).performClick();
        // The banner page opens bannerContent with that banner's params string, compared exactly.
        assertPage(next(), "bannerContent", "{\"pageType\":\"ServicePage\",\"tabPage\":\"1\"}");

        grid.getLayoutManager().findViewByPosition(0).performClick();
        assertPage(next(), "serviceList", "{\"classify\": \"1\",\"pkServiceName\":\"助餐\"}");

        // The organisations section shows two pages and one indicator child per page.
        assertEquals(View.VISIBLE, root.findViewById(R.id.lin_viewpager_view).getVisibility());
        assertEquals(2, orgs.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) root.findViewById(R.id.in_ll)).getChildCount());
        orgs.getChildAt(0).findViewById(R.id.img_org_view).performClick();
        assertPage(next(), "operator", "{\"pkOrganization\":\"1001\"}");

        root.findViewById(R.id.recommend_child_4).performClick();
        assertPage(next(), "transfer");
        root.findViewById(R.id.recommend_child_1).performClick();
        assertPage(next(), "fundMain");
        ((RecyclerView) root.findViewById(R.id.recycler_other_service)).getLayoutManager().findViewByPosition(1).performClick();
        assertPage(next(), "policyList");

        View firstKnowledge = knowledge.getLayoutManager().findViewByPosition(0);
        assertEquals("冬季老年人防跌倒指南", ((TextView) firstKnowledge.findViewById(R.id.promotion_title)).getText().toString());
        partners.getLayoutManager().findViewByPosition(0).findViewById(R.id.rel_selected_institutions).performClick();
        assertPage(next(), "orgDetail", "{\"pkOrganization\":\"1\"}");

        // Request counts are taken before the pull. A finished refresh must add exactly one banner
        // request and one organisations request, and must scroll the view back to 0. The refreshed
        // organisations query still uses the stored city.
        final int banners = BackendServer.requests("/banner/queryall").size();
        final int orgRequests = orgCities().size();
        final RefreshScrollView refresh = root.findViewById(R.id.child_refresh_view);
        pull(refresh);
        waitFor("loaded", () -> BackendServer.requests("/banner/queryall").size() == banners + 1
                && orgCities().size() == orgRequests + 1 && refresh.getScrollY() == 0);
        assertEquals("北京市", lastOrgCity());
    }

    // the knowledge row's "更多" hint opens the list, as the row does
    @Test
    public void knowledgeRowHintOpensTheList() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = child(act, "children").getView().findViewById(R.id.home_parent_hdzx);
        row.findViewById(R.id.sub_title_hint).performClick();
        // nextPage skips the component-less permission-request intent that the Home tab starts
        // first.
        assertEquals("knwldgList", TabsFragmentsTest.nextPage(act));
    }

    // a pull while the server cannot be reached still ends
    @Test
    public void childrenHomeEndsAPullWhenTheServerFails() throws Exception {
        // Points the ecp.server property at loopback port 1, where nothing listens, so the
        // requests the pull sends cannot connect.
        System.setProperty("ecp.server", "http://127.0.0.1:1");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RefreshScrollView refresh = child(act, "children").getView().findViewById(R.id.child_refresh_view);
        pull(refresh);
        // Passes only if the failure path also returns the refresh view to scroll 0.
        waitFor("refresh ended", () -> refresh.getScrollY() == 0);
    }

    // a recreated screen keeps the restored children's home and loads it
    @Test
    public void recreatedHomeLoadsItsRestoredChildren() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate() rebuilds the activity from its saved state, and the restored child fragment
        // must still load its grid.
        main.recreate();
        final RecyclerView grid = child(main.get(), "children").getView().findViewById(R.id.service_page_gridview);
        waitFor("loaded", () -> grid.getAdapter().getItemCount() == 4);
    }

    // a checked-in member gets the parent home as soon as MainActivity has stored the
    // institution; a logout brings the children's home back when the tab resumes
    @Test
    public void checkedInMemberGetsParentHome() throws Exception {
        // Member 101's check-in status answer names an institution. MainActivity stores it as
        // intatus_name, and then Home hides the children's fragment and shows the parent one.
        logIn("101", "201");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = main.get();
        final Fragment children = child(act, "children");
        final Fragment parent = child(act, "parent");
        waitFor("parent home", () -> children.isHidden() && !parent.isHidden());
        assertEquals("阳光养老院", GlobalDataHelper.getInstance().get("intatus_name"));
        assertEquals("101", BackendServer.requests("/signup/querycheckinstatus").get(0).get("signUp.member.pkMember"));

        final RecyclerView knowledge = parent.getView().findViewById(R.id.promotion_information_recycler);
        waitFor("loaded", () -> knowledge.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, parent.getView().findViewById(R.id.no_infomation_data).getVisibility());
        // The parent home loads its knowledge list through /home/remote with a queryKnwldgInfList
        // service param.
        assertTrue(BackendServer.requests("/home/remote").stream()
                .anyMatch(p -> p.get("serviceParam").contains("queryKnwldgInfList")));
        layout(act);
        ViewPager pager = parent.getView().findViewById(R.id.in_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // The first pager page holds a grid of four entries. Position 2 opens myOrg, and position
        // 0 opens HealthActivity with the member and user keys inside its "data" JSON.
        RecyclerView page1 = pager.getChildAt(0).findViewById(R.id.home_parent_gridview);
        assertEquals(4, page1.getAdapter().getItemCount());
        page1.getLayoutManager().findViewByPosition(2).performClick();
        assertPage(next(), "myOrg");
        page1.getLayoutManager().findViewByPosition(0).performClick();
        Intent health = next();
        assertEquals(HealthActivity.class.getName(), health.getComponent().getClassName());
        JSONObject data = new JSONObject(health.getStringExtra("data"));
        assertEquals("101", data.getString("pkMember"));
        assertEquals("201", data.getString("pkUser"));

        // Clearing global data stands for a logout. pause().resume() makes the tab check again,
        // and idle lets the resulting fragment transaction run.
        GlobalDataHelper.getInstance().clearAll();
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(children.isHidden());
        assertTrue(parent.isHidden());
    }

    // the parent home's title bar shows the city, reaches the search and the city picker,
    // and shows the city picked there
    @Test
    public void parentHomeTitleBarOpensCityPickerAndSearch() throws Exception {
        logIn("101", "201");
        // With intatus_name preset, the parent home is shown straight after setup, without waiting
        // for the check-in query.
        GlobalDataHelper.getInstance().put("intatus_name", "阳光养老院");
        SharedPreferencesHelper.getInstance().put("current_city", "北京");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment parent = child(main.get(), "parent");
        assertFalse(parent.isHidden());
        View bar = parent.getView();
        TextView city = bar.findViewById(R.id.tv_title_city);
        assertEquals("北京", city.getText().toString());
        bar.findViewById(R.id.view_search).performClick();
        assertEquals(InstitutionSearchActivity.class.getName(), next().getComponent().getClassName());
        bar.findViewById(R.id.view_city).performClick();
        // The picker is built from the intent the title bar started. Typing a city filters the
        // search list, and layout creates its rows. Clicking the first row picks that city, and
        // after pause().resume() the title bar shows it.
        CityActivity picker = Robolectric.buildActivity(CityActivity.class, next()).setup().get();
        ((TextView) picker.findViewById(R.id.search_et)).setText("厦门");
        layout(picker);
        ((RecyclerView) picker.findViewById(R.id.recycler_search)).getLayoutManager().findViewByPosition(0).performClick();
        main.pause().resume();
        assertEquals("厦门", city.getText().toString());
    }

    // ---- helpers

    public static void logIn(String pkMember, String pkUser) {
        GlobalDataHelper.getInstance().put("pkMember", pkMember);
        GlobalDataHelper.getInstance().put("pkUser", pkUser);
        GlobalDataHelper.getInstance().put("loginStatus", "true");
    }

    /**
     * Idles first so that pending fragment transactions have been committed before the tagged
     * fragment is looked up inside "home".
     */
    public static Fragment child(MainActivity act, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment home = act.getSupportFragmentManager().findFragmentByTag("home");
        return home.getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Simulates a GPS fix and sets the locality that CityGeocoder returns. The shadow ignores the
     * coordinates, so any fix leads to the given city.
     */
    private void locateAt(String locality) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.2304);
        location.setLongitude(121.4737);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
        CityGeocoder.locality = locality;
    }

    /** The device's geocoding service: every position lies in {@link #locality}. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        static String locality;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality(locality);
            return Collections.singletonList(address);
        }
    }

    /**
     * Returns the cityNm of every queryOrgByCity request, oldest first. A jsonData value without
     * msgEntity.cityNm fails the test as an AssertionError.
     */
    public static List<String> orgCities() {
        List<String> cities = new java.util.ArrayList<>();
        for (Map<String, String> p : BackendServer.requests("/home/remote")) {
            if (p.get("serviceParam").contains("queryOrgByCity")) {
                try {
                    cities.add(new JSONObject(p.get("jsonData")).getJSONObject("msgEntity").getString("cityNm"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return cities;
    }

    /**
     * Returns "" when no organisations query has been sent, so the string comparisons inside
     * waitFor conditions can run before any request.
     */
    public static String lastOrgCity() {
        List<String> cities = orgCities();
        return cities.isEmpty() ? "" : cities.get(cities.size() - 1);
    }

    /**
     * Measures and lays out the whole window at exactly 1080 by 1920 px so that lists and pagers
     * create their item views.
     */
    public static void layout(Activity act) {
        View decor = act.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /**
     * Pops the next activity intent that any activity of the application started; the test fails
     * if there is none.
     */
    public static Intent next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        return intent;
    }

    /**
     * Checks that the intent opens WebActivity and that the last path segment of its webData url
     * equals page. The query string is not part of that segment. On failure, the message shows the
     * full url.
     */
    static void assertPage(Intent intent, String page) throws Exception {
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        String url = new JSONObject(intent.getStringExtra("webData")).getString("url");
        assertEquals(url, page, Uri.parse(url).getLastPathSegment());
    }

    /**
     * Also compares the params string exactly, so key order and spacing must match the app's
     * output.
     */
    static void assertPage(Intent intent, String page, String params) throws Exception {
        assertPage(intent, page);
        assertEquals(params, new JSONObject(intent.getStringExtra("webData")).getString("params"));
    }
}
