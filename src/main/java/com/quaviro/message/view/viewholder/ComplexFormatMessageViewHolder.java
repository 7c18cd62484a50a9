/*
 * Renders a composite message as a header card followed by footer rows. initialize inflates the
 * layout once and keeps references to its parts. setMessageEntity reads the item list from the
 * message, puts the first item's text and image in the header, and builds one row under a thin
 * divider for each further item.
 */
package com.quaviro.message.view.viewholder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.ComplexMessageContentItemModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.util.UnitConverter;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.util.List;

public class ComplexFormatMessageViewHolder extends MessageViewHolder {
	protected FrameLayout headLayout;
	protected TextView headTitle;
	protected ImageView headBg;
	protected ViewGroup footLayout;
	protected ComplexMessageContent messageContent;

	public ComplexFormatMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter) {
		super(itemView, adapter);
	}

	@Override
	public void initialize() {
		super.initialize();
		View contentView = layoutInflater.inflate(R.layout.chat_msg_content_format, null);
		headLayout = contentView.findViewById(R.id.head_layout);
		headTitle = contentView.findViewById(R.id.head_title);
		headBg = contentView.findViewById(R.id.head_bg);
		footLayout = contentView.findViewById(R.id.foot_layout);
		addContentViewToLayout(contentView);
	}

	@Override
	public void setMessageEntity(DMessageModel msgEntity) {
		super.setMessageEntity(msgEntity);
		messageContent = (ComplexMessageContent) msgEntity.getMessageContent();
		List<ComplexMessageContentItemModel> contentItemModelList = ComplexMessageContentItemModel.getListFromMsg(msgEntity);
		int len = contentItemModelList.size();
		// Rows are rebuilt from scratch on each bind because the holder is reused for other
		// messages.
		footLayout.removeAllViews();
		for (int i = 0; i < len; i++) {
			ComplexMessageContentItemModel itemModel = contentItemModelList.get(i);
			// Only index 0 fills the header; with three items, items 1 and 2 become two footer
			// rows, each preceded by a divider.
			if(i == 0) {
				headTitle.setText(itemModel.getContent());
				// The placeholder is set first so that a recycled image view does not show the
				// previous image while the new one loads.
				headBg.setImageResource(R.drawable.head_image_null);
				BGImageLoader.getInstance().displayImage(itemModel.getImg(), headBg);
			} else {
				View spline = new View(context);
				spline.setBackgroundColor(0xffd7d7d7);
				// A divider 1 pixel high with 8 dp margins on each side, which is 16 px per side
				// at a density of 2.
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
				llp.leftMargin = llp.rightMargin = UnitConverter.dip2px(context, 8);
				footLayout.addView(spline, llp);
				
				View itemLayout = LayoutInflater.from(context).inflate(R.layout.chat_msg_content_format_foot_item, null);
				TextView itemTitle = itemLayout.findViewById(R.id.item_title);
				ImageView itemImg = itemLayout.findViewById(R.id.item_img);
				
				itemTitle.setText(itemModel.getContent());
				// Rows without an image URL hide the image view; each row is freshly inflated, so
				// this needs no reset.
				if(TextUtils.isEmpty(itemModel.getImg())) {
					itemImg.setVisibility(View.GONE);
				} else {
					itemImg.setImageResource(R.drawable.head_image_null);
					BGImageLoader.getInstance().displayImage(itemModel.getImg(), itemImg);
				}
				footLayout.addView(itemLayout);
			}
		}
	}

}
