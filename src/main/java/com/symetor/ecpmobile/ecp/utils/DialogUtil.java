/*
 * Builds the app's custom dialogs from layouts: single-button notices, an update notice listing
 * change lines, a password prompt, and two-button confirm or cancel prompts. Each method follows
 * the same steps. It inflates a layout, wraps it in a Dialog with Theme_Dialog, wires the buttons
 * to the caller's listener and shows the dialog. It then centers the window at seven tenths of the
 * screen width with wrapped height. Most methods take their own Context. The two showConfirmDialog
 * overloads without one use the static context stored by getInstance or the constructor.
 */
package com.symetor.ecpmobile.ecp.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.adapter.AppUpdateAdapter;
import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ecp.view.ClearEditText;
import com.symetor.ecpmobile.ecp.view.FullyLinearLayoutManager;
import com.symetor.ecpmobile.ecp.view.LoadingDialog2;
import com.symetor.ecpmobile.ynt.R;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

public class DialogUtil {

    /**
     * Replaced whenever getInstance sees a different context than the stored one.
     */
    private static DialogUtil instance;
    /**
     * Static and shared by every instance. The constructor and getInstance both overwrite it, so
     * the last context given wins.
     */
    private static Context context;

    /**
     * Calling this directly also replaces the static context used by the context-less
     * showConfirmDialog methods.
     */
    public DialogUtil(Context context) {
        this.context = context;
    }

    public static DialogUtil getInstance(Context ctx) {
        // A context different from the stored one always yields a new instance and becomes the
        // stored context. The same context reuses the existing instance. For example, passing
        // screen A twice returns one object; passing B next creates a new one and stores B.
        if (ctx != context) {
            instance = null;
            instance = new DialogUtil(ctx);
            context = ctx;
        }else if(instance==null)
            instance = new DialogUtil(context);
        return instance;
    }

