// Stand-in for the Tendyron face SDK's liveness screen. Instead of tracking the face through the
// requested action itself, it shows the action prompt and takes one photo with the device camera
// (ACTION_IMAGE_CAPTURE, front camera asked for); the photo is encoded as JPEG and handed to the
// pending FaceCallback as one faceInfo. No photo (cancelled, nothing returned) reports failure.
package com.tendyron.facelib.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

public class LivenessActivity extends Activity {

    public static final String EXTRA_ACTION = "com.tendyron.facelib.action";
    private static final int REQUEST_CAPTURE = 0x3f1;
    /** Error codes handed to the callback. */
    private static final int ERR_OK = 0;
    private static final int ERR_NO_FACE = 1;

    private static FacelibInterface.FaceCallback<FacelibInterface.faceInfo[]> pending;

    /** Opens the check for one action; callback gets its outcome. */
    public static void start(Activity activity, String action,
                             FacelibInterface.FaceCallback<FacelibInterface.faceInfo[]> callback) {
        pending = callback;
        activity.startActivity(new Intent(activity, LivenessActivity.class).putExtra(EXTRA_ACTION, action));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView prompt = new TextView(this);
        prompt.setGravity(Gravity.CENTER);
        prompt.setTextSize(20);
        prompt.setText(promptOf(getIntent().getStringExtra(EXTRA_ACTION)));
        setContentView(prompt);
        if (savedInstanceState == null) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra("android.intent.extras.CAMERA_FACING", 1);
            startActivityForResult(capture, REQUEST_CAPTURE);
        }
    }

    private static String promptOf(String action) {
        if ("BLINK".equals(action)) return "请眨眨眼";
        if ("MOUTH".equals(action)) return "请张张嘴";
        if ("NOD".equals(action)) return "请点点头";
        if ("YAW".equals(action)) return "请左右摇头";
        return "请正对屏幕";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        Bitmap photo = null;
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            Object o = data.getExtras().get("data");
            if (o instanceof Bitmap) {
                photo = (Bitmap) o;
            }
        }
        FacelibInterface.FaceCallback<FacelibInterface.faceInfo[]> cb = pending;
        pending = null;
        finish();
        if (cb == null) {
            return;
        }
        if (photo == null) {
            cb.onResult(ERR_NO_FACE, null);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        FacelibInterface.faceInfo face = new FacelibInterface.faceInfo();
        face.img = out.toByteArray();
        cb.onResult(ERR_OK, new FacelibInterface.faceInfo[]{face});
    }
}
