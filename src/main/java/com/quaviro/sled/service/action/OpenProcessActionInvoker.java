package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * [OpenProcess] procId=..., title=...: opens the form to start that workflow process.
 */
public class OpenProcessActionInvoker extends BaseActionInvoker {

	public OpenProcessActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		ModuleApiManager.getTeamWorkApi().startForm(context, params.getProperty("title"), params.getProperty("procId"));
	}
}
