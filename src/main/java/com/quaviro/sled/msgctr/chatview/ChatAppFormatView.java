/*
 * Renders a formatted app message as a card: the first content item fills a header with its text
 * and a remotely loaded background image, and each later item becomes a footer row with a title
 * and optional icon, preceded by a thin divider. Clicks on the header or any row pass that item,
 * with the message, to ChatActionInvoker. Long clicks open a popup whose only entry deletes the
 * message through the chat manager. Images are requested through the chat manager's runOnUiThread,
 * with a placeholder drawable shown until the loader delivers.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageContentItemModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.utils.ChatActionInvoker;
import com.quaviro.sled.view.CommonPopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ChatAppFormatView extends ChatBaseView {

	FrameLayout headLayout;
	TextView headTitle;
	ImageView headBg;
	LinearLayout footLayout;
	/**
	 * Parsed from the message in setData; index 0 drives the header, the rest drive the footer.
	 */
	List<MessageContentItemModel> appList;

	public ChatAppFormatView(Context context, NewChatManager chatMgr,
			MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_app_format, 12);
		headLayout = (FrameLayout) findViewById(R.id.cell_app_format_head_layout);
		headTitle = (TextView) findViewById(R.id.cell_app_format_head_title);
		headBg = (ImageView) findViewById(R.id.cell_app_format_head_bg);
		footLayout = (LinearLayout) findViewById(R.id.cell_app_format_foot_layout);
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		try
		{
			LogPrint.debug("app msg: " + msg);
			appList = MessageContentItemModel.getListFromMsg(msg);
			// With three items, item 0 sets the header and items 1 and 2 each add a divider and a
			// row, so the footer gains two divider-row pairs.
			for (int i = 0; i < appList.size(); i++)
			{
				final MessageContentItemModel appBean = appList.get(i);
				if(i == 0)
				{
					headTitle.setText(appBean.getAppContent());
					headLayout.setOnClickListener(new AppFormatClickListener(appBean));
					headLayout.setOnLongClickListener(new AppFormatLongClickListener());
					chatManager.runOnUiThread(
	    					new Runnable()
	    					{
	    						@Override
	    						public void run()
	    						{
	    							// The placeholder is set first so the header shows it until
	    							// the loader replaces it.
	    							headBg.setImageResource(R.drawable.head_image_null);
	    							ImageLoader.getInstance().displayImage(appBean.getAppImg(), headBg);
	    						}
	    					});
				}
				else
				{
					View view = getFootItem(appBean);
					if(view != null)
					{
						View spline = new View(getContext());
						spline.setBackgroundColor(0xFFD7D7D7);
						// The divider is 1 px tall and full width, inset 8 dp on each side,
						// converted to pixels for the screen density.
						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 1);
						llp.leftMargin = llp.rightMargin = UnitConverter.dip2px(getContext(), 8.0F);
						footLayout.addView(spline, llp);
						footLayout.addView(view);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Builds one footer row, or returns null for a null item, in which case setData adds neither a
	 * row nor a divider.
	 */
	private View getFootItem(final MessageContentItemModel app)
	{
		View itemLayout = null;
		if(app != null)
		{
			itemLayout = LayoutInflater.from(getContext()).inflate(R.layout.ui_refresh_listview_cell_app_format_foot_item, null);
			TextView itemTitle = (TextView) itemLayout.findViewById(R.id.cell_app_format_item_title);
			final ImageView itemImg = (ImageView) itemLayout.findViewById(R.id.cell_app_format_item_img);
			LogPrint.debug("app.getAppContent(): " + app.getAppContent());
			itemTitle.setText(app.getAppContent());
			// A null, empty or whitespace-only image URL hides the icon instead of starting a
			// load.
			if (app.getAppImg() != null && !app.getAppImg().trim().equals(""))
			{

				chatManager.runOnUiThread(
					new Runnable()
					{
						@Override
						public void run()
						{
							itemImg.setImageResource(R.drawable.foot_image_null);
							ImageLoader.getInstance().displayImage(app.getAppImg(), itemImg, new ImageLoadingListener()
							{
								@Override
								public void onLoadingStarted(String imageUri, View view)
								{
									
								}
								
								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason)
								{
									
								}
								
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
								{
									// Only a non-null bitmap replaces the placeholder; failed or
									// cancelled loads leave the placeholder in place.
									if (loadedImage != null)
									{
										((ImageView) view).setImageBitmap(loadedImage);
									}
								}
								
								@Override
								public void onLoadingCancelled(String imageUri, View view)
								{
									
								}
							});
						}
					});
			} else
			{
				itemImg.setVisibility(View.GONE);
			}
			itemLayout.setOnClickListener(new AppFormatClickListener(app));
			itemLayout.setOnLongClickListener(new AppFormatLongClickListener());
		}
		return itemLayout;
	}

	@Override
	public String[] getLongClickItem()
	{
		final String[] items = { "删除" };
		return items;
	}

	/**
	 * Holds one content item so each header or row invokes the action of its own item rather than
	 * the first.
	 */
	class AppFormatClickListener implements
			android.view.View.OnClickListener
	{

		private MessageContentItemModel item;

		public AppFormatClickListener(
				MessageContentItemModel item)
		{
			this.item = item;
		}

		@Override
		public void onClick(View v)
		{
			ChatActionInvoker.invoke(getContext(), msg, item);
		}

	}

	class AppFormatLongClickListener implements
			View.OnLongClickListener
	{

		@Override
		public boolean onLongClick(View v)
		{
			final String items[] = getLongClickItem();
			popupWindow.showPopupWindow(v, msg.getTalkWithName(),
					items, new CommonPopupWindow.PopupWindowItemClickListener()
					{

						@Override
						public void itemClick(int index)
						{
							// The index points into the same array the popup showed; only an entry
							// containing the delete label removes the message.
							if (items[index].contains("删除"))
							{
								chatManager.deleteMessage(msg);
							}
						}
					});
			// Returning true consumes the long click, so no ordinary click follows it.
			return true;
		}

	}

}
