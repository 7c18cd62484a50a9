/*
 * Shows a blog share sent by the current user, reusing the other-user blog view with the self
 * layout and a send-status indicator.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;

public class ChatSelfBlogSharedView extends ChatBlogShareOtherView {

	public ChatSelfBlogSharedView(Context context, NewChatManager chatMgr,
			MessageModel msg) {
		super(context, chatMgr, msg);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.ui_refresh_listview_cell_self_blog_shared;
	}

	@Override
	public void setData(MessageModel msg) {
		// The send status comes from the message itself and is set before the parent fills in the
		// content.
		setSendStatus(msg.getSendStatus());
		super.setData(msg);
	}
	
}
