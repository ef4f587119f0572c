/*
 * Shows flattened exam items, one SimpleHealthMsgBean per row. The caller's list is copied into
 * the adapter's own ArrayList, both in the constructor and in refresh, so only refresh changes
 * what is shown.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.bean.SimpleHealthMsgBean;
import com.symetor.ecpmobile.ynt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's exam data: one row per item with its type, name and value.
 */
public class HealthInfoAdapter extends RecyclerView.Adapter<HealthInfoAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Starts empty and is never replaced, only cleared and refilled.
     */
    private List<SimpleHealthMsgBean> beans = new ArrayList<>();

    public HealthInfoAdapter(Context mContext, List<SimpleHealthMsgBean> beans) {
        this.mContext = mContext;
        this.beans.addAll(beans);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_health_info, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every row shows its own type name. Nothing here groups or sorts rows by type, so they
        // appear in list order.
        SimpleHealthMsgBean bean = beans.get(position);
        holder.mType.setText(bean.getTypeName());
        holder.mName.setText(bean.getItemName());
        holder.mValue.setText(bean.getValue());
    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    /**
     * The argument must not be null, since addAll reads it. An empty list clears all rows.
     */
    public void refresh(List<SimpleHealthMsgBean> beans) {
        this.beans.clear();
        this.beans.addAll(beans);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView mType;
        TextView mName;
        TextView mValue;

        public ViewHolder(View itemView) {
            super(itemView);
            mType = (TextView) itemView.findViewById(R.id.health_info_type);
            mName = (TextView) itemView.findViewById(R.id.health_info_name);
            mValue = (TextView) itemView.findViewById(R.id.health_info_value);
        }
    }
}
