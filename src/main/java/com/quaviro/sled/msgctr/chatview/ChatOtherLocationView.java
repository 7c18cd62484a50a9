/*
 * Shows a received location message as a map background and a text line. The map uses a check-in
 * variant when the location source is "checkin". The text is the address, or the coordinates when
 * no address exists. A tap opens LocationActivity in view mode with the message. The delete label
 * is customised, and the forward entry is removed from the context menu.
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

public class ChatOtherLocationView extends ChatBaseView {
	ImageView mapImageView;
	TextView locInfo;

	public ChatOtherLocationView(Context context, NewChatManager chatMgr,
			MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_other_loc, 9);
		mapImageView = (ImageView) findViewById(R.id.cell_loc_bg);
		locInfo = (TextView) findViewById(R.id.cell_loc_info);
		bubbleLayout.setOnClickListener(new LocClickListener());
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		String locAddr = msg.getLocAddr();

		// getLocFrom must be non-null; the comparison ignores case.
		boolean isCheckin = msg.getLocFrom().equalsIgnoreCase("checkin");
		this.setLocationImage(isCheckin);
		
		if (locAddr != null && !locAddr.equals("")) {
			locInfo.setText(locAddr);
		} else {
			// "#.00" always prints two decimals and drops a zero integer part. For example, 116.4
			// becomes "116.40" and 0.5 becomes ".50".
			DecimalFormat df = new DecimalFormat("#.00");
			String longitude = df.format(msg.getLocLongitude());
			String latitude = df.format(msg.getLocLatitude());

			locAddr = "未获取到地名(经度:" + longitude + ", 纬度:" + latitude + ")";
			locInfo.setText(locAddr);
		}
	}

	protected void setLocationImage(boolean isCheckin)
	{
		if(isCheckin) 
			mapImageView.setImageResource(R.drawable.chat_msg_location_checkin_bg);
		else 
			mapImageView.setImageResource(R.drawable.chat_msg_location_bg);
	}
	
	class LocClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// 跳到地图
			Intent intent = new Intent();
			// is_view is passed as true, and the message goes along as an extra.
			intent.putExtra("is_view", true);
			intent.putExtra("message", msg);
			intent.setClass(getContext(), LocationActivity.class);
			// The activity is started from chatManager's activity rather than from the view's
			// context.
			chatManager.getActivityInstance().startActivity(intent);
		}
	}

	@Override
	protected String getMenuDeleteText() {
		return "删除位置信息";
	}

	@Override
	protected List<String> getContextMenuItemList() {
		List<String> items = super.getContextMenuItemList();
		// The entry is removed by string equality; if it is absent, the list is unchanged.
		items.remove("转发");
		return items;
	}
}
