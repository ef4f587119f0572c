/*
 * Shows service types as a grid of tiles, each with an icon loaded from a fixed base address plus
 * the bean's logo path, and the bean's name as its label. A tap on a tile opens WebActivity with
 * the "serviceList" page and a small JSON string holding the bean's primary class and name. The
 * adapter keeps one list, and refresh refills that same list before redrawing every tile.
 */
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

public class HomeGridAdapter extends RecyclerView.Adapter<HomeGridAdapter.ViewHolder> {
    private Context context;
    private List<ServiceTypeBean> serviceBeans;

    /**
     * A null list is replaced by an empty one, so the held list is not null when counting or
     * refreshing.
     */
    public HomeGridAdapter(Context context, List<ServiceTypeBean> serviceBeans) {
        this.context = context;
        if (serviceBeans == null) {
            this.serviceBeans = new ArrayList<>();
        } else {
            this.serviceBeans = serviceBeans;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.service_grid_view, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,final int position) {
        // The image address is the base address joined directly to the logo path, with no
        // separator added.
        holder.icon.setImageUrl("https://mhealth.example/home/"+serviceBeans.get(position).getLogoPath(),R.drawable.noimg2);

        holder.value.setText(serviceBeans.get(position).getName());

        holder.serviceGridView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bean is looked up when the tap happens, at the position captured at bind
                // time, and its values go in under the keys classify and pkServiceName.
                IntentHelper.startIntent2Activity(context, WebActivity.class, CommUtil.getWebParams("serviceList",
                        "{\"classify\": \""+serviceBeans.get(position).getPkPrimaryClass()+"\",\"pkServiceName\":\""+serviceBeans.get(position).getName()+"\"}"));
            }
        });

    }

    @Override
    public int getItemCount() {
        return serviceBeans.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView value;
        AsyncImageView icon;
        LinearLayout serviceGridView;

        public ViewHolder(View view) {
            super(view);
            value = (TextView) view.findViewById(R.id.grid_item_txt);
            icon = (AsyncImageView) view.findViewById(R.id.grid_item_img);
            serviceGridView = (LinearLayout) view.findViewById(R.id.lin_service_grid);
        }
    }


    /**
     * Clears and refills the held list in place, then asks the view to rebind all tiles.
     */
    public void refresh(List<ServiceTypeBean> serviceBeans) {
        this.serviceBeans.clear();
        this.serviceBeans.addAll(serviceBeans);
        notifyDataSetChanged();
    }
}
