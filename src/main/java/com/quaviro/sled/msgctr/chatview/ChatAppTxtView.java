/*
 * Shows a chat bubble whose text is the app content of the first item parsed from the message,
 * with links made tappable. setData fills appList, and the bubble's click listener reads it later,
 * so taps do nothing until setData has found at least one item. A tap hands the message and that
 * first item to ChatActionInvoker. The context menu offers a single delete entry.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageContentItemModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.utils.ChatActionInvoker;

import java.util.ArrayList;
import java.util.List;

public class ChatAppTxtView extends ChatBaseView {
	TextView txt;
	public ChatAppTxtView(Context context, NewChatManager chatMgr,
			MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_app_txt, 13);
		txt = (TextView) findViewById(R.id.cell_text);
		bubbleLayout.setOnClickListener(new TxtClickListener());
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		appList = MessageContentItemModel.getListFromMsg(msg);
		if (appList != null && appList.size() > 0) {
			SpannableStringBuilder ssb = 
					new SpannableStringBuilder(appList.get(0).getAppContent());
			// The auto-link mask is set before setText so the text is linkified as it is set. It
			// is reset to 0 afterwards so later setText calls on this view are not linkified.
			txt.setMovementMethod(LinkMovementMethod.getInstance());
			txt.setAutoLinkMask(Linkify.ALL);
			txt.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_OTHER_TEXT_COLOR);
			txt.setText(ssb);
			txt.setAutoLinkMask(0);
			parseLink(txt);
		}
        // Text size is applied on every setData call, even when no item was parsed.
        int textSize = ModuleApiManager.getSettingApi().getTextSize();
        txt.setTextSize(textSize);
	}
	
	/**
	 * Written by setData and read by TxtClickListener; it stays null until the first setData call.
	 */
	List<MessageContentItemModel> appList;
	
	class TxtClickListener implements OnClickListener {
		long lastClickTime = -1;
		@Override
		public void onClick(View v) {
			// Returns early when there is no item or when the inherited isSpanHandled flag is set.
			if(appList == null || appList.size() == 0 || isSpanHandled) return;
			
			if (System.currentTimeMillis() - lastClickTime < 400 //双击
					&& appList != null && appList.size() > 0) {
			}
			// The time is recorded on every click that gets past the guard above.
			lastClickTime = System.currentTimeMillis();
			
			// Only the first content item is invoked, whatever the list size.
			ChatActionInvoker.invoke(getContext(), msg, appList.get(0));
		}
	};

	@Override
	protected List<String> getContextMenuItemList() {
		List<String> itemList = new ArrayList<String>();
		// This is the only menu entry (delete).
		itemList.add("删除");
		return itemList;
	}

}
