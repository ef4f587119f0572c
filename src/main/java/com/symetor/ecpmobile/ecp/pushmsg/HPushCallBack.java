/*
 * Receives status callbacks from the push library through PushCallBack. Network status changes and
 * user-registration results are written to the log. Every other callback does nothing, including
 * message arrival, group registration and user unregistration.
 */
package com.symetor.ecpmobile.ecp.pushmsg;

import android.content.Context;
import android.util.Log;

import com.rallerex.android.push.api.PushCallBack;

public class HPushCallBack implements PushCallBack {
    private static final String TAG = "HPushCallBack";
    private Context context;

    public HPushCallBack(Context context) {
        this.context = context;
    }

    @Override
    public void onMessageArrived(int i, String msg) {
    }

    @Override
    public void networkChange(int status) {
        Log.i(TAG,"连接状态："+status);

    }

    @Override
    public void initStatus(int status, String msg) {
        // Status codes 1, 2, 3, 6 and 907135005 fall through with no action. Any other code
        // reaches the default branch, which builds an error text from the code.
        switch (status){
            case 1:break;
            case 2:break;
            case 3:break;
            case 6:break;
            case 907135005:break;
            default:
                String infoText = "错误码"+status;
        }
    }

    @Override
    public void registerStatus(boolean flag, String info, int status) {
        Log.i(TAG,"注册用户的回调:"+flag +":"+info+":"+status);

    }

    @Override
    public void unRegisterStatus(boolean flag, String info) {
    }

    @Override
    public void registerGroup(boolean flag, String info) {
    }

    @Override
    public void unRegisterGroup(boolean flag, String info) {
    }
}
