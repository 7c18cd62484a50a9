package com.quaviro.sled.dao;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.MessageReadedInstructModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageOperateApi {
	public static final int NUM_OF_INIT_ITEM = 10;
	public static final int NUM_OF_MORE_ITEM = 6;
	public static Method.Action1<MessageReadedInstructModel> messageReadedInstructAddedListener;

	public static boolean isMsgExist(String msgId) {
		if(msgId != null) {
			MessageModel msg = new Select().from(MessageModel.class).where("msg_id=?", msgId).limit(1).executeSingle();
			if(msg != null)
				return true;
		}
		return false;
	}

	public static void updateMsgContent(MessageModel msg) {
		if(msg != null) {
			try {
				new Update(MessageModel.class).set("content=?",msg.getContent())
						.where("msg_id=?", msg.getMsgId()).execute();
			} catch(Exception ex){}
		}
	}

	public static void updateMsgDiskUrl(String msgId, String diskUrl) {
		try {
			new Update(MessageModel.class).set("content=?",diskUrl)
					.where("msg_id=?", msgId).execute();
		} catch(Exception ex){}
	}

	public static void updateMsgDiskUrl(MessageModel msg) {
		if(msg != null) {
			updateMsgDiskUrl(msg.getMsgId(), msg.getContent());
		}
	}

	public static void updateMsgSendTime(MessageModel msg) {
		if(msg != null) {
			try {
				new Update(MessageModel.class).set("send_time=?", msg.getSendTime())
						.where("msg_id=? and is_received=?", msg.getMsgId(), msg.getIsReceived()).execute();
			} catch (Exception e) {}
		}
	}

	public static void updateMsgKeyword(MessageModel msg) {
		if(msg != null) {
			try {
				new Update(MessageModel.class).set("keyword=?", msg.getKeyword())
						.where("msg_id=?", msg.getMsgId()).execute();
			} catch (Exception ex){}
		}
	}

	public static MessageModel getMessageByMsgId(String msgId) {
		MessageModel msg = null;
		if(msgId != null) {
			try {
				msg = new Select().from(MessageModel.class).where("msg_id=?", msgId).limit(1).executeSingle();
			} catch (Exception e){}
		}
		return msg;
	}

	/**
	 * 更新消息发送状态
	 * @param msgId
	 * @param sendStatus
	 */
	public static void updateMsgSendStatus(String msgId, int sendStatus) {
		if(msgId != null) {
			try {
				new Update(MessageModel.class).set("send_status=?", sendStatus)
						.where("msg_id=?", msgId).execute();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 更新消息的TalkWithName
	 * @param talkWithId
	 * @param talkWithName
	 */
	public static void updateMsgTalkWithName(String talkWithId, String talkWithName){
		if(talkWithId != null && talkWithName != null) {
			try {
				new Update(MessageModel.class).set("talk_with_name=?", talkWithName)
						.where("talk_with_id=?", talkWithId).execute();
			} catch (Exception e){}
		}
	}

	public static void updateLocFilePath(String msgId, String localFilePath) {
		try {
			if(localFilePath == null)
				localFilePath = "";
			new Update(MessageModel.class).set("file_path=?",localFilePath)
					.where("msg_id=?", msgId).execute();
		} catch (Exception ex){}
	}

	public static void updateLocFilePath(MessageModel messageModel) {
		if(messageModel != null) {
			updateLocFilePath(messageModel.getMsgId(),messageModel.getFilePath());
		}
	}

	public static boolean saveMessage(MessageModel msg) {
		if(msg != null) {
			try{
				long count = new Select().from(MessageModel.class).where("msg_id=?", msg.getMsgId()).count();
				if(count == 0){

				    msg.save();
				    return true;
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public static int getUnreadedPerson(){
		int unreadPersonNum = 0;
		try{
			List<MessageModel> messageModels = new Select("distinct talk_with_id").from(MessageModel.class).where("is_read=?",0).execute();
			unreadPersonNum = messageModels.size();
		}
		catch (Exception e){}
		return unreadPersonNum;
	}
	
	/**
	 * 获取消息列表
	 * @param talkWithId
	 * @return
	 */
	public static List<MessageModel> getInitiateMessage(String talkWithId){
		LogPrint.debug("get initiate messages, talk with id: "+talkWithId);
		List<MessageModel> messages = null;
		if (talkWithId == null)
			return messages;
		try {
			messages = new Select().from(MessageModel.class).where("talk_with_id=? and msg_type<>? and msg_type<>? and is_visible=1", talkWithId, BaseMessageModel.MSG_TYPE_RPT, BaseMessageModel.MSG_TYPE_UNKONW).orderBy("send_time desc").limit(NUM_OF_INIT_ITEM).execute();
			Collections.reverse(messages);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messages;
	}

	/**
	 * 获取更多消息
	 * @param sendTime 从那个时间（消息的时间轮）
	 * @return
	 */
	public static List<MessageModel> getMoreMessage(String talkWithId, long sendTime) {
		LogPrint.debug("get more messages, talk with id: " + talkWithId + "; sendTime: " + sendTime);
		List<MessageModel> messages = null;
		if (talkWithId == null )
			return messages;
		try {
			messages = new Select().from(MessageModel.class).where("talk_with_id=? and msg_type<>? and msg_type<>? and is_visible=1 and send_time<?", talkWithId, BaseMessageModel.MSG_TYPE_RPT, BaseMessageModel.MSG_TYPE_UNKONW, sendTime).orderBy("send_time desc").limit(NUM_OF_MORE_ITEM).execute();
			Collections.reverse(messages);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messages;
	}
	/**
	 * 将处于消息发送中的消息置为发送失败状态
	 */
	public static void setInitDataStatusSendFailed() {
		try {
			new Update(MessageModel.class).set("send_status=?", BaseMessageModel.MSG_SEND_STATUS_FAIL)
					.where("send_status!=3").execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static int getAllMessageCount(){
		int count = 0;
		try {
			count = new Select().from(MessageModel.class).count();
		}catch(Exception ex){}
		return count;
	}

	public static List<MessageModel> getMessageDifferentTalkWidthId(){
		List<MessageModel> list = null;
		try {
			// 每个会话取一条消息，按会话最新消息时间倒序
			String sqlString = "SELECT * FROM ("+
					"select * from new_message" +
					" where msg_type!=-1 and is_visible=1 order by send_time asc"+
					") GROUP BY talk_with_id"+
					" ORDER BY max(send_time) desc ";
			Cursor cr = Cache.openDatabase().rawQuery(sqlString, null);
			list = new ArrayList<>();
			while(cr.moveToNext()) {
				MessageModel m = new MessageModel();
				m.loadFromCursor(cr);
				list.add(m);
		    }
	        cr.close();
		}catch(Exception ed){
			list = new ArrayList<MessageModel>();
		}
		return list;
	}
	
	public static int getUnreadMessageCount(){	
		int count = 0;
		try {
			count = new Select().from(MessageModel.class).where("is_read=? and is_visible=1", 0).count();
		}catch(Exception ex){}
		return count;
	}
	
	public static int[] getUnreadInfo(){
		int unreadedPersonNum = 0;
		int unreadedNum = 0;
		List<MessageModel> msgList  = getMessageDifferentTalkWidthId();
		for(MessageModel msgModel:msgList){

			boolean isNoDisturbing = false;
			if (msgModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP){
				isNoDisturbing = DGroupModel.isNoDisturbing(msgModel.getTalkWithId());
			}
			else if (msgModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT){
				isNoDisturbing = DAccountModel.isNoDisturbing(msgModel.getTalkWithId());
			}
			if (isNoDisturbing){
				continue;
			}

			int unreadOne = getUnreadByTalkWithId(msgModel.getTalkWithId());
			if(unreadOne>0){
				unreadedPersonNum++;
				unreadedNum = unreadedNum + unreadOne;
			}
		}
		return new int[]{unreadedPersonNum,unreadedNum};
	}
	
	public static int getUnreadByTalkWithId(String talk_with_id){
		int count = 0;
		try {
			count = new Select().from(MessageModel.class).where("talk_with_id=? and is_read=? and is_visible=1", talk_with_id, 0).count();
		} catch (Exception ex){
			
		}
		return count;
	}
	
	public static MessageModel getLastUnreadedMessage(String talkWithId){
		return new Select().from(MessageModel.class).where("talk_with_id=? and is_read=?", talkWithId, 0).orderBy("send_time desc").limit(1).executeSingle();
	}

	public static void handleMessageReadedListener(MessageModel lastModel){
		MessageReadedInstructModel messageReadedInstructModel = MessageReadedInstructModel.find(lastModel.getTalkWithType(), lastModel.getTalkWithId());
		if (messageReadedInstructModel == null){
			messageReadedInstructModel = new MessageReadedInstructModel();
			messageReadedInstructModel.setMsgId(UUID.randomUUID().toString());
			messageReadedInstructModel.setTalkWithType(lastModel.getTalkWithType());
			messageReadedInstructModel.setTalkWithId(lastModel.getTalkWithId());
		}
		if (messageReadedInstructModel.getLastSendTime() < lastModel.getSendTime()){
			messageReadedInstructModel.setLastSendTime(lastModel.getSendTime());
			messageReadedInstructModel.setIsSended(false);
			messageReadedInstructModel.save();

			if (messageReadedInstructAddedListener != null){
				messageReadedInstructAddedListener.invoke(messageReadedInstructModel);
			}
		}
	}

	/**
	 * 设置TalkWithId 下所对应的数据为已读状态
	 */
	public static void setTargetTalkWithIdDataReadedWithTime(String id, long lastSendTime) {
		try {
			MessageModel lastModel = getLastUnreadedMessage(id);
			if (lastModel != null){
				new Update(MessageModel.class).set("is_read=?", 1)
						.where("talk_with_id=? and is_read=? and send_time<=?", id, 0, lastSendTime).execute();
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * 设置TalkWithId 下所对应的数据为已读状态
	 */
	public static void setTargetTalkWithIdDataReaded(String id) {
		try {
			MessageModel lastModel = getLastUnreadedMessage(id);
			if (lastModel != null){
				new Update(MessageModel.class).set("is_read=?", 1)
						.where("talk_with_id=? and is_read=?", id, 0).execute();
				handleMessageReadedListener(lastModel);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 　设置已为已读状态
	 */
	public static void setDataReaded() {
		try {
			String sqlString = "SELECT * FROM ("+
					"select * from new_message" +
					" where is_read=0 order by send_time asc"+
					") GROUP BY talk_with_id"+
					" ORDER BY max(send_time) desc ";
			Cursor cr = Cache.openDatabase().rawQuery(sqlString, null);
			List<MessageModel> list = new ArrayList<>();
			while(cr.moveToNext()) {
				MessageModel m = new MessageModel();
				m.loadFromCursor(cr);
				list.add(m);
			}
			cr.close();
			for (MessageModel lastModel: list){
				try {
					handleMessageReadedListener(lastModel);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			new Update(MessageModel.class).set("is_read=?", 1)
					.where("is_read=?", 0).execute();
		} catch (Exception e) {
		}
	}
	
	/**
	 * 删除所有消息
	 */
	public static void deleteAllMsgData(){
		try {
			new Delete().from(MessageModel.class).execute();
		} catch (Exception e){}
	}

	/**
	 * 删除指定会话类型的聊天消息记录
	 * @param talkWithType
	 */
	public static void  deleteChatMsg(int talkWithType){
		try {
			new Delete().from(MessageModel.class).where("talk_with_type=?", talkWithType).execute();
		} catch (Exception e){}
	}

	/**
	 * 获取未读的应用通知
	 * @param id
	 * @return
	 */
	public static List<MessageModel> getNotReadAppMsg(String id) {
		return new Select().from(MessageModel.class).
				where("talk_with_id=? and msg_type=? and is_read=? and msg_id != ?", id, 5, 0,
						"MSG_CTR_LOCAL_SYS_MSG").execute();
	}

	/**
	 * 删除消息
	 * @param msg
	 */
	public static void deleteMessage(MessageModel msg) {
		try {
			new Delete().from(MessageModel.class).where("msg_id=? and is_received=?",msg.getMsgId(),msg.getIsReceived()).execute();
		} catch (Exception ex) {
		}
	}

	public static void updateMessageSendStatus(MessageModel msg){
		new Update(MessageModel.class).set("send_status=?", msg.getSendStatus()).
				where("msg_id=? and is_received=?", msg.getMsgId(), msg.getIsReceived()).execute();
	}

    public static void updateThumbnailPath(MessageModel msgModel) {
        if (msgModel != null) {
            try {
                String thumbPath = msgModel.getThumbnailPath();
                new Update(MessageModel.class).set("thumbnail_path=?", thumbPath)
                        .where("msg_id=?", msgModel.getMsgId()).execute();
            } catch (Exception ex){}
        }
    }

    public static String getThumbnailPath(MessageModel msgModel){
        if (msgModel != null){
            try{
                MessageModel msg = new Select().from(MessageModel.class).where("msg_id=? and created_time=?", msgModel.getMsgId(), msgModel.getCreatedTime()).limit(1).executeSingle();
                if (msg != null)
                    return msg.getThumbnailPath();
            }catch (Exception ex){}
        }
        return null;
    }

	public static void updateLocalPath(MessageModel msgModel) {
		if (msgModel != null) {
			try {
				String thumbPath = msgModel.getFilePath();
				new Update(MessageModel.class).set("file_path=?", thumbPath)
						.where("msg_id=?", msgModel.getMsgId()).execute();
			} catch (Exception ex){}
		}
	}

	public static String getLocalPath(MessageModel msgModel){
		if (msgModel != null){
			try{
				MessageModel msg = new Select().from(MessageModel.class).where("msg_id=? and created_time=?", msgModel.getMsgId(), msgModel.getCreatedTime()).limit(1).executeSingle();
				if (msg != null)
					return msg.getFilePath();
			}catch (Exception ex){}
		}
		return null;
	}

	public static void updateVoicePlayStatus(MessageModel msgModel) {
		if (msgModel != null) {
			try {
				int isVoicePlayed = msgModel.getIsVoicePlayed();
				new Update(MessageModel.class).set("is_voice_played=?", isVoicePlayed)
						.where("msg_id=?", msgModel.getMsgId()).execute();
			} catch (Exception ex){}
		}
	}

	public static String generateWelcomeMsgContent(){
		String content = null;
		try{
			JSONArray contents = new JSONArray();
			JSONObject item = new JSONObject();
			item.put("action_type", 1);
			item.put("action_param", "www.baidu.com");
			JSONObject contentObj = new JSONObject();
			contentObj.put("title", ATCompileUtil.ATMessageCenter.WELCOME_MSG_TITLE);
			contentObj.put("brief", ATCompileUtil.ATMessageCenter.WELCOME_MSG_BRIEF);
			contentObj.put("more", "点击查看全文");
			item.put("content", contentObj);
			contents.put(item);
			JSONObject body = new JSONObject();
			body.put("contents", contents);
			body.put("type", 5);
			content = body.toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return content;
	}
	
	public static void updateWelcomeMsgContent(){
		String content = generateWelcomeMsgContent();
		new Update(MessageModel.class).set("content=?",content).where("msg_id=?","MSG_CTR_LOCAL_SYS_MSG").execute();
	}

	public static void resetChatConversation(){
		String sqlString = "SELECT * FROM ("+
				"select * from new_message" +
				" where msg_type!=-1 and is_visible=1 order by send_time asc"+
				") GROUP BY talk_with_id"+
				" ORDER BY max(send_time) desc ";
		Cursor cr = Cache.openDatabase().rawQuery(sqlString, null);
		List<MessageModel> list = new ArrayList<>();
		while(cr.moveToNext()) {
			MessageModel m = new MessageModel();
			m.loadFromCursor(cr);
			list.add(m);
		}
		cr.close();

		ActiveAndroid.beginTransaction();
		try {
			DChatConversationModel.clear();
			for (MessageModel msgModel : list) {
				DChatConversationModel chatConversationModel = new DChatConversationModel();
				chatConversationModel.setTalkWithId(msgModel.getTalkWithId());
				chatConversationModel.setMsgId(msgModel.getMsgId());
				chatConversationModel.setUnreadCount(MessageOperateApi.getUnreadByTalkWithId(msgModel.getTalkWithId()));
				chatConversationModel.save();
			}

			ActiveAndroid.setTransactionSuccessful();
		}finally {
			ActiveAndroid.endTransaction();
		}
	}
}
