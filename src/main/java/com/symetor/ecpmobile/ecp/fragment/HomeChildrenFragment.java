/*
 * Builds a pull-to-refresh home page from several remote calls: a banner slideshow, a four-column
 * service grid, a two-column fixed grid, a short activity-news list, a suggested-institutions list
 * and a paged carousel of organizations for the saved city. init attaches every RecyclerView to an
 * adapter holding empty data. The requests are fired by initData, which runs each time the
 * fragment is shown again, or by a pull gesture, which also loads the city carousel. Each response
 * callback shows or hides its section and pushes the parsed data into that section's adapter or
 * view. Fixed entries, banner slides and carousel pages open WebActivity with a page key built by
 * CommUtil.getWebParams. The carousel's layout listener and page listener share mDistance, the
 * measured gap between dots, to slide the highlight dot.
 */
package com.symetor.ecpmobile.ecp.fragment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.adapter.InstitutionsAdapter;
import com.symetor.ecpmobile.ecp.adapter.OtherHomeAdapter;
import com.symetor.ecpmobile.ecp.adapter.PromotionInformationAdapter;
import com.symetor.ecpmobile.ecp.adapter.HomeGridAdapter;
import com.symetor.ecpmobile.ecp.bean.InstitutionsBean;
import com.symetor.ecpmobile.ecp.bean.ServiceBannerBean;
import com.symetor.ecpmobile.ecp.bean.ServiceTypeBean;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.GsonUtils;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.FullyLinearLayoutManager;
import com.symetor.ecpmobile.ecp.view.ImageSlideshow;
import com.symetor.ecpmobile.ecp.view.SubTitleView;
import com.symetor.ecpmobile.ecp.view.refresh.PullToRefreshBase;
import com.symetor.ecpmobile.ecp.view.refresh.RefreshScrollView;
import com.symetor.ecpmobile.ecp.viewpager.GudieViewPagerAdatper;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseFragment;
import com.symetor.ecpmobilecore.annotation.HFFindView;
import com.symetor.ecpmobilecore.annotation.HFLayout;
import com.symetor.ecpmobilecore.annotation.HFSetListener;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.json.JSONArray;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * @describe : 首页儿子
 */
