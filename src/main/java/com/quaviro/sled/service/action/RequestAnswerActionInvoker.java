/*
 * Sends the "key" and "params" parameters through the message center as content {"key":
 * "ivr_input", "value": key, "params": params}. Once the message is saved and sent, it becomes the
 * invoke result.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.json.JSONObject;

public class RequestAnswerActionInvoker extends BaseActionInvoker {
    public RequestAnswerActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        String keyString = params.getProperty("key");
        String paramsString = params.getProperty("params");
        String withUI = params.getProperty("withUI");
        
        JSONObject content = new JSONObject();
        content.put("key", "ivr_input");
        content.put("value", keyString);
        content.put("params", paramsString);
        // Type 13 is used when withUI is exactly "1", otherwise type 8. A null message means
        // nothing is saved, sent or set as the result.
        MessageModel msgModel = ModuleApiManager.getMsgCenterApi().generateMsg(content.toString(), "1".equals(withUI) ? 13 : 8);
        if(msgModel != null){
            ModuleApiManager.getMsgCenterApi().saveMessage(msgModel);
            ModuleApiManager.getMsgCenterApi().sendImMsg(context, msgModel);
            setInvokeResult(msgModel);
        }
    }
}
