/*
 * Outgoing version of the text cell, reusing ChatOtherTxtView with the self layout and a fixed
 * view type, then applying the send status and one colour to both text and links after each bind.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;

public class ChatSelfTxtView extends ChatOtherTxtView
{
	
	public ChatSelfTxtView(Context context, NewChatManager chatMgr, MessageModel msg)
	{
		super(context, chatMgr, msg);
	}
	
	protected void init(NewChatManager chatMgr, MessageModel msg, int viewType)
	{
		// The viewType argument is ignored; the parent always receives 2.
		super.init(chatMgr, msg, 2);
	}
	
	protected int getLayoutId()
	{
		return R.layout.ui_refresh_listview_cell_self_txt;
	}
	
	public void setData(MessageModel msg)
	{
		super.setData(msg);
		setSendStatus(msg.getSendStatus());
		// Applied after super.setData, so this colour is the last one set on the text and its
		// links.
		setLinkStyle(ATCompileUtil.ATMessageCenter.CHAT_SELF_TEXT_COLOR);
	}
	
	private void setLinkStyle(int textColor)
	{
		textView.setTextColor(textColor);
		textView.setLinkTextColor(textColor);
	}
}
