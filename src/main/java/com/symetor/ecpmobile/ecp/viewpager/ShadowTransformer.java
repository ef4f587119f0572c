/*
 * Scales pages of a ViewPager so the page nearest the centre is drawn largest, and passes each
 * newly selected page index to a CCBCallBack. A ChildViewPager reports selection through its own
 * child-page listener; any other ViewPager uses the standard page change listener. transformPage
 * computes the scale from the page position and the pager's padding.
 */
package com.symetor.ecpmobile.ecp.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ecp.view.ChildViewPager;

public class ShadowTransformer implements ViewPager.PageTransformer, ViewPager.OnPageChangeListener, ChildViewPager.OnChildPageSelectedListener {

    private ViewPager viewPager;

    private static final float MAX_SCALE = 1.2f;
    private static final float MIN_SCALE = 1f;
    private CCBCallBack ccbCallBack;
    /**
     * Registers itself as the selection listener here; the caller still has to install it as the
     * page transformer.
     */
    public ShadowTransformer(ViewPager viewPager,CCBCallBack ccbCallBack) {
        if (viewPager instanceof ChildViewPager){
            ChildViewPager childViewPager = (ChildViewPager) viewPager;
            childViewPager.setOnChildPageSelectedListener(this);
        }else {
            viewPager.addOnPageChangeListener(this);

        }
        this.ccbCallBack = ccbCallBack;
        this.viewPager = viewPager;
    }

    @Override
    public void transformPage(View view, float position) {
        // Converts position, measured in page widths, into pixels over the width inside the
        // padding. The next step turns it back into a ratio shifted by the left padding.
        float currentPosition = position * (viewPager.getMeasuredWidth() - viewPager.getPaddingLeft() - viewPager
                .getPaddingRight());
        // 相对于可见区域的偏移比例
        float offset = (currentPosition - viewPager.getPaddingLeft())
                / (viewPager.getMeasuredWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight());
        if (offset >= -1 && offset <= 1) {
            // 越靠近中央放大越多
            float s = MIN_SCALE + (1 - Math.abs(offset)) * (MAX_SCALE - MIN_SCALE);
            view.setScaleX(s);
            view.setScaleY(s);
        } else {
            // Pages more than one width away stay at normal size.
            view.setScaleX(MIN_SCALE);
            view.setScaleY(MIN_SCALE);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        ccbCallBack.callback(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onChildPageSelected(int position) {
        ccbCallBack.callback(position);
    }
}
