/*
 * Shows a member's health exam data as a flat list and links to an expert health report page. init
 * reads the member id from the arguments, sets up the RecyclerView and its adapter, then requests
 * the member's exam data with a fixed list of fields. The response handler turns each data type's
 * items into one row each and hands the rows to the adapter. It toggles between the list and a
 * no-data view. The fragment must sit in a HealthActivity, which also supplies the sex and age
 * that onClick puts into the report request.
 */
package com.symetor.ecpmobile.ecp.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.activity.home.health.HealthActivity;
import com.symetor.ecpmobile.ecp.adapter.HealthInfoAdapter;
import com.symetor.ecpmobile.ecp.bean.HealthMsgBean;
import com.symetor.ecpmobile.ecp.bean.SimpleHealthMsgBean;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.GsonUtils;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.CustomScrollView;
import com.symetor.ecpmobile.ecp.view.FullyLinearLayoutManager;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseFragment;
import com.symetor.ecpmobilecore.annotation.HFFindView;
import com.symetor.ecpmobilecore.annotation.HFLayout;
import com.symetor.ecpmobilecore.annotation.HFSetListener;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

/**
 *     功能介绍：
 *     用户健康信息数据
 */
@HFLayout(layout = R.layout.fragment_health_data)
public class HealthDataFragment extends BaseFragment implements View.OnClickListener {
    @HFSetListener(Id = R.id.health_expert_advice)
    RelativeLayout mRelHealthReport;
    @HFSetListener(Id = R.id.health_test_view)
    TextView mViewHealthTest;
    @HFFindView(Id = R.id.health_info_detail)
    RecyclerView mHealthInfoRecycler;
    @HFFindView(Id =R.id.health_no_data)
    LinearLayout mLinNoHealthData;
    @HFFindView(Id = R.id.scrollview_health_data)
    CustomScrollView mHealthScrollView;

    private static final String TAG = "HealthDataFragment";
    /**
     * Holds the parsed server response; each successful response replaces it, and the rows shown
     * are built from it.
     */
    private List<HealthMsgBean> healthMsgBeans;
    private HealthInfoAdapter healthInfoAdapter;
    /**
     * 用户ID
     */
    private String pkMember;
    /**
     * Empty row list given to the adapter when it is built; each response builds a new list and
     * passes it through refresh.
     */
    private List<SimpleHealthMsgBean> beans = new ArrayList<>();
    /**
     * Host activity, set in init; onClick reads its age and reads and rewrites its sex field.
     */
    private HealthActivity activity;


    /**
     * The member id travels in the arguments, which the framework keeps when it recreates the
     * fragment through the no-arg constructor.
     */
    @SuppressLint("ValidFragment")
    public HealthDataFragment(String pkMember) {
        Bundle args = new Bundle();
        args.putString("pkMember", pkMember);
        setArguments(args);
    }

    /**
     * Used when the framework recreates the fragment; the restored arguments still carry pkMember.
     */
    public HealthDataFragment() {
    }

    @Override
    public void init() {
        super.init();
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        activity = (HealthActivity) mActivity;
        // getArguments is used without a null check, so a fragment built directly with the no-arg
        // constructor and no arguments fails here.
        pkMember = getArguments().getString("pkMember");
        mHealthInfoRecycler.setLayoutManager(new FullyLinearLayoutManager(mActivity));
        mHealthInfoRecycler.setItemAnimator(new DefaultItemAnimator());
        mHealthInfoRecycler.addItemDecoration(new DividerItemDecoration(mActivity,DividerItemDecoration.VERTICAL));
        healthMsgBeans = new ArrayList<>();

        /**
         * 刷新健康数据列表
         */
        healthInfoAdapter = new HealthInfoAdapter(mActivity,beans);
        mHealthInfoRecycler.setAdapter(healthInfoAdapter);
        mHealthInfoRecycler.setHasFixedSize(true);
        // With nested scrolling off, the outer scroll view takes the scroll gestures instead of
        // the list.
        mHealthInfoRecycler.setNestedScrollingEnabled(false);

        /**
         * 获取用户健康信息数据
         */
        HashMap<String, String> map = new HashMap<>();
        map.put("pkMember", pkMember);
        // The pieces join into one comma-separated list of requested fields: pkExamDataType,
        // typeName, and itemDataList.pkExamItem, .itemName, .createDate and .value.
        map.put("fetchProperties","pkExamDataType," +
                        "typeName,itemDataList" +
                        ".pkExamItem,itemDataList" +
                        ".itemName,itemDataList" +
                        ".createDate,itemDataList" +
                        ".value");
        OkHttpHelper.getHelper().get(mActivity, "https://mhealth.health-platform.example/home/api/app/examdata/member", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Any request failure is handled like an empty result: the no-data view is shown
                // and the list and the report entry are hidden.
                Log.e(TAG, "HealthMsg:" + e.toString());
                mLinNoHealthData.setVisibility(View.VISIBLE);
                mHealthScrollView.setVisibility(View.GONE);
                mRelHealthReport.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "HealthMsg:" + response);
                /**
                 * 请求数据成功后更新数据列表
                 */
                healthMsgBeans = GsonUtils.genObj(response, new TypeToken<List<HealthMsgBean>>() {
                });
                // A null result or an empty list goes to the no-data branch, which also hides the
                // expert advice entry.
                if (healthMsgBeans != null && healthMsgBeans.size() > 0) {
                    mLinNoHealthData.setVisibility(View.GONE);
                    mHealthScrollView.setVisibility(View.VISIBLE);
                    mRelHealthReport.setVisibility(View.VISIBLE);
                    List<SimpleHealthMsgBean> beans = new ArrayList<>();
                    for (int i = 0; i < healthMsgBeans.size(); i++) {

                        // A type with no item list adds no rows.
                        if (healthMsgBeans.get(i).getItemDataList() == null) {
                            continue;
                        }
                        // Each item becomes one row that carries its type's id and name, so two
                        // types with 3 and 2 items give 5 rows, kept in server order.
                        for (int j =0;j<healthMsgBeans.get(i).getItemDataList().size();j++) {

                            SimpleHealthMsgBean bean = new SimpleHealthMsgBean();
                            // A negative type id is replaced by 0 before the row reaches the
                            // adapter.
                            if (healthMsgBeans.get(i).getPkExamDataType() < 0) {
                                bean.setType(0);
                            } else {
                                bean.setType(healthMsgBeans.get(i).getPkExamDataType());
                            }
                            bean.setTypeName(healthMsgBeans.get(i).getTypeName());
                            bean.setItemName(healthMsgBeans.get(i).getItemDataList().get(j).getItemName());
                            bean.setValue(healthMsgBeans.get(i).getItemDataList().get(j).getValue());
                            beans.add(bean);
                        }

                    }

                    healthInfoAdapter.refresh(beans);



                }else {
                    mLinNoHealthData.setVisibility(View.VISIBLE);
                    mRelHealthReport.setVisibility(View.GONE);
                    mHealthScrollView.setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.health_expert_advice:
                // Converts 男 to M and 女 to F on the activity itself. Any other value passes
                // unchanged, and later clicks see the value already converted.
                if (TextUtils.equals("男",activity.sex)){
                    activity.sex = "M";
                }else if (TextUtils.equals("女",activity.sex)){
                    activity.sex = "F";
                }
                // The JSON is built by string joining, so pkMember 42, sex M and age 30 give
                // {"pkMember":"42","sex":"M","age":"30"}.
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("healthReport", "{\"pkMember\":\""+pkMember+"\",\"sex\":\""+activity.sex+"\",\"age\":\""+activity.age+"\"}"));
                break;
        }
    }
}
