/*
 * Drives the gesture-password screens the way the web page would. Each test sends a Gesture
 * command, catches the screen started for result, and draws patterns on its GestureLockView with
 * synthetic touches. It then hands the screen's result back to the page and reads the event the
 * page received. The tests bear out the statuses: 1 sets a pattern, 2 removes it, 3 modifies it
 * and 4 verifies it. Nodes 0 to 8 form a row-major 3×3 grid, and a pattern is stored as its node
 * digits in drawing order in SharedPreferences, under a key tied to the logged-in user id.
 */
package com.symetor.ecpmobile.ecp.activity.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.view.gridlock.GestureLockView;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilebase.bridge.WebTestBase;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Gesture jobs as a page starts them through the `Gesture` command, drawn on the lock view with touches. */
@RunWith(RobolectricTestRunner.class)
public class GestureScreensTest extends WebTestBase {

    /**
     * Must match the usrId set in login(); if one changes without the other, the stored-pattern
     * assertions read an empty entry.
     */
    static final String KEY = "gesture_password_u1";
    /**
     * Intent of the screen most recently opened by gesture(); outcome() passes it back as the
     * request, so each outcome() must use the screen from the latest gesture() call.
     */
    private Intent request;

    @Before
    public void login() {
        // Global data is cleared and usrId set before the pattern key is cleared, so no pattern or
        // user from an earlier test carries over; the page the Gesture calls come from is opened
        // last.
        GlobalDataHelper.getInstance().clearAll();
        GlobalDataHelper.getInstance().put("usrId", "u1");
        SharedPreferencesHelper.getInstance().clear(KEY);
        openPage("safeSetting");
    }

    /** The page calls Gesture; the screen it started (request 239) is brought up. */
    <T extends Activity> T gesture(int status, Class<T> cls) {
        // The event id is "g" plus the status, e.g. status 4 sends {"status":4,"eventId":"g4"},
        // and outcome() reads the event back under that same id.
        call("Gesture", "{\"status\":" + status + ",\"eventId\":\"g" + status + "\"}");
        // Consumes the next queued start, so successive gesture() calls take the screens in the
        // order the page started them.
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(239, r.requestCode);
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        request = r.intent;
        // setup() runs the screen through create, start and resume; idle() then runs whatever the
        // screen posted while starting.
        T screen = Robolectric.buildActivity(cls, r.intent).setup().get();
        idle();
        return screen;
    }

    /** Hands the screen's outcome back to the page; returns the event the page got. */
    String outcome(Activity screen, int status) throws Exception {
        // A screen that has not finished has not settled its result, so the result is only read
        // once it is finishing.
        assertTrue(screen.isFinishing());
        ShadowActivity s = shadowOf(screen);
        // Delivers the screen's result code and intent to the page's activity as if the started
        // screen had returned, matched by the saved request intent.
        shadowOf(activity).receiveResult(request, s.getResultCode(), s.getResultIntent());
        return event("g" + status);
    }

