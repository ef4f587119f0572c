/*
 * Builds a horizontal search bar from the view_search layout. It has a back button that finishes
 * the hosting Activity and a text field whose hint comes from the searchHint attribute. The search
 * button is shown only when showSearch is set. A search listener attached later receives the
 * field's text on each tap and then empties the field.
 */
package com.symetor.ecpmobile.ecp.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.symetor.ecpmobile.ynt.R;

public class SearchTitleView extends LinearLayout implements View.OnClickListener {

    private View searchView;
    private EditText editText;
    private boolean showSearch;
    private String searchText;

    /**
     * The attributes are read before init because init uses showSearch and searchText to set the
     * button's visibility and the field's hint.
     */
    public SearchTitleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SearchTitleView);
        showSearch = array.getBoolean(R.styleable.SearchTitleView_showSearch, false);
        searchText = array.getString(R.styleable.SearchTitleView_searchHint);
        array.recycle();
        setBackgroundColor(Color.WHITE);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        int padding10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // The top padding is 10 dp and the bottom 15 dp; at density 3 that is 30 and 45 px.
        setPadding(0, padding10, 0, (int) (padding10 * 1.5f));
        LayoutInflater.from(context).inflate(R.layout.view_search, this);
        searchView = findViewById(R.id.search);
        findViewById(R.id.search_back).setOnClickListener(this);
        editText = (EditText) findViewById(R.id.search_et);
        searchView.setVisibility(showSearch?VISIBLE:GONE);
        if (!TextUtils.isEmpty(searchText)){
            editText.setHint(searchText);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Any height that is not exact is forced to exactly 56 dp, and the children are measured
        // against it before LinearLayout measures itself.
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            measureChildren(widthMeasureSpec, heightMeasureSpec);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onClick(View v) {
        // Nothing happens when the context is not an Activity.
        if (getContext() instanceof Activity){
            ((Activity) getContext()).finish();
        }
    }

    public void setOnEditTextChangedListener(TextWatcher watcher){
        editText.addTextChangedListener(watcher);
    }


    /**
     * Replaces any earlier search listener; the field is cleared only after the listener has read
     * its text.
     */
    public void setOnSearchListener(final OnSearchListener listener){
        searchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSearch(editText.getText().toString());
                editText.getText().clear();
            }
        });
    }

    public interface OnSearchListener{
        void onSearch(String content);
    }
}
