/*
 * Shows a city picker. init adjusts the layout for the status bar, wires the search box and the
 * side letter bar to this activity, and sets up two vertical lists: the full city list and the
 * search results. getCityData first makes sure the cities database file exists, copying it from
 * assets if needed. It then fills the main adapter with all cities, hot cities, and a history list
 * headed by the current location city. findLetters builds the letter bar and indexMap from the
 * first pinyin letter of each city. indexMap is shared: the item decoration receives it, and
 * onSectionChanged uses it to turn a tapped letter into a list position.
 */
package com.symetor.ecpmobile.ecp.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.ccb.secapi.R;

import com.symetor.ecpmobile.ecp.adapter.CityAdapter;
import com.symetor.ecpmobile.ecp.adapter.CitySearchAdapter;
import com.symetor.ecpmobile.ecp.bean.CityBean;
import com.symetor.ecpmobile.ecp.db.CityDao;
import com.symetor.ecpmobile.ecp.utils.StatusBarUtil;
import com.symetor.ecpmobile.ecp.view.CityItemDecoration;
import com.symetor.ecpmobile.ecp.view.NavigationView;
import com.symetor.ecpmobile.ecp.view.SearchTitleView;
import com.symetor.ecpmobilecore.BaseActivity;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.util.CommHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@HALayout(layout = R.layout.activity_city)
public class CityActivity extends BaseActivity implements NavigationView.OnScrolledListener, TextWatcher {
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.container)
    LinearLayout mContainer;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.navigation_view)
    private NavigationView navigationView;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.city_search_view)
    SearchTitleView searchView;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.city_recyclerView)
    RecyclerView recycler;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.recycler_search)
    RecyclerView searchRecycler;
    private CityAdapter adapter;
    private CitySearchAdapter searchAdapter;

    /**
     * Keys are indexes into the city list and values are the letter of the section starting there,
     * e.g. {0:"A", 12:"B"}; it is filled only by findLetters.
     */
    private SparseArray<String> indexMap=new SparseArray<>();

    @Override
    protected void init() {
        super.init();
        GlobalDataHelper.getInstance().addAty(this);
        // Mode 0 leaves the status bar untouched; any other mode sets it white, and every mode
        // except 2 also pushes the container down by the status bar height.
        int mode = StatusBarUtil.getSystemMode(this);
        if (mode != 0) {
            if (mode != 2) {
                FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
                mParams.setMargins(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
                mContainer.setLayoutParams(mParams);
            }
            CommHelper.setWindowStatusBarColor(this, getResources().getColor(com.symetor.ecpmobile.ynt.R.color.color_ffffff));
        }
        searchView.setOnEditTextChangedListener(this);
        navigationView.setShowDefaultNotify(false);
        navigationView.setOnScrolledListener(this);

        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recycler.setHasFixedSize(true);
        adapter = new CityAdapter(this);
        recycler.setAdapter(adapter);

        searchRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        searchRecycler.setHasFixedSize(true);
        searchAdapter = new CitySearchAdapter(this);
        searchRecycler.setAdapter(searchAdapter);
        // Runs last, because it fills the adapters and the navigation view set up above.
        getCityData();
    }

    @Override
    public void onSectionChanged(int position, String value) {
        int adapterPosition;
        // Letter position 0 is the "热门" entry that findLetters puts first, and it scrolls to
        // adapter row 1. For any other letter, indexOfValue finds that letter among the stored
        // section letters, which are the same strings handed to the navigation view, and keyAt
        // gives its city index. Adding 2 gives the adapter row, e.g. a section starting at city 12
        // scrolls to row 14.
        if (position == 0) {
            adapterPosition = 1;
        } else {
            adapterPosition = indexMap.keyAt(indexMap.indexOfValue(value)) + 2;
        }
        // An offset of 0 puts the target row at the top; this is applied only when the manager is
        // the LinearLayoutManager set in init.
        RecyclerView.LayoutManager manager = recycler.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) manager).scrollToPositionWithOffset(adapterPosition, 0);
        }
    }

    private void getCityData() {
        // Must come before the DAO reads so the database file exists on first launch.
        checkDb();
        CityDao dao = new CityDao();
        List<CityBean> city = dao.getCity(this);
        adapter.setCities(city);
        List<CityBean> hot = dao.getHot(this);
        adapter.setHotCities(hot);
        // Falls back to "全国" when no location is stored. Every "市" is removed, so "北京市" becomes
        // "北京" before the history lookup.
        String localCity = GlobalDataHelper.getInstance().get("local_city", "全国");
        if (localCity.endsWith("市")){
            localCity=localCity.replace("市","");
        }
        List<CityBean> history = dao.getHistory(this,localCity);

        // The location city is prepended as the first history entry, with only its name set.
        CityBean localBean=new CityBean();
        localBean.setName(localCity);
        history.add(0,localBean);
        adapter.setHistoryCities(history);
        // Relies on the order of the city list: a letter opens a section at the first city where
        // it appears.
        findLetters(city);
    }

    private void findLetters(List<CityBean> city) {
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < city.size(); i++) {
            CityBean tmp = city.get(i);
            String c = tmp.getPinyin();
            // The pinyin must be non-empty, since charAt(0) throws on an empty string.
            String letter = String.valueOf(c.charAt(0)).toUpperCase();
            // Only the first city with each letter is recorded, so if a letter reappears later in
            // the list it gets no second entry.
            if (!letters.contains(letter)) {
                letters.add(letter);
                indexMap.put(i,letter);
            }
        }
        // Added after the loop, so bar position 0 is hot cities and position n is the nth letter
        // found; onSectionChanged depends on this shift.
        letters.add(0, "热门");
        navigationView.setLetters(letters);
        // The decoration gets the same indexMap and city list, so its section headers match the
        // letter bar.
        CityItemDecoration decoration = new CityItemDecoration(this, indexMap, city);
        recycler.addItemDecoration(decoration);
    }

    private void checkDb() {
        // Copies the bundled database only when no file exists yet; an existing file is never
        // replaced.
        File db = getDatabasePath("cities.db");
        if (!db.exists()) {
            BufferedOutputStream bos = null;
            InputStream is = null;
            try {
                // The databases directory may not exist yet on a fresh install.
                db.getParentFile().mkdirs();
                bos = new BufferedOutputStream(new FileOutputStream(db));
                is = getAssets().open("cities.db");
                BufferedInputStream bis = new BufferedInputStream(is);
                // Copies in 3 KB chunks until read returns -1 at the end of the stream.
                byte[] bytes = new byte[3 * 1024];
                int len;
                while ((len = bis.read(bytes)) != -1) {
                    bos.write(bytes, 0, len);
                }
                bos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is removed, so the next launch copies again.
                db.delete();
            } finally {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other close.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Only afterTextChanged acts on input; this method and onTextChanged are empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only input counts as empty and hides the result list.
        String search = s.toString().trim();
        if (TextUtils.isEmpty(search)) {
            searchRecycler.setVisibility(View.GONE);
        } else {
            searchRecycler.setVisibility(View.VISIBLE);
            List<CityBean> searchList = new ArrayList<>();
            // Rebuilt on every change by plain substring matching on the name, in list order; e.g.
            // "州" matches every city whose name contains it.
            List<CityBean> cities = adapter.getAllData();
            for (CityBean bean : cities) {
                if (bean.getName().contains(search)) {
                    searchList.add(bean);
                }
            }
            showSearch(searchList);
        }
    }

    private void showSearch(List<CityBean> list) {
        searchAdapter.setCity(list);
    }

    @Override
    public void onBackPressed() {
        // While results are shown, the first back press only hides them, and the next one leaves
        // the screen.
        if (searchRecycler.getVisibility() == View.VISIBLE) {
            searchRecycler.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addAty registration made in init.
        GlobalDataHelper.getInstance().removeAty(this);
    }
}
