/*
 * Hosts the home screen: a header with the city label and a message badge, above a container
 * holding a children's home and a parent's home fragment. showHome shows one of the two, based on
 * login and check-in status. The city comes from the stored current_city preference. A location
 * lookup overwrites it only when no real city was chosen or it already matches, and city changes
 * are pushed to both child fragments. The message badge comes from a server count, fetched only
 * for a logged-in member. init requests coarse location, and a granted request runs the location
 * lookup again.
 */
package com.symetor.ecpmobile.ecp.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.activity.CityActivity;
import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilebase.PermissionUtil;
import com.symetor.ecpmobilecore.BaseFragment;
import com.symetor.ecpmobilecore.annotation.HFFindView;
import com.symetor.ecpmobilecore.annotation.HFLayout;
import com.symetor.ecpmobilecore.annotation.HFSetListener;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

@HFLayout(layout = R.layout.fragment_home)
public class HomeFragment extends BaseFragment implements View.OnClickListener {


    @HFSetListener(Id = R.id.txt_location_view)
    TextView mTxtLocation;
    @HFSetListener(Id = R.id.rel_message_view)
    RelativeLayout mRelMsg;
    @HFFindView(Id = R.id.msg_view_num)
    TextView mTxtMsgNum;


    /**
     * Last city pushed to the child fragments; comparing against it keeps getOrgByCity from being
     * called again for an unchanged city.
     */
    private String currentCity;
    /**
     * Both child fragments live in home_fragment_container, and showHome keeps exactly one of them
     * visible.
     */
    private HomeChildrenFragment mChildrenFragment;
    private HomeParentFragment mParentFragment;

    private FragmentManager manager;

    @Override
    public void init() {
        super.init();
        manager = getChildFragmentManager();
        // A recreated fragment finds its children restored in the child manager and keeps them.
        mChildrenFragment = (HomeChildrenFragment) manager.findFragmentByTag(childrenTag);
        mParentFragment = (HomeParentFragment) manager.findFragmentByTag("parent");
        // When the children's fragment is missing, both are created fresh, so the pair is always
        // added together.
        if (mChildrenFragment == null) {
            mChildrenFragment = new HomeChildrenFragment();
            mParentFragment = new HomeParentFragment();
        }
        addFragments(mChildrenFragment);
        initData();
        // initData already runs showHome, the message count and a first location lookup; the
        // permission result can trigger a second lookup.
        requestLocationPermission();
    }

    private void requestLocationPermission() {
        // The request code must match the check in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},PermissionUtil.CODE_LOCATION);

    }

    /**
     * Used both as the children's fragment tag and as the name of the back stack entry that marks
     * the pair as added.
     */
    private final String childrenTag = "children";

