/*
 * Shows at most three reminders in a RecyclerView list, each row carrying the reminder's title,
 * its time formatted by TimeHelper.m_Stamp8, an icon picked by matching the title against the
 * memo_remind_matter string array, and a status text. The adapter keeps the list it is given, or a
 * new one for null, and refresh swaps that list's contents in place before notifying the view.
 * Tapping a row opens WebActivity on the addRemindMsg page, passing the reminder's version and
 * pkRemindSettings as a JSON string.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.bean.RemindBean;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.symetor.ecpmobilecore.util.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MemorandumRemindAdapter extends RecyclerView.Adapter<MemorandumRemindAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Held by reference when non-null, so refresh's clear and addAll change the caller's list as
     * well.
     */
    private List<RemindBean> reminds;
    private CCBCallBack ccbCallBack;
    /**
     * Titles read from R.array.memo_remind_matter; onBindViewHolder reads indices 0 to 2, so the
     * array needs at least three entries.
     */
    private String[] values;
    public MemorandumRemindAdapter(Context mContext, List<RemindBean> reminds, CCBCallBack ccbCallBack) {
        this.mContext = mContext;
        if (reminds == null)
            this.reminds = new ArrayList<>();
        else
            this.reminds = reminds;
        this.ccbCallBack = ccbCallBack;
        values = mContext.getResources().getStringArray(R.array.memo_remind_matter);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_memorandum_remind, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.mOther.setVisibility(View.VISIBLE);
        holder.mTitle.setText(reminds.get(position).getTitle());
        holder.mTime.setText(TimeHelper.m_Stamp8.format(new Date(reminds.get(position).getRemindTime())));
        // A title equal to values[0], values[1] or values[2] gets remind_icon1, remind_icon2 or
        // remind_icon3; any other title, null included, gets remind_icon4.
        if (TextUtils.equals(reminds.get(position).getTitle(), values[0]))
            holder.mPicture.setBackground(mContext.getResources().getDrawable(R.drawable.remind_icon1));
        else if (TextUtils.equals(reminds.get(position).getTitle(), values[1]))
            holder.mPicture.setBackground(mContext.getResources().getDrawable(R.drawable.remind_icon2));
        else if (TextUtils.equals(reminds.get(position).getTitle(), values[2]))
            holder.mPicture.setBackground(mContext.getResources().getDrawable(R.drawable.remind_icon3));
        else
            holder.mPicture.setBackground(mContext.getResources().getDrawable(R.drawable.remind_icon4));
        // The gray color and status text are applied only when both the status object and its
        // value are present.
        if (reminds.get(position).getRemindStatus() != null && !TextUtils.isEmpty(reminds.get(position).getRemindStatus().getValue())) {
            holder.mOther.setTextColor(mContext.getResources().getColor(R.color.color_888888));
            holder.mOther.setText(reminds.get(position).getRemindStatus().getValue());
        }
        // The listener captures the final position, so the click uses the index this row was bound
        // with.
        holder.mRelRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page params come out as {"version":"<version>","pkRemindSettings":"<pk>"},
                // with both values quoted as strings.
                IntentHelper.startIntent2Activity(mContext, WebActivity.class, CommUtil.getWebParams("addRemindMsg", "{\"version\":\"" + reminds.get(position).getVersion() + "\"," +
                        "\"pkRemindSettings\":" + "\"" + reminds.get(position).getPkRemindSettings() + "\"}"));
            }
        });
    }

    @Override
    public int getItemCount() {
        // Caps the rows at three: a list of 5 shows 3, a list of 2 shows 2, and an empty list
        // shows none.
        return reminds.size() <= 3 ? reminds.size() : 3;
    }

    public void refresh(List<RemindBean> reminds){
        // Copied first, so the caller's own list passed in again is not emptied by the clear.
        reminds = reminds == null ? new ArrayList<RemindBean>() : new ArrayList<>(reminds);
        // Empties and refills the held list rather than replacing the field, so the object stays
        // the one passed to the constructor.
        this.reminds.clear();
        this.reminds.addAll(reminds);
        notifyDataSetChanged();
    }
    class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mRelRemind;
        CheckBox mCheckView;
        ImageView mPicture;
        TextView mTitle;
        TextView mTime;
        TextView mOther;
        public ViewHolder(View itemView) {
            super(itemView);
            mRelRemind = (RelativeLayout) itemView.findViewById(R.id.rel_remind);
            mCheckView = (CheckBox) itemView.findViewById(R.id.remind_checked_view);
            mPicture = (ImageView) itemView.findViewById(R.id.memo_remind_pic);
            mTitle = (TextView) itemView.findViewById(R.id.memo_remind_title);
            mTime = (TextView) itemView.findViewById(R.id.memo_remind_daytime);
            mOther = (TextView) itemView.findViewById(R.id.memo_remind_other);
            // The divider memo_line is made visible on every row.
            itemView.findViewById(R.id.memo_line).setVisibility(View.VISIBLE);
        }
    }
}
