/*
 * Acknowledges a received message by passing its msgId to the base constructor; no data content is
 * set here.
 */
package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;

public class ReceiveReceiptSendPackage extends SendPackage {

    public ReceiveReceiptSendPackage(String msgId) {
        super(MessageClient.CMD_RP_NTY, MessageClient.OPT_EMPTY, msgId);

    }
}
