/*
 * Shows the identity-card details and photo passed in by the previous screen and, once the user
 * confirms, submits them for a server-side check. Two bundle fields, cardData and bitmap0SavePath,
 * feed the text views, the preview image and the outgoing request. They are forwarded unchanged if
 * the check passes. Confirming starts two chained HTask steps. The first encodes the card fields
 * and photo through one endpoint and posts the encoded result as a form to a second endpoint. The
 * second step, flagged for the main thread, parses the reply and either opens the next screen or
 * shows a toast.
 */
package com.symetor.ecpmobile.ecp.activity.author;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ccb.secapi.R;

import com.symetor.ecpmobile.ecp.utils.CommUtil;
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
import com.symetor.ecpmobilecore.util.FileHelper;
import com.symetor.ecpmobilecore.util.IntentHelper;

import java.util.HashMap;
import java.util.Map;

@HALayout(layout = R.layout.activity_author_idcard_confirm)
public class AuthorIdCardConfireVC extends BaseActivity implements View.OnClickListener {

    /**
     * Filled from the JSON object the caller put under "cardData". The keys read from it are name,
     * no, sex and validity.
     */
    @HABundle(name = "cardData", type = BundleType.JSONOBJECT)
    private JSONObject cardData = new JSONObject();

    /**
     * File path of the captured card image. It is used for the on-screen preview, is read again as
     * bytes for the upload, and is passed on to the next screen.
     */
    @HABundle(name = "bitmap0SavePath")
    private String bitmap0SavePath = "";

