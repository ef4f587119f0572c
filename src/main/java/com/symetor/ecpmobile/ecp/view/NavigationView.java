/*
 * Draws a vertical strip of index letters, one equal-height row each, and turns a finger on the
 * strip into a row position. setLetters and onSizeChanged set the row height to the view height
 * divided by the letter count, and both onDraw and computeSection use it, so drawing and
 * hit-testing line up. A touch down recolours the letters and, when showDefaultNotify is set, adds
 * a rounded text popup through the WindowManager. Each move into a new row updates the popup and
 * calls the OnScrolledListener. Release removes the popup and restores the default colour.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.symetor.ecpmobile.ynt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationView extends View {

    private Paint mPaint;
    private List<String> letters = new ArrayList<>();
    /**
     * Pixel height of one row, shared by onDraw to place rows and by computeSection to map a touch
     * y back to a row.
     */
    private float itemHeight;
    private int letterTextColorDefault;
    private int navigationHeight;
    private int navigationWidth;
    private Rect rect;
    private TextView defaultView;
    private WindowManager windowManager;
    private int navigationBackgroundColor;
    private int navigationTextColor;
    private boolean showDefaultNotify = true;
    private int letterTextColorTouch;
    private OnScrolledListener listener;
    /**
     * Row last reported in the current gesture; onTouchRelease sets it back to -1 so the first row
     * of the next touch is always reported, even if it is the same row.
     */
    private int lastPosition = -1;

    public void setShowDefaultNotify(boolean showDefaultNotify) {
        this.showDefaultNotify = showDefaultNotify;
    }

    private float letterTextSize;
    private float navigationTextSize;

    public NavigationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        obtainCharacters(context.obtainStyledAttributes(attrs, R.styleable.NavigationView));
        init();
    }

    /**
     * Sizes default to raw pixels, 25 and 60, and a popup width or height of -1 later means wrap
     * content. The typed array is recycled here and must not be read after this.
     */
    private void obtainCharacters(TypedArray typedArray) {
        letterTextSize = typedArray.getDimensionPixelSize(R.styleable.NavigationView_letterTextSize, 25);
        navigationTextSize = typedArray.getDimensionPixelSize(R.styleable.NavigationView_navigationTextSize, 60);
        navigationWidth = typedArray.getDimensionPixelSize(R.styleable.NavigationView_navigationWidth, -1);
        navigationHeight = typedArray.getDimensionPixelSize(R.styleable.NavigationView_navigationHeight, -1);
        navigationTextColor = typedArray.getColor(R.styleable.NavigationView_navigationTextColor, 0xff8b8386);
        navigationBackgroundColor = typedArray.getColor(R.styleable.NavigationView_navigationBackgroundColor, 0xffb2dfee);
        letterTextColorDefault = typedArray.getColor(R.styleable.NavigationView_letterTextColorDefault, Color.GRAY);
        letterTextColorTouch = typedArray.getColor(R.styleable.NavigationView_letterTextColorTouch, Color.BLACK);
        typedArray.recycle();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(letterTextColorDefault);
        mPaint.setTextSize(letterTextSize);
        mPaint.setStyle(Paint.Style.STROKE);
        rect = new Rect();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (letters.size() == 0) {
            return;
        }
        setItemHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < letters.size(); i++) {
            canvas.save();
            // Each row is drawn with the canvas shifted down by its index times the row height, so
            // row 3 of 20 px rows starts at y 60; restore undoes the shift before the next row.
            canvas.translate(0, itemHeight * i);
            CharSequence letter = letters.get(i);
            // The glyph bounds centre each letter: x is half the view width minus half the glyph
            // width, both in integer halves, so a 40 px view and a 15 px glyph give 20 - 7 = 13.
            mPaint.getTextBounds(letter.toString(), 0, letter.length(), rect);
            //居中显示
            float x = getWidth() / 2 - rect.width() / 2;
            Paint.FontMetrics metrics = mPaint.getFontMetrics();
            // The baseline puts the middle of the font's top-to-bottom box at the row centre: with
            // a 20 px row, top -30 and bottom 8, baseY = 10 + 11 = 21.
            float baseY = itemHeight / 2 - (metrics.top+metrics.bottom) / 2;
            canvas.drawText(letter, 0, letter.length(), x, baseY, mPaint);
            canvas.restore();
        }
    }

    /**
     * For AT_MOST widths the width is set exactly to the widest letter plus 5 px, so letters 12
     * and 15 px wide give 20 and an empty list gives 0. The height is left to the parent's spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            int width = 0;
            for (CharSequence letter : letters) {
                mPaint.getTextBounds(letter.toString(), 0, letter.length(), rect);
                int indexWidth = rect.width();
                if (width < indexWidth + 5) {
                    width = indexWidth + 5;
                }
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPaint.setColor(letterTextColorTouch);
                invalidate();
                onTouchDown();
                computeSection(event.getY());
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mPaint.setColor(letterTextColorDefault);
                invalidate();
                onTouchRelease();
                break;
            case MotionEvent.ACTION_MOVE:
                computeSection(event.getY());
                break;
            default:
                break;
        }
        return true;
    }

    private void computeSection(float moveY) {
        // Truncating y by the row height gives the row, clamped to the first and last rows so
        // drags beyond the strip stick to the ends: with 20 px rows, y 65 is row 3 and y -10 is
        // row 0.
        int position = (int) (moveY / itemHeight);

        if (position >= letters.size()) {
            position = letters.size() - 1;
        }

        if (position < 0) {
            position = 0;
        }

        CharSequence text = letters.get(position);
        if(listener!=null) {
        }

        // The popup and the listener are updated only on a change of row, so a drag inside one row
        // reports once.
        if (position!=lastPosition){
            if(showDefaultNotify) {
                showNotify(text.toString());
            }
            if(listener!=null) {
                listener.onSectionChanged(position, text.toString());
            }
        }
        lastPosition = position;

    }

    private void onTouchRelease() {
        if(listener!=null) {
        }
        if (showDefaultNotify) {
            dismissNotify();
        }
        lastPosition = -1;
    }

    /**
     * The popup window is created on the first touch and then reused; it is added on each touch
     * down and removed again in onTouchRelease.
     */
    private void onTouchDown() {
        if(listener!=null) {
        }
        if (showDefaultNotify){
            if (windowManager == null) {
                initWindow();
            }

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.format = PixelFormat.RGBA_8888;
            params.width = navigationWidth < 0 ? WindowManager.LayoutParams.WRAP_CONTENT : navigationWidth;
            params.height = navigationHeight < 0 ? WindowManager.LayoutParams.WRAP_CONTENT : navigationHeight;

            windowManager.addView(defaultView, params);
        }

    }

    private void initWindow() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (defaultView == null) {
            defaultView = new AppCompatTextView(getContext());
            defaultView.setTextSize(navigationTextSize);
            defaultView.setGravity(Gravity.CENTER);
            defaultView.setTextColor(navigationTextColor);
            defaultView.setIncludeFontPadding(false);
            defaultView.setBackground(generateDrawable());
        }
    }

    private void showNotify(String text) {
        if (windowManager != null) {
            defaultView.clearComposingText();
            defaultView.setText(text);
        }
    }

    private void dismissNotify() {
        if (windowManager != null && defaultView != null && defaultView.isAttachedToWindow()) {
            windowManager.removeViewImmediate(defaultView);
        }
    }

    public void setOnScrolledListener(OnScrolledListener listener) {
        this.listener = listener;
    }

    /**
     * Eight radii give each of the four corners an 18 px x and y radius; with no inner rectangle
     * the shape is filled with the popup background colour.
     */
    private Drawable generateDrawable() {
        float[] corners = new float[8];
        Arrays.fill(corners, 18.0f);
        Shape shape = new RoundRectShape(corners, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(navigationBackgroundColor);
        return drawable;
    }

    /**
     * Keeps the caller's list itself. Before the first layout the height is 0, so rows stay 0 high
     * until onSizeChanged recomputes them.
     */
    public void setLetters(List<String> letters) {
        this.letters = letters;
        setItemHeight();
        invalidate();
    }

    private void setItemHeight() {
        if (letters.size() == 0) {
            return;
        }
        // Integer division: 530 px over 26 letters gives 20 px rows, leaving 10 px below the last
        // row.
        this.itemHeight = getHeight() / letters.size();
    }

    public interface OnScrolledListener {

        void onSectionChanged(int position, String content);
    }
}
