/*
 * Drives the city picker (CityActivity) and the institution search under Robolectric against
 * BackendServer. It borrows layout, next, logIn, child, lastOrgCity and waitFor from HomeTabTest
 * and TabsFragmentsTest. The picker's outer list holds a history grid at row 0 and a hot grid at
 * row 1, then one row per city from CityDao, which is why positions below are offset by 2.
 * CityDao's ordering and history rules are checked directly against the shipped data. Each test
 * starts from a reset server and an empty GlobalDataHelper, so no city or login carries over
 * between tests.
 */
package com.symetor.ecpmobile.ecp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.adapter.CityAdapter;
import com.symetor.ecpmobile.ecp.bean.CityBean;
import com.symetor.ecpmobile.ecp.db.CityDao;
import com.symetor.ecpmobile.ecp.db.InstitutionSearchDao;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.stubs.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.symetor.ecpmobile.ecp.fragment.HomeTabTest.child;
import static com.symetor.ecpmobile.ecp.fragment.HomeTabTest.lastOrgCity;
import static com.symetor.ecpmobile.ecp.fragment.HomeTabTest.layout;
import static com.symetor.ecpmobile.ecp.fragment.HomeTabTest.logIn;
import static com.symetor.ecpmobile.ecp.fragment.HomeTabTest.next;
import static com.symetor.ecpmobile.ecp.fragment.TabsFragmentsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The city picker and the institution search, opened from the Home tab, and the cities.db rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeCityAndSearchTest {

    @Before
    public void setUp() {
        // Starts the server if needed, then resets it so request records from earlier tests do not
        // leak in; the global cache is emptied next.
        BackendServer.start();
        BackendServer.reset();
        GlobalDataHelper.getInstance().clearAll();
    }

    // pick a city from the picker; Home shows it and reloads the organisations
    @Test
    public void cityPickerListsCitiesAndPickedCityReachesHome() throws Exception {
        // The local city is cached before Main starts, so the history grid shows 上海 at its first
        // position.
        GlobalDataHelper.getInstance().put("local_city", "上海");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView label = main.get().findViewById(R.id.txt_location_view);
        label.performClick();
        CityActivity city = Robolectric.buildActivity(CityActivity.class, next()).setup().get();
        layout(city);

        List<CityBean> all = new CityDao().getCity(city);
        RecyclerView list = city.findViewById(R.id.city_recyclerView);
        // Two grid rows precede the city rows: with N cities from CityDao the adapter reports N +
        // 2 items.
        assertEquals(all.size() + 2, list.getAdapter().getItemCount());
        RecyclerView history = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.hot_recycler);
        assertEquals("上海", hotText(history, 0));
        RecyclerView hot = list.getLayoutManager().findViewByPosition(1).findViewById(R.id.hot_recycler);
        assertEquals(12, hot.getAdapter().getItemCount());
        assertEquals("北京", hotText(hot, 0));
        // The search button is hidden in the picker; the institution search below shows it.
        assertEquals(View.GONE, city.findViewById(R.id.search).getVisibility());

        // letter bar: "H" scrolls to the first city whose pinyin starts with h
        View bar = city.findViewById(R.id.navigation_view);
        // Rebuilds the letter bar's index: the distinct upper-cased first pinyin letters in list
        // order, plus the list index of the first city starting with H.
        List<String> letters = new ArrayList<>();
        int firstH = -1;
        for (int i = 0; i < all.size(); i++) {
            String letter = all.get(i).getPinyin().substring(0, 1).toUpperCase();
            if (!letters.contains(letter)) {
                letters.add(letter);
            }
            if (firstH < 0 && letter.equals("H")) {
                firstH = i;
            }
        }
        // The bar is split into letters + 1 equal rows with one leading row, so H's row is at
        // indexOf("H") + 1. For example, a 420 px bar with 20 letters gives 20 px rows, and H at
        // index 5 gives y = 130, the middle of the 120–140 row.
        float row = bar.getHeight() / (float) (letters.size() + 1);
        float y = row * (letters.indexOf("H") + 1.5f);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
        layout(city);
        // The city rows start after the two grid rows, so the first visible position is firstH +
        // 2.
        assertEquals(firstH + 2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        // search by name; back first clears the results
        EditText box = city.findViewById(R.id.search_et);
        RecyclerView results = city.findViewById(R.id.recycler_search);
        // Expected is the number of cities whose name contains 州, and the results list must show
        // exactly that many.
        box.setText("州");
        int expected = 0;
        for (CityBean bean : all) {
            expected += bean.getName().contains("州") ? 1 : 0;
        }
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(expected, results.getAdapter().getItemCount());
        // Back while results are showing only hides them; the activity is not finishing.
        city.onBackPressed();
        assertEquals(View.GONE, results.getVisibility());
        assertFalse(city.isFinishing());

        // 苏 matches a single city. Clicking it finishes the picker, stores it as current_city and
        // puts it first in history, where 上海, as the given local city, is left out.
        box.setText("苏");
        layout(city);
        assertEquals(1, results.getAdapter().getItemCount());
        results.getLayoutManager().findViewByPosition(0).performClick();
        assertTrue(city.isFinishing());
        assertEquals("苏州", SharedPreferencesHelper.getInstance().getString("current_city", null));
        assertEquals("苏州", new CityDao().getHistory(city, "上海").get(0).getName());

        // Pausing and resuming Main makes it pick up the new city; the organisations request must
        // then use 苏州市 while the label shows 苏州.
        main.pause().resume();
        waitFor("organisations of the picked city", () -> "苏州市".equals(lastOrgCity()));
        assertEquals("苏州", label.getText().toString());
    }

    // rules of CityDao over the shipped asset: hot rows are hot = 0 in table order; history is
    // newest first and leaves out the given (local) city
    @Test
    public void cityDaoHotAndHistoryRules() throws Exception {
        CityActivity city = Robolectric.buildActivity(CityActivity.class).setup().get();
        CityDao dao = new CityDao();
        List<String> hot = names(dao.getHot(city));
        assertEquals(Arrays.asList("北京", "上海", "广州", "深圳", "杭州", "南京", "成都", "武汉", "重庆", "天津", "西安", "苏州"), hot);
        assertTrue(dao.getHistory(city, "全国").isEmpty());
        dao.insetHistory(city, bean("北京"));
        // The pause gives the two inserts distinct times; the newest-first check depends on it.
        Thread.sleep(5);
        dao.insetHistory(city, bean("上海"));
        // A name not in the city table is inserted, but it does not appear in the history read
        // back.
        dao.insetHistory(city, bean("不存在"));
        assertEquals(Arrays.asList("上海", "北京"), names(dao.getHistory(city, "全国")));
        assertEquals(Arrays.asList("北京"), names(dao.getHistory(city, "上海")));
        // getCity must already be in ascending pinyin order by String comparison, so sorting a
        // copy changes nothing.
        List<String> pinyins = new ArrayList<>();
        for (CityBean bean : dao.getCity(city)) {
            pinyins.add(bean.getPinyin());
        }
        List<String> sorted = new ArrayList<>(pinyins);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, pinyins);
    }

    // hot and history cities set after the list first showed reach the grids it shows
    @Test
    public void hotAndHistoryGridsShowListsSetLater() throws Exception {
        CityActivity city = Robolectric.buildActivity(CityActivity.class).setup().get();
        layout(city);
        RecyclerView list = city.findViewById(R.id.city_recyclerView);
        CityAdapter adapter = (CityAdapter) list.getAdapter();
        // The lists are replaced after the first layout; notifyDataSetChanged plus a new layout
        // must rebind both inner grids with them.
        adapter.setHistoryCities(new ArrayList<>(Arrays.asList(bean("杭州"), bean("苏州"))));
        adapter.setHotCities(new ArrayList<>(Arrays.asList(bean("成都"))));
        adapter.notifyDataSetChanged();
        layout(city);
        RecyclerView history = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.hot_recycler);
        RecyclerView hot = list.getLayoutManager().findViewByPosition(1).findViewById(R.id.hot_recycler);
        assertEquals(1, hot.getAdapter().getItemCount());
        assertEquals("成都", hotText(hot, 0));
        assertEquals("苏州", hotText(history, 1));
    }

    // the city list drawn before its first layout, while it has no rows
    @Test
    public void cityListDrawsBeforeItsFirstLayout() {
        // Only create runs, so there is no layout and no child rows; drawing into a 100×100 bitmap
        // must return without throwing.
        CityActivity city = Robolectric.buildActivity(CityActivity.class).create().get();
        RecyclerView list = city.findViewById(R.id.city_recyclerView);
        assertEquals(0, list.getChildCount());
        list.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    // search history from the parent home's title bar: stored, searched again, cleared
    @Test
    public void institutionSearchKeepsHistoryAndClearsIt() throws Exception {
        // Logs in and caches an institution name so that the parent child fragment of Main has a
        // search bar to tap.
        logIn("101", "201");
        GlobalDataHelper.getInstance().put("intatus_name", "阳光养老院");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        child(main, "parent").getView().findViewById(R.id.view_search).performClick();
        Intent intent = next();
        ActivityController<InstitutionSearchActivity> c = Robolectric.buildActivity(InstitutionSearchActivity.class, intent).setup();
        InstitutionSearchActivity act = c.get();
        ViewGroup flex = act.findViewById(R.id.flex_box);
        EditText box = act.findViewById(R.id.search_et);
        assertEquals(View.VISIBLE, act.findViewById(R.id.search).getVisibility());
        assertEquals("搜索机构名称或地址", box.getHint().toString());
        assertEquals(0, flex.getChildCount());

        // The padded query is stored trimmed as 阳光, and the box is emptied after each search.
        box.setText(" 阳光 ");
        act.findViewById(R.id.search).performClick();
        assertEquals("", box.getText().toString());
        // The pause keeps stored times distinct, since the history is shown newest first.
        Thread.sleep(5);
        box.setText("康乐");
        act.findViewById(R.id.search).performClick();
        // A query of only spaces is not stored, so two entries remain.
        box.setText("   ");
        act.findViewById(R.id.search).performClick();
        // The flex box is refilled on resume, newest first.
        c.pause().resume();
        assertEquals(Arrays.asList("康乐", "阳光"), texts(flex));

        Thread.sleep(5);
        // Child 1 is 阳光; tapping it searches it again and moves it to the front, both on screen
        // and in InstitutionSearchDao.
        flex.getChildAt(1).performClick();
        c.pause().resume();
        assertEquals(Arrays.asList("阳光", "康乐"), texts(flex));
        assertEquals(Arrays.asList("阳光", "康乐"), new InstitutionSearchDao().getHistory(act));

        // Clearing empties the view and the store, and the box stays empty after a resume.
        act.findViewById(R.id.img_clear).performClick();
        assertEquals(0, flex.getChildCount());
        c.pause().resume();
        assertEquals(0, flex.getChildCount());
    }

    /**
     * Reads a grid cell's tv_hot_city text; the cell must be laid out, so callers run layout
     * first.
     */
    private static String hotText(RecyclerView grid, int position) {
        return ((TextView) grid.getLayoutManager().findViewByPosition(position).findViewById(R.id.tv_hot_city)).getText().toString();
    }

    /**
     * Collects the flex box's child texts in display order; every child is assumed to be a
     * TextView.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            list.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return list;
    }

    private static List<String> names(List<CityBean> beans) {
        List<String> list = new ArrayList<>();
        for (CityBean bean : beans) {
            list.add(bean.getName());
        }
        return list;
    }

    /**
     * A bean with only its name set, which is all the adapter and the history inserts here use.
     */
    private static CityBean bean(String name) {
        CityBean bean = new CityBean();
        bean.setName(name);
        return bean;
    }
}
