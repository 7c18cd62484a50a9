/*
 * Receives push-related broadcasts and posts each one to a single shared background HandlerThread,
 * so intents are processed off the main thread in arrival order. The task chooses its work by
 * action. Send results update the stored message and the conversation, and login success starts
 * the push service. A new message is processed only if it is not stored yet; otherwise the
 * ACTION_APNS_SEND_RPNTF_SERVICE service is started with its id. The other actions toggle
 * notification and offline-receiving state on APNSMessageProcessor.
 */
package com.quaviro.sled.apns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.LogPrint;

public class APNSBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Created once when the class loads and shared by every instance and by
	 * APNSBroadcastReceiverForManifest through handle.
	 */
	protected static HandlerThread handlerThread;
	protected static Looper handlerThreadLooper;
	protected static Handler handler;
	static {
		handlerThread = new HandlerThread("APNSBroadcastReceiver");
		handlerThread.start();
		handlerThreadLooper = handlerThread.getLooper();
		handler = new Handler(handlerThreadLooper);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			LogPrint.debug("APNSBroadcastReceiver onReceive: " + intent);
			handle(context, intent);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// RESULT_CANCELED is always set, even on failure, so the manifest receiver later in an
			// ordered broadcast skips this intent.
			setResultCode(Activity.RESULT_CANCELED);
		}
	}
	
	public static void handle(final Context context, final Intent intent) {
		if(intent != null) 
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Every exception is caught inside the task so that one bad intent does not
					// end the looper thread and stop later ones.
					try{
						APNSMessageProcessor processor = APNSMessageProcessor.getInstance(context);
						if(processor == null)
							return;
						if(intent.getAction().equals(CommonStatic.ACTION_MESSAGE_SEND_RESULT))//消息发送结果
						{
							MessageModel bean = intent.getParcelableExtra("msg_model");
							if(bean != null)
							{
								MessageOperateApi.updateMsgSendTime(bean);
								ChatConversationManager.getInstance().receiveMessage(bean.toDModel());
								processor.processSendResult(context, bean);
							}
								
						}
						else if(intent.getAction().equals(CommonStatic.ACTION_LOGIN_SUCCESS)) //用户登录成功
						{
							// 登录成功：启动推送连接（服务在登录前已建好，尚无连接）
							Intent start = new Intent(CommonStatic.ACTION_APNS_START_SERVICE);
							start.setPackage(BaseApplication.Instance.getPackageName());
							context.startService(start);
						}
						else if(intent.getAction().equals(CommonStatic.ACTION_RECEIVE_NEW_MESSAGE))//收到新消息
						{
							MessageModel bean = intent.getParcelableExtra("msg_model");
							if(bean != null)
							{
								String currLoginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
								// The message is bound to the current login user before the
								// duplicate check by id.
								bean.initWithCurrUser(currLoginUserId);
								String msgId = bean.getMsgId();
								if(!MessageOperateApi.isMsgExist(msgId)) //检查该消息是否存在sqlite数据库
								{
									processor.process(bean);
								}
								else
								{
									// For a duplicate marked as read, the conversation is marked
									// read up to that message's send time.
									if(bean.getIsRead() == 1)
										ModuleApiManager.getMsgCenterApi().setTargetTalkWithIdMessageReadedWithTime(bean.getTalkWithId(), bean.getSendTime());
									Intent intent2 = new Intent(CommonStatic.ACTION_APNS_SEND_RPNTF_SERVICE);
									intent2.setPackage(BaseApplication.Instance.getPackageName());
									intent2.putExtra("msgId", msgId);
									context.startService(intent2);
								}
							}
						}
						else if(intent.getAction().equals(CommonStatic.ACTION_CLEAR_NOTIFICATION)) //清除notification
						{
							processor.cancelNotification();
						}
						else if(intent.getAction().equals(CommonStatic.ACTION_START_RECEIVE_OFF_LINE_MSG)) //开始接收离线消息
						{
							processor.setRecievingOffLineMsg(true);
						}
						else if(intent.getAction().equals(CommonStatic.ACTION_END_RECEIVE_OFF_LINE_MSG)) //结束接收离线消息
						{
							processor.setRecievingOffLineMsg(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	}

}
