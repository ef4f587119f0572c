/*
 * Asks the user to redraw their saved gesture and reports success to the caller when it matches.
 * The saved gesture is read from shared preferences under a key built from the current user id.
 * The lock view's OnSettingFinish callback compares each drawn result with that value. A match
 * finishes with IConfig.GESTURE_SET_SUCCESS, and when the launch extra "status" is 2 it first
 * deletes the saved gesture. The forget link opens a web page instead of verifying.
 */
package com.symetor.ecpmobile.ecp.activity.gesture;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ccb.secapi.R;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.StatusBarUtil;
import com.symetor.ecpmobile.ecp.view.gridlock.GestureLockView;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilecore.BaseActivity;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.util.CommHelper;
import com.symetor.ecpmobilecore.util.IntentHelper;

@HALayout(layout = R.layout.activity_gesture)
public class GestureActivity extends BaseActivity implements View.OnClickListener {

    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.txt_gesture_title)
    TextView mTxtTitle;
    @HASetListener(Id = com.symetor.ecpmobile.ynt.R.id.txt_forget_gesture)
    TextView mTxtForget;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.rel_gesture)
    RelativeLayout mRelGesture;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.gesture_lock_view)
    GestureLockView mGestureLockView;

    /**
     * Launch mode taken from the "status" extra, defaulting to 0. Only the value 2 changes
     * behaviour: the saved gesture is cleared after a successful match.
     */
    private int status;
    private String password = null;
    /**
     * Per-user preference key. For example, a user id of "u1" gives "gesture_password_u1".
     * GestureModifyActivity builds the same key when it saves.
     */
    private String passwordKey;

    @Override
    protected void init() {
        super.init();
        // For any non-zero system mode, the gesture area is pushed down by the status-bar height,
        // and the bar is painted white with light-mode icons applied.
        if (StatusBarUtil.getSystemMode(this) != 0) {
            FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) mRelGesture.getLayoutParams();
            mParams.setMargins(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
            mRelGesture.setLayoutParams(mParams);
            CommHelper.setWindowStatusBarColor(this, getResources().getColor(com.symetor.ecpmobile.ynt.R.color.color_ffffff));
            StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.getSystemMode(this));
        }
        GlobalDataHelper.getInstance().addAty(this);
        status = getIntent().getIntExtra("status", 0);
        passwordKey = "gesture_password_" + CommUtil.getString("usrId");
        // Defaults to "" when nothing is saved. Empty drawings are ignored below, so with no saved
        // gesture no drawing can ever match.
        password = SharedPreferencesHelper.getInstance().getString(passwordKey, "");
        mGestureLockView.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {

            @Override
            public void OnSettingFinish(String result) {
                if (!TextUtils.isEmpty(result)) {
                    if (TextUtils.equals(password, result)) {
                        // Deleting happens before finish, so the caller already sees the gesture
                        // removed when it handles the success result.
                        if (status == 2) {
                            //清除原密码
                            SharedPreferencesHelper.getInstance().clear(passwordKey);
                        }
                        mGestureLockView.revert();
                        // The caller can tell this result apart from a back press, which finishes
                        // without calling setResult.
                        setResult(IConfig.GESTURE_SET_SUCCESS, new Intent());
                        finish();
                    } else {
                        Toast.makeText(GestureActivity.this, "手势密码验证错误，请重新输入", Toast.LENGTH_SHORT).show();
                        // On a mismatch the view resets for another attempt. There is no limit on
                        // retries in this screen.
                        mGestureLockView.revert();
                    }
                }
            }

            @Override
            public void OnGestureFinish(boolean success) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaves without setting a result, so the caller does not receive GESTURE_SET_SUCCESS.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalDataHelper.getInstance().removeAty(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.symetor.ecpmobile.ynt.R.id.txt_forget_gesture:
                // Opens the web screen with the "forgetLoginPwd" parameters instead of verifying a
                // gesture.
                IntentHelper.startIntent2Activity(this, WebActivity.class, CommUtil.getWebParams("forgetLoginPwd", ""));
                break;
            default:
                break;
        }
    }
}
