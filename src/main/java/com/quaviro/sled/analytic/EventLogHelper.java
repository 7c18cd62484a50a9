/*
 * Records behaviour events to a rolling file in the app's files directory and uploads finished
 * files. The current file name is made from the device id, the creation millis and ".tmp". It is
 * kept in ACache under the commit path, so appends continue across restarts. Once the file is
 * larger than 200 KB, the next save renames it to ".txt" and starts a new ".tmp".
 * checkAndSendEventLog then uploads every ".txt" on Wi-Fi and deletes those the server confirms.
 * Events flow onEvent → EventIntentService → saveLog.
 */
package com.quaviro.sled.analytic;

import android.content.Context;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.NetworkUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class EventLogHelper {

    protected  final  static  String Url = "analysisLoging/commitAnalysisLogs";


    private static final String  filrDir=BaseApplication.Instance.getFilesDir().getPath();

    private static String DeviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);

    private static String EVENT_LOG_SAVE_PATH = null;

    static {

        // A new name is made only when the cache has none, so a restart keeps appending to the
        // same ".tmp".
        EVENT_LOG_SAVE_PATH = ACache.get(com.quaviro.sled.BaseApplication.Instance).getAsString(Url);

        if(EVENT_LOG_SAVE_PATH == null){

            EVENT_LOG_SAVE_PATH = DeviceId + "_"+new Date().getTime()+".tmp";

            ACache.get(com.quaviro.sled.BaseApplication.Instance).put(Url,EVENT_LOG_SAVE_PATH);

        }

    }

    /**
     * This overload passes "" as params.
     */
    public  static  void  onEvent(Event.ModuleCategory moduleCategory , String moduleName,String eventType,String eventEntry, String targetId,String targetName){

        onEvent(moduleCategory ,  moduleName, eventType, eventEntry,  "",  targetId, targetName);

    }

    public  static  void  onEvent(Event.ModuleCategory moduleCategory , String moduleName,String eventType,String eventEntry, String eventParams, String targetId,String targetName){

        // When this flag is off, no intent is sent and the event is dropped.
        if (ATCompileUtil.ATGlobal.USER_BEHAVIOR_ENABLED) {

            EventIntentService.onEvent(moduleCategory, moduleName, eventType, eventEntry, eventParams, targetId, targetName);

        }

    }

    protected  static  void saveLog(Event event){

        // Each event is one JSON object followed by CRLF, so the file is line-delimited JSON.
        String log = event.toJSON().toString() + "\r\n";

        LogPrint.debug(log);

        FileOutputStream fos = null;

        try {
            // openFileOutput resolves the bare name inside the app's private files directory.
            // MODE_APPEND keeps the earlier lines.
            fos = com.quaviro.sled.BaseApplication.Instance.openFileOutput(generatePath(), Context.MODE_APPEND);

            fos.write(log.getBytes());

            fos.flush();

        }catch (FileNotFoundException e){

            e.printStackTrace();

        }catch (IOException e){

            e.printStackTrace();

        }finally {

            FileUtil.closeQuietly(fos);

        }

    }

    private static String  generatePath(){

        File file=new File(filrDir + File.separator + EVENT_LOG_SAVE_PATH);

        // The size check runs before the write, so a file can pass 200 KB by one line. With the
        // limit at 204,800 bytes, a file of 204,900 rolls over on the next save, but one of
        // exactly 204,800 takes another line first.
        if(file.exists() && file.length() > 200*1024){

            // Only ".txt" files are uploaded, so the ".tmp" being written is never sent
            // half-finished.
            file.renameTo(new File(file.getAbsolutePath().replace(".tmp", ".txt")));

            EVENT_LOG_SAVE_PATH = DeviceId + "_"+new Date().getTime()+".tmp";

            ACache.get(com.quaviro.sled.BaseApplication.Instance).put(Url,EVENT_LOG_SAVE_PATH);

        }

        return  EVENT_LOG_SAVE_PATH;

    }

    protected  static  void  checkAndSendEventLog(){

        // Off Wi-Fi nothing is sent, and finished files pile up until a later call.
        if(NetworkUtil.networkIsWifi(com.quaviro.sled.BaseApplication.Instance)){

            // The parent of the current file path is the files directory, so this lists every
            // finished log there.
            File[] files = new File(filrDir + File.separator + EVENT_LOG_SAVE_PATH).getParentFile().listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".txt");
                }
            });

            if(files != null) {

                for (File file:files){

                    try {

                        // A null reply makes the toString below throw. That exception, and the
                        // CustomException for a failed result, land in the catch, which keeps the
                        // file for the next attempt and moves on to the next file.
                        JSONObject jsonObject = EventFileClient.getInstance().putLogFile(file.getName(), file, null, null, null);

                        DataResult<JSONObject>  result = new DataResult<>(jsonObject.toString());

                        if(result.isS()){

                            file.delete();

                        }else throw  new CustomException(result.getM());

                    }catch (Exception e){

                        e.printStackTrace();

                    }

                }

            }

        }

    }

}
