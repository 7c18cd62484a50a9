/*
 * Captures logcat output line by line into a timestamped file on external storage and copies that
 * file out on request. start builds a LogcatProcessor whose onNewline opens the file on the first
 * line and writes each line, starts it, then registers saveReceiver so a local SAVE_ACTION
 * broadcast runs save. save relies on tmpFilePath, which only onNewline sets, so it reports an
 * error before any line arrives. stop unregisters the receiver and stops the processor.
 */
package com.quaviro.sled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志工具
 */
public class LogcatHelper {

    /**
     * 保存日志广播
     */
    public static final String SAVE_ACTION = Util.getCurProcessName(CMBaseApplication.Instance) + ":LOGCAT_SAVE";

    /**
     * Logcat处理器
     */
    protected LogcatProcessor logcatProcessor;

    /**
     * 临时文件路径
     */
    protected String tmpFilePath;

    /**
     * 启动日志打印
     * @param context
     */
    public void start(Context context) {
        try {
            logcatProcessor = new LogcatProcessor(){

                // Kept open across lines; it is null before the first line and again after any
                // write failure, which makes the next line open the file anew.
                protected FileOutputStream out;

                @Override
                public void onNewline(String line) {
                    try {
                        if (out == null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                            // The name holds the process name and the current second, so a reopen
                            // in a later second starts a new file, and a later save copies only
                            // that newest file.
                            tmpFilePath = AppGlobal.sdcardDir + Util.getCurProcessName(CMBaseApplication.Instance) + "-logcat-" +
                                    sdf.format(new Date())+ ".log";
                            LogPrint.error("LogcatHelper", "tmpFilePath:" + tmpFilePath);
                            File tmpFile = new File(tmpFilePath);
                            if (!tmpFile.exists()) {
                                if (!tmpFile.createNewFile()) throw new Exception("tmpFile create fail!");
                            }
                            // This stream appends, so reopening it after a write error within the
                            // same second keeps the lines already written. It is reused for every
                            // later line.
                            out = new FileOutputStream(tmpFilePath, true);
                        }
                        out.write((line + "\r\n").getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the stream is closed and dropped instead of rethrown, so the
                        // processor keeps delivering lines and the next one retries the open.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            out = null;
                        }
                    }
                }

                @Override
                public void onError(final String msg, Throwable e) {
                    // Posted to the UI handler so the toast is shown from that handler's thread,
                    // whatever thread reports the error.
                    CMBaseApplication.uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(CMBaseApplication.Instance, msg, Toast.LENGTH_LONG).show();

                        }});

                }
            };
            logcatProcessor.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registration runs even when creating or starting the processor threw, so a save
        // broadcast still reaches save and reports the missing file.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SAVE_ACTION);
        BaseApplication.Instance.registerLocalBroadcastReceiver(saveReceiver, filter);
    }

    /**
     * 保存到sdcard
     */
    public void save() {
        try {
            if (TextUtils.isEmpty(tmpFilePath)) throw new Exception("tmpFilePath is empty!");
            File tmpFile = new File(tmpFilePath);
            if (!tmpFile.exists()) throw new Exception("tmpFile not exists!");

            String saveFilePath = AppGlobal.sdcardDir + tmpFile.getName();
            // The target is rebuilt from sdcardDir and the file name; when it equals tmpFilePath
            // the copy is skipped and the toast names the existing file.
            if (!saveFilePath.equals(tmpFilePath)) {
                FileUtil.copyFile(CMBaseApplication.Instance, tmpFilePath, saveFilePath);
            }
            CMBaseApplication.Instance.postToast("保存成功！->" + saveFilePath, Toast.LENGTH_LONG);
        }catch (Exception e) {
            e.printStackTrace();
            // Every failure, such as no line logged yet, is shown to the user as the exception
            // message.
            CMBaseApplication.Instance.postToast(e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * 停止打印
     */
    public void stop() {
        // Unregistering first means a save broadcast arriving during shutdown is no longer
        // handled.
        CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(saveReceiver);
        if (logcatProcessor != null) {
            logcatProcessor.stopCatter();
        }
    }

    protected BroadcastReceiver saveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            save();
        }
    };

}
