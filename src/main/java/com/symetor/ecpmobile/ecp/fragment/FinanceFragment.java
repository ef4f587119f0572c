/*
 * Shows a finance screen with an action bar, an asset card whose contents depend on the login and
 * certification flags read through CommUtil, a list of recommended products, and a two-column grid
 * of other services. init wires the views and both lists once. initData reloads the screen: on
 * resume while visible, when the fragment is shown again, and on each pull-to-refresh. initData
 * calls qryHoldList only for logged-in users and calls qryProdList every time; both post the same
 * msgHead/msgEntity/msgCommon envelope to one endpoint and update views from their callbacks. The
 * latest holdings response is kept in financeHoldBean and shared with onClick, which masks or
 * unmasks the three amounts through the persisted "finance_ciphertext" flag.
 */
package com.symetor.ecpmobile.ecp.fragment;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.adapter.FinanceRecommendAdapter;
import com.symetor.ecpmobile.ecp.adapter.OtherServiceAdapter;
import com.symetor.ecpmobile.ecp.bean.FinanceHoldBean;
import com.symetor.ecpmobile.ecp.bean.FinanceProductBean;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.GsonUtils;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.FullyLinearLayoutManager;
import com.symetor.ecpmobile.ecp.view.refresh.PullToRefreshBase;
import com.symetor.ecpmobile.ecp.view.refresh.RefreshScrollView;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseFragment;
import com.symetor.ecpmobilecore.annotation.HFFindView;
import com.symetor.ecpmobilecore.annotation.HFLayout;
import com.symetor.ecpmobilecore.annotation.HFSetListener;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 【养老金融】
 */
