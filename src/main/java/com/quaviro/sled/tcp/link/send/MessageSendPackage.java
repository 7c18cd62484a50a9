/*
 * Wraps an outgoing chat message. The model's send JSON is taken and its content is replaced with
 * Base64Util.ests of the text. The package allows five tries and later holds the server receipt
 * attached by MessageReceiptHandler.
 */
package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.link.receive.MessageReceiptModel;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.Base64Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSendPackage extends SendPackage {
    protected BaseMessageModel msgModel;
    /**
     * Null until MessageReceiptHandler matches a receipt to this package by msg_id.
     */
    protected MessageReceiptModel receiptModel;

    public MessageSendPackage(BaseMessageModel msgModel) throws JSONException {
        super(MessageClient.CMD_RQ_NTY, MessageClient.OPT_EMPTY);
        this.setMaxTryCount(5);
        this.msgModel = msgModel;
        JSONObject j = new JSONObject(msgModel.getSendJson());
        // Null content is sent as an empty string without passing through ests.
        j.put("content", msgModel.getContent() == null ? "" : Base64Util.ests(msgModel.getContent()));
        this.setDataContent(j.toString());
    }

    public BaseMessageModel getMsgModel() {
        return msgModel;
    }

    public MessageReceiptModel getReceiptModel() {
        return receiptModel;
    }

    public void setReceiptModel(MessageReceiptModel receiptModel) {
        this.receiptModel = receiptModel;
    }
}
