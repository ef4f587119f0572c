/*
 * Animates pager pages by their offset from the centre: 0 is the page being shown, -1 is one page
 * to the left and 1 is one page to the right.
 */
package com.symetor.ecpmobile.ecp.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 引导页滑动动画：左滑出的页正常移出，右侧进入的页从后方淡入放大
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        if (position < -1) {
            // 已完全移出左侧
            page.setAlpha(0f);
        } else if (position <= 0) {
            // 当前页向左移出：保持默认效果
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else if (position <= 1) {
            // 下一页：淡入，抵消默认位移，从MIN_SCALE放大到1
            page.setAlpha(1 - position);
            // Cancelling the pager's own shift keeps the incoming page in place behind the
            // outgoing one. At position 0.5 it has alpha 0.5 and scale 0.75 + 0.25 × 0.5 = 0.875.
            page.setTranslationX(pageWidth * -position);
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        } else {
            // 完全在右侧
            page.setAlpha(0f);
        }
    }
}
