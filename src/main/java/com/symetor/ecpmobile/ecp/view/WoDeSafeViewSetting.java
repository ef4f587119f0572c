/*
 * Runs a gesture-pattern screen that sets, changes or checks the pattern saved in
 * SharedPreferencesHelper under "gesture_password_" plus the user name. init() picks the starting
 * step from mode and reads the saved pattern into userInfo once. Each drawn pattern then arrives
 * in OnSettingFinish, which branches on step and moves it forward. Setting asks for the new
 * pattern twice, changing first checks the old one (the forget link skips that check), and
 * verifying closes after one match. Every exit calls operation.update() and removes this view from
 * parentView.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.view.gridlock.GestureLockView;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * Gesture-password screen. The constructor's mode argument: 0 set, 1 modify, 2 verify.
 * The field step tracks the current step within that mode.
 */
public class WoDeSafeViewSetting extends LinearLayout implements View.OnClickListener,GestureLockView.OnGestureFinishListener,BackClickView {


    private TextView guest_forget;
    private TextView title3;
    private View back;
    private ViewGroup parentView;
    private int mode = 0;   //0.设置 1.修改 2.验证
    /**
     * Holds the first entry of the new pattern until the confirming entry is compared with it.
     */
    private String lastPass = "";
    private int step = 0;   //-1 验证原密码 0/1 输入新密码 2 再次输入新密码
    /**
     * Caches the saved pattern under "guestPass" when the screen opens, so a pattern saved later
     * on this screen is not seen by later checks here.
     */
    private JSONObject userInfo = new JSONObject();
    private GestureLockView lockView;
    private TextView title2;
    private TextView title;
    private String userName;

    /**
     * Called back on every exit path, before or while this view leaves parentView.
     */
    private WoDeSafeViewOperation operation;
    public WoDeSafeViewSetting(Context context, ViewGroup parentView, int mode, String userName,WoDeSafeViewOperation operation) {
        super(context);
        this.parentView = parentView;
        // The starting step is chosen in init() from mode.
        this.mode = mode;
        this.userName = userName;
        this.operation = operation;
        init();
    }

    /**
     * Inflates the layout into this view, so it must run before any findViewById call. In modes 1
     * and 2 the first drawn pattern is checked against the saved one; otherwise it is taken as a
     * new pattern.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.wodesageguest_setting, this);
        title2 = (TextView) findViewById(R.id.title2);
        title3 = (TextView) findViewById(R.id.title3);
        title = (TextView) findViewById(com.symetor.sdk.R.id.title);
        lockView = (GestureLockView) findViewById(R.id.lock_view2);
        guest_forget = (TextView) findViewById(R.id.guest_forget);
        guest_forget.setOnClickListener(this);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        if (mode == 2) {
            title.setText("验证手势密码");
            title2.setText("请输入原手势密码");
            step = -1;
            lastPass = "";
            guest_forget.setVisibility(VISIBLE);
        } else if (mode == 1) {
            title.setText("修改手势密码");
            title2.setText("请输入原手势密码");
            step = -1;
            lastPass = "";
            guest_forget.setVisibility(VISIBLE);
        } else {
            title.setText("设置手势密码");
            title2.setText("");
            step = 0;
            lastPass = "";
        }
        lockView.setOnGestureFinishListener(this);
        // The stored pattern of this user, kept under the same key as the gesture screens use.
        userInfo.put("guestPass", SharedPreferencesHelper.getInstance().getString("gesture_password_" + userName, ""));
    }

    /**
     * Shows a message in title3 and clears it 2 seconds later; each call posts its own clear.
     */
    private void note(String s) {
        title3.setText(s);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                title3.setText("");
            }
        }, 2000);
    }

    @Override
    public void onClick(View view) {
        // Back removes the view at once. The forget link goes through dealCheckPass, whose result
        // depends on mode.
        switch (view.getId()) {
            case R.id.back:
                operation.update();
                setVisibility(GONE);
                parentView.removeView(this);
                break;
            case R.id.guest_forget:
                dealCheckPass();
                break;
        }
    }

    @Override
    public void OnGestureFinish(boolean success) {

    }

    @Override
    public void OnSettingFinish(String password) {
        // A pattern shorter than 5 is rejected at any step. step is unchanged, so the user repeats
        // the same step. The error state is reverted after 500 ms.
        if (password.length() < 5) {
            note("手势密码长度不能小于5");
            lockView.error();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    lockView.revert();
                }
            }, 500);
        }else if (step == -1) {
            // optString gives the saved pattern, or the empty default stored by init() when none
            // exists; a pattern must have at least 5 characters, so it can never equal an empty
            // one.
            String userGuestPass = userInfo.optString("guestPass");
            if (password.equals(userGuestPass)) {
                Toast.makeText(getContext(), mode == 2 ? "手势密码已关闭" : "手势密码验证成功", Toast.LENGTH_SHORT).show();
                title2.setText("请输入新手势密码");
                lockView.revert();
                // In verify mode one match ends the screen; in modify mode the flow continues to
                // the new-pattern steps.
                if (mode == 2) {
                    operation.update();
                    setVisibility(GONE);
                    parentView.removeView(this);
                } else {
                    step = 1;
                }
            } else {
                note("手势密码验证失败");
                lockView.error();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lockView.revert();
                    }
                }, 500);
            }
        } else if (step == 1) {
            // Step 1 behaves like step 0: it keeps the entry and waits for the confirming entry at
            // step 2.
            lastPass = password;
            title2.setText("请再次输入新手势密码");
            lockView.revert();
            step = 2;
        } else if (step == 2) {
            // Example: first entry "12345", then "12354" fails and sends the user back to step 1,
            // so both entries must be drawn again; a second "12345" saves the pattern.
            if (lastPass.equals(password)) {//设置成功
                SharedPreferencesHelper.getInstance().put("gesture_password_" + userName, password);
                Toast.makeText(getContext(), "手势密码设置成功", Toast.LENGTH_SHORT).show();
                // The 1 second delay leaves time to see the toast before the view is removed.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        operation.update();
                        parentView.removeView(WoDeSafeViewSetting.this);
                    }
                }, 1000);
            } else {
                title2.setText("请再次输入新手势密码");
                note("2次手势密码不一致");
                lockView.error();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        title2.setText("请输入新手势密码");
                        lockView.revert();
                        // step is reset only inside the delayed task, so during those 500 ms step
                        // is still 2.
                        step = 1;
                    }
                }, 500);
            }
        } else if (step == 0) {
            lastPass = password;
            title2.setText("请再次输入新手势密码");
            lockView.revert();
            step = 2;
        }

    }

    /**
     * Only notifies operation; it does not remove this view from parentView.
     */
    @Override
    public void doBack() {
        operation.update();
    }

    /**
     * In verify mode the forget link closes the screen, removing it after a 200 ms delay. In set
     * or modify mode it skips the check of the old pattern, goes straight to step 1 and hides the
     * link.
     */
    private void dealCheckPass() {
        if (mode == 2) {
            operation.update();
            setVisibility(GONE);
            parentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    parentView.removeView(WoDeSafeViewSetting.this);
                }
            }, 200);
        } else {
            title2.setText("请输入新手势密码");
            lockView.revert();
            step = 1;
            guest_forget.setVisibility(GONE);
        }
    }
}
