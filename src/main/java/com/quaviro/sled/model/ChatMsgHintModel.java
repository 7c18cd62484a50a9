/*
 * Serializable holder of one hint for a conversation: the hint text, when it was saved, which
 * conversation it belongs to through talkWithId and talkWithName, and which message it points at
 * through msgId. Nothing is persisted or validated here, and all fields start as null or 0 until
 * set.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A hint shown on a conversation in the message list (e.g. "[有人@我]"), with the message and the
 * time it was set.
 */
public class ChatMsgHintModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String hint;
    /**
     * Stays at 0 until setSaveTime is called; no unit or clock is imposed here.
     */
    protected long saveTime;
    protected String talkWithId;
    protected String talkWithName;
    protected String msgId;

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }

    public String getTalkWithId() {
        return talkWithId;
    }

    public void setTalkWithId(String talkWithId) {
        this.talkWithId = talkWithId;
    }

    public String getTalkWithName() {
        return talkWithName;
    }

    public void setTalkWithName(String talkWithName) {
        this.talkWithName = talkWithName;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
