/*
 * Bridge command that launches the camera for a photo, asks for JPEG output, and uses
 * IConfig.REQUEST_CODE_SHUIIYIN_CAMERRA, so its result arrives under a different request code from
 * the other camera commands. It resolves the path like the path-based command but never replies
 * failure: an empty path falls back to DCIM/Camera on external storage. The resolved request is
 * cached under IConfig.p_cameraObj without a webId.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.CommHelper;
import com.symetor.ecpmobilecore.util.TimeHelper;

import java.io.File;

public class CMDtakePhoto3 extends BaseCMD {
	public CMDtakePhoto3(Activity context, WebView webView, WebBridge bridge) {
		super(context, webView, bridge);
	}

	@Override
	public String doWork(JSONObject jsonobject) {
		String savePath = jsonobject.optString("path");// 照片保存路径
		File f = null;
		if (CommHelper.checkNull(savePath)) {
			// The fallback folder is created here, so the directory branch below then builds a
			// time-stamped .jpg name inside it.
			f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + "DCIM" + File.separator
					+ "Camera");
			if (!f.exists()) {
				f.mkdirs();
			}
		
		} else {
			f = new File(savePath);
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (f.isDirectory()) {// 文件夹路径
			if (!f.exists()) {
				f.mkdirs();
			}
			savePath = f.getAbsolutePath() + File.separator
					+ TimeHelper.getCurrentStamp(7) + ".jpg";
		} else {
			File filePath = f.getParentFile();
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
		}
		jsonobject.put("path", savePath);

		GlobalDataHelper.getInstance().put(IConfig.p_cameraObj, jsonobject);// 将拍照参数缓存起来

		Uri imageUri = null;
		if (Build.VERSION.SDK_INT < 24) {
			imageUri = Uri.fromFile(new File(savePath));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		} else {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			imageUri = Uri.fromFile(new File(savePath));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		}
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		mContext.startActivityForResult(intent, IConfig.REQUEST_CODE_SHUIIYIN_CAMERRA);
		return mBridge.buildReturn(true, null);
	}
}
