/*
 * Starts a remote app from the "url" parameter. It builds an AppModel of type BINGO_TOUCH with the
 * fixed code "bingotouch" and hands it to the app API with the remaining parameters.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.HashMap;
import java.util.Map;

public class RemoteBingoTouchActionInvoker extends BaseActionInvoker {
    public RemoteBingoTouchActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        String url = params.getProperty("url");
        HashMap<String, String> appParam = new HashMap<>();
        for(Map.Entry entry : params.entrySet()){
            // The url is carried by the model, so it is left out of the parameter map.
            if(entry.getKey().equals("url")){
                continue;
            }
            appParam.put(entry.getKey().toString(), entry.getValue().toString());
        }
        AppModel appModel = new AppModel();
        appModel.setAppType(AppModel.BINGO_TOUCH);  //远程服务
        appModel.setAppCode("bingotouch");
        appModel.setAppUrl(url);
        ModuleApiManager.getAppApi().startApp(context, appModel, appParam);
    }
}
