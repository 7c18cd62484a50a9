/*
 * Opens the contact module's chat screen when either user or group chat is compiled in; otherwise
 * it only shows a toast.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.widget.Toast;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.module.ModuleApiManager;

public class StartChatActionInvoker extends BaseActionInvoker {

	public StartChatActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		if(ATCompileUtil.ATContact.HAS_USER_CHAT || ATCompileUtil.ATContact.HAS_GROUP_CHAT){
			// The cast requires context to be a CMBaseActivity; any other Context type throws
			// ClassCastException here.
			ModuleApiManager.getContactApi().startChatActivity((CMBaseActivity)context);	
		}else{
			Toast.makeText(context, "暂不支持聊天服务！", Toast.LENGTH_SHORT).show();;
		}
	}

}
