/*
 * Turns the "actionId" parameter into a message whose content is {"key": actionId}, built by the
 * message center with type 8, then saves it and sends it as an IM message. When generateMsg
 * returns null, nothing is saved or sent.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.json.JSONObject;

public class MessageActionInvoker extends BaseActionInvoker {
    public MessageActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        String actionId = params.getProperty("actionId");
        JSONObject content = new JSONObject();
        content.put("key", actionId);
        MessageModel msgModel = ModuleApiManager.getMsgCenterApi().generateMsg(content.toString(), 8);
        if(msgModel != null){
            ModuleApiManager.getMsgCenterApi().saveMessage(msgModel);
            // 发送im消息
            ModuleApiManager.getMsgCenterApi().sendImMsg(context, msgModel);
        }
    }
}
