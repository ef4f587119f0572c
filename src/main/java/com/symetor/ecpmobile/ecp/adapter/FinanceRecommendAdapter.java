/*
 * Binds fund products to rows of three TextViews: name, code and yield. The caller's list is
 * copied into the adapter's own ArrayList, both at construction and on refresh. Later changes to
 * the caller's list therefore do not reach the rows until refresh is called again.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.bean.FinanceProductBean;
import com.symetor.ecpmobile.ynt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The recommended fund products: name, product code and last year's yield per row.
 */
public class FinanceRecommendAdapter extends RecyclerView.Adapter<FinanceRecommendAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Owned list that starts empty. Only the constructor and refresh change its contents.
     */
    private List<FinanceProductBean.MsgEntityBean.LIST1Bean> beans = new ArrayList<>();

    public FinanceRecommendAdapter(Context mContext, List<FinanceProductBean.MsgEntityBean.LIST1Bean> beans) {
        this.mContext = mContext;
        this.beans.addAll(beans);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_finance_recommend, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FinanceProductBean.MsgEntityBean.LIST1Bean bean = beans.get(position);
        holder.mName.setText(bean.getFnd_Nm());
        holder.mCode.setText(bean.getScr_PD_ECD());
        // A null yield shows "--". Any other value gets a percent sign, so "3.25" shows as
        // "3.25%". An empty string is not null, so it shows as "%".
        holder.mYield.setText(bean.getYr_Yld() == null ? "--" : bean.getYr_Yld() + "%");
    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    /**
     * Clears and refills the same list object, so the adapter never holds the caller's list. The
     * argument must not be null, since addAll reads it.
     */
    public void refresh(List<FinanceProductBean.MsgEntityBean.LIST1Bean> beans) {
        this.beans.clear();
        this.beans.addAll(beans);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView mName;
        TextView mCode;
        TextView mYield;

        public ViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.finance_product_name);
            mCode = (TextView) itemView.findViewById(R.id.finance_product_code);
            mYield = (TextView) itemView.findViewById(R.id.finance_product_yield);
        }
    }
}
