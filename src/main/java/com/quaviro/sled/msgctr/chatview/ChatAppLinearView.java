/*
 * Builds a chat cell from a JSON message whose contents array lists blocks, each mapped by its
 * display_type to one of four view classes created by reflection. The blocks are built once in the
 * constructor, each wrapped in a FrameLayout, passed with a set of selector drawables to
 * ViewUtil.setItemStyle and stacked in the content view, which gets the default long-click
 * handling. Measure passes are gated by a SkipMeasure helper set to a count of 1. Both measure and
 * layout passes are timed and logged.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.ui.linear.DataGridView;
import com.quaviro.sled.ui.linear.FormView;
import com.quaviro.sled.ui.linear.TTextView;
import com.quaviro.sled.ui.linear.TitleView;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SkipMeasure;
import com.quaviro.sled.view.ViewUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatAppLinearView extends ChatBaseView {

	protected ViewGroup contentView;
	protected JSONArray contents;
	protected SkipMeasure skipMeasure;
	
	public ChatAppLinearView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_linear, 16);
		contentView = (ViewGroup) findViewById(R.id.content_view);
		// The blocks are created here, before the SkipMeasure helper exists.
		initItems();
		skipMeasure = new SkipMeasure(this);
		skipMeasure.setNeedMeasureCount(1);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(!skipMeasure.skip())
		{
			long time_1 = System.currentTimeMillis();
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			long time_2 = System.currentTimeMillis();
			LogPrint.debug("ChatAppLinearView", "onMeasure:" + (time_2 - time_1));
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		long time_1 = System.currentTimeMillis();
		super.onLayout(changed, l, t, r, b);
		long time_2 = System.currentTimeMillis();
		LogPrint.debug("ChatAppLinearView", "onLayout:" + (time_2 - time_1));
	}

	protected void initItems() {
		try {
			// The content must be a JSON object with a contents array; any parse error or missing
			// display_type jumps to the catch before the adding loop, so the content view stays
			// empty.
			contents = new JSONObject(msg.getContent()).getJSONArray("contents");
			int firstDisplayType = 0;
			List<View> wrapViewList = new ArrayList<>();
			for(int i = 0, len = contents.length();i < len; i++) {
				JSONObject itemData = contents.getJSONObject(i);
				int displayType = itemData.getInt("display_type");
				
				if(i == 0) firstDisplayType = displayType;
				
				FrameLayout wrapLayout = new FrameLayout(getContext());
				View itemView = generateItemView(getContext(), displayType, msg, itemData);
				wrapLayout.addView(itemView);
				wrapViewList.add(wrapLayout);
			}
			
			View[] wrapViews = new View[wrapViewList.size()];
			wrapViewList.toArray(wrapViews);
			ViewUtil.setItemStyle(wrapViews, new int[]{
					R.drawable.chat_msg_app_item_single_selector,
					(firstDisplayType == 0 ?
							R.drawable.chat_msg_app_item_top_selector: R.drawable.chat_msg_app_item_top_selector),
					R.drawable.chat_msg_app_item_middle_selector,
					R.drawable.chat_msg_app_item_bottom_selector}, false);
			
			// Each wrapper fills the width and wraps its content height, added in array order.
			for(View view: wrapViews){
				contentView.addView(view, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			contentView.setOnLongClickListener(new DefaultLongClickListener());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps display_type 0 to 3 to TitleView, DataGridView, TTextView and FormView and calls the
	 * public (Context, MessageModel, JSONObject) constructor. For an unknown type the map returns
	 * null, and that or any constructor failure yields a plain empty View, so a bad block still
	 * takes a slot. For example, display_type 2 creates a TTextView from the block's JSON.
	 */
	public static View generateItemView(Context context, int displayType, MessageModel msgModel, JSONObject data) {
		View view;
		try {
			SparseArray<Class<?>> itemClsMap = new SparseArray<>();
			itemClsMap.put(0, TitleView.class);
			itemClsMap.put(1, DataGridView.class);
			itemClsMap.put(2, TTextView.class);
			itemClsMap.put(3, FormView.class);
			
			Class<?> itemViewCls = itemClsMap.get(displayType);
			Constructor<?> constructor =
			itemViewCls.getConstructor(new Class[]{Context.class, MessageModel.class, JSONObject.class});
			view = (View)constructor.newInstance(context, msgModel, data);
			
		} catch (Exception e) {
			e.printStackTrace();
			view = new View(context);
		}
		return view;
	}
	
	@Override
	public String[] getLongClickItem() {
		final String []items = {"删除消息"};
		return items;
	}
}
