/*
 * Base for message bodies that are parsed from, and serialized back to, an entity's content
 * string.
 */
package com.quaviro.sled.model.message;

import android.text.TextUtils;

import com.quaviro.sled.model.DMessageModel;

abstract public class MessageContent {

    protected DMessageModel msgEntity;

    public MessageContent() {
    }

    public MessageContent(DMessageModel msgEntity) {
        this.msgEntity = msgEntity;
        // parseContentString runs inside this constructor, before subclass field initializers run.
        // Any field it assigns must have no initializer, or the initializer would overwrite it.
        // Empty content skips parsing.
        if (!TextUtils.isEmpty(msgEntity.getContent())) {
            parseContentString(msgEntity.getContent());
        }
    }

    abstract public void parseContentString(String content);

    abstract public String toContentString();

    public String getBrief() {
        return msgEntity.getContent();
    }

    /**
     * By default content reports true here, and doPrepare does nothing.
     */
    public boolean isPrepareSend() {
        return true;
    }

    public void doPrepare() throws Exception {
    }
}
