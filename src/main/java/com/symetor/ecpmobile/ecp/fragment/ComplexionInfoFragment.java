/*
 * Shows one member's complexion analysis. init reads the member id from the fragment arguments,
 * sets up the list with an empty adapter, then posts the id and fills the views from the first
 * record of the response's "Emirror" array. A network error, an empty or null list, or any
 * exception while parsing shows the no-data layout and hides the data layout. The evaluation score
 * sets the ring's color band and its animated progress, and the complexion text is split into list
 * rows. A click opens WebActivity with the member id, and onDestroyView stops the ring animation.
 */
package com.symetor.ecpmobile.ecp.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.adapter.ComplexionInfoAdapter;
import com.symetor.ecpmobile.ecp.bean.ComplexionInfoBean;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.GsonUtils;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.CircleProgressBarView;
import com.symetor.ecpmobile.ecp.view.RecycleViewDivider;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseFragment;
import com.symetor.ecpmobilecore.annotation.HFFindView;
import com.symetor.ecpmobilecore.annotation.HFLayout;
import com.symetor.ecpmobilecore.annotation.HFSetListener;
import com.symetor.ecpmobilecore.json.JSONArray;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

@HFLayout(layout = R.layout.fragment_complexion_info)
public class ComplexionInfoFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "ComplexionInfoFragment";

    @HFFindView(Id = R.id.complexion_circle_view)
    CircleProgressBarView mCircleProgressBarView;

    @HFFindView(Id = R.id.complexion_no_data)
    LinearLayout mLinNoData;

    @HFFindView(Id = R.id.lin_complexion_data)
    LinearLayout mLinComplexionData;

    @HFFindView(Id = R.id.complexion_info_result)
    TextView mTxtComplexionResult;

    @HFFindView(Id = R.id.complexion_info_desc)
    TextView mTxtComplexionDesc;

    /**
     * onClick never checks the view id, so every view wired to this fragment's listener opens the
     * same page.
     */
    @HFSetListener(Id = R.id.complexion_info_all)
    TextView mTxtAllInfo;

    @HFFindView(Id = R.id.complexion_info_detail)
    RecyclerView mComplexionRecycler;

    private ComplexionInfoAdapter adapter;

    /**
     * Filled in init from the arguments; it is sent as the request parameter and embedded in the
     * detail link.
     */
    private String pkMember;

    /**
     * A fragment recreated by the system uses this constructor; the member id for the request and
     * the detail link comes back with its arguments.
     */
    public ComplexionInfoFragment() {
    }

    /**
     * The id is not kept in a field here; init reads it back from the arguments.
     */
    @SuppressLint("ValidFragment")
    public ComplexionInfoFragment(String pkMember) {
        Bundle args = new Bundle();
        args.putString("pkMember", pkMember);
        setArguments(args);
    }

    @Override
    public void init() {
        super.init();
        pkMember = getArguments().getString("pkMember");
        mComplexionRecycler.setLayoutManager(new LinearLayoutManager(mActivity));
        mComplexionRecycler.setItemAnimator(new DefaultItemAnimator());
        mComplexionRecycler.addItemDecoration(new RecycleViewDivider(
                mActivity, LinearLayoutManager.VERTICAL, 2, getResources()
                .getColor(R.color.color_ffffff)));
        // Starts with an empty array, so the list shows no rows until a successful response calls
        // refresh.
        adapter = new ComplexionInfoAdapter(mActivity, new String[]{});
        mComplexionRecycler.setAdapter(adapter);
        // With nested scrolling off, the list moves with its scrolling parent instead of scrolling
        // on its own.
        mComplexionRecycler.setNestedScrollingEnabled(false);
        mComplexionRecycler.setHasFixedSize(true);
        Map<String, String> params = new HashMap<>();
        params.put("pkMember", pkMember);
        OkHttpHelper.getHelper().post(mActivity,
                "https://health-api.example/home/api/complexiondata/queryComplexionDataByMember",
                params, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e(TAG, "complexion:" + e.toString());
                // On failure, the placeholder replaces the data block, so the two layouts are
                // never shown together.
                mLinNoData.setVisibility(View.VISIBLE);
                mLinComplexionData.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "complexion:" + response);
                try {
                    // Any exception from here to the end of the block, such as a missing key or a
                    // malformed field, lands in the catch below.
                    JSONObject json = new JSONObject(response);
                    JSONArray array = json.getJSONArray("Emirror");
                    List<ComplexionInfoBean> list = GsonUtils.genObj(
                            array.toString(), new TypeToken<List<ComplexionInfoBean>>() {
                            });
                    if (list != null && list.size() > 0) {
                        mLinNoData.setVisibility(View.GONE);
                        mLinComplexionData.setVisibility(View.VISIBLE);
                        // Only the first record is shown; any other records are ignored.
                        mTxtComplexionResult.setText("分析结果：" + list.get(0).getAnalysisResult());
                        mTxtComplexionDesc.setText("检测的评估指数为" + list.get(0).getEvaluationIndex()
                                + "分，指标较多，建议你择期去医院，排除疾病风险");

                        // A value such as "85.5" gives 85.5. Text that is not a number throws, and
                        // the catch then hides the text just set.
                        float complexionNumber = Float.parseFloat(list.get(0).getEvaluationIndex());
                        // Bands: 90 and up, 70 up to below 90, 60 up to below 70, and everything
                        // else. For example, 69.9 falls in the third band, 59 in the last, and a
                        // NaN score fails every test and also takes the last color.
                        if (complexionNumber >= 90) {
                            mCircleProgressBarView.setProgressColor(0xff18db75);
                        } else if (complexionNumber >= 70 && complexionNumber < 90) {
                            mCircleProgressBarView.setProgressColor(0xfffbbb3b);
                        } else if (complexionNumber >= 60 && complexionNumber < 70) {
                            mCircleProgressBarView.setProgressColor(0xfff88235);
                        } else {
                            mCircleProgressBarView.setProgressColor(0xfffd5441);
                        }
                        // The target value is set before the animation starts; the listener does
                        // nothing with progress updates.
                        mCircleProgressBarView.setProgressWithAnimation(complexionNumber);
                        mCircleProgressBarView.setProgressListener(new CircleProgressBarView.ProgressListener() {
                            @Override
                            public void currentProgressListener(float currentProgressValue) {

                            }
                        });
                        mCircleProgressBarView.startProgressAnimation();

                        // The regex in replaceAll matches a literal backslash followed by n and
                        // removes it, while split breaks on real newline characters. So "a\nb"
                        // with a real newline gives two rows, the escaped text a\nb becomes the
                        // single row "ab", and trailing empty pieces are dropped.
                        String[] datas = list.get(0).getFaceComplexion().replaceAll("\\\\n", "").split("\\n");
                        adapter.refresh(datas);

                    } else {
                        mLinNoData.setVisibility(View.VISIBLE);
                        mLinComplexionData.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    mLinNoData.setVisibility(View.VISIBLE);
                    mLinComplexionData.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ring animation when the fragment's view goes away.
        mCircleProgressBarView.stopProgressAnimation();
    }

    @Override
    public void onClick(View v) {
        // The JSON is built by string concatenation, so id 42 gives {"pkMember":"42"}, passed
        // under the key "qiseInfo".
        IntentHelper.startIntent2Activity(mActivity, WebActivity.class,
                CommUtil.getWebParams("qiseInfo", "{\"pkMember\":\"" + pkMember + "\"}"));

    }

}
