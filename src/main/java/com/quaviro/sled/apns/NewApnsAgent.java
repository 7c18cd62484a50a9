/*
 * Keeps a push-server session going for the messaging module. It owns a NewApnsConnector that
 * reads and writes framed APNSMessage packets, decodes each incoming packet by its cmd byte, and
 * hands chat messages, receipts and status to NewApnsService or to local broadcasts. Outgoing chat
 * messages are queued in mSendMsgQueue under mMsgQueueLock. A background thread started by the
 * constructor resends unacknowledged messages and reports them failed after several tries, while a
 * cmd 13 receipt removes them and reports success. When the connection drops, connectorDisconnect
 * discards the connector, and reconnect builds a new one.
 */
package com.quaviro.sled.apns;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Base64Util;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.SharedPrefManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewApnsAgent implements Runnable {
	/**
	 * Sent messages still waiting for a receipt, in send order; the resend thread, sendMessage and
	 * the cmd 13 handler read and change it only while holding mMsgQueueLock.
	 */
	private List<SendMsg> mSendMsgQueue = new ArrayList<SendMsg>();
	private Object mMsgQueueLock = new Object();
	private Context mContext;
	private NewApnsConnector mApnsConnector;
	private NewApnsService mApnsService;
	/**
	 * Loop flag for the resend thread; onDestroy clears it, so run ends after its current 2-second
	 * sleep.
	 */
	private boolean mIsAgentRunning = false;

	// apnsConnector连接的状态
	private boolean isConnected = false;

	public NewApnsAgent(Context ctx, NewApnsService service) {
		mContext = ctx;
		mApnsService = service;

		// The resend thread starts before the connector exists, so every send path checks
		// mApnsConnector for null and skips sending until it is set.
		mIsAgentRunning = true;
		// 开启tcp的sending message thread
		new Thread(this).start();

		mApnsConnector = new NewApnsConnector(this);
		// 建立bpns消息的接收连接
		mApnsConnector.doConnect();
	}
	
	public void onDestroy() {
		LogPrint.debug("agent destroy");
		mIsAgentRunning = false;
		if (mApnsConnector != null) {
			mApnsConnector.destroySocket();
		}
	}

	public void connectSuccess() {
		if (mApnsService != null) {
			mApnsService.connectSuccess();
		}
	}

	public void heartBeat() {
		if (mApnsConnector != null) {
			mApnsConnector.send(new APNSMessage((byte) 6,
					(byte) 0, null));
			LogPrint.debug("发送一个心跳");
		}
	}
	
	/**
	 * Called by the connector when its read loop ends or a write fails; after this the agent has
	 * no connector until reconnect runs.
	 */
	public void connectorDisconnect() {
		LogPrint.debug("agent connector disconnect");
		isConnected = false;
		destroyConnector();
	}
	
	/**
	 * Replaces mApnsConnector without destroying the old one; doConnect does nothing while the
	 * static connected or connecting flag is still set.
	 */
	public void reconnect() {
		LogPrint.debug("agent reconnect");
		mApnsConnector = new NewApnsConnector(this);
		// 建立bpns消息的接收连接
		mApnsConnector.doConnect();
	}

	public void destroyConnector() {
		LogPrint.debug("agent destroy socket");
		if (mApnsConnector != null) {
			mApnsConnector.destroySocket();
			mApnsConnector = null;
		}
	}

	/**
	 * Every 2 seconds, scans the queue for entries idle 6 s or more. Example: sendMessage sends at
	 * t=0 with sendCount 1; resends follow at about 6 s (2) and 12 s (3); at 18 s a count of 3
	 * only bumps this and every later entry by one without sending; resends follow at about 24 s
	 * (5) and 30 s (6); at about 36 s a count of 6 reports MSG_SEND_STATUS_FAIL and drops the
	 * entry. The fail and bump branches end this pass, while a resend goes on to the next entry.
	 */
	@Override
	public void run() {
		mIsAgentRunning = true;
		while (mIsAgentRunning) {
			synchronized (mMsgQueueLock) {
				for (int i = 0; i < mSendMsgQueue.size(); i++) {
					SendMsg sm = mSendMsgQueue.get(i);
					if (System.currentTimeMillis() - sm.lastSendTime >= 6 * 1000) {
						if (sm.sendCount >= 6) {
							LogPrint.debug("send fail");
							mApnsService.receiveOneMessage(sm.msg,
									BaseMessageModel.MSG_SEND_STATUS_FAIL, true);
							// The break right after removal keeps the index loop from stepping
							// past the entry that shifts into slot i; the remaining entries wait
							// for the next pass.
							mSendMsgQueue.remove(sm);
							break;
						}
						if (sm.sendCount == 3) {
							for (int j = i; j < mSendMsgQueue.size(); j++) {
								SendMsg m = mSendMsgQueue.get(j);
								m.addSendCount();
							}
							break;
						} else {
							try {
								String[] blocks = new String[1];
								// Rebuilt from the model on every resend, with content passed
								// through Base64Util.ests as in sendMessage(MessageModel); null
								// content is sent as an empty string.
								JSONObject sendJson = new JSONObject(sm.msg.getSendJson());
								sendJson.put("content", sm.msg.getContent() == null ? "" : Base64Util.ests(sm.msg.getContent()));
								blocks[0] = sendJson.toString();
								APNSMessage apnsMsg = new APNSMessage(
										(byte) 3, (byte) 0,
										blocks);
								sm.addSendCount();
								LogPrint.debug("resend count: " + sm.sendCount
										+ "; content: " + blocks[0]);
								if (mApnsConnector != null) {
									mApnsConnector.send(apnsMsg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理消息
	 * 
	 * @param apnsMsg
	 */
	public void dealRecvOneMessage(APNSMessage apnsMsg) {
		final byte cmd = apnsMsg.cmd();
		LogPrint.debug("接收到的消息的cmd: " + apnsMsg.cmd());
		// Unknown cmds match no case, and every call still ends with connectChanged(true), so any
		// packet from the server marks the agent connected.
		switch (cmd) {
		case 16: { // 心跳包的回复
			LogPrint.debug("心跳包的回复");
			if (mApnsService != null) {
				mApnsService.clearUnrepHeartBeatCount();
			}
			break;
		}
		case 6: { // 服务器心跳包
			LogPrint.debug("收到服务器心跳包");
			break;
		}
		case 1: { // 验证指令
			LogPrint.debug("收到验证指令");
			linkSocketVerify();
			break;
		}
		case 3: { // 新消息
			try {
				LogPrint.debug("收到新消息");
				String[] blocks = apnsMsg.blocks();
				if (blocks != null && blocks.length > 0) {
					// The content field arrives encoded; Base64Util.de decodes it, and new String
					// uses the platform default charset. If decoding throws, the message is still
					// delivered with its content as received.
					MessageModel msg = MessageModel.parseJsonToMessage(blocks[0]);
					String content = msg.getContent();
					try {
						byte[] contentBytes = Base64Util.de(content);
						content = new String(contentBytes);
						msg.setContent(content);
						LogPrint.debug(content);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The third argument is false for incoming messages and the generated notice,
					// and true for results about queued outgoing messages.
					mApnsService.receiveOneMessage(msg, BaseMessageModel.MSG_SEND_STATUS_SUCCESS, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case 13: { // 消息发送成功回执
			String[] blocks = apnsMsg.blocks();
			if (blocks != null && blocks.length > 0) {
				LogPrint.debug("消息发送成功回执" + blocks[0]);
				try {
					// The receipt JSON carries type, content (the acknowledged msgId) and time; a
					// missing key throws and the receipt is ignored. Only types 0, 1 and 2 are
					// matched against the queue.
					JSONObject json = new JSONObject(blocks[0]);
					int type = json.getInt("type");
					String msgId = json.getString("content");
					long time = json.getLong("time");

					switch (type) {
					case 0:
					case 1:
					case 2:
						synchronized (mMsgQueueLock) {
							for (SendMsg m : mSendMsgQueue) {
								if (m.msg.getMsgId().equals(msgId)) {
									MessageModel msg = m.msg;
									msg.setSendTime(time);
									// The break right after removal stops the for-each before its
									// iterator advances over the changed list; a msgId that
									// matches no entry leaves the queue unchanged.
									mSendMsgQueue.remove(m);
									mApnsService.receiveOneMessage(msg,
											BaseMessageModel.MSG_SEND_STATUS_SUCCESS, true);
									// For type 0 on a private chat, a local control message with
									// the target-user-unregistered text is added right after the
									// sent one.
									if (type == 0 && msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) {
										MessageModel msgCtr = generateUnregistMsg(msg);
										mApnsService.receiveOneMessage(msgCtr, BaseMessageModel.MSG_SEND_STATUS_SUCCESS, false);
									}
									else if (type == 1) {
										// online defaults to 1, so only an explicit 0 on a private
										// chat broadcasts ACTION_CHAT_TARGET_OFF_LINE with the
										// talk id.
										int isOnLine = 1;
										if (json.has("online")) {
											isOnLine = json.getInt("online");
										}
										if (isOnLine == 0 && msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) {
											LogPrint.debug("isOnLine: " + isOnLine);
											Intent intent = new Intent(CommonStatic.ACTION_CHAT_TARGET_OFF_LINE);
											intent.putExtra("talk_id", msg.getTalkWithId());
											CMBaseApplication.Instance.sendLocalBroadcast(intent);
										}
									}
									break;
								}
							}
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		case 99: // token过期
		{
			LogPrint.debug("token过期");
			try {
				// After a successful token refresh, re-enters this method with a synthetic cmd 1
				// so that linkSocketVerify sends a new verification; connectChanged(true) then
				// runs for both the inner and the outer call.
				if (HttpRequestClient.updateToken()) {
					dealRecvOneMessage(new APNSMessage(
							(byte) 1,
							(byte) 0, null));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case 97: { // 接收离线消息完成
			LogPrint.debug("接收离线消息完成");
			mContext.sendOrderedBroadcast(new Intent(
					CommonStatic.ACTION_END_RECEIVE_OFF_LINE_MSG), null);
			// Clears the forced-login flag that getVerifyContent sends as Force.
			SharedPrefManager.getInstance(CMBaseApplication.Instance).setIsApnsForceLogin(false);
			break;
		}
		case -55: { // 单设备登录，被下线
			try {
				LogPrint.debug("single_device:logout");
				String[] blocks = apnsMsg.blocks();
				if (blocks != null && blocks.length > 0) {
					LogPrint.debug("单设备:" + blocks[0]);
					JSONObject jsonObject = new JSONObject(blocks[0]);
					String device = JsonUtil.getString(jsonObject, "device");
					String timeString = JsonUtil.getString(jsonObject, "time");
					// timeString must match AppGlobal.sdf1; if parsing fails, the broadcast is
					// skipped.
					Date time = AppGlobal.sdf1.parse(timeString);
					
					Intent intent = new Intent(CommonStatic.ACTION_SINGLE_DEVICE);
					intent.putExtra("device", device);
					intent.putExtra("time", time);
					
					CMBaseApplication.Instance.sendLocalBroadcast(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		}
		connectChanged(true);
	}

	/**
	 * A queue entry pairing a message with its retry state. lastSendTime starts at creation, so
	 * the first resend check waits 6 s even when nothing was sent. equals compares msgIds, and
	 * List.remove(Object) relies on that match.
	 */
	private class SendMsg {
		public MessageModel msg;
		public long lastSendTime = 0;
		public int sendCount = 0;

		public SendMsg() {
			lastSendTime = System.currentTimeMillis();
		}

		@Override
		public boolean equals(Object o) {
			return msg.getMsgId().equals(((SendMsg) o).msg.getMsgId());
		}

		/**
		 * Each send, and each skipped attempt in the bump branch, comes through here and restarts
		 * the 6-second wait.
		 */
		public void addSendCount() {
			sendCount++;
			lastSendTime = System.currentTimeMillis();
		}
	}

	/**
	 * socket 连接后认证
	 */
	private void linkSocketVerify() {
		// Sends cmd 11 with the JSON from getVerifyContent only when both a logged-in user id and
		// an access token are stored; otherwise nothing is sent and no error is raised.
		try {
			String devId = DeviceUniqueIdFactory
					.generateDeviceUniqueId(mContext);
			String currUserId = SharedPrefManager.getInstance(mContext).getLoginUserId();
			if (currUserId != null) {
				String[] blocks = new String[1];
				String accessToken = SharedPrefManager.getInstance(mContext).getAccessToken().token;
				if (accessToken != null) {
					String versionName = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0).versionName;
					blocks[0] = getVerifyContent(devId, accessToken, versionName);
					APNSMessage apnsMsg = new APNSMessage(
							(byte) 11, (byte) 0, blocks);
					if (mApnsConnector != null) {
						mApnsConnector.send(apnsMsg);
					}
					LogPrint.debug("APNSAgent: registed devid:" + devId
							+ " userId:" + currUserId + " time:"
							+ System.currentTimeMillis());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*** 注册的数据格式 */
	public String getVerifyContent(String deviceId, String accessToken, String versionName) {
		// The device id fills both DeviceToken and DeviceUID; errors from put are only logged, so
		// a partly filled object can still be returned.
		JSONObject json = new JSONObject();
		try {
			json.put("DeviceName", "android");
			json.put("DeviceToken", deviceId);
			json.put("DeviceUID", deviceId);
			json.put("Version", versionName);
			json.put("AccessToken", accessToken);
			json.put("Force", SharedPrefManager.getInstance(CMBaseApplication.Instance).getIsApnsForceLogin());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public void sendMessage(MessageModel msg) {
		// While disconnected, this only requests the reconnect service and still queues the
		// message, so the resend loop can deliver it once a connector exists.
		if (!isConnected) {
			Intent intent = new Intent(CommonStatic.ACTION_APNS_RECONNECT_SERVICE);
			intent.setPackage(BaseApplication.Instance.getPackageName());
			CMBaseApplication.Instance.startService(intent);
		}
		synchronized (mMsgQueueLock) {
			try {
				String[] blocks = new String[1];
				JSONObject sendJson = new JSONObject(msg.getSendJson());
				sendJson.put("content", msg.getContent() == null ? "" : Base64Util.ests(msg.getContent()));
				blocks[0] = sendJson.toString();
				APNSMessage apnsMsg = new APNSMessage((byte) 3, (byte) 0, blocks);
				SendMsg sendMsg = new SendMsg();
				sendMsg.msg = msg;
				// Without a connector, the entry keeps sendCount 0 and is first sent by the resend
				// loop after 6 s.
				mSendMsgQueue.add(sendMsg);
				if (mApnsConnector != null) {
					sendMsg.addSendCount();
					mApnsConnector.send(apnsMsg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a prebuilt packet once, with no queueing or retry; without a connector the packet is
	 * dropped without notice.
	 */
	public void sendMessage(APNSMessage msg) {
		try {
			if (mApnsConnector != null) {
				mApnsConnector.send(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a control message that is already read and successful, from the logged-in user to the
	 * same private chat, with a sendTime one greater than the original's.
	 */
	private MessageModel generateUnregistMsg(MessageModel msg) {
		String content = mContext.getResources().getString(
				R.string._str_target_user_unregist);
		MessageModel msgCtr = new MessageModel();
		RandomGUID randomGUID = new RandomGUID();
		msgCtr.setMsgId(randomGUID.valueAfterMD5);
		msgCtr.setSendTime(msg.getSendTime() + 1);
		msgCtr.setCreatedTime(System.currentTimeMillis());
		msgCtr.setIsReceived(0);
		msgCtr.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
		msgCtr.setIsRead(1);
		msgCtr.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel()
				.getUserId());
		msgCtr.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel()
				.getName());
		msgCtr.setFromType(1);
		msgCtr.setToId(msg.getToId());
		msgCtr.setToName(msg.getToName());
		msgCtr.setToType(1);
		msgCtr.setTalkWithId(msg.getTalkWithId());
		msgCtr.setTalkWithName(msg.getTalkWithName());
		msgCtr.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
		msgCtr.setContent(content);
		msgCtr.setKeyword(content);
		msgCtr.setMsgType(BaseMessageModel.MSG_TYPE_CTRL);
		return msgCtr;
	}
	
	/**
	 * Broadcasts ACTION_APNS_CONNECT_CHANGED with flag 1 or 0 on every call, even when the state
	 * has not changed.
	 */
	public void connectChanged(boolean isConnected) {
		this.isConnected = isConnected;
		
		Intent intent = new Intent(CommonStatic.ACTION_APNS_CONNECT_CHANGED);
		if (isConnected) {
			intent.putExtra("flag", 1);
		} else {
			intent.putExtra("flag", 0);
		}
		CMBaseApplication.Instance.sendLocalBroadcast(intent);
	}
	
	public boolean isConnected() {
		return isConnected;
	}
}
