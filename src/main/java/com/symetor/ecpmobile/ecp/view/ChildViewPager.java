/*
 * Reports page changes from a ViewPager to an OnChildPageSelectedListener. Two private ViewPager
 * fields are read by reflection: the Scroller once at construction, and the scroll state on each
 * check. computeScroll reports the current item once a scroll has ended and the user is not
 * dragging. setCurrentItem reports its target right away. lastItem, shared by both paths, keeps
 * one settled page from being reported twice.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ChildViewPager extends ViewPager {
    private Scroller mScroller;
    /**
     * Starts at -1, which no page index equals, so the first settled page is reported even when it
     * is page 0.
     */
    private int lastItem = -1;

    private OnChildPageSelectedListener listener;

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The Scroller is read only once. If the field is missing or can't be read, mScroller
        // stays null and computeScroll never reports.
        initScroller();
    }

    /**
     * Gets the mScrollState field by reflection
     *
     * @return The current scroll state, or -1 if it could not be read
     */
    private int getScrollState() {
        // ViewPager's scroll states are 0 to 2, so -1 safely marks a failed read. The field is
        // looked up again on every call.
        int scrollState = -1;
        try {
            Field viewPager_mScrollState = ViewPager.class.getDeclaredField("mScrollState");
            viewPager_mScrollState.setAccessible(true);
            // The boxed Integer from Field.get is unboxed by the cast.
            scrollState = (int) viewPager_mScrollState.get(this);

        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return scrollState;
    }

    /**
     * Obtain the ViewPager mScroller object by reflection
     */
    private void initScroller() {
        try {
            Field viewPager_mScroller = ViewPager.class.getDeclaredField("mScroller");
            viewPager_mScroller.setAccessible(true);
            mScroller = (Scroller) viewPager_mScroller.get(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller == null) {
            return;
        }
        // The || short-circuits, so computeScrollOffset runs only on an unfinished scroller. That
        // call returns false once the animation has ended.
        if (mScroller.isFinished() || !mScroller.computeScrollOffset()) {
            int scrollerState = getScrollState();
            if (listener != null) {
                // Example: the user flings from page 2 to 3. No report is made while dragging. On
                // the first frame after the scroller finishes, page 3 differs from lastItem 2, so
                // the listener gets 3 and lastItem becomes 3. Later frames skip the report.
                if (scrollerState != SCROLL_STATE_DRAGGING
                        && scrollerState != -1 //state could not be read
                        && lastItem != getCurrentItem()) {
                    //sure that the scroll is over
                    listener.onChildPageSelected(getCurrentItem());
                    lastItem = getCurrentItem();
                }
            }
        }
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        if (listener != null) {
            // Reports the requested item even if it is already current. Updating lastItem keeps
            // computeScroll from reporting it again, but lastItem changes only when a listener is
            // set.
            listener.onChildPageSelected(item);
            lastItem = getCurrentItem();
        }
    }

    /**
     * Passing null stops reports from both computeScroll and setCurrentItem.
     */
    public void setOnChildPageSelectedListener(OnChildPageSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnChildPageSelectedListener {
        void onChildPageSelected(int page);
    }
}
