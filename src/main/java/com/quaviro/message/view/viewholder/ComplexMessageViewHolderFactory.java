/*
 * Chooses and builds the view holder for a composite message type by reflection. Types in the
 * first map get a constructor that takes an extra isReceiver flag, and types in the second map get
 * the plain (View, Adapter) constructor. An unknown type or a failed build falls back to a
 * TextMessageViewHolder.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.model.BaseMessageModel;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ComplexMessageViewHolderFactory {

	/**
	 * Types whose holder constructor takes (View, Adapter, boolean isReceiver).
	 */
	protected static HashMap<Integer, Class<? extends MessageViewHolder>> orientationViewHolderTypeMap = new HashMap<Integer, Class<? extends MessageViewHolder>>();
	/**
	 * Types whose holder constructor takes only the item view and the adapter.
	 */
	protected static HashMap<Integer, Class<? extends MessageViewHolder>> viewHolderTypeMap = new HashMap<Integer, Class<? extends MessageViewHolder>>();

	static {
		orientationViewHolderTypeMap.put(BaseMessageModel.MSG_TYPE_APP_TXT, ComplexTextMessageViewHolder.class);
		viewHolderTypeMap.put(BaseMessageModel.MSG_TYPE_APP_HTML, ComplexHtmlMessageViewHolder.class);
		viewHolderTypeMap.put(BaseMessageModel.MSG_TYPE_APP_RICHTTXT, ComplexRichTextMessageViewHolder.class);
		viewHolderTypeMap.put(BaseMessageModel.MSG_TYPE_APP_FORMAT, ComplexFormatMessageViewHolder.class);
		viewHolderTypeMap.put(BaseMessageModel.MSG_TYPE_APP_LINEAR, ComplexLinearMessageViewHolder.class);
	}

	public static MessageViewHolder buildMessageViewHolder(int complexType, View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
		MessageViewHolder result = null;
		try {
			// The orientation-aware map is checked first, and the plain map only when it has no
			// entry.
			Class<? extends MessageViewHolder> cls = orientationViewHolderTypeMap.get(complexType);
			if(cls != null) {
				Constructor<? extends MessageViewHolder> constructor = cls.getConstructor(View.class, ChatRecycleView.Adapter.class, boolean.class);
				result = constructor.newInstance(itemView, adapter, isReceiver);
			} else {
				cls = viewHolderTypeMap.get(complexType);
				if(cls != null) {
					Constructor<? extends MessageViewHolder> constructor = cls.getConstructor(View.class, ChatRecycleView.Adapter.class);
					result = constructor.newInstance(itemView, adapter);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The fallback guarantees that a non-null holder is returned.
		if(result == null) {
			result = new TextMessageViewHolder(itemView, adapter, isReceiver);
		}
		return result;
	}

}
