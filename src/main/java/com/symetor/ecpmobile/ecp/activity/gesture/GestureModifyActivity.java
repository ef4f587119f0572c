/*
 * Changes the saved gesture in three stages driven by the lock view's OnSettingFinish callback.
 * First the old gesture must match the value stored under the per-user key. The next drawing
 * becomes the candidate, and its cells are previewed on nine thumbnails. A third drawing must
 * equal the candidate before it is written back to shared preferences and the screen finishes with
 * IConfig.GESTURE_SET_SUCCESS. Two fields track the stage. `modifying` flips once the old gesture
 * is verified, and `newPassword` being null or set separates "draw new" from "confirm". The reset
 * link clears `newPassword` to restart the new-gesture step.
 */
package com.symetor.ecpmobile.ecp.activity.gesture;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ccb.secapi.R;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@HALayout(layout = R.layout.activity_gesture_modify)
public class GestureModifyActivity extends BaseActivity implements View.OnClickListener {

    @HASetListener(Id = com.symetor.ecpmobile.ynt.R.id.view_back)
    TextView mViewBack;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.view_title)
    TextView mViewTitle;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.txt_gesture_title)
    TextView mTxtTitle;
    @HASetListener(Id = com.symetor.ecpmobile.ynt.R.id.txt_revert_gesture)
    TextView mTxtRevert;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.rel_gesture)
    RelativeLayout mRelGesture;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.rel_gesture_result)
    RelativeLayout mRelGestureResult;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.gesture_lock_view)
    GestureLockView mGestureLockView;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.img_gesture_0)
    ImageView mImgGesture_0;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.img_gesture_1)
    ImageView mImgGesture_1;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.img_gesture_2)
    ImageView mImgGesture_2;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.img_gesture_3)
    ImageView mImgGesture_3;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.img_gesture_4)
    ImageView mImgGesture_4;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.img_gesture_5)
    ImageView mImgGesture_5;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.img_gesture_6)
    ImageView mImgGesture_6;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.img_gesture_7)
    ImageView mImgGesture_7;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.img_gesture_8)
    ImageView mImgGesture_8;

    /**
     * Thumbnail views for the preview. Index i stands for the character of digit i in a gesture
     * result.
     */
    private List<ImageView> mImages;
    /**
     * False while the old gesture is still being checked. Once it becomes true, the old gesture is
     * never asked for again in this screen.
     */
    private boolean modifying = false;
    private String oldPassword = null;
    /**
     * Null while waiting for the first drawing of the new gesture. Once set, each later drawing is
     * compared against it as a confirmation.
     */
    private String newPassword = null;

    @Override
    protected void init() {
        super.init();
        if (StatusBarUtil.getSystemMode(this) != 0) {
            FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) mRelGesture.getLayoutParams();
            mParams.setMargins(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
            mRelGesture.setLayoutParams(mParams);
            CommHelper.setWindowStatusBarColor(this, getResources().getColor(com.symetor.ecpmobile.ynt.R.color.color_ffffff));
            StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.getSystemMode(this));
        }
        GlobalDataHelper.getInstance().addAty(this);
        mViewTitle.setText("修改手势密码");
        // The order of insertion matters: position i must be the thumbnail for cell i, because the
        // preview loop looks up digit i by list index.
        mImages = new ArrayList<>();
        mImages.add(mImgGesture_0);
        mImages.add(mImgGesture_1);
        mImages.add(mImgGesture_2);
        mImages.add(mImgGesture_3);
        mImages.add(mImgGesture_4);
        mImages.add(mImgGesture_5);
        mImages.add(mImgGesture_6);
        mImages.add(mImgGesture_7);
        mImages.add(mImgGesture_8);
        String key = "gesture_password_" + CommUtil.getString("usrId");
        // Defaults to "" when nothing is saved. Every accepted drawing has at least five
        // characters, so a user without a saved gesture can never pass the first stage.
        oldPassword = SharedPreferencesHelper.getInstance().getString(key, "");
        mGestureLockView.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {

            @Override
            public void OnSettingFinish(String result) {
                // The five-character minimum applies at every stage, including the old-gesture
                // check. For example, a four-character result such as "0124" is rejected with a
                // toast and the view resets.
                if (!TextUtils.isEmpty(result) && result.length() >= 5) {
                    if (modifying) {
                        if (newPassword == null) {
                            newPassword = result;
                            mTxtTitle.setText("再次设置手势密码");
                            mGestureLockView.revert();
                            // Marks each cell whose digit appears anywhere in the result. For
                            // example, "01258" highlights thumbnails 0, 1, 2, 5 and 8 and leaves
                            // the rest unselected. Only which cells were used is shown, not the
                            // drawing order.
                            for (int i=0; i<mImages.size(); i ++) {
                                if (result.contains(String.valueOf(i))) {
                                    mImages.get(i).setBackground(getResources().getDrawable(com.symetor.ecpmobile.ynt.R.drawable.gesture_selected));
                                } else {
                                    mImages.get(i).setBackground(getResources().getDrawable(com.symetor.ecpmobile.ynt.R.drawable.gesture_unselected));
                                }
                            }
                            // The preview stays visible through confirmation. Only the reset link
                            // hides it again.
                            mRelGestureResult.setVisibility(View.VISIBLE);
                        } else {
                            if (TextUtils.equals(newPassword, result)) {
                                Toast.makeText(GestureModifyActivity.this, "手势密码修改成功", Toast.LENGTH_SHORT).show();
                                String key = "gesture_password_" + CommUtil.getString("usrId");
                                // Overwrites the same per-user key read at startup, replacing the
                                // old gesture directly.
                                SharedPreferencesHelper.getInstance().put(key, result);
                                mGestureLockView.revert();
                                setResult(IConfig.GESTURE_SET_SUCCESS, new Intent());
                                finish();
                            } else {
                                mTxtTitle.setText("与首次绘制不一致，请再次绘制");
                                mTxtTitle.setTextColor(getResources().getColor(com.symetor.ecpmobile.ynt.R.color.color_FF594A));
                                // After a mismatch, newPassword is kept, so the next drawing is
                                // again compared to the first new one. The title stays in the
                                // error colour until the reset link restores it.
                                mGestureLockView.error();
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Cancelling inside the task makes this one-shot Timer
                                        // release its thread after it fires once.
                                        timer.cancel();
                                        // Timer callbacks run off the UI thread, so the view reset
                                        // is posted to it. The reset fires about 1000 ms after the
                                        // error is shown.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mGestureLockView.revert();
                                            }
                                        });
                                    }
                                }, 1000);
                            }
                        }
                    } else {
                        if (TextUtils.equals(oldPassword, result)) {
                            mTxtTitle.setText("请输入新手势密码");
                            mGestureLockView.revert();
                            // The reset link becomes available only once the old gesture is
                            // verified, because resetting only restarts the new-gesture stages.
                            mTxtRevert.setVisibility(View.VISIBLE);
                            // Set last, after the view is reset, so the next callback enters the
                            // new-gesture branch.
                            modifying = true;
                        } else {
                            mGestureLockView.revert();
                            Toast.makeText(GestureModifyActivity.this, "原手势密码输入错误，请重新输入", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(GestureModifyActivity.this, "密码长度至少五位", Toast.LENGTH_SHORT).show();
                    mGestureLockView.revert();
                }
            }

            @Override
            public void OnGestureFinish(boolean success) {
            }
        });
    }

    @Override
    public void onBackPressed() {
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
            case com.symetor.ecpmobile.ynt.R.id.view_back:
                finish();
                break;
            case com.symetor.ecpmobile.ynt.R.id.txt_revert_gesture:
                // Hides the preview and drops the first new drawing, so the next drawing starts
                // the new-gesture step again. The old gesture does not need re-entering because
                // modifying stays true.
                mRelGestureResult.setVisibility(View.GONE);
                newPassword = null;
                mTxtTitle.setText("请输入新手势密码");
                // Restores the normal title colour after a mismatch turned it red.
                mTxtTitle.setTextColor(getResources().getColor(com.symetor.ecpmobile.ynt.R.color.color_333333));
                break;
            default:
                break;
        }
    }
}
