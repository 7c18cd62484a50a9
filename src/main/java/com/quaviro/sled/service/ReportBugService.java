package com.quaviro.sled.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quaviro.sled.db.BugSQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.mail.MailHelper;

/**
 * Sends the crash reports that the crash handler stored in the local bug table (BugSQLiteOpenHelper)
 * as mails (MailHelper), oldest first, and deletes each one once it is sent. A failed send stops the
 * run and keeps the rest for the next one. Started with the crash handler, so reports of the last
 * crash go out on the next start; AppInit also calls send() a while after start.
 */
public class ReportBugService extends Service {

    /** The bug-report mailbox (the account MailHelper sends from). */
    public static final String REPORT_ADDRESS = "reporter@mail.example";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    send();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stopSelf();
                }
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static synchronized void send() throws Exception {
        HashMap<String, Object> bug;
        while ((bug = BugSQLiteOpenHelper.getFirst()) != null) {
            String id = String.valueOf(bug.get("id"));
            String title = "[Bug] " + bug.get("fromProject") + " " + bug.get("tagVersion");
            StringBuilder content = new StringBuilder();
            Object createDate = bug.get("createDate");
            if (createDate != null) {
                content.append("time: ")
                        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(createDate.toString()))))
                        .append("\r\n");
            }
            if (bug.get("createBy") != null) {
                content.append("user: ").append(bug.get("createBy")).append("\r\n");
            }
            content.append(bug.get("content"));
            MailHelper.sendReport(REPORT_ADDRESS, title, content.toString());
            BugSQLiteOpenHelper.delete(id);
        }
    }
}
