/*
 * Reads each row straight from a JSON array of knowledge items, one object per position.
 * updateData swaps the array by reference and rebinds everything, so the adapter keeps no copy of
 * its own.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.json.JSONArray;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * Rows of the knowledge list (queryKnwldgInfList msgEntity.data): title, summary and date.
 */
public class PromotionInformationAdapter extends RecyclerView.Adapter<PromotionInformationAdapter.ViewHolder> {
    private Context context;
    /**
     * Kept by reference and must be non-null, since getItemCount reads its length.
     */
    private JSONArray data;

    public PromotionInformationAdapter(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.recycler_promotion_information, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject item = data.getJSONObject(position);
        holder.title.setText(item.optString("knwldgTtl"));
        holder.summary.setText(item.optString("knwldgAbstr"));
        // The publication date is shown exactly as the field holds it; no date formatting happens
        // here.
        holder.date.setText(item.optString("pblcDt"));
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    /**
     * Replaces the array and redraws every row. The new array must not be null, because
     * getItemCount reads it.
     */
    public void updateData(JSONArray data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Inner class, but it uses none of the adapter's state; it only caches the three TextViews.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView summary;
        TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.promotion_title);
            summary = (TextView) itemView.findViewById(R.id.promotion_summary);
            date = (TextView) itemView.findViewById(R.id.promotion_date);
        }
    }
}
