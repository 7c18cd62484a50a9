/*
 * Handles the server's receipt for a read instruction this client sent: it extracts msg_id from
 * the first data content's JSON and passes it to the link client.
 */
package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;

import org.json.JSONObject;

public class MessageReadedReceiptHandler extends BaseHandler {
    public MessageReadedReceiptHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        String str = new String(pkg.getDataContents()[0].getData());
        JSONObject jsonObject = new JSONObject(str);
        String msgId = JsonUtil.getString(jsonObject, "msg_id");
        LogPrint.debug("TCP","消息已读回执 --> msgId:"+msgId);
        ((LinkMessageClient)client).receiveMessageReadedInstructReceipt(msgId);
    }
}
