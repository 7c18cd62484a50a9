/*
 * Tracks per-conversation hint text, such as the AT_ME and NEED_APPROVAL markers, in a static map
 * that is saved to shared preferences per user id. It also stores one business-center conversation
 * model under fixed preference keys. Hints are merged as strings: setHint appends markers,
 * removeHint cuts them out, and an entry with no text left is dropped. The two business-center
 * checks join both parts by looking up the stored model's conversation id in the hint map. Map
 * changes stay in memory until save or clear writes them.
 */
package com.quaviro.sled.dao;

import android.content.Context;
import android.text.TextUtils;

import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.model.ChatMsgHintModel;
import com.quaviro.sled.util.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;

public class ChatMsgHintBusinessCenterAccountManager {
	protected static Map<String, ChatMsgHintModel> ACCOUNT_CHAT_MSG_HINT_MAP = new HashMap<String, ChatMsgHintModel>();
    public static final String AT_ME = "[有人@我]";
    public static final String NEED_APPROVAL = "[待审核]";

	public static void reset(Context context, String userId) {
		// A missing stored map becomes an empty one, so later lookups need no null check on the
		// map.
		Map<String, ChatMsgHintModel> tmpValue = (Map<String, ChatMsgHintModel>)
            SharedPreferencesManager.readCompositeObject(context, getSharedName(userId), getSharedKey());
		if (tmpValue == null) {
			ACCOUNT_CHAT_MSG_HINT_MAP = new HashMap<String, ChatMsgHintModel>();
		} else {
			ACCOUNT_CHAT_MSG_HINT_MAP = tmpValue;
		}
	}
	
	public static ChatMsgHintModel getMsgHint(String talkWithId) {
		return ACCOUNT_CHAT_MSG_HINT_MAP.get(talkWithId);
	}
	
	public static void setHint(ChatMsgHintModel msgModel, String hint) {
		ChatMsgHintModel oldHintModel = ACCOUNT_CHAT_MSG_HINT_MAP.get(msgModel.getTalkWithId());
		String oldHint = oldHintModel == null ? null : oldHintModel.getHint();
		// Merging by example: an old "[A]" plus a new "[B]" stores "[A][B]", while adding "[A]"
		// again keeps "[A]" unchanged; with no old hint the new text is stored as given.
		if (!TextUtils.isEmpty(oldHint)
				&& !oldHint.contains(hint)) {
			hint = oldHint + hint;
		} else if (!TextUtils.isEmpty(oldHint)
				&& oldHint.contains(hint)) {
			hint = oldHint;
		}
		// A new model replaces the old entry, and only the hint text carries over; name and
		// message id come from the passed model, and the save time is the current time.
		ChatMsgHintModel hintModel = new ChatMsgHintModel();
		hintModel.setHint(hint);
		hintModel.setSaveTime(System.currentTimeMillis());
		hintModel.setTalkWithId(msgModel.getTalkWithId());
		hintModel.setTalkWithName(msgModel.getTalkWithName());
		hintModel.setMsgId(msgModel.getMsgId());
		ACCOUNT_CHAT_MSG_HINT_MAP.put(msgModel.getTalkWithId(), hintModel);
	}
	
	public static void removeHint(String talkWithId, String hint) {
		ChatMsgHintModel chatMsgHintModel = ACCOUNT_CHAT_MSG_HINT_MAP.get(talkWithId);
		if (chatMsgHintModel != null) {
			// An empty hint removes the whole entry. Otherwise every occurrence of the hint is cut
			// out, e.g. "[A][B]" minus "[A]" leaves "[B]", and the entry goes once nothing is
			// left.
			if(TextUtils.isEmpty(hint)) {
				ACCOUNT_CHAT_MSG_HINT_MAP.remove(talkWithId);
			} else {
				String oldHint = chatMsgHintModel.getHint();
				if (!TextUtils.isEmpty(oldHint)
						&& oldHint.contains(hint)) {
					oldHint = oldHint.replace(hint, "");
				}
				if (TextUtils.isEmpty(oldHint)) {
					ACCOUNT_CHAT_MSG_HINT_MAP.remove(talkWithId);
				} else {
					chatMsgHintModel.setHint(oldHint);
					ACCOUNT_CHAT_MSG_HINT_MAP.put(talkWithId, chatMsgHintModel);
				}
			}
		}
	}
	
	public static void clear(Context context, String userId) {
		ACCOUNT_CHAT_MSG_HINT_MAP.clear();
		// Clearing also writes the now-empty map, so the stored copy is emptied at the same time.
		save(context, userId);
	}
	
	public static void save(Context context, String userId) {
		SharedPreferencesManager.writeCompositeObject(context, getSharedName(userId), getSharedKey(), ACCOUNT_CHAT_MSG_HINT_MAP);
	}
	
	protected static String getSharedName(String userId) {
		return "ACCOUNT_HINT_MAP_" + userId;
	}
	
	protected static String getSharedKey() {
		return "ACCOUNT_HINT_map";
	}

    //--------------------------------------------- 业务管理 -----------------------------------------
    //业务中心账号对应的messageModel
    public static void saveBusinessCenterModel(ChatMsgHintModel messageModel) {
        if (messageModel != null) {
            try {
                // The old object is deleted before the new one is written; any exception is only
                // logged, so callers get no sign of failure.
                SharedPreferencesManager.deleteObject(BaseApplication.Instance, "bc_save_business_center_model_id", "bc_save_business_center_model_id_key");
                SharedPreferencesManager.writeCompositeObject(BaseApplication.Instance, "bc_save_business_center_model_id", "bc_save_business_center_model_id_key", messageModel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static ChatMsgHintModel getBusinessCenterModel() {
        ChatMsgHintModel model = null;
        try {
            model = (ChatMsgHintModel) SharedPreferencesManager.readCompositeObject(BaseApplication.Instance, "bc_save_business_center_model_id", "bc_save_business_center_model_id_key");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Returns true only when a business-center model is stored and the hint for its conversation
     * contains AT_ME; a missing model, entry or hint gives false.
     */
    public static boolean hasBusinessCenterAtHint() {
        boolean result = false;
        ChatMsgHintModel chatMsgHintModel = getBusinessCenterModel();
        if (chatMsgHintModel != null) {
            ChatMsgHintModel saveChatMsgHintModel = ACCOUNT_CHAT_MSG_HINT_MAP.get(chatMsgHintModel.getTalkWithId());
            if (saveChatMsgHintModel != null) {
                String hint = saveChatMsgHintModel.getHint();
                if (hint != null && hint.contains(AT_ME)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Same lookup as the AT_ME check, but it tests the stored hint for NEED_APPROVAL instead.
     */
    public static boolean hasBusinessCenterApprovalHint() {
        boolean result = false;
        ChatMsgHintModel chatMsgHintModel = getBusinessCenterModel();
        if (chatMsgHintModel != null) {
            ChatMsgHintModel saveChatMsgHintModel = ACCOUNT_CHAT_MSG_HINT_MAP.get(chatMsgHintModel.getTalkWithId());
            if (saveChatMsgHintModel != null) {
                String hint = saveChatMsgHintModel.getHint();
                if (hint != null && hint.contains(NEED_APPROVAL)) {
                    result = true;
                }
            }
        }
        return result;
    }
}
