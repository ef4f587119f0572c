/*
 * Builds the personal-centre screen: a header with name or phone number, avatar and certification
 * badge, a horizontal strip of related people ending in an add tile, and a set of entries that
 * open pages in WebActivity or, for health, the native HealthActivity. Every refresh goes through
 * initData, which is called on pull-to-refresh, on resume while visible, and when the fragment is
 * shown again. initData fills the header from values read through CommUtil. If logged in, it
 * requests the related people; otherwise it builds a strip with only the add tile. The request
 * callbacks and the logged-out branch each end the pull-to-refresh spinner. The view ids handled
 * in onClick match the ids on the HFSetListener fields.
 */
package com.symetor.ecpmobile.ecp.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.activity.home.health.HealthActivity;
import com.symetor.ecpmobile.ecp.bean.RelativesMsgBean;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.GsonUtils;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.RoundAngleImageView;
import com.symetor.ecpmobile.ecp.view.refresh.PullToRefreshBase;
import com.symetor.ecpmobile.ecp.view.refresh.RefreshScrollView;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseFragment;
import com.symetor.ecpmobilecore.annotation.HFFindView;
import com.symetor.ecpmobilecore.annotation.HFLayout;
import com.symetor.ecpmobilecore.annotation.HFSetListener;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 用途：我的
 */