    @HAFindView(Id = com.rallerex.android.R.id.name)
    private TextView name;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.no)
    private TextView no;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.sex)
    private TextView sex;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.validity)
    private TextView validity;
    @HAFindView(Id = com.symetor.ecpmobile.ynt.R.id.idcard0_pic)
    private ImageView idcard0_pic;

    @HASetListener(Id = com.bigkoo.pickerview.R.id.left)
    private View left;
    @HASetListener(Id = com.symetor.ecpmobile.ynt.R.id.ok)
    private View ok;
    @HASetListener(Id = com.symetor.ecpmobile.ynt.R.id.cancel)
    private View cancel;

    @Override
    protected void init() {
        // Registers this screen in the shared activity list. onDestroy removes it, so the two
        // calls must stay paired.
        GlobalDataHelper.getInstance().addAty(this);
        name.setText(cardData.optString("name"));
        no.setText(cardData.optString("no"));
        sex.setText(cardData.optString("sex"));
        validity.setText(cardData.optString("validity"));

        try{
            // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves
            // the image empty. Catching Throwable also covers an OutOfMemoryError from a very
            // large image.
            idcard0_pic.setImageBitmap(BitmapFactory.decodeFile(bitmap0SavePath));
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left header button and cancel both leave the screen without sending anything.
            case com.bigkoo.pickerview.R.id.left:
            case com.symetor.ecpmobile.ynt.R.id.cancel:
                finish();
                break;
            case com.symetor.ecpmobile.ynt.R.id.ok:
                // The loading dialog is shown before the request starts. Every success and failure
                // branch in request and dealCardConfire dismisses it.
                LoadingDialog2.getInstance(this).show();
                request();
                break;
            default:
                break;
        }
    }

    private void request() {
        new HTask() {

            @Override
            public Object doTask(Object object) {
                // Stays null if encoding returns null or anything throws. The follow-up task then
                // shows its data-error toast.
                String resultStr = null;
                try {
                    String platFlowNo = CommUtil.getString("platFlowNo");
                    String userId = CommUtil.getString("usrId");
                    // vName and vValue are parallel arrays: the i-th name labels the i-th value.
                    // Fields must be added in pairs and in the same order, or names and values
                    // shift out of step.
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
                    vName.put("Gnd_Cd");
                    vValue.put(cardData.optString("sex"));
                    vName.put("Rsrv_TpCd");
                    vValue.put("1");
                    vName.put("PLAT_FLOW_NO");
                    vValue.put(platFlowNo);
                    vName.put("Image");
                    // The photo is sent as Base64 with the URL-safe alphabet ('-' and '_' in place
                    // of '+' and '/'). Android's Base64 still inserts line breaks here because
                    // NO_WRAP is not among the flags.
                    vValue.put(Base64.encodeToString(FileHelper.readFile(bitmap0SavePath), Base64.URL_SAFE));
                    String encodedData = OkHttpHelper.getHelper().sendDataEncode("https://encode.example/home/hcumv/security/encode", vName, vValue);
                    // A null encoding dismisses the dialog and skips the form post, so resultStr
                    // is returned as null.
                    if (encodedData == null) {
                        LoadingDialog2.getInstance(AuthorIdCardConfireVC.this).dismiss();
                    } else {
                        String url = "http://service.example/LHECISM/LanHaiDedicatedService";
                        Map<String, String> maps = new HashMap<>();
                        maps.put("TXCODE", "EC2002");
                        maps.put("Chnl_TpCd", "H7");
                        maps.put("ccbParam", encodedData);
                        // The encoded payload travels as a single form parameter alongside two
                        // fixed code fields. The response text becomes this task's result.
                        resultStr = OkHttpHelper.getHelper().postForm(url, maps);
                    }
                } catch (Exception e) {
                    // Any exception, such as a failure reading the image file, dismisses the
                    // dialog here. The follow-up task still runs with a null result.
                    LoadingDialog2.getInstance(AuthorIdCardConfireVC.this).dismiss();
                    e.printStackTrace();
                }
                return resultStr;
            }
        }.addTaskAfter(new HTask() {

            @Override
            public Object doTask(Object object) {
                // The argument is read as the response text returned by the first task. A null
                // argument means no usable reply reached this point.
                if (object != null) {
                    try {
                        // A reply that is not valid JSON throws and lands in the catch below,
                        // which shows the transaction-error toast.
                        dealCardConfire(new JSONObject(object.toString()));
                    } catch (Exception e) {
                        LoadingDialog2.getInstance(AuthorIdCardConfireVC.this).dismiss();
                        e.printStackTrace();
                        Toast.makeText(AuthorIdCardConfireVC.this, "交易错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(AuthorIdCardConfireVC.this, "获取数据错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    LoadingDialog2.getInstance(AuthorIdCardConfireVC.this).dismiss();
                }
                return null;
            }
        }.setMainThread(true)).exe();
    }

    private void dealCardConfire(JSONObject resultJSON) {
        // A missing SUCCESS field defaults to false, so a reply that parses but lacks the flag is
        // treated as failure and its ERRORMSG is shown.
        boolean isSuccess = resultJSON.optBoolean("SUCCESS", false);
        if (!isSuccess) {
            Toast.makeText(this, resultJSON.optString("ERRORMSG"), Toast.LENGTH_SHORT).show();
            LoadingDialog2.getInstance(this).dismiss();
        } else {
            // Only the exact string "0" counts as a passed check. An absent field yields a non-"0"
            // value and takes the failure branch.
            String status = resultJSON.optString("StrUsInd_1");
            LoadingDialog2.getInstance(this).dismiss();
            if ("0".equals(status)) {
                Bundle b = new Bundle();
                // The card data and image path go forward under the same keys this screen reads.
                // The next screen therefore receives exactly what was verified here.
                b.putString("cardData", cardData.toString());
                b.putString("bitmap0SavePath", bitmap0SavePath);
                IntentHelper.startIntent2Activity(this, "appccbecpmobileocc_authorface", b);
            } else {
                Toast.makeText(this, "身份信息校验失败，请重新录入", Toast.LENGTH_SHORT).show();
                // On a failed check the screen closes so the details can be entered again.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalDataHelper.getInstance().removeAty(this);
    }
}
