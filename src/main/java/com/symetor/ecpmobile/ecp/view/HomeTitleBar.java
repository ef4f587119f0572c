/*
 * A title bar built from two inflated layouts, a city chooser followed by a search entry, each
 * opening its own activity on click. The city label starts as the value stored under
 * "current_city", and setCurrentCity can replace it later.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.CityActivity;
import com.symetor.ecpmobile.ecp.activity.InstitutionSearchActivity;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.util.IntentHelper;

public class HomeTitleBar extends LinearLayout implements View.OnClickListener {
    private TextView tvCity;

    public HomeTitleBar(Context context) {
        super(context);
        init();
    }

    public HomeTitleBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflation order sets the order in the LinearLayout: city first, then search.
        addCityView();
        addSearchView();
    }

    private void addCityView() {
        LayoutInflater.from(getContext()).inflate(R.layout.home_title_city, this);
        findViewById(R.id.view_city).setOnClickListener(this);
        tvCity = findViewById(R.id.tv_title_city);
        // The default applies when the key is absent. The null check also covers a stored null
        // value.
        String city = SharedPreferencesHelper.getInstance().getString("current_city", "全国");
        tvCity.setText(city == null ? "全国": city);
    }

    private void addSearchView() {
        LayoutInflater.from(getContext()).inflate(R.layout.home_title_search, this);
        findViewById(R.id.view_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Views with any other id are ignored.
        switch (v.getId()) {
            case R.id.view_city:
                IntentHelper.startIntent2Activity(getContext(), CityActivity.class);
                break;
            case R.id.view_search:
                IntentHelper.startIntent2Activity(getContext(), InstitutionSearchActivity.class);
                break;
        }
    }

    /**
     * Only the displayed text changes. Nothing is written to "current_city" here, so a new
     * HomeTitleBar shows the stored value again.
     */
    public void setCurrentCity(String value) {
        tvCity.setText(value);
    }
}
