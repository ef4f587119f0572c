/*
 * Shows each update note string as one row of a RecyclerView. The list is kept by reference, and
 * there is no method to swap it.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetor.ecpmobile.ynt.R;

import java.util.List;

/**
 * 版本更新说明列表，每行一条说明
 */
public class AppUpdateAdapter extends RecyclerView.Adapter<AppUpdateAdapter.ViewHolder> {

    private Context context;
    /**
     * Must not be null, since getItemCount calls size() on it.
     */
    private List<String> messages;

    public AppUpdateAdapter(Context context, List<String> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false, so the RecyclerView itself adds the row view to parent.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_app_update, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tv.setText(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Caches the TextView lookup, so binding does not search the view tree again for each row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv;

        ViewHolder(View itemView) {
            super(itemView);
            tv = (TextView) itemView.findViewById(R.id.app_update_msg);
        }
    }
}
