/*
 * Stand-in for the QQ open SDK's ThreadManager (com.tencent.open.utils), written from the app's
 * calls: hands out a Handler on the main thread, where QQ shares must run.
 */
package com.tencent.open.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadManager {

    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
