/*
 * Finds this package's process among the running processes. It reports the app visible when that
 * process's importance is IMPORTANCE_VISIBLE or a lower, more important value such as foreground.
 */
package com.telvotec.nationale.core;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Whether the app's process is visible to the user, as the system ranks it.
 */
public class AppVisibility {
    private final Context context;

    public AppVisibility(Context context) {
        this.context = context;
    }

    public boolean isVisible() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // Returns false when there is no process list, and also when no process has the package's
        // name.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        }
        return false;
    }
}
