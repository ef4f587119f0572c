/*
 * Draws a pill-shaped toggle itself on top of CompoundButton, which keeps the checked state and
 * toggles it on click. It keeps its own copy of the change listener so that setChecked(checked,
 * false) can detach it, change the state and reattach it without the callback firing.
 */
package com.symetor.ecpmobile.ecp.view.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：点击切换；开为橙色、滑块在右，关为灰色、滑块在左。
 * setChecked(checked, false) 只改状态，不通知监听器。
 */
public class SwitchButton extends CompoundButton {

    private static final int COLOR_ON = 0xFFFCA609;
    private static final int COLOR_OFF = 0xFFDDDDDD;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private OnCheckedChangeListener mListener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The background and button drawable are removed so only what onDraw paints is visible.
        setBackground(null);
        setButtonDrawable(null);
        setClickable(true);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked, boolean emit) {
        if (emit) {
            setChecked(checked);
            return;
        }
        // The listener is cleared only for this one change and is restored from mListener, the
        // copy kept by the override above.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(mListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // Asks for 50 × 28 dp. resolveSize keeps that size under a loose limit, but takes the
        // parent's size when that size is exact or smaller.
        setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        mPaint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        // The thumb radius is 2 px less than half the track height, and its centre sits h / 2 from
        // the left or right end, so the thumb stays inside the rounded end.
        float r = h / 2 - 2;
        canvas.drawCircle(isChecked() ? w - h / 2 : h / 2, h / 2, r, mPaint);
    }
}
