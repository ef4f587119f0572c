/*
 * Lists up to three organizations from InstitutionsBean data, each row showing a logo, a name and
 * a street. The logo URL is built from pkOrganization, and a tap opens WebActivity with
 * "orgDetail" parameters carrying the organization key and five photo names as a JSON string.
 * refresh replaces the content in place and redraws all rows.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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

public class BeadhouseAdapter extends RecyclerView.Adapter<BeadhouseAdapter.ViewHolder> {
    private Context mContext;
    private List<InstitutionsBean> beans;
    
    /**
     * A null list is replaced by an empty one so getItemCount and refresh never touch null; a
     * non-null list is kept by reference, so refresh also changes the caller's list.
     */
    public BeadhouseAdapter(Context mContext, List<InstitutionsBean> beans) {
        this.mContext = mContext;
        if (beans == null) {
            this.beans = new ArrayList<>();
        } else {
            this.beans = beans;
        }
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_selected_institutions, parent, false));
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The logo path is the organization key plus "_logoPhoto", e.g. key 7 gives
        // agencyphoto/7_logoPhoto, with noimg2 passed alongside as a drawable resource.
        holder.mPicture.setImageUrl("https://service.example/home/api/attachment/agencyphoto/" + beans.get(position).getPkOrganization() + "_logoPhoto", R.drawable.noimg2);
        holder.mName.setText(beans.get(position).getName());
        holder.mAddress.setText(beans.get(position).getStreet());
        holder.mRelInstitutions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The JSON is assembled by hand and a null photo becomes an empty string, so key 7
                // with only photo 1 set to "a.jpg" gives
                // {"pkOrganization":"7","img1":"a.jpg","img2":"",...,"img5":""}.
                IntentHelper.startIntent2Activity(mContext, WebActivity.class, CommUtil.getWebParams("orgDetail",
                        "{\"pkOrganization\":\"" + beans.get(position).getPkOrganization() + "\"," +
                        "\"img1\":\"" + (beans.get(position).getOrgPhoto1() == null ? "" : beans.get(position).getOrgPhoto1()) + "\"," +
                        "\"img2\":\"" + (beans.get(position).getOrgPhoto2() == null ? "" : beans.get(position).getOrgPhoto2()) + "\"," +
                        "\"img3\":\"" + (beans.get(position).getOrgPhoto3() == null ? "" : beans.get(position).getOrgPhoto3()) + "\"," +
                        "\"img4\":\"" + (beans.get(position).getOrgPhoto4() == null ? "" : beans.get(position).getOrgPhoto4()) + "\"," +
                        "\"img5\":\"" + (beans.get(position).getOrgPhoto5() == null ? "" : beans.get(position).getOrgPhoto5()) + "\"}"));
            }
        });
    }
    
    @Override
    public int getItemCount() {
        // Caps the rows at three: 5 beans show 3 rows, 2 beans show 2, an empty list shows none.
        return beans.size() <= 3 ?  beans.size() : 3;
    }
    
    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mRelInstitutions;
        AsyncImageView mPicture;
        TextView mName;
        TextView mAddress;
        
        public ViewHolder(View itemView) {
            super(itemView);
            mRelInstitutions = itemView.findViewById(R.id.rel_selected_institutions);
            mPicture = itemView.findViewById(R.id.institutions_pic);
            mName = itemView.findViewById(R.id.institutions_name);
            mAddress = itemView.findViewById(R.id.institutions_address);
        }
    }
    
    /**
     * Clears and refills the held list instead of swapping it, then redraws every row; beans must
     * not be null, because addAll throws NullPointerException on null.
     */
    public void refresh(List<InstitutionsBean> beans) {
        this.beans.clear();
        this.beans.addAll(beans);
        notifyDataSetChanged();
    }
}
