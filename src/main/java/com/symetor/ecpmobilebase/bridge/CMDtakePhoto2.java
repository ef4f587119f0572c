/*
 * Bridge command that launches the camera to save a photo in the device's shared image location,
 * ignoring any path the page sends. FileHelper.getPath turns MediaStore's external images uri into
 * a filesystem path, and a YNT_<stamp>.jpg name is built there. The request, with that path and
 * the page's webId, is cached under IConfig.p_cameraObj before the camera starts.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.FileHelper;
import com.symetor.ecpmobilecore.util.TimeHelper;

import java.io.File;

public class CMDtakePhoto2 extends BaseCMD {
	public CMDtakePhoto2(Activity context, WebView webView, WebBridge bridge) {
		super(context, webView, bridge);
	}

	@Override
	public String doWork(JSONObject jsonobject) {
		String savePath = "";
		try {
			Uri volumeUrl = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String photoDir = FileHelper.getPath(mContext, volumeUrl);
			File file = new File(photoDir);
			// If the resolved path is a file, its parent folder is used; otherwise the path itself
			// is taken as the folder.
			if (file.isFile()) {
				File dirFile = file.getParentFile();
				savePath = dirFile.getAbsolutePath() + File.separator
						+ "YNT_" + TimeHelper.getCurrentStamp(7) + ".jpg";
			} else {
				savePath = photoDir + File.separator + "YNT_" + TimeHelper.getCurrentStamp(7) + ".jpg";
			}

		} catch (Exception e) {
			// If resolving throws, savePath stays "" and the steps below still run with it.
			e.printStackTrace();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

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
		jsonobject.put("path", savePath);
		jsonobject.put("webId", mWebView.getTag().toString());

		GlobalDataHelper.getInstance().put(IConfig.p_cameraObj, jsonobject);// 将拍照参数缓存起来

		mContext.startActivityForResult(intent, IConfig.REQUEST_CODE_CAMERA);
		return mBridge.buildReturn(true, null);
	}
}
