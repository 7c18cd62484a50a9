/*
 * Handler for the package that closes an offline-message download: it logs the event under the TCP
 * tag, then hands over to MessageClient.receiveOffLineMsgEnd.
 */
package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.util.LogPrint;

/**
 * All offline messages have arrived.
 */
public class ReceiveOffLineMsgEndHandler extends BaseHandler {
    public ReceiveOffLineMsgEndHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        LogPrint.debug("TCP", "接收离线消息完成");
        client.receiveOffLineMsgEnd();
    }
}
