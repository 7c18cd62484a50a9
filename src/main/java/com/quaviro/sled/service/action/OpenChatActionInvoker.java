/*
 * Opens a chat screen for the company, id and name parameters and the numeric targetType.
 */
package com.quaviro.sled.service.action;

import android.app.Activity;
import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;

public class OpenChatActionInvoker extends BaseActionInvoker {
    public OpenChatActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        String company = params.getProperty("company");
        String id = params.getProperty("id");
        String name = params.getProperty("name");
        // A missing or non-numeric targetType throws NumberFormatException, and context must be an
        // Activity or the cast fails.
        int targetType = Integer.parseInt(params.getProperty("targetType"));
        ModuleApiManager.getMsgCenterApi().goToActivityChat((Activity)context, company, id, name, targetType);
    }
}
