/*
 * Lists cities as tappable labels, for the hot list or, with isHistory set, the history list. The
 * current city is read once at construction from shared preferences under "current_city", with 全国
 * as the default. In history mode the row matching the current city is marked selected, and the
 * first row gets a location icon: orange if it is the current city, black otherwise. A tap saves
 * the city to history through CityDao, stores its name as the new current city and finishes the
 * activity.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.bean.CityBean;
import com.symetor.ecpmobile.ecp.db.CityDao;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;

import java.util.List;

/**
 * 描述:CityActivity里面滑动父布局中RecyclerView的Adapter
 */

public class HotCityAdapter extends RecyclerView.Adapter<HotCityAdapter.ViewHolder>{
    private List<CityBean> list;//数据源
    private Activity context;//上下文对象
    private boolean isHistory;//是否是历史布局
    private String currentCity;//当前城市

    public HotCityAdapter(Activity context,List<CityBean> list,boolean isHistory){
        this.context = context;
        this.list = list;
        this.isHistory = isHistory;
        currentCity = SharedPreferencesHelper.getInstance().getString("current_city","全国");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hot,parent,false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CityBean bean = list.get(position);
        String name = bean.getName();
        holder.tv.setText(name);
        //如果是历史城市,新增前置图标
        if (isHistory){
            if (name.equals(currentCity)){
                holder.tv.setSelected(true);
            }else {
                holder.tv.setSelected(false);
            }
            //将第一个item设置一个图标
            if (position == 0){
                Drawable drawable = null;
                if (name.equals(currentCity)){
                    drawable = context.getResources().getDrawable(R.drawable.img_location_orange);
                }else {
                    drawable = context.getResources().getDrawable(R.drawable.img_location_black);
                }
                // Converts 12dp to pixels; at a density of 2.0 this gives 24.
                int widthAndHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,12,context.getResources().getDisplayMetrics());
                // The icon is w pixels square but shifted right by 1.5w; with w = 24 the bounds
                // run from 36,0 to 60,24.
                drawable.setBounds((int)(widthAndHeight * 1.5f),0,(int)(widthAndHeight * 2.5f), widthAndHeight);
                holder.tv.setCompoundDrawables(drawable,null,null,null);
            }else {
                // Other rows drop any icon, because a recycled view may still carry the icon of
                // the first row.
                holder.tv.setCompoundDrawables(null,null,null,null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        TextView tv;
        public ViewHolder(View itemView) {
            super(itemView);
            tv = (TextView) itemView.findViewById(R.id.tv_hot_city);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read when the tap happens, so the city matches the row
                    // as it is at that moment.
                    CityBean cityBean = list.get(getAdapterPosition());
                    CityDao cityDao = new CityDao();
                    cityDao.insetHistory(context,cityBean);
                    SharedPreferencesHelper.getInstance().put("current_city",cityBean.getName());
                    context.finish();
                }
            });
        }
    }

    /**
     * Replaces the list reference without copying it, so the caller's list is shown as it is.
     */
    public void setData(List<CityBean> cityData) {
        list = cityData;
        notifyDataSetChanged();
    }
}
