/*
 * Shows a received disk-share message as a bubble holding the share's name. setData reads the
 * share fields from the message's JSON object and sets a click listener that builds a
 * DiskShareModel and opens the shared file list through the disk2 API. Long clicks use the base
 * view's default handler.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.JsonUtil;

import org.json.JSONObject;

public class ChatOtherNewDiskSharedView extends ChatBaseView {
	protected TextView briefView;
	
	public ChatOtherNewDiskSharedView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg);
		this.briefView = (TextView) findViewById(R.id.brief_view);
		// Set once in the constructor; the click listener, by contrast, is replaced on every
		// setData call.
		bubbleLayout.setOnLongClickListener(new ChatBaseView.DefaultLongClickListener());
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.ui_refresh_listview_cell_other_shared;
	}
	
	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		try {
			// Content must be a JSON object; if it fails to parse, the name stays unset and no
			// click listener is attached for this message.
			JSONObject content = new JSONObject(msg.getContent());
			final String shareId = JsonUtil.getString(content, "shareId");
			final String shareName = JsonUtil.getString(content, "shareName");
			final String baseUrl = JsonUtil.getString(content, "baseUrl");
			final String password = JsonUtil.getString(content, "password");
			final String shareHref = JsonUtil.getString(content, "shareHref");
			this.briefView.setText(shareName);
			bubbleLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DiskShareModel model = new DiskShareModel();
					// shareId fills both the link and the id of the model.
					model.setLink(shareId);
					model.setBaseUrl(baseUrl);
					model.setPassword(password);
					model.setShareHref(shareHref);
					model.setId(shareId);
					// The intent is built at tap time from the values captured when setData ran,
					// so it reflects the message content as it was then.
					Intent intent = ModuleApiManager.getDisk2Api().makeSharedFileListIntent(getContext(), model);
					getContext().startActivity(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
