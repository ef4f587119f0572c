/*
 * Lists city search results by name and turns a tap on a row into the chosen city. The list starts
 * empty and stays that way until the first setCity call. setCity replaces the list by reference
 * and redraws every row. The click handling reads the adapter's current list and Activity at click
 * time.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.bean.CityBean;
import com.symetor.ecpmobile.ecp.db.CityDao;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results of CityActivity. Picking a city works as in CityAdapter: history stamp,
 * "current_city", finish.
 */
public class CitySearchAdapter extends RecyclerView.Adapter<CitySearchAdapter.ViewHolder> {
    /**
     * An Activity rather than a plain Context, because a click finishes it.
     */
    private Activity context;
    private List<CityBean> cities = new ArrayList<>();

    public CitySearchAdapter(Activity context) {
        this.context = context;
    }

    /**
     * Keeps the given list by reference and rebinds all rows. Pass an empty list, not null, to
     * clear the results.
     */
    public void setCity(List<CityBean> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_city, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tv.setText(cities.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    /**
     * Non-static, so the click listener can read the adapter's cities and context fields.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv;

        ViewHolder(View itemView) {
            super(itemView);
            tv = (TextView) itemView.findViewById(R.id.tv_city);
            // The listener is set once per holder and looks up its row with getAdapterPosition
            // when clicked. A recycled holder therefore acts on the city it currently shows.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CityBean bean = cities.get(getAdapterPosition());
                    // The order is: record the city, store its name, then close the screen.
                    new CityDao().insetHistory(context, bean);
                    SharedPreferencesHelper.getInstance().put("current_city", bean.getName());
                    context.finish();
                }
            });
        }
    }
}
