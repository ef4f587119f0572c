/*
 * Drives the security panels that a web page opens through the bridge calls showGridLockerSet and
 * showGridLockerUnlock, using the WebTestBase helpers openPage, call, idle and idleFor. Panels are
 * added to the web view's parent, and top() takes the last child as the visible panel. The stored
 * pattern is kept under gesture_password_ plus the user id set in login. The panel's clock follows
 * the looper, so idleFor and later() move time forward for its delays and its 600 ms filter on
 * quick changes.
 */
package com.symetor.ecpmobile.ecp.view;

import static com.symetor.ecpmobile.ecp.activity.gesture.GestureScreensTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.view.gridlock.GestureLockView;
import com.symetor.ecpmobile.ecp.view.switchbutton.SwitchButton;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilebase.bridge.WebTestBase;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** The security panels a page lays over itself through showGridLockerSet / showGridLockerUnlock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.symetor.ecpmobile.ecp.view.WoDeSafeViewOperation")   // its clock is the looper's
public class GestureSafePanelsTest extends WebTestBase {

    @Before
    public void login() {
        // Starts each test logged in as u1, which is why the pattern key checked below is
        // gesture_password_u1.
        GlobalDataHelper.getInstance().clearAll();
        GlobalDataHelper.getInstance().put("usrId", "u1");
    }

    private ViewGroup host() {
        return (ViewGroup) webView.getParent();
    }

    private View top() {
        // The last child added is drawn on top. With no panel open, this is the web view or one of
        // its siblings.
        return host().getChildAt(host().getChildCount() - 1);
    }