    /**
     * 展示提示消息的对话框
     *
     * @param context
     * @param title   标题
     * @param message 消息
     */
    @SuppressLint("InflateParams")
    public void showConfirmDialog(Context context, String title, String message, String cancel, final DialogInterface.OnClickListener l) {
        // The view is inflated with no parent and set as the whole dialog content.
        View v = LayoutInflater.from(context).inflate(R.layout.layout_dialog, null);
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(v);
        dialog.show();
        // Set after show. Back cannot close this dialog, only the button can.
        dialog.setCancelable(false);
        TextView tvTitle = (TextView) v.findViewById(R.id.dialog_title);
        tvTitle.setText(title);
        TextView tvMsg = (TextView) v.findViewById(R.id.dialog_msg);
        tvMsg.setText(message);
        Button btCancel = (Button) v.findViewById(R.id.dialog_btn);
        btCancel.setText(cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the click does nothing, and the dialog stays open because
                // it is also not cancelable.
                if (l != null) {
                    l.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    // The listener may already have dismissed the dialog, so this checks that it
                    // is still showing before dismissing it.
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            }
        });

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        // Example: on a 1080-pixel-wide screen the width is 1080 * 7 / 10 = 756. Integer division
        // truncates, so a 1081-pixel screen also gives 756.
        lp.width = context.getResources().getDisplayMetrics().widthPixels * 7 / 10;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Works like the single-button notice, but the message area is a RecyclerView that shows each
     * appUpdateMessage string through AppUpdateAdapter, under versionName.
     */
    public void showAppUpdateDialog(Context context, String versionName, List<String> appUpdateMessage, String cancel, final DialogInterface.OnClickListener l) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_dialog_appupdate, null);
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(v);
        dialog.show();
        // Not cancelable: the dialog closes only through the button, and only when l is not null.
        dialog.setCancelable(false);
        TextView tvVersion = (TextView) v.findViewById(R.id.dialog_version);
        tvVersion.setText(versionName);
        RecyclerView mSelector = (RecyclerView) v.findViewById(R.id.dialog_msg);
        AppUpdateAdapter mAdapter = new AppUpdateAdapter(context, appUpdateMessage);
        // The list gets FullyLinearLayoutManager rather than a plain linear layout manager.
        mSelector.setLayoutManager(new FullyLinearLayoutManager(context));
        mSelector.setItemAnimator(new DefaultItemAnimator());
        mSelector.setAdapter(mAdapter);
        mSelector.setHasFixedSize(true);
        // Nested scrolling is turned off for the list inside the dialog.
        mSelector.setNestedScrollingEnabled(false);
        Button btCancel = (Button) v.findViewById(R.id.dialog_btn);
        btCancel.setText(cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) {
                    // Notifies the listener before the showing check, so a listener that dismisses
                    // the dialog itself does not cause a second dismiss.
                    l.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            }
        });
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        // Uses the same seven-tenths width rule as the other dialogs. For example, a
        // 720-pixel-wide screen gives 504.
        lp.width = context.getResources().getDisplayMetrics().widthPixels * 7 / 10;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    @SuppressLint("InflateParams")
    public void showCheckPasswordDialog(final Context context, final CCBCallBack ccbCallBack) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_dialog_checkpass, null);
        final ClearEditText mEditPassword = (ClearEditText) v.findViewById(R.id.input_pass);
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(v);
        v.findViewById(R.id.ccb_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is shown before the input is checked, so the empty-input path must
                // dismiss it again.
                LoadingDialog2.getInstance(context).show();
                // replaceAll removes every space, so " a b " becomes "ab" and input made only of
                // spaces counts as empty.
                String pass = mEditPassword.getText().toString().replaceAll(" ","");
                if (TextUtils.isEmpty(pass)) {
                    LoadingDialog2.getInstance(context).dismiss();
                    Toast.makeText(context, "密码不能为空，请重新输入", Toast.LENGTH_SHORT).show();
                    return;
                }

                OkHttpHelper.getHelper().get(context, "", null, new StringCallback() {

                                                 @Override
                                                 public void onError(Call call, Exception e, int id) {
                                                     // The loading dialog is dismissed on both outcomes,
                                                     // so it never outlives the request.
                                                     LoadingDialog2.getInstance(context).dismiss();
                                                     Toast.makeText(context,"密码校验失败，请重新输入",Toast.LENGTH_SHORT).show();
                                                 }

                                                 @Override
                                                 public void onResponse(String response, int id) {
                                                     LoadingDialog2.getInstance(context).dismiss();
                                                     // With no callback the password dialog stays open
                                                     // after a response.
                                                     if (ccbCallBack != null) {
                                                         ccbCallBack.callback(true);
                                                         dialog.dismiss();
                                                     }
                                                 }
                                             }
                );
            }
        });
        // Cancel closes the dialog without calling ccbCallBack.
        v.findViewById(R.id.ccb_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Unlike the notice dialogs, cancelable stays at its default here, so back can also close
        // it.
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标
        lp.width = context.getResources().getDisplayMetrics().widthPixels * 7 / 10;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    @SuppressLint("InflateParams")
    public void showConfirmOrCancel(Context context, int msg, final DialogInterface.OnClickListener l) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_ccb_dialog, null);
        TextView tvMsg = (TextView) v.findViewById(R.id.ccb_dialog_msg);
        // msg is a resource id, not text; getString throws when no such string resource exists.
        tvMsg.setText(context.getString(msg));
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(v);
        v.findViewById(R.id.ccb_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) {
                    l.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    // Dismissed after the listener runs, so the listener still sees the open
                    // dialog.
                    dialog.dismiss();
                }
            }
        });
        v.findViewById(R.id.ccb_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) {
                    l.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    dialog.dismiss();

                }
            }
        });
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标
        lp.width = context.getResources().getDisplayMetrics().widthPixels * 7 / 10;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    @SuppressLint("InflateParams")
    public void showConfirmOrCancel(Context context, String title, String msg, String cancel, String sure, final DialogInterface.OnClickListener l) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_ccb_dialog1, null);
        TextView tvMsg = (TextView) v.findViewById(R.id.ccb_dialog_msg);
        tvMsg.setText(msg);
        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(v);
        Button btOK = (Button) v.findViewById(R.id.ccb_dialog_ok);
        // sure labels the positive button and cancel labels the negative one.
        btOK.setText(sure);
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) {
                    l.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            }
        });
        Button btCancel = (Button) v.findViewById(R.id.ccb_dialog_cancel);
        btCancel.setText(cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) {
                    l.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    dialog.dismiss();

                }
            }
        });
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标
        lp.width = context.getResources().getDisplayMetrics().widthPixels * 7 / 10;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * 展示提示消息的对话框
     *
     * @param title   标题
     * @param message 消息
     * @param l       按钮点击事件监听器
     */
    @SuppressLint("InflateParams")
    public void showConfirmDialog(String title, String message, final DialogInterface.OnClickListener l) {

        // Uses the static context rather than a parameter, so the dialog appears on whichever
        // context getInstance or the constructor stored last.
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        TextView tv_message = (TextView) v.findViewById(R.id.tv_message);
        tv_message.setText(message);
        TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
        tv_title.setText(title);
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(v);
        // Only the confirm button closes this dialog, and only when a listener is given.
        v.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) {
                    l.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        // Neither back nor a touch outside closes this dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标
        lp.width = context.getResources().getDisplayMetrics().widthPixels * 7 / 10;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * 展示提示消息的对话框
     *
     * @param title   标题
     * @param message 消息
     */
    public void showConfirmDialog(String title, String message) {
        // Passes an empty listener so the confirm button can still close the dialog; a null
        // listener would leave it open.
        showConfirmDialog(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }
}
