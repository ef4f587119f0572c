/*
 * Builds the parent home screen: a two-page pager of service shortcut grids with a sliding dot
 * indicator, a set of recommendation links, and a pull-to-refresh list of care information loaded
 * from a remote service. init wires the refresh view first, then the pager grids and dots, then
 * sets an empty list adapter and starts the first query. The same query runs again on each pull.
 * Taps on grid cells and recommendation views open WebActivity or HealthActivity through
 * IntentHelper, several of them first checking the stored login status. The checkIn flag, set from
 * outside, decides whether the apartment shortcut opens or only shows a toast.
 */
package com.symetor.ecpmobile.ecp.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.activity.home.health.HealthActivity;
import com.symetor.ecpmobile.ecp.adapter.HomeParentGridAdapter;
import com.symetor.ecpmobile.ecp.adapter.PromotionInformationAdapter;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ecp.view.FullyLinearLayoutManager;
import com.symetor.ecpmobile.ecp.view.HomeTitleBar;
import com.symetor.ecpmobile.ecp.view.refresh.PullToRefreshBase;
import com.symetor.ecpmobile.ecp.view.refresh.RefreshScrollView;
import com.symetor.ecpmobile.ecp.viewpager.GudieViewPagerAdatper;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseFragment;
import com.symetor.ecpmobilecore.annotation.HFFindView;
import com.symetor.ecpmobilecore.annotation.HFLayout;
import com.symetor.ecpmobilecore.annotation.HFSetListener;
import com.symetor.ecpmobilecore.json.JSONArray;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * init and the callbacks use the view fields below without null checks, so they must be bound
 * before init runs; only setCurrentCity guards against a missing view.
 */
