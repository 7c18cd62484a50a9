package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * [FriendApply] and [FriendApprove]: open the list of friend applications.
 */
public class FriendApplyListActionInvoker extends BaseActionInvoker {

	public FriendApplyListActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		ModuleApiManager.getContactApi().startFriendApplyList(context);
	}
}
