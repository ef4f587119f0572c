// Stand-in for the cloud authentication SDK's ID-card OCR camera screen. No OCR engine here: the
// user keys in the fields printed on the chosen side of the card, then photographs the card with
// the device camera (ACTION_IMAGE_CAPTURE). The result carries the fields and the JPEG picture in
// the com.tendyron.ocrlib.* extras the OCR library uses (front: name, sex, nation, date, address,
// id; back: authority, validity; both: picture). Empty fields are left out.
package com.symetor.cloudauthentication.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

public class ScanIDCardActivity extends Activity {

    public static final String PREFIX = "com.tendyron.ocrlib.";
    public static final String EXTRA_SIDE = "com.symetor.cloudauthentication.side";
    public static final String EXTRA_QUALITY = "com.symetor.cloudauthentication.quality";
    private static final int REQUEST_CAPTURE = 0x3f2;

    private static final String[] FRONT_KEYS = {"name", "sex", "nation", "date", "address", "id"};
    private static final String[] FRONT_LABELS = {"姓名", "性别", "民族", "出生", "住址", "公民身份号码"};
    private static final String[] BACK_KEYS = {"authority", "validity"};
    private static final String[] BACK_LABELS = {"签发机关", "有效期限"};

    private String[] keys;
    private LinearLayout form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean front = getIntent().getIntExtra(EXTRA_SIDE, 1) == 1;
        keys = front ? FRONT_KEYS : BACK_KEYS;
        String[] labels = front ? FRONT_LABELS : BACK_LABELS;

        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(front ? "请录入身份证人像面信息并拍照" : "请录入身份证国徽面信息并拍照");
        form.addView(title);
        for (int i = 0; i < keys.length; i++) {
            EditText field = new EditText(this);
            field.setHint(labels[i]);
            field.setTag(keys[i]);
            form.addView(field);
        }
        Button shoot = new Button(this);
        shoot.setText("拍照");
        shoot.setTag("capture");
        shoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
            }
        });
        form.addView(shoot);
        setContentView(form);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        Object photo = data.getExtras().get("data");
        if (!(photo instanceof Bitmap)) {
            return;
        }
        Intent result = new Intent();
        for (String key : keys) {
            String value = ((EditText) form.findViewWithTag(key)).getText().toString().trim();
            if (value.length() > 0) {
                result.putExtra(PREFIX + key, value);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((Bitmap) photo).compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra(EXTRA_QUALITY, 80), out);
        result.putExtra(PREFIX + "picture", out.toByteArray());
        setResult(RESULT_OK, result);
        finish();
    }
}
