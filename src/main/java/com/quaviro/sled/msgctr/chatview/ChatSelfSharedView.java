/*
 * Outgoing version of the shared-content cell, reusing ChatOtherSharedView with the self layout
 * and setting the send status before the parent binds the data.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;

public class ChatSelfSharedView extends ChatOtherSharedView
{

	public ChatSelfSharedView(Context context, NewChatManager chatMgr, MessageModel msg)
	{
		super(context, chatMgr, msg);
	}
	
	protected int getLayoutId() 
	{
		return R.layout.ui_refresh_listview_cell_self_shared_new;
	}
	
	public void setData(MessageModel msg)
	{
		setSendStatus(msg.getSendStatus());
		super.setData(msg);
	}
}
