package com.quaviro.sled.dao;

import android.content.Context;

import com.quaviro.sled.model.ChatMsgHintModel;
import com.quaviro.sled.util.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Hints of the conversations (see ChatMsgHintModel), keyed by talkWithId and stored per user.
 */
public class ChatMsgHintManager {
	protected static Map<String, ChatMsgHintModel> CHAT_MSG_HINT_MAP = new HashMap<String, ChatMsgHintModel>();

	/**
	 * Loads the user's stored hints; none stored gives an empty map.
	 */
	public static void reset(Context context, String userId) {
		Map<String, ChatMsgHintModel> tmpValue = (Map<String, ChatMsgHintModel>)
				SharedPreferencesManager.readCompositeObject(context, getSharedName(userId), getSharedKey());
		CHAT_MSG_HINT_MAP = tmpValue == null ? new HashMap<String, ChatMsgHintModel>() : tmpValue;
	}

	public static ChatMsgHintModel getMsgHint(String talkWithId) {
		return CHAT_MSG_HINT_MAP.get(talkWithId);
	}

	/**
	 * Clears memory only.
	 */
	public static void clear() {
		CHAT_MSG_HINT_MAP.clear();
	}

	protected static String getSharedName(String userId) {
		return "ChatMsgHintManager_" + userId;
	}

	protected static String getSharedKey() {
		return "map";
	}
}
