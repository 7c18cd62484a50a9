/*
 * Runs the base processing for each incoming message, does nothing else, and always reports it as
 * not shown.
 */
package com.quaviro.sled.apns.processor;

import android.content.Context;

import com.quaviro.sled.model.MessageModel;

public class OrgProcessor extends ProcessorBase {

    public OrgProcessor(Context context) {
        super(context);
    }

    @Override
    public boolean onProcess(MessageModel msg) {
        super.onProcess(msg);
        return false;
    }
}
