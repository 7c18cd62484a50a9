/*
 * Shows an invitation-style message sent by the current user by reusing the other-user view with
 * the self layout.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;

public class ChatSelfCommon1View extends ChatOtherCommon1View{

	public ChatSelfCommon1View(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.ui_refresh_listview_cell_self_invitation;
	}

	@Override
	public void setData(MessageModel msg) {
		// The send status is set from the message before the parent binds the rest of its data.
		setSendStatus(msg.getSendStatus());		
		super.setData(msg);
	}
	
}
