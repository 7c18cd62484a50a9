package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.util.LogPrint;

/**
 * The server refused the access token: it is renewed over HTTP, then the socket is verified again
 * with the new one. A failed renewal throws, and nothing is sent.
 */
public class TokenInvalidHandler extends BaseHandler {
    public TokenInvalidHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        LogPrint.debug("TCP", "token过期");
        client.updateToken();
        client.socketVerify();
    }
}
