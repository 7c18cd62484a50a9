package com.quaviro.message.view.viewholder;

import android.view.View;

import com.quaviro.message.view.ChatRecycleView;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ComplexMessageViewHolderFactory {

	protected static HashMap<Integer, Class<? extends MessageViewHolder>> orientationViewHolderTypeMap = new HashMap<Integer, Class<? extends MessageViewHolder>>();
	protected static HashMap<Integer, Class<? extends MessageViewHolder>> viewHolderTypeMap = new HashMap<Integer, Class<? extends MessageViewHolder>>();

	static {
		orientationViewHolderTypeMap.put(0, ComplexTextMessageViewHolder.class);
		viewHolderTypeMap.put(1, ComplexHtmlMessageViewHolder.class);
		viewHolderTypeMap.put(5, ComplexRichTextMessageViewHolder.class);
		viewHolderTypeMap.put(2, ComplexFormatMessageViewHolder.class);
		viewHolderTypeMap.put(3, ComplexLinearMessageViewHolder.class);
	}

	public static MessageViewHolder buildMessageViewHolder(int complexType, View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
		MessageViewHolder result = null;
		try {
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
		if(result == null) {
			result = new TextMessageViewHolder(itemView, adapter, isReceiver);
		}
		return result;
	}

}
