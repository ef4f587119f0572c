/*
 * Keeps one lazily built, non-cancellable progress dialog per context in a static instance. show
 * and dismiss do nothing when the dialog is already in the requested state.
 */
package com.symetor.ecpmobile.ecp.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.symetor.ecpmobile.ynt.R;

/**
 * The loading indicator of a screen: one dialog per screen, shown and dismissed on demand.
 */
public class LoadingDialog2 {

    private static LoadingDialog2 instance;

    private final Context context;
    private Dialog dialog;

    private LoadingDialog2(Context context) {
        this.context = context;
    }

    public static synchronized LoadingDialog2 getInstance(Context context) {
        // The instance is reused only for the same Context object. Any other context replaces it,
        // and the previous dialog is no longer reachable from here.
        if (instance == null || instance.context != context)
            instance = new LoadingDialog2(context);
        return instance;
    }

    public void show() {
        if (dialog == null) {
            dialog = new Dialog(context, R.style.Theme_Dialog);
            dialog.setContentView(new ProgressBar(context));
            // Not cancelable, so back presses and outside taps leave it showing; only dismiss
            // closes it.
            dialog.setCancelable(false);
        }
        if (!dialog.isShowing())
            dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
