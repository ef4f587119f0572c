/*
 * Builds and shows a centred custom dialog with a message and two buttons, and routes both buttons
 * to one listener along with the button constant. The buttons do not close the dialog themselves,
 * so the listener must dismiss the DialogInterface it receives.
 */
package com.symetor.ecpmobilebase.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.symetor.ecpmobile.ynt.R;

/**
 * Dialogs of the web bridge: a message with confirm and cancel.
 */
public class DialogUtil {

    private static DialogUtil instance;
    private static Context context;

    private DialogUtil(Context ctx) {
        context = ctx;
    }

    /**
     * Keeps one instance per context: asking with a different context replaces both the shared
     * instance and the static context.
     */
    public static DialogUtil getInstance(Context ctx) {
        if (instance == null || ctx != context)
            instance = new DialogUtil(ctx);
        return instance;
    }

    /** Shows the message; confirm calls back with BUTTON_POSITIVE, cancel with BUTTON_NEGATIVE. */
    @SuppressLint("InflateParams")
    public void showConfirmOrCancel(Context context, String msg, final DialogInterface.OnClickListener l) {
        // Inflated without a parent because setContentView gives the view its parent in the
        // dialog.
        View v = LayoutInflater.from(context).inflate(R.layout.layout_ccb_dialog, null);
        TextView tvMsg = (TextView) v.findViewById(R.id.ccb_dialog_msg);
        tvMsg.setText(msg);
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(v);
        v.findViewById(R.id.ccb_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, both buttons do nothing.
                if (l != null)
                    l.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        v.findViewById(R.id.ccb_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null)
                    l.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        dialog.show();
        // The width is taken from the given context's display after show(). For example, on a
        // screen 1080 pixels wide it becomes 1080 * 7 / 10 = 756 pixels, and integer division
        // drops any fraction.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = context.getResources().getDisplayMetrics().widthPixels * 7 / 10;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }
}
