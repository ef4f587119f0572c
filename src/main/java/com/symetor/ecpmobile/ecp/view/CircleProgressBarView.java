/*
 * Draws a ring whose arc length follows currentProgress on a 0 to 100 scale.
 * setProgressWithAnimation only stores a clamped target; startProgressAnimation then animates
 * currentProgress from 0 to that target over one second, reports each value to the listener and
 * redraws. onDraw turns the value into an arc starting at the top, plus the rounded number in the
 * middle. The animator is cancelled on restart and when the view leaves the window.
 */
package com.symetor.ecpmobile.ecp.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * A ring showing a score of 0 to 100: a grey track, an arc in the progress colour grown by an
 * animation up to the target, and the current value in the middle.
 */
public class CircleProgressBarView extends View {

    /**
     * Receives every animated value, not only the final one.
     */
    public interface ProgressListener {
        void currentProgressListener(float currentProgressValue);
    }

    private static final float MAX = 100f;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * The clamped target the next animation runs to; currentProgress is what onDraw shows.
     */
    private float targetProgress;
    private float currentProgress;
    private ValueAnimator animator;
    private ProgressListener progressListener;

    /**
     * Stroke widths and text size are set in dp and multiplied by density, so 8 dp is 24 px at
     * density 3.
     */
    public CircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(8 * density);
        trackPaint.setColor(0xffeeeeee);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(8 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.GREEN);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28 * density);
        textPaint.setColor(0xff333333);
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /** Sets the value (0–100) that startProgressAnimation grows the arc to. */
    public void setProgressWithAnimation(float progress) {
        // 130 becomes 100 and -5 becomes 0; nothing on screen changes until startProgressAnimation
        // runs.
        targetProgress = Math.max(0, Math.min(MAX, progress));
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void startProgressAnimation() {
        stopProgressAnimation();
        // Always starts from 0, not from the value on screen, so a restart replays the fill from
        // empty; a target of 0 animates from 0 to 0.
        animator = ValueAnimator.ofFloat(0, targetProgress);
        animator.setDuration(1000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentProgress = (float) animation.getAnimatedValue();
                // The listener is called on every frame, so it must be set before the animation
                // starts.
                progressListener.currentProgressListener(currentProgress);
                invalidate();
            }
        });
        animator.start();
    }

    public void stopProgressAnimation() {
        if (animator != null) {
            // cancel stops further updates and leaves currentProgress at the last animated value.
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopProgressAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = progressPaint.getStrokeWidth();
        // The stroke is centred on the oval's edge, so shrinking the side by one stroke keeps the
        // ring inside. A 200×300 view with a 24 px stroke gives a 176 px square at left 12, top
        // 62.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // Angle 0 points to 3 o'clock, so starting at -90 begins at 12 o'clock and sweeps
        // clockwise; progress 25 sweeps 90 degrees.
        canvas.drawArc(oval, -90, 360 * currentProgress / MAX, false, progressPaint);
        // ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically on the middle of the view.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        // Math.round shows 49.6 as 50.
        canvas.drawText(String.valueOf(Math.round(currentProgress)), getWidth() / 2f, baseline, textPaint);
    }
}
