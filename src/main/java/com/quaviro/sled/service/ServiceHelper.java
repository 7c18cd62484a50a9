/*
 * Starts a service only when the system lists no running instance of it, so callers can call
 * startIfNotRunning every time without starting a second copy.
 */
package com.quaviro.sled.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class ServiceHelper {

    /**
     * Starts the service unless one of this class is already running in this app.
     */
    public static void startIfNotRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list of running services, so a match is never
        // missed because the list was cut short.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // The package is compared as well as the class name, so a service with the same
                // class name in another app does not count as running.
                if (info.service != null && serviceClass.getName().equals(info.service.getClassName())
                        && context.getPackageName().equals(info.service.getPackageName())) {
                    return;
                }
            }
        }
        context.startService(new Intent(context, serviceClass));
    }
}
