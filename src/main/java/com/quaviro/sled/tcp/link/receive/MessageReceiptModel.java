package com.quaviro.sled.tcp.link.receive;

/**
 * Parsed send receipt; online and success are true unless the receipt says otherwise.
 */
public class MessageReceiptModel {
    public int type;
    public boolean online;
    public String content;
    public String msgId;
    public boolean success;

    public long time;
}
