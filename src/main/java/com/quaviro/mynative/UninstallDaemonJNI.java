/*
 * Starts a native daemon for this app's package through JNI and tries to keep it to one instance.
 * start reads the last recorded daemon pid from the private "process" preferences and scans ps
 * output for a matching live process. Only when none matches does it call the native init with the
 * package name and a path, then store the pid it returns. getUserSerial separately reads the
 * current user's serial number by reflection on the user manager.
 */
package com.quaviro.mynative;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UninstallDaemonJNI {

    static {
        // Loaded when the class is first initialized, before init can be called; if the library is
        // missing, class initialization fails.
        System.loadLibrary("my-uninstall-daemon");
    }

    public static void start(Context context, String path) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("process",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The value is "0" when no pid was ever stored; checkChildProcess compares the rows it
        // finds against this string.
        String pid = sharedPreferences.getString("pid", "0");
        if (checkChildProcess(context, pid)) {
            Log.i("OnAppUninstall", "UninstallDaemon Running");
        } else {
            Log.i("OnAppUninstall", "UninstallDaemon start");
            pid = init(context.getPackageName(), path);
            // An empty or "0" result is not stored, so the old pid stays and the next start call
            // checks for it again.
            if (!TextUtils.isEmpty(pid) && !pid.equals("0")) {
                Log.i("OnAppUninstall", "UninstallDaemon pid-->" + pid);
                editor.putString("pid", pid);
                editor.commit();
            }
        }
    }

    //获取user_serial
    private static String getUserSerial(Context ctx) {
        String userSerial = null;
        // "user" is the user manager's service name; without that service the method returns null.
        Object userManager = ctx.getSystemService("user");
        if (userManager == null) return userSerial;

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle",
                    (Class<?>[]) null);
            // myUserHandle is static, so the target passed to invoke is ignored.
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class,
                    (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod
                    ("getSerialNumberForUser", myUserHandle.getClass());
            long userSerialLong = (long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            userSerial = String.valueOf(userSerialLong);

        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        // Stays null if any reflective step throws one of the caught exceptions.
        return userSerial;
    }

    /**
     * 判断守护进程是否还存在
     */
    private static boolean checkChildProcess(Context context, String mpid) {

        int mypid = android.os.Process.myPid();
        Log.i("OnAppUninstall", "mypid-->" + mypid);
        BufferedReader in = null;
        Process p = null;
        long starttime = System.currentTimeMillis();
        List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();
        try {
            // Rows after the header are squeezed to single spaces and split. Field 1 is read as
            // the pid, field 2 as the parent pid and field 8 as the process name.
            p = Runtime.getRuntime().exec("ps");

            in = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String temp = null;
            boolean flag = false;
            while ((temp = in.readLine()) != null) {
                // 跳过表头行
                if (!flag) {
                    flag = true;
                    continue;
                }
                temp = temp.replaceAll(" +", " ");
                String[] msgs = temp.split(" ");
                System.out.println(context.getPackageName());
                System.out.println(msgs[8]);
                // Keeps rows named after this package whose parent is this app process or pid 1,
                // the parent an orphaned process gets after its own parent exits.
                if (msgs[8].trim().equals(context.getPackageName().trim()) && (msgs[2].trim().equals(mypid + "") || msgs[2].trim().equals("1"))) {
                    Log.i("OnAppUninstall", "get it");
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("pid", msgs[1]);
                    map.put("pname", msgs[8]);
                    listdata.add(map);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (p != null) {
                // The ps process is destroyed after its output is read, whether or not reading
                // failed.
                p.destroy();
            }
        }
        long endtime = System.currentTimeMillis();
        long spendtime = endtime - starttime;
        boolean resflag = false;

        // Returns true if any kept row has the stored pid. Other matching rows are only logged as
        // extra daemons; they are not stopped.
        for (int i = 0; i < listdata.size(); i++) {
            if (listdata.get(i).get("pid").equals(mpid)) {
                resflag = true;
            } else {
                Log.w("OnAppUninstall", "捕获到多余UninstallDaemon-->" + listdata.get(i).get("pid") + " " + listdata.get(i).get("pname"));
            }
            Log.i("OnAppUninstall", listdata.get(i).get("pid") + " " + listdata.get(i).get("pname"));
        }
        Log.i("OnAppUninstall", "spendtime-->" + spendtime);
        return resflag;
    }

    /**
     * start treats the returned string as the new daemon's pid, with an empty string or "0"
     * meaning no pid to record.
     */
    public native static String init(String packageName, String sdcardDir);
}
