/*
 * Shows a fixed grid of two home-page service tiles, each tile only an image taken from the icon
 * array by position. A tap opens WebActivity on a page chosen by that position. The item count is
 * the icon array's length, so the icons and the click routing must stay in step.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.util.IntentHelper;

public class OtherHomeAdapter extends RecyclerView.Adapter<OtherHomeAdapter.ViewHolder> {

    private Context context;
    /**
     * Drawables by position; the array's length is the item count.
     */
    private int icon[];
    public OtherHomeAdapter(Context context) {
        this.context = context;
        icon = new int[]{R.drawable.zyzbm, R.drawable.mzzc};
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.home_other_service_grid_view, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.icon.setBackground(context.getResources().getDrawable(icon[position]));

        holder.otherHomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 opens the volunteer page and any other position opens policyList, so
                // a third icon would also route to policyList.
                if (position == 0) {
                    IntentHelper.startIntent2Activity(context, WebActivity.class, CommUtil.getWebParams("volunteer", ""));
                } else {
                    IntentHelper.startIntent2Activity(context, WebActivity.class, CommUtil.getWebParams("policyList", ""));
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return icon.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        RelativeLayout otherHomeView;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView)itemView.findViewById(R.id.other_home_pic);
            otherHomeView = (RelativeLayout)itemView.findViewById(R.id.rel_other_home);

        }
    }
}
