/*
 * Takes incoming chat messages, hands each to a background thread and routes it by conversation
 * type to a per-type processor, then batches the results into at most one system notification.
 * Each processor is wired to two listeners: the before-listener fills in and saves the message and
 * runs the receipt, bulletin, auto-answer and mention handlers, and the finish-listener refreshes
 * the conversation and queues the message. Queued messages sit in tempMsgList until the handler on
 * the push thread flushes them, either after one second with no new message or as soon as more
 * than 50 are waiting. The flush marks messages read, sends local broadcasts and may post a
 * notification through the inner APNSNotificationManager. tempMsgList is also the lock shared by
 * the dispatch thread and the flush thread. While offline messages are arriving, only the last
 * unread visible one is held back and queued.
 */
package com.quaviro.sled.apns;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;

import com.activeandroid.query.Update;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.apns.processor.AccountProcessor;
import com.quaviro.sled.apns.processor.GroupProcessor;
import com.quaviro.sled.apns.processor.OrgProcessor;
import com.quaviro.sled.apns.processor.PrivateProcessor;
import com.quaviro.sled.apns.processor.ProcessInterface;
import com.quaviro.sled.apns.processor.SystemProcessor;
import com.quaviro.sled.dao.ChatMsgHintBusinessCenterAccountManager;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.ChatMsgHintModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DChatConversationTagModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatDiskFileLoader;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.AutoAnswerManager;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.UserSettingUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single instance per process; all message state (batch list, offline flag, processors) lives on
 * it and is reached through getInstance.
 */
public class APNSMessageProcessor{
	/**
	 * App-cache key that processAtMsg sets to "1" when a group or org text message mentions the
	 * logged-in user by name; pushNotification prefixes the notification text whenever its value
	 * is non-empty.
	 */
	public static final String MSG_AT_FOR_NOTIFY_KEY = "MSG_AT_FOR_NOTIFY_KEY";

	private Context mContext = null;
	private static APNSMessageProcessor instance;
	/**
	 * Two dedicated threads: the message thread runs the per-message dispatch posted by process,
	 * and the push thread runs the batch-flush handler.
	 */
	protected static HandlerThread messageProcessThread = new HandlerThread("MessageProcessor");
	protected static Looper messageProcessLooper;
	protected static Handler messageProcessHandler;
	protected static HandlerThread pushProcessThread;
	protected static Looper pushProcessLooper;
	protected static Handler pushProcessHandler;
	static {
		// Started in the static initializer so both loopers exist before any instance builds its
		// handler field on pushProcessLooper; HandlerThread.getLooper blocks until the thread's
		// looper is ready.
		messageProcessThread.start();
		messageProcessLooper = messageProcessThread.getLooper();
		messageProcessHandler = new Handler(messageProcessLooper);
		
		pushProcessThread = new HandlerThread("PushProcessor");
		pushProcessThread.start();
		pushProcessLooper = pushProcessThread.getLooper();
		pushProcessHandler = new Handler(pushProcessLooper);
	}
	
	/**
	 * Lazily creates the singleton with the first context supplied; contexts passed on later calls
	 * are ignored.
	 */
	public static APNSMessageProcessor getInstance(Context ctx){
		if(instance==null){
			instance = new APNSMessageProcessor(ctx);
		}
		return instance;
	}

	/**
	 * Inner, non-static class so it can use the outer mContext for the sound setting, the resource
	 * URI and cancelling. It posts every notification under one id, so each new one replaces the
	 * one already shown.
	 */
	public class APNSNotificationManager {
		/**
		 * showNotification posts with the literal 100001, which equals this id, so
		 * cancelNotification removes that notification.
		 */
		public static final int NTF_ID = 100001;
		private MediaPlayer mediaPlayer = null;
		private Vibrator vibrator = null;
		private Context context;

