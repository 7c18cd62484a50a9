/*
 * Shows an auto-answer message as one text cell: the message's brief line, then one line per
 * content item, each prefixed by the bracketed key read from the RequestAnswer section of that
 * item's action parameter.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageContentItemModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.IniReader;

import java.util.List;

public class ChatAppAutoAnswerView extends ChatBaseView {

	protected TextView textView;
	protected List<MessageContentItemModel> appList;
	
	public ChatAppAutoAnswerView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_other_txt, 20);
		textView = (TextView) findViewById(R.id.cell_text);
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		try
		{
			appList = MessageContentItemModel.getListFromMsg(msg);
			StringBuilder sb = new StringBuilder(msg.getAppBrief());
			for(MessageContentItemModel m: appList)
			{
				String actionParamString = m.getActionParam();
				String key = new IniReader(actionParamString).getValue("RequestAnswer", "key");
				sb.append("\r\n").append("【").append(key).append("】").append(m.getAppContent());
			}
			textView.setText(sb.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			textView.setText("数据解析出错");
		} 
	}

}
