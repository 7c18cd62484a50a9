/*
 * Starts the contact module's bulletin voice screen for the accountId parameter, passing
 * defaultReceiveScope as an int.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.text.TextUtils;

import com.quaviro.sled.module.ModuleApiManager;

public class StartBulletinVoiceActionInvoker extends BaseActionInvoker {

	
	public StartBulletinVoiceActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() throws Exception {
		String accountId = params.getProperty("accountId");
		String defaultReceiveScopeStr = params.getProperty("defaultReceiveScope");
		// An absent or empty defaultReceiveScope becomes -1. A non-numeric value makes parseInt
		// throw NumberFormatException out of invoke.
		int defaultReceiveScope = -1;
		if (!TextUtils.isEmpty(defaultReceiveScopeStr)) {
			defaultReceiveScope = Integer.parseInt(defaultReceiveScopeStr);
		}
		ModuleApiManager.getContactApi().startBulletinVoiceActivity(context, accountId, defaultReceiveScope);
	}

}
