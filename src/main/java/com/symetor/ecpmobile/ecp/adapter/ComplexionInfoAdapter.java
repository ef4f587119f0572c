/*
 * Shows each string of an array as one row. refresh swaps in a new array and rebinds every row.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetor.ecpmobile.ynt.R;

/**
 * The lines of a complexion analysis, one row each.
 */
public class ComplexionInfoAdapter extends RecyclerView.Adapter<ComplexionInfoAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Kept by reference and must be non-null, because getItemCount reads its length.
     */
    private String[] datas;

    public ComplexionInfoAdapter(Context mContext, String[] datas) {
        this.mContext = mContext;
        this.datas = datas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated from the Context given to the constructor, with attachToRoot false so the
        // RecyclerView adds the row.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_complexion_info, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mText.setText(datas[position]);
    }

    @Override
    public int getItemCount() {
        return datas.length;
    }

    /**
     * notifyDataSetChanged makes every visible row rebind, whatever changed.
     */
    public void refresh(String[] datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView mText;

        public ViewHolder(View itemView) {
            super(itemView);
            mText = (TextView) itemView.findViewById(R.id.complexion_info_text);
        }
    }
}
