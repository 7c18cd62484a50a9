/*
 * Reuses the received shared-disk view for a self-sent message, swapping in the self layout.
 * Unlike the other self views, it applies the send status before the base class binds the data.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;

public class ChatSelfNewDiskSharedView extends ChatOtherNewDiskSharedView {

	public ChatSelfNewDiskSharedView(Context context, NewChatManager chatMgr, MessageModel msg)
	{
		super(context, chatMgr, msg);
	}
	@Override
	protected int getLayoutId()
	{
		return R.layout.ui_refresh_listview_cell_self_shared;
	}
	
	@Override
	public void setData(MessageModel msg)
	{
		setSendStatus(msg.getSendStatus());
		super.setData(msg);
	}
}
