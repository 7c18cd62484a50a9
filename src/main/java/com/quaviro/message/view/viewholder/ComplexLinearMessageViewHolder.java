/*
 * Renders a composite message as a vertical stack of item views built from JSON. setMessageEntity
 * reads the "contents" array, and each object's display_type picks a view class that
 * generateItemView instantiates by reflection. Each view is wrapped in a FrameLayout, the wrappers
 * receive background selectors through ViewUtil.setItemStyle, and they then replace the previous
 * children of the stack.
 */
package com.quaviro.message.view.viewholder;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.ui.linear.DataGridView;
import com.quaviro.sled.ui.linear.FormView;
import com.quaviro.sled.ui.linear.TTextView;
import com.quaviro.sled.ui.linear.TitleView;
import com.quaviro.sled.view.ViewUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ComplexLinearMessageViewHolder extends MessageViewHolder {
	protected LinearLayout contentView;

	public ComplexLinearMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter) {
		super(itemView, adapter);
	}

	@Override
	public void initialize() {
		super.initialize();
		contentView = new LinearLayout(context);
		contentView.setOrientation(LinearLayout.VERTICAL);
		addContentViewToLayout(contentView);
	}

	@Override
	public void setMessageEntity(DMessageModel msgEntity) {
		super.setMessageEntity(msgEntity);
		ComplexMessageContent messageContent = (ComplexMessageContent) msgEntity.getMessageContent();
		JsonArray contents = messageContent.getContentJson().getAsJsonArray("contents");
		JsonObject itemData;
		int displayType;
		int firstDisplayType = 0;
		View itemView;
		List<View> vl = new ArrayList<View>();
		int len = contents.size();
		for (int i = 0; i < len; i++) {
			itemData = contents.get(i).getAsJsonObject();
			displayType = itemData.get("display_type").getAsInt();
			if (i == 0)
				firstDisplayType = displayType;

			// The wrappers, not the item views themselves, are what receive the background styles
			// below.
			FrameLayout fl = new FrameLayout(context);
			itemView = generateItemView(context, displayType, msgEntity, itemData);
			fl.addView(itemView);
			vl.add(fl);
		}

		View[] isv = new View[vl.size()];
		vl.toArray(isv);
		// The four drawables are the single, top, middle and bottom item selectors, handed over
		// with the wrapped views in display order.
		ViewUtil.setItemStyle(isv, new int[] { R.drawable.chat_msg_app_item_single_selector, firstDisplayType == 0 ? R.drawable.chat_msg_app_item_top_selector : R.drawable.chat_msg_app_item_top_selector, R.drawable.chat_msg_app_item_middle_selector,
				R.drawable.chat_msg_app_item_bottom_selector }, false);

		// The previous message's rows are cleared before adding because the holder is reused.
		contentView.removeAllViews();
		for (View v : isv) {
			contentView.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Maps display_type 0 to TitleView, 1 to DataGridView, 2 to TTextView and 3 to FormView, and
	 * calls each class's (Context, DMessageModel, JSONObject) constructor. Any failure yields an
	 * empty View, so a bad item never breaks the whole message.
	 */
	public static View generateItemView(Context context, int displayType, DMessageModel msgEntity, JsonObject data) {
		View itemView;
		try {
			SparseArray<Class<?>> itemClsMap = new SparseArray<Class<?>>();
			itemClsMap.put(0, TitleView.class);
			itemClsMap.put(1, DataGridView.class);
			itemClsMap.put(2, TTextView.class);
			itemClsMap.put(3, FormView.class);

			// An unmapped displayType returns null here, the next line then throws, and the catch
			// substitutes an empty View.
			Class<?> itemViewCls = itemClsMap.get(displayType);
			Constructor<?> c = itemViewCls.getConstructor(Context.class, DMessageModel.class, JSONObject.class);
			// The Gson object is converted to an org.json JSONObject by a string round trip
			// because the constructors take JSONObject.
			itemView = (View) c.newInstance(context, msgEntity.toAAModel(), new JSONObject(data.toString()));
		} catch (Exception e) {
			e.printStackTrace();
			itemView = new View(context);
		}
		return itemView;
	}

}
