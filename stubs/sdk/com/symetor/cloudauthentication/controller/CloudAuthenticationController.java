// Stand-in for the cloud authentication SDK's controller
// (com.symetor.cloudauthentication.controller.CloudAuthenticationController), which drives the
// camera for ID-card OCR and for the face liveness check. Here the ID-card "scan" is
// ScanIDCardActivity (the card's fields keyed in, the card photographed with the device camera) and
// the liveness check is the face SDK stand-in's LivenessActivity (one photo of the face).
package com.symetor.cloudauthentication.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tendyron.facelib.impl.FacelibInterface;
import com.tendyron.facelib.impl.LivenessActivity;

public class CloudAuthenticationController {

    private static CloudAuthenticationController instance;

    public static synchronized CloudAuthenticationController getInstance() {
        if (instance == null) {
            instance = new CloudAuthenticationController();
        }
        return instance;
    }

    /** No OCR engine to set up here. */
    public void initOcr(Context context, String appKey) {
    }

    /**
     * Opens the scan screen for one side of the card (1 front, 2 back); its result comes back to
     * the activity's onActivityResult under requestCode, the picture JPEG-encoded at quality.
     */
    public void startScanIDCardActivity(Activity activity, int requestCode, int quality, int side) {
        Intent intent = new Intent(activity, ScanIDCardActivity.class);
        intent.putExtra(ScanIDCardActivity.EXTRA_SIDE, side);
        intent.putExtra(ScanIDCardActivity.EXTRA_QUALITY, quality);
        activity.startActivityForResult(intent, requestCode);
    }

    /** True when the scan screen returned a recognised card. */
    public boolean ScanIDCardActivityResult(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra(ScanIDCardActivity.PREFIX + "picture");
    }

    /**
     * Starts the liveness check with the given action; callback gets the captured face. Without
     * the camera permission it is requested under permissionRequestCode and nothing starts.
     */
    public void startLivenessAsync(Activity activity, int actionCount, int timeout, String action,
                                   FacelibInterface.FaceCallback<FacelibInterface.faceInfo[]> callback,
                                   int permissionRequestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
            return;
        }
        LivenessActivity.start(activity, action, callback);
    }
}
