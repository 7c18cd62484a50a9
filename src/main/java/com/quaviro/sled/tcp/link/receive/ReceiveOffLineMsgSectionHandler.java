package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.util.LogPrint;

/**
 * One section of offline messages has arrived; the client asks for the next one.
 */
public class ReceiveOffLineMsgSectionHandler extends BaseHandler {
    public ReceiveOffLineMsgSectionHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        LogPrint.debug("TCP", "接收离线消息段完成");
        client.receiveOffLineMsgSection();
    }
}
