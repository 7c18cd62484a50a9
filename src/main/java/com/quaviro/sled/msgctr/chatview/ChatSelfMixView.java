/*
 * Reuses the mix view of received messages for a self-sent one. It replaces the caller's view type
 * with 2, supplies the self layout, colours each added text with the self text colour and applies
 * the send status after the base binding.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;

public class ChatSelfMixView extends ChatOtherMixView {
	
	public ChatSelfMixView(Context context, NewChatManager chatMgr, MessageModel msg)
	{
		super(context, chatMgr, msg);
	}

	@Override
	protected void init(NewChatManager chatMgr, MessageModel msg, int viewType)
	{
		// The incoming viewType is ignored and 2 is always passed up.
		super.init(chatMgr, msg, 2);
		
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.ui_refresh_listview_cell_self_mix;
	}
	
	@Override
	public void setData(MessageModel msg)
	{
		super.setData(msg);
		setSendStatus(msg.getSendStatus());
	}

	@Override
	protected TextView addText(String text) throws Exception
	{
		TextView tv = super.addText(text);
		tv.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_SELF_TEXT_COLOR);
		
		return tv;
	}
}
