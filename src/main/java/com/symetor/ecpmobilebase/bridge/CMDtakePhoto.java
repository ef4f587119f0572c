/*
 * Bridge command that starts the system camera to save a photo at a path the page supplies. It
 * resolves the target file, caches the updated request with the page's webId under
 * IConfig.p_cameraObj, and launches the camera with IConfig.REQUEST_CODE_CAMERA. The reply only
 * confirms the launch; the photo itself is produced after the camera returns.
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
import com.symetor.ecpmobilecore.util.CommHelper;
import com.symetor.ecpmobilecore.util.TimeHelper;

import java.io.File;

public class CMDtakePhoto extends BaseCMD {
	public CMDtakePhoto(Activity context, WebView webView, WebBridge bridge) {
		super(context, webView, bridge);
	}

	@Override
	public String doWork(JSONObject jsonobject) {
		String savePath = jsonobject.optString("path");// 照片保存路径
		// An empty path is refused before any folder is created or the camera is launched.
		if (CommHelper.checkNull(savePath)) {
			return mBridge.buildReturn(false, "路径为空");
		} else {
			File f = new File(savePath);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// A path that does not exist yet is not a directory here, so it is treated as the
			// photo file itself. For example, an existing folder a/b becomes a/b/<stamp>.jpg.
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
			jsonobject.put("webId", mWebView.getTag().toString());// 将来接收消息时，识别是哪个页面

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
			mContext.startActivityForResult(intent, IConfig.REQUEST_CODE_CAMERA);
			return mBridge.buildReturn(true, null);
		}
	}
}
