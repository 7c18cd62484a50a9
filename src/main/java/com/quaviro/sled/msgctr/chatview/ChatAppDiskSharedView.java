/*
 * Behaves as the other-file chat cell, differing only by overriding getLayoutId to return the
 * shared-disk cell layout; the constructor just forwards its arguments.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;

public class ChatAppDiskSharedView extends ChatOtherFileView {

	public ChatAppDiskSharedView(Context context,
			NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.ui_refresh_listview_cell_app_disk_chared;
	}
	
}