@HFLayout(layout = R.layout.fragment_mine)
public class MineFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Log tag for the related-people request, used on both success and failure.
     */
    private static final String TAG = "MineFragment";
    /**
     * 刷新控件
     */
    @HFFindView(Id = R.id.mine_refresh_view)
    RefreshScrollView refreshView;

    /**
     * 头像
     */
    @HFFindView(Id = R.id.mine_photo_pic)
    RoundAngleImageView mPhotoPic;

    /**
     * 未登录提示语
     */
    @HFSetListener(Id = R.id.mine_unlogin_txt)
    TextView mTxtUnLogin;

    /**
     * 姓名，账号
     */
    @HFFindView(Id = R.id.mine_name_txt)
    TextView mTxtName;

    /**
     * 认证状态
     */
    @HFFindView(Id = R.id.mine_authenticated_status)
    ImageView mAuthenticatedStatus;

    /**
     * 设置
     */
    @HFSetListener(Id = R.id.mine_setting_view)
    ImageView mImgSetting;

    /**
     * 二维码
     */
    @HFSetListener(Id = R.id.mine_qr_code_view)
    ImageView mImgQRCode;

    /**
     * 订单动态滚动栏
     */
    @HFFindView(Id = R.id.mine_order_state_viewflipper)
    ViewFlipper mViewFlipper;

    /*订单全部*/
    @HFSetListener(Id = R.id.to_mine_order)
    View mImgToOrder;

    /**
     * 待付款
     */
    @HFSetListener(Id = R.id.rel_mine_dfk)
    RelativeLayout mRelDFK;

    /**
     * 待服务
     */
    @HFSetListener(Id = R.id.rel_mine_dfw)
    RelativeLayout mRelDFW;

    /**
     * 待评价
     */
    @HFSetListener(Id = R.id.rel_mine_dpj)
    RelativeLayout mRelDPJ;

    /**
     * 退款售后
     */
    @HFSetListener(Id = R.id.rel_mine_tksh)
    RelativeLayout mRelTKSH;

    /**
     * 钱包
     */
    @HFSetListener(Id = R.id.rel_mine_wallet1)
    RelativeLayout mRelMineWallet1;
    /**
     * 优惠券
     */
    @HFSetListener(Id = R.id.rel_mine_wallet2)
    RelativeLayout mRelMineWallet2;

    /**
     * 关联人
     */
    @HFSetListener(Id = R.id.mine_relatives_view)
    TextView mTxtRelatives;

    @HFSetListener(Id = R.id.to_mine_relatives)
    View mImgToRelatives;

    @HFSetListener(Id = R.id.mine_add_relatives)
    Button mBtnAddRelatives;

    /**
     * Holds the related-person tiles; initRelativesData empties and rebuilds it on each refresh.
     */
    @HFFindView(Id = R.id.lin_mine_relatives)
    LinearLayout mLinRelatives;

    /**
     * Wraps the tile row; it is hidden when the request fails and shown again by the next
     * initRelativesData.
     */
    @HFFindView(Id = R.id.mine_relatives_scrollview)
    HorizontalScrollView mScrollView;

    /**
     * 收藏
     */
    @HFSetListener(Id = R.id.mine_collection_view)
    TextView mTxtCollection;

    /**
     * 银行卡
     */
    @HFSetListener(Id = R.id.mine_bank_view)
    TextView mTxtBank;

    @HFSetListener(Id = R.id.mine_appointment)
    View mAppointment;

    @HFSetListener(Id = R.id.mine_activity)
    View mActivities;

    @HFSetListener(Id = R.id.mine_device)
    View mDevice;

    @HFSetListener(Id = R.id.mine_health)
    View mHealth;

    @HFSetListener(Id = R.id.mine_institution)
    View mInstitution;

    /**
     * 购物车
     */
    @HFSetListener(Id = R.id.to_shopping_cart)
    ImageView mImgToShopping;

    /**
     * 购物车数量
     */
    @HFSetListener(Id = R.id.shopping_cart_num)
    TextView mTxtCartNum;

    /**
     * 初始化加载
     */
    @Override
    public void init() {
        super.init();
        // Only the refresh listener is set up here. Loading waits for onResume or onHiddenChanged,
        // so that the stored login state is read each time the screen becomes visible.
        initRefreshView();
    }

    /**
     * 下拉刷新
     */
    private void initRefreshView() {
        refreshView.setEnabled(true);
        // Lets the user keep scrolling while a refresh is in progress. The spinner stops only when
        // onRefreshComplete is called from initData's logged-out branch or from a request
        // callback.
        refreshView.setScrollingWhileRefreshingEnabled(true);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                initData();
            }
        });
    }


    /**
     * 订单滚动栏初始化
     */
    private void initOrderState() {
        for (int i = 0; i < 5; i++) {
            View view = LinearLayout.inflate(mActivity, R.layout.view_order_state_layout, null);
            final int finalI = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mActivity, "最新动态：" + finalI, Toast.LENGTH_SHORT).show();
                }
            });
            mViewFlipper.addView(view);
        }
    }


    /**
     * 多控件点击事件
     */
    @Override
    public void onClick(View v) {
        // Each case opens a page named by the first argument of CommUtil.getWebParams, with a JSON
        // string or an empty string as its parameters; ids with no case do nothing.
        switch (v.getId()) {

            case R.id.mine_unlogin_txt:
                //登陆
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("transfer", false, "login", "{\"firstLoginFlag\":\"1\"}", 1));
                break;

            case R.id.mine_setting_view: //设置
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("settings", ""));

                break;
            case R.id.mine_qr_code_view: //二维码
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("barcode", ""));
                break;
            case R.id.mine_appointment:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("roomAppointmentList", ""));
                break;
            case R.id.mine_activity:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("myActivityList", ""));
                break;
            case R.id.mine_device:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("equipment", ""));
                break;
            case R.id.mine_institution:
                // There are three outcomes: not logged in leads to login; logged in with a
                // non-empty intatus_name in GlobalDataHelper opens myOrg; logged in without one
                // shows a toast and opens nothing.
                if (!CommUtil.getStatus("loginStatus")) {
                    IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("transfer", false, "login", "{\"firstLoginFlag\":\"1\"}", 1));
                } else {
                    String institution = GlobalDataHelper.getInstance().get("intatus_name");
                    if (!TextUtils.isEmpty(institution)) {
                        IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("myOrg", ""));
                    } else {
                        Toast.makeText(mActivity, "您还未入住任何机构", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.mine_health:

                if (!CommUtil.getStatus("loginStatus")) {
                    IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("transfer", false, "login", "{\"firstLoginFlag\":\"1\"}", 1));
                } else {
                    // HealthActivity receives pkMember and pkUser packed into one JSON string
                    // under the bundle key data, not as separate extras.
                    Bundle b = new Bundle();
                    JSONObject data = new JSONObject();
                    data.put("pkMember", CommUtil.getString("pkMember"));
                    data.put("pkUser", CommUtil.getString("pkUser"));
                    b.putString("data", data.toString());
                    IntentHelper.startIntent2Activity(mActivity, HealthActivity.class, b);
                }
                break;

            case R.id.to_mine_order: //我的订单
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("serviceOrderList", ""));
                break;

            case R.id.rel_mine_dfk: //待付款
                // The four order shortcuts open the same serviceOrderList page and differ only in
                // activeIndex, 1 to 4 in layout order. The all-orders entry above passes an empty
                // parameter string instead.
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("serviceOrderList", "{\"activeIndex\":\"1\"}"));
                break;
            case R.id.rel_mine_dfw: //待服务
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("serviceOrderList", "{\"activeIndex\":\"2\"}"));
                break;
            case R.id.rel_mine_dpj: //待评价
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("serviceOrderList", "{\"activeIndex\":\"3\"}"));
                break;
            case R.id.rel_mine_tksh: //退款售后
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("serviceOrderList", "{\"activeIndex\":\"4\"}"));
                break;
            case R.id.rel_mine_wallet1: //钱包
                // The wallet is the only entry here that passes native true to its page.
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class,CommUtil.getWebParams("longPay","{\"native\":\"true\"}"));
                break;
            case R.id.rel_mine_wallet2: //优惠券
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("coupon", ""));
                break;
            case R.id.mine_add_relatives:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("relativeList", ""));
                break;

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment still gets onResume, so this check skips loading for a hidden
        // fragment. Becoming visible later is covered by onHiddenChanged.
        if (!isHidden()) {
            initData();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads only when the fragment is being shown, not when it is being hidden.
        if (!hidden) {
            initData();
        }
    }


    /**
     * 填充数据
     */
    public void initData() {
        // The stored name wins, then the mobile number, then the login prompt. For example, an
        // empty name with a stored number shows the number and the badge, while both empty hides
        // name and badge and shows only the prompt.
        if (TextUtils.isEmpty(CommUtil.getString("name"))) {
            if (TextUtils.isEmpty(CommUtil.getString("mblphNo"))) {
                mTxtName.setVisibility(View.GONE);
                mAuthenticatedStatus.setVisibility(View.GONE);
                mTxtUnLogin.setVisibility(View.VISIBLE);
            } else {
                mTxtUnLogin.setVisibility(View.GONE);
                mTxtName.setVisibility(View.VISIBLE);
                mTxtName.setText(CommUtil.getString("mblphNo"));
                mAuthenticatedStatus.setVisibility(View.VISIBLE);
            }

        } else {
            mTxtUnLogin.setVisibility(View.GONE);

            mTxtName.setVisibility(View.VISIBLE);
            mTxtName.setText(CommUtil.getString("name"));
            mAuthenticatedStatus.setVisibility(View.VISIBLE);
        }

        // The avatar is reset first, so a logged-out user, or one with no pkUser, sees the default
        // image rather than the previous user's photo.
        mPhotoPic.setImageResource(R.drawable.avatar_default);
        if (CommUtil.getStatus("loginStatus") && !TextUtils.isEmpty(CommUtil.getString("pkUser"))) {
            String url = "https://api.example/home/api/attachment/userphoto/" + CommUtil.getString("pkUser");
            // Disk and memory caches are both turned off, so each refresh fetches the photo again
            // and a changed avatar appears at once. The default image shows while loading and on
            // failure.
            Glide.with(this)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.avatar_default)
                    .error(R.drawable.avatar_default)
                    .into(mPhotoPic);
        }

        // The badge image is set from certificateStatus in every case, even when the branch above
        // has hidden the badge.
        if (CommUtil.getStatus("certificateStatus")) { //已认证
            mAuthenticatedStatus.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.authenticated_pic));
        } else { //未认证
            mAuthenticatedStatus.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.unauthenticated_pic));
        }
        if (CommUtil.getStatus("loginStatus")) {
            // The spinner is stopped inside the request callbacks, not here, because the request
            // completes later.
            getRelativesView();
        } else {
            // Passing null yields a strip holding only the add tile.
            initRelativesData(null);
            refreshView.onRefreshComplete();
        }
    }


    /**
     * 获取关联人列表
     */
    private void getRelativesView() {
        // The query parameters sent with the related-people request; the same three are sent on
        // every call.
        Map<String, String> map = new HashMap<>();
        map.put("pkOrg", "");
        map.put("status", "Normal");
        map.put("deleteFlag", "UnDeleted");

        OkHttpHelper.getHelper().get(mActivity, "https://api.example/home/api/member/querymemberbypersonal", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e(TAG, "Querymemberbypersonal" + e.toString());
                // On failure the whole strip is hidden and its previous tiles are left in place.
                // The spinner still stops, so a pull can be retried.
                mScrollView.setVisibility(View.GONE);
                refreshView.onRefreshComplete();
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "Querymemberbypersonal" + response);
                // An answer that arrives after the fragment has left its screen is dropped.
                if (!isAdded()) {
                    return;
                }
                // The body is parsed as a JSON list of RelativesMsgBean. If the parse gives null,
                // the strip shows only the add tile.
                List<RelativesMsgBean> data = GsonUtils.genObj(response, new TypeToken<List<RelativesMsgBean>>() {
                });
                initRelativesData(data);
                refreshView.onRefreshComplete();

            }
        });
    }

    /**
     * 填充关联人数据
     */
    private void initRelativesData(List<RelativesMsgBean> data) {
        // Clearing first keeps repeated refreshes from stacking duplicate tiles.
        mLinRelatives.removeAllViews();

        mScrollView.setVisibility(View.VISIBLE);
        // Tile width in pixels is 200, or 60 when the display is narrower than 500 pixels. For
        // example, a display 480 pixels wide gives 60-pixel tiles, and one 720 pixels wide gives
        // 200.
        int size = 200;

        if (mActivity.getWindowManager().getDefaultDisplay().getWidth() < 500) {
            size = 60;
        }
        // A null or empty list adds no person tiles and falls through to the add tile.
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {

                View view = LinearLayout.inflate(mActivity, R.layout.view_image_title2_layout, null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(lp);

                ImageView iv_image = (ImageView) view.findViewById(R.id.iv_image);
                // Each tile loads its photo by the person's pkUser, with caching off as in the
                // header. Failures fall back to the default avatar.
                String url = "https://api.example/home/api/attachment/userphoto/" + data.get(i).getPkUser();
                Glide.with(this)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.avatar_default)
                        .error(R.drawable.avatar_default)


                        .into(iv_image);
                TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
                // The name label gets a background here; the add tile's label below does not.
                tv_title.setBackground(getResources().getDrawable(R.drawable.background_basic_view));
                tv_title.setText(data.get(i).getNickName());

                mLinRelatives.addView(view);
            }

        }

        // The add tile is always appended last, so the row holds one more child than the list. For
        // example, three related people give four tiles.
        View view = LinearLayout.inflate(mActivity, R.layout.view_image_title2_layout, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);

        ImageView iv_image = (ImageView) view.findViewById(R.id.iv_image);
        iv_image.setImageResource(R.drawable.mine_tj);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText("添加");
        tv_title.setTextColor(getResources().getColor(R.color.color_888888));

        mLinRelatives.addView(view);

        // The listener is set after the tile is added, which has no effect on the result. Tapping
        // the tile opens the barcode page, the same page the QR-code button opens.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.startIntent2Activity(mActivity,WebActivity.class,CommUtil.getWebParams("barcode",""));
            }
        });
    }


}
