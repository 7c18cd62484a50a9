package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;

/**
 * Asks the server to clear the logged-in user's stored messages. No payload and no answer: it is
 * written once and then dropped.
 */
public class CleanServerMsgSendPackage extends SendPackage {
    public CleanServerMsgSendPackage() {
        super(MessageClient.CMD_CLEAN_SERVER_MSG, MessageClient.OPT_EMPTY);
    }
}
