/*
 * Runs a face liveness check for the person named in cardData and submits the captured face for
 * real-name verification. Tapping ready starts liveness with one randomly chosen action, and the
 * library reports back through onResult, which passes the first face image to request. request
 * runs a background HTask that compresses the image, writes it to a temp file, encodes the fields
 * through one service and posts the encoded payload to a gateway. A follow-up task on the main
 * thread then parses the reply in dealLoadAuthorWebView. The loading dialog is shown before the
 * request starts and is dismissed by that follow-up task.
 */
package com.symetor.ecpmobile.ecp.activity.author;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.ccb.secapi.R;

import com.symetor.cloudauthentication.controller.CloudAuthenticationController;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.DialogUtil;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.LoadingDialog2;
import com.symetor.ecpmobilecore.BaseActivity;
import com.symetor.ecpmobilecore.annotation.BundleType;
import com.symetor.ecpmobilecore.annotation.HABundle;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONArray;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.thread.HTask;
import com.symetor.ecpmobilecore.util.BitmapHelper;
import com.symetor.ecpmobilecore.util.EnvironmentHelper;
import com.symetor.ecpmobilecore.util.FileHelper;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.symetor.ecpmobilecore.util.TimeHelper;
import com.tendyron.facelib.impl.FacelibInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@HALayout(layout = R.layout.activity_author_face)
public class AuthorFaceVC extends BaseActivity implements View.OnClickListener, FacelibInterface.FaceCallback<FacelibInterface.faceInfo[]> {
	@HASetListener(Id = com.bigkoo.pickerview.R.id.left)
	private View left;
	@HASetListener(Id = com.symetor.ecpmobile.ynt.R.id.ready)
	private View ready;
	@HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.note)
	private TextView note;

	/**
	 * Filled from the launching bundle's cardData entry; its name and no values are read for the
	 * prompt and for the request.
	 */
	@HABundle(name = "cardData", type = BundleType.JSONOBJECT)
	private JSONObject cardData = new JSONObject();

	private String Usr_ID = "";
	private String PLAT_FLOW_NO = "";
	private String bitmap0SavePath = "";// 人脸图片保存路径

	@Override
	protected void init() {
		GlobalDataHelper.getInstance().addAty(this);

		PLAT_FLOW_NO = CommUtil.getString("platFlowNo");
		Usr_ID = CommUtil.getString("usrId");

		//初始化
		CloudAuthenticationController.getInstance().initOcr(this, "YOUR_OCR_APP_KEY");
		note.setText("请" + cardData.optString("name") + "本人亲自完成本次刷脸实名认证\n请将脸部置于提示框内，并按提示做动作");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (com.bigkoo.pickerview.R.id.left == id) {
			finish();
		}else if(com.symetor.ecpmobile.ynt.R.id.ready == id){
			startAuthentication();
		}
	}
	
	//activity正式开始人脸活体检测
	private void startAuthentication(){
		// This activity is passed as the callback, so results arrive in onResult. The last
		// argument is 2, the same code that onRequestPermissionsResult handles by calling this
		// method again.
		CloudAuthenticationController.getInstance().startLivenessAsync(this, 1, -1, generatingActionOrder(), this, 2);
	}

	//生成人脸活体验证指令数组，目前仅包含四种人脸活体检测模式，并仅获取一个指令
	private String generatingActionOrder() {
		ArrayList<String> actionList = new ArrayList<>();
		actionList.add("BLINK");
		actionList.add("MOUTH");
		actionList.add("NOD");
		actionList.add("YAW");

		// Math.random() is in [0,1), so the product lies in [0,4) and the cast gives 0 to 3. For
		// example, 0.6 * 4 = 2.4 gives index 2, which is NOD. The guard sends any value outside
		// the list to the first action.
		int index = (int) (Math.random() * actionList.size());
		if(index < 0 || index >= actionList.size()){
			index = 0;
		}
		return actionList.get(index);
	}
	
	//人脸活体验证结果回调
	@Override
	public void onResult(int errCode, FacelibInterface.faceInfo[] faceInfos) {
		// Only a zero error code with at least one face goes ahead, and the image of the first
		// entry is the one sent.
		if(errCode == 0 && faceInfos != null && faceInfos.length > 0){
			FacelibInterface.faceInfo face = faceInfos[0];
			
			LoadingDialog2.getInstance(this).show();
			request(face.img);
		}else{
			Toast.makeText(this, "人脸识别失败，请重试", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void request(byte[] data) {
		HTask task = new HTask() {
			@Override
			public Object doTask(Object param) {
				String s = null;
				try {
					String platFlowNo = CommUtil.getString("platFlowNo");
					String userId = CommUtil.getString("usrId");
					// vName and vValue are parallel arrays: each name is pushed just before its
					// value, so both sit at the same index and are paired by position.
					JSONArray vName = new JSONArray();
					JSONArray vValue = new JSONArray();
					vName.put("Serv_Tp");
					vValue.put("ZF");
					vName.put("Usr_ID");
					vValue.put(userId);
					vName.put("Cst_Nm");
					vValue.put(cardData.optString("name"));
					vName.put("Crdt_TpCd");
					vValue.put("1010");
					vName.put("Crdt_No");
					vValue.put(cardData.optString("no"));
					vName.put("PLAT_FLOW_NO");
					vValue.put(platFlowNo);
					
					// The Image name goes in now, but its value goes in only after the compression
					// and file round trip below, so no other put may come between them.
					vName.put("Image");
					//将人脸活体验证得到的图片压缩后保存为文件
					Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						//可根据流量及网络状况对图片进行压缩
					bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					int options = 90;
					// Starts from a quality-100 encoding and retries at 90, 85, 80 and so on while
					// the integer kilobyte count exceeds 50. For example, 120000 bytes is 117 KB,
					// so it recompresses at 90; output of 52000 bytes counts as 50 KB after
					// integer division and stops the loop. After the loop, options is 5 below the
					// last quality used, and that value goes to savePic.
					while (outputStream.toByteArray().length / 1024 > 50) { // 循环判断如果压缩后图片是否大于50kb,大于继续压缩
						// 清空outputStream
						outputStream.reset();
						// 这里压缩options%，把压缩后的数据存放到outputStream中
						bm.compress(Bitmap.CompressFormat.JPEG, options, outputStream);
						options -= 5;
						if (options <= 0) {
							break;
						}
					}
					ByteArrayInputStream isBm = new ByteArrayInputStream(outputStream.toByteArray());// 把压缩后的数据存放到ByteArrayInputStream中
					Bitmap bitmap = null;
					bitmap = BitmapFactory.decodeStream(isBm, null, null);// 进行解码
					// The name is the app temp dir path plus a time stamp, so each capture gets
					// its own file; the path is kept only when savePic reports success.
					String tmp = EnvironmentHelper.getAppTmpDir().getAbsolutePath() + TimeHelper.getCurrentStamp(7) + ".png";
					if (BitmapHelper.savePic(bitmap, tmp, Bitmap.CompressFormat.JPEG, options)) {
						bitmap0SavePath = tmp;
					}
					// The file is read back and Base64 encoded with the URL-safe alphabet, so the
					// value contains no + or / characters.
					vValue.put(Base64.encodeToString(FileHelper.readFile(bitmap0SavePath),  Base64.URL_SAFE));
					
					String encodeData = OkHttpHelper.getHelper().sendDataEncode("https://service.example/home/hcumv/security/encode", vName, vValue);

					// With no encoded payload the gateway is not called and s stays null, so the
					// follow-up task skips parsing.
					if (encodeData == null) {
						LoadingDialog2.getInstance(AuthorFaceVC.this).dismiss();
					} else {
						String url = "https://gateway.example/LHECISM/LanHaiDedicatedService";
						Map<String, String> maps = new HashMap<String, String>();
						maps.put("TXCODE", "EC2003");
						maps.put("Chnl_TpCd", "H7");
						maps.put("ccbParam", encodeData);
						// The form carries a fixed transaction code, a channel code and the
						// encoded payload. The raw response string becomes this task's return
						// value and the follow-up task's param.
						s = OkHttpHelper.getHelper().postForm(url, maps);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LoadingDialog2.getInstance(AuthorFaceVC.this).dismiss();
				}
				return s;
			}
		};
		// setMainThread(true) runs this follow-up on the main thread with the first task's return
		// value as param. The Toast and the screen navigation in dealLoadAuthorWebView rely on
		// running there.
		task.addTaskAfter(new HTask() {
			@Override
			public Object doTask(Object param) {
				if (param != null) {
					try {
						dealLoadAuthorWebView(new JSONObject(param.toString()));
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(AuthorFaceVC.this, "交易错误，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}
				LoadingDialog2.getInstance(AuthorFaceVC.this).dismiss();
				return null;
			}
		}.setMainThread(true)).exe();
	}
	
	
	private void dealLoadAuthorWebView(JSONObject data) {
		// A missing SUCCESS flag counts as failure. On success, a StrUsInd_1 of "0" opens the
		// result screen. Any other value shows a check-failed message and closes this screen so
		// the data can be entered again.
		boolean isSuccess = data.optBoolean("SUCCESS", false);
		if (!isSuccess) {
			Toast.makeText(this, data.optString("ERRORMSG"), Toast.LENGTH_SHORT).show();
			LoadingDialog2.getInstance(this).dismiss();
		} else {
			String StrUsInd_1 = data.optString("StrUsInd_1");
			LoadingDialog2.getInstance(this).dismiss();
			if ("0".equals(StrUsInd_1)) {
				Toast.makeText(this, "实名认证成功", Toast.LENGTH_SHORT).show();
				IntentHelper.startIntent2Activity(this, "appccbecpmobileocc_authorResult");
			} else {
				Toast.makeText(this, "身份信息校验失败，请重新录入", Toast.LENGTH_SHORT).show();
				finish();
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
		// Only the first grant result is checked. A grant restarts liveness, and a denial shows a
		// dialog whose confirm button opens the permission settings.
		if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startAuthentication();
			} else {
				DialogUtil.getInstance(this).showConfirmDialog("提示", "未获取权限，检测失败", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommUtil.toPermissionSetting(AuthorFaceVC.this);
					}
				});
			}
			return;
		}
	}
}
