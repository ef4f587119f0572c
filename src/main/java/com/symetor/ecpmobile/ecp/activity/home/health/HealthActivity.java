/*
 * onCreate reads pkMember from the launch data, shows the health data page, then asks the server
 * for the relatives list to fill sex and age. showFragment keeps one fragment per tag in the
 * container. It creates each fragment once, switches between them with hide and show, and colours
 * the two tabs to match. The server reply only writes the public sex and age fields. They stay ""
 * until the reply arrives, and also when the member is not in the list.
 */
package com.symetor.ecpmobile.ecp.activity.home.health;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.symetor.ecpmobile.ecp.bean.RelativesMsgBean;
import com.symetor.ecpmobile.ecp.fragment.ComplexionInfoFragment;
import com.symetor.ecpmobile.ecp.fragment.HealthDataFragment;
import com.symetor.ecpmobile.ecp.utils.GsonUtils;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.utils.StatusBarUtil;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseFragmentActivity;
import com.symetor.ecpmobilecore.annotation.BundleType;
import com.symetor.ecpmobilecore.annotation.HABundle;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.CommHelper;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 健康档案：一个会员的健康数据与气色检测，两个页签切换。
 * Opened with the extra "data" = {"pkMember","pkUser"}; sex and age (read by HealthDataFragment
 * for the expert advice page) come from the relatives list when the member is in it.
 */
@HALayout(layout = R.layout.activity_health)
public class HealthActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * The fragment tags. showFragment also compares against TAG_DATA to decide which fragment to
     * build.
     */
    private static final String TAG = "HealthActivity";
    private static final String TAG_DATA = "health_data";
    private static final String TAG_COMPLEXION = "complexion";

    @HAFindView(Id = R.id.lin_health_activity)
    LinearLayout mLinHealthActivity;

    @HASetListener(Id = R.id.view_back)
    TextView mViewBack;

    @HAFindView(Id = R.id.view_title)
    TextView mViewTitle;

    @HASetListener(Id = R.id.health_tab_data)
    TextView mTabData;

    @HASetListener(Id = R.id.health_tab_complexion)
    TextView mTabComplexion;

    @HAFindView(Id = R.id.health_fragment_container)
    FrameLayout mContainer;

    /**
     * Filled from the "data" extra; onCreate reads pkMember from it.
     */
    @HABundle(name = "data", type = BundleType.JSONOBJECT)
    private JSONObject data;

    /**
     * 性别（"男"/"女"，健康数据页转成 "M"/"F"）
     */
    public String sex = "";
    /**
     * 年龄
     */
    public String age = "";

    /**
     * Set in onCreate before the first showFragment, because both fragments are built with it.
     */
    private String pkMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a non-zero system mode, the root is pushed below the status bar by the bar's
        // height, and the bar is painted white.
        if (StatusBarUtil.getSystemMode(this) != 0) {
            // The cast requires the root's parent to be a FrameLayout.
            FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) mLinHealthActivity.getLayoutParams();
            mParams.setMargins(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
            mLinHealthActivity.setLayoutParams(mParams);
            CommHelper.setWindowStatusBarColor(this, getResources().getColor(R.color.color_ffffff));
            StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.getSystemMode(this));
        }
        mViewBack.setVisibility(View.VISIBLE);
        mViewTitle.setText(getResources().getString(R.string.health_title));
        pkMember = data.optString("pkMember");
        // Shown before the request is sent, so the data page may read sex and age while they are
        // still "".
        showFragment(TAG_DATA);
        getMemberInfo();
    }

    /**
     * Shows the page of the tag, adding it on first use; the other one is hidden.
     */
    private void showFragment(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Looked up by tag, so a fragment added earlier, including one the fragment manager
        // restored, is reused and not added twice.
        Fragment shown = manager.findFragmentByTag(tag);
        if (shown == null) {
            shown = TAG_DATA.equals(tag) ? new HealthDataFragment(pkMember) : new ComplexionInfoFragment(pkMember);
            transaction.add(R.id.health_fragment_container, shown, tag);
        }
        // Every other fragment is hidden rather than removed, so each page keeps its state across
        // tab switches.
        for (Fragment item : manager.getFragments()) {
            if (item != shown) {
                transaction.hide(item);
            }
        }
        transaction.show(shown);
        // commitAllowingStateLoss avoids the IllegalStateException that commit throws after the
        // state is saved. The cost is that this change can be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
        boolean dataShown = TAG_DATA.equals(tag);
        mTabData.setSelected(dataShown);
        mTabComplexion.setSelected(!dataShown);
        // For TAG_COMPLEXION, dataShown is false, so the data tab gets color_888888 and the
        // complexion tab color_FCA609.
        mTabData.setTextColor(getResources().getColor(dataShown ? R.color.color_FCA609 : R.color.color_888888));
        mTabComplexion.setTextColor(getResources().getColor(dataShown ? R.color.color_888888 : R.color.color_FCA609));
    }

    /**
     * 从关联人列表中取该会员的性别和年龄
     */
    private void getMemberInfo() {
        Map<String, String> map = new HashMap<>();
        // Query parameters of the relatives list request; pkOrg is sent empty.
        map.put("pkOrg", "");
        map.put("status", "Normal");
        map.put("deleteFlag", "UnDeleted");
        OkHttpHelper.getHelper().get(this, "https://mobile.health.example/home/api/member/querymemberbypersonal", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failure is only logged, and sex and age keep their current values.
                Log.e(TAG, "member:" + e.toString());
            }

            @Override
            public void onResponse(String response, int id) {
                List<RelativesMsgBean> beans = GsonUtils.genObj(response, new TypeToken<List<RelativesMsgBean>>() {
                });
                // A null list leaves the fields as they were.
                if (beans == null) {
                    return;
                }
                for (RelativesMsgBean bean : beans) {
                    // The first matching member wins. TextUtils.equals also treats two nulls as
                    // equal.
                    if (TextUtils.equals(pkMember, bean.getPkMember())) {
                        // A null sex becomes "" and an age of 0 becomes "", so readers see "" for
                        // unknown values and never "null" or "0".
                        sex = bean.getSex() == null ? "" : bean.getSex();
                        age = bean.getAge() == 0 ? "" : String.valueOf(bean.getAge());
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_back:
                finish();
                break;
            case R.id.health_tab_data:
                showFragment(TAG_DATA);
                break;
            case R.id.health_tab_complexion:
                showFragment(TAG_COMPLEXION);
                break;
            default:
                break;
        }
    }
}
