/*
 * Builds a home screen with three parts: a pager of member cards, reminder and service-order lists
 * for the selected card, and a map centred on the device location that shows nearby institution
 * markers. Loading starts in initData or a pull-to-refresh and runs through getRelativeCards, then
 * initCardView, then getRecordData and getRemindData for the card at cardNum; a separate location
 * lookup feeds initMapLocation and getOrgList. The card list and cardNum are shared by the pager
 * callback, a repeating reminder timer, click handlers and network responses. Three boolean flags
 * decide when the loading dialog closes and when the pull-to-refresh is marked complete. Most
 * clicks open WebActivity with a page key and optional JSON parameters.
 */
package com.symetor.ecpmobile.ecp.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.adapter.MemorandumRemindAdapter;
import com.symetor.ecpmobile.ecp.adapter.NursingRecordAdapter;
import com.symetor.ecpmobile.ecp.adapter.PersionInfoCardAdapter;
import com.symetor.ecpmobile.ecp.bean.PreorderBean;
import com.symetor.ecpmobile.ecp.bean.RelativesMsgBean;
import com.symetor.ecpmobile.ecp.bean.RemindBean;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.GsonUtils;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ecp.view.FullyLinearLayoutManager;
import com.symetor.ecpmobile.ecp.view.LoadingDialog2;
import com.symetor.ecpmobile.ecp.view.refresh.PullToRefreshBase;
import com.symetor.ecpmobile.ecp.view.refresh.RefreshScrollView;
import com.symetor.ecpmobile.ecp.viewpager.ShadowTransformer;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseFragment;
import com.symetor.ecpmobilecore.annotation.HFFindView;
import com.symetor.ecpmobilecore.annotation.HFLayout;
import com.symetor.ecpmobilecore.annotation.HFSetListener;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.json.JSONArray;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.symetor.ecpmobilecore.util.TimeHelper;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

