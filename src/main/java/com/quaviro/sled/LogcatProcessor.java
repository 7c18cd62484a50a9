/*
 * Daemon thread, started with start(), that streams this process's logcat output with timestamps
 * to the subclass one line at a time; stopCatter clears the flag, kills the child process and
 * interrupts the thread so the read loop ends.
 */
package com.quaviro.sled;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs "logcat" for this process's log and hands each line to onNewline until stopCatter(); a
 * failure to start or read goes to onError.
 */
public abstract class LogcatProcessor extends Thread {

    /**
     * volatile so the flag set by stopCatter on another thread is seen by the read loop.
     */
    protected volatile boolean running = true;
    protected Process logcatProcess;

    public LogcatProcessor() {
        super("LogcatProcessor");
        // Daemon, so a reader still running does not keep the JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        BufferedReader reader = null;
        try {
            logcatProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time",
                    "--pid=" + android.os.Process.myPid() });
            reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
            String line;
            while (running && (line = reader.readLine()) != null) {
                onNewline(line);
            }
        } catch (Exception e) {
            // An error after stopCatter, such as the stream breaking when the process is
            // destroyed, is expected and not reported.
            if (running) {
                onError("日志读取失败：" + e.getMessage(), e);
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Destroyed here too, so the child ends whether the loop stopped at end of stream, on
            // an error or through stopCatter.
            if (logcatProcess != null) {
                logcatProcess.destroy();
            }
        }
    }

    public void stopCatter() {
        running = false;
        if (logcatProcess != null) {
            logcatProcess.destroy();
        }
        interrupt();
    }

    public abstract void onNewline(String line);

    public abstract void onError(String msg, Throwable e);
}
