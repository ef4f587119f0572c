package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.bean.ServiceTypeBean;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.symetor.ecpmobilecore.views.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Service grid of the home page. Each cell opens the "serviceList" page with its primary class
 * and name.
 */
public class ServiceGridAdapter extends RecyclerView.Adapter<ServiceGridAdapter.ViewHolder> {
    private Context context;
    private List<ServiceTypeBean> serviceBeans = new ArrayList<>();

    public ServiceGridAdapter(Context context, List<ServiceTypeBean> serviceBeans) {
        this.context = context;
        this.serviceBeans.addAll(serviceBeans);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.service_grid_view, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ServiceTypeBean bean = serviceBeans.get(position);
        holder.icon.setImageUrl("https://mhealth.example/home/" + bean.getLogoPath(), R.drawable.noimg2);
        holder.value.setText(bean.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.startIntent2Activity(context, WebActivity.class, CommUtil.getWebParams("serviceList",
                        "{\"classify\": \"" + bean.getPkPrimaryClass() + "\",\"pkServiceName\":\"" + bean.getName() + "\"}"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return serviceBeans.size();
    }

    public void refresh(List<ServiceTypeBean> beans) {
        serviceBeans.clear();
        serviceBeans.addAll(beans);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView value;
        AsyncImageView icon;
        LinearLayout itemView;

        public ViewHolder(View view) {
            super(view);
            value = (TextView) view.findViewById(R.id.grid_item_txt);
            icon = (AsyncImageView) view.findViewById(R.id.grid_item_img);
            itemView = (LinearLayout) view.findViewById(R.id.lin_service_grid);
        }
    }
}
