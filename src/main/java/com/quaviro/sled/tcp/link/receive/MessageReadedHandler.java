/*
 * Handles an incoming read notification. It parses the first data content of the received package
 * as JSON and marks the conversation's messages read up to lastSendTime through the message-center
 * API. It then broadcasts the conversation type and id locally.
 */
package com.quaviro.sled.tcp.link.receive;

import android.content.Intent;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;

import org.json.JSONObject;

public class MessageReadedHandler extends BaseHandler {
    public MessageReadedHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        LogPrint.debug("TCP","消息已读");
        // Only the first data content is read, so the package must carry at least one or the array
        // index throws out of handle.
        String str = new String(pkg.getDataContents()[0].getData());
        JSONObject jsonObject = new JSONObject(str);
        int toType = JsonUtil.getInteger(jsonObject, "toType");
        String toId = JsonUtil.getString(jsonObject, "toId");
        long lastSendTime = JsonUtil.getLong(jsonObject, "lastSendTime");

        // toType is not passed here; only toId and lastSendTime select what is marked read, and
        // toType is used only in the broadcast.
        ModuleApiManager.getMsgCenterApi().setTargetTalkWithIdMessageReadedWithTime(toId,lastSendTime);

        Intent intent = new Intent(CommonStatic.ACTION_MESSAGE_READED);
        intent.putExtra("toType", toType);
        intent.putExtra("toId", toId);
        BaseApplication.Instance.sendLocalBroadcast(intent);

    }
}
