/*
 * Turns an incoming chat message into a model: the client parses the first data content as JSON,
 * the content is replaced by the bytes from Base64Util.de read as a String, and the message is
 * handed to the client.
 */
package com.quaviro.sled.tcp.link.receive;

import android.text.TextUtils;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.util.Base64Util;
import com.quaviro.sled.util.LogPrint;

public class ReceiveMsgHandler extends BaseHandler {
    public ReceiveMsgHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        LogPrint.debug("TCP","收到新消息");
        String str = new String(pkg.getDataContents()[0].getData());
        // An empty payload is skipped entirely, so nothing is parsed or delivered.
        if(!TextUtils.isEmpty(str)){
            BaseMessageModel msg = client.parseJsonToMessage(str);
            String content = msg.getContent();
            // If Base64Util.de or the conversion throws, the content stays as received and the
            // message is still delivered below.
            try {
                byte[] contentBytes = Base64Util.de(content);
                String content2 = new String(contentBytes);
                msg.setContent(content2);
                LogPrint.debug("TCP",msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            client.receiveMessage(msg);
        }
    }
}
