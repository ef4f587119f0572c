/*
 * Shows memo reminders as rows with a title, time, style icon and status text, and switches every
 * row between a view mode and an edit mode that has check boxes. The checked state lives in each
 * MemoRemindBean: the box is set from the bean on bind and writes back to it when toggled, so the
 * caller can read the beans to see which are picked. The icon comes from matching the reminder
 * style against the first four entries of the memo_remind_matter string array. A tap on a row
 * passes its position to the CCBCallBack.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.bean.MemoRemindBean;
import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class MemoRemindAdapter extends RecyclerView.Adapter<MemoRemindAdapter.ViewHolder> {
    private Context mContext;
    private List<MemoRemindBean> reminds;
    private String[] values;
    /**
     * Applies to all rows and is changed only through refresh.
     */
    private boolean isEdit = false;//默认false
    private CCBCallBack ccbCallBack;

    /**
     * The string array is loaded once here and must hold at least four entries, because binding
     * may read indexes 0 to 3.
     */
    public MemoRemindAdapter(Context mContext, List<MemoRemindBean> reminds, CCBCallBack ccbCallBack) {
        this.mContext = mContext;
        this.reminds = reminds;
        this.ccbCallBack = ccbCallBack;
        values = mContext.getResources().getStringArray(R.array.memo_remind_matter);
    }

    /**
     * Copies the beans into a new list, so later changes to the caller's list are not seen. The mode
     * applies to every row.
     */
    public void refresh(List<MemoRemindBean> remindBeans, boolean isEdit) {
        // The mode and the list both change before the single notifyDataSetChanged, so each row is
        // redrawn once with both.
        this.isEdit = isEdit;
        reminds = new ArrayList<>();
        reminds.addAll(remindBeans);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.recycler_memorandum_remind, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Edit mode shows the check box in place of the status text, and view mode does the
        // reverse, so the two are not shown together.
        if (isEdit) {
            holder.mCheckView.setVisibility(View.VISIBLE);
            holder.mOther.setVisibility(View.GONE);

        } else {
            holder.mCheckView.setVisibility(View.GONE);
            holder.mOther.setVisibility(View.VISIBLE);
        }

        // The box shows this row's bean. The previous row's listener is detached first, so
        // setting the box does not write to that row's bean.
        holder.mCheckView.setOnCheckedChangeListener(null);
        holder.mCheckView.setChecked(reminds.get(position).isChecked());
        holder.mTitle.setText(reminds.get(position).getRemindName());
        holder.mTime.setText(reminds.get(position).getRemindTime());

        // A style that matches none of the four entries sets no background here.
        if (TextUtils.equals(reminds.get(position).getRemindStyle(), values[0])) {
            holder.mPicture.setBackground(mContext.getResources().getDrawable(R.drawable.remind_icon1));

        } else if (TextUtils.equals(reminds.get(position).getRemindStyle(), values[1])) {
            holder.mPicture.setBackground(mContext.getResources().getDrawable(R.drawable.remind_icon2));

        } else if (TextUtils.equals(reminds.get(position).getRemindStyle(), values[2])) {
            holder.mPicture.setBackground(mContext.getResources().getDrawable(R.drawable.remind_icon3));

        } else if (TextUtils.equals(reminds.get(position).getRemindStyle(), values[3])) {
            holder.mPicture.setBackground(mContext.getResources().getDrawable(R.drawable.remind_icon4));
        }

        holder.mCheckView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Writes to the bean at the bound position, so the check state stays when rows
                // scroll, and also through a refresh that passes the same bean objects.
                reminds.get(position).setChecked(b);
            }
        });

        //判断是否已提醒
        if (TextUtils.isEmpty(TimeHelper.str2ExpiringDate(reminds.get(position).getRemindTime()))) {
            // An empty result from str2ExpiringDate counts as already reminded and is shown in
            // grey as 已提醒; any other result is shown as given, in orange.
            holder.mOther.setTextColor(mContext.getResources().getColor(R.color.color_888888));
            holder.mOther.setText("已提醒");
        } else {
            holder.mOther.setTextColor(mContext.getResources().getColor(R.color.color_FCA609));//即将到期颜色
            holder.mOther.setText(TimeHelper.str2ExpiringDate(reminds.get(position).getRemindTime()));
        }

        holder.mRelRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Called without a null check, so the constructor must be given a callback.
               ccbCallBack.callback(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return reminds.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox mCheckView;
        ImageView mPicture;
        TextView mTitle;
        TextView mTime;
        TextView mOther;
        RelativeLayout mRelRemind;

        public ViewHolder(View itemView) {
            super(itemView);
            mCheckView = (CheckBox) itemView.findViewById(R.id.remind_checked_view);
            mPicture = (ImageView) itemView.findViewById(R.id.memo_remind_pic);
            mTitle = (TextView) itemView.findViewById(R.id.memo_remind_title);
            mTime = (TextView) itemView.findViewById(R.id.memo_remind_daytime);
            mOther = (TextView) itemView.findViewById(R.id.memo_remind_other);
            mRelRemind = (RelativeLayout) itemView.findViewById(R.id.rel_remind);

        }
    }
}
