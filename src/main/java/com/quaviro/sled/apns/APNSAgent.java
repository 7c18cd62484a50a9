/*
 * Manages a long-lived push connection. The constructor starts a thread running run(), which
 * creates the APNSConnector and then loops over a queue of sent but unconfirmed messages,
 * resending them on a timer. sendMessage sends a message and queues it, and onRecvMessage handles
 * incoming commands: it joins on an authentication request, acknowledges new messages, and removes
 * queued messages when their receipt arrives. The mutex semaphore guards the queue across these
 * threads, and lock wakes the sender loop when the queue was empty. Channel and device id live in
 * a per-user SQLite config table, and callbacks such as onNotifiy, onDisconnect and info have
 * empty bodies here.
 */
package com.quaviro.sled.apns;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.setting.ServerSetting;
import com.quaviro.sled.util.Base64Util;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.SharedPrefManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 概述：用于管理长连接服务，抽象为 Agent 类，便于长连接服务的扩展
 */
public class APNSAgent implements Runnable
{	
	public APNSConnector mConnector;		// 与 APNS 服务器通信的连接
	private List<SendMsg> sendMsgList = new ArrayList<SendMsg>();	// 消息发送队列
	/**
	 * Stays false while the sender loop should keep running; only terminate sets it to true.
	 */
	private boolean		isClose = true;		
	/**
	 * Set after a successful join and by heartBeat; doConnect clears it before reconnecting.
	 */
	private boolean		isJoined = false;
	/**
	 * Starts with 0 permits: run blocks on it while the queue is empty, and sendMessage and
	 * terminate release it to wake the loop.
	 */
	private Semaphore lock = new Semaphore(0);
	private final Semaphore mutex = new Semaphore(1);

	/**
	 * Selects the per-user config database and is the monitor for setCfg; while it is null, config
	 * values are neither stored nor read.
	 */
	private String currUserId = null;
	
	protected Context mContext;
	public APNSAgent(Context context)
	{
		LogPrint.debug("apns agent init");
		mContext = context;
		currUserId = SharedPrefManager.getInstance(context).getLoginUserId();
		// The connector is created on this new thread inside run, so a doConnect call before run
		// has executed finds it null and returns false.
		new Thread(this).start();
	}
	
