/*
 * Add-friend action: asks the contact module to open its add-friend screen, using the context kept
 * by BaseActionInvoker.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * [StartAddFriend]: opens the add-friend screen.
 */
public class StartAddFriendActionInvoker extends BaseActionInvoker {

	public StartAddFriendActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		ModuleApiManager.getContactApi().startAddFriend(context);
	}
}
