/*
 * Connects a WebView page to native code in both directions. For file inputs, onShowFileChooser
 * keeps the page's callback and a dialog offers gallery or camera, each behind a permission check.
 * Both paths launch with request code 123088, and onChooseFileResult or onCancel later answers the
 * callback once and clears it. For outgoing results, the callJS variants wrap data in a
 * success/result JSON and post a PJF.shellNotify call to the WebView, while buildReturn builds the
 * synchronous replies that commands return. handleMessage turns handler messages into
 * notifications or direct camera and gallery launches.
 */
package com.symetor.ecpmobilebase.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.symetor.ecpmobilebase.PermissionUtil;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.log.DefalutLogger;
import com.symetor.ecpmobilecore.util.BitmapHelper;
import com.symetor.ecpmobilecore.util.EnvironmentHelper;
import com.symetor.ecpmobilecore.util.TimeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MobileWebBridge extends WebBridge {

	/**
	 * Absolute path the camera was told to write. takePic sets it, showDialog resets it to null,
	 * and onChooseFileResult uses it to tell a camera return with no uri from a cancelled pick.
	 */
	private String lastTakePicPath = null;
	/** 回调, 用于文件上传 **/
	private ValueCallback<Uri[]> callback;
	/**
	 * The same Activity passed to super, kept here for dialogs, permission requests and the
	 * gallery chooser.
	 */
	private Activity context;

	public MobileWebBridge(Activity context, WebView webView) {
		super(context, webView);
		this.context = context;
	}

	/**
	 * Records the time-stamped output path before launching, because onChooseFileResult can find
	 * the photo only through lastTakePicPath when no uri comes back.
	 */
	private void takePic() {
		final File saveFile = EnvironmentHelper.getAppPicFile(TimeHelper
				.getCurrentStamp(7) + ".png");
		lastTakePicPath = saveFile.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri = null;
		if (Build.VERSION.SDK_INT < 24) {
			imageUri = Uri.fromFile(saveFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		} else {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			imageUri = Uri.fromFile(saveFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		}
		// Uses the same request code 123088 as openImageChooserActivity; onChooseFileResult tells
		// the two apart by whether a uri is given and lastTakePicPath is set.
		mContext.startActivityForResult(intent, 123088);
	}

	/**
	 * Offers any openable image through a system chooser titled "请选择", under the shared request
	 * code 123088.
	 */
	private void openImageChooserActivity() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		context.startActivityForResult(
				Intent.createChooser(i, "请选择"),
				123088);
	}

	/**
	 * A non-null uri goes straight to the page. With no uri but a camera path, the photo is
	 * decoded, re-encoded as JPEG at quality 80 over the same path, and sent as a file uri.
	 * Otherwise, or if decoding yields nothing or anything throws, the page gets null.
	 */
	public void onChooseFileResult(Uri uri) {
		if (callback != null) {
			if (uri != null) {
				callback.onReceiveValue(new Uri[] { uri });
			} else if (lastTakePicPath != null) { // 拍照回来
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeFile(lastTakePicPath);
					if (bitmap != null) {
						// The degree is read from the original file before that file is
						// overwritten below.
						int degree = BitmapHelper
								.readPictureDegree(lastTakePicPath);
						bitmap = BitmapHelper.clearBitmap(bitmap);
						float scale = 1280f / bitmap.getWidth();
						Matrix matrix = new Matrix();
						matrix.setScale(scale, scale);
						matrix.setRotate(0 - degree);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), matrix,
								true);
						// Overwrites the camera file in place, so the uri sent to the page points
						// at the processed image.
						BitmapHelper.savePic(bitmap, lastTakePicPath,
								Bitmap.CompressFormat.JPEG, 80);
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
						callback.onReceiveValue(new Uri[] { Uri
								.fromFile(new File(lastTakePicPath)) });
					} else {
						callback.onReceiveValue(null);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					callback.onReceiveValue(null);
				}
			} else {
				callback.onReceiveValue(null);
			}
			// Clearing the callback here turns any repeated result call into a no-op.
			callback = null;
		}
	}

	/**
	 * Answers a pending chooser with null and drops the callback, so a later result call is
	 * ignored.
	 */
	public void onCancel() {
		if (callback != null) {
			callback.onReceiveValue(null);
			callback = null;
		}
	}

	/**
	 * Resets lastTakePicPath first, so a path left by an earlier camera run cannot be taken as
	 * this pick's result. Item 0 leads to the gallery path and any other item to the camera path.
	 */
	private void showDialog() {
		lastTakePicPath = null;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) {
					callback.onReceiveValue(null);
				}
			}
		});

		alertDialog.setTitle("请选择");
		String[] content = { "从相册选取", "拍照" };
		alertDialog.setItems(content, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					checkPermissionChoosePic();
				} else {
					checkPermissionTakePic();
				}
			}

		});
		alertDialog.show();
	}

	/**
	 * When storage permission is missing, only the request is made and nothing is launched, so the
	 * callback stays pending.
	 */
	private void checkPermissionChoosePic() {
		if (PermissionUtil.hasStoragePermission(context)) {
			openImageChooserActivity();
		} else {
			ActivityCompat
					.requestPermissions(
							context,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							PermissionUtil.CODE_STORAGE);
		}
	}

	/**
	 * Requests only the missing permissions under PermissionUtil.CODE_CAMERA_PIC. For example,
	 * camera granted and storage denied gives a one-element array holding WRITE_EXTERNAL_STORAGE.
	 */
	private void checkPermissionTakePic() {
		int resultWritePermission = ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int resultCameraPermission = ContextCompat.checkSelfPermission(context,
				Manifest.permission.CAMERA);
		boolean cameraPermission = resultCameraPermission == PackageManager.PERMISSION_GRANTED;
		boolean writePermission = resultWritePermission == PackageManager.PERMISSION_GRANTED;
		if (cameraPermission && writePermission) {
			takePic();
		} else {
			List<String> permissions = new ArrayList<String>();
			if (!cameraPermission) {
				permissions.add(Manifest.permission.CAMERA);
			}
			if (!writePermission) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			String[] strs = new String[permissions.size()];
			permissions.toArray(strs);
			ActivityCompat.requestPermissions(context, strs, PermissionUtil.CODE_CAMERA_PIC);
		}
	}

	@Override
	public boolean onShowFileChooser(WebView webView,
			ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		// Returning true tells the WebView that the app will answer filePathCallback. The callback
		// is kept until onChooseFileResult, onCancel or the dialog's cancel listener answers it.
		callback = filePathCallback;
		showDialog();
		return true;
	}

	/**
	 * Builds the {result, success} envelope: a null data becomes "{}" on success and "" on
	 * failure. serversData appears only in the debug log; the evaluated script passes eventId and
	 * the JSON object. The JSON text is returned at once, while the script runs later.
	 */
	@Override
	public String callJS(String eventId, boolean execOk, String data,
			String serversData) {
		JSONObject object = new JSONObject();
		if (execOk) {
			String content = "{}";
			if (data != null) {
				content = data;
			}
			object.put("result", content);
			object.put("success", true);
		} else {
			object.put("success", false);
			if (data == null) {
				data = "";
			}
			object.put("result", data);
		}
		final JSONObject ret = object;
		if (mWebView != null) {
			// WebView calls must run on the WebView's own thread, so the script is posted rather
			// than run on the caller's thread.
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					DefalutLogger.getInstance().OnDebug(
							"javascript:PJF.shellNotify('" + eventId + "','"
									+ ret.toString() + "','"
									+ (serversData == null ? "" : serversData) + "')");
					mWebView.evaluateJavascript(
							"javascript:PJF.shellNotify('" + eventId + "',"
									+ ret.toString() + ")",
							new ValueCallback<String>() {

								@Override
								public void onReceiveValue(String value) {

								}

							});
				}
			});
		}
		return ret.toString();
	}

	/**
	 * 发送通知消息至H5
	 */
	public void callJSNote(final String eventId, final String data) {
		if (mWebView != null) {
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					String sendData = "";
					if (data != null) {
						sendData = data;
					}
					DefalutLogger.getInstance().OnDebug(
							"javascript:PJF.shellNotify('" + eventId + "','"
									+ sendData + ")");
					mWebView.evaluateJavascript("javascript:PJF.shellNotify('"
							+ eventId + "'," + sendData + ")", null);
				}
			});
		}
	}

	/**
	 * Same envelope as the four-argument form, e.g. execOk false with data null gives success
	 * false and result "". Here the JSON string is built once before posting.
	 */
	@Override
	public String callJS(String eventId, boolean execOk, String data) {
		JSONObject object = new JSONObject();
		if (execOk) {
			String content = "{}";
			if (data != null) {
				content = data;
			}
			object.put("result", content);
			object.put("success", true);
		} else {
			object.put("success", false);
			if (data == null) {
				data = "";
			}
			object.put("result", data);
		}
		final String ret = object.toString();
		if (mWebView != null) {
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					DefalutLogger.getInstance().OnDebug(
							"javascript:PJF.shellNotify('" + eventId + "','" + ret
									+ "')");
					mWebView.evaluateJavascript("javascript:PJF.shellNotify('"
							+ eventId + "'," + ret + ")", null);
				}
			});
		}
		return ret;
	}

	/**
	 * Unlike callJS, the JSON text is wrapped in single quotes, so OnDnsResolved receives a string
	 * rather than an object; no debug line is logged.
	 */
	@Override
	public String callJsForDNS(boolean execOk, String data) {
		JSONObject object = new JSONObject();
		if (execOk) {
			String content = "{}";
			if (data != null) {
				content = data;
			}
			object.put("result", content);
			object.put("success", true);
		} else {
			object.put("success", false);
			if (data == null) {
				data = "";
			}
			object.put("result", data);
		}
		final JSONObject ret = object;
		if (mWebView != null) {
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					mWebView.evaluateJavascript(
							"javascript:PJF.communication.shell.OnDnsResolved('"
									+ ret.toString() + "')", null);
				}
			});
		}
		return ret.toString();
	}

	/**
	 * Builds the synchronous reply that bridge commands return. A null obj becomes "", e.g.
	 * buildReturn(true, null) gives success true with result "". Only success replies are logged.
	 */
	@Override
	public String buildReturn(boolean isOK, String obj) {
		String result = "";
		JSONObject ret = new JSONObject();
		String content = "";
		if (obj != null)
			content = obj;
		if (isOK) {
			ret.put("result", content);
			ret.put("success", true);
			DefalutLogger.getInstance().OnDebug(ret.toString());
			result = ret.toString();
		} else {
			ret.put("success", false);
			ret.put("result", obj == null ? "" : obj);
			result = ret.toString();
		}
		return result;
	}

	@Override
	public void handleMessage(Message msg, boolean bIsObserver) {
		super.handleMessage(msg, bIsObserver);

		// 105 forwards a two-element [eventId, data] array to this page unconditionally. 106 does
		// the same only when this WebView's tag equals arg1, the tag that camera commands store as
		// webId.
		if (msg.what == 105) {
			String[] params = msg.obj != null ? (String[]) msg.obj : null;

			if (params != null && params.length == 2) {
				callJSNote(params[0], params[1]);
			}
		}

		if (msg.what == 106) {
			if (mWebView.getTag().equals("" + msg.arg1)) {
				String[] params = msg.obj != null ? (String[]) msg.obj : null;

				if (params != null && params.length == 2) {
					callJSNote(params[0], params[1]);
				}
			}
		}

		// 138 and 139 launch the camera or the gallery directly, skipping the permission checks
		// that the dialog path performs.
		if (msg.what == 138) {
			takePic();
		}
		if (msg.what == 139) {
			openImageChooserActivity();
		}
	}
}