    /** The panel drops a change that comes within 600 ms of the previous one (its clock is driven here). */
    private static void later() {
        // 650 ms is just past the 600 ms window, so the next switch change is not dropped.
        idleFor(650);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void operationPanelOpensTheSettingPanelInEachMode() {
        Context app = RuntimeEnvironment.getApplication();
        // A fingerprint feature together with detected hardware is what makes the fingerprint row
        // visible. The unlock test sets neither and expects the row GONE.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        openPage("safeSetting");
        call("showGridLockerSet", "{}");
        idle();
        WoDeSafeViewOperation op = (WoDeSafeViewOperation) top();
        TextView modify = op.findViewById(R.id.safe_guest_operation);
        assertEquals("修改手势密码", modify.getText().toString());
        assertEquals(View.VISIBLE, op.findViewById(R.id.login_fingerprint).getVisibility());
        SwitchButton gesture = op.findViewById(R.id.safe_guest_switch);
        assertTrue(gesture.isChecked());

        // switch turned on: setting panel in set mode, switch put back off
        later();
        // The switch is set off without a click, so the click below turns it on and should open
        // the panel in set mode.
        gesture.setChecked(false, false);
        // Setting the state directly opens no panel. Only the click does.
        assertSame(op, top());
        gesture.performClick();
        View set = top();
        assertTrue(set instanceof WoDeSafeViewSetting);
        assertEquals("设置手势密码", text(set, com.symetor.sdk.R.id.title));
        assertFalse(gesture.isChecked());
        GestureLockView lock = set.findViewById(R.id.lock_view2);
        // Four points are below the minimum of five, so this drawing is rejected.
        draw(lock, 0, 1, 2, 5);
        assertEquals("手势密码长度不能小于5", text(set, R.id.title3));
        // Time moves on between attempts because the panel's delayed steps run on the looper
        // clock.
        idleFor(500);
        draw(lock, 0, 1, 2, 5, 8);
        assertEquals("请再次输入新手势密码", text(set, R.id.title2));
        // The second drawing differs from the first (0,3,6,7,8 against 0,1,2,5,8), so the panel
        // reports a mismatch and then asks for a new pattern again.
        draw(lock, 0, 3, 6, 7, 8);
        assertEquals("2次手势密码不一致", text(set, R.id.title3));
        idleFor(500);
        assertEquals("请输入新手势密码", text(set, R.id.title2));
        // The same five-point pattern drawn twice completes setup and stores it for u1.
        draw(lock, 0, 1, 2, 5, 8);
        draw(lock, 0, 1, 2, 5, 8);
        assertEquals("手势密码设置成功", ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPreferencesHelper.getInstance().getString("gesture_password_u1", "").isEmpty());
        // After one second the setting panel has closed and the switch shows on again.
        idleFor(1000);
        assertSame(op, top());
        assertTrue(gesture.isChecked());

        // switch turned off: verify mode; back closes it
        later();
        gesture.performClick();
        View verify = top();
        assertEquals("验证手势密码", text(verify, com.symetor.sdk.R.id.title));
        assertEquals("请输入原手势密码", text(verify, R.id.title2));
        assertEquals(View.VISIBLE, verify.findViewById(R.id.guest_forget).getVisibility());
        // Differs from the pattern stored above, so verification fails and the panel stays open.
        draw((GestureLockView) verify.findViewById(R.id.lock_view2), 0, 3, 6, 7, 8);
        assertEquals("手势密码验证失败", text(verify, R.id.title3));
        // Back closes the verify panel and leaves the gesture switch on.
        verify.findViewById(R.id.back).performClick();
        assertSame(op, top());
        assertTrue(gesture.isChecked());

        // the modify link: modify mode
        later();
        modify.performClick();
        assertEquals("修改手势密码", text(top(), com.symetor.sdk.R.id.title));
        top().findViewById(R.id.back).performClick();
        later();
        // Back on the operation panel removes it from the window.
        op.findViewById(R.id.back).performClick();
        assertFalse(op.isAttachedToWindow());
    }

    @Test
    public void unlockPanelOverThePageAndNoFingerprintRowWithoutSensor() {
        openPage("safeSetting");
        call("showGridLockerUnlock", "{}");
        idle();
        View verify = top();
        assertTrue(verify instanceof WoDeSafeViewSetting);
        assertEquals("验证手势密码", text(verify, com.symetor.sdk.R.id.title));
        verify.findViewById(R.id.back).performClick();
        assertFalse(verify.isAttachedToWindow());

        call("showGridLockerSet", "{}");
        idle();
        assertEquals(View.GONE, top().findViewById(R.id.login_fingerprint).getVisibility());
    }

    @Test
    public void verifyPanelChecksThePatternStoredForTheUser() {
        // The pattern is stored as the string of point indices, so 0,1,2,5,8 is saved as "01258"
        // and the drawing below matches it.
        SharedPreferencesHelper.getInstance().put("gesture_password_u1", "01258");
        openPage("safeSetting");
        call("showGridLockerUnlock", "{}");
        idle();
        View verify = top();
        draw((GestureLockView) verify.findViewById(R.id.lock_view2), 0, 1, 2, 5, 8);
        // A correct drawing here turns the gesture lock off and closes the panel.
        assertEquals("手势密码已关闭", ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isAttachedToWindow());
    }

    @Test
    public void forgetLinkTakesTheForgetFlow() {
        openPage("safeSetting");
        call("showGridLockerUnlock", "{}");
        idle();
        View verify = top();
        verify.findViewById(R.id.guest_forget).performClick();
        // The panel closes after a short delay on the looper clock, so time is moved on before
        // checking.
        idleFor(200);
        assertFalse(verify.isAttachedToWindow());
    }

    @Test
    public void panelOnlyOnThePageInFront() {
        ViewGroup below = (ViewGroup) openPage("settings").findViewById(R.id.webview).getParent();
        ActivityController<WebActivity> first = controller;
        // Pausing and stopping puts the first page in the background before the second one opens.
        first.pause().stop();   // another page opens over it
        int before = below.getChildCount();
        openPage("safeSetting");
        call("showGridLockerSet", "{}");
        idle();
        assertTrue(top() instanceof WoDeSafeViewOperation);
        // The first page's container gains no child, so the panel went only onto the page in
        // front.
        assertEquals(before, below.getChildCount());
        first.destroy();
    }
}
