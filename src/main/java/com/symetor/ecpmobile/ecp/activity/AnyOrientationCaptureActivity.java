/*
 * Runs a barcode scanner screen. onCreate binds the DecoratedBarcodeView and styles the action bar
 * with a black background, a white back arrow and a white title. It then builds a CaptureManager
 * over that view, reads the launching intent and any saved state, and starts decoding. The resume,
 * pause, destroy, save-state and permission-result callbacks are all forwarded to that same
 * manager, so it must be created in onCreate before any of them can run. The activity registers
 * itself with GlobalDataHelper when created and removes itself when destroyed.
 */
package com.symetor.ecpmobile.ecp.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ccb.secapi.R;

import com.symetor.ecpmobile.ecp.utils.DialogUtil;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * 任意方向二维码扫描类
 */
public class AnyOrientationCaptureActivity extends Activity implements View.OnClickListener {
    /**
     * Created once in onCreate; every lifecycle and permission callback below dereferences it.
     */
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalDataHelper.getInstance().addAty(this);
        setContentView(R.layout.activity_any_orientation_capture);
        barcodeScannerView = (DecoratedBarcodeView) findViewById(com.symetor.ecpmobile.ynt.R.id.zxing_barcode_scanner);

        RelativeLayout mRelActionBar = (RelativeLayout) findViewById(com.symetor.ecpmobile.ynt.R.id.rel_action_bar);
        mRelActionBar.setBackgroundColor(getResources().getColor(com.symetor.ecpmobile.ynt.R.color.color_000000));

        TextView mTxtBack = (TextView) findViewById(com.symetor.ecpmobile.ynt.R.id.view_back);
        mTxtBack.setVisibility(View.VISIBLE);
        mTxtBack.setTextColor(getResources().getColor(com.symetor.ecpmobile.ynt.R.color.color_ffffff));
        Drawable mDrawableLeft = getResources().getDrawable(com.symetor.ecpmobile.ynt.R.drawable.arrow_left_white_pic);
        // setCompoundDrawables draws nothing until the drawable has bounds, so the arrow's minimum
        // size is used as its bounds.
        mDrawableLeft.setBounds(0, 0, mDrawableLeft.getMinimumWidth(), mDrawableLeft.getMinimumHeight());
        mTxtBack.setCompoundDrawables(mDrawableLeft, null, null, null);
        mTxtBack.setOnClickListener(this);

        TextView mTxtTitle = (TextView) findViewById(com.symetor.ecpmobile.ynt.R.id.view_title);
        mTxtTitle.setText("扫一扫");
        mTxtTitle.setTextColor(getResources().getColor(com.symetor.ecpmobile.ynt.R.color.color_ffffff));

        // The anonymous subclass replaces the library's failure handling with a confirm dialog
        // asking for camera permission, and the screen closes only when that dialog is confirmed.
        capture = new CaptureManager(this, barcodeScannerView) {
            @Override
            protected void displayFrameworkBugMessageAndExit() {
                DialogUtil.getInstance(AnyOrientationCaptureActivity.this).showConfirmDialog("权限获取失败", "请允许拍照、录像权限\n以保证功能正常运行", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnyOrientationCaptureActivity.this.finish();
                    }
                });
            }
        };
        // Must run before decode so the manager works with the options from the intent and any
        // restored state.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addAty registration made in onCreate.
        capture.onDestroy();
        GlobalDataHelper.getInstance().removeAty(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance at each key, and the default activity handling
        // runs only when the view returns false.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Only the back view is handled; clicks from any other view are ignored.
        switch (v.getId()) {
            case com.symetor.ecpmobile.ynt.R.id.view_back:
                finish();
                break;
        }
    }
}
