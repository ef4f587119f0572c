/*
 * Shows the reminders of one member in a swipe list and lets the user add, edit or delete them.
 * The member id arrives as the int extra "data" and is sent as the "target" parameter of each
 * query. Every onResume runs initRemindData, which shows a loading dialog, queries the remind
 * settings and, on success, installs a new ListViewSlideAdapter whose edit and delete callbacks
 * lead to editRemind and deleteRemind. A successful delete calls initRemindData again, and coming
 * back from AddRemindActivity triggers onResume, so both paths reload the list.
 */
package com.symetor.ecpmobile.ecp.activity.home.remind;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.adapter.ListViewSlideAdapter;
import com.symetor.ecpmobile.ecp.bean.MemoRemindBean;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.utils.StatusBarUtil;
import com.symetor.ecpmobile.ecp.view.LoadingDialog2;
import com.symetor.ecpmobile.ecp.view.SlideListView;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseFragmentActivity;
import com.symetor.ecpmobilecore.annotation.BundleType;
import com.symetor.ecpmobilecore.annotation.HABundle;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.util.CommHelper;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 用药提醒个体
 */
@HALayout(layout = R.layout.activity_home_memo_remind)
public class MemoRemindActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Log tag shared by the query and delete callbacks; their messages are prefixed "query:" or
     * "delete:" to tell them apart.
     */
    private static final String TAG = "MemoRemindActivity";
    private ListViewSlideAdapter adapter;
    
    @HASetListener(Id = R.id.view_right_picture)
    ImageView mImgRightPic;
    
    @HAFindView(Id = R.id.lin_memo_remind_activity)
    LinearLayout mLinMemoActivity;
    
    @HAFindView(Id = R.id.list_memo_reminds)
    SlideListView mSlideRemindView;
    
    @HASetListener(Id = R.id.view_back)
    TextView mViewBack;
    
    @HAFindView(Id = R.id.view_title)
    TextView mViewTitle;
    
    /**
     * Member id bound from the "data" extra; sent as "target" in queries and handed to
     * AddRemindActivity as "pkMember".
     */
    @HABundle(name = "data", type = BundleType.INT)
    private int pkMember;
    
    private List<MemoRemindBean> reminds;
    private boolean isEdit = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The injected views are used right after super.onCreate, so they must be bound by then.
        // Only when getSystemMode returns nonzero is the root pushed down by the status bar
        // height, the bar coloured white and light mode set for that same mode value.
        if (StatusBarUtil.getSystemMode(this) != 0) {
            // The cast needs the parent of the root LinearLayout to be a FrameLayout; any other
            // parent type throws ClassCastException here.
            FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) mLinMemoActivity.getLayoutParams();
            mParams.setMargins(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
            mLinMemoActivity.setLayoutParams(mParams);
            CommHelper.setWindowStatusBarColor(this, getResources().getColor(R.color.color_ffffff));
            StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.getSystemMode(this));
        }
        mViewTitle.setText(getResources().getString(R.string.memo_remind));
        mViewBack.setVisibility(View.VISIBLE);
        mImgRightPic.setVisibility(View.VISIBLE);
        mImgRightPic.setBackground(getResources().getDrawable(R.drawable.add_picture));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list each time the screen comes back,
        // such as after AddRemindActivity closes.
        initRemindData();
    }
    
    private void initRemindData() {
        LoadingDialog2.getInstance(this).show();
        Map<String, String> map = new HashMap<>();
        // Appending "" turns the int into its decimal text, e.g. 12 becomes "12".
        map.put("target", pkMember + "");
        OkHttpHelper.getHelper().get(this, "https://service.example/home/api/remindsettings/query", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // On failure the dialog is closed and the list view keeps whatever adapter it had
                // before.
                Log.e(TAG, "query:" + e.toString());
                LoadingDialog2.getInstance(MemoRemindActivity.this).dismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "query:" + response);
                LoadingDialog2.getInstance(MemoRemindActivity.this).dismiss();
                List<String> list = new ArrayList<>();
                // Each successful response replaces the adapter and registers the edit and delete
                // listener again, so a reload after a delete rebinds the callbacks too.
                adapter = new ListViewSlideAdapter(MemoRemindActivity.this, list);
                mSlideRemindView.setAdapter(adapter);

                // 设置编辑和删除监听
                adapter.setOnClickListenerEditOrDelete(new ListViewSlideAdapter.OnClickListenerEditOrDelete() {

                    @Override
                    public void OnClickListenerEdit(int position) {
                        editRemind(position);
                    }

                    @Override
                    public void OnClickListenerDelete(int position) {
                        deleteRemind(position);
                    }
                });
            }
        });
    }
    
    /**
     * Opens AddRemindActivity with pkMember and a "data" string, unlike the add button in onClick,
     * which passes only pkMember.
     */
    private void editRemind(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("pkMember", pkMember);
        bundle.putString("data", "");
        IntentHelper.startIntent2Activity(this, AddRemindActivity.class, bundle);
    }
    
    private void deleteRemind(int position) {
        LoadingDialog2.getInstance(this).show();
        Map<String, String> map = new HashMap<>();
        map.put("pkRemindSettings", "");
        map.put("version", "");
        OkHttpHelper.getHelper().get(this, "https://service.example/home/api/remindsettings/delete", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e(TAG, "delete:" + e.toString());
                LoadingDialog2.getInstance(MemoRemindActivity.this).dismiss();
                Toast.makeText(MemoRemindActivity.this, "删除数据失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "delete:" + response);
                Toast.makeText(MemoRemindActivity.this, "删除数据成功", Toast.LENGTH_SHORT).show();
                // The list is re-queried from the server instead of dropping the row locally, so
                // what is shown follows the server state after the delete.
                initRemindData();
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        // Only the back view and the right picture are handled; clicks from any other view id fall
        // through with no effect.
        switch (v.getId()) {
            case R.id.view_back:
                finish();
                break;
            case R.id.view_right_picture:
                Bundle bundle = new Bundle();
                bundle.putInt("pkMember", pkMember);
                IntentHelper.startIntent2Activity(MemoRemindActivity.this, AddRemindActivity.class, bundle);
                break;
        }
    }
}
