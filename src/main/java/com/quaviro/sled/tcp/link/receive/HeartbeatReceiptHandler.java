package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

/**
 * The server answered the heartbeat: the heartbeat package is done and leaves the queue. The next
 * one is queued when the queue runs empty and goes out one heartbeat interval after the last.
 */
public class HeartbeatReceiptHandler extends BaseHandler {
    public HeartbeatReceiptHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        client.sendSuccess(client.getHeartbeatPackage());
    }
}
