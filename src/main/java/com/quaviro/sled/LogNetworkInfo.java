/*
 * Writes a network-failure diagnostic record into one of a bounded set of numbered files under the
 * NetworkLog directory. log first picks the target file, then collects the Wi-Fi DHCP DNS servers,
 * the configured host and port, that host's resolved addresses and the throwable's stack trace,
 * and hands the text to InputStreamUtil.saveToFile. intToIp turns the DHCP integer addresses into
 * dotted text. log is synchronized on the class, so two callers cannot pick and write a file at
 * the same time.
 */
package com.quaviro.sled;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.DefaultUncaughtExceptionHandler;
import com.quaviro.sled.io.InputStreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.regex.Pattern;

public class LogNetworkInfo {

    /**
     * Highest number in the file sequence; once log10.txt exists, no new number is created and the
     * oldest existing file is reused instead.
     */
    protected static final int MAX_LOG_FILE_COUNT = 10;
    public static synchronized void log(Throwable e){
        try {
            File logDir = new File(AppGlobal.sdcardDir + "NetworkLog/");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            File[] childList = logDir.listFiles();

            File logFile = null;
            File maxFile = new File(logDir.getAbsolutePath() + "/log" + MAX_LOG_FILE_COUNT + ".txt");
            // With the cap reached, the file with the oldest lastModified among names matching the
            // pattern is chosen; maxFile is the starting candidate, so logFile is never null here.
            if (maxFile.exists()) {
                logFile = maxFile;
                String fileNamePattern = "^log(\\d+).txt$";
                Pattern pattern = Pattern.compile(fileNamePattern);
                if (childList != null) {
                    for (int i = 0; i < childList.length; i++) {
                        File childFile = childList[i];
                        String name = childFile.getName();
                        if (Pattern.matches(pattern.pattern(), name)) {
                            if (logFile == null) {
                                logFile = childFile;
                            } else if (childFile.lastModified() < logFile.lastModified()) {
                                logFile = childFile;
                            }
                        }
                    }
                }
            }else {
                // Below the cap the first missing number wins: with log1 to log3 present, it
                // checks log1, log2 and log3, then picks log4.txt. A gap in the sequence is filled
                // before any higher number.
                int curMaxNum = 1;
                do {
                    File file = new File(logDir.getAbsolutePath() + "/log" + curMaxNum + ".txt");
                    curMaxNum++;
                    if (!file.exists()) {
                        logFile = file;
                        break;
                    }
                }while (true);
            }

            StringBuilder sb = new StringBuilder();
            WifiManager wifiManager = (WifiManager) BaseApplication.Instance.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            String dns1 = intToIp(dhcpInfo.dns1);
            String dns2 = intToIp(dhcpInfo.dns2);
            sb.append("dns1:"+dns1+"\n");
            sb.append("dns2:"+dns2+"\n");
            sb.append("host:"+ATCompileUtil.APNS_IP +"\n");
            sb.append("port:"+ATCompileUtil.APNS_PORT +"\n");

            // This blocks on a DNS lookup. If resolution throws, the failure is noted and the
            // entry, with the stack trace, is still written.
            try {
                InetAddress[] addresses = InetAddress.getAllByName(ATCompileUtil.APNS_IP);
                for(int i = 0; i < addresses.length; i++){
                    sb.append("address"+(i+1)+": "+addresses[i].getHostAddress() +"\n");
                }
            } catch (Exception lookupError) {
                sb.append("address lookup failed: "+lookupError+"\n");
            }

            String errorMsg = DefaultUncaughtExceptionHandler.getStackMessage(e);

            sb.append(errorMsg);

            if(!logFile.exists()) logFile.createNewFile();
            InputStreamUtil.saveToFile(new ByteArrayInputStream(sb.toString().getBytes()), logFile.getAbsolutePath());
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

     protected static String intToIp(int i) {

        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF) ;
    }
}
