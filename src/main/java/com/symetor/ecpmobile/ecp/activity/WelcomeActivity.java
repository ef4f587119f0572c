/*
 * Acts as the launch screen. On init it checks the server version, and if that version is newer it
 * shows an update dialog whose callback shuts the app down one second later. Otherwise, or if the
 * check fails, it fetches the finance flag, stores it as "show_finance" and moves on to
 * MainActivity. The network callbacks drive this chain, so MainActivity starts only after the flag
 * request has finished or failed. Each resume also re-runs app initialization and stores the
 * server's reminder interval.
 */
package com.symetor.ecpmobile.ecp.activity;

import android.text.TextUtils;
import android.util.Log;

import com.symetor.ecpmobile.ecp.app.ECPMobileYNTAPP;
import com.symetor.ecpmobile.ecp.bean.AppUpdateBean;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.GsonUtils;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseActivity;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

@HALayout(layout = R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity {
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    /**
     * Back does nothing while the launch requests are running.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void init() {
        super.init();
        GlobalDataHelper.getInstance().addAty(this);
        // The response is JSON whose "exMessage" field is itself JSON for AppUpdateBean. Any parse
        // failure falls through to queryFinanceData.
        OkHttpHelper.getHelper().get(this, "https://service.example/home/api/version/check", null, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                queryFinanceData();
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    Log.i(TAG, "version:" + response);
                    AppUpdateBean bean = GsonUtils.genObj(new JSONObject(response).getString("exMessage"), AppUpdateBean.class);
                    if (bean != null && haveNewVerson(bean.getVersion())) {
                        // Stores the app size under "apk_length" before the dialog is shown.
                        GlobalDataHelper.getInstance().put("apk_length", bean.getAppSize());
                        CommUtil.showUpdateAppDialog(WelcomeActivity.this, bean, new CCBCallBack() {
                            @Override
                            public void callback(Object data) {
                                // This path never reaches MainActivity; the callback schedules a
                                // shutdown 1000 ms later on a timer thread.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        IntentHelper.ShutDownAPP();
                                    }
                                }, 1000);
                            }
                        });
                    } else {
                        queryFinanceData();
                    }
                } catch (Exception e) {
                    queryFinanceData();
                }
            }
        });

    }

    private void queryFinanceData(){
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "app.showFinanceFlag");
        // Both outcomes start MainActivity and finish this screen. Only a response updates
        // show_finance, so an error keeps the previously stored value.
        OkHttpHelper.getHelper().get(this, "https://service.example/home/api/systemconfig/getValue", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

                IntentHelper.startIntent2Activity(WelcomeActivity.this, MainActivity.class);
                finish();
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "showfinancedata:" + response);
                SharedPreferencesHelper.getInstance().put("show_finance", response);
                IntentHelper.startIntent2Activity(WelcomeActivity.this, MainActivity.class);
                finish();
            }
        });
    }

    /**
     * Compares the first three dot-separated numbers with the installed versionName, from left to
     * right. Example: server 2.10.0 against installed 2.9.5 is true since 10 > 9, and 2.9.5
     * against 2.9.5 is false. Non-numeric or too few parts throw, are caught, and give false.
     */
    private boolean haveNewVerson(String version) {
        boolean flag = false;
        try {
            if (!TextUtils.isEmpty(version)) {
                String[] datas = version.split("\\.");
                String[] appDatas = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.split("\\.");

                if (Integer.parseInt(datas[0]) > Integer.parseInt(appDatas[0])) {
                    flag = true;
                } else if (Integer.parseInt(datas[0]) == Integer.parseInt(appDatas[0])) {
                    if (Integer.parseInt(datas[1]) > Integer.parseInt(appDatas[1])) {
                        flag = true;
                    } else if (Integer.parseInt(datas[1]) == Integer.parseInt(appDatas[1])) {
                        if (Integer.parseInt(datas[2]) > Integer.parseInt(appDatas[2])) {
                            flag = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Initialization runs on every resume with no permission check, unlike
        // MainActivity.onCreate.
        ECPMobileYNTAPP.getInstance().init();

        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "app.remindInterval");
        OkHttpHelper.getHelper().get(this, "https://service.example/home/api/systemconfig/getValue", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e(TAG, "remindtime:" + e.toString());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "remindtime:" + response);
                try {
                    // A non-numeric body throws here and nothing is stored. A number is saved as a
                    // long under remind_time.
                    long time = Long.parseLong(response);
                    if (!TextUtils.isEmpty(response))
                        SharedPreferencesHelper.getInstance().put("remind_time", time);
                } catch (Exception e) {
                    Log.i(TAG, e.toString());
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addAty call in init.
        GlobalDataHelper.getInstance().removeAty(this);
    }
}