    private void addFragments(HomeChildrenFragment mChildrenFragment) {
        // An existing child back stack entry means the pair was added before, so a recreated
        // fragment does not add duplicates.
        if (manager.getBackStackEntryCount() <= 0) {
            FragmentTransaction transaction = manager.beginTransaction();
            // Recording the add on the back stack is what makes the entry count above work as an
            // "already added" flag.
            transaction.addToBackStack(childrenTag);
            transaction.add(R.id.home_fragment_container, mChildrenFragment, childrenTag);
            transaction.add(R.id.home_fragment_container, mParentFragment, "parent");
            transaction.show(mChildrenFragment);
            transaction.commit();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_location_view:
                IntentHelper.startIntent2Activity(mActivity, CityActivity.class);
                break;
            case R.id.rel_message_view:
                IntentHelper.startIntent2Activity(mActivity, WebActivity.class, CommUtil.getWebParams("msg", ""));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while hidden; onHiddenChanged refreshes the home and the city when the fragment is
        // shown, but not the message count.
        if (!isHidden()){
           showHome();
           getMessageNumber();
            setCurrentCity();
            // Each visible resume also refreshes the children's home data.
            mChildrenFragment.initData();
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showHome();
            setCurrentCity();
            mChildrenFragment.initData();
        }
    }

    private void setCurrentCity() {
        String city = SharedPreferencesHelper.getInstance().getString("current_city", "全国");
        // Only a change runs the update. On the first call currentCity is null, so a non-null
        // stored city always gets through.
        if (!TextUtils.equals(currentCity, city)) {
            currentCity = city;
            // An empty stored city is shown as 全国. The parent receives the displayed text, while
            // the children receive the raw stored value.
            mTxtLocation.setText(TextUtils.isEmpty(currentCity) ? "全国" : currentCity);
            mParentFragment.setCurrentCity(mTxtLocation.getText().toString());
            mChildrenFragment.getOrgByCity(currentCity);
        }
    }

    /**
     * 初始化位置信息
     */
    private void initLocation() {
        // The callback may deliver an empty location, which is treated as 全国 and not stored as
        // local_city.
        CommUtil.getLocationCity(mActivity, new CCBCallBack() {
            @Override
            public void callback(Object obj) {
                String location = (String) obj;
                if (!TextUtils.isEmpty(location)) {
                    // 当前定位所在的城市
                    location = location.replace("市", "");
                    GlobalDataHelper.getInstance().put("local_city", location);
                } else {
                    location = "全国";
                }
                String storageCity = SharedPreferencesHelper.getInstance().getString("current_city",
                        null);
                // A stored 全国 or empty city is replaced by the located one, and so is a stored
                // city equal to it. A different city the user picked stays, as does any stored
                // city when location fails.
                if (TextUtils.isEmpty(storageCity) || "全国".equals(storageCity)
                        || location.equals(storageCity)) {//未选过城市或已是定位城市时采用定位结果

                    SharedPreferencesHelper.getInstance().put("current_city", location);
                    mTxtLocation.setText(location);
                    mParentFragment.setCurrentCity(location);
                    // The label and the parent are always updated here, but the children reload
                    // only when the city differs from currentCity.
                    if (!TextUtils.equals(location, currentCity)) {
                        currentCity = location;
                        mChildrenFragment.getOrgByCity(currentCity);
                    }
                }

            }
        });
    }

    public void initData() {
        showHome();
        getMessageNumber();
        initLocation();
    }

    /**
     * A logged-in member checked into an institution gets the parent home, others the children's.
     */
    public void showHome() {
        // Check-in needs loginStatus to be true and a non-empty intatus_name entry in the global
        // cache.
        boolean checkIn = CommUtil.getStatus("loginStatus") && !TextUtils.isEmpty(GlobalDataHelper.getInstance().get("intatus_name"));
        mParentFragment.checkIn(checkIn);
        // commitAllowingStateLoss lets this run from resume and network callbacks even after state
        // is saved, at the cost of the change being lost if the state is restored.
        manager.beginTransaction().show(checkIn ? mParentFragment : mChildrenFragment)
                .hide(checkIn ? mChildrenFragment : mParentFragment).commitAllowingStateLoss();
    }

    /**
     * 获取消息数
     */
    private void getMessageNumber() {

        // The count is requested only when a member id is stored and the login status is set.
        if (!TextUtils.isEmpty(CommUtil.getString("pkMember")) && CommUtil.getStatus("loginStatus")){
            Map<String,String> map = new HashMap<>();
            map.put("target", CommUtil.getString("pkMember"));
            OkHttpHelper.getHelper().get(mActivity, "https://mhealth.health-platform.example/home/api/remindmessage/hasreminds",map, new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {

                }

                @Override
                public void onResponse(String response, int id) {
                    try {
                        // The body must be a plain number. For example, "0" hides the badge, "3"
                        // shows 3, and a non-numeric body hides it through the catch below.
                        Long num = Long.parseLong(response);
                        if (num==0){
                            mTxtMsgNum.setVisibility(View.INVISIBLE);
                        }else {
                            mTxtMsgNum.setVisibility(View.VISIBLE);
                            mTxtMsgNum.setText(""+num);
                        }
                    }catch (Exception e){
                        mTxtMsgNum.setVisibility(View.INVISIBLE);

                    }

                }
            });
        }else{
            // Logged-out users, or those with no stored member id, never see the badge.
            mTxtMsgNum.setVisibility(View.INVISIBLE);

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only CODE_LOCATION is handled. After a denial it asks again only while a rationale should be
        // shown; once the user picks "don't ask again", nothing more happens.
        if (requestCode == PermissionUtil.CODE_LOCATION && grantResults.length > 0)
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initLocation();
            }else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)){
                    Toast.makeText(getContext(),"请允许权限以进行定位",Toast.LENGTH_SHORT).show();
                    requestLocationPermission();//再次申请权限
                }
            }
    }

}
