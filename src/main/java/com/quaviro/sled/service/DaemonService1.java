package com.quaviro.sled.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keep-alive service of process ":daemon1" (BGApplication.createDaemonConfigurations). Its
 * process does nothing else (BGApplication.onCreate returns at once there); it only has to be
 * running so that the daemon pair can restart each other. Sticky, so the system restarts it.
 */
public class DaemonService1 extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
