/*
 * Stand-in for the time picker dialog of the Android-PickerView library (com.bigkoo.pickerview),
 * which no registry serves. Written from the app's callers only: a Builder with the options the app
 * sets, setDate/show, and OnTimeSelectListener called on confirm. Built on Android's own
 * NumberPicker wheels (one per column: year, month, day, hour, minute, second) in a Dialog.
 */
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private boolean[] type = new boolean[]{true, true, true, true, true, true};
        private int contentSize = 17;
        private boolean cyclic;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** 显示哪些列：年、月、日、时、分、秒。 */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        /**
         * Here the size is applied only to the unit labels. In Android-PickerView it sets the text
         * size of the wheel items, and the NumberPicker wheels here keep their own default size.
         */
        public Builder setContentSize(int contentSize) {
            this.contentSize = contentSize;
            return this;
        }

        public Builder isCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        /** true：单位文字只在中间一行旁显示一次（这里各列单位本就只显示一次）。 */
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private static final String[] LABELS = {"年", "月", "日", "时", "分", "秒"};
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private final Dialog dialog;
    private final NumberPicker[] wheels = new NumberPicker[6];

    private TimePickerView(final Builder builder) {
        Context ctx = builder.context;
        dialog = new Dialog(ctx);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        LinearLayout bar = new LinearLayout(ctx);
        Button cancel = new Button(ctx);
        cancel.setText("取消");
        Button submit = new Button(ctx);
        submit.setText("确定");
        bar.addView(cancel);
        bar.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(submit);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout columns = new LinearLayout(ctx);
        columns.setGravity(Gravity.CENTER);
        int[][] ranges = {{1900, 2100}, {1, 12}, {1, 31}, {0, 23}, {0, 59}, {0, 59}};
        for (int i = 0; i < 6; i++) {
            wheels[i] = new NumberPicker(ctx);
            wheels[i].setMinValue(ranges[i][0]);
            wheels[i].setMaxValue(ranges[i][1]);
            wheels[i].setWrapSelectorWheel(builder.cyclic);
            TextView label = new TextView(ctx);
            label.setText(LABELS[i]);
            label.setTextSize(builder.contentSize);
            if (builder.type[i]) {
                columns.addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                columns.addView(label);
            }
        }
        NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fitDays();
            }
        };
        wheels[0].setOnValueChangedListener(monthLength);
        wheels[1].setOnValueChangedListener(monthLength);
        root.addView(columns);
        dialog.setContentView(root);
        setDate(Calendar.getInstance());

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar picked = Calendar.getInstance();
                picked.clear();
                for (int i = 0; i < 6; i++) {
                    picked.set(FIELDS[i], FIELDS[i] == Calendar.MONTH ? wheels[i].getValue() - 1 : wheels[i].getValue());
                }
                if (!builder.type[5]) {
                    picked.set(Calendar.SECOND, 0);
                }
                dialog.dismiss();
                builder.listener.onTimeSelect(picked.getTime(), v);
            }
        });
    }

    /** 日一列按所选年月的天数收放。 */
    private void fitDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(wheels[0].getValue(), wheels[1].getValue() - 1, 1);
        wheels[2].setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setDate(Calendar calendar) {
        for (int i = 0; i < 6; i++) {
            int v = calendar.get(FIELDS[i]);
            wheels[i].setValue(FIELDS[i] == Calendar.MONTH ? v + 1 : v);
            if (i == 1) {
                fitDays();
            }
        }
    }

    public void show() {
        dialog.show();
    }
}
