/*
 * Android TCP message client that adds login checks, broadcasts and read-receipt packages on top
 * of MessageClient. On each doOnce call it stops the connection if the user logged out or changed,
 * runs the base step, and queues a heartbeat when nothing else is waiting. State changes, send
 * results, received messages and offline-message boundaries are announced as local or ordered
 * broadcasts. The shared pkgList queue is only touched inside synchronized(pkgList), both for
 * heartbeats and for the read-instruct packages. Those packages are added by
 * sendMessageReadedInstruct and removed by receiveMessageReadedInstructReceipt.
 */
package com.quaviro.sled.tcp.link;

import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.LogNetworkInfo;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.MessageReadedInstructModel;
import com.quaviro.sled.model.message.MessageContent;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.Client;
import com.quaviro.sled.tcp.link.receive.MessageReadedHandler;
import com.quaviro.sled.tcp.link.receive.MessageReadedReceiptHandler;
import com.quaviro.sled.tcp.link.receive.ServerOkHandler;
import com.quaviro.sled.tcp.link.receive.SingleDeviceHandler;
import com.quaviro.sled.tcp.link.send.MessageReadedSendPackage;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.ParcelableUtil;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.SharedPrefManager;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class LinkMessageClient extends MessageClient {
	/**
	 * Fetched once per instance; doOnce and receivePackage both rely on it for the login state.
	 */
	protected IAuthApi authApi = ModuleApiManager.getAuthApi();

	public LinkMessageClient(String address, int port) {
		super(address, port);
		// Pending read instructs are queued again on construction; an exception stops the loop at
		// the failing entry, so later entries are not queued and the error is only printed.
		List<MessageReadedInstructModel> list = MessageReadedInstructModel.listForSend();
		try {
			for(MessageReadedInstructModel messageReadedInstructModel: list){
				sendMessageReadedInstruct(messageReadedInstructModel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void initHandlerMap() {
		// Base mappings are registered first, so these four puts replace any entry the base class
		// put under the same command key.
		super.initHandlerMap();
		handlerClassMap.put(CMD_SINGLE_DEVICE, SingleDeviceHandler.class);
		handlerClassMap.put(CMD_SERVER_OK, ServerOkHandler.class);
		handlerClassMap.put(CMD_READED, MessageReadedHandler.class);
		handlerClassMap.put(CMD_READED_RP, MessageReadedReceiptHandler.class);
	}
	
	@Override
	protected void doOnce() throws Exception {
		// A logged-out user moves the client to Stop. An empty curUserId just records the current
		// user, while a different user id stops the client and records the new id. Any failure is
		// printed and swallowed so super.doOnce still runs.
		try{
			//检测是否被踢下线
			if(!authApi.isLogin()){
				changeState(Client.State.Stop);
			}
			if(TextUtils.isEmpty(curUserId)){
				curUserId = authApi.getLoginInfo().getUserId();
			}else{
				String userId = authApi.getLoginInfo().getUserId();
				if(!curUserId.equals(userId)){
					changeState(Client.State.Stop);
					curUserId = userId;
				}
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
		super.doOnce();
		
		// The check happens after the base step, so a heartbeat is queued only when that step left
		// pkgList empty; reset() is called on it before each queuing.
		synchronized (pkgList) {
			//没有包发送，则发送一个心跳包
			if(pkgList.size() == 0){
				SendPackage pkg = getHeartbeatPackage();
				pkg.reset();
				pkgList.add(pkg);
			}
		}
	}

	@Override
	protected void changeState(Client.State newState) {
		super.changeState(newState);
		
		// flag 0 marks the connection as lost; flag 1 is sent from receivePackage, and other
		// states send no connection broadcast.
		if(newState == Client.State.UnConnect){ //APNS 服务器连接通知
			Intent intent = new Intent(CommonStatic.ACTION_APNS_CONNECT_CHANGED);
			intent.putExtra("flag", 0);
			BaseApplication.Instance.sendLocalBroadcast(intent);
		}else if(newState == Client.State.Connected){ // offline messages come first after connecting
			BaseApplication.Instance.sendOrderedBroadcast(new Intent(CommonStatic.ACTION_START_RECEIVE_OFF_LINE_MSG), null);
		}
	}

	@Override
	public void sendedResult(BaseMessageModel msg, int state){
		// The status is set before broadcasting so receivers of the model see the final state.
		msg.setSendStatus(state);
		Intent intent = new Intent(CommonStatic.ACTION_MESSAGE_SEND_RESULT);
		intent.putExtra("msg_model", msg);
		BaseApplication.Instance.sendOrderedBroadcast(intent, null);
	}

	@Override
	public void receiveMessage(BaseMessageModel msgModel)
		throws Exception{
		// If the base handling throws, no new-message broadcast is sent.
		super.receiveMessage(msgModel);
		Intent intent = new Intent(CommonStatic.ACTION_RECEIVE_NEW_MESSAGE);
		intent.putExtra("msg_model", msgModel);
		BaseApplication.Instance.sendOrderedBroadcast(intent, null);
	}

	@Override
	protected void receivePackage(ReceivePackage pkg){
		// When logged out, a RuntimeException is thrown before base handling and before the flag-1
		// broadcast; otherwise every received package broadcasts flag 1 again.
		if(!authApi.isLogin())
			throw new RuntimeException("logout out!");
		super.receivePackage(pkg);

		//APNS 服务器连接通知
		Intent intent = new Intent(CommonStatic.ACTION_APNS_CONNECT_CHANGED);
		intent.putExtra("flag", 1);
		BaseApplication.Instance.sendLocalBroadcast(intent);
	}

	@Override
	public BaseMessageModel createMsgModel(String talkCompany,
	                                       String talkId, String talkName, int talkType, int msgType,
	                                       String content) {
		return createMsgModelStatic(talkCompany, talkId, talkName, talkType, msgType, content);
	}

	@Override
	public BaseMessageModel cloneMsgModel(BaseMessageModel sourceModel){
		// Deep copy through Parcel marshalling; the copy is always unmarshalled as a MessageModel
		// whatever the source's subtype.
		byte[] bs = ParcelableUtil.marshall(sourceModel);
		MessageModel cloneMsg = ParcelableUtil.unmarshall(bs, MessageModel.CREATOR);
		return cloneMsg;
	}
	
	@Override
	public BaseMessageModel generateUnregistMsg(BaseMessageModel srcMsg) {
		// Builds a local control message saying the target is unregistered, sent by the current
		// user. Its sendTime is the source's plus one, e.g. 1000 becomes 1001, and it is already
		// marked successful and read.
		String content = BaseApplication.Instance.getResources().getString(R.string._str_target_user_unregist);
		MessageModel msgCtr = new MessageModel();
		RandomGUID randomGUID = new RandomGUID();
    	msgCtr.setMsgId(randomGUID.valueAfterMD5);
    	msgCtr.setSendTime(srcMsg.getSendTime() + 1L);
    	msgCtr.setCreatedTime(System.currentTimeMillis());
    	msgCtr.setIsReceived(0);
    	msgCtr.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
    	msgCtr.setIsRead(1);
    	
    	msgCtr.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
    	msgCtr.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
    	msgCtr.setFromType(1);
    	
    	msgCtr.setToId(srcMsg.getToId());
    	msgCtr.setToName(srcMsg.getToName());
    	msgCtr.setToType(1);
    	
    	msgCtr.setTalkWithId(srcMsg.getTalkWithId());
    	msgCtr.setTalkWithName(srcMsg.getTalkWithName());
    	msgCtr.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
    	
    	msgCtr.setContent(content);
    	msgCtr.setKeyword(content);
    	msgCtr.setMsgType(BaseMessageModel.MSG_TYPE_CTRL);
    	return msgCtr;
	}
	
	@Override
	public void offLine(BaseMessageModel srcMsg) {
		// Only the talk id of the source message is carried to receivers.
		Intent intent = new Intent(CommonStatic.ACTION_CHAT_TARGET_OFF_LINE);
		intent.putExtra("talk_id", srcMsg.getTalkWithId());
		BaseApplication.Instance.sendLocalBroadcast(intent);
	}

	@Override
	public void receiveOffLineMsgEnd() {
		super.receiveOffLineMsgEnd();
		// After the base handling, the end of offline delivery is broadcast and the forced-login
		// flag is cleared.
		BaseApplication.Instance.sendOrderedBroadcast(new Intent(CommonStatic.ACTION_END_RECEIVE_OFF_LINE_MSG), null);
		SharedPrefManager pref = SharedPrefManager.getInstance(BaseApplication.Instance);
		pref.setIsApnsForceLogin(false);
	}

	@Override
	public void updateToken() throws Exception {
		// A false result from the token refresh is turned into an exception for the caller.
		if(!HttpRequestClient.updateToken())
			throw new Exception("message client:update token fail!");
	}

	@Override
	public BaseMessageModel parseJsonToMessage(String json) throws Exception {
		return MessageModel.parseJsonToMessage(json);
	}

	public static MessageModel createMsgModelStatic(String talkCompany,
                                                    String talkId, String talkName, int talkType, int msgType) {
		// New outgoing message: a random msgId, both timestamps set to now, status sending, marked
		// read, and the current user as sender; the recipient and the talk-with fields get the
		// same values.
		MessageModel msg = new MessageModel();
		RandomGUID randomGUID = new RandomGUID();
		msg.setMsgId(randomGUID.valueAfterMD5);
		msg.setSendTime(System.currentTimeMillis());
		msg.setCreatedTime(System.currentTimeMillis());
		msg.setIsReceived(0);
		msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
		msg.setIsRead(1);
		
		msg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
		msg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
		msg.setFromType(1);
		
		msg.setToCompany(talkCompany);
		msg.setToId(talkId);
		msg.setToName(talkName);
		msg.setToType(talkType);
		
		msg.setTalkWithCompany(talkCompany);
		msg.setTalkWithId(talkId);
		msg.setTalkWithName(talkName);
		msg.setTalkWithType(talkType);
		
		msg.setMsgType(msgType);
		
		return msg;
	}

	public static MessageModel createMsgModelStatic(String talkCompany,
                                                    String talkId, String talkName, int talkType, int msgType,
                                                    String content) {
		MessageModel msg = createMsgModelStatic(talkCompany,talkId, talkName, talkType, msgType);
		msg.setContent(content);
		// The keyword is derived from the finished model plus the current user id, so it is
		// generated only after the content is set.
		msg.setKeyword(BaseMessageModel.generateKeyword(msg, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
		return msg;
	}

	@Override
	protected void onError(Exception e){
		// Network errors are logged only when the compile-time flag is on; the base handler runs
		// either way.
		if(ATCompileUtil.LOG_NETWORK_ERROR){
			LogNetworkInfo.log(e);
		}
		super.onError(e);
	}

	public void sendMessageReadedInstruct(MessageReadedInstructModel messageReadedInstructModel) throws JSONException {
		// Deduplicates by talk target. The first queued read package for the same target decides:
		// if its lastSendTime is equal or newer (e.g. queued 500, new 500), the new one is
		// dropped. If it is older, the loop breaks and the new package is sent; the older one is
		// not removed here.
		synchronized (pkgList) {
			for(SendPackage tmpPkg : pkgList)
			{
				if(!(tmpPkg instanceof MessageReadedSendPackage))
					continue;
				MessageReadedSendPackage readedSendPackage = (MessageReadedSendPackage) tmpPkg;
				MessageReadedInstructModel tmpReadedInstructModel = readedSendPackage.getMessageReadedInstructModel();
				if(messageReadedInstructModel.equalsTalkWith(tmpReadedInstructModel)){
					if(messageReadedInstructModel.getLastSendTime() <= tmpReadedInstructModel.getLastSendTime())
						return; // 原来包不比现在包旧，直接return
					else
						break; // 原来包比现在包更旧，发送新包
				}
			}

			// 发包
			MessageReadedSendPackage pkg = new MessageReadedSendPackage(messageReadedInstructModel);
			// Retries are effectively unlimited, so the package stays queued until its receipt
			// arrives.
			pkg.setMaxTryCount(Integer.MAX_VALUE);
			sendPackage(pkg);
		}
	}

	public void receiveMessageReadedInstructReceipt(String msgId) {
		// The instruct is marked sent first, then only the first queued package with that msgId is
		// removed.
		MessageReadedInstructModel.sended(msgId);
		synchronized (pkgList) {
			for(Iterator<SendPackage> iterator = pkgList.iterator(); iterator.hasNext();)
			{
				SendPackage tmpPkg = iterator.next();
				if(!(tmpPkg instanceof MessageReadedSendPackage))
					continue;

				MessageReadedSendPackage readedSendPackage = (MessageReadedSendPackage) tmpPkg;
				MessageReadedInstructModel readedInstructModel = readedSendPackage.getMessageReadedInstructModel();
				if(readedInstructModel.getMsgId().equals(msgId)){
					iterator.remove();
					break;
				}
			}
		}
	}
	
	public void sendDMessage(DMessageModel msg, Method.Action cbSuccess, Method.Action cbFail){
		final MessageContent messageContent = msg.getMessageContent();
		// Content that is already prepared is sent on the calling thread. Otherwise a new thread
		// prepares it and then sends it. A failure there reports MSG_SEND_STATUS_FAIL through
		// sendedResult with a fresh toAAModel copy, and cbFail is not called on that path.
		if(messageContent.isPrepareSend()){
			sendMessage(msg.toAAModel(), cbSuccess, cbFail);
		}else{
			new Thread(){
				@Override
				public void run() {
					super.run();
					try {
						messageContent.doPrepare();
						sendMessage(msg.toAAModel(), cbSuccess, cbFail);
					} catch (Throwable e) {
						e.printStackTrace();
						sendedResult(msg.toAAModel(), BaseMessageModel.MSG_SEND_STATUS_FAIL);
					}
				}
			}.start();
		}
	}
}
