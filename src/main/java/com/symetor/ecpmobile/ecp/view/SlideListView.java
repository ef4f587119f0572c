/*
 * Lets a list row be dragged sideways to reveal its last child, by scrolling the row's own
 * content. onInterceptTouchEvent records the down point, the touched row and its current scroll,
 * and closes any other open row. Once a move passes the touch slop and is more horizontal than
 * vertical, the list takes the gesture. onTouchEvent then scrolls the row, clamped to the menu
 * width, and on release snaps it open or shut. mOpenRow is the single row left open between
 * gestures.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * 可左滑的列表：行布局最后一个子视图是排在行右侧的操作区（编辑、删除），
 * 左滑超过一半宽度时展开，否则收回；按下其他行时收回已展开的行。
 */
public class SlideListView extends ListView {

    private final int mTouchSlop;
    private float mDownX, mDownY;
    private int mStartScroll;
    private boolean mSliding;
    private View mTouchRow;
    private View mOpenRow;

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The menu width is the width of the row's last child. A row with fewer than two children gets
     * 0, so it cannot slide.
     */
    private static int menuWidth(View row) {
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
            ViewGroup group = (ViewGroup) row;
            return group.getChildAt(group.getChildCount() - 1).getWidth();
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSliding = false;
            int position = pointToPosition((int) mDownX, (int) mDownY);
            // pointToPosition gives an adapter position; subtracting the first visible position
            // turns it into the index among on-screen children.
            mTouchRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            if (mOpenRow != null && mOpenRow != mTouchRow) {
                mOpenRow.scrollTo(0, 0);
                mOpenRow = null;
            }
            // Starting from the row's current scroll lets a drag on an already open row continue
            // from its open offset instead of jumping back to 0.
            mStartScroll = mTouchRow == null ? 0 : mTouchRow.getScrollX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSlide(ev)) {
            mSliding = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isHorizontalSlide(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX), dy = Math.abs(ev.getY() - mDownY);
        return mTouchRow != null && dx > mTouchSlop && dx > dy;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When no child took the down, the list already owns the stream and the slide starts here.
        // A copy of the event sent as ACTION_CANCEL ends the list's own press and scroll handling
        // before the row is moved.
        if (!mSliding && ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSlide(ev)) {
            mSliding = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!mSliding || mTouchRow == null) {
            return super.onTouchEvent(ev);
        }
        int max = menuWidth(mTouchRow);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Dragging left makes mDownX - x positive and scrolls the content further left.
                // With a 200 px menu, a start of 0 and a 250 px drag, x is 250 and is clamped to
                // 200.
                int x = mStartScroll + (int) (mDownX - ev.getX());
                mTouchRow.scrollTo(Math.max(0, Math.min(max, x)), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps at half the menu width. With a 200 px menu, a release at 120 opens to 200
                // and a release at 80 closes to 0.
                boolean open = mTouchRow.getScrollX() > max / 2;
                mTouchRow.scrollTo(open ? max : 0, 0);
                mOpenRow = open ? mTouchRow : null;
                mSliding = false;
                break;
            default:
                break;
        }
        return true;
    }
}
