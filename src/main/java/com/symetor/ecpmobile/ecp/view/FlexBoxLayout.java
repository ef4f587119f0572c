/*
 * Lays out child views in wrapping rows with a fixed gap around them. A child that fits no row is
 * left out. onMeasure measures children against the width minus side gaps. onLayout walks the
 * children in order, placing each one after the previous child in its row or starting a new row
 * under the tallest child of the last row. setList replaces the children with one inflated
 * TextView per string, and each click passes its string to the listener.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetor.ecpmobile.ynt.R;

import java.util.List;

public class FlexBoxLayout extends ViewGroup {

    /**
     * The field initializer runs after the ViewGroup constructor, so getResources is available
     * here. The gap is 10dp.
     */
    private int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
            getResources().getDisplayMetrics());

    private OnItemClickListener listener;

    public FlexBoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 1080 and gap 30 measures children against 1020, so one child never
            // exceeds the space between the side gaps. Other width modes pass the spec through
            // unchanged.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width - gap * 2, MeasureSpec.EXACTLY);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            measureChild(view, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // totalWidth is the right edge of the current row's last child, and totalHeight is the
        // current row's top minus one gap.
        int totalWidth = 0;
        int totalHeight = 0;
        int lastLineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            // Example: width 1080, gap 30, totalWidth 600 and a child 400 wide. The remaining 480
            // covers 400 + 60, so the child goes at left 630 and totalWidth becomes 1030. A next
            // child of 100 would not fit and starts a new row.
            if (canPlaceHorizontal(totalWidth, childView)) { //水平可以放下
                int left = totalWidth + gap;
                int top = totalHeight + gap;
                place(childView, left, top);
                totalWidth += (gap + childWidth);
                // The row height is the tallest child placed in the row so far.
                lastLineHeight = lastLineHeight > childHeight ? lastLineHeight : childHeight;
            } else { //水平放不下
                // The new row starts one gap below the previous row's tallest child.
                totalHeight += (gap + lastLineHeight);
                if (canPlaceVertical(totalHeight, childView)) {
                    int left = gap;
                    int top = totalHeight + gap;
                    lastLineHeight = childHeight;
                    place(childView, left, top);
                    totalWidth = gap + childWidth;
                } else {
                    // This child gets no layout call in this pass.
                    System.out.println("放不下了");
                }
            }
        }

    }

    private void place(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    private boolean canPlaceHorizontal(int totalWidth, View view) {
        int remainingWidth = getWidth() - totalWidth;
        // Here "left" means space left over after the child plus one gap on each side.
        int left = remainingWidth - (view.getMeasuredWidth() + gap * 2);
        return left >= 0;
    }

    private boolean canPlaceVertical(int totalHeight, View view) {
        int remainingHeight = getHeight() - totalHeight;
        int left = remainingHeight - (view.getMeasuredHeight() + gap * 2);
        return left >= 0;
    }

    public void setList(List<String> list) {
        removeAllViews();
        for (final String str : list) {
            // With a null root, addView gives the view the ViewGroup default layout params. The
            // layout's root must be a TextView or the cast fails.
            final TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout
                    .view_search_history, null);
            tv.setText(str);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(str);
                    }
                }
            });
            addView(tv);
        }
    }

    /**
     * Only the views are removed, and the listener stays set.
     */
    public void clear() {
        removeAllViews();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(String str);
    }
}