@HFLayout(layout = R.layout.fragment_home_parent)
public class HomeParentFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag for the remote query's success and error messages.
     */
    private static final String TAG = "HomeParentFragment";

    @HFFindView(Id = R.id.basic_situation_recycler)
    RecyclerView mBasicSituationRecycler;

    @HFFindView(Id = R.id.in_viewpager)
    ViewPager mGuideViewPager;

    @HFFindView(Id = R.id.iv_light_dots)
    ImageView mImgLight;

    @HFFindView(Id = R.id.promotion_information_recycler)
    RecyclerView mPromotionInformationRecycler;

    @HFFindView(Id = R.id.in_ll)
    LinearLayout mLinDots;

    /**
     * These six recommendation views and the four home_parent views below are dispatched by id in
     * onClick.
     */
    @HFSetListener(Id = R.id.recommend_child_1)
    TextView mTxtJrlc;

    @HFSetListener(Id = R.id.recommend_child_2)
    TextView mTxtCfyl;

    @HFSetListener(Id = R.id.recommend_child_3)
    TextView mTxtzfyl;

    @HFSetListener(Id = R.id.recommend_child_4)
    TextView mTxtYlgh;

    @HFSetListener(Id = R.id.recommend_child_5)
    TextView mTxtNjcx;

    @HFSetListener(Id = R.id.recommend_child_6)
    TextView mTxtJhzc;

    @HFSetListener(Id = R.id.home_parent_hdzx)
    View mTxtHdzx;

    @HFSetListener(Id = R.id.home_parent_smfw)
    TextView mTxtSmfw;

    @HFSetListener(Id = R.id.home_parent_jtbj)
    TextView mTxtJtbj;

    @HFSetListener(Id = R.id.home_parent_xyjk)
    TextView mTxtXyjk;

    /**
     * Pull-to-refresh wrapper around the page; every finished query, success or failure, calls
     * onRefreshComplete on it.
     */
    @HFFindView(Id = R.id.parent_refresh_view)
    RefreshScrollView refreshView;

    /**
     * Shown when the query fails, throws while parsing, or returns no data array; hidden only when
     * a data array arrives.
     */
    @HFFindView(Id = R.id.no_infomation_data)
    TextView mTxtNoData;

    @HFFindView(Id = R.id.home_title_bar)
    HomeTitleBar mTitleBar;

    // 记录小圆点的距离
    private int mDistance;


    /**
     * Stays false until checkIn(boolean) is called; while false, the org cell on the first grid
     * page shows a toast instead of opening myOrg.
     */
    private boolean checkIn = false;

    @Override
    public void init() {

        initRefresh();

        initGridData();

        mPromotionInformationRecycler.setLayoutManager(new FullyLinearLayoutManager(mActivity));
        mPromotionInformationRecycler.setItemAnimator(new DefaultItemAnimator());
        mPromotionInformationRecycler.addItemDecoration(
                new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
        // The adapter must be a PromotionInformationAdapter set before queryKnwldgInfList, because
        // onResponse casts getAdapter() to that type and calls updateData on it; the empty array
        // keeps the list blank until then.
        mPromotionInformationRecycler.setAdapter(
                new PromotionInformationAdapter(mActivity, new JSONArray()));

        mPromotionInformationRecycler.setHasFixedSize(true);
        // Nested scrolling is off so the list moves with the enclosing RefreshScrollView instead
        // of scrolling on its own.
        mPromotionInformationRecycler.setNestedScrollingEnabled(false);

        // Stays hidden until a response carries a data array; onResponse then makes it visible.
        mPromotionInformationRecycler.setVisibility(View.GONE);

        // Initial load; later loads come only from the pull-to-refresh listener.
        queryKnwldgInfList();
    }

    /**
     * 初始化RefreshView
     */
    private void initRefresh() {
        refreshView.setEnabled(true);
        // Lets the user keep scrolling the content while a query is still in flight.
        refreshView.setScrollingWhileRefreshingEnabled(true);
        refreshView.setOnRefreshListener(
                new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                        // Each pull repeats the same fixed request; the callback ends the refresh
                        // state on both the success and error paths.
                        queryKnwldgInfList();
                    }
                });
    }

    /**
     * 初始化基本服务网格
     */
    private void initGridData() {
        // Each entry becomes one pager page; the dot indicator below is built for exactly two.
        List<View> mViewList = new ArrayList<View>();

        View view1 = this.mActivity.getLayoutInflater().inflate(R.layout.view_home_parent_recycler,
                null, false);
        RecyclerView mRecycler1 = (RecyclerView) view1.findViewById(R.id.home_parent_gridview);
        // Two columns, so the four shortcuts on this page form a 2x2 grid.
        mRecycler1.setLayoutManager(new GridLayoutManager(this.mActivity,
                2));
        mRecycler1.setItemAnimator(new DefaultItemAnimator());
        // icon and name must keep the same length and order, since the callback's branches treat
        // position 0 as health, 1 as order, 2 as org and 3 as service.
        int[] icon = new int[]{R.drawable.mine_heath_bg,
                R.drawable.mine_order_bg,
                R.drawable.mine_beadhouse_bg,
                R.drawable.mine_service_bg};
        String[] name = new String[]{this.mActivity.getResources()
                .getString(R.string.mine_health),
                this.mActivity.getResources().getString(R.string.mine_order),
                this.mActivity.getResources().getString(R.string.mine_org),
                this.mActivity.getResources().getString(R.string.mine_service)};
        mRecycler1.setAdapter(new HomeParentGridAdapter(this.mActivity, name, icon, new CCBCallBack() {
            @Override
            public void callback(Object object) {
                // The adapter hands over the tapped position as a boxed Integer; any other object
                // type would throw ClassCastException here.
                int position = (Integer) object;
                if (position == 0) {
                    // Health assessment needs a login: without one, the login flow opens in
                    // WebActivity with firstLoginFlag set; with one, HealthActivity receives the
                    // stored pkMember and pkUser as a JSON string under the data key.
                    if (!CommUtil.getStatus("loginStatus")) {
                        IntentHelper.startIntent2Activity(HomeParentFragment.this.mActivity,
                                WebActivity.class, CommUtil.getWebParams(
                                        "transfer", false, "login",
                                        "{\"firstLoginFlag\":\"1\"}", 1));
                    } else {
                        //健康测评
                        Bundle bundle = new Bundle();
                        JSONObject obj = new JSONObject();
                        obj.put("pkMember", CommUtil.getString("pkMember"));
                        obj.put("pkUser", CommUtil.getString("pkUser"));
                        bundle.putString("data", obj.toString());
                        IntentHelper.startIntent2Activity(HomeParentFragment.this.mActivity,
                                HealthActivity.class, bundle);
                    }
                } else if (position == 1) {
                    //我的预订
                    IntentHelper.startIntent2Activity(HomeParentFragment.this.mActivity,
                            WebActivity.class,
                            CommUtil.getWebParams("preRoomOrderList", ""));
                } else if (position == 2) {
                    //我的公寓
                    if (checkIn) {
                        // Opens myOrg only when checkIn is true; otherwise the no_in_org string is
                        // shown as a short toast.
                        IntentHelper.startIntent2Activity(HomeParentFragment.this.mActivity,
                                WebActivity.class,
                                CommUtil.getWebParams("myOrg", ""));
                    } else {
                        Toast.makeText(HomeParentFragment.this.mActivity, HomeParentFragment.this.mActivity.getResources().getString(R.string.no_in_org), Toast.LENGTH_SHORT).show();
                    }

                } else if (position == 3) {
                    //我的服务
                    IntentHelper.startIntent2Activity(HomeParentFragment.this.mActivity,
                            WebActivity.class,
                            CommUtil.getWebParams("myServiceList", ""));
                }

            }
        }));
        mRecycler1.setHasFixedSize(true);
        mRecycler1.setNestedScrollingEnabled(false);

        View view2 = this.mActivity.getLayoutInflater().inflate(R.layout.view_home_parent_recycler,
                null, false);
        RecyclerView mRecycler2 = (RecyclerView) view2.findViewById(R.id.home_parent_gridview);
        mRecycler2.setLayoutManager(new GridLayoutManager(this.mActivity,
                2));
        mRecycler2.setItemAnimator(new DefaultItemAnimator());
        // The second page holds a single equipment cell, so only position 0 is handled in its
        // callback.
        int[] icon1 = new int[]{R.drawable.mine_equipment_bg};
        String[] name1 = new String[]{this.mActivity.getResources()
                .getString(R.string.mine_equipment)};
        mRecycler2.setAdapter(new HomeParentGridAdapter(this.mActivity, name1, icon1, new CCBCallBack() {
            @Override
            public void callback(Object object) {
                int position = (Integer) object;
                if (position == 0) {
                    IntentHelper.startIntent2Activity(HomeParentFragment.this.mActivity,
                            WebActivity.class,
                            CommUtil.getWebParams("equipment", ""));
                }
            }
        }));
        mRecycler2.setHasFixedSize(true);
        mRecycler2.setNestedScrollingEnabled(false);

        mViewList.add(view1);
        mViewList.add(view2);

        // view1 becomes page 0 and view2 page 1; the dot click listeners and the indicator math
        // use the same page indexes.
        mGuideViewPager.setAdapter(new GudieViewPagerAdatper(mViewList));

        //小圆点和小黑点
        mLinDots.removeAllViews();
        final ImageView mOneDot = new ImageView(mActivity);
        mOneDot.setImageResource(R.drawable.gray_dot);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The same params object is reused for both dots, so each gets a 40-pixel right margin,
        // and that margin is part of the spacing later measured into mDistance.
        layoutParams.setMargins(0, 0, 40, 0);
        mLinDots.addView(mOneDot, layoutParams);

        final ImageView mTwoDot = new ImageView(mActivity);
        mTwoDot.setImageResource(R.drawable.gray_dot);
        mLinDots.addView(mTwoDot, layoutParams);

        // Tapping a dot jumps the pager straight to its page.
        mOneDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGuideViewPager.setCurrentItem(0);
            }
        });
        mTwoDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGuideViewPager.setCurrentItem(1);
            }
        });

        // The dots only have positions after layout, so their spacing is read in a global-layout
        // callback that stays registered and recomputes on every layout pass. Example: first dot
        // at left 0 and second at left 60 give mDistance 60; before the first pass it is 0 and the
        // light dot stays put.
        mImgLight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 得到两个圆点距离
                mDistance = mLinDots.getChildAt(1).getLeft()
                        - mLinDots.getChildAt(0).getLeft();//最后的位置-左边的位置
            }
        });

        mGuideViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the light dot in step with the swipe: with mDistance 60, position 0 and
                // offset 0.5 give leftMargin 30, and resting on page 1 gives 60.
                float mLeft = mDistance * (position + positionOffset);
                // The cast requires mImgLight's parent in the layout to be a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImgLight
                        .getLayoutParams();
                params.leftMargin = (int) mLeft;
                mImgLight.setLayoutParams(params);
            }

            @Override
            public void onPageSelected(int position) {
                // Snaps the light dot onto the selected page's dot; page 1 with mDistance 60 gives
                // leftMargin 60.
                float mLeft = mDistance * position;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImgLight
                        .getLayoutParams();
                params.leftMargin = (int) mLeft;
                mImgLight.setLayoutParams(params);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 医养服务信息查询
     * /occ-klm-service/knwldgSrv/queryKnwldgInfList
     */
    private void queryKnwldgInfList() {
        /**** msgEntity ****/
        JSONObject msgEntity = new JSONObject();
        // All request fields are fixed values, so the initial load and every refresh send exactly
        // the same query and paging values.
        msgEntity.put("queryType", "20");//查询方式
        msgEntity.put("knwldgLglpsnId", "YLY99");//医养服务法人ID
        msgEntity.put("pageJump", 1);
        msgEntity.put("recInPage", 3);
        msgEntity.put("dmsnYdeId", "2");



        /**** 服务参数 ****/
        JSONObject serviceParam = new JSONObject();
        // serviceParam is sent twice: nested as msgHead inside jsonData and again as its own form
        // field.
        serviceParam.put("serviceName", "/occ-klm-service/knwldgSrv/queryKnwldgInfList");


        /**** 请求体 ****/
        JSONObject jsonData = new JSONObject();
        jsonData.put("msgHead", serviceParam);
        jsonData.put("msgEntity", msgEntity);
        // msgCommon is always sent as an empty object.
        jsonData.put("msgCommon", new JSONObject());

        // The three entries are posted as string form values; both JSON objects are serialized
        // with toString first.
        Map<String, String> sendData = new HashMap<String, String>();
        sendData.put("serviceId", "eurekaService");
        sendData.put("serviceParam", serviceParam.toString());
        sendData.put("jsonData", jsonData.toString());

        // The callbacks update views directly, and both of them end the refresh state so the pull
        // indicator is released after each request.
        OkHttpHelper.getHelper().post(mActivity, "https://mhealth.service.example/home/remote", sendData, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e(TAG, "remote:" + e.toString());
                // On failure the no-data text appears, but the list keeps whatever visibility and
                // contents it had from an earlier load.
                mTxtNoData.setVisibility(View.VISIBLE);
                refreshView.onRefreshComplete();
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "remote:success" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject msgObject = jsonObject.optJSONObject("msgEntity");
                    // A response without msgEntity returns early; the finally block still ends the
                    // refresh, while the no-data text and list stay as they were.
                    if (msgObject == null) {
                        return;
                    }

                    // Any data array, even an empty one, shows the list and hides the no-data
                    // text; only a missing array shows the text.
                    JSONArray jsonArray = msgObject.optJSONArray("data");
                    if (jsonArray != null) {
                        mTxtNoData.setVisibility(View.GONE);
                        mPromotionInformationRecycler.setVisibility(View.VISIBLE);
                        ((PromotionInformationAdapter) mPromotionInformationRecycler
                                .getAdapter()).updateData(jsonArray);
                    } else {
                        mTxtNoData.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mTxtNoData.setVisibility(View.VISIBLE);
                } finally {
                    refreshView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids without a case, such as the smfw, jtbj and xyjk views, fall
        // to default and do nothing.
        switch (v.getId()) {
            //金融理财
            case R.id.recommend_child_1:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class,
                        CommUtil.getWebParams("fundMain", ""));
                break;
            case R.id.recommend_child_2:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class,
                        CommUtil.getWebParams("saveHouse", ""));
                break;
            case R.id.recommend_child_3:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class,
                        CommUtil.getWebParams("rentHouse", ""));
                break;
            //养老规划
            case R.id.recommend_child_4:
                // Pension planning requires login; logged-in users go to pensionEmptyList when
                // crm-planInfo is null or empty, otherwise to pensionList with idType, idNum and
                // customerName joined into a JSON string by concatenation.
                if (CommUtil.getStatus("loginStatus")) {
                    if (TextUtils.isEmpty(CommUtil.getString("crm-planInfo"))) {
                        IntentHelper.startIntent2Activity(mActivity, WebActivity.class,
                                CommUtil.getWebParams("pensionEmptyList", ""));
                    } else {
                        IntentHelper.startIntent2Activity(mActivity, WebActivity.class,
                                CommUtil.getWebParams("pensionList",
                                        "{\"idType\":\"" + CommUtil.getString("idType") +
                                                "\",\"idNum\":\"" + CommUtil.getString("idNum") +
                                                "\",\"customerName\":\"" + CommUtil.getString("customerName") + "\"}"));
                    }
                } else {
                    // Not logged in: opens the same login transfer, with firstLoginFlag set, as
                    // the health cell does.
                    IntentHelper.startIntent2Activity(mActivity, WebActivity.class,
                            CommUtil.getWebParams(
                                    "transfer", false, "login",
                                    "{\"firstLoginFlag\":\"1\"}", 1));
                }
                break;
            case R.id.recommend_child_5:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class,
                        CommUtil.getWebParams("corpPensionList", ""));
                break;
            case R.id.recommend_child_6:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class,
                        CommUtil.getWebParams("customerWorth", ""));
                break;
            //活动资讯
            case R.id.home_parent_hdzx:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class,
                        CommUtil.getWebParams("knwldgList", ""));
                break;
            default:
                break;
        }
    }

    /**
     * Called from outside the fragment; the flag is read only when the org cell is tapped, so it
     * can change at any time without rebuilding the grid.
     */
    public void checkIn(boolean checkIn) {
        this.checkIn = checkIn;
    }

    /**
     * The Home tab hands the title bar each city it takes; the bar is there once this view is.
     */
    public void setCurrentCity(String city) {
        // Calls made before the view is bound are dropped, not queued, so the city has to be
        // passed again once the view exists.
        if (mTitleBar != null) {
            mTitleBar.setCurrentCity(city);
        }
    }
}
