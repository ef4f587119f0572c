/*
 * Lists at most three service orders in a RecyclerView, each row showing the service type's name
 * and summary, the start date formatted by TimeHelper.getStamp with style 8, and the order status
 * text. The constructor keeps the given list, or a new one for null. refresh empties that same
 * list, refills it and notifies the view.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.bean.PreorderBean;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.util.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NursingRecordAdapter extends RecyclerView.Adapter<NursingRecordAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Held by reference when non-null, so refresh changes the caller's list too.
     */
    private List<PreorderBean> beans;
    public NursingRecordAdapter(Context mContext, List<PreorderBean> beans) {
        this.mContext = mContext;
        if (beans == null)
            this.beans = new ArrayList<>();
        else
            this.beans = beans;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_nursing_record, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null entry binds nothing, so that row keeps whatever its views already showed.
        if (beans.get(position)!=null){
            // The name and summary are each set only when the service type exists and that field
            // is non-empty; otherwise the text view keeps its previous text.
            if (beans.get(position).getServiceType()!=null && !TextUtils.isEmpty(beans.get(position).getServiceType().getName()))
                holder.mTitle.setText(beans.get(position).getServiceType().getName());
            if (beans.get(position).getServiceType()!=null && !TextUtils.isEmpty(beans.get(position).getServiceType().getSummary()))
                holder.mDescribe.setText(beans.get(position).getServiceType().getSummary());
            holder.mDayTime.setText(TimeHelper.getStamp(8, new Date(beans.get(position).getStartDate())));
            // The status text is set only when the order status and its value are both present.
            if (beans.get(position).getOrderStatus() != null && !TextUtils.isEmpty(beans.get(position).getOrderStatus().getValue()))
                holder.mDistanceDay.setText(beans.get(position).getOrderStatus().getValue());
            holder.mRelNursingRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Caps the rows at three: 4 entries show 3, and 1 entry shows 1.
        return beans.size() > 3 ? 3 : beans.size();
    }

    public void refresh(List<PreorderBean> beans){
        // A null argument becomes an empty list, so refresh(null) clears every row.
        if (beans == null)
            beans = new ArrayList<>();

        // Works on the list held since construction, which may be the caller's own list.
        this.beans.clear();
        this.beans.addAll(beans);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout mRelNursingRecord;
        ImageView mPicture;
        TextView mTitle;
        TextView mDescribe;
        TextView mDayTime;
        TextView mDistanceDay;

        public ViewHolder(View itemView) {
            super(itemView);
            mRelNursingRecord = (LinearLayout) itemView.findViewById(R.id.rel_nursing_record);
            mPicture = (ImageView) itemView.findViewById(R.id.nursing_record_pic);
            mTitle = (TextView) itemView.findViewById(R.id.nursing_record_title);
            mDescribe = (TextView) itemView.findViewById(R.id.nursing_record_describe);
            mDayTime = (TextView) itemView.findViewById(R.id.nursing_record_daytime);
            mDistanceDay = (TextView) itemView.findViewById(R.id.nursing_record_distance_day);
        }
    }
}
