package com.quaviro.sled.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wake-up receiver of process ":daemon1" (BGApplication.createDaemonConfigurations): a broadcast
 * to it brings that process up again; receiving is all it has to do.
 */
public class DaemonReceiver1 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
