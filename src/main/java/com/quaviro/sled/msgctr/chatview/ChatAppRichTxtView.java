/*
 * Shows a rich-text app card: title, brief and more lines read from JSON in the first content
 * item, plus an optional image. Items are parsed in setData, but the widgets are filled only in
 * addedToUi. A tap on the whole cell runs the first item's action through ChatActionInvoker, a
 * long click uses the default handler, and the context menu offers only the delete entry.
 */
package com.quaviro.sled.msgctr.chatview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageContentItemModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.utils.ChatActionInvoker;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatAppRichTxtView extends ChatBaseView {

	protected TextView titleView;
	protected ImageView imageView;
	protected TextView briefView;
	protected TextView moreView;
	protected List<MessageContentItemModel> appList;
	
	public ChatAppRichTxtView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_app_richtxt, 18);
		titleView = (TextView) findViewById(R.id.title_view);
		imageView = (ImageView) findViewById(R.id.image_view);
		briefView = (TextView) findViewById(R.id.brief_view);
		moreView = (TextView) findViewById(R.id.more_view);
		setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						handleClick();
					}
				});
		setOnLongClickListener(new DefaultLongClickListener());
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		appList = MessageContentItemModel.getListFromMsg(msg);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void addedToUi() {
		super.addedToUi();
		try
		{
			
			if(appList != null && appList.size() > 0)
			{
				MessageContentItemModel m = appList.get(0);
				// The item's content must be a JSON object; a parse failure is caught and leaves
				// the views as they were.
				JSONObject contentJsonObject = new JSONObject(m.getAppContent());
				String title = JsonUtil.getString(contentJsonObject, "title");
				String brief = JsonUtil.getString(contentJsonObject, "brief");
				String more = JsonUtil.getString(contentJsonObject, "more");
				String img = m.appImg;
				titleView.setText(title);
				briefView.setText(brief);
				moreView.setText(more);
				
				// A null or empty URL hides the image; otherwise the placeholder shows until
				// BGImageLoader fills it.
				if(!TextUtils.isEmpty(img))
				{
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageResource(R.drawable.head_image_null);
					BGImageLoader.getInstance().displayImage(img, imageView);
				}
				else
				{
					imageView.setVisibility(View.GONE);
				}
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
	}
	
	private void handleClick() {
		// Ignores taps that arrive before setData or when there are no items.
		if (appList == null || appList.isEmpty()) {
			return;
		}
		MessageContentItemModel item = appList.get(0);
		ChatActionInvoker.invoke(getContext(), msg, item);
	}

	@Override
	protected List<String> getContextMenuItemList() {
		List<String> itemList = new ArrayList<>();
		itemList.add(getMenuDeleteText());
		return itemList;
	}
	
}
