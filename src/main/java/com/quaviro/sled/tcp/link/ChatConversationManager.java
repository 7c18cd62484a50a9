package com.quaviro.sled.tcp.link;

import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DChatConversationTagModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageModel;

import java.util.List;

public class ChatConversationManager {

	protected static ChatConversationManager instance;
	
	/**
	 * Lazily created singleton, with a second null check inside the lock so only one instance is
	 * built.
	 */
	public static ChatConversationManager getInstance() {
		if(instance == null) {
			synchronized (ChatConversationManager.class) {
				if(instance == null) {
					instance = new ChatConversationManager();
				}
			}
		}
		return instance;
	}
	
	protected volatile ChatConversationMemoryList list;
	/**
	 * Built from the database and cached until reset(). If the query is empty, conversations
	 * are rebuilt through MessageOperateApi and queried once more. Entries without a message model
	 * are dropped. The database is read without this object's lock: a contact sync calls find()
	 * inside its transaction, and a reader holding the lock while it waits for that transaction's
	 * connection would wait for ever. The first list built is the one kept.
	 */
	public ChatConversationMemoryList getList() {
		ChatConversationMemoryList current = list;
		if(current == null) {
			ChatConversationMemoryList tmpList = new ChatConversationMemoryList();
			List<DChatConversationModel> dbList = DChatConversationModel.getRelaMessageQuery();
			if(dbList.isEmpty()) {
				MessageOperateApi.resetChatConversation();
				dbList = DChatConversationModel.getRelaMessageQuery();
			}
			for(DChatConversationModel snap : dbList) {
				if(snap.getMessageModel() != null) {
					tmpList.add(snap);
				}
			}
			synchronized (this) {
				if(list == null) {
					list = tmpList;
				}
				current = list;
			}
		}
		return current;
	}

	/**
	 * Sorts the cached list in place and returns that same list.
	 */
	public List<DChatConversationModel> getListByOrder() {
		getList().sort();
		return list;
	}
	
	/**
	 * Linear search over the cached list. Returns null when no conversation matches.
	 */
	public DChatConversationModel find(String talkWithId) {
		for(DChatConversationModel model : getList()) {
			if(model.getTalkWithId().equals(talkWithId)) {
				return model;
			}
		}
		return null;
	}
	
	public void refreshLastMessage(String talkWithId) {
		DChatConversationModel chatConversationModel = find(talkWithId);
		if(chatConversationModel != null) {
			DMessageModel messageModel = chatConversationModel.getMessageModel();
			if(messageModel != null) {
				messageModel.refresh();
			}
		}
	}
	
	public void readed(String talkWithId) {
		DChatConversationModel conversationEntity = find(talkWithId);
		if(conversationEntity != null) {
			conversationEntity.setUnreadCount(0);
			conversationEntity.save();
		}
	}
	
	public void reset() {
		list = null;
	}
	
	public void updateTalkWithName(String talkWithId, String talkWithName) {
		MessageOperateApi.updateMsgTalkWithName(talkWithId, talkWithName);
		reset();
	}
	
	/**
	 * Messages are deleted even when no conversation exists. The cache is dropped only when a
	 * conversation was deleted.
	 */
	public void deleteMessage(String talkWithId) {
		new Delete().from(MessageModel.class).where("talk_with_id=?", talkWithId).execute();
		DChatConversationModel chatConversationModel = find(talkWithId);
		if(chatConversationModel != null) {
			chatConversationModel.delete();
			reset();
		} 
	}
	
	/**
	 * Invisible messages are ignored. For an existing conversation, the unread count changes in
	 * memory, and save() runs only when this message replaces the last one. An equal send time
	 * keeps the existing last message.
	 */
	public void receiveMessage(DMessageModel messageModel) {
		if(messageModel.isVisible()) {
			for(DChatConversationModel snap : getList()) {
				if(messageModel.getTalkWithId().equals(snap.getTalkWithId())) {
					if(!messageModel.isRead()) {
						snap.setUnreadCount(snap.getUnreadCount() + 1);
					}
					if(messageModel.getSendTime().after(snap.getMessageModel().getSendTime())) {
						snap.setMessageModel(messageModel);
						snap.save();
					}
					return;
				}
			}
			DChatConversationModel chatConversationModel = new DChatConversationModel();
			chatConversationModel.setTalkWithId(messageModel.getTalkWithId());
			chatConversationModel.setMessageModel(messageModel);
			if(!messageModel.isRead()) {
				chatConversationModel.setUnreadCount(1);
			}
			boolean isNoDisturbing = false;
			// 2：群组，5：公众账号
			if(messageModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
				isNoDisturbing = DGroupModel.isNoDisturbing(messageModel.getTalkWithId());
			}else if(messageModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT){
				isNoDisturbing = DAccountModel.isNoDisturbing(messageModel.getTalkWithId());
			}
			chatConversationModel.setNoNotify(isNoDisturbing);
			chatConversationModel.save();
			getList().add(chatConversationModel);
		}
	}
	
	public void addTag(String talkWithId, DChatConversationTagModel tagModel) {
		DChatConversationModel snap = find(talkWithId);
		if(snap != null) {
			snap.addTag(tagModel);
			snap.save();
		}
	}
	
	public void removeTag(String talkWithId, String tagKey) {
		DChatConversationModel snap = find(talkWithId);
		if(snap != null) {
			snap.removeTag(tagKey);
			snap.save();
		}
	}

	public void removeAutoReadTags(String talkWithId) {
		DChatConversationModel snap = find(talkWithId);
		if(snap != null) {
			snap.removeAutoReadTags();
			snap.save();
		}
	}
	
	public void setTargetTalkWithIdMessageReaded(String talkWithId){
		DChatConversationModel snap = find(talkWithId);
		if(snap != null) {
			snap.setUnreadCount(0);
			snap.save();
		}
	}
	
	public void setMessageReaded(){
		for(DChatConversationModel snap : getList()){
			snap.setUnreadCount(0);
			snap.save();
		}
	}
	
	/**
	 * Returns {conversations with unread, total unread}, skipping muted ones. For example, unread
	 * counts 3, 0 and 2, none muted, give {2, 5}.
	 */
	public int[] getUnreadInfo() {
		int unreadedPersonNum = 0;
		int unreadedNum = 0;

		for(DChatConversationModel model : getList()){
			if(!model.isNoNotify() && model.getUnreadCount() > 0){
				unreadedPersonNum++;
				unreadedNum += model.getUnreadCount();
			}
		}
		return new int[]{unreadedPersonNum, unreadedNum};
	}

	/**
	 * If the conversation has no message id after reloading, it is dropped from the cached list
	 * only, not from the database. No lock is held while the message is read (see getList).
	 */
	public void reloadMsg(String talkWithId) {
		DChatConversationModel dChatConversationModel = find(talkWithId);
		if(dChatConversationModel == null) {
			return;
		}
		dChatConversationModel.reloadMsg();
		if(TextUtils.isEmpty(dChatConversationModel.getMsgId())) {
			getList().remove(dChatConversationModel);
		}
	}
	
}
