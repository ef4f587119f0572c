/*
 * Stacks a header TextView above a refreshable child in a vertical LinearLayout and reveals the
 * header by scrolling this layout to a negative Y. onInterceptTouchEvent takes a move from the
 * child once it passes the touch slop downward while isReadyForPull holds. onTouchEvent then maps
 * the drag to a scroll and, on release, either enters the refreshing state or scrolls back. While
 * mRefreshing is set, the header stays visible until onRefreshComplete, and every touch is
 * swallowed unless scrolling while refreshing is enabled.
 */
package com.symetor.ecpmobile.ecp.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pull-down-to-refresh container: a header above the refreshable view, revealed by pulling the
 * content down while it is at its top. Releasing past the header height starts a refresh and
 * calls the listener; onRefreshComplete hides the header again. Children declared in XML go into
 * the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The scroll offset is the finger distance divided by this value, so the header moves at half
     * the finger's speed.
     */
    private static final float FRICTION = 2.0f;

    private T mRefreshableView;
    private TextView mHeaderView;
    private int mHeaderHeight;
    private int mTouchSlop;
    private float mInitialY;
    private boolean mIsBeingDragged;
    private boolean mRefreshing;
    private boolean mScrollingWhileRefreshingEnabled;
    private OnRefreshListener<T> mOnRefreshListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderView.setText("下拉刷新");
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
        // The negative top margin places the header just above the visible area: scrollY 0 hides
        // it and scrollY -mHeaderHeight shows all of it.
        headerParams.topMargin = -mHeaderHeight;
        // super.addView is used because this class's own addView sends children into the
        // refreshable view; index -1 appends.
        super.addView(mHeaderView, -1, headerParams);
        mRefreshableView = createRefreshableView(context, attrs);
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its top, so a downward pull belongs to this view.
     */
    protected abstract boolean isReadyForPull();

    protected final T getRefreshableView() {
        return mRefreshableView;
    }

    /**
     * Every child added to this layout after construction, such as those inflated from XML, goes
     * into the refreshable view, which must therefore be a ViewGroup.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) mRefreshableView).addView(child, index, params);
    }

    public void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        mScrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Ends a running refresh and hides the header; does nothing when no refresh runs.
     */
    public void onRefreshComplete() {
        if (mRefreshing) {
            mRefreshing = false;
            mHeaderView.setText("下拉刷新");
            scrollTo(0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        // While refreshing with scrolling disabled, all touches are taken here and swallowed by
        // onTouchEvent, so the content can be neither scrolled nor tapped.
        if (mRefreshing && !mScrollingWhileRefreshingEnabled) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move beyond the slop counts. An upward move, or any move while
                // the content is scrolled away from its top, leaves the gesture to the child.
                if (!mRefreshing && ev.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
                    mIsBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        if (mRefreshing && !mScrollingWhileRefreshingEnabled) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claims the down only when a pull could start, so the following moves arrive here
                // when no child consumed the down.
                if (!mRefreshing && isReadyForPull()) {
                    mInitialY = ev.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && !mRefreshing && ev.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    // A finger 150 px below mInitialY gives min(-150, 0) / 2 = -75, a 75 px
                    // reveal. Moving back above the start clamps to 0, so the layout never scrolls
                    // the other way.
                    int pull = Math.round(Math.min(mInitialY - ev.getY(), 0) / FRICTION);
                    scrollTo(0, pull);
                    // The label switches once the header is fully shown. With a 60 dp header at
                    // density 2, that takes 120 px of scroll, or 240 px of finger travel.
                    mHeaderView.setText(-pull >= mHeaderHeight ? "释放立即刷新" : "下拉刷新");
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // A release at or past the full header height starts the refresh; anything
                    // less scrolls straight back without animation.
                    if (-getScrollY() >= mHeaderHeight) {
                        setRefreshingInternal();
                    } else {
                        scrollTo(0, 0);
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void setRefreshingInternal() {
        mRefreshing = true;
        mHeaderView.setText("正在刷新...");
        scrollTo(0, -mHeaderHeight);
        // The listener is called synchronously right after the header is pinned open.
        // onRefreshComplete must be called later to hide the header.
        mOnRefreshListener.onRefresh(this);
    }
}
