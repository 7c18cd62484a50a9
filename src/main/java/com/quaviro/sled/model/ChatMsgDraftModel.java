package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * An unsent chat input kept per conversation by ChatMsgDraftManager, with the time it was saved.
 */
public class ChatMsgDraftModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String text;
    protected long saveTime;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }
}