@HFLayout(layout = R.layout.fragment_finance)
public class FinanceFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Several HFSetListener ids in this block (left picture, message icon, assets value, describe
     * picture) have no case in onClick, so a tap on them reaches its default branch and does
     * nothing.
     */
    @HFSetListener(Id = R.id.view_left_picture)
    ImageView mImgLeftPic;
    @HFFindView(Id = R.id.view_title)
    TextView mTxtTitle;
    @HFSetListener(Id = R.id.msg_view_pic)
    ImageView mImgMsg;
    @HFFindView(Id = R.id.msg_view_num)
    TextView mTxtMsgNum;
    @HFFindView(Id = R.id.rel_action_bar)
    RelativeLayout mRelActionBar;
    @HFFindView(Id = R.id.finance_card_view)
    LinearLayout mLinFinanceCard;
    @HFSetListener(Id = R.id.finance_card_value)
    TextView mTxtAssetsValue;
    @HFFindView(Id = R.id.yesterday_earnings_view)
    TextView mTxtYesterdayEarnings;
    @HFFindView(Id = R.id.position_gain_loss_view)
    TextView mTxtGainLoss;
    @HFSetListener(Id = R.id.finance_card_details)
    TextView mTxtCardDetails;
    @HFSetListener(Id = R.id.recommend_child_2)
    TextView mTxtRecommendChild2;
    @HFSetListener(Id = R.id.recommend_child_3)
    TextView mTxtRecommendChild3;
    @HFSetListener(Id = R.id.recommend_child_4)
    TextView mTxtRecommendChild4;
    @HFSetListener(Id = R.id.recommend_child_7)
    TextView mTxtRecommendChild7;
    /**
     * This layout carries both annotations, so it is both looked up as a field and handled by the
     * finance_recommend case in onClick.
     */
    @HFSetListener(Id = R.id.finance_recommend)
    @HFFindView(Id = R.id.finance_recommend)
    RelativeLayout mRelRecommends;
    @HFFindView(Id = R.id.finance_card_logined)
    RelativeLayout mRelLoginCard;
    @HFFindView(Id = R.id.finance_card_unlogin)
    RelativeLayout mRelUnloginCard;
    @HFFindView(Id = R.id.login_or_auth_des)
    TextView mTxtLoginOrAuthDes;
    @HFSetListener(Id = R.id.login_or_auth)
    TextView mTxtLoginOrAuth;
    @HFFindView(Id = R.id.recycler_other_service)
    RecyclerView mOtherServiceRecycler;
    @HFFindView(Id = R.id.recycler_finance_recommend)
    RecyclerView mFinanceRecommendRecycler;
    @HFSetListener(Id = R.id.finance_card_describe_pic)
    ImageView mImgDesPic;
    @HFSetListener(Id = R.id.rel_message_view)
    RelativeLayout mRelMessageView;
    @HFSetListener(Id = R.id.finance_card_ciphertext_pic)
    ImageView mImgCiphertextPic;
    @HFFindView(Id = R.id.finance_scroll_view)
    RefreshScrollView refreshView;
    /**
     * Starts as an empty bean rather than null and is replaced by every holdings response. Readers
     * check it and its msgEntity for null and fall back to 0.00 or the mask when either is
     * missing.
     */
    private FinanceHoldBean financeHoldBean = new FinanceHoldBean();
    private FinanceRecommendAdapter financeRecommendAdapter;
    /**
     * Handed to the adapter at construction; later product data reaches the adapter through
     * financeRecommendAdapter.refresh, not through this field.
     */
    private List<FinanceProductBean.MsgEntityBean.LIST1Bean> list1Beans = new ArrayList<>();
    /**
     * When masking is on, this text replaces the total assets and follows the fixed labels for
     * yesterday's earnings and position gain or loss.
     */
    private final static String CIPHERTEXT = "******";
    private final static String TAG = "FinanceFragment";

    @Override
    public void init() {
        super.init();
        // The left picture gets a background but is set to GONE first, so it stays hidden while
        // the message view is shown instead.
        mRelActionBar.setBackgroundColor(getResources().getColor(R.color.color_3e3e3e));
        initRefresh();
        mTxtTitle.setText("养老金融");
        mTxtTitle.setTextColor(getResources().getColor(R.color.color_ffffff));
        mImgLeftPic.setVisibility(View.GONE);
        mImgLeftPic.setBackground(getResources().getDrawable(R.drawable.scan_white_pic));
        mRelMessageView.setVisibility(View.VISIBLE);
        // Drawable alpha runs from 0 to 255, so 100 leaves the details button background at about
        // 39% opacity.
        mTxtCardDetails.getBackground().setAlpha(100);

        // Both recyclers sit inside the refresh scroll view: nested scrolling is turned off so the
        // outer view handles the scroll, and setHasFixedSize declares that adapter changes do not
        // resize the list view itself.
        mFinanceRecommendRecycler.setLayoutManager(new FullyLinearLayoutManager(mActivity));
        mFinanceRecommendRecycler.setItemAnimator(new DefaultItemAnimator());
        financeRecommendAdapter = new FinanceRecommendAdapter(mActivity, list1Beans);
        mFinanceRecommendRecycler.setAdapter(financeRecommendAdapter);
        mFinanceRecommendRecycler.setHasFixedSize(true);
        mFinanceRecommendRecycler.setNestedScrollingEnabled(false);
        // Two grid columns; OtherServiceAdapter receives only the activity, so its items come from
        // the adapter itself rather than from this fragment.
        mOtherServiceRecycler.setLayoutManager(new GridLayoutManager(mActivity, 2));
        // HORIZONTAL draws the dividers between the two grid columns.
        mOtherServiceRecycler.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.HORIZONTAL));
        mOtherServiceRecycler.setItemAnimator(new DefaultItemAnimator());
        mOtherServiceRecycler.setAdapter(new OtherServiceAdapter(mActivity));
        mOtherServiceRecycler.setHasFixedSize(true);
        mOtherServiceRecycler.setNestedScrollingEnabled(false);
    }

    /**
     * Each pull calls initData. That always ends in qryProdList, whose success and error callbacks
     * both call onRefreshComplete, so the pull indicator is released however the product query
     * ends; the holdings query does not release it.
     */
    private void initRefresh() {
        refreshView.setEnabled(true);
        refreshView.setScrollingWhileRefreshingEnabled(true);//刷新期间允许scrollview滚动
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                initData();
            }
        });
    }

    /**
     * isHidden guards the reload so a fragment that is resumed but currently hidden does not
     * query; onHiddenChanged covers the case where it becomes visible later.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            initData();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initData();
        }
    }

    /**
     * Every handled case opens WebActivity with parameters from CommUtil.getWebParams, named by a
     * page key; the cases differ only in key, payload and the login checks.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //推荐产品-2住房养老
            case R.id.recommend_child_2:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("saveHouse", ""));
                break;
            //推荐产品-3期房养老
            case R.id.recommend_child_3:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("rentHouse", ""));
                break;
            //推荐产品-4养老规划
            case R.id.recommend_child_4:
                // Three outcomes: a logged-out user goes to the login transfer page with
                // firstLoginFlag "1". A logged-in user with an empty "crm-planInfo" goes to
                // pensionEmptyList. Otherwise the user goes to pensionList with a JSON payload
                // built by concatenating the stored idType, idNum and customerName.
                if (CommUtil.getStatus("loginStatus")) {
                    if (TextUtils.isEmpty(CommUtil.getString("crm-planInfo"))) {
                        IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("pensionEmptyList", ""));
                    } else {
                        IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("pensionList", "{\"idType\":\"" + CommUtil.getString("idType") + "\",\"idNum\":\"" + CommUtil.getString("idNum") + "\",\"customerName\":\"" + CommUtil.getString("customerName") + "\"}"));
                    }
                } else {
                    IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("transfer", false, "login", "{\"firstLoginFlag\":\"1\"}", 1));
                }
                break;

            //推荐产品-7畅享优选
            case R.id.recommend_child_7:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("pensionPlanAdv", ""));
                break;

            //“基金投资”
            case R.id.finance_recommend:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("fundMain", ""));
                break;

            //消息中心
            case R.id.rel_message_view:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("msg", ""));
                break;

            // A logged-out user goes to login, and a logged-in but uncertified user goes to
            // realNameAuth. When both flags are true the tap does nothing.
            case R.id.login_or_auth:
                if (!CommUtil.getStatus("loginStatus")) {
                    //登录
                    IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("transfer", false, "login", "{\"firstLoginFlag\":\"1\"}", 1));
                } else if (!CommUtil.getStatus("certificateStatus")) {
                    IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("realNameAuth", ""));
                }

                break;
            // A stored true means the amounts are currently masked. The tap shows the amounts from
            // financeHoldBean formatted by decimalPoint2, or 0.00 when no holdings are held, and
            // stores false. Otherwise it writes the mask and stores true. The flag is saved in
            // preferences and read again by the holdings callback, so the choice survives reloads.
            case R.id.finance_card_ciphertext_pic:
                if (SharedPreferencesHelper.getInstance().getBoolean("finance_ciphertext", false)) {
                    if (financeHoldBean != null && financeHoldBean.getMsgEntity() != null) {
                        mTxtAssetsValue.setText(CommUtil.decimalPoint2(String.valueOf(financeHoldBean.getMsgEntity().getAcm_Fnd_Tot_Ast())));
                        mTxtYesterdayEarnings.setText("昨日收益 " + CommUtil.decimalPoint2(String.valueOf(financeHoldBean.getMsgEntity().getTotal_Yes_Income())));
                        mTxtGainLoss.setText("持仓盈亏 " + CommUtil.decimalPoint2(String.valueOf(financeHoldBean.getMsgEntity().getTotal_Pos_PftLoss())));
                    } else {
                        mTxtAssetsValue.setText("0.00");
                        mTxtYesterdayEarnings.setText("昨日收益 0.00");
                        mTxtGainLoss.setText("持仓盈亏 0.00");
                    }
                    mImgCiphertextPic.setImageResource(R.drawable.ciphertext_white_pic);
                    SharedPreferencesHelper.getInstance().put("finance_ciphertext", false);
                } else {
                    mTxtAssetsValue.setText(CIPHERTEXT);
                    mTxtYesterdayEarnings.setText("昨日收益 " + CIPHERTEXT);
                    mTxtGainLoss.setText("持仓盈亏 " + CIPHERTEXT);
                    mImgCiphertextPic.setImageResource(R.drawable.ciphertext_white_2);
                    SharedPreferencesHelper.getInstance().put("finance_ciphertext", true);
                }
                break;
            case R.id.finance_card_details:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("asset", ""));
                break;
            default:
                break;
        }
    }

    /**
     * Hides the message icon and count, then assumes the logged-in card before the two status
     * checks.
     */
    public void initData() {
        mImgMsg.setVisibility(View.GONE);
        mTxtMsgNum.setVisibility(View.GONE);

        mRelUnloginCard.setVisibility(View.GONE);
        mRelLoginCard.setVisibility(View.VISIBLE);
        // The login check below runs after this one and overwrites both texts. So with loginStatus
        // false and certificateStatus false, the auth texts are set and then replaced by the login
        // texts, and the unlogged card is shown.
        if (!CommUtil.getStatus("certificateStatus")) {
            mTxtLoginOrAuth.setText(mActivity.getResources().getString(R.string.finance_auth));
            mTxtLoginOrAuthDes.setText(mActivity.getResources().getString(R.string.finance_auth_des));
            mRelUnloginCard.setVisibility(View.VISIBLE);
            mRelLoginCard.setVisibility(View.GONE);
        }
        if (!CommUtil.getStatus("loginStatus")) {
            mTxtLoginOrAuth.setText(mActivity.getResources().getString(R.string.finance_login));
            mTxtLoginOrAuthDes.setText(mActivity.getResources().getString(R.string.finance_login_des));
            mRelUnloginCard.setVisibility(View.VISIBLE);
            mRelLoginCard.setVisibility(View.GONE);
        }
        // With loginStatus true and certificateStatus false, the unlogged card with auth texts
        // stays visible, yet holdings are still queried and fill the hidden logged-in card.
        if (CommUtil.getStatus("loginStatus")) {
            qryHoldList();
        }
        qryProdList();
    }

    /**
     * qryHoldList:查询客户持仓
     */
    private void qryHoldList() {
        // Queries the investor's holdings by the stored "cstNm" name and "crdtNo" number with type
        // code "0", asking for page 1 with 5 records; the ctrl options are nested inside
        // msgEntity.
        JSONObject msgEntity = new JSONObject();
        msgEntity.put("Scr_Ivsr_FullNm", CommUtil.getString("cstNm"));
        msgEntity.put("Scr_Ivsr_Crdt_TpCd", "0");
        msgEntity.put("Scr_Ivsr_Crdt_No", CommUtil.getString("crdtNo"));
        msgEntity.put("pageJump", 1);
        msgEntity.put("recInPage", 5);

        JSONObject ctrlObject = new JSONObject();
        ctrlObject.put("async", true);
        ctrlObject.put("maskAll", true);
        msgEntity.put("ctrl", ctrlObject);
        // serviceParam is used twice: as msgHead inside jsonData and, serialized on its own, as a
        // separate form field.
        JSONObject serviceParam = new JSONObject();
        serviceParam.put("serviceName", "/ofsp-query-service/query/qryHoldList");
        JSONObject jsonData = new JSONObject();
        jsonData.put("msgHead", serviceParam);
        jsonData.put("msgEntity", msgEntity);
        jsonData.put("msgCommon", new JSONObject());

        // The request is a form with three string fields: serviceId, plus serviceParam and
        // jsonData as JSON text.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("serviceId", "eurekaService");
        map.put("serviceParam", serviceParam.toString());
        map.put("jsonData", jsonData.toString());
        Log.i(TAG, "map:" + serviceParam.toString());
        OkHttpHelper.getHelper().post(mActivity,
                "https://service.example/home/remote", map,
                new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Only logs. financeHoldBean and the card keep their previous values, and
                        // the refresh indicator is not released here.
                        Log.e(TAG, "qryHoldList:" + e.toString());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "qryHoldList:" + response);
                        // The bean is replaced even when the result has no msgEntity, so a later
                        // unmask in onClick then shows 0.00. With data, the masked flag chooses
                        // between CIPHERTEXT and the formatted amounts. Without data, it chooses
                        // between CIPHERTEXT and 0.00. In every branch the eye icon follows the
                        // flag.
                        financeHoldBean = GsonUtils.genObj(response, FinanceHoldBean.class);
                        if (financeHoldBean != null && financeHoldBean.getMsgEntity() != null) {
                            if (SharedPreferencesHelper.getInstance().getBoolean("finance_ciphertext", false)) {
                                mTxtAssetsValue.setText(CIPHERTEXT);
                                mTxtYesterdayEarnings.setText("昨日收益 " + CIPHERTEXT);
                                mTxtGainLoss.setText("持仓盈亏 " + CIPHERTEXT);
                                mImgCiphertextPic.setImageResource(R.drawable.ciphertext_white_2);
                            } else {
                                mTxtAssetsValue.setText(CommUtil.decimalPoint2(String.valueOf(financeHoldBean.getMsgEntity().getAcm_Fnd_Tot_Ast())));
                                mTxtYesterdayEarnings.setText("昨日收益 " + CommUtil.decimalPoint2(String.valueOf(financeHoldBean.getMsgEntity().getTotal_Yes_Income())));
                                mTxtGainLoss.setText("持仓盈亏 " + CommUtil.decimalPoint2(String.valueOf(financeHoldBean.getMsgEntity().getTotal_Pos_PftLoss())));
                                mImgCiphertextPic.setImageResource(R.drawable.ciphertext_white_pic);
                            }
                        } else if ((SharedPreferencesHelper.getInstance().getBoolean("finance_ciphertext", false))) {
                            mTxtAssetsValue.setText(CIPHERTEXT);
                            mTxtYesterdayEarnings.setText("昨日收益 " + CIPHERTEXT);
                            mTxtGainLoss.setText("持仓盈亏 " + CIPHERTEXT);
                            mImgCiphertextPic.setImageResource(R.drawable.ciphertext_white_2);
                        } else {
                            mTxtAssetsValue.setText("0.00");
                            mTxtYesterdayEarnings.setText("昨日收益 0.00");
                            mTxtGainLoss.setText("持仓盈亏 0.00");
                            mImgCiphertextPic.setImageResource(R.drawable.ciphertext_white_pic);
                        }
                    }
                });
    }

    /**
     * 产品查询
     */
    private void qryProdList() {
        // Product query with empty product code and name, fixed filter values "11" and "B", and
        // page 1 holding up to 20 records; the envelope is built the same way as in qryHoldList.
        JSONObject msgEntity = new JSONObject();
        msgEntity.put("Scr_PD_ECD", "");
        msgEntity.put("Fnd_Nm", "");
        msgEntity.put("StrUsInd_1", "11");
        msgEntity.put("PyMd_Cd", "B");
        msgEntity.put("pageJump", 1);
        msgEntity.put("recInPage", 20);

        JSONObject ctrlObject = new JSONObject();
        ctrlObject.put("async", true);
        ctrlObject.put("maskAll", true);
        msgEntity.put("ctrl", ctrlObject);
        JSONObject serviceParam = new JSONObject();
        serviceParam.put("serviceName", "/ofsp-query-service/query/qryProdList");
        JSONObject jsonData = new JSONObject();
        jsonData.put("msgHead", serviceParam);
        jsonData.put("msgEntity", msgEntity);
        jsonData.put("msgCommon", new JSONObject());

        Map<String, String> map = new HashMap<String, String>();
        map.put("serviceId", "eurekaService");
        map.put("serviceParam", serviceParam.toString());
        map.put("jsonData", jsonData.toString());

        OkHttpHelper.getHelper().post(mActivity,
                "https://service.example/home/remote", map,
                new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e(TAG, "qryProdList:" + e.toString());
                        // Releases the pull indicator on failure too, otherwise a failed request
                        // would leave the refresh spinning.
                        refreshView.onRefreshComplete();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "qryProdList:" + response);
                        FinanceProductBean financeProductBeans = GsonUtils.genObj(response, FinanceProductBean.class);
                        // The adapter is refreshed only when LIST1 is present. A missing entity or
                        // list leaves the previously shown products in place.
                        if (financeProductBeans != null && financeProductBeans.getMsgEntity() != null && financeProductBeans.getMsgEntity().getLIST1() != null) {
                            financeRecommendAdapter.refresh(financeProductBeans.getMsgEntity().getLIST1());
                        }
                        // Runs after the adapter update, whether or not any products arrived,
                        // ending the pull started in initRefresh.
                        refreshView.onRefreshComplete();
                    }
                });
    }

}
