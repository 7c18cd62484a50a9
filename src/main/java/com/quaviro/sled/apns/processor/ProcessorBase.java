/*
 * Base message processor that runs a fixed pipeline and applies message recalls. process gives the
 * before listener first refusal, then calls the overridable onProcess, and calls the finish
 * listener only when onProcess returns false. The default onProcess treats control messages with
 * cmd 99 and cancel messages as recall requests: each named message is rewritten into a notice,
 * saved and announced with a refresh broadcast, then the request message is deleted.
 */
package com.quaviro.sled.apns.processor;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessorBase implements ProcessInterface{

	/**
	 * Both listeners stay null until set, and a null listener is skipped.
	 */
	private BeforProcessListener  beforListener  = null;
	private FinishProcessListener finishListener = null;

	protected Context mContext;
	public ProcessorBase(Context context) {
		mContext = context;
	}
	@Override
	public final void setBeforProcessListener(
			BeforProcessListener listener) {
		this.beforListener = listener;
	}
	@Override
	public final void setFinishProcessListener(
			FinishProcessListener listener) {
		this.finishListener = listener;
	}

	@Override
	public final boolean process(MessageModel msgModel) {
		boolean result;
		// A before listener returning true consumes the message: onProcess and the finish listener
		// are skipped and true is returned.
		if(beforListener != null){
			result = beforListener.process(msgModel);
			if(result) return result;
		}

		result = this.onProcess(msgModel);
		if(!result && finishListener != null) finishListener.process(msgModel);

		return result;
	}


	public boolean onProcess(MessageModel msg) {
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL) {
			LogPrint.debug(msg.getContent());
			processCtr(this.mContext, msg, true);
		} else if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_CANCEL) {
			// For a cancel message the content is the id of the message to recall; the cancel
			// message itself is then deleted.
			cancelMessage(msg.getContent());
			MessageOperateApi.deleteMessage(msg);
		}
		return false;
	}

	/**
	 * Returns false only for a recall, after deleting the request; other commands return true and
	 * leave the message. Only JSONException is caught.
	 */
	public static boolean processCtr(final Context context, MessageModel msg, final boolean needSendBr){
		boolean needSaveMsg = true;
		try {
			JSONObject json = new JSONObject(msg.getContent());
			int cmd = json.getInt("cmd");
			LogPrint.debug("cmd->" + cmd);
			switch (cmd) {
				case 99: //消息撤回
					// params is a JSON string whose msgIds holds comma-separated ids, e.g. "a,b"
					// recalls a and then b.
					JSONObject params = new JSONObject(json.getString("params"));
					String[] ids = params.getString("msgIds").split(",");
					for(String id : ids) {
						cancelMessage(id);
					}
					needSaveMsg = false;
					break;
			}
			if(!needSaveMsg)
				MessageOperateApi.deleteMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return needSaveMsg;
	}

	protected static void cancelMessage(String msgId) {
		// Ids with no stored message are ignored, with no broadcast.
		MessageModel msgModel = MessageOperateApi.getMessageByMsgId(msgId);
		if(msgModel != null) {
			changeMessageToCancelState(msgModel);
			msgModel.save();
			Intent intent = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
			intent.putExtra("msgId", msgModel.getMsgId());
			CMBaseApplication.Instance.sendLocalBroadcast(intent);
		}
	}

	public static void changeMessageToCancelState(MessageModel msgModel) {
		String text = "该消息已被撤回";
		// Own messages read as recalled by you; group or organisation messages name the sender
		// when that user is stored; all others keep the generic text.
		if(msgModel.getFromId().equals(SharedPrefManager.getInstance(CMBaseApplication.Instance).getLoginUserId())) {
			text = "你撤回了一条消息";
		}else if(msgModel.getTalkWithType() ==BaseMessageModel.TALK_WITH_TYPE_GROUP || msgModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG) {
			DUserModel fromUserModel = DUserModel.getUserById(msgModel.getFromId());
			if(fromUserModel != null) {
				text = String.format("该消息已被%s撤回", fromUserModel.getName());
			}
		}
		// The message becomes a control message whose content and keyword are both the notice.
		msgModel.setMsgType(BaseMessageModel.MSG_TYPE_CTRL);
		msgModel.setContent(text);
		msgModel.setKeyword(text);
	}

}
