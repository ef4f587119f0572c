/*
 * Scans the front and back of an ID card through the OCR controller, collects the recognised
 * fields into cardData and moves on to a confirmation screen. Tapping either card area first
 * checks camera and storage permission; if a request is needed, onRequestPermissionsResult
 * restarts the matching scan. Each scan returns through onActivityResult, which routes it by
 * request code. The front handler stores six fields plus a compressed copy of the photo on disk,
 * and the back handler stores two fields and shows the image. The next button forwards cardData
 * and the saved photo path in a bundle once enough fields exist.
 */
package com.symetor.ecpmobile.ecp.activity.author;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ccb.secapi.R;

import com.symetor.cloudauthentication.controller.CloudAuthenticationController;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.DialogUtil;
import com.symetor.ecpmobilebase.PermissionUtil;
import com.symetor.ecpmobilecore.BaseActivity;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.BitmapHelper;
import com.symetor.ecpmobilecore.util.EnvironmentHelper;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.symetor.ecpmobilecore.util.TimeHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@HALayout(layout = R.layout.activity_author_idcard_input)
public class AuthorIDCardInputVC extends BaseActivity implements View.OnClickListener {
	
	//上传证正面
	public static final int REQUEST_CODE_IDCARD_SIDE_FRONT = 1; 
	//上传证反面
	public static final int REQUEST_CODE_IDCARD_SIDE_BACK = 2;