@HFLayout(layout = R.layout.fragment_service)
public class ServiceFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ServiceFragment";
    /**
     * Index of the selected card. The pager callback sets it, and the timer, click handlers and
     * per-card requests read it. It is never reset when a new list arrives, so every reader first
     * checks it against the list size.
     */
    private int cardNum = 0;
    /**
     * Last location applied to the map, kept so initMapLocation can skip re-centring when a new
     * fix has the same coordinates.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;
    @HFFindView(Id = R.id.baidu_map)
    MapView mBaiduMapView;
    @HFFindView(Id = R.id.rel_more_selected_institutions)
    @HFSetListener(Id = R.id.rel_more_selected_institutions)
    RelativeLayout mRelMoreInstitutions;
    @HFSetListener(Id = R.id.remind_more)
    TextView mMoreReminds;
    @HFSetListener(Id = R.id.msg_view_pic)
    ImageView mImgMsg;
    @HFFindView(Id = R.id.rel_remind_view)
    RelativeLayout mRelRemindView;
    @HFFindView(Id = R.id.rel_record_view)
    RelativeLayout mRelRecordView;
    @HFSetListener(Id = R.id.rel_distance_view)
    RelativeLayout mRelDistanceView;
    @HFFindView(Id = R.id.nursing_records_recycler)
    RecyclerView mRecordsRecycler;
    @HFFindView(Id = R.id.memorandum_reminding_recycler)
    RecyclerView mRemindRecycler;
    @HFSetListener(Id = R.id.nursing_record_more)
    TextView mMoreRecords;
    @HFSetListener(Id = R.id.memorandum_view)
    View mEditMemorandum;
    @HFSetListener(Id = R.id.service_search_view)
    TextView mEdtSearch;
    @HFFindView(Id = R.id.msg_view_num)
    TextView mTxtMsgNum;
    @HFFindView(Id = R.id.viewPager_crads)
    ViewPager mViewPager;
    @HFFindView(Id = R.id.service_refresh_view)
    RefreshScrollView refreshView;
    @HFFindView(Id = R.id.service_address)
    TextView mAddress;
    private ShadowTransformer mCardShadowTransformer;
    private PersionInfoCardAdapter mCardAdapter;
    private MemorandumRemindAdapter remindAdapter;
    private NursingRecordAdapter nursingRecordAdapter;
    private List<RemindBean> remindBeans = new ArrayList<>();
    private List<PreorderBean> preorderBeans = new ArrayList<>();
    private List<RelativesMsgBean> relativesMsgBeans = new ArrayList<>();
    /**
     * Millisecond bounds of the current day, computed once in init. Only the end value is sent, by
     * getRecordData.
     */
    private Long startDate;
    private Long startDateEnd;
    /**
     * Completion flags for the order request, the reminder request and the card list. The dialog
     * closes when the first two are true, and the refresh ends when all three are.
     */
    private boolean haveGetPreorderData;
    private boolean haveGetRemindData;
    private boolean haveRelativesData;
    private BaiduMap mBaiduMap;
    /**
     * Created only when a reminder period is stored and the user is logged in; onDestroy cancels
     * it.
     */
    private Timer remindTimer;

    /**
     * Sets up the lists, the card pager callback, the reminder timer and the map. It dereferences
     * the annotated view fields, so they must already be bound when it runs.
     */
    @Override
    public void init() {
        super.init();
        initRefresh();
        // Drawable alpha runs from 0 to 255, so 100 gives the search box background about 39%
        // opacity.
        mEdtSearch.getBackground().setAlpha(100);
        Date date = new Date();
        try {
            // Formats now with TimeHelper pattern 4 and parses the text back. If parsing throws,
            // date keeps the current instant and the day window starts now rather than at
            // midnight.
            date = TimeHelper.m_Date4.parse(TimeHelper.getDate(4, new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        startDate = date.getTime();//开始为当天零点
        // 24 * 60 * 60 * 1000 is 86,400,000 ms. Subtracting 1 gives the last millisecond of the
        // same day; for example, midnight T gives an end of T + 86,399,999.
        startDateEnd = startDate + 24 * 60 * 60 * 1000L - 1;//结束当天的23:59:59
        mRemindRecycler.setLayoutManager(new LinearLayoutManager(mActivity));
        mRemindRecycler.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
        mRemindRecycler.setItemAnimator(new DefaultItemAnimator());
        remindAdapter = new MemorandumRemindAdapter(mActivity, remindBeans, null);
        mRemindRecycler.setAdapter(remindAdapter);
        // Both lists sit inside the pull-to-refresh scroll view, so nested scrolling is turned off
        // and they scroll with the page.
        mRemindRecycler.setNestedScrollingEnabled(false);
        mRecordsRecycler.setLayoutManager(new FullyLinearLayoutManager(mActivity));
        mRecordsRecycler.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
        mRecordsRecycler.setItemAnimator(new DefaultItemAnimator());
        nursingRecordAdapter = new NursingRecordAdapter(mActivity, preorderBeans);
        mRecordsRecycler.setAdapter(nursingRecordAdapter);
        mRecordsRecycler.setHasFixedSize(true);
        mRecordsRecycler.setNestedScrollingEnabled(false);

        mCardAdapter = new PersionInfoCardAdapter(mActivity, relativesMsgBeans);
        // The transformer reports the index of the page the user settles on. That index becomes
        // cardNum and triggers a reload of that member's lists.
        mCardShadowTransformer = new ShadowTransformer(mViewPager, new CCBCallBack() {
            @Override
            public void callback(Object obj) {
                cardNum = (int) obj;
                // The condition holds only when the list exists and the index is at most size - 1;
                // for example, index 2 with 2 cards fails and hides the sections.
                if (relativesMsgBeans != null && (relativesMsgBeans == null || !(cardNum > relativesMsgBeans.size() - 1))) {
                    // Both per-card flags are cleared before the two requests start, so neither
                    // response closes the dialog until the other has also reported.
                    haveGetPreorderData = false;
                    haveGetRemindData = false;
                    LoadingDialog2.getInstance(mActivity).show();
                    getRecordData(relativesMsgBeans.get((int) obj).getPkMember());
                    getRemindData(relativesMsgBeans.get((int) obj).getPkMember());
                    mRelRecordView.setVisibility(View.VISIBLE);
                    mRelRemindView.setVisibility(View.VISIBLE);
                    mRelDistanceView.setVisibility(View.VISIBLE);
                } else {
                    mRelRecordView.setVisibility(View.GONE);
                    mRelRemindView.setVisibility(View.GONE);
                    mRelDistanceView.setVisibility(View.GONE);
                }
            }
        });

        //启动定时获取提醒信息
        Long period = SharedPreferencesHelper.getInstance().getLong("remind_time", 0L);
        // The login status and period are read once here, so logging in later does not start the
        // timer until init runs again.
        if (period != 0 && CommUtil.getStatus("loginStatus")) {
            //每隔一个时间点获取一次提醒未完成信息
            remindTimer = new Timer();
            remindTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The card index is checked again on every tick because a later response can
                    // replace the list; the tick reads the list and index it checked.
                    List<RelativesMsgBean> beans = relativesMsgBeans;
                    int card = cardNum;
                    if (beans != null && card < beans.size()) {
                        getRemindData(beans.get(card).getPkMember());
                    }
                }
            }, 0, period * 60 * 1000);
        }

        /**
         * 地图相关操作
         */
        mBaiduMap = mBaiduMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        UiSettings mUisettings = mBaiduMap.getUiSettings();
        mUisettings.setScrollGesturesEnabled(true);
        mUisettings.setZoomGesturesEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume loads data only when the fragment is shown, and onHiddenChanged covers
        // show/hide switches where onResume does not run. Both paths call initData.
        if (!isHidden())
            initData();
        // The map view must receive the host's resume, pause and destroy calls; onPause and
        // onDestroy forward them the same way.
        mBaiduMapView.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBaiduMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GlobalDataHelper.getInstance().put("quest_location", false);
        mBaiduMapView.onDestroy();
        if (remindTimer != null) {
            // Stops further reminder ticks after the fragment is gone.
            remindTimer.cancel();
        }
    }

    private void initRefresh() {
        refreshView.setEnabled(true);
        refreshView.setScrollingWhileRefreshingEnabled(true);
        // A pull clears all three flags. The refresh ends once the card, order and reminder
        // requests have all reported, or when getOrgList's response arrives.
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                haveGetPreorderData = false;
                haveGetRemindData = false;
                haveRelativesData = false;
                // When logged out there is nothing to wait for. All flags are set true, the cards
                // are emptied through initCardView, and the refresh ends immediately.
                if (CommUtil.getStatus("loginStatus"))
                    getRelativeCards();
                else {
                    haveGetPreorderData = true;
                    haveGetRemindData = true;
                    haveRelativesData = true;
                    initCardView();
                    refreshView.onRefreshComplete();
                }
                // Runs on every pull, logged in or not, so the map and institution markers are
                // refreshed as well.
                initLocation();
            }
        });
    }

    /**
     * Requests the user's member cards. On success it replaces relativesMsgBeans and rebuilds the
     * pager; on error it only ends the refresh.
     */
    public void getRelativeCards() {
        Map<String, String> map = new HashMap<>();
        map.put("pkOrg", "");
        map.put("status", "Normal");
        map.put("deleteFlag", "UnDeleted");
        OkHttpHelper.getHelper().get(mActivity, "https://mobile.health.example/home/api/member/querymemberbypersonal", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // No cards are rebuilt, so no per-card request will end the refresh.
                refreshView.onRefreshComplete();
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "CardMsg:" + response);
                // genObj's result is checked for null below, and the code treats a null result
                // like an empty list.
                relativesMsgBeans = GsonUtils.genObj(response, new TypeToken<List<RelativesMsgBean>>() {
                });
                haveRelativesData = true;
                // When the list is null or the remembered card index is not below its size,
                // initCardView starts no per-card requests, so both per-card flags are set here to
                // let the pull-to-refresh finish.
                if (relativesMsgBeans == null || cardNum >= relativesMsgBeans.size()) {
                    haveGetRemindData = true;
                    haveGetPreorderData = true;
                    if (haveGetRemindData && haveGetPreorderData && haveRelativesData) {
                        refreshView.onRefreshComplete();
                    }
                }
                initCardView();
            }
        });
    }

    /**
     * Rebinds the pager to the current card list and restores the selected card. If that card
     * exists and the user is logged in, it starts both per-card requests and shows the sections;
     * otherwise it hides them.
     */
    private void initCardView() {
        mViewPager.setVisibility(View.VISIBLE);
        // Logged-out users get an empty list, so no cards show and the condition below fails.
        if (!CommUtil.getStatus("loginStatus"))
            relativesMsgBeans = new ArrayList<>();
        mCardAdapter.refresh(relativesMsgBeans);
        mViewPager.setAdapter(mCardAdapter);
        mViewPager.setPageTransformer(false, mCardShadowTransformer);
        // Keeps three pages on each side alive. Turning off child clipping lets neighbouring cards
        // draw at the edges for the shadow effect.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setCurrentItem(cardNum);
        mViewPager.setClipChildren(false);
        // initData calls this before getRelativeCards returns. The first call uses the list
        // already held, and the response later calls it again with the new list.
        if (relativesMsgBeans != null && !(cardNum >= relativesMsgBeans.size()) && CommUtil.getStatus("loginStatus")) {
            haveGetPreorderData = false;
            haveGetRemindData = false;
            getRecordData(relativesMsgBeans.get(cardNum).getPkMember());
            getRemindData(relativesMsgBeans.get(cardNum).getPkMember());
            mRelRecordView.setVisibility(View.VISIBLE);
            mRelRemindView.setVisibility(View.VISIBLE);
            mRelDistanceView.setVisibility(View.VISIBLE);
        } else {
            mRelRecordView.setVisibility(View.GONE);
            mRelRemindView.setVisibility(View.GONE);
            mRelDistanceView.setVisibility(View.GONE);
        }
    }

    /**
     * 获取代办任务信息
     */
    private void getRemindData(String pkMember) {
        // Fetches reminders for one member with empty date bounds. The response replaces
        // remindBeans, refreshes the list and sets the "more" label, and success and error both
        // mark the reminder flag done.
        Map<String, String> map = new HashMap<>();
        map.put("target", pkMember);
        map.put("fromDate", "");
        map.put("toDate", "");
        OkHttpHelper.getHelper().get(mActivity, "https://mobile.health.example/home/api/remindsettings/query", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed request has reported too, so the dialog and the refresh do not wait
                // for it.
                haveGetRemindData = true;
                if (haveGetPreorderData && haveGetRemindData) {
                    LoadingDialog2.getInstance(mActivity).dismiss();
                }
                if (haveGetRemindData && haveGetPreorderData && haveRelativesData) {
                    refreshView.onRefreshComplete();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "remind:" + response);
                remindBeans = GsonUtils.genObj(response, new TypeToken<List<RemindBean>>() {
                });
                remindAdapter.refresh(remindBeans);
                // Three label states: none gives an unclickable "no reminds" text, more than three
                // gives a clickable "more" link, and one to three hides it. For example, five
                // reminders show the link.
                if (remindBeans == null || remindBeans.size() == 0) {
                    mMoreReminds.setClickable(false);
                    mMoreReminds.setVisibility(View.VISIBLE);
                    mMoreReminds.setText(mActivity.getResources().getString(R.string.no_reminds));
                } else if (remindBeans.size() > 3) {
                    mMoreReminds.setClickable(true);
                    mMoreReminds.setVisibility(View.VISIBLE);
                    mMoreReminds.setText(mActivity.getResources().getString(R.string.more_reminds));
                } else {
                    mMoreReminds.setVisibility(View.GONE);
                }
                haveGetRemindData = true;
                if (haveGetPreorderData && haveGetRemindData) {
                    LoadingDialog2.getInstance(mActivity).dismiss();
                }
                if (haveGetRemindData && haveGetPreorderData && haveRelativesData) {
                    refreshView.onRefreshComplete();
                }
            }
        });
    }

    private void getRecordData(String pkMember) {
        String orderString = "startDate:DESC";
        // The local variable shadows the field; it holds the end-of-today millisecond value from
        // init as text.
        String startDateEnd = this.startDateEnd + "";
        // A comma-separated list of property paths, passed as fetchProperties; the order string
        // sorts by startDate descending.
        String propertyString = "serviceType.name,serviceType.summary,orderStatus,startDate,endDate,startTime,finishTime";
        HashMap<String, String> map = new HashMap<>();
        map.put("orderString", orderString);
        map.put("member.pkMember", pkMember);
        map.put("startDateEnd", startDateEnd);
        map.put("fetchProperties", propertyString);
        OkHttpHelper.getHelper().get(mActivity, "https://mobile.health.example/home/api/order/querybyappmember", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // The order flag is set on error as on success, so a failed request still closes
                // the dialog and the refresh.
                haveGetPreorderData = true;
                if (haveGetPreorderData && haveGetRemindData) {
                    LoadingDialog2.getInstance(mActivity).dismiss();
                }
                if (haveGetRemindData && haveGetPreorderData && haveRelativesData) {
                    refreshView.onRefreshComplete();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "PreOrder:" + response);
                preorderBeans = GsonUtils.genObj(response, new TypeToken<List<PreorderBean>>() {
                });
                nursingRecordAdapter.refresh(preorderBeans);
                // Uses the same three label states as the reminders: none, more than three, or
                // hidden for one to three records.
                if (preorderBeans == null || preorderBeans.size() == 0) {
                    mMoreRecords.setClickable(false);
                    mMoreRecords.setVisibility(View.VISIBLE);
                    mMoreRecords.setText(mActivity.getResources().getString(R.string.no_records));
                } else if (preorderBeans.size() > 3) {
                    mMoreRecords.setClickable(true);
                    mMoreRecords.setVisibility(View.VISIBLE);
                    mMoreRecords.setText(mActivity.getResources().getString(R.string.more_records));
                } else {
                    mMoreRecords.setVisibility(View.GONE);
                }
                haveGetPreorderData = true;
                if (haveGetPreorderData && haveGetRemindData) {
                    LoadingDialog2.getInstance(mActivity).dismiss();
                }
                if (haveGetRemindData && haveGetPreorderData && haveRelativesData) {
                    refreshView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.service_search_view:
                // Each branch opens WebActivity with the page key CommUtil.getWebParams builds
                // from, plus a JSON string or an empty string.
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("serviceList", ""));
                break;
            case R.id.rel_more_selected_institutions:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("orgList", ""));
                break;
            case R.id.msg_view_pic:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("msg", ""));
                break;
            case R.id.memorandum_view:
            case R.id.remind_more:
                // Checks for a null or empty list and for cardNum at or past the end before
                // reading the selected card; any of these shows a data error toast.
                if (relativesMsgBeans == null || relativesMsgBeans.size() == 0 || relativesMsgBeans.size() <= cardNum)
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
                else {
                    // Passes the selected member's key, name and nickname to the reminder page as
                    // a JSON object.
                    JSONObject params = new JSONObject();
                    params.put("pkMember", relativesMsgBeans.get(cardNum).getPkMember());
                    params.put("name", relativesMsgBeans.get(cardNum).getName());
                    params.put("nickname", relativesMsgBeans.get(cardNum).getNickName());
                    IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("remindMsg", params.toString()));
                }
                break;
            case R.id.nursing_record_more:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("serviceNurseRecord", ""));
                break;
            case R.id.rel_distance_view:
                if (relativesMsgBeans == null || relativesMsgBeans.size() == 0 || relativesMsgBeans.size() <= cardNum)
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
                else {
                    // The JSON text is built by string concatenation around the member key.
                    IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("location", "{\"pkMember\":\"" + relativesMsgBeans.get(cardNum).getPkMember() + "\"}"));
                }
                break;
        }
    }

    /**
     * Loads the screen: first the cards already held, then, if logged in, a fresh card list, then
     * the location. The location callback handles the map and markers.
     */
    public void initData() {
        //初始化卡片视图
        initCardView();
        if (CommUtil.getStatus("loginStatus"))
            getRelativeCards();
        initLocation();
    }

    private void initLocation() {
        // Both branches update the map, but only a fix whose coordinates differ from
        // Double.MIN_VALUE starts the institution query; that value is treated as no fix.
        CommUtil.getLocation(mActivity, new CCBCallBack() {
            @Override
            public void callback(Object obj) {
                BDLocation location = (BDLocation) obj;
                Log.e(TAG, "location:" + location.getLatitude() + "+" + location.getLongitude());
                if (location.getLongitude() != Double.MIN_VALUE && location.getLatitude() != Double.MIN_VALUE) {
                    initMapLocation(location);
                    getOrgList(location);
                } else {
                    initMapLocation(location);
                }
            }
        });
    }

    /**
     * 初始化地图
     */
    private void initMapLocation(BDLocation location) {
        // Returns early when the coordinates match the last ones applied, so repeated refreshes at
        // the same place do not re-animate the map.
        if (mLatitude == location.getLatitude() && mLongitude == location.getLongitude()) {
            return;
        }

        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        //开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 构造定位数据
        if (location.getLongitude() != Double.MIN_VALUE && location.getLatitude() != Double.MIN_VALUE) {
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(0)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude())
                    .build();
            // 设置定位数据
            mBaiduMap.setMyLocationData(locData);
            // 设置自定义图标
            BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
                    .fromResource(R.drawable.current_location);
            MyLocationConfiguration config = new MyLocationConfiguration(
                    MyLocationConfiguration.LocationMode.NORMAL, true, mCurrentMarker);
            mBaiduMap.setMyLocationConfiguration(config);
        }
        LatLng latLng;
        // 定位无效时显示默认位置
        if (location.getLongitude() != Double.MIN_VALUE && location.getLatitude() != Double.MIN_VALUE) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            // Fixed camera target used whenever the fix is invalid.
            latLng = new LatLng(39.91560456, 116.40402824);
        }
        // Moves the camera to the chosen point at zoom level 16 with an animation.
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(latLng, 16f);
        mBaiduMap.animateMapStatus(update);
    }

    /**
     * Posts a nested request envelope whose head names the remote service and whose entity carries
     * the fix's longitude, latitude and the dis value as text. The markers and the end of the
     * refresh are handled in the response.
     */
    private void getOrgList(BDLocation location) {
        Map<String, String> map = new HashMap<>();
        JSONObject serviceParamJson = new JSONObject();
        // The same head object goes both into jsonData and, separately, into the serviceParam form
        // field.
        serviceParamJson.put("serviceName", "/occ-acss-plat/api/organization/getInstInRange");

        JSONObject msgEntity = new JSONObject();
        msgEntity.put("lgtVal", location.getLongitude() + "");
        msgEntity.put("lttVal", location.getLatitude() + "");
        msgEntity.put("dis", "10000");

        JSONObject jsonData = new JSONObject();
        jsonData.put("msgHead", serviceParamJson);
        jsonData.put("msgEntity", msgEntity);
        jsonData.put("msgCommon", new JSONObject());

        map.put("serviceId", "eurekaService");
        map.put("serviceParam", serviceParamJson.toString());
        map.put("jsonData", jsonData.toString());
        OkHttpHelper.getHelper().post(mActivity, "https://mobile.health.example/home/remote", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "OrgList:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // An empty or missing msgEntity array returns here without clearing the map,
                    // so earlier markers stay. The finally block still ends the refresh.
                    JSONArray jsonArray = jsonObject.optJSONArray("msgEntity");
                    if (jsonArray == null || jsonArray.length() == 0)
                        return;
                    // Clears the old overlays before adding new markers, so repeated responses do
                    // not stack duplicate markers.
                    mBaiduMap.removeMarkerClickListener(markerClickListener);
                    mBaiduMap.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.optJSONObject(i);
                        // Each entry's lttVal is used as the latitude and lgtVal as the longitude.
                        // A value that does not parse throws into the catch below, so no markers
                        // are added for that entry or any after it.
                        LatLng point = new LatLng(Double.parseDouble(obj.optString("lttVal")), Double.parseDouble(obj.optString("lgtVal")));
                        // Each marker's icon is rendered from an inflated layout carrying the
                        // entry's entnm text as its title.
                        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_baidu_marker, null);
                        ((TextView) view.findViewById(R.id.txt_marker_title)).setText(obj.optString("entnm"));
                        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(view);
                        Bundle bundle = new Bundle();
                        // The entry's insid is kept in the marker's extra bundle under "data",
                        // where markerClickListener reads it.
                        bundle.putString("data", obj.optString("insid"));
                        OverlayOptions option = new MarkerOptions()
                                .extraInfo(bundle)
                                .position(point)
                                .perspective(true)
                                .icon(bitmap);

                        mBaiduMap.setOnMarkerClickListener(markerClickListener);
                        mBaiduMap.addOverlay(option);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success, on an empty array and on a parse failure alike, so a
                    // pending pull-to-refresh always ends once a response arrives.
                    refreshView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Opens the institution detail page, using the key stored in the tapped marker's bundle.
     */
    BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            Bundle bundle = marker.getExtraInfo();
            IntentHelper.startIntent2Activity(getContext(), WebActivity.class, CommUtil.getWebParams("orgDetail", "{\"pkOrganization\":\"" + bundle.getString("data") + "\"}"));
            return false;
        }
    };
}
