/*
 * Builds a title row from the view_sub_title layout: a title and an optional hint, both taken from
 * attributes, plus an image. Taps on the hint or the image go to one stored OnClickListener, which
 * always receives this row as its view. With wholeClickEnable, the same listener is also set on
 * the row itself. The height defaults to 44 dp, and the background defaults to a colour resource
 * when the layout gives none.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ynt.R;

public class SubTitleView extends RelativeLayout implements View.OnClickListener {

    private String title;
    private String hint;
    private boolean imgOnly;
    private boolean wholeClickEnable;
    private TextView tvTitle;
    private TextView tvHint;
    private ImageView img;
    private View.OnClickListener listener;
    /**
     * A colour resource id, resolved to a colour in the constructor.
     */
    private int defaultBackgroundColor = R.color.color_ffffff;
    private float defaultHeight = 44;

    public SubTitleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SubTitleView);
        title = array.getString(R.styleable.SubTitleView_subTitleText);
        hint = array.getString(R.styleable.SubTitleView_subTitleHint);
        imgOnly = array.getBoolean(R.styleable.SubTitleView_subTitleImgOnly,false);
        wholeClickEnable = array.getBoolean(R.styleable.SubTitleView_wholeClickEnable, false);
        array.recycle();
        // Only a background not already set from the layout's attributes is replaced.
        if (getBackground() == null) {
            setBackgroundColor(getResources().getColor(defaultBackgroundColor));
        }
        // Inflation must come before init, because init looks up the inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_sub_title, this);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // A height that is not exact becomes exactly defaultHeight dp, 132 px at density 3, and
        // each child is measured against it before RelativeLayout measures itself.
        if (mode != MeasureSpec.EXACTLY) {
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultHeight, getResources().getDisplayMetrics());
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY);
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init() {
        tvTitle = (TextView) findViewById(R.id.sub_title_text);
        tvHint = (TextView) findViewById(R.id.sub_title_hint);
        img = (ImageView) findViewById(R.id.sub_title_img);

        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

        // With no hint, the hint is hidden and the image shows only when imgOnly is set; with a
        // hint, the image keeps its visibility from the layout.
        if (!TextUtils.isEmpty(hint)) {
            tvHint.setText(hint);
        } else {
            img.setVisibility(imgOnly ? VISIBLE : GONE);
            tvHint.setVisibility(GONE);
        }

        tvHint.setOnClickListener(this);
        img.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both branches pass this row, not the tapped child, so the listener cannot tell which
        // child was tapped.
        if (wholeClickEnable && listener != null) {
            listener.onClick(this);
        } else if (listener != null && (v == img || v == tvHint)) {
            listener.onClick(this);
        }
    }


    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // In whole-row mode the listener goes to the layout itself and is kept for taps on the hint
        // and image too. Otherwise it is kept for the hint and image only, and null is ignored, so
        // it cannot be cleared this way.
        if (wholeClickEnable) {
            listener = l;
            super.setOnClickListener(l);
        } else {
            if (l == null) {
                return;
            }
            listener = l;
        }
    }
}
