/*
 * Shows a fixed grid of two finance service tiles, each with an icon, a title and a short text
 * taken by position from three parallel arrays. The first tile picks its page from the login state
 * and saved values read through CommUtil. The second opens the corporate pension list. Both open
 * WebActivity.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.util.IntentHelper;

public class OtherServiceAdapter extends RecyclerView.Adapter<OtherServiceAdapter.ViewHolder> {

    private Context context;
    /**
     * title, value and icon are parallel by index; getItemCount uses title's length, so value and
     * icon need at least as many entries.
     */
    private String title[];
    private String value[];
    private int icon[];
    public OtherServiceAdapter(Context context) {
        this.context = context;
        title = new String[]{"养老规划", "企业年金查询"};
        value = new String[]{"规划一时,享受一世", "便捷查询"};
        icon = new int[]{R.drawable.finance_other_example_pic3,R.drawable.finance_other_example_pic2};
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.finance_other_service_grid_view, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.icon.setBackground(context.getResources().getDrawable(icon[position]));
        holder.title.setText(title[position]);
        holder.content.setText(value[position]);

        holder.otherFinanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position == 0) {
                    // Without loginStatus, the first tile sends the user to the login page through
                    // the transfer route with firstLoginFlag 1.
                    if (CommUtil.getStatus("loginStatus")) {
                        // When logged in, a missing or empty crm-planInfo leads to
                        // pensionEmptyList.
                        if (TextUtils.isEmpty(CommUtil.getString("crm-planInfo"))) {
                            IntentHelper.startIntent2Activity(context, WebActivity.class, CommUtil.getWebParams("pensionEmptyList", ""));
                        } else {
                            // Otherwise pensionList receives idType, idNum and customerName from
                            // CommUtil, each quoted as a JSON string.
                            IntentHelper.startIntent2Activity(context, WebActivity.class, CommUtil.getWebParams("pensionList", "{\"idType\":" +
                                    "\"" + CommUtil.getString("idType") +"\"," + "\"idNum\":\"" + CommUtil.getString("idNum") + "\"," + "\"customerName\":\"" +
                            CommUtil.getString("customerName") + "\"}"));
                        }
                    } else {
                        IntentHelper.startIntent2Activity(context, WebActivity.class, CommUtil.getWebParams("transfer", false,
                                "login", "{\"firstLoginFlag\":\"1\"}", 1));
                    }

                } else {
                    // Every position other than 0 opens corpPensionList.
                    IntentHelper.startIntent2Activity(context, WebActivity.class, CommUtil.getWebParams("corpPensionList", ""));
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return title.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView content;
        RelativeLayout otherFinanceView;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView)itemView.findViewById(R.id.other_finance_pic);
            title = (TextView)itemView.findViewById(R.id.other_finance_title);
            content = (TextView)itemView.findViewById(R.id.other_finance_value);
            otherFinanceView = (RelativeLayout)itemView.findViewById(R.id.rel_other_finance);

        }
    }
}
