/*
 * Builds the read instruction sent to the server. The message id, conversation type, conversation
 * id and last send time go into one JSON data content. The maximum try count is Integer.MAX_VALUE,
 * so retries are effectively unlimited.
 */
package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.model.MessageReadedInstructModel;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReadedSendPackage extends SendPackage {
    protected MessageReadedInstructModel messageReadedInstructModel;
    public MessageReadedSendPackage(MessageReadedInstructModel messageReadedInstructModel) throws JSONException {
        super(MessageClient.CMD_READED, MessageClient.OPT_EMPTY);
        this.setMaxTryCount(Integer.MAX_VALUE);
        this.messageReadedInstructModel = messageReadedInstructModel;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("msg_id",messageReadedInstructModel.getMsgId());
        jsonObject.put("toType", messageReadedInstructModel.getTalkWithType());
        jsonObject.put("toId", messageReadedInstructModel.getTalkWithId());
        jsonObject.put("lastSendTime", messageReadedInstructModel.getLastSendTime());

        // The payload is fixed at construction; later changes to the model are not reflected in
        // what is sent.
        this.setDataContent(jsonObject.toString());
    }

    public MessageReadedInstructModel getMessageReadedInstructModel() {
        return messageReadedInstructModel;
    }

    @Override
    public void reset(){
        super.reset();
        // This is reapplied after super.reset, so a reset package keeps the unlimited try count
        // whatever the base reset assigns.
        this.setMaxTryCount(Integer.MAX_VALUE);
    }
}
