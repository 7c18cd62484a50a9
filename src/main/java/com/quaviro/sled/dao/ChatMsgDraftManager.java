/*
 * Keeps per-conversation message drafts in a static map keyed by the other party's id. reset loads
 * the stored map for a user from shared preferences under a name built from the user id. Edits
 * change only memory until save writes the whole map back.
 */
package com.quaviro.sled.dao;

import android.content.Context;

import com.quaviro.sled.model.ChatMsgDraftModel;
import com.quaviro.sled.util.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 聊天消息草稿管理
 */
public class ChatMsgDraftManager {
	protected static Map<String, ChatMsgDraftModel> CHAT_MSG_DRAFT_MAP = new HashMap<String, ChatMsgDraftModel>();
	
	public static void reset(Context context, String userId) {
		// A missing stored map gives a fresh empty map, so later get and put calls never meet a
		// null map.
		Map<String, ChatMsgDraftModel> tmpValue = (Map<String, ChatMsgDraftModel>)SharedPreferencesManager.readCompositeObject(context, getSharedName(userId), getSharedKey());
		if (tmpValue == null) {
			CHAT_MSG_DRAFT_MAP = new HashMap<String, ChatMsgDraftModel>();
		} else {
			CHAT_MSG_DRAFT_MAP = tmpValue;
		}
	}
	
	public static ChatMsgDraftModel getDraft(String talkWithId) {
		return CHAT_MSG_DRAFT_MAP.get(talkWithId);
	}
	
	public static String getDraftString(String talkWithId) {
		ChatMsgDraftModel draftModel = getDraft(talkWithId);
		return draftModel == null ? null : draftModel.getText();
	}
	
	public static void setDraftString(String talkWithId, String draft) {
		// Each call replaces any earlier draft for the id with a new model stamped with the
		// current time.
		ChatMsgDraftModel draftModel = new ChatMsgDraftModel();
		draftModel.setSaveTime(System.currentTimeMillis());
		draftModel.setText(draft);
		CHAT_MSG_DRAFT_MAP.put(talkWithId, draftModel);
	}
	
	public static void removeDraft(String talkWithId) {
		CHAT_MSG_DRAFT_MAP.remove(talkWithId);
	}
	
	public static void clear() {
		CHAT_MSG_DRAFT_MAP.clear();
	}
	
	public static void save(Context context, String userId) {
		SharedPreferencesManager.writeCompositeObject(context, getSharedName(userId), getSharedKey(), CHAT_MSG_DRAFT_MAP);
	}
	
	protected static String getSharedName(String userId) {
		return "ChatMsgDraftManager_" + userId;
	}
	
	protected static String getSharedKey() {
		return "map";
	}
}
