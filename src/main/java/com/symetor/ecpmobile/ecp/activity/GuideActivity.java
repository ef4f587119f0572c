/*
 * Runs the first-launch guide: on init it reads the stored "first_in_app" flag and either forwards
 * to WelcomeActivity or requests permissions and builds a four-page ViewPager with matching
 * indicator dots. A highlight dot slides over the gray dots as pages scroll, using the dot spacing
 * mDistance, which is measured once after the first layout. On the last page the dots give way to
 * the next button. A click on the next button or the skip text fetches a config value, stores it,
 * sets "first_in_app" and opens MainActivity. The permission result either posts
 * H_Permission_init_OK, which handleMessage turns into application initialisation, or shows a
 * dialog to retry or to open settings. The activity registers with GlobalDataHelper in init and
 * unregisters in onDestroy.
 */
package com.symetor.ecpmobile.ecp.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.app.ECPMobileYNTAPP;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.DialogUtil;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.LoadingDialog2;
import com.symetor.ecpmobile.ecp.viewpager.DepthPageTransformer;
import com.symetor.ecpmobile.ecp.viewpager.GudieViewPagerAdatper;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilebase.PermissionUtil;
import com.symetor.ecpmobilecore.BaseActivity;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.util.EnvironmentHelper;
import com.symetor.ecpmobilecore.util.FileHelper;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 引导页activity
 */
@HALayout(layout = R.layout.activity_guide)
public class GuideActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag for the response log in onClick.
     */
    private static String TAG = GuideActivity.class.getSimpleName();
    /**
     * 引导页viewpager
     */
    @HAFindView(Id = R.id.in_viewpager)
    ViewPager mGuideViewPager;
    /**
     * viewpager中的android控件类的集合
     */
    private List<View> mViewList;
    /**
     * 小圆点
     */
    private ImageView mOneDot, mTwoDot, mThreeDot, mFourDot;
    /**
     * 亮点
     */
    @HAFindView(Id = R.id.iv_light_dots)
    ImageView mImgLight;

    /**
     * 白点容器
     */
    @HAFindView(Id = R.id.in_ll)
    LinearLayout mLinDots;
    /**
     * 两点之间的距离
     */
    private int mDistance;

    /**
     * 最后一页按钮
     */
    @HASetListener(Id = R.id.bt_next)
    Button mBtnNext;

    /**
     * skip按钮
     */
    @HASetListener(Id = R.id.guide_skip)
    TextView mTxtNext;

    /**
     * 引导页背景布局
     */
    @HAFindView(Id = R.id.rel_guide)
    RelativeLayout mRelGuide;

    /**
     * "first_in_app" defaults to false, so a fresh install shows the guide; only a successful
     * onResponse sets it to true.
     */
    @Override
    protected void init() {
        GlobalDataHelper.getInstance().addAty(this);
        //判断是否是第一次进入程序
        if (SharedPreferencesHelper.getInstance().getBoolean("first_in_app", false)) {
            // A returning user skips the guide; as in onResponse, the handler listener is removed
            // before finish.
            IntentHelper.startIntent2Activity(this, WelcomeActivity.class);
            HandlerHelper.getInstance().removeHandleListener(this);
            finish();
        } else {
            //申请权限
            PermissionUtil.checkPermission(this);

            // Pages and dots are built right after the permission request without waiting for its
            // outcome, which arrives later in onRequestPermissionsResult.
            initGuideData();
            initGuideDots();
        }


    }

    /**
     * 初始化引导页面数据
     */
    private void initGuideData() {
        // Page order is fixed; index 3 (mViewList.size() - 1) is the last page that onPageSelected
        // checks to show the next button.
        mViewList = new ArrayList<>();
        View v1 = getLayoutInflater().inflate(R.layout.we_indicator1, null, false);
        View v2 = getLayoutInflater().inflate(R.layout.we_indicator2, null, false);
        View v3 = getLayoutInflater().inflate(R.layout.we_indicator3, null, false);
        View v4 = getLayoutInflater().inflate(R.layout.we_indicator4, null, false);
        mViewList.add(v1);
        mViewList.add(v2);
        mViewList.add(v3);
        mViewList.add(v4);
        mGuideViewPager.setAdapter(new GudieViewPagerAdatper(mViewList));
        //滑动动画
        mGuideViewPager.setPageTransformer(true, new DepthPageTransformer());
    }

    /**
     * 初始化导航点
     */

    private void initGuideDots() {
        // Dots are added in page order, so child i of mLinDots stands for page i, and each dot's
        // listener jumps to that page.
        mOneDot = new ImageView(this);
        mOneDot.setImageResource(R.drawable.gray_dot);
        // One LayoutParams object is shared by all four dots, so each gets the same 40 px right
        // margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        //设定右边距为40
        params.setMargins(0, 0, 40, 0);
        mLinDots.addView(mOneDot, params);

        mTwoDot = new ImageView(this);
        mTwoDot.setImageResource(R.drawable.gray_dot);
        mLinDots.addView(mTwoDot, params);

        mThreeDot = new ImageView(this);
        mThreeDot.setImageResource(R.drawable.gray_dot);
        mLinDots.addView(mThreeDot, params);

        mFourDot = new ImageView(this);
        mFourDot.setImageResource(R.drawable.gray_dot);
        mLinDots.addView(mFourDot, params);

        mOneDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGuideViewPager.setCurrentItem(0);
            }
        });
        mTwoDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGuideViewPager.setCurrentItem(1);
            }
        });
        mThreeDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGuideViewPager.setCurrentItem(2);
            }
        });
        mFourDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGuideViewPager.setCurrentItem(3);
            }
        });
        //测量两点间距的值
        mImgLight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Spacing is child 1's left edge minus child 0's left edge; for example a 20 px
                // dot plus the 40 px margin gives 60. The listener removes itself, so later layout
                // passes keep the first value. Until this runs, mDistance is 0.
                mDistance = mLinDots.getChildAt(1).getLeft() - mLinDots.getChildAt(0).getLeft();
                mImgLight.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }
        });
        //ViewPager滚动监听
        mGuideViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Margin follows the swipe; with mDistance 60, halfway from page 1 to page 2
                // (position 1, offset 0.5) gives 60 × 1.5 = 90 px. The cast requires mImgLight's
                // parent to be a RelativeLayout.
                float leftMargin = mDistance * (position + positionOffset);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImgLight.getLayoutParams();
                params.leftMargin = (int) leftMargin;
                mImgLight.setLayoutParams(params);
            }

            @Override
            public void onPageSelected(int position) {
                // Snaps the highlight to the selected dot exactly; for example page 2 with
                // mDistance 60 gives 120 px.
                float leftMargin = mDistance * position;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImgLight.getLayoutParams();
                params.leftMargin = (int) leftMargin;
                mImgLight.setLayoutParams(params);

                // The last page shows the next button and hides the dots and highlight; swiping
                // back to any earlier page restores them.
                if (position == mViewList.size() - 1) {
                    mBtnNext.setVisibility(View.VISIBLE);
                    mLinDots.setVisibility(View.GONE);
                    mImgLight.setVisibility(View.GONE);
                } else {
                    mBtnNext.setVisibility(View.GONE);
                    mLinDots.setVisibility(View.VISIBLE);
                    mImgLight.setVisibility(View.VISIBLE);
                }
            }

            // Scroll state changes need no handling.
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back goes to IntentHelper.ShutDownAPP instead of the default finish.
        IntentHelper.ShutDownAPP();
    }

    @Override
    public void onClick(View v) {
        // Handles both the next button and the skip text. The loading dialog is dismissed in
        // onResponse, or in onError with a message, leaving the user on the guide to try again.
        LoadingDialog2.getInstance(this).show();

        Map<String, String> params = new HashMap<String, String>();
        // The "name" parameter selects the config entry app.showFinanceFlag.
        params.put("name", "app.showFinanceFlag");

        OkHttpHelper.getHelper()
                .get(this, "https://config.example/home/api/systemconfig/getValue", params, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LoadingDialog2.getInstance(GuideActivity.this).dismiss();
                        Toast.makeText(GuideActivity.this, "获取数据错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG,"response:"+response);
                        // The raw response body is stored unparsed under "show_finance".
                        SharedPreferencesHelper.getInstance().put("show_finance", response);
                        LoadingDialog2.getInstance(GuideActivity.this).dismiss();
                        // The flag is set only on success, so after a failed request the guide
                        // appears again on the next launch.
                        SharedPreferencesHelper.getInstance().put("first_in_app", true);
                        IntentHelper.startIntent2Activity(GuideActivity.this, MainActivity.class);
                        HandlerHelper.getInstance().removeHandleListener(GuideActivity.this);
                        finish();
                    }
                });
    }

    //权限申请
