/*
 * Shows a plain text row in the chat list: each setData call runs the base setData and then puts
 * the message's content into its single TextView.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;

public class ChatTipsView extends ChatBaseView{
	
	TextView tips;

	public ChatTipsView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_tips, 14);
		tips = (TextView) findViewById(R.id.cell_tips);
	}
	
	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		tips.setText(msg.getContent());
	}
}
