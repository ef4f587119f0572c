/*
 * Shows a fixed grid from two parallel arrays, taking the label from name and the drawable
 * resource from icon at the same index. A tap on a cell only reports its position to the
 * CCBCallBack, and the caller decides what that position means.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ynt.R;

public class HomeParentGridAdapter extends RecyclerView.Adapter<HomeParentGridAdapter.ViewHolder> {
    private Context context;
    private String[] name;
    private int[] icon;
    private CCBCallBack ccbCallBack;

    /**
     * name must be at least as long as icon, because the row count comes from icon alone.
     */
    public HomeParentGridAdapter(Context context, String[] name, int[] icon, CCBCallBack ccbCallBack) {
        this.context = context;
        this.ccbCallBack = ccbCallBack;
        this.name = name;
        this.icon = icon;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.home_parent_grid_view, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.name.setText(name[position]);
        // icon holds resource ids, which are turned into drawables and set as the view's
        // background rather than its image.
        holder.icon.setBackground(context.getResources().getDrawable(icon[position]));

        holder.homeParentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null callback is allowed, and taps are then ignored.
                if (ccbCallBack != null){
                    ccbCallBack.callback(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Example: with four icons, binding reads name[3], so a three-entry name array fails with
        // an index error.
        return icon.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView icon;
        RelativeLayout homeParentView;

        public ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.grid_item_txt);
            icon = (ImageView) view.findViewById(R.id.grid_item_img);
            homeParentView = (RelativeLayout) view.findViewById(R.id.rel_home_parent_view);
        }
    }
}
