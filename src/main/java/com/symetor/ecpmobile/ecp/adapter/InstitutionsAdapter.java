/*
 * Shows up to three institutions, each with a photo built from the organization key, a name and a
 * street address. A tap on a row opens WebActivity with the "orgDetail" page and the organization
 * key in a small JSON string. refresh swaps the contents of the single held list and redraws all
 * rows.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.bean.InstitutionsBean;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.symetor.ecpmobilecore.views.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class InstitutionsAdapter extends RecyclerView.Adapter<InstitutionsAdapter.ViewHolder> {
    private Context mContext;
    private List<InstitutionsBean> beans;

    /**
     * A null list becomes an empty one, so counting and refresh never meet a null list.
     */
    public InstitutionsAdapter(Context mContext, List<InstitutionsBean> beans) {
        this.mContext = mContext;
        if (beans == null){
            this.beans = new ArrayList<>();
        }else{
            this.beans = beans;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.recycler_selected_institutions, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The photo address is the fixed base path, then the organization key, then the suffix
        // _logoPhoto, so no separate logo field is needed.
        holder.mPicture.setImageUrl("https://mhealth.example/home/api/attachment/agencyphoto/"
                + beans.get(position).getPkOrganization() + "_logoPhoto", R.drawable.noimg2);

        // An empty name or street clears the text view, so a reused row shows nothing left over.
        if (!TextUtils.isEmpty(beans.get(position).getName())) {//名称
            holder.mName.setText(beans.get(position).getName());
        } else {
            holder.mName.setText("");
        }

        if (!TextUtils.isEmpty(beans.get(position).getStreet())) {//地址
            holder.mAddress.setText(beans.get(position).getStreet());
        } else {
            holder.mAddress.setText("");
        }

        holder.mRelInstitutions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is read from the list at the bound position when the tap happens.
                IntentHelper.startIntent2Activity(mContext, WebActivity.class, CommUtil.getWebParams("orgDetail",
                        "{\"pkOrganization\":\"" + beans.get(position).getPkOrganization() + "\"}"));
            }
        });
    }

    @Override
    public int getItemCount() {
        // Caps the row count at three however many beans are held: five beans give three rows, and
        // two beans give two.
        return beans.size()<=3?beans.size():3;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mRelInstitutions;
        AsyncImageView mPicture;
        TextView mName;
        TextView mAddress;

        public ViewHolder(View itemView) {
            super(itemView);
            mRelInstitutions = (RelativeLayout) itemView.findViewById(R.id.rel_selected_institutions);
            mPicture = (AsyncImageView) itemView.findViewById(R.id.institutions_pic);
            mName = (TextView) itemView.findViewById(R.id.institutions_name);
            mAddress = (TextView) itemView.findViewById(R.id.institutions_address);

        }
    }

    /**
     * 刷新数据
     */
    public void refresh(List<InstitutionsBean> institutions) {
        // Clears and refills the held list in place, so the constructor's list changes too.
        // institutions must not be null.
        beans.clear();
        // Beans past the third stay in the list but are not shown, because getItemCount caps the
        // count at three.
        beans.addAll(institutions);
        notifyDataSetChanged();
    }
}
