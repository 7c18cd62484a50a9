package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * [EnterpriseInvite]: opens the list of enterprise invitations.
 */
public class EnterpriseInviteActionInvoker extends BaseActionInvoker {

	public EnterpriseInviteActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		// The Intent comes from the contact module and is started as it is.
		context.startActivity(ModuleApiManager.getContactApi().makeEnterpriseInviteFragmentIntent(context));
	}
}
