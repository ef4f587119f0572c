/*
 * Shows the details of one reminder taken from a JSONObject bound to the "data" extra and to the
 * "data" instance-state entry. onCreate fills the title, time, repetition and remark views from
 * the keys "name", "time", "repitition" and "other", and the back view finishes the screen.
 */
package com.symetor.ecpmobile.ecp.activity.home.remind;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.utils.StatusBarUtil;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseFragmentActivity;
import com.symetor.ecpmobilecore.annotation.BundleType;
import com.symetor.ecpmobilecore.annotation.HABundle;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HAInstanceState;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.CommHelper;

/**
 * 用药提醒个体详细信息
 */
@HALayout(layout = R.layout.activity_home_remind_detail)
public class MemoRemindDetailActivity extends BaseFragmentActivity implements View.OnClickListener {
    
    @HAFindView(Id = R.id.remind_detail_from)
    TextView mDetailFrom;
    
    @HAFindView(Id = R.id.remind_detail_pic)
    ImageView mDetailPic;
    
    @HAFindView(Id = R.id.remind_detail_remark)
    TextView mDetailRemark;
    
    @HAFindView(Id = R.id.remind_detail_repitition)
    TextView mDetailRepitition;
    
    @HAFindView(Id = R.id.remind_detail_time)
    TextView mDetailTime;
    
    @HAFindView(Id = R.id.remind_detail_title)
    TextView mDetailTitle;
    
    @HAFindView(Id = R.id.lin_remind_detail_activity)
    LinearLayout mLinDetailActivity;
    
    @HASetListener(Id = R.id.view_back)
    TextView mViewBack;
    
    @HAFindView(Id = R.id.view_title)
    TextView mViewTitle;
    
    /**
     * The two annotations tie this object to the "data" extra and to the "data" entry of the saved
     * instance state.
     */
    @HABundle(name = "data", type = BundleType.JSONOBJECT)
    @HAInstanceState(name = "data", type = BundleType.JSONOBJECT)
    private JSONObject obj;

    /**
     * Gives obj a non-null empty JSONObject from construction, before onCreate reads any key from
     * it.
     */
    public MemoRemindDetailActivity() {
        obj = new JSONObject();
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same status bar handling as the reminder list: with a nonzero system mode the root
        // layout is pushed down by the status bar height, and the bar is made white with light
        // mode applied.
        if (StatusBarUtil.getSystemMode(this) != 0) {
            FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) mLinDetailActivity.getLayoutParams();
            mParams.setMargins(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
            mLinDetailActivity.setLayoutParams(mParams);
            CommHelper.setWindowStatusBarColor(this, getResources().getColor(R.color.color_ffffff));
            StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.getSystemMode(this));
        }
        mViewBack.setVisibility(View.VISIBLE);
        mViewTitle.setText(getResources().getString(R.string.memo_remind_detail));
        mDetailTitle.setText(obj.getString("name"));
        // Each value is shown after a fixed label, e.g. a "time" of "08:00" appears as 时间:08:00;
        // the repetition and remark lines follow the same pattern.
        mDetailTime.setText("时间:" + obj.getString("time"));
        mDetailRepitition.setText("重复:" + obj.getString("repitition"));
        mDetailRemark.setText("备注:" + obj.getString("other"));
    }

    @Override
    public void onClick(View v) {
        // Only the back view is handled; any other id reaches the empty default branch.
        switch (v.getId()) {
            case R.id.view_back:
                finish();
                break;
            default:
                break;
        }
    }
}
