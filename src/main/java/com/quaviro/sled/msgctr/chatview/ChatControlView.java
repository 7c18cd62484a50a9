/*
 * Shows the message content as a single line of text, plus a send-time label whose visibility
 * follows msg.isNeedShowTime(). No context menu items are provided.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.DateUtil;

import java.util.List;

public class ChatControlView extends ChatBaseView {
	TextView controlContent;

	public ChatControlView(Context context, NewChatManager chatMgr,
			MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_control, 0);
		controlContent = (TextView) findViewById(R.id.cell_control_content);
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		controlContent.setText(msg.getContent());
		
		if (msg.isNeedShowTime()) {
			msgTime.setVisibility(View.VISIBLE);
			try {
				// If date formatting throws, the error is swallowed and msgTime stays visible with
				// its previous text.
				String time = DateUtil.getDateContent(msg.getSendTime(), true);
				msgTime.setText(time);
			} catch (Exception e) {
			}
		} else {
			msgTime.setVisibility(View.GONE);
		}
	}

	@Override
	protected List<String> getContextMenuItemList() {
		// Returns null rather than an empty list.
		return null;
	}

}