		/**
		 * Filters run in order: control messages never notify; private and group messages stop
		 * when the chat-message setting is off; every type except account stops when the
		 * system-notify setting is off. Content is null when there are no unread messages, and
		 * then nothing is shown. The grade decides the extra sound in vibrateAndSound.
		 */
		public void pushNotification(Context context, MessageModel receiveMsg, int grade){
			if(receiveMsg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL) {
				return;
			}
			if(!ModuleApiManager.getSettingApi().getChatMsgState(context)
					&& (receiveMsg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE || receiveMsg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP)) {
				return;
			}
			if(!ModuleApiManager.getSettingApi().getSysNotifyState(context) && receiveMsg.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
				return;
			}
			this.context = context;
			String tickerText = getTickerText(receiveMsg);
			String[] ntfContent = getNtfContent(receiveMsg);
			if(ntfContent == null) return;

			// A non-empty cached mention flag adds a fixed prefix to the second line of the
			// notification text.
			final String atString = CMBaseApplication.aCache.getAsString(MSG_AT_FOR_NOTIFY_KEY);
			if(!TextUtils.isEmpty(atString)){
				ntfContent[1] = "[有人@我]" + ntfContent[1];
			}

			final String contentTitle = ntfContent[0];
			final String contentText = ntfContent[1];
			
			// check no disturbing time .
			// current date time.
            boolean isNoDisturbing = false;
			// Builds today's quiet window from the user's start and end times. Seconds are
			// appended as ":00" and ":59" so the whole end minute counts, e.g. 09:00 to 12:00
			// gives 09:00:00 to 12:00:59. A parse failure is caught and leaves isNoDisturbing
			// false.
			if(UserSettingUtil.isNoDisturbing()){
    			try {
    				Date now = new Date();
    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    				String dayNow = sdf.format(now);
    				String startTime = UserSettingUtil.getNoDisturbingStartTime();
    				String endTime = UserSettingUtil.getNoDisturbingEndTime();
    				
    				// destination time .
    				Date startDate = AppGlobal.sdf1.parse(dayNow + " " + startTime + ":00");
    				Date endDate = AppGlobal.sdf1.parse(dayNow + " " + endTime + ":59");
    				
    				List<Date[]> ranges = new ArrayList<Date[]>();
    				// Example: start 22:00 and end 07:00 gives a start later than the end, so the
    				// ranges become 22:00:00–23:59:59 and 00:00:00–07:00:59 of the same day; at
    				// 23:30 the first range matches.
    				if(startDate.before(endDate)){
    					ranges.add(new Date[]{startDate, endDate});
    				}
    				else{
    					// range crosses midnight: split into two ranges of the same day
    					ranges.add(new Date[]{startDate, AppGlobal.sdf1.parse(dayNow + " 23:59:59")});
    					ranges.add(new Date[]{AppGlobal.sdf1.parse(dayNow + " 00:00:00"), endDate});
    				}
    				for(Date[] r : ranges){
    					Date start = r[0];
    					Date end = r[1];

						// Strict after/before checks, so an instant exactly on a range boundary
						// counts as outside the window.
						if(now.after(start) && now.before(end)) {
							isNoDisturbing = true;
							break;
						}
    				}
    				
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
			
			// Vibration is skipped during the quiet window. The grade sound in vibrateAndSound
			// checks only the grade and the sound setting.
			vibrateAndSound(context, isNoDisturbing, grade);
			
			showNotification(context, isNoDisturbing, tickerText, contentTitle, contentText);
			LogPrint.debug("showNotification");
		}

		/**
		 * True only while the grade-sound player exists and is playing.
		 */
		public boolean isPlaying() {
			return mediaPlayer != null && mediaPlayer.isPlaying();
		}

		public void cancelNotification() {
			try {
				NotificationManager nfm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				nfm.cancel(NTF_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Builds "name: summary", and for group and org conversations "name sender: summary" by
		 * falling through into the private/account branch. Other conversation types get the bare
		 * talk-with name. Text longer than 50 characters is cut, e.g. 80 characters become the
		 * first 50 plus "...". Non-text types add a fixed marker or a brief taken from the
		 * message. If shared or mixed JSON fails to parse, nothing follows the colon.
		 */
		private String getTickerText(MessageModel msg) {
			String ret = msg.getTalkWithName();
			switch (msg.getTalkWithType()) {
			case BaseMessageModel.TALK_WITH_TYPE_GROUP:
			case BaseMessageModel.TALK_WITH_TYPE_ORG:
				ret += " " + msg.getFromName();
				// fall through
			case BaseMessageModel.TALK_WITH_TYPE_PRIVATE:
			case BaseMessageModel.TALK_WITH_TYPE_ACCOUNT:
				ret += ": ";
				if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_TEXT) {
					final String content = msg.getContent();
					int length = content.length();
					if (length > 50) {
						if (length > 50)
							length = 50;
						ret += content.substring(0, length) + "...";
					} else {
						ret += content;
					}
				} else {
					if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_IMAGE) {
						ret += "[图片]";
					} else if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_VOICE) {
						ret += "[语音]";
					} else if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_FILE) {
						ret += "[文件]";
					} else if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO) {
						ret += "[视频]";
					} else if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_AUDIO) {
						ret += "[音频]";
					} else if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_LOCATION) {
						ret += "[位置信息]";
					} else if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_SHARED) {
						try {
							String content = msg.getContent();
							JSONObject jsonObject = new JSONObject(content);
							ret += JsonUtil.getString(jsonObject, "brief");
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_COMMON_1) {
						ret += msg.getAppBrief();
					} else if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_BULLETIN) {
						ret += msg.getTitle();
					} else if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_NEW_DISK_SHARE) {
						ret += "["+com.quaviro.sled.atcompile.BaseApplication.Instance.getString(R.string._str_disk_name)+"文件]";
					} else if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_MIX){
						// Mixed content is a JSON array of parts; text parts add their content and
						// image parts add the image marker, in order. Parts of any other type add
						// nothing.
						try {
							StringBuilder sb = new StringBuilder();
							JSONArray jsonArray = new JSONArray(msg.getContent());
							int len = jsonArray.length();
							for(int i=0; i<len; ++i){
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								int msgType = jsonObject.getInt("msg_type");
								switch (msgType){
									case BaseMessageModel.MSG_TYPE_TEXT:
										String content = jsonObject.getString("content");
										sb.append(content);
										break;
									case BaseMessageModel.MSG_TYPE_IMAGE:
										sb.append("[图片]");
										break;
								}
							}
							ret += sb.toString();
						}catch (Exception e){
							e.printStackTrace();
						}
					} else {
						ret += msg.getAppBrief();
					}
				}

				break;
			}
			return ret;
		}

		/**
		 * Picks the notification title and text from the unread counts (index 0 holds senders,
		 * index 1 holds messages). Example: 3 senders with 7 messages gives the count summary; 1
		 * sender with 4 messages gives that name with 4; 1 sender with 1 message reuses the ticker
		 * text. With 0 senders it returns null.
		 */
		private String[] getNtfContent(MessageModel msg) {
			String[] ret = null;
			int[] unreadInfo = ChatConversationManager.getInstance().getUnreadInfo();
			int unreadedPersonNum = unreadInfo[0];
			int unreadedNum = unreadInfo[1];

			if (unreadedPersonNum > 1)
				ret = new String[] { context.getResources().getString(R.string._app_name),
						"" + unreadedPersonNum + "个联系人发来" + unreadedNum + "条信息。" };
			else if (unreadedPersonNum == 1)
				if (unreadedNum > 1) {
					ret = new String[] { context.getResources().getString(R.string._app_name),
							msg.getTalkWithName() + "发来" + unreadedNum + "条信息。" };
				} else {
					ret = new String[] { context.getResources().getString(R.string._app_name), getTickerText(msg) };
				}

			return ret;
		}

		/**
		 * The vibrator is looked up once and reused. The pattern alternates off and on starting
		 * with a wait: wait 100 ms, vibrate 200, wait 100, vibrate 300, and -1 means no repeat.
		 * Sound plays only when gradeLevel > 0 and the sound setting is on. Any failure is logged
		 * and swallowed.
		 */
		private void vibrateAndSound(Context context, boolean isNoDisturbing, int gradeLevel) {
			try {
				if (vibrator == null) {
					vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				}
				if (!isNoDisturbing && ModuleApiManager.getSettingApi().getVibrateState(context)) {
					long[] pattern = { 100, 200, 100, 300 };
					vibrator.vibrate(pattern, -1);
				}

				if(gradeLevel > 0) {
					// One player is created and reused; reset() must run before setDataSource
					// because a player that has already played cannot take a new source otherwise.
					if (mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
					if (ModuleApiManager.getSettingApi().getSoundState(mContext)) {
						mediaPlayer.reset();
						Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw._grade_notify);
						mediaPlayer.setDataSource(context, uri);
						mediaPlayer.prepare();
						mediaPlayer.start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The tap opens the main activity on the message-center tab with a from-notification flag.
		 * Lights are always on, the default sound only outside the quiet window with the sound
		 * setting on, and auto-cancel removes the notification when tapped.
		 */
		private void showNotification(Context context, boolean isNoDisturbing, String tickerText, String contentTitle, String contentText) {
			NotificationManager ntfMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = ModuleApiManager.getLauncherApi().makeMainActivityIntent(context);
			intent.putExtra("tabKey", MessageCenterFragment.class.getName());
			intent.putExtra("from_ntf", true);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			Notification ntf = new Notification.Builder(context).setTicker(tickerText).setSmallIcon(R.drawable._app_icon_notification)
					.setWhen(System.currentTimeMillis()).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(pendingIntent).build();

			ntf.defaults |= Notification.DEFAULT_LIGHTS;

			if (!isNoDisturbing && ModuleApiManager.getSettingApi().getSoundState(mContext)) {
				ntf.defaults |= Notification.DEFAULT_SOUND;
			}

			ntf.flags |= Notification.FLAG_AUTO_CANCEL;
			ntfMgr.notify(100001, ntf);
		}
	}

	private APNSNotificationManager apnsNtfMgr;

	/**
	 * Runs before each processor's handling. It marks the message as sent, overwrites its creation
	 * time with local receive time, starts downloads for media, and saves it. The receipt,
	 * bulletin, auto-answer and mention handlers run only when the save reports success. It always
	 * returns false.
	 */
	private ProcessInterface.BeforProcessListener beforProcessListener = new ProcessInterface.BeforProcessListener() {
		@Override
		public boolean process(MessageModel receiverMsg) {
			String currLoginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();

			receiverMsg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);

			receiverMsg.setCreatedTime(System.currentTimeMillis());

			if(receiverMsg.getMsgType() == BaseMessageModel.MSG_TYPE_AUDIO
					|| receiverMsg.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO
					|| receiverMsg.getMsgType() == BaseMessageModel.MSG_TYPE_VOICE
					|| receiverMsg.getMsgType() == BaseMessageModel.MSG_TYPE_IMAGE){
				NewChatDiskFileLoader.getInstance().downloadFile(receiverMsg);
			}else if(receiverMsg.getMsgType() == BaseMessageModel.MSG_TYPE_FILE && !TextUtils.isEmpty(receiverMsg.getFileName())){
				// a file with an image extension is handled as an image
				if(FileUtil.checkEndsWithInStringArray(receiverMsg.getFileName(), mContext.getResources().getStringArray(R.array.fileEndingImage))){
					NewChatDiskFileLoader.getInstance().downloadFile(receiverMsg);
					receiverMsg.setMsgType(BaseMessageModel.MSG_TYPE_IMAGE);
				}
			}

			String keyword = MessageModel.generateKeyword(receiverMsg, currLoginUserId);
			if(!TextUtils.isEmpty(keyword)){
				receiverMsg.setKeyword(keyword);
			}
			boolean isSavedMsg = ModuleApiManager.getMsgCenterApi().saveMessage(receiverMsg);
			if(isSavedMsg){
				processRptMsg(receiverMsg);
				processBulletinMsg(receiverMsg);
				processAutoAnswerMsg(receiverMsg);
				processAtMsg(receiverMsg);
			}
			return false;
		}
	};

	/**
	 * Runs after each processor's handling. The conversation's last message is refreshed first,
	 * even for cancel messages, which then stop. Invisible messages are never queued. While
	 * offline messages arrive, each unread visible one overwrites lastOffLineMsg, so only the
	 * latest is kept; otherwise the message joins the batch.
	 */
	private ProcessInterface.FinishProcessListener finishProcessListener = new ProcessInterface.FinishProcessListener() {
		@Override
		public void process(MessageModel bean) {
			ChatConversationManager.getInstance().refreshLastMessage(bean.getTalkWithId());

			if(bean.getMsgType() == BaseMessageModel.MSG_TYPE_CANCEL){
				return;
			}

			if (bean.getIsVisible()) {
				if (isRecievingOffLineMsg) {
					if (bean.getIsRead() == 0) {
						lastOffLineMsg = bean;
					}
				}else{
					addOneMsgToNotifyList(bean);
				}
			}
		}
	};

	/**
	 * Batch of messages waiting for the next flush, and the lock object shared by dispatch,
	 * queueing and flushing.
	 */
	private List<MessageModel> tempMsgList;

	/**
	 * Debounce: any pending flush is removed and a new one scheduled, so the flush fires one
	 * second after the last add. Example: ten messages 200 ms apart give one flush about a second
	 * after the tenth. Once the list holds more than 50, i.e. on the 51st add, the flush is sent
	 * at once.
	 */
	private void addOneMsgToNotifyList(MessageModel bean){
		LogPrint.debug("addOneMsgToNotifyList: ");
		synchronized (tempMsgList){
			handler.removeMessages(0);
			tempMsgList.add(bean);
			Message msg = handler.obtainMessage();
			msg.what = 0;
			if(tempMsgList.size() > 50){
				handler.sendMessage(msg);
			}else{
				handler.sendMessageDelayed(msg, 1000);
			}
		}
	}

	/**
	 * Processors are created on the first message of their type, and both listeners are attached
	 * at that moment.
	 */
	private ProcessInterface systemProcessor = null;

	private ProcessInterface privateProcessor = null;

	private ProcessInterface groupProcessor = null;

	private ProcessInterface orgProcessor = null;

	private ProcessInterface accountProcessor = null;

	/**
	 * Private; instances come only from getInstance.
	 */
	private APNSMessageProcessor(Context context) {
		mContext = context;
		apnsNtfMgr = new APNSNotificationManager();
		tempMsgList = new ArrayList<>();
	}
	
	/**
	 * While true, the finish-listener holds back unread visible messages instead of queueing them;
	 * see setRecievingOffLineMsg.
	 */
	private boolean isRecievingOffLineMsg = false;
	private MessageModel lastOffLineMsg = null;
	/**
	 * Flushes the batch on the push thread while holding the tempMsgList lock, so dispatch cannot
	 * add messages midway. authApi is fetched once, when the handler is created.
	 */
	private Handler handler = new Handler(pushProcessLooper){
		IAuthApi authApi = ModuleApiManager.getAuthApi();
		
		@Override
		public void handleMessage(Message msg) {
			synchronized(tempMsgList){
				try{
					int size = tempMsgList.size();
					if(size > 0){
						String[] idArray = new String[size];
						// Starts at 1 (read) and becomes 0 once the batch has an unread message
						// from someone else while logged in.
						int isReaded = 1;
						boolean showNotify = false;
					    int grade = 0;
					    
					    HashMap<String, Long> lastSendTimeForReaded = new HashMap<>();
					    for(int i=0;i<size;i++){
					    	MessageModel tmpMsg = tempMsgList.get(i);
					    	
					    	idArray[i] = tmpMsg.getMsgId();
							// A message can trigger a notification only if it is unread, the user
							// is logged in and it is not the user's own. It also needs the
							// conversation shown in MessageCenterFragment not to contain its
							// talk-with id (a substring check) or that value to end with "onStop".
							if (tmpMsg.getIsRead() == 0
									&& authApi.isLogin() && !tmpMsg.getFromId().equals(authApi.getLoginInfo().getUserId())
									) {
								isReaded = tmpMsg.getIsRead();
								String currTalkWithId = MessageCenterFragment.currTalkWithId;
								if(currTalkWithId == null || !currTalkWithId.contains(tmpMsg.getTalkWithId())
										|| currTalkWithId.endsWith("onStop")){
									showNotify = true;
								}
							}
							
							// grade becomes the highest account grade in the batch. When no
							// activity is active, the id of the message that raised it is cached
							// under GRADE_MSG_ID_KEY.
							if(tmpMsg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT){
								int tmpGrade = DAccountModel.getGrade(tmpMsg.getTalkWithId());
								if(tmpGrade > grade){
									grade = tmpGrade;
									if(!CMBaseActivity.isActive){
										CMBaseApplication.aCache.put("GRADE_MSG_ID_KEY", tmpMsg.getMsgId());
									}
								}
							}

							// keep the latest send time of the read messages per conversation.
							if(tmpMsg.getIsRead() == 1){
								Long sendTime = lastSendTimeForReaded.get(tmpMsg.getTalkWithId());
								if(sendTime == null || sendTime < tmpMsg.getSendTime()) {
									lastSendTimeForReaded.put(tmpMsg.getTalkWithId(), tmpMsg.getSendTime());
								}
							}
					    }
						// One read mark per conversation up to its newest read send time; e.g.
						// read messages in one conversation sent at 100 and 250 give a single call
						// with 250.
						for(Map.Entry<String, Long> entry : lastSendTimeForReaded.entrySet()){
							String talkWithId = entry.getKey();
							Long sendTime = entry.getValue();
							ModuleApiManager.getMsgCenterApi().setTargetTalkWithIdMessageReadedWithTime(talkWithId, sendTime);
						}

						// broadcast the ids of the received messages.
					    final Intent msgIntent = new Intent(CommonStatic.ACTION_RECEIVE_ONE_MSG);
					    // The ids of every batched message are broadcast, read or unread.
					    msgIntent.putExtra("msg_list", idArray);
						CMBaseApplication.Instance.sendLocalBroadcast(msgIntent);
						
						// broadcast the unread message change.
						final Intent msgIntent1 = new Intent(CommonStatic.ACTION_BT_BROADCAST);
						msgIntent1.putExtra("key", "link_unreadMessageChanged");
						// Only a single-message batch carries the conversation type, id and
						// message; larger batches send the key alone.
						if(size == 1){
							MessageModel msgModel = tempMsgList.get(0);
							msgIntent1.putExtra("talkWithType", msgModel.getTalkWithType());
							msgIntent1.putExtra("talkWithId", msgModel.getTalkWithId());
							msgIntent1.putExtra("msg", msgModel);
						}
						CMBaseApplication.Instance.sendLocalBroadcast(msgIntent1);

						if(showNotify){
							if(isReaded == 0) {
								MessageModel lastNotifyMsgModel = null;
								// Scans newest first and notifies for the first message whose
								// conversation is not muted; a conversation that cannot be found
								// counts as not muted. The batch-wide grade is passed even if it
								// came from another message.
								for(int i=tempMsgList.size()-1; i>=0; --i){
									MessageModel tmpMsgModel = tempMsgList.get(i);
									// find the DChatConv, its setting : noNotify .
									// find one msg that need to notify, exit .
									DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(tmpMsgModel.getTalkWithId());
									if(chatConversationModel != null && chatConversationModel.isNoNotify()){
										continue;
									}else{
										lastNotifyMsgModel = tmpMsgModel;
										break;
									}
								}
								if(lastNotifyMsgModel != null) {
									apnsNtfMgr.pushNotification(mContext, lastNotifyMsgModel, grade);
								}
							}
						}

					}
				}catch (Throwable e){
					e.printStackTrace();
				}
				
				tempMsgList.clear();
			}
		}
	};
	
	/**
	 * Returns false at once; the real work runs later on the message thread. Dispatch and the
	 * service start run under the tempMsgList lock, so they never interleave with a flush.
	 */
	public boolean process(final MessageModel bean){
		LogPrint.debug("process", "APNSMessageProcessor to string" + toString());
		messageProcessHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					LogPrint.debug("lock before");
					synchronized (tempMsgList) {
						LogPrint.debug("locked");
						switch (bean.getTalkWithType()) {
							case BaseMessageModel.TALK_WITH_TYPE_SYS:
								processSystem(bean);
								break;
							case BaseMessageModel.TALK_WITH_TYPE_PRIVATE:
								processPrivate(bean);
								break;
							case BaseMessageModel.TALK_WITH_TYPE_GROUP:
								processGroup(bean);
								break;
							case BaseMessageModel.TALK_WITH_TYPE_ORG:
								processOrg(bean);
								break;
							case BaseMessageModel.TALK_WITH_TYPE_ACCOUNT:
								processAccount(bean);
								break;
							default:
								break;
						}
						
						// Starts the service with the message id for every message, including
						// types the switch ignores; the package is set explicitly.
						Intent intent2 = new Intent(CommonStatic.ACTION_APNS_SEND_RPNTF_SERVICE);
						intent2.setPackage(BaseApplication.Instance.getPackageName());
						intent2.putExtra("msgId", bean.getMsgId());
						CMBaseApplication.Instance.startService(intent2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		return false;
	}

	/**
	 * Removes the single message notification through the inner manager.
	 */
	public void cancelNotification(){		
		apnsNtfMgr.cancelNotification();
	}
	
	/**
	 * Runs on the caller's thread. The stored send status is updated before the broadcast, so
	 * receivers that re-read the database see the new status.
	 */
	public void processSendResult(Context context, MessageModel msg)
	{
		Intent chatIntent = new Intent(CommonStatic.ACTION_SEND_MSG_RESPONSE);
		chatIntent.putExtra("msgId", msg.getMsgId());
		chatIntent.putExtra("result", msg.getSendStatus());
		chatIntent.putExtra("sendTime", msg.getSendTime());
		chatIntent.putExtra("from", "send_success");

		MessageOperateApi.updateMsgSendStatus(msg.getMsgId(), msg.getSendStatus());
		
		// for refreshing the read receipt icon.
		processRptMsg(msg);
		
		CMBaseApplication.Instance.sendLocalBroadcast(chatIntent);
	}
	
	/**
	 * A receipt message's content is a comma-separated list of message ids; e.g. "a,b" runs two
	 * updates that mark those rows' receipts as sent. Failures are logged and skipped.
	 */
	protected void processRptMsg(MessageModel msg){
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_RPT){
			String content = msg.getContent();
			try {
				String[] msgIds = content.split(",");
				for(String id : msgIds){
					new Update(MessageModel.class)
					.set("receipt_status=?", BaseMessageModel.RECEIPT_STATUS_SENDED)
					.where("msg_id=?", id).execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * handle bulletin message .
	 * @param msg
	 */
	public void processBulletinMsg(MessageModel msg) {
		// Content is JSON with bulletinId and title. When no top message exists for this message
		// id, one is reused by bulletin id or created, and the group's bulletin count goes up;
		// seeing the same message id again does not raise it. Title, conversation and ref id are
		// then written and a new-bulletin tag added. A missing field stops the method at that
		// point.
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_BULLETIN){
			String msgContent = msg.getContent();
			try {
				
				JSONObject jsonObject = new JSONObject(msgContent);
				String bulletinId = jsonObject.getString("bulletinId");
				TopMessageModel topMessageModel = TopMessageModel.getByMsgId(msg.getMsgId());
				if(topMessageModel == null) {
					topMessageModel = TopMessageModel.getByRefId(bulletinId);
					if(topMessageModel == null) {
						topMessageModel = new TopMessageModel();
					}
					topMessageModel.setMsgId(msg.getMsgId());
					topMessageModel.setCreatedDate(new Date());

					DGroupModel groupModel = DGroupModel.getById(msg.getTalkWithId());
					if(groupModel != null) {
						groupModel.setBulletinCount(groupModel.getBulletinCount() + 1);
						groupModel.save();
					}
				}
				topMessageModel.setTalkWithId(msg.getTalkWithId());
				topMessageModel.setRefId(bulletinId);
				topMessageModel.setTitle(jsonObject.getString("title"));
				topMessageModel.save();

				DChatConversationTagModel tagModel = new DChatConversationTagModel();
				tagModel.setKey("NEW_BULLETIN");
				tagModel.setValue("[最新公告]");
				ChatConversationManager.getInstance().addTag(msg.getTalkWithId(), tagModel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only complex messages whose JSON type is the auto-answer type register anything. Each
	 * contents entry must have action_param; if one lacks it, the whole list is dropped before it
	 * reaches AutoAnswerManager.
	 */
	public void processAutoAnswerMsg(MessageModel msg){
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_COMPLEX){
			try{
				String msgContent = msg.getContent();
				JSONObject jsonObject = new JSONObject(msgContent);
				int type = jsonObject.getInt("type");
				if(type != BaseMessageModel.MSG_TYPE_APP_AUTO_ANSWER)
					return;
				JSONArray contents = jsonObject.getJSONArray("contents");
				List<String> actionParamList = new ArrayList<String>();
				int len = contents.length();
				for(int i=0; i<len; ++i){
					String actionParam = contents.getJSONObject(i).getString("action_param");
					actionParamList.add(actionParam);
				}
				AutoAnswerManager.getInstance().add(msg.getTalkWithId(), actionParamList);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Two independent parts with separate catches, so a failure in the first does not stop the
	 * second. The first handles account messages from one fixed sender name. It saves a hint
	 * record and adds custom-read tags when the mention or approval attribute equals 1.
	 */
	public void processAtMsg(MessageModel msg){
		try{
			// business center account: mention and approval hints
			if(msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT && "业务大厅".equals(msg.getFromName())){
				ModuleApiManager.getBusinessCenterApi().getHasAtOrApproval();

				ChatMsgHintModel chatMsgHintModel = new ChatMsgHintModel();
				chatMsgHintModel.setMsgId(msg.getMsgId());
				chatMsgHintModel.setSaveTime(System.currentTimeMillis());
				chatMsgHintModel.setTalkWithId(msg.getTalkWithId());
				chatMsgHintModel.setTalkWithName(msg.getTalkWithName());

				ChatMsgHintBusinessCenterAccountManager.saveBusinessCenterModel(chatMsgHintModel);

				if((int)msg.getContentAttr("isMentionMe") == 1){
					DChatConversationTagModel tagModel = new DChatConversationTagModel();
					tagModel.setKey("AT_ME");
					tagModel.setValue("[有人@我]");
					tagModel.setReadType(DChatConversationTagModel.READ_TYPE_CUSTOM);
					ChatConversationManager.getInstance().addTag(msg.getTalkWithId(), tagModel);
				}

				if((int)msg.getContentAttr("isNeedApproval") == 1){
					DChatConversationTagModel tagModel = new DChatConversationTagModel();
					tagModel.setKey("WAIT_APPROVAL");
					tagModel.setValue("[待审核]");
					tagModel.setReadType(DChatConversationTagModel.READ_TYPE_CUSTOM);
					ChatConversationManager.getInstance().addTag(msg.getTalkWithId(), tagModel);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		// @[全体成员]、@[自已]
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_TEXT){
			if(msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP || msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG) {
				try {
					DUserModel loginUser = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
					if (loginUser.getUserId().equals(msg.getFromId())) {
						return;
					}

					Matcher matcher = PatternUtil.AT_PATTERN.matcher(msg.getContent());
					while (matcher.find()) {
						MatchResult result = matcher.toMatchResult();
						String atName = result.group(1);
						String loginUserName = loginUser.getName();
						if(TextUtils.isEmpty(atName)){
							continue;
						}
						if(atName.equals("全体成员")){
							DChatConversationTagModel tagModel = new DChatConversationTagModel();
							tagModel.setKey("AT_ALL");
							tagModel.setValue("[有全体消息]");
							ChatConversationManager.getInstance().addTag(msg.getTalkWithId(), tagModel);
							break;
						}else if(atName.equals(loginUserName)){
							DChatConversationTagModel tagModel = new DChatConversationTagModel();
							tagModel.setKey("AT_ME");
							tagModel.setValue("[有人@我]");
							ChatConversationManager.getInstance().addTag(msg.getTalkWithId(), tagModel);

							CMBaseApplication.aCache.put(APNSMessageProcessor.MSG_AT_FOR_NOTIFY_KEY, "1");

							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	/**
	 * process system.
	 * @param bean
	 * @return
	 */
	private boolean processSystem(MessageModel bean) {
		// Same lazy pattern as the other four processor methods: built with mContext on the first
		// message of this type, listeners attached once, then reused.
		if(systemProcessor == null){
			systemProcessor = new SystemProcessor(mContext);
			systemProcessor.setBeforProcessListener(beforProcessListener);
			systemProcessor.setFinishProcessListener(finishProcessListener);
		}
		return systemProcessor.process(bean);
	}

	/**
	 * process private.
	 * @param bean
	 * @return
	 */
	private boolean processPrivate(MessageModel bean) {
		if(privateProcessor == null){
			privateProcessor = new PrivateProcessor(mContext);
			privateProcessor.setBeforProcessListener(beforProcessListener);
			privateProcessor.setFinishProcessListener(finishProcessListener);
		}
		return privateProcessor.process(bean);
	}

	/**
	 * process group.
	 * @param bean
	 * @return
	 */
	private boolean processGroup(MessageModel bean) {
		if(groupProcessor == null){
			groupProcessor = new GroupProcessor(mContext);
			groupProcessor.setBeforProcessListener(beforProcessListener);
			groupProcessor.setFinishProcessListener(finishProcessListener);
		}
		return groupProcessor.process(bean);
	}

	/**
	 * process org.
	 * @param bean
	 * @return
	 */
	private boolean processOrg(MessageModel bean) {
		if(orgProcessor == null){
			orgProcessor = new OrgProcessor(mContext);
			orgProcessor.setBeforProcessListener(beforProcessListener);
			orgProcessor.setFinishProcessListener(finishProcessListener);
		}
		return orgProcessor.process(bean);
	}


	/**
	 * process account.
	 * @param bean
	 * @return
	 */
	private boolean processAccount(MessageModel bean) {
		if(accountProcessor == null){
			accountProcessor = new AccountProcessor(mContext);
			accountProcessor.setBeforProcessListener(beforProcessListener);
			accountProcessor.setFinishProcessListener(finishProcessListener);
		}
		return accountProcessor.process(bean);
	}


	/**
	 * Whether the finish-listener is currently holding back offline messages.
	 */
	public boolean isRecievingOffLineMsg() {
		return isRecievingOffLineMsg;
	}

	public void setRecievingOffLineMsg(boolean isRecievingOffLineMsg) {
		this.isRecievingOffLineMsg = isRecievingOffLineMsg;
		// Switching to false queues the held offline message, if any, and clears it, so only that
		// one message reaches the batch and the notification. Switching to true changes nothing
		// else.
		if(isRecievingOffLineMsg==false&&lastOffLineMsg!=null){
			addOneMsgToNotifyList(lastOffLineMsg);
			lastOffLineMsg = null;
		}
	}


}