@HFLayout(layout = R.layout.fragment_home_children)
public class HomeChildrenFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "HomeChildrenFragment";
    /**
     * Every id bound in this group has a case in onClick, which opens the matching web page.
     */
    @HFSetListener(Id = R.id.community_activities)
    View mTxtMoreActivities;
    @HFSetListener(Id = R.id.detail_community_activities)
    View mViewDetailActivities;

    /**
     * Unlike the other recommended entries, this one branches on login state and on a stored plan
     * value in onClick.
     */
    @HFSetListener(Id = R.id.recommend_child_4)
    TextView mTxtYlgh;
    @HFSetListener(Id = R.id.recommend_child_1)
    TextView mTxtJrlc;
    @HFSetListener(Id = R.id.recommend_child_2)
    TextView mTxtCfyl;
    @HFSetListener(Id = R.id.recommend_child_3)
    TextView mTxtzfyl;

    @HFSetListener(Id = R.id.recommend_child_5)
    TextView mTxtNjcx;
    @HFSetListener(Id = R.id.recommend_child_6)
    TextView mTxtJhzc;


    /**
     * Hidden until getBannerView receives a non-empty list, and its resources are released in
     * onDestroyView.
     */
    @HFFindView(Id = R.id.is_gallery)
    ImageSlideshow mImgBanner;//动图
    @HFFindView(Id = R.id.service_page_gridview)
    RecyclerView mServiceGridRecycler;//网格view
    private HomeGridAdapter serviceGridAdapter;
    /**
     * Starts empty for the adapter, then getServiceGridData replaces it with the parsed response
     * list.
     */
    private List<ServiceTypeBean> serviceBeans = new ArrayList<>();
    @HFFindView(Id = R.id.recycler_other_service)
    RecyclerView mOtherServiceRecycler;
    @HFFindView(Id = R.id.promotion_information_recycler)
    RecyclerView mPromotionInformationRecycler;
    @HFFindView(Id = R.id.recycler_institutions)
    RecyclerView mInstitutionsRecycler;
    private InstitutionsAdapter institutionsAdapter;
    /**
     * Replaced on every institutions response; the adapter is refreshed only when the new list is
     * non-null and non-empty.
     */
    private List<InstitutionsBean> selectedInstitutionsBeans = new ArrayList<>();

    @HFSetListener(Id = R.id.home_parent_hdzx)
    SubTitleView mPromotionInformationView;//活动资讯

    @HFSetListener(Id = R.id.rel_institutions)
    RelativeLayout mRelInstitutions;//重点上合作机构

    @HFFindView(Id = R.id.child_refresh_view)
    RefreshScrollView refreshView;

    @HFFindView(Id = R.id.in_viewpager)
    ViewPager mGuideViewPager;


    @HFFindView(Id = R.id.iv_light_dots)
    ImageView mImgLight;

    @HFFindView(Id = R.id.in_ll)
    LinearLayout mLinDots;

    @HFFindView(Id = R.id.lin_viewpager_view)
    LinearLayout mLinViewPager;

    @HFFindView(Id = R.id.rl_dots)
    RelativeLayout mRelDots;

    /**
     * Pixel gap between the left edges of the first two carousel dots. It stays 0 until the layout
     * listener has measured two dots, and until then the highlight dot keeps a left margin of 0.
     */
    private int mDistance;
    /**
     * Held so a later carousel rebuild can remove the previous listener before adding a new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mDotsLayoutListener;


    /**
     * Runs initRefresh first, then gives each list its layout manager and an adapter that holds
     * empty data. Nested scrolling is turned off on every list so the lists move with the
     * enclosing refresh scroll view.
     */
    @Override
    public void init() {
        super.init();
        initRefresh();
        //服务网格recyclerView
        mServiceGridRecycler.setLayoutManager(new GridLayoutManager(mActivity, 4));
        mServiceGridRecycler.setItemAnimator(new DefaultItemAnimator());
        serviceGridAdapter = new HomeGridAdapter(mActivity, serviceBeans);
        mServiceGridRecycler.setAdapter(serviceGridAdapter);
        mServiceGridRecycler.setHasFixedSize(true);
        mServiceGridRecycler.setNestedScrollingEnabled(false);
        // other_service
        mOtherServiceRecycler.setLayoutManager(new GridLayoutManager(mActivity, 2));
        mOtherServiceRecycler.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.HORIZONTAL));
        mOtherServiceRecycler.setItemAnimator(new DefaultItemAnimator());
        mOtherServiceRecycler.setAdapter(new OtherHomeAdapter(mActivity));
        mOtherServiceRecycler.setHasFixedSize(true);
        mOtherServiceRecycler.setNestedScrollingEnabled(false);

        // promotionInformation
        mPromotionInformationRecycler.setLayoutManager(new FullyLinearLayoutManager(mActivity));
        mPromotionInformationRecycler.setItemAnimator(new DefaultItemAnimator());
        mPromotionInformationRecycler.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
        // Built with an empty array and only reachable through getAdapter(). queryKnwldgInfList
        // casts that adapter back to PromotionInformationAdapter, so this list must keep an
        // adapter of this type.
        PromotionInformationAdapter adapter = new PromotionInformationAdapter(mActivity,
                new JSONArray());
        mPromotionInformationRecycler.setAdapter(adapter);
        mPromotionInformationRecycler.setHasFixedSize(true);
        mPromotionInformationRecycler.setNestedScrollingEnabled(false);
        // Stays hidden until an activity-news response carries a data array.
        mPromotionInformationRecycler.setVisibility(View.GONE);

        // institutions
        mInstitutionsRecycler.setLayoutManager(new FullyLinearLayoutManager(mActivity));
        mInstitutionsRecycler.setItemAnimator(new DefaultItemAnimator());
        mInstitutionsRecycler.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
        // Kept in a field so getOrgsuggestData can push new rows into it.
        institutionsAdapter = new InstitutionsAdapter(mActivity, selectedInstitutionsBeans);
        mInstitutionsRecycler.setAdapter(institutionsAdapter);
        mInstitutionsRecycler.setHasFixedSize(true);
        mInstitutionsRecycler.setNestedScrollingEnabled(false);


    }

    /**
     * Enables the pull gesture and keeps the content scrollable while the refresh spinner is
     * showing.
     */
    private void initRefresh() {
        refreshView.setEnabled(true);
        refreshView.setScrollingWhileRefreshingEnabled(true);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // onRefreshComplete is called from the success paths of the banner,
                // knowledge-list and org-suggest responses and from the org-suggest error, so the
                // spinner ends when one of those responses arrives or the org suggest fails.
                getBannerView();
                getServiceGridData();
                queryKnwldgInfList();
                getOrgsuggestData();
                // Reads the saved city and falls back to a fixed default string. The carousel is
                // loaded only here, because initData does not call getOrgByCity.
                getOrgByCity(SharedPreferencesHelper.getInstance().getString("current_city", "\u5168\u56fd"));

            }
        });
    }

    /**
     * The fragment framework calls this only when the hidden state changes, so every return to
     * this page reloads the four sections in initData.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the slideshow release what it holds once the fragment's views are gone.
        mImgBanner.releaseResource();
    }

    /**
     * Fires four independent requests. Each callback updates only its own section, so the order of
     * the calls does not matter.
     */
    public void initData() {
        queryKnwldgInfList();//活动资讯
        getOrgsuggestData();//重点合作机构
        getBannerView();
        getServiceGridData();//服务网格

    }

    /**
     * Maps each clickable view id to a page key for WebActivity. Ids with no case fall through to
     * default and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_parent_hdzx:
                //---活动资讯
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("knwldgList", ""));
                break;
            case R.id.rel_institutions:
                //---重点合作机构
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("orgList", ""));
                break;
            case R.id.community_activities:
                //社区养老活动更多内容
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("activityInformation", ""));
                break;

            case R.id.detail_community_activities:
                //社区养老活动内容
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("activityInformation", ""));
                break;
            case R.id.recommend_child_1:
                //金融理财
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("fundMain", ""));
                break;
            case R.id.recommend_child_2:
                //存房养老
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("saveHouse", ""));
                break;
            case R.id.recommend_child_3:
                //租房养老
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("rentHouse", ""));
                break;
            case R.id.recommend_child_4:
                //养老规划
                if (CommUtil.getStatus("loginStatus")) {
                    if (TextUtils.isEmpty(CommUtil.getString("crm-planInfo"))) {
                        IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("pensionEmptyList", ""));

                    } else {
                        IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("pensionList",
                                "{" + "\"idType\":\"" + CommUtil.getString("idType") + "\",\"" + "idNum\":\"" + CommUtil.getString("idNum") + "\"" + "," + "\"customerName\":\"" + CommUtil.getString("customerName") + "\"}"));
                    }
                } else {
                    // Uses the longer getWebParams overload, with the extra arguments false and 1
                    // and a firstLoginFlag of "1" in the parameter string.
                    IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("transfer", false, "login", "{\"firstLoginFlag\":" + "\"1\"}", 1));
                }
                break;
            case R.id.recommend_child_5:
                //年金查询
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("corpPensionList", ""));
                break;
            case R.id.recommend_child_6:
                //健康资产
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("customerWorth", ""));
                break;
            default:
                break;
        }
    }


    /**
     * get organization info for suggest
     */
    private void getOrgsuggestData() {
        // A GET request with an empty nameOrstreet filter. The response is expected to be a JSON
        // array of institutions.
        String urlStr = "https://health-portal.example/home/api/appOrganization/queryAll";
        Map<String, String> map = new HashMap<>();
        map.put("nameOrstreet", "");
        OkHttpHelper.getHelper().get(mActivity, urlStr, map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                refreshView.onRefreshComplete();
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG,"Orgsuggest:"+response);
                selectedInstitutionsBeans = GsonUtils.genObj(
                        response, new TypeToken<List<InstitutionsBean>>() {
                        }
                );
                // An empty or unparsable answer leaves the rows from an earlier load on screen.
                if (selectedInstitutionsBeans != null && selectedInstitutionsBeans.size() > 0) {
                    institutionsAdapter.refresh(selectedInstitutionsBeans);
                }
                refreshView.onRefreshComplete();
            }
        });
    }

    /**
     * Hides the carousel at once. An empty city sends no request, so the carousel stays hidden,
     * and a failed request also leaves it hidden.
     */
    public void getOrgByCity(String city) {
        mLinViewPager.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(city)) {
            Map<String, String> map = new HashMap<>();
            JSONObject serviceParamJson = new JSONObject();
            // Wraps the call in the remote envelope: serviceParam names the backend path, and
            // jsonData carries msgHead, an empty msgCommon and msgEntity.
            serviceParamJson.put("serviceName", "/occ-acss-plat/api/organization/queryOrgByCity");
            JSONObject urlJsonData = new JSONObject();
            JSONObject urlMsgHead = new JSONObject();
            urlMsgHead.put("serviceName", "queryOrgByCity");
            urlJsonData.put("msgHead", urlMsgHead);
            urlJsonData.put("msgCommon", new JSONObject());
            JSONObject msgEntity = new JSONObject();
            // The city name is sent with a fixed suffix character appended to it.
            msgEntity.put("cityNm", city + "市");
            urlJsonData.put("msgEntity", msgEntity);
            map.put("serviceId", "eurekaService");
            map.put("serviceParam", serviceParamJson.toString());
            map.put("jsonData", urlJsonData.toString());
            OkHttpHelper.getHelper().post(mActivity, "https://health-portal.example/home/remote", map, new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {

                }

                @Override
                public void onResponse(String response, int id) {
                    try {
                        Log.e(TAG, "getOrgByCity:" + response);
                        // A missing or empty msgEntity array, or any exception thrown while
                        // parsing or while initOrgData builds pages, falls back to the single
                        // default page. In every case that reaches this callback's success path,
                        // the carousel ends up visible.
                        JSONArray orgData = new JSONObject(response).optJSONArray("msgEntity");
                        if (orgData != null && orgData.length()>0) {
                            initOrgData(orgData);
                            mLinViewPager.setVisibility(View.VISIBLE);
                        } else {
                            initDefaultOrgData();
                            mLinViewPager.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        initDefaultOrgData();
                        mLinViewPager.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Builds one carousel page and one dot for each organization. The caller only passes a
     * non-empty array, and the dots row is hidden when there is exactly one page.
     */
    private void initOrgData(JSONArray jsondata) {
        List<View> mViewList = new ArrayList<>();
        if (jsondata.length() == 1) {
            mRelDots.setVisibility(View.GONE);
        } else {
            mRelDots.setVisibility(View.VISIBLE);
        }
        // Clears the dots from an earlier rebuild so each rebuild has exactly one dot per page.
        mLinDots.removeAllViews();
        for (int i = 0; i < jsondata.length(); i++) {
            String entplogoStr = jsondata.getJSONObject(i).optString("entplogo");
            // Each entry's entplogo field is itself a JSON array encoded as a string. Only its
            // first element's appUrl is used, appended to the image base path.
            JSONArray orgDatas = new JSONArray(entplogoStr);
            View view = mActivity.getLayoutInflater().inflate(R.layout.view_home_org, null, false);
            ImageView mImgOrgView = (ImageView) view.findViewById(R.id.img_org_view);
            String orgLogoUrl = orgDatas.getJSONObject(0).optString("appUrl");
            // Captured as final so the page's click handler opens the operator page with this
            // organization's insid.
            final String pkOrganization = jsondata.getJSONObject(i).optString("insid");
            Log.i(TAG, "orgLogoUrl:pkOrganization==>" + orgLogoUrl + ":" + pkOrganization);
            // Both disk and memory caching are off, so the logo is fetched again on every rebuild.
            // The loading picture is shown while loading and on failure.
            Glide.with(mActivity).load("https://health-portal.example/home/" + orgLogoUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.org_loading_pic)
                    .error(R.drawable.org_loading_pic).into(mImgOrgView);
            mImgOrgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("operator", "{\"pkOrganization\":\"" + pkOrganization + "\"}"));
                }
            });
            mViewList.add(view);
            //根据需要的数目创建ImageView
            ImageView mDot = new ImageView(mActivity);
            mDot.setImageResource(R.drawable.gray_dot);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            //第一个参数是左边距，第二个是上边距，第三个是右边距，第四个是下边距
            layoutParams.setMargins(0, 0, 40, 0);
            mLinDots.addView(mDot, layoutParams);
            // Copies the loop index into a final variable so each dot's click jumps to its own
            // page.
            final int finalI = i;
            mDot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mGuideViewPager.setCurrentItem(finalI);//跳转到指定的页面
                }
            });
        }
        // A new adapter replaces any earlier page set, including the default page.
        mGuideViewPager.setAdapter(new GudieViewPagerAdatper(mViewList));
        // This runs on every layout pass, so mDistance is measured again once the dots rebuilt
        // above have been laid out. The listener of an earlier rebuild is removed first.
        mImgLight.getViewTreeObserver().removeOnGlobalLayoutListener(mDotsLayoutListener);
        mDotsLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // With fewer than two dots there is no gap to measure, so mDistance keeps its
                // previous value.
                if (mLinDots.getChildCount() < 2) {
                    return;
                }
                // For example, dots whose left edges are at 0 and 60 px give a distance of 60.
                mDistance = mLinDots.getChildAt(1).getLeft() - mLinDots.getChildAt(0).getLeft();
            }
        };
        mImgLight.getViewTreeObserver().addOnGlobalLayoutListener(mDotsLayoutListener);
        // Dropping the old listeners stops rebuilds from stacking several handlers that move the
        // same highlight dot.
        mGuideViewPager.clearOnPageChangeListeners();
        mGuideViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //positionOffset:当前位置的View偏移量的百分比，范围0~1
                //positionOffsetPixels:当前View的偏移量，即在屏幕上划过的像素数
                float leftMargin = mDistance * (position + positionOffset);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImgLight.getLayoutParams();
                params.leftMargin = (int) leftMargin;
                mImgLight.setLayoutParams(params);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Snaps the highlight to a whole step: page 2 with mDistance 60 gives 120 px.
                float leftMargin = mDistance * position;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImgLight.getLayoutParams();
                params.leftMargin = (int) leftMargin;
                mImgLight.setLayoutParams(params);
            }
        });
    }

    /**
     * Fallback carousel: a single page showing a local drawable with no dots, and a click on it
     * opens the policyAd page.
     */
    private void initDefaultOrgData() {
        List<View> mViewList = new ArrayList<>();
        mRelDots.setVisibility(View.GONE);
        mLinDots.removeAllViews();
        View view = mActivity.getLayoutInflater().inflate(R.layout.view_home_org, null, false);
        ImageView mImgOrgView = (ImageView) view.findViewById(R.id.img_org_view);
        mImgOrgView.setBackground(mActivity.getResources().getDrawable(R.drawable.flzc));
        mImgOrgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("policyAd", ""));
            }
        });
        mViewList.add(view);
        mGuideViewPager.setAdapter(new GudieViewPagerAdatper(mViewList));
    }


    /**
     * 活动资讯
     */
    private void queryKnwldgInfList() {
        // Sends fixed query values, including a pageJump of 1 and a recInPage of 3. The
        // serviceParam object is used both as jsonData's msgHead and as the top-level serviceParam
        // field.
        JSONObject msgEntity = new JSONObject();
        msgEntity.put("queryType", "20");
        msgEntity.put("knwldgLglpsnId", "YLY99");
        msgEntity.put("pageJump", 1);
        msgEntity.put("recInPage", 3);
        msgEntity.put("dmsnYdeId", "2");

        JSONObject serviceParam = new JSONObject();
        serviceParam.put("serviceName", "/occ-klm-service/knwldgSrv/queryKnwldgInfList");

        JSONObject jsonData = new JSONObject();
        jsonData.put("msgHead", serviceParam);
        jsonData.put("msgEntity", msgEntity);
        jsonData.put("msgCommon", new JSONObject());

        final Map<String, String> sendData = new HashMap<>();
        sendData.put("serviceId", "eurekaService");
        sendData.put("serviceParam", serviceParam.toString());
        sendData.put("jsonData", jsonData.toString());

        OkHttpHelper.getHelper().post(mActivity, "https://health-portal.example/home/remote", sendData, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "remote:success" + response);
                try {
                    JSONObject jsonData = new JSONObject(response);
                    JSONObject msgEntity = jsonData.optJSONObject("msgEntity");
                    // Returns without changing the section's visibility, but the finally block
                    // still ends the refresh spinner.
                    if (msgEntity == null) {
                        return;
                    }
                    JSONArray data = msgEntity.optJSONArray("data");

                    // Any data array, even an empty one, shows the section and hands the array to
                    // the adapter.
                    if (data != null) { // respond success
                        mPromotionInformationView.setVisibility(View.VISIBLE);
                        mPromotionInformationRecycler.setVisibility(View.VISIBLE);
                        ((PromotionInformationAdapter) mPromotionInformationRecycler.getAdapter()).updateData(data);
                    } else {
                        mPromotionInformationView.setVisibility(View.GONE);
                        mPromotionInformationRecycler.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // A parse failure hides both the title view and the list.
                    e.printStackTrace();
                    mPromotionInformationView.setVisibility(View.GONE);
                    mPromotionInformationRecycler.setVisibility(View.GONE);
                } finally {
                    refreshView.onRefreshComplete();
                }
            }
        });


    }

    /**
     * 广告banner
     */
    private void getBannerView() {
        // A GET request for main-page banners. fetchProperties lists the fields wanted for each
        // banner.
        String urlStr = "https://health-portal.example/home/api/banner/queryall";
        Map<String, String> map = new HashMap<>();
        map.put("organization", "1");
        map.put("pageType", "MainPage");
        map.put("fetchProperties", "url,tabPage,detail,title,type,contextURL");
        OkHttpHelper.getHelper().get(mActivity, urlStr, map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "Banner" + response);
                List<ServiceBannerBean> beans = GsonUtils.genObj(response, new TypeToken<List<ServiceBannerBean>>() {
                });

                // Banners are shown only when the parsed list is non-null and non-empty. Otherwise
                // the slideshow is hidden.
                boolean result = beans == null || beans.size() == 0;
                if (!result) {
                    mImgBanner.setVisibility(View.VISIBLE);
                    // Clearing first keeps repeated loads from adding duplicate slides.
                    mImgBanner.imageTitleBeanList.clear();

                    for (int bannerIndex = 0; bannerIndex < beans.size(); bannerIndex++) {
                        ServiceBannerBean bannerBean = beans.get(bannerIndex);
                        // Each slide carries its own parameter JSON with pageType ServicePage and
                        // the banner's tabPage. A click sends that JSON to the bannerContent page
                        // for the clicked position.
                        JSONObject object = new JSONObject();
                        object.put("pageType", "ServicePage");
                        object.put("tabPage", bannerBean.getTabPage());
                        String jsonParam = object.toString();
                        // A slide is marked rich text only when the banner has a type whose key
                        // equals RichText, so a null type counts as not rich text.
                        boolean isRichText = bannerBean.getType() != null && "RichText".equals(bannerBean.getType().getKey());
                        mImgBanner.addImageTitle("https://health-portal.example/home/app/" + bannerBean.getUrl(), bannerBean.getTitle(), bannerBean.getDetail(), jsonParam, isRichText);
                    }
                    mImgBanner.setOnItemClickListener(new ImageSlideshow.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("bannerContent", mImgBanner.getJsonParam(position)));
                        }
                    });
                    // Called after every slide has been added.
                    mImgBanner.commit();
                } else {
                    mImgBanner.setVisibility(View.GONE);
                }
                refreshView.onRefreshComplete();
            }
        });
    }


    /**
     * 服务网格
     */
    private void getServiceGridData() {
        // A GET request with no parameters. This callback never ends the refresh spinner.
        String urlStr = "https://health-portal.example/home/api/serviceclass/queryServicePrimaryClass";
        OkHttpHelper.getHelper().get(mActivity, urlStr, null, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "ServiceGrid" + response);
                // Replaces the field list with the parsed response. Only a non-empty result is
                // pushed to the adapter; otherwise the grid is hidden.
                serviceBeans = GsonUtils.genObj(response, new TypeToken<List<ServiceTypeBean>>() {
                });
                if (serviceBeans != null && serviceBeans.size() > 0) {
                    mServiceGridRecycler.setVisibility(View.VISIBLE);
                    serviceGridAdapter.refresh(serviceBeans);
                } else {
                    mServiceGridRecycler.setVisibility(View.GONE);
                }
            }
        });
    }

}
