// Stand-in for the MarsDaemon keep-alive library (com.marswin89.marsdaemon; not served by any registry).
package com.marswin89.marsdaemon;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

/**
 * The real library forks native watchers between the configured processes. This stand-in only
 * tells the listener when the current process is one of the two it guards.
 */
public class DaemonClient {

    private final DaemonConfigurations configurations;

    public DaemonClient(DaemonConfigurations configurations) {
        this.configurations = configurations;
    }

    public void onAttachBaseContext(Context base) {
        String process = currentProcessName(base);
        if (process == null) {
            return;
        }
        // No watcher runs in this stub, so LISTENER.onWatchDaemonDaed is never called.
        if (process.equals(configurations.PERSISTENT_CONFIG.PROCESS_NAME)) {
            configurations.LISTENER.onPersistentStart(base);
        } else if (process.equals(configurations.DAEMON_ASSISTANT_CONFIG.PROCESS_NAME)) {
            configurations.LISTENER.onDaemonAssistantStart(base);
        }
    }

    private static String currentProcessName(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null || am.getRunningAppProcesses() == null) {
                return null;
            }
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
