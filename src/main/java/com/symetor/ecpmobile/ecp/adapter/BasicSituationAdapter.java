/*
 * Shows a fixed menu of three rows in a RecyclerView: abnormal situations, visit records and
 * medication reminders. onBindViewHolder picks each row's title, icon and click action from its
 * position, and each click shows a toast with the row title followed by that position.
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
import android.widget.Toast;

import com.symetor.ecpmobile.ynt.R;

import java.util.List;

/**
 * 基本情况Adapter
 */
public class BasicSituationAdapter extends RecyclerView.Adapter<BasicSituationAdapter.ViewHolder> {
    private List<Object> data;
    private Context mContext;

    /**
     * Only the context is taken; the row content is fixed in onBindViewHolder rather than supplied
     * by the caller.
     */
    public BasicSituationAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_basic_situation, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Position selects the row: 0, 1 and 2 each get their own title, drawable and toast text,
        // and since getItemCount returns 3, no other position is ever bound.
        if (position == 0) {
            holder.mTitle.setText("异常情况");
            holder.mPicture.setBackground(mContext.getResources().getDrawable(R.drawable.exceptional_situation_pic));
            holder.mRelBasicSituation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final position is captured at bind time; the rows never move, so it
                    // stays right, and tapping the first row shows 异常情况0.
                    Toast.makeText(mContext, "异常情况" + position, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (position == 1) {
            holder.mTitle.setText("就诊记录");
            holder.mPicture.setBackground(mContext.getResources().getDrawable(R.drawable.medical_records_pic));
            holder.mRelBasicSituation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, "就诊记录" + position, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (position == 2) {
            holder.mTitle.setText("用药提醒");
            holder.mPicture.setBackground(mContext.getResources().getDrawable(R.drawable.drug_reminding_pic));
            holder.mRelBasicSituation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, "用药提醒" + position, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Fixed count that must match the three position branches in onBindViewHolder; changing
        // one means changing the other.
        return 3;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mRelBasicSituation;
        ImageView mPicture;
        TextView mTitle;
        TextView mTime;
        TextView mNumber;
        TextView mOther;

        /**
         * Looks up every child of recycler_basic_situation once per inflated row; the binder then
         * uses only the container, the picture and the title.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mRelBasicSituation = itemView.findViewById(R.id.rel_basic_situation);
            mPicture = itemView.findViewById(R.id.basic_situation_pic);
            mTitle = itemView.findViewById(R.id.basic_situation_title);
            mTime = itemView.findViewById(R.id.basic_situation_daytime);
            mNumber = itemView.findViewById(R.id.basic_situation_number);
            mOther = itemView.findViewById(R.id.basic_situation_other);
        }
    }
}
