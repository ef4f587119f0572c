/*
 * Keeps a static reference to the running Application and splits start-up into two phases.
 * attachBaseContext and onCreate do only light work: the push library's base-context hook and the
 * environment helper. The database, the push-message store and push itself wait for init(), which
 * screens call once permissions are granted.
 */
package com.symetor.ecpmobile.ecp.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.rallerex.android.push.api.PushApplication;
import com.rallerex.android.push.api.PushManager;
import com.rallerex.push.tool.DeviceUUID;
import com.rallerex.push.tool.UserConnectUtil;
import com.symetor.ecpmobile.ecp.activity.MainActivity;
import com.symetor.ecpmobile.ecp.pushmsg.HPushCallBack;
import com.symetor.ecpmobile.ecp.pushmsg.HPushUtil;
import com.symetor.ecpmobilecore.db.DBHelper;
import com.symetor.ecpmobilecore.util.EnvironmentHelper;

/**
 * The application: starts the push daemon with the process, and sets up the core helpers, the
 * push-message store and push once the permissions it needs are granted.
 */
public class ECPMobileYNTAPP extends Application {

    /**
     * First set in attachBaseContext, the earliest Application callback, so getInstance is
     * non-null before onCreate runs.
     */
    private static ECPMobileYNTAPP instance;

    /**
     * Guards init(). It is set before the work runs, so a call that throws midway is not retried
     * on a later call.
     */
    private boolean initialized = false;

    public static ECPMobileYNTAPP getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        PushApplication.getInstance(this).attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        EnvironmentHelper.init(this);
    }

    /**
     * Called by GuideActivity once READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are granted, by
     * WelcomeActivity on every resume, and by MainActivity (a link's start) when both are held: the
     * work is done once. The push work starts once: PushApplication.init starts it when the choice
     * to connect is stored, else connect() stores it and starts.
     */
    public void init() {
        if (initialized)
            return;
        initialized = true;
        EnvironmentHelper.init(this);
        // Runs before HPushUtil.initDB and the push init. In this order, the "ecp" database at
        // version 1 already exists when the push-message store is set up.
        DBHelper.createInstance(this, "ecp", 1);
        HPushUtil.getInstance().initDB();
        PushApplication.getInstance(this).init(new Intent(this, MainActivity.class), new HPushCallBack(this));
        // The stored connect choice is looked up by this device's UUID. Only when it reads false
        // is connect() called.
        if (!UserConnectUtil.getUserConnect(DeviceUUID.getMyUUID(this)))
            PushManager.getInstance(this).connect();
    }
}
