/*
 * Tests HealthActivity, reached from the Mine tab of MainActivity or built straight from an
 * intent, against BackendServer. Each test logs a member in through GlobalDataHelper, opens the
 * screen, finds the visible fragment page, and waits for rows the pages load asynchronously. It
 * then checks the page URLs the links open, via nextPage. The member id selects what the backend
 * returns: 101 has three exam rows and complexion data, 100 has none, and 102 is a woman with one
 * exam row and a different score. idle, nextPage and waitFor are shared from TabsFragmentsTest.
 */
package com.symetor.ecpmobile.ecp.activity.home.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.symetor.ecpmobile.ecp.fragment.TabsFragmentsTest.idle;
import static com.symetor.ecpmobile.ecp.fragment.TabsFragmentsTest.nextPage;
import static com.symetor.ecpmobile.ecp.fragment.TabsFragmentsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.MainActivity;
import com.symetor.ecpmobile.ecp.view.CircleProgressBarView;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.stubs.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** The health screen opened from the Mine tab, its two pages and their links. */
@RunWith(RobolectricTestRunner.class)
public class TabsHealthTest {

    @Before
    public void setUp() {
        // start() comes before reset() so the server runs and its recorded requests start empty;
        // the single-request assertion later depends on that.
        BackendServer.start();
        BackendServer.reset();
        GlobalDataHelper.getInstance().clearAll();
    }

    /** Logs in as that member, opens Mine's health entry and starts the screen it asks for. */
    private static HealthActivity openFromMine(String pkMember) {
        GlobalDataHelper.getInstance().put("loginStatus", "true");
        GlobalDataHelper.getInstance().put("pkMember", pkMember);
        // pkUser is pkMember with its first character replaced by "2", so "101" gives "201";
        // pkMember must not be empty.
        GlobalDataHelper.getInstance().put("pkUser", "2" + pkMember.substring(1));
        SharedPreferencesHelper.getInstance().put("first_in_app", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Clicking the Mine tab and idling commits its fragment, so findFragmentByTag("mine") has
        // a view to click in.
        main.get().findViewById(R.id.item_mine).performClick();
        idle();
        main.get().getSupportFragmentManager().findFragmentByTag("mine").getView().findViewById(R.id.mine_health).performClick();
        // The intent the health entry started is reused to build HealthActivity, so the screen
        // gets the same extras as in the app.
        Intent i = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HealthActivity.class.getName(), i.getComponent().getClassName());
        HealthActivity h = Robolectric.buildActivity(HealthActivity.class, i).setup().get();
        idle();
        return h;
    }