    /** Touches down on the first node, moves through the others, lifts on the last. */
    public static void draw(GestureLockView v, int... nodes) {
        // The width stays 0 until a layout pass has run, so the looper is advanced before node
        // positions are computed.
        if (v.getWidth() == 0)
            idleFor(20);
        assertTrue(v.getWidth() > 0);
        // The view is treated as three cells per row; node n sits at column n%3 and row n/3,
        // offset by half a cell to its centre. With width 300, node 5 lands at (250, 150).
        float cell = v.getWidth() / 3f;
        // The same timestamp serves as down time and event time for every event in the gesture.
        long t = SystemClock.uptimeMillis();
        float x = cell * (nodes[0] % 3 + .5f), y = cell * (nodes[0] / 3 + .5f);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i < nodes.length; i++) {
            float nx = cell * (nodes[i] % 3 + .5f), ny = cell * (nodes[i] / 3 + .5f);
            // Each segment is crossed in six equal MOVE steps, so the touch reaches every target
            // centre without one long jump; for 0 to 2 the third step passes node 1's centre.
            for (int k = 1; k <= 6; k++) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + (nx - x) * k / 6, y + (ny - y) * k / 6, 0));
            }
            x = nx;
            y = ny;
        }
        // Lifting at the last node ends the gesture, and idle() lets the view's callbacks, toasts
        // and screen changes run before the caller asserts.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resource id the background drawable was created from via Robolectric's
     * ShadowDrawable, which is how selected and unselected node icons are told apart.
     */
    static int bgRes(Activity a, int id) {
        return ((ShadowDrawable) org.robolectric.shadow.api.Shadow.extract(a.findViewById(id).getBackground())).getCreatedFromResId();
    }

    @Test
    public void setNeedsFiveNodesThenTheSamePatternTwice() throws Exception {
        // A verify screen is opened first because the set flow is expected to finish it as well.
        GestureActivity verify = gesture(4, GestureActivity.class);
        GestureSetActivity set = gesture(1, GestureSetActivity.class);
        GestureLockView lock = set.findViewById(R.id.gesture_lock_view);

        // Four nodes fall below the five-node minimum: a toast appears and the result preview
        // stays hidden.
        draw(lock, 0, 1, 2, 5);
        assertEquals("密码长度至少五位", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, set.findViewById(R.id.rel_gesture_result).getVisibility());

        // A five-node first pass is accepted; the preview marks the drawn nodes, so node 5 of
        // 0-1-2-5-8 is selected and the undrawn node 3 is not.
        draw(lock, 0, 1, 2, 5, 8);
        assertEquals("再次设置手势密码", text(set, R.id.txt_gesture_title));
        assertEquals(View.VISIBLE, set.findViewById(R.id.rel_gesture_result).getVisibility());
        assertEquals(R.drawable.gesture_selected, bgRes(set, R.id.img_gesture_5));
        assertEquals(R.drawable.gesture_unselected, bgRes(set, R.id.img_gesture_3));

        // A second drawing different from the first (03678 against 01258) changes the title text
        // and paints it in 0xFFFF594A.
        draw(lock, 0, 3, 6, 7, 8);
        TextView title = set.findViewById(R.id.txt_gesture_title);
        assertEquals("与首次绘制不一致，请再次绘制", title.getText().toString());
        assertEquals(0xFFFF594A, title.getCurrentTextColor());

        // Revert discards the first drawing and returns to the first step, with the preview hidden
        // again.
        set.findViewById(R.id.txt_revert_gesture).performClick();
        assertEquals("设置手势密码", title.getText().toString());
        assertEquals(View.GONE, set.findViewById(R.id.rel_gesture_result).getVisibility());

        // Two equal drawings finish the set flow, and the stored value is the digit string in
        // drawing order.
        draw(lock, 0, 3, 6, 7, 8);
        draw(lock, 0, 3, 6, 7, 8);
        assertEquals("手势密码设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("03678", SharedPreferencesHelper.getInstance().getString(KEY, ""));
        assertTrue(verify.isFinishing());
        assertEquals("true|{\"success\":\"true\"}", outcome(set, 1));
    }

    @Test
    public void verifyAndVerifyToRemove() throws Exception {
        // A pattern is stored beforehand so the verify and remove screens have something to
        // compare against.
        SharedPreferencesHelper.getInstance().put(KEY, "01258");
        GestureActivity verify = gesture(4, GestureActivity.class);
        // A wrong pattern only toasts; the screen stays open for another try.
        draw((GestureLockView) verify.findViewById(R.id.gesture_lock_view), 0, 3, 6, 7, 8);
        assertEquals("手势密码验证错误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());
        draw((GestureLockView) verify.findViewById(R.id.gesture_lock_view), 0, 1, 2, 5, 8);
        // A correct verify returns true and leaves the stored pattern unchanged.
        assertEquals("true|{\"success\":\"true\"}", outcome(verify, 4));
        assertEquals("01258", SharedPreferencesHelper.getInstance().getString(KEY, ""));

        // The remove screen is a GestureActivity too; after the correct pattern, the stored entry
        // reads as empty.
        GestureActivity remove = gesture(2, GestureActivity.class);
        draw((GestureLockView) remove.findViewById(R.id.gesture_lock_view), 0, 1, 2, 5, 8);
        assertEquals("true|{\"success\":\"true\"}", outcome(remove, 2));
        assertEquals("", SharedPreferencesHelper.getInstance().getString(KEY, ""));

        GestureActivity back = gesture(4, GestureActivity.class);
        // The forget link opens a WebActivity whose extras name forgetLoginPwd; pressing back
        // afterwards reports false to the page.
        back.findViewById(R.id.txt_forget_gesture).performClick();
        Intent forgot = nextStarted(back);
        assertEquals(WebActivity.class.getName(), forgot.getComponent().getClassName());
        assertTrue(forgot.getExtras().toString().contains("forgetLoginPwd"));
        back.onBackPressed();
        assertEquals("false|{\"success\":\"false\"}", outcome(back, 4));
    }

    @Test
    public void modifyChecksTheOldPatternThenTakesTheNewOneTwice() throws Exception {
        SharedPreferencesHelper.getInstance().put(KEY, "01258");
        GestureModifyActivity modify = gesture(3, GestureModifyActivity.class);
        GestureLockView lock = modify.findViewById(R.id.gesture_lock_view);
        assertEquals("修改手势密码", text(modify, R.id.view_title));
        // Revert is hidden while the old pattern is being checked and appears once the new-pattern
        // step begins.
        assertEquals(View.GONE, modify.findViewById(R.id.txt_revert_gesture).getVisibility());

        // The old pattern is checked first; a wrong one toasts, and the step stays the same.
        draw(lock, 0, 3, 6, 7, 8);
        assertEquals("原手势密码输入错误，请重新输入", ShadowToast.getTextOfLatestToast());
        draw(lock, 0, 1, 2, 5, 8);
        assertEquals("请输入新手势密码", text(modify, R.id.txt_gesture_title));
        assertEquals(View.VISIBLE, modify.findViewById(R.id.txt_revert_gesture).getVisibility());
        // The new pattern must be drawn twice, and the stored 01258 is then replaced by 21036.
        draw(lock, 2, 1, 0, 3, 6);
        assertEquals("再次设置手势密码", text(modify, R.id.txt_gesture_title));
        draw(lock, 2, 1, 0, 3, 6);
        assertEquals("手势密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("21036", SharedPreferencesHelper.getInstance().getString(KEY, ""));
        assertEquals("true|{\"success\":\"true\"}", outcome(modify, 3));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lockViewReportsEachNodeOnceAndShowsErrorAndRevert() {
        GestureActivity screen = gesture(4, GestureActivity.class);
        GestureLockView lock = screen.findViewById(R.id.gesture_lock_view);
        final List<String> got = new ArrayList<>();
        // The listener set here records each OnSettingFinish result; OnGestureFinish is ignored.
        lock.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {
            @Override
            public void OnGestureFinish(boolean success) {
            }

            @Override
            public void OnSettingFinish(String result) {
                got.add(result);
            }
        });
        // The path revisits node 4, yet the reported string is "04873", so a node already in the
        // gesture is not added again.
        draw(lock, 0, 4, 8, 7, 4, 3);
        assertEquals("04873", got.get(0));
        // Node 1 was never touched and node 0 was, so their centres must differ in colour.
        int normal = centre(lock, 1), selected = centre(lock, 0);
        assertTrue(normal != selected);
        // error() gives the drawn nodes a third colour, and revert() returns node 0 to the
        // untouched colour.
        lock.error();
        int error = centre(lock, 0);
        assertTrue(error != selected && error != normal);
        lock.revert();
        assertEquals(normal, centre(lock, 0));
    }

    /** The colour the lock view shows at the centre of a node. */
    static int centre(View v, int node) {
        // A fresh bitmap is drawn on every call, so the sample reflects the view's current state;
        // the node centre uses the same formula as draw().
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        float cell = v.getWidth() / 3f;
        return bmp.getPixel((int) (cell * (node % 3 + .5f)), (int) (cell * (node / 3 + .5f)));
    }
}
