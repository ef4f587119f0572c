/*
 * Backs a ListView of memo reminders for a date, with one row per string and a delete button and
 * an edit button in each row. Rows are recycled through convertView, and their view lookups are
 * kept in a ViewHolder stored as the view's tag. Button taps do nothing inside the adapter; they
 * report the row position to the one OnClickListenerEditOrDelete, which can be set at any time
 * through setOnClickListenerEditOrDelete.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetor.ecpmobile.ynt.R;

import java.util.List;

//备忘提醒根据日期内容展示的listview编辑与删除item
public class ListViewSlideAdapter extends BaseAdapter {
    private List<String> memos;
    private Context context;//上下文对象

    public ListViewSlideAdapter(Context mContext, List<String> memos) {
        this.memos = memos;
        this.context = mContext;
    }

    @Override
    public int getCount() {
        return memos.size();
    }

    @Override
    public Object getItem(int position) {
        return memos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id changes when rows are added or removed above it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated only when there is no view to reuse, and its holder is stored as the
        // tag so that later reuse skips the findViewById calls.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_slide_delete_edit, null);
            viewHolder = new ViewHolder();
            viewHolder.mImgRemindPic = (ImageView) convertView.findViewById(R.id.memo_remind_pic);
            viewHolder.mTxtRemindOther = (TextView) convertView.findViewById(R.id.memo_remind_other);
            viewHolder.mTxtRemindTitle = (TextView) convertView.findViewById(R.id.memo_remind_title);
            viewHolder.mTxtRemindTime = (TextView) convertView.findViewById(R.id.memo_remind_daytime);
            viewHolder.mTxtRemindDelete = (TextView) convertView.findViewById(R.id.memo_remind_delete);
            viewHolder.mTxtRemindEdit = (TextView) convertView.findViewById(R.id.memo_remind_edit);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only the title is filled; the picture, other text and time views are looked up but keep
        // what the layout gives them.
        viewHolder.mTxtRemindTitle.setText(memos.get(position));

        //删除
        viewHolder.mTxtRemindDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Listeners are replaced on every bind so that a reused row reports its current
                // position; if no listener is set, the tap does nothing.
                if (onClickListenerEditOrDelete != null) {
                    onClickListenerEditOrDelete.OnClickListenerDelete(position);
                }
            }
        });

        //编辑
        viewHolder.mTxtRemindEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListenerEditOrDelete != null) {
                    onClickListenerEditOrDelete.OnClickListenerEdit(position);
                }
            }
        });

        return convertView;
    }

    /**
     * Read when a tap happens rather than at bind time, so setting it later still reaches rows
     * already on screen.
     */
    private OnClickListenerEditOrDelete onClickListenerEditOrDelete;

    private class ViewHolder {
        ImageView mImgRemindPic;
        TextView mTxtRemindOther;
        TextView mTxtRemindTitle;
        TextView mTxtRemindTime;
        TextView mTxtRemindDelete;
        TextView mTxtRemindEdit;
    }

    //编辑与删除事件点击监听
    public interface OnClickListenerEditOrDelete {
        //删除
        void OnClickListenerDelete(int position);

        //编辑
        void OnClickListenerEdit(int position);
    }

    public void setOnClickListenerEditOrDelete(OnClickListenerEditOrDelete onClickListenerEditOrDelete) {
        this.onClickListenerEditOrDelete = onClickListenerEditOrDelete;
    }

}
