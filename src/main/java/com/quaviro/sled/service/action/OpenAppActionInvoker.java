/*
 * Launches an app by appCode and appUrl, passing every action parameter as a string map. That map
 * is extended with the key/value pairs of the INI text in the "param" parameter. A progress dialog
 * is shown unless withProgressDialog is exactly "0", and extra becomes the download listener when
 * it is one.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.download.DownloadListener;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.IniReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OpenAppActionInvoker extends BaseActionInvoker {
    public OpenAppActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        String appCode = params.getProperty("appCode");
        String appUrl = params.getProperty("appUrl");
        HashMap<String, String> appParam = new HashMap<>();
        for(Map.Entry entry : params.entrySet()){
            appParam.put(entry.getKey().toString(), entry.getValue().toString());
        }
        try {
            String appParamString = params.getProperty("param");
            IniReader iniReader = new IniReader(appParamString);
            // Entries from every section are merged into one map and override action parameters
            // with the same key. A parse failure is only printed and leaves whatever was copied so
            // far.
            for (Map.Entry<String, Properties> sectionEntry : iniReader.getSections().entrySet()) {
                for (Map.Entry entry : sectionEntry.getValue().entrySet()) {
                    appParam.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        boolean withProgressDialog = true;
        if("0".equals(params.getProperty("withProgressDialog"))){
            withProgressDialog = false;
        }

        DownloadListener listener = null;
        if(extra instanceof DownloadListener){
            listener = (DownloadListener)extra;
        }
        ModuleApiManager.getAppApi().startBingoTouchApp(context, appCode, appUrl, appParam, withProgressDialog, listener);
    }
}
