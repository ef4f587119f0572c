/*
 * Tracks a finger over a 3×3 grid of circles and records, in order, the circles it crosses in
 * mPath. onSizeChanged places the circle centres, and onTouchEvent feeds every touch sample
 * through hitNode and addNode. onDraw paints the circles, the segments between recorded nodes, and
 * a trailing segment to the finger while touching. On lift the path goes to the listener and stays
 * drawn, so the listener can call error() or revert() to change how it looks.
 */
package com.symetor.ecpmobile.ecp.view.gridlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码绘制区：3×3 的节点，按下拖动连线，抬起时把经过的节点序号（0-8，每个最多一次）
 * 按顺序拼成字符串交给 OnSettingFinish。error() 以红色显示当前连线，revert() 清空。
 */
public class GestureLockView extends View {

    private static final int COLOR_NORMAL = 0xFFCCCCCC;
    private static final int COLOR_SELECTED = 0xFFFCA609;
    private static final int COLOR_ERROR = 0xFFFF594A;

    /**
     * Centres are indexed row by row: node i sits in column i % 3 and row i / 3, so node 5 is
     * column 2, row 1.
     */
    private final float[] mCenterX = new float[9];
    private final float[] mCenterY = new float[9];
    private float mRadius;
    private final List<Integer> mPath = new ArrayList<>();
    private float mTouchX, mTouchY;
    private boolean mTouching = false;
    private boolean mError = false;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnGestureFinishListener mListener;

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGestureFinishListener(OnGestureFinishListener listener) {
        mListener = listener;
    }

    /** 当前连线以错误状态（红色）显示，直到 revert()。 */
    public void error() {
        mError = true;
        invalidate();
    }

    /** 清除连线与错误状态，可重新绘制。 */
    public void revert() {
        mPath.clear();
        mError = false;
        mTouching = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square, using the smaller of the two measured sizes.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centres the grid in the view. With w 600 and h 800 the cell is 200, left is 0 and top is
        // 100, giving a radius of 60.
        float cell = Math.min(w, h) / 3f;
        float left = (w - cell * 3) / 2f;
        float top = (h - cell * 3) / 2f;
        for (int i = 0; i < 9; i++) {
            mCenterX[i] = left + cell * (i % 3) + cell / 2f;
            mCenterY[i] = top + cell * (i / 3) + cell / 2f;
        }
        mRadius = cell * 0.3f;
    }

    private int hitNode(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - mCenterX[i], dy = y - mCenterY[i];
            // Nodes already in mPath are skipped, so each node is recorded at most once per
            // gesture.
            if (dx * dx + dy * dy <= mRadius * mRadius && !mPath.contains(i)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath.clear();
                mError = false;
                mTouching = true;
                // The down point itself may land on a node. Otherwise hitNode returns -1, which
                // addNode ignores.
                addNode(hitNode(mTouchX, mTouchY));
                break;
            case MotionEvent.ACTION_MOVE:
                // A move or lift with no preceding down on this view is refused.
                if (!mTouching) {
                    return false;
                }
                // Batched historical samples are checked in order before the current point, so a
                // fast swipe still records the nodes it crossed between two events.
                for (int h = 0; h < event.getHistorySize(); h++) {
                    addNode(hitNode(event.getHistoricalX(h), event.getHistoricalY(h)));
                }
                addNode(hitNode(mTouchX, mTouchY));
                break;
            case MotionEvent.ACTION_UP:
                if (!mTouching) {
                    return false;
                }
                mTouching = false;
                invalidate();
                if (mListener != null) {
                    // Each node index is one digit, so the path 0, 4, 8 becomes "048". If no node
                    // was hit, no digits are appended.
                    StringBuilder result = new StringBuilder();
                    for (int i : mPath) {
                        result.append(i);
                    }
                    mListener.OnSettingFinish(result.toString());
                }
                return true;
            // A cancelled gesture is dropped entirely and never reported.
            case MotionEvent.ACTION_CANCEL:
                revert();
                return true;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void addNode(int node) {
        if (node >= 0) {
            mPath.add(node);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mError changes only the colour of recorded nodes and lines; unrecorded nodes keep
        // COLOR_NORMAL.
        int active = mError ? COLOR_ERROR : COLOR_SELECTED;
        // Stroke width follows the circle size with a 2 px floor: a radius of 60 gives 7.5 px.
        mPaint.setStrokeWidth(Math.max(2f, mRadius / 8f));
        for (int i = 0; i < 9; i++) {
            boolean selected = mPath.contains(i);
            mPaint.setColor(selected ? active : COLOR_NORMAL);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(mCenterX[i], mCenterY[i], mRadius, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            // Recorded nodes get a large inner dot (radius / 2.5, 24 px at radius 60) and the
            // others a small one (radius / 6, 10 px).
            canvas.drawCircle(mCenterX[i], mCenterY[i], selected ? mRadius / 2.5f : mRadius / 6f, mPaint);
        }
        mPaint.setColor(active);
        for (int i = 1; i < mPath.size(); i++) {
            canvas.drawLine(mCenterX[mPath.get(i - 1)], mCenterY[mPath.get(i - 1)],
                    mCenterX[mPath.get(i)], mCenterY[mPath.get(i)], mPaint);
        }
        // The loose segment to the finger is drawn only while touching, so it disappears on lift.
        if (mTouching && !mPath.isEmpty()) {
            int last = mPath.get(mPath.size() - 1);
            canvas.drawLine(mCenterX[last], mCenterY[last], mTouchX, mTouchY, mPaint);
        }
    }

    public interface OnGestureFinishListener {
        void OnGestureFinish(boolean success);

        void OnSettingFinish(String result);
    }
}
