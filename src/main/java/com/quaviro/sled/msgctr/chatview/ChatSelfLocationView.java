/*
 * Shows a self-sent location message with a map background and an address line, and opens
 * LocationActivity in view mode when tapped. A "checkin" source, matched without regard to case,
 * selects the check-in background. When the address is empty, the text falls back to longitude and
 * latitude formatted with two decimals, for example 121.4737 becomes "121.47". The context menu
 * uses its own delete label and drops the item labelled "转发" from the base list.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.activity.LocationActivity;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;

import java.text.DecimalFormat;
import java.util.List;

public class ChatSelfLocationView extends ChatBaseView {
	ImageView mapImageView;
	TextView locInfo;

	public ChatSelfLocationView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_self_loc, 10);
		mapImageView = (ImageView) findViewById(R.id.cell_loc_bg);
		locInfo = (TextView) findViewById(R.id.cell_loc_info);
		bubbleLayout.setOnClickListener(new LocClickListener());
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);

		String locAddr = msg.getLocAddr();

		// getLocFrom must not be null here, since equalsIgnoreCase is called on it directly.
		boolean isCheckin = msg.getLocFrom().equalsIgnoreCase("checkin");
		setLocationImage(isCheckin);

		if (locAddr != null && !locAddr.equals("")) {
			locInfo.setText(locAddr);
		} else {
			DecimalFormat df = new DecimalFormat("#.00");
			String longitude = df.format(msg.getLocLongitude());
			String latitude = df.format(msg.getLocLatitude());
			String info = "未获取到地名(经度:" + longitude + ", 纬度:" + latitude + ")";
			locInfo.setText(info);
		}
		setSendStatus(msg.getSendStatus());
	}

	protected void setLocationImage(boolean isCheckin) {
		if (isCheckin) {
			mapImageView.setImageResource(R.drawable.chat_msg_location_checkin_bg);
		} else {
			mapImageView.setImageResource(R.drawable.chat_msg_location_bg);
		}
	}
	
	@Override
	protected String getMenuDeleteText() {
		return "删除位置信息";
	}

	@Override
	protected List<String> getContextMenuItemList() {
		List<String> itemList = super.getContextMenuItemList();
		itemList.remove("转发");
		return itemList;
	}

	class LocClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The whole message is passed as an extra, and "is_view" marks the activity as
			// view-only.
			Intent intent = new Intent();
			intent.putExtra("is_view", true);
			intent.putExtra("message", msg);
			intent.setClass(getContext(), LocationActivity.class);
			chatManager.getActivityInstance().startActivity(intent);
		}

	}

}
