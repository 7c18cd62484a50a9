/*
 * Processes the server's acknowledgement for a sent chat message. The JSON receipt is copied into
 * a MessageReceiptModel. For the four acknowledgement types in the switch, the pending
 * MessageSendPackage with the same msg_id is looked up, stamped with the server time and reported
 * as sent. Two follow-ups apply only to private chats: an unregistered receipt injects a generated
 * message through receiveMessage, and a success receipt with online false calls the client's
 * offLine path.
 */
package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.link.send.MessageSendPackage;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;

import org.json.JSONObject;

public class MessageReceiptHandler extends BaseHandler {
    public MessageReceiptHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        String str = new String(pkg.getDataContents()[0].getData());
        LogPrint.debug("TCP","消息发送成功回执"+str);
        JSONObject json = new JSONObject(str);
        MessageReceiptModel receiptModel = new MessageReceiptModel();
        receiptModel.type = JsonUtil.getInteger(json, "type");
        // online and success default to true when absent, so a receipt without an online field
        // never reaches the offLine branch below.
        receiptModel.online = JsonUtil.getBoolean(json, "online", true);
        receiptModel.content = JsonUtil.getString(json, "content");
        receiptModel.msgId = JsonUtil.getString(json, "msg_id");
        receiptModel.success = JsonUtil.getBoolean(json, "success", true);
        receiptModel.time = JsonUtil.getLong(json,"time");
        // Types other than the four listed cases fall through the switch with no effect.
        switch (receiptModel.type){
            case MessageClient.CMD_RP_NTY_TYPE_UNREGIST:
            case MessageClient.CMD_RP_NTY_TYPE_SUCCESS:
            case MessageClient.CMD_RP_NTY_TYPE_MSGRPT_SUCCESS:
            case MessageClient.CMD_RP_NTY_TYPE_MSGRPT_CANCEL:{
                MessageSendPackage pkg = client.findPackageByMsgId(receiptModel.msgId);
                // When findPackageByMsgId returns null, the receipt is dropped without any status
                // change.
                if(pkg != null){
                    pkg.setReceiptModel(receiptModel);
                    BaseMessageModel msg = pkg.getMsgModel();
                    // The time is set before sendedResult, so listeners get the message already
                    // carrying the server's time rather than the local one.
                    msg.setSendTime(receiptModel.time); //同服务器时间，和服务器同步
                    client.sendSuccess(pkg);
                    client.sendedResult(msg, BaseMessageModel.MSG_SEND_STATUS_SUCCESS);

                    if(receiptModel.type == MessageClient.CMD_RP_NTY_TYPE_UNREGIST && msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE){
                        BaseMessageModel msgCtr = client.generateUnregistMsg(msg);
                        client.receiveMessage(msgCtr);
                    }
                    else if(receiptModel.type == MessageClient.CMD_RP_NTY_TYPE_SUCCESS && !receiptModel.online && msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE){
                        LogPrint.debug("TCP","isOnLine: "+ receiptModel.online);
                        client.offLine(msg);
                    }
                }
            }break;
        }
    }
}
