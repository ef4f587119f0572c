/*
 * Builds a bottom selection popup from popup_ccb_window. getIntance inflates the layout, creates
 * the window, wires the cancel button to dismiss, and fills popup_list with one item_ccb_popup row
 * per choice through addRow. Rows never dismiss the popup; they only call the callback, so the
 * caller decides whether to close it.
 */
package com.symetor.ecpmobile.ecp.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.bean.BasicBean;
import com.symetor.ecpmobile.ynt.R;

import java.util.List;

/**
 * 底部弹出选择框。传入列表时每行显示图标与标题，点击回调行号（Integer）；
 * 列表为 null 时显示自定义重复方式（memo_remind_repitition 第 3 项起），点击回调 "文字/文字"（String）。
 */
public class CCBPopupWindow extends PopupWindow {

    private CCBPopupWindow(View content) {
        // Width matches the parent and height wraps the rows; true makes the popup focusable so it
        // takes key and touch events, and the background plus outside-touchable lets a tap outside
        // close it.
        super(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setOutsideTouchable(true);
    }

    /**
     * The popup is returned unshown, so the caller must show it, for example with showAtLocation
     * at the bottom.
     */
    public static CCBPopupWindow getIntance(Activity ctx, List<BasicBean> items, final CCBCallBack cb) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View content = inflater.inflate(R.layout.popup_ccb_window, null);
        LinearLayout list = (LinearLayout) content.findViewById(R.id.popup_list);
        final CCBPopupWindow window = new CCBPopupWindow(content);
        content.findViewById(R.id.popup_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                final int position = i;
                addRow(inflater, list, items.get(i).getIcon(), items.get(i).getTitle()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the row's index in items, passed as an Integer.
                        cb.callback(position);
                    }
                });
            }
        } else {
            String[] labels = ctx.getResources().getStringArray(R.array.memo_remind_repitition);
            // Starting at index 2 skips the first two entries of memo_remind_repitition; an array
            // with two or fewer entries gives no rows.
            for (int i = 2; i < labels.length; i++) {
                // The label is doubled around a slash, so a label L sends "L/L".
                final String value = labels[i] + "/" + labels[i];
                addRow(inflater, list, 0, labels[i]).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cb.callback(value);
                    }
                });
            }
        }
        return window;
    }

    private static View addRow(LayoutInflater inflater, LinearLayout list, int icon, String title) {
        View row = inflater.inflate(R.layout.item_ccb_popup, list, false);
        ImageView img = (ImageView) row.findViewById(R.id.popup_item_icon);
        // Icon 0 hides the image view instead of leaving an empty slot; the null-items mode always
        // passes 0.
        if (icon != 0) {
            img.setImageResource(icon);
        } else {
            img.setVisibility(View.GONE);
        }
        ((TextView) row.findViewById(R.id.popup_item_title)).setText(title);
        // The row is added to the list here and returned so the caller can attach its click
        // listener.
        list.addView(row);
        return row;
    }
}