    private static int rows(View root, int id) {
        // Counts adapter items, not laid-out children, so it does not depend on the list's layout.
        return ((RecyclerView) root.findViewById(id)).getAdapter().getItemCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first added fragment of the given type, asserting it is visible; if none of that
     * type has been added, it fails with "no" and the type's name.
     */
    private static View page(HealthActivity h, Class<? extends Fragment> type) {
        for (Fragment f : h.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                assertTrue(type.getSimpleName() + " shown", f.isVisible());
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The colour the score ring draws its arc in. */
    private static int ringColor(View root) throws Exception {
        // progressPaint is private and read by reflection, so renaming that field in
        // CircleProgressBarView breaks this helper.
        java.lang.reflect.Field paint = CircleProgressBarView.class.getDeclaredField("progressPaint");
        paint.setAccessible(true);
        return ((android.graphics.Paint) paint.get(root.findViewById(R.id.complexion_circle_view))).getColor();
    }

    @Test
    public void healthShowsTheMembersDataAndComplexionAndOpensTheReportPages() throws Exception {
        final HealthActivity h = openFromMine("101");
        final View data = page(h, com.symetor.ecpmobile.ecp.fragment.HealthDataFragment.class);
        // The exam rows arrive asynchronously, so the test waits for three before asserting; the
        // request must carry pkMember 101.
        waitFor("exam rows", () -> rows(data, R.id.health_info_detail) == 3);
        assertEquals("101", BackendServer.requests("/examdata/member").get(0).get("pkMember"));
        assertEquals(View.GONE, data.findViewById(R.id.health_no_data).getVisibility());
        assertEquals(View.VISIBLE, data.findViewById(R.id.health_expert_advice).getVisibility());
        // Sex and age come in separately from the relatives list, so they get their own wait;
        // h.sex holds the display text.
        waitFor("sex and age from the relatives list", () -> "男".equals(h.sex) && "78".equals(h.age));
        data.findViewById(R.id.health_expert_advice).performClick();
        // The report link sends sex as the code M rather than the display text, next to pkMember
        // and age.
        assertEquals("healthReport?params={\"pkMember\":\"101\",\"sex\":\"M\",\"age\":\"78\"}", nextPage(h));

        h.findViewById(R.id.health_tab_complexion).performClick();
        idle();
        final View complexion = page(h, com.symetor.ecpmobile.ecp.fragment.ComplexionInfoFragment.class);
        // Switching tabs hides the data page's view instead of leaving both visible.
        assertEquals(View.GONE, data.getVisibility());
        waitFor("complexion", () -> rows(complexion, R.id.complexion_info_detail) == 3);
        assertEquals("分析结果：气色偏黄", text(complexion, R.id.complexion_info_result));
        assertTrue(text(complexion, R.id.complexion_info_desc).startsWith("检测的评估指数为78分"));
        // The ring colour for member 101's score of 78.
        assertEquals(0xfffbbb3b, ringColor(complexion));
        complexion.findViewById(R.id.complexion_info_all).performClick();
        assertEquals("qiseInfo?params={\"pkMember\":\"101\"}", nextPage(h));

        h.findViewById(R.id.health_tab_data).performClick();
        idle();
        page(h, com.symetor.ecpmobile.ecp.fragment.HealthDataFragment.class);
        assertEquals(View.GONE, complexion.getVisibility());
        // Returning to the data tab does not query exam data again: exactly one request was
        // recorded in the whole test.
        assertEquals(1, BackendServer.requests("/examdata/member").size());
        h.findViewById(R.id.view_back).performClick();
        assertTrue(h.isFinishing());
    }

    @Test
    public void aRecreatedScreenShowsTheSameMembersPages() throws Exception {
        GlobalDataHelper.getInstance().put("loginStatus", "true");
        // The screen is built directly from a data extra carrying pkMember and pkUser, without
        // going through Mine.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HealthActivity.class)
                .putExtra("data", "{\"pkMember\":\"101\",\"pkUser\":\"201\"}");
        ActivityController<HealthActivity> c = Robolectric.buildActivity(HealthActivity.class, i).setup();
        c.get().findViewById(R.id.health_tab_complexion).performClick();
        idle();
        // Recreating after switching to complexion brings the data page back as the visible one;
        // page() asserts this, and both pages must load again.
        c.recreate();
        idle();
        final View data = page(c.get(), com.symetor.ecpmobile.ecp.fragment.HealthDataFragment.class);
        waitFor("exam rows", () -> rows(data, R.id.health_info_detail) == 3);
        c.get().findViewById(R.id.health_tab_complexion).performClick();
        idle();
        final View complexion = page(c.get(), com.symetor.ecpmobile.ecp.fragment.ComplexionInfoFragment.class);
        waitFor("complexion", () -> rows(complexion, R.id.complexion_info_detail) == 3);
    }

    @Test
    public void aMemberWithoutRecordsSeesTheNoDataTextsOnBothPages() throws Exception {
        // Member 100 has no records, so each page shows its no-data view and hides its content.
        final HealthActivity h = openFromMine("100");
        final View data = page(h, com.symetor.ecpmobile.ecp.fragment.HealthDataFragment.class);
        waitFor("no exam data", () -> data.findViewById(R.id.health_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, data.findViewById(R.id.health_expert_advice).getVisibility());
        h.findViewById(R.id.health_tab_complexion).performClick();
        idle();
        final View complexion = page(h, com.symetor.ecpmobile.ecp.fragment.ComplexionInfoFragment.class);
        waitFor("no complexion", () -> complexion.findViewById(R.id.complexion_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, complexion.findViewById(R.id.lin_complexion_data).getVisibility());
        // With no relatives data, sex stays the empty string.
        assertEquals("", h.sex);
    }

    @Test
    public void aHighScoreColoursTheRingGreenAndAWomanIsSentAsF() throws Exception {
        final HealthActivity h = openFromMine("102");
        final View data = page(h, com.symetor.ecpmobile.ecp.fragment.HealthDataFragment.class);
        // Member 102 has one exam row; the sex wait and the row count are combined so both have
        // arrived before the click.
        waitFor("sex", () -> "女".equals(h.sex) && rows(data, R.id.health_info_detail) == 1);
        data.findViewById(R.id.health_expert_advice).performClick();
        assertEquals("healthReport?params={\"pkMember\":\"102\",\"sex\":\"F\",\"age\":\"75\"}", nextPage(h));
        h.findViewById(R.id.health_tab_complexion).performClick();
        idle();
        final View complexion = page(h, com.symetor.ecpmobile.ecp.fragment.ComplexionInfoFragment.class);
        waitFor("complexion", () -> rows(complexion, R.id.complexion_info_detail) == 3);
        // The ring colour for member 102's higher score, different from the 78-point colour.
        assertEquals(0xff18db75, ringColor(complexion));
    }
}