	public void run()
	{
		LogPrint.debug("apns agent run");
		isClose = false;
		if ( mConnector == null)
		{
			mConnector = new APNSConnector(this);
		}
		
		// Each pass takes the mutex, waits on lock if the queue is empty, and otherwise walks the
		// queue once, releases the mutex and sleeps 2 s. A message is therefore looked at about
		// every 2 s but resent only 6 s after its last send.
		while(!isClose)
		{
			try {
				mutex.acquire();
				int size = sendMsgList.size();
				info("msg queue size:" + size);
				if (size == 0) {
					mutex.release();
	            	lock.acquire();
	            	continue;
				}
				else {
					for (SendMsg m : sendMsgList) {						
			            // Example: last sent at 10000 ms and now 14000 ms, so 4000 < 6000 and the
			            // entry is skipped until at least 16000 ms.
			            if ((System.currentTimeMillis() - m.getLastSendTime()) < 1000 * 6) {
			            	//重发间隔
			            	continue;
			            }
			            // After five sends the message is reported as failed and dropped. The
			            // break ends the pass because the list was just modified during iteration.
			            if (m.sendCount >= 5) {
			            	//消息重发次数到达上限, 抛出失败
			            	LogPrint.debug("send fail");
			            	onNotifiy(true, BaseMessageModel.MSG_SEND_STATUS_FAIL, m.msg.getMsgId(), m.msg);
			            	sendMsgList.remove(m);
			            	break;
			            }
			            // At count 3 the connection is destroyed instead of resending, and every
			            // queued entry's count and timer are bumped. A message thus goes through
			            // resends 1, 2 and 3, a reconnect to 4, a last resend to 5, and then
			            // fails.
			            if (m.sendCount == 3) {
			            	//尝试重连
			            	if (mConnector != null) {
			            		mConnector.destroy(false);
							}
			            	for (SendMsg msg : sendMsgList) {
			            		msg.sendCount++;
			            		msg.setLastSendTime();
							}
			            	break;
			            }
			            // Rebuilt as command 3 with a single block of the send JSON, the same
			            // frame sendMessage builds.
			            String[] blocks = new String[1]; 
			            blocks[0] = m.msg.getSendJson();
			            APNSMessage apnsMsg = 
			            		new APNSMessage((byte) 3, (byte) 0, blocks);
			            m.sendCount++;
	            		m.setLastSendTime();
			            LogPrint.debug("resend count: " + m.sendCount + "; content: " + blocks[0]);
		        		try {
		        			if (mConnector != null) {
		        				mConnector.send(apnsMsg);
							}
			        	}
			        	catch(IOException e) {
			        		e.printStackTrace();
			        		// The entry stays queued with its raised count, so a later pass
			        		// retries it.
			        		onDisconnect();
			        		break;
			        	}
		            }					
                }
				mutex.release();
                Thread.sleep(1000 * 2);
			} catch (InterruptedException e) {
				mutex.release();
				lock.release();
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * 概述：建立与 APNS 服务器的长连接
	 * @param context 上下文参数
	 * @param ch 渠道参数
	 * @param devId 设备 ID 参数
	 */
	public boolean doConnect(Context context, String ch, String devId)
	{
		// Returns false when ch or devId is null or empty, or when the connector does not exist
		// yet. Both values are stored first so that onRecvMessage can read them back when the
		// server asks for authentication.
		boolean bSucc = false;
		isJoined = false;
		if ( ch == null || "".equals(ch) )
		{
			return bSucc;
		}
		setCfg("ch", ch);
		if ( devId == null || "".equals(devId) )
		{
			return bSucc;
		}
		setCfg("devId", devId);
		if ( mConnector != null )
		{
			mConnector.connect();
			bSucc = true;
		}
		return bSucc;
	}
		
	/**
	 * 概述：主动关闭与 APNS 服务器的长连接
	 */
	public void shutdown(boolean isLoginOut)
	{
		if ( mConnector != null )
		{
			mConnector.destroy(isLoginOut);
		}
	}
	
	/**
	 * Reports every queued message as failed and stops the loop. Releasing lock wakes run if it is
	 * blocked on an empty queue, so it can see isClose. Exceptions thrown while notifying are
	 * swallowed so that the stop still happens.
	 */
	public void terminate() {
		try
		{
			for (SendMsg m : sendMsgList) {
				onNotifiy(true, BaseMessageModel.MSG_SEND_STATUS_FAIL, m.msg.getMsgId(), m.msg);
			}
		}
		catch (Exception e) {}
		isClose = true;
		lock.release();
	}

	/**
	 * 概述：判断是否处于网络连接状态
	 * @return 返回网络连接的情况
	 */
	public boolean connected()
	{
		if ( mConnector != null )
		{
			return mConnector.isConnected();
		}
		return false;
	}
	
	/**
	 * 概述：登陆用户，即注册用户，分别将渠道参数和设备 ID 参数传递给 APNS  
	 * @param ch 渠道参数
	 * @param devId 设备 ID 参数
	 */ 
	private void join(String ch, String devId)
	{
		try
		{
			// The login user id is read again so that a user change since construction is picked
			// up; nothing is sent when no user is logged in.
			currUserId = SharedPrefManager.getInstance(mContext).getLoginUserId();
			if(currUserId != null)
			{
				String[] blocks = new String[1];
				String accessToken = SharedPrefManager.getInstance(mContext).getAccessToken().token;
				// Without a token, a service is started to update it instead of joining, and
				// isJoined stays false.
				if (accessToken != null) {
					String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
					blocks[0] = GetJoinBody(devId, accessToken, versionName);
					LogPrint.debug(blocks[0]);
					// The join frame is command 11 carrying the JSON from GetJoinBody.
					APNSMessage msg = new APNSMessage((byte) 11, (byte) 0, blocks);
					mConnector.send(msg);
					isJoined = true;
					info("APNSAgent: registed devid:" + devId + " userId:"+currUserId+ " time:" + System.currentTimeMillis());
				}
				else {
					mContext.startService(new Intent("com.token.UPDATE_ACCESS_TOKEN"));
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			onDisconnect();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			onDisconnect();
		}
	}
	
	/**
	 * 概述：发送消息，以文档形式将消息内容传递给 APNS 服务器
	 * @param msg 消息内容
	 */
	public void sendMessage(MessageModel msg)
	{
		String[] blocks = new String[1]; 
		blocks[0] = msg.getSendJson();
		APNSMessage apnsMsg = new APNSMessage((byte) 3, (byte) 0, blocks);	        
		// The message is queued before it is sent, so a fast receipt (command 13) can find it and
		// run can resend it. The SendMsg creation time counts as the first send, so the first
		// resend comes at least 6 s later. If the send throws, the entry still stays queued.
		try {
			SendMsg sendMsg = new SendMsg();
			sendMsg.msg = msg;
			try {
				mutex.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sendMsgList.add(sendMsg);
			mutex.release();
			lock.release();
			mConnector.send(apnsMsg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		info("APNSAgent: send msg (" + msg +")");
	}
	
	/**
	 * Queue entry that pairs a message with its send count and last send time.
	 */
	private class SendMsg
	{
		public MessageModel msg;
		public long lastSendTime = 0l;
		public int sendCount = 0;
		public SendMsg()
		{
			lastSendTime = System.currentTimeMillis();
		}
		@Override
		public boolean equals(Object o)
		{
			// Entries with the same message id are equal, which is what List.remove(Object)
			// matches on.
			return (this.msg.getMsgId().equals(((SendMsg)o).msg.getMsgId()));
		}
		public void setLastSendTime()
		{
			this.lastSendTime = System.currentTimeMillis();
		}
		public long getLastSendTime()
		{
			return this.lastSendTime;
		}
	}
	
	/**
	 * 概述：监听收到的文档消息
	 * @param apnsMsg APNSMessage
	 */
	public void onRecvMessage(APNSMessage apnsMsg)
	{
		// Any incoming frame counts as a sign of life, so the missed-heartbeat count and any
		// pending timeout check are cleared first.
		clearHeartBeatCount();
		byte cmd = apnsMsg.cmd();
		LogPrint.debug("onRecvMessage: " + apnsMsg.cmd());
		switch(cmd)
		{		
		// Commands 1 and 5 trigger a join with the stored channel and device id; missing values
		// are reported through err, but join still runs.
		case 1:
		case 5:
			LogPrint.debug("收到验证指令");
			String ch = getChannel();		
			String devId = getDevId();		
			if ( ch == null || devId == null )
			{
				LogPrint.debug("can't read ch or devId");
				err(new Exception("can't read ch or devId"));
			}
			join(ch, devId);	
			
			break;
		case 3://收到新消息
			try
			{
				LogPrint.debug("收到新消息");
				String[] blocks = apnsMsg.blocks();
				if ( blocks != null && blocks.length > 0)
				{
					MessageModel msg = MessageModel.parseJsonToMessage(blocks[0]);
					String content = msg.getContent();
					try {
						// Content arrives Base64-encoded; if decoding fails, the raw content is
						// kept and processing continues.
						byte[] contentBytes = Base64Util.de(content);
						content = new String(contentBytes);
						msg.setContent(content);
						LogPrint.debug(content);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					String[] replyBlocks = new String[1];
					replyBlocks[0] = msg.getMsgId();
					
					onNotifiy(false, BaseMessageModel.MSG_SEND_STATUS_SUCCESS, msg.getMsgId(), msg);
					
					// The acknowledgement is command 13 carrying only the message id.
					APNSMessage repApnsMsg = new APNSMessage(
			        		(byte) 13, (byte) 0, replyBlocks);
					if (mConnector != null) {
						mConnector.send(repApnsMsg);
					}
				}				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			break;
		
			
			//消息发送已到达自己的服务器后的回执
			/*
			 * 发送消息后，sendmsglist中有该消息
			 * 如果超过了发送时间，但还是没有返回此回执，就直接抛出消息发送识败的通知
			 * 发送的消息，收到这个回执后，将消息抛出并处理
			 * */
		case 13:
		{
			String[] blocks = apnsMsg.blocks();
			if ( blocks != null && blocks.length > 0 )
			{
				try {
					// The queue search and removal happen under the mutex so that run does not
					// iterate or change the list at the same time.
					mutex.acquire();
					JSONObject json =  new JSONObject(blocks[0]);
					LogPrint.debug("消息发送成功回执" + blocks[0]);
					int type  = json.getInt("type");
					String msgId = json.getString("content");
					// A receipt without "time" throws JSONException here and is ignored, even
					// though the value itself is not used.
					json.getString("time");
					long timeLong  = json.getLong("time_long");
					// Types 0 and 1 both stamp the server time on the queued message, remove it
					// and report success, while other types leave the queue alone. Type 0 on a
					// text message also produces a local control message. Type 1 reads "online",
					// defaulting to 1, and a 0 for a private chat broadcasts that the target is
					// offline.
					switch(type) 
					{
					case 0:
					case 1:
						//消息已经到达网关
						MessageModel msg = null;
						for (SendMsg m : sendMsgList) {
							if (m.msg.getMsgId().equals(msgId)) {
								msg = m.msg;
								msg.setSendTime(timeLong);
								sendMsgList.remove(m);
								break;
							}
						}
						if (msg != null) {
							onNotifiy(true, BaseMessageModel.MSG_SEND_STATUS_SUCCESS, msg.getMsgId(), msg);
							
							if(type == 0 && msg.getMsgType() == BaseMessageModel.MSG_TYPE_TEXT)
							{
								MessageModel msgCtr = generateUnregistMsg(msg);
								onNotifiy(false, BaseMessageModel.MSG_SEND_STATUS_SUCCESS, msg.getMsgId(), msgCtr);
								
							}
							//如果类型是回执，则是达到服务器
							else if (type == 1) {
								int online;
								if (json.has("online")) {
									online = json.getInt("online");
								}
								else {
									online = 1;
								}
								if (online == 0 && msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) 
								{
									LogPrint.debug("isOnLine: " + online);
									Intent intent = new Intent(CommonStatic.ACTION_CHAT_TARGET_OFF_LINE);
									intent.putExtra("talk_id", msg.getTalkWithId());
									CMBaseApplication.Instance.sendLocalBroadcast(intent);
								}
							}
						}
					}
					mutex.release();
				} catch (InterruptedException e) {
					mutex.release();
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					mutex.release();
				}
			}
			break;
		}
		case 97:
		{
			Intent intent = new Intent(CommonStatic.ACTION_END_RECEIVE_OFF_LINE_MSG);
			CMBaseApplication.Instance.sendLocalBroadcast(intent);
			break;
		}
		case 16:
			LogPrint.debug("心跳包的回复");
			break;
		case 6:
			LogPrint.debug("收到服务器心跳包");
			break;
		case 99://收到服务器accesstoken失效的消息
			LogPrint.debug("service return access token invaild");
			try {
				if(HttpRequestClient.updateToken())//更新token
				{
					// After a successful token refresh, a synthetic command 1 without blocks
					// reruns the authentication path, which calls join.
					onRecvMessage(new APNSMessage((byte) 1, (byte) 0, null));//验证
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}


	/**
	 * 收到APNS返回的用户被删除的错误码，生成用户被删除的消息队列Model
	 */
	private MessageModel generateUnregistMsg(MessageModel msgModel)
	{
		// Builds a new control message in the same private conversation with a random MD5-based
		// id, the original send time and localized text, already marked read and successful.
		String content = mContext.getResources().getString(R.string._str_target_user_unregist);
		MessageModel.generateKeyword(msgModel, currUserId);

		MessageModel msgCtr = new MessageModel();
		RandomGUID randomGUID = new RandomGUID();
		msgCtr.setMsgId(randomGUID.valueAfterMD5);
		msgCtr.setSendTime(msgModel.getSendTime());
		msgCtr.setCreatedTime(System.currentTimeMillis());
		msgCtr.setIsReceived(0);
		msgCtr.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
		msgCtr.setIsRead(1);
		msgCtr.setFromId(msgModel.getFromId());
		msgCtr.setFromName(msgModel.getFromName());
		msgCtr.setFromType(1);
		msgCtr.setToId(msgModel.getToId());
		msgCtr.setToName(msgModel.getToName());
		msgCtr.setToType(1);
		msgCtr.setTalkWithId(msgModel.getTalkWithId());
		msgCtr.setTalkWithName(msgModel.getTalkWithName());
		msgCtr.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
		msgCtr.setContent(content);
		msgCtr.setKeyword(content);
		msgCtr.setMsgType(BaseMessageModel.MSG_TYPE_CTRL);
		return msgCtr;
	}

	/**
	 * 概述：返回后台消息，提供接口 
	 */
	public void reset(){
		
	}
	
	/**
	 * 概述：监听接收到的消息，发出消息广播
	 * @param bSendRep 是否为发送回执
	 * @param sendType 发送结果
	 * @param msgId 消息 ID
	 * @param msg 消息内容
	 */
	public void onNotifiy(boolean bSendRep, int sendType, String msgId, MessageModel msg)
	{}
	
	/**
	 * 概述：消息发送错误，捕获错误信息参数，供调用者捕获错误进行相应处理
	 */
	public void onDisconnect()
	{}
		
	/**
	 * 概述：捕获普通消息参数
	 * @param s 消息内容
	 */
	public void info(String s)
	{}
	
	/**
	 * 概述：捕获错误消息参数
	 * @param e 错误内容
	 */
	public void err(Exception e)
	{}
	
	/**
	 * 概述：捕获错误限制参数
	 */
	public void onLimit()
	{}
	
	/**
	 * 概述：获取渠道参数
	 * @return 返回渠道参数
	 */
	public String getChannel()
	{
		// Returns null when no user is logged in, when no row exists, or when the lookup throws.
		try
		{
			return getCfg("ch");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * 概述：获取设备 ID 参数
	 * @return 返回设备 ID 参数
	 */
	public String getDevId()
	{
		try
		{
			return getCfg("devId");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		return null;
	}
	
	public String GetJoinBody(String deviceId, String accessToken, String VersionName)
	{
		// The device id fills both DeviceToken and DeviceUID. A JSONException stops filling, and
		// the fields put before it remain.
		JSONObject jbObject = new JSONObject();  
	    try {  
	    	jbObject.put("DeviceName", "android");
	    	jbObject.put("DeviceToken", deviceId);  
	    	jbObject.put("DeviceUID", deviceId);
	    	jbObject.put("Version", VersionName);
	    	jbObject.put("AccessToken", accessToken);
	        
	    } catch (JSONException ex) {  
	        ex.printStackTrace();  
	    }  
	    
	    return jbObject.toString();
	}						
	
	private static final int MSG_SEND_A_HB = 0;
	private static final int MSG_HB_TIME_OUT = 1;
	private static final int HB_OT_COUNT = 5;//超时次数
	private int hbCount = 0; // 心跳包未返回的次数
	private long hbOtTime = 0; // 心跳超时时间
	/**
	 * 概述：清除心跳包计数监听
	 */
	public void clearHeartBeatCount()
	{
		heartBeatHandler.removeMessages(MSG_HB_TIME_OUT);
		hbCount = 0;
	}
	
	/**
	 * Counts heartbeats sent since the last incoming frame. From the third one, a timeout check is
	 * posted 30 ms later, and that check destroys the connection once the count is at least
	 * HB_OT_COUNT. At about one heartbeat per 10 s with no reply, the check at count 5 tears the
	 * link down and resets the count. new Handler() binds to the constructing thread's Looper, so
	 * that thread must have one.
	 */
	Handler heartBeatHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				//发送一个心跳包
				case MSG_SEND_A_HB:
					hbCount++;
					if (hbCount >= 3) {
						heartBeatHandler.sendEmptyMessageDelayed(MSG_HB_TIME_OUT, 30);
						hbOtTime = System.currentTimeMillis();
					}
					break;
				case MSG_HB_TIME_OUT:
					LogPrint.error("heart beat reply time out, hb count: " + hbCount);
					//心跳超过五次
					{
						if (hbCount >= HB_OT_COUNT) {
							if (mConnector != null) {
								mConnector.destroy(false);
							}
							hbCount = 0;
						}
					}
					break;
				default:
					break;				
			}
		}
	};
	
	private long lastHeartBeat = 0; // 最近发送心跳包的时间
	/**
	 * 概述：检测是否需要发送心跳包，更新服务器的连接状态
	 */
	public void heartBeat()
	{
		try
		{
			if(!isJoined)
			{
				isJoined = true;
			}
			long time = System.currentTimeMillis();
			// At most one heartbeat goes out per 10 s; more frequent calls do nothing.
			if(time - lastHeartBeat > 10000L) // 心跳包的间隔不小于10s
			{
				//发送心跳, 并监听是否失去连接
				{				
					APNSMessage msg = new APNSMessage((byte) 6, (byte) 0, null);
					mConnector.send(msg);
					lastHeartBeat = System.currentTimeMillis();
					heartBeatHandler.sendEmptyMessage(MSG_SEND_A_HB);
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			onDisconnect();
		}
	}
	
	/**
	 * Each user gets a separate file named userId + "apns_config.db" with one name/value table;
	 * version 1 has no upgrade steps.
	 */
	private class CfgDB extends SQLiteOpenHelper
	{
		private static final int DB_VERSION = 1;
		public CfgDB(Context context, String userId) {
			this(context, userId+"apns_config.db", null, DB_VERSION);
		}

		public CfgDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS config (name VARCHAR PRIMARY KEY, val VARCHAR);";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	/**
	 * 概述：配置文档参数，指定 APNS 服务器的链接配置参数　
	 * @param name 种类参数
	 * @param val 控制参数
	 */
	public void setCfg(String name, String val)
	{
		if(currUserId != null)
		{
			synchronized(currUserId) //添加标识对每个userId进行同步
			{
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("val", val);
				CfgDB helper = new CfgDB(mContext, currUserId);
				SQLiteDatabase db = helper.getWritableDatabase();
				// name is the primary key, so replace inserts a new row or overwrites the existing
				// value.
				db.replace("config", null, values);
				db.close();
				helper.close();
			}
		}
	}
	
	/**
	 * 概述：获取配置文档内容
	 * @param name 配置文档种类参数
	 * @return String
	 */
	public String getCfg(String name) throws Exception
	{	
		// Returns null when no user is logged in or the name has no row; the database is opened
		// and closed on every call.
		String val = null;
		if(currUserId != null)
		{
			String columns[] = {"name", "val"};
			CfgDB helper = new CfgDB(mContext, currUserId);
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor cursor = db.query("config", columns, "name=?", new String[]{name}, 
					null, null, null);

			if(cursor.getCount()>0)
			{
				int idx = cursor.getColumnIndex("val");
				cursor.moveToPosition(0);
				val = cursor.getString(idx);
			}
			cursor.close();
			db.close();		
			helper.close();
		}
		
		return val;
	}
	
	public String getServerHost()
	{
		return ServerSetting.BPNSServerIP;
	}
	
	public int getServerPort()
	{
		return ServerSetting.BPNSServerPort;
	}
}
