package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

/**
 * Handles one received package. MessageClient creates a handler per package through the public
 * (MessageClient, ReceivePackage) constructor, picked by command code, and calls handle().
 */
public abstract class BaseHandler {
    protected MessageClient client;
    protected ReceivePackage pkg;

    public BaseHandler(MessageClient client, ReceivePackage pkg) {
        this.client = client;
        this.pkg = pkg;
    }

    public abstract void handle() throws Exception;
}
