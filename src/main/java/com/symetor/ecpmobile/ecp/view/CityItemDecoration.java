/*
 * Draws letter-group headers for a city RecyclerView whose adapter puts two fixed entries at
 * positions 0 and 1 before the cities. Position p ≥ 2 is city p - 2. getItemOffsets reserves a
 * 40dp band above the first item of each group. onDraw paints each visible header into that band.
 * onDrawOver paints a pinned header at the top for the first visible child's group, and slides it
 * up when the next group's header reaches it.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import com.symetor.ecpmobile.ecp.bean.CityBean;

import java.util.List;

public class CityItemDecoration extends RecyclerView.ItemDecoration {
    private List<CityBean> cityList;
    /**
     * Keys are city indexes (adapter position minus 2). A non-null entry marks a group start, and
     * the values themselves are never read here.
     */
    private SparseArray<String> indexMap;
    private int itemHeight;
    private Paint mPaint;
    private TextPaint textPaint;
    private float textSize;
    private Paint.FontMetrics metrics;

    public CityItemDecoration(Context mContext, SparseArray<String> indexMap, List<CityBean> cityList) {
        this.indexMap = indexMap;
        this.cityList = cityList;
        // Header height in pixels, for example 120 at density 3.0. The text's left inset is also
        // derived from it: 120 / 4 = 30.
        this.itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mContext
                .getResources().getDisplayMetrics());
        this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, mContext
                .getResources().getDisplayMetrics());
        this.initPaint();
    }

    /**
     * 初始化绘制所需要的画笔
     */
    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.parseColor("#f6f6f6"));// 绘制Item分类的背景颜色
        mPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);// 绘制Item分类文字的大小
        textPaint.setColor(Color.parseColor("#666666"));// 绘制Item分类文字的颜色
        // Read once and used for baseline centering. metrics.top is negative (above the baseline)
        // and metrics.bottom is positive.
        metrics = textPaint.getFontMetrics();
    }

    /**
     * @param c      绘制到屏幕上的画布
     * @param parent RecyclerView
     * @param state  RecyclerView的状态
     */
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int count = parent.getChildCount();// RecyclerView中当前可见的Item数量
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(view);
            if (isFirstInGroup(position)) {
                // This is the band getItemOffsets left directly above the child.
                int top = view.getTop() - itemHeight;
                int bottom = top + itemHeight;
                c.drawRect(0, top, parent.getWidth(), bottom, mPaint);
                String text = findTextByPosition(position);
                // Centers the text in the band. Example: viewTop 500, itemHeight 120, top -40,
                // bottom 10 gives a baseline of 500 - (120 - 30) / 2 = 455. The band spans 380 to
                // 500 with its center at 440, and the text's center sits 15 above the baseline.
                float centerY = view.getTop() - (this.itemHeight + metrics.top + metrics.bottom) / 2.0f;
                drawText(c, text, centerY, textPaint);
            }
        }
    }

    /**
     * @param c      绘制到屏幕上的画布
     * @param parent RecyclerView
     * @param state  RecyclerView的状态
     */
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // The first visible child decides which group label stays pinned at the top; with no child
        // yet there is nothing to pin.
        View view = parent.getChildAt(0);
        if (view == null) {
            return;
        }
        int position = parent.getChildAdapterPosition(view);
        // The label comes from the child's own position, so it matches that child's group header.
        String text = findTextByPosition(position);

        float centerY;
        // Push-up case: the first child has scrolled to within one header height of the top, and
        // the next item starts a new group. Example with bottom 50: the rect is clipped to 0..50
        // and the baseline is 75 - 120 + 50 = 5, so the text slides up with the band.
        if (view.getBottom() <= itemHeight && isFirstInGroup(position + 1)) {
            centerY = (this.itemHeight - metrics.top - metrics.bottom) / 2.0f - itemHeight + view.getBottom();
            c.drawRect(0, 0, parent.getWidth(), view.getBottom(), mPaint);
        } else {//绘制悬停的自定义样式
            // Baseline for a full band at the top: (120 + 40 - 10) / 2 = 75 with the metrics
            // above.
            centerY = (this.itemHeight - metrics.top - metrics.bottom) / 2.0f;
            c.drawRect(0, 0, parent.getWidth(), itemHeight, mPaint);
        }

        drawText(c, text, centerY, textPaint);
    }


    /**
     * 绘制字体
     *
     * @param canvas  画布
     * @param text    要绘制的文字
     * @param centerY 文字基线的Y坐标
     * @param paint   文字画笔
     */
    private void drawText(Canvas canvas, String text, float centerY, Paint paint) {
        if (text != null) {
            // Integer division happens before the conversion to float.
            float x = itemHeight / 4;
            canvas.drawText(text, x, centerY, paint);
        }
    }

    /**
     * @param rect   Item的偏移量
     * @param view   RecyclerView的Item View
     * @param parent RecyclerView
     * @param state  RecyclerView的状态
     */
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(rect, view, parent, state);
        // Only group starts get an offset. Other items keep the zero offsets from super.
        int position = parent.getChildAdapterPosition(view);// 这里的position是从0开始的
        if (isFirstInGroup(position)) {
            rect.set(0, itemHeight, 0, 0);
        }
    }

    /**
     * 判断是否是该组类型的第一个位置
     *
     * @param pos 当前位置
     * @return 是否是第一个位置
     */
    private boolean isFirstInGroup(int pos) {
        // Positions 0 and 1 each head a group of their own. After that, position 5 starts a group
        // when indexMap has key 3.
        return pos == 0 || pos == 1 || indexMap.get(pos - 2) != null;
    }

    /**
     * 根据位置找到Item的数据
     *
     * @param position RecyclerView Item的位置
     * @return 获取到数据并返回
     */
    private String findTextByPosition(int position) {
        if(position == 0){
            return "当前/历史";
        }else if(position == 1){
            return "热门";
        }
        // Needs a position of at least 2 that lies inside cityList, and a non-empty pinyin. The
        // first pinyin character, upper-cased, is the group letter.
        return String.valueOf(cityList.get(position - 2).getPinyin().charAt(0)).toUpperCase();
    }

}