/**
 * 申请权限后的回调方法
 *
 * @param requestCode  我们自己定义的一个权限请求码
 * @param permissions  本次申请的权限数组
 * @param grantResults 申请结果数组，里面可以通过对应的下标与permissions的权限一一对应。
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 is handled; any other code is ignored.
    switch (requestCode) {
        case 1: {
            //读写和电话权限都已授予
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                // Both permissions granted: H_Permission_init_OK reaches handleMessage below, which initialises
                // the application.
                HandlerHelper.getInstance().sendMessage(true,0, IConfig.H_Permission_init_OK);
            } else {
                //选择了始终不再允许
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    /**
                     *如果返回 False，表示 :
                     * 1.用户在上次请求中选择了"禁止"选项,当前需要的权限被禁止了,需要打开权限设置去设置权限
                     * 2.设备策略禁止了该应用取权限
                     */
                    //弹出权限的缺失提示，跳到权限管理页面
                    DialogUtil.getInstance(this).showConfirmDialog("权限获取失败", "应用正常运行的读写权限和电话权限申请失败,应用不可用,请到权限设置处允许权限", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens permission settings, deletes the app temp directory, then
                            // shuts the app down.
                            CommUtil.toPermissionSetting(GuideActivity.this);
                            FileHelper.deleteFile(EnvironmentHelper.getAppTmpDir());
                            IntentHelper.ShutDownAPP();
                        }
                    });
                } else {
                    /**
                     *如果返回 True，表示 :
                     *用户拒绝了某一个权限，但是没有选‘禁止’按钮
                     */
                    //重新申请权限
                    DialogUtil.getInstance(this).showConfirmDialog("提示", "为保证程序正常运行，请允许读写和电话权限", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The user denied without choosing never-ask-again, so confirming the
                            // dialog requests both permissions again.
                            PermissionUtil.checkPermission(GuideActivity.this);
                        }
                    });
                }
            }
        }
    }
}

    @Override
    public void handleMessage(Message msg, boolean isUIThread) {
        // Application-wide initialisation waits for this message, which is sent only when both
        // permissions are granted.
        if (msg.what == IConfig.H_Permission_init_OK){
            ECPMobileYNTAPP.getInstance().init();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addAty in init.
        GlobalDataHelper.getInstance().removeAty(this);
    }
}
