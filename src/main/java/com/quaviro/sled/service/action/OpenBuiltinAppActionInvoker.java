/*
 * Starts a built-in app by appCode and appUrl, passing all action parameters as strings plus the
 * entries of the INI text in "param".
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.IniReader;

import java.util.HashMap;
import java.util.Map;

public class OpenBuiltinAppActionInvoker extends BaseActionInvoker {
    public OpenBuiltinAppActionInvoker(Context context) {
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
            // Only the first section from getSections is read. With no sections, next() throws
            // NoSuchElementException, the catch prints it, and the app still starts with the plain
            // parameters.
            for (Map.Entry entry : iniReader.getSections().values().iterator().next().entrySet()) {
                appParam.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        ModuleApiManager.getAppApi().startBuiltinApp(context, appCode, appUrl, appParam);
    }
}