	@HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.headerBar_headertext)
	private TextView title; // 页面头部标题
	@HASetListener(Id = com.bigkoo.pickerview.R.id.left)
	private View left; // 页面头部的返回按钮
	@HASetListener(Id = com.symetor.ecpmobile.ynt.R.id.next)
	private View next; // 下一步按钮
	@HASetListener(Id = com.symetor.ecpmobile.ynt.R.id.idcard0)
	private View idcard0;
	@HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.idcard0_pic)
	private ImageView idcard0_pic; // 身份证正面页面展示框
	@HASetListener(Id = com.symetor.ecpmobile.ynt.R.id.idcard1)
	private View idcard1;
	@HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.idcard1_pic)
	private ImageView idcard1_pic; // 身份证反面页面展示框

	/**
	 * Shared by both scan handlers and read by next. The front can add up to six keys (name, sex,
	 * democracy, birthday, address, no) and the back up to two (org, validity).
	 */
	private JSONObject cardData = new JSONObject();

	/**
	 * Stays empty until a savePic call succeeds and is forwarded as it is to the confirmation
	 * screen.
	 */
	private String bitmap0SavePath = "";

	@Override
	protected void init() {
		GlobalDataHelper.getInstance().addAty(this);
		CloudAuthenticationController.getInstance().initOcr(this, "YOUR_OCR_APP_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (com.bigkoo.pickerview.R.id.left == id) {
			finish();
		} else if (com.symetor.ecpmobile.ynt.R.id.idcard0 == id) {
			// Codes 19 and 20 record which side to scan after a permission prompt; the scan starts
			// here only when no request was needed.
			if(!shouldRequestPermission(19)){
				authenticationPositive();
			}
		} else if (com.symetor.ecpmobile.ynt.R.id.idcard1 == id) {
			if(!shouldRequestPermission(20)){
				authenticationNegative();
			}
		}else if(com.symetor.ecpmobile.ynt.R.id.next == id){
			// The front alone gives at most six entries, so the threshold of seven needs at least
			// one back-side field. For example, all six front fields plus org give 7 and pass,
			// while the six front fields alone are refused.
			if(cardData.length() < 7){//识别到的信息少于7项时，不允许进入下一步
				Toast.makeText(this, "请正确拍取身份证正反面信息", Toast.LENGTH_SHORT).show();
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("cardData", cardData.toString());
				bundle.putString("bitmap0SavePath", bitmap0SavePath);
				IntentHelper.startIntent2Activity(this, "appccbecpmobileocc_authorIDCardConfire", bundle);
			}
		}
	}
	
	private boolean shouldRequestPermission(int code){
		// Returns true when a permission request was issued, so the caller waits for
		// onRequestPermissionsResult instead of scanning now. The rationale toast shows only after
		// an earlier camera refusal.
		if (!PermissionUtil.hasCameraAndStorage(this)) {//如果没有权限则申请权限
			// 用户曾拒绝过相机权限时给出提示
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.CAMERA)) {
				Toast.makeText(this, "请允许权限以进行拍照", Toast.LENGTH_SHORT).show();
			}
			
			ActivityCompat.requestPermissions(this, new String[] { 
					Manifest.permission.CAMERA, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			return true;
		}
		return false;
	}

	//开始扫描识别身份证的正面
	private void authenticationPositive() {
		// Differs from the back scan only in its request code and its last argument (1 here, 2
		// there).
		CloudAuthenticationController.getInstance().startScanIDCardActivity(this, REQUEST_CODE_IDCARD_SIDE_FRONT, 80, 1);
	}
	
	//开始扫描识别身份证的反面
	private void authenticationNegative() {
		CloudAuthenticationController.getInstance().startScanIDCardActivity(this, REQUEST_CODE_IDCARD_SIDE_BACK, 80, 2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The controller gets the result first, then the extras are parsed. resultCode is not
		// checked here; the parsers rely only on data and each extra being non-null.
		if(requestCode == REQUEST_CODE_IDCARD_SIDE_FRONT){
			CloudAuthenticationController.getInstance().ScanIDCardActivityResult(resultCode, data);
			recognition_IDCARD_FRONT(data);
		}else if(requestCode == REQUEST_CODE_IDCARD_SIDE_BACK){
			CloudAuthenticationController.getInstance().ScanIDCardActivityResult(resultCode, data);
			recognition_IDCARD_BACK(data);
		}
	}
	
	//获取身份证反面的信息
	private void recognition_IDCARD_BACK(Intent data){
		if (data != null) {
			// Each extra is copied only when present, so a scan that lacks a field leaves any
			// earlier value for that key in place.
			String str = data.getStringExtra("com.tendyron.ocrlib.authority");
			if (str != null) {
				cardData.put("org", str);
			}
			str = data.getStringExtra("com.tendyron.ocrlib.validity");
			if (str != null) {
				cardData.put("validity", str);
			}
			
			byte[] imageBytes = data.getByteArrayExtra("com.tendyron.ocrlib.picture");
			if (imageBytes != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                idcard1_pic.setImageBitmap(bm);
			}
		}
	}
	
	//获取身份证正面的信息
	private void recognition_IDCARD_FRONT(Intent data){
		if (data != null) {
			String str = null;
			str = data.getStringExtra("com.tendyron.ocrlib.name");
			if (str != null) {
				cardData.put("name", str);
			}
			str = data.getStringExtra("com.tendyron.ocrlib.sex");
			if (str != null) {
				cardData.put("sex", str);
			}
			str = data.getStringExtra("com.tendyron.ocrlib.nation");
			if (str != null) {
				// The nation extra is stored under the key democracy, and these key names are what
				// go into the bundle.
				cardData.put("democracy", str);
			}
			str = data.getStringExtra("com.tendyron.ocrlib.date");
			if (str != null) {
				cardData.put("birthday", str);
			}
			str = data.getStringExtra("com.tendyron.ocrlib.address");
			if (str != null) {
				cardData.put("address", str);
			}
			str = data.getStringExtra("com.tendyron.ocrlib.id");
			if (str != null) {
				// The ID number goes under no, the same key the face screen reads as Crdt_No from
				// its cardData.
				cardData.put("no", str);
			}
			
			byte[] imageBytes = data.getByteArrayExtra("com.tendyron.ocrlib.picture");

			if (imageBytes != null) {
				Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					//可根据流量及网络状况对图片进行压缩
				bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				int options = 90;
				// Quality steps through 90, 80 and down to 10, and the loop stops once the integer
				// kilobyte count is 50 or less or options reaches 0. For example, a 200 KB image
				// that still weighs 60 KB at 90 and drops to 48 KB at 80 leaves options at 70,
				// which is the quality savePic then uses.
				while (outputStream.toByteArray().length / 1024 > 50 && options > 0) { // 循环判断如果压缩后图片是否大于50kb,大于继续压缩
					// 清空outputStream
					outputStream.reset();
					// 这里压缩options%，把压缩后的数据存放到outputStream中
					bm.compress(Bitmap.CompressFormat.JPEG, options, outputStream);
					options -= 10;
				}
				ByteArrayInputStream isBm = new ByteArrayInputStream(outputStream.toByteArray());// 把压缩后的数据存放到ByteArrayInputStream中
				Bitmap bitmap = null;
				bitmap = BitmapFactory.decodeStream(isBm, null, null);// 进行解码
				String tmp = EnvironmentHelper.getAppTmpDir().getAbsolutePath() + TimeHelper.getCurrentStamp(7) + ".png";
				if (BitmapHelper.savePic(bitmap, tmp, Bitmap.CompressFormat.JPEG, options)) {
					bitmap0SavePath = tmp;
				}

				// The preview shows the original decoded bitmap, not the compressed copy saved to
				// disk.
				idcard0_pic.setImageBitmap(bm);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalDataHelper.getInstance().removeAty(this);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Checks the current permission state rather than grantResults. When both permissions are
		// held, code 19 or 20 restarts the matching scan and any other code just returns.
		if (PermissionUtil.hasCameraAndStorage(this)) {
			if (requestCode == 19) {
				authenticationPositive();
			} else if (requestCode == 20) {
				authenticationNegative();
			}
			return;
		}
		
		// Reached whenever a permission is still missing, whatever the request code; confirming
		// the dialog opens the permission settings.
		DialogUtil.getInstance(this).showConfirmDialog("提示", "未获取权限，拍照失败", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommUtil.toPermissionSetting(AuthorIDCardInputVC.this);
			}
		});
	}
}
