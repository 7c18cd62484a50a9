/*
 * User-card action: reads the userId parameter and passes it to the contact module, which opens
 * that user's card.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * [StartUserCard] userId=...: opens that user's card.
 */
public class StartUserCardActionInvoker extends BaseActionInvoker {

	public StartUserCardActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		// userId is passed on exactly as params holds it; this method does not check it.
		ModuleApiManager.getContactApi().startContactUserCardActivity(context, params.getProperty("userId"));
	}
}
