/*
 * Builds a security settings panel from wode_safe_0 with a gesture switch, a text action and a
 * fingerprint-login switch. The gesture switch and the text action open WoDeSafeViewSetting
 * panels, added to the parent given to the constructor and passed this object; the back entry
 * removes this panel from that parent. One timestamp, lastActionTime, debounces both switch
 * changes and clicks at 600 ms. update resets the switches and the action text, and it runs at
 * creation, on each attach and when the fingerprint flow reports back.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.utils.HFingerHelper;
import com.symetor.ecpmobile.ynt.R;

public class WoDeSafeViewOperation extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, CCBFingerprintChekView.OnFingerprintCheckListener {

    private String userpass;
    private com.symetor.ecpmobile.ecp.view.switchbutton.SwitchButton switchButton;
    private TextView guestOperation;
    private long lastActionTime = System.currentTimeMillis();
    private ViewGroup parentView;
    private String userName;
    private CCBFingerprintChekView fingerprintChekView;
    private View loginwaysTip, loginFingerprint;
    private com.symetor.ecpmobile.ecp.view.switchbutton.SwitchButton loginFingerprintSwitchButton;

    public String getUserpass() {
        return userpass;
    }

    /**
     * The parent is only stored here, not joined; setting panels are added to it and back removes
     * this panel from it.
     */
    public WoDeSafeViewOperation(Context context, ViewGroup parent, String userName) {
        super(context);
        this.parentView = parent;
        this.userName = userName;
        init();
    }

    private void init() {
        userpass = "";
        LayoutInflater.from(getContext()).inflate(R.layout.wode_safe_0, this);
        switchButton = (com.symetor.ecpmobile.ecp.view.switchbutton.SwitchButton) findViewById(R.id.safe_guest_switch);
        guestOperation = (TextView) findViewById(R.id.safe_guest_operation);
        switchButton.setOnCheckedChangeListener(this);
        guestOperation.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.safe_bindinfo).setOnClickListener(this);

        loginwaysTip = findViewById(R.id.login_ways_tip);
        loginFingerprint = findViewById(R.id.login_fingerprint);
        loginFingerprintSwitchButton = (com.symetor.ecpmobile.ecp.view.switchbutton.SwitchButton) findViewById(R.id.safe_fingerprint_switch);
        loginFingerprintSwitchButton.setOnCheckedChangeListener(this);

        // Without fingerprint support the tip and the fingerprint row are hidden, though the
        // switch still has its listener.
        if (!HFingerHelper.isFingerprintSupported(getContext())) {
            loginwaysTip.setVisibility(GONE);
            loginFingerprint.setVisibility(GONE);
        }
        update();
    }

    private void showNote(String str) {
        Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // A change within 600 ms of the previous switch change or click is flipped straight back.
        // lastActionTime starts at construction, so this also applies just after creation.
        if (System.currentTimeMillis() - lastActionTime < 600) {
            lastActionTime = System.currentTimeMillis();
            ((com.symetor.ecpmobile.ecp.view.switchbutton.SwitchButton) buttonView).setChecked(!isChecked, false);
            return;
        }

        lastActionTime = System.currentTimeMillis();

        // Checking the gesture switch turns it straight back off and opens a setting panel with
        // mode 0; unchecking it opens one with mode 2.
        if (buttonView.getId() == R.id.safe_guest_switch) {
            if (isChecked) {
                switchButton.setChecked(false, false);
                WoDeSafeViewSetting wDeSafeViewSetting = new WoDeSafeViewSetting(getContext(), parentView, 0, userName, this);
                parentView.addView(wDeSafeViewSetting);
            } else {
                WoDeSafeViewSetting wDeSafeViewSetting = new WoDeSafeViewSetting(getContext(), parentView, 2, userName, this);
                parentView.addView(wDeSafeViewSetting);
            }
        } else if (buttonView.getId() == R.id.safe_fingerprint_switch) {
            // Changing the fingerprint switch while HFingerHelper reports no enrolled fingerprint
            // shows a toast and forces the switch off; otherwise nothing more happens here.
            if (!HFingerHelper.hasFingerprint(getContext())) {
                showNote("请到手机系统中添加指纹，再开通指纹登录");
                loginFingerprintSwitchButton.setChecked(false, false);
                return;

            }
        }
    }

    /**
     * Runs update every time the panel is attached, so re-adding the panel resets its switches.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    /**
     * Sets both switches on, with false as the second argument, and shows the gesture action text;
     * every call sets the same values.
     */
    public void update() {

        loginFingerprintSwitchButton.setChecked(true, false);

        guestOperation.setText("修改手势密码");
        guestOperation.setVisibility(VISIBLE);
        switchButton.setChecked(true, false);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Clicks within 600 ms of the last accepted action are dropped without touching
        // lastActionTime, whereas rejected switch changes restart the window.
        if (System.currentTimeMillis() - lastActionTime < 600) {
            return;
        }
        lastActionTime = System.currentTimeMillis();
        if (vId == R.id.back) {
            parentView.removeView(this);
        } else if (vId == R.id.safe_guest_operation) {
            // The text action opens a setting panel with mode 1.
            WoDeSafeViewSetting wdSafeViewSetting = new WoDeSafeViewSetting(getContext(), parentView, 1, userName, this);
            parentView.addView(wdSafeViewSetting);
        }
    }

    @Override
    public void onFingerprintChecked(boolean result, Object object) {

        if (result) {
            // "1" means the check was for enabling and "0" for disabling. On failure the switch
            // keeps the state it had: off after a failed enabling, on after a failed disabling.
            if ("1".equals(object)) {
                loginFingerprintSwitchButton.setChecked(true, false);
            } else if ("0".equals(object)) {
                loginFingerprintSwitchButton.setChecked(false, false);
            }
        } else {
            // The failure message depends on whether the check was for enabling.
            String str = "1".equals(object) ? "开启指纹登录失败，请确认已在手机系统中录入该指纹" : "关闭指纹登录失败";
            showNote(str);
            loginFingerprintSwitchButton.setChecked("0".equals(object), false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onFingerprintBack(boolean isBackPressed) {
        update();
    }
}
