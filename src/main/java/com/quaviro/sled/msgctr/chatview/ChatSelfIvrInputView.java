/*
 * Shows a self-sent IVR input message as plain text by parsing the message content as JSON and
 * displaying its "value" string; any parse error or missing key hides the whole cell instead.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;

import org.json.JSONObject;

public class ChatSelfIvrInputView extends ChatBaseView {
	TextView textView;

	public ChatSelfIvrInputView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_self_txt, 20);
		textView = (TextView) findViewById(R.id.cell_text);
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		try {
			JSONObject contentObject = new JSONObject(msg.getContent());
			String text = contentObject.getString("value");
			textView.setText(text);
		} catch (Exception ex) {
			ex.printStackTrace();
			setVisibility(View.GONE);
		}
	}
}
