/*
 * Drives a city picker whose first two rows are nested three-column grids, history at position 0
 * and hot cities at position 1, followed by one row per city. City rows map to the cities list
 * with an offset of two. Tapping a city records it in history through CityDao, stores its name as
 * "current_city" in SharedPreferencesHelper and finishes the hosting activity. The list setters
 * only swap references; the grids receive new lists on their next bind.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.bean.CityBean;
import com.symetor.ecpmobile.ecp.db.CityDao;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.BaseViewHolder> {
    
    /**
     * All three lists start empty, so the adapter can bind before any setter has run.
     */
    private List<CityBean> cities = new ArrayList<>();
    private List<CityBean> hotCities = new ArrayList<>();
    private List<CityBean> historyCities = new ArrayList<>();
    private Activity context;
    
    public CityAdapter(Activity context){
        this.context = context;
    }
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types 0 and 1 both inflate item_city_hot; only the holder class differs, and it
        // decides which list the nested grid shows.
        if(viewType == 0)
            return new HistoryViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_city_hot,parent,false));
        else if(viewType == 1)
            return new HotViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_city_hot,parent,false));
        return new CityViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_city,parent,false));
    }
    
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // City rows are offset by the two header rows, e.g. position 5 binds cities.get(3).
        if(holder instanceof CityViewHolder) {
            ((CityViewHolder) holder).tv.setText(cities.get(position-2).getName());
        }
        if(holder instanceof HotViewHolder){
            bindHotData((HotViewHolder)holder);
        }
        if(holder instanceof HistoryViewHolder)
            bindHistory((HistoryViewHolder)holder);
    }
    
    @Override
    public int getItemCount() {
        // Two extra rows for the history and hot grids, which are present even when cities is
        // empty.
        return cities.size()+2;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Position 0 is history, 1 is hot, and every position from 2 on is a plain city row.
        return position == 0 ? 0 : position == 1 ? 1 : 2;
    }
    
    /**
     * Swaps the reference only and does not notify; the caller must refresh the adapter for the
     * change to show.
     */
    public void setCities(List<CityBean> cities){
        this.cities = cities;
    }
    
    public void setHotCities(List<CityBean> cities){
        this.hotCities = cities;
    }
    
    public void setHistoryCities(List<CityBean> cities){
        this.historyCities = cities;
    }
    
    /**
     * The nested adapter is created only once per holder. Later binds hand it the current hot or
     * history list, so lists set after the first bind reach the existing grid.
     */
    private void bindHotData(HotViewHolder holder){
        if(holder.recycler.getAdapter() == null){
            HotCityAdapter adapter = new HotCityAdapter(context,hotCities,false);
            holder.recycler.setAdapter(adapter);
        }else {
            ((HotCityAdapter) holder.recycler.getAdapter()).setData(hotCities);
        }
    }
    
    /**
     * Same once-per-holder pattern as bindHotData, but fed from historyCities and with true as the
     * third HotCityAdapter argument.
     */
    private void bindHistory(HistoryViewHolder holder){
        if(holder.recycler.getAdapter() == null){
            HotCityAdapter adapter = new HotCityAdapter(context,historyCities,true);
            holder.recycler.setAdapter(adapter);
        }else {
            ((HotCityAdapter) holder.recycler.getAdapter()).setData(historyCities);
        }
    }
    
    
    /**
     * Returns the live list held by the adapter, not a copy, so changes to it affect what is
     * bound.
     */
    public List<CityBean> getAllData(){
        return cities;
    }
    
    class BaseViewHolder extends RecyclerView.ViewHolder{
        
        public BaseViewHolder(View itemView){
            super(itemView);
        }
    }
    
    class CityViewHolder extends BaseViewHolder{
    
        TextView tv;
        
        public CityViewHolder(View itemView){
            super(itemView);
            tv = (TextView) itemView.findViewById(R.id.tv_city);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is read at click time, so subtracting the two header
                    // rows gives the city currently shown in this row.
                    CityBean bean = cities.get(getAdapterPosition()-2);
                    CityDao dao = new CityDao();
                    dao.insetHistory(CityAdapter.this.context,bean);
                    SharedPreferencesHelper.getInstance().put("current_city",bean.getName());
                    context.finish();
                }
            });
        }
    }
    
    class HotViewHolder extends BaseViewHolder{
    
        RecyclerView recycler;
        
        public HotViewHolder(View itemView){
            super(itemView);
            recycler = (RecyclerView)itemView.findViewById(R.id.hot_recycler);
            // Three-column vertical grid with auto-measure on, so the nested grid sizes itself to
            // its content inside the outer row.
            GridLayoutManager manager = new GridLayoutManager(context,3, GridLayoutManager.VERTICAL,false);
            manager.setAutoMeasureEnabled(true);
            recycler.setLayoutManager(manager);
        }
    }
    
    class HistoryViewHolder extends BaseViewHolder{
        
        RecyclerView recycler;
        
        public HistoryViewHolder(View itemView){
            super(itemView);
            recycler = (RecyclerView)itemView.findViewById(R.id.hot_recycler);
            GridLayoutManager manager = new GridLayoutManager(context,3, GridLayoutManager.VERTICAL,false);
            manager.setAutoMeasureEnabled(true);
            recycler.setLayoutManager(manager);
        }
    }
}
