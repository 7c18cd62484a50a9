/*
 * Keeps a chat screen's messages and their row views in step. Each message lives at the same index
 * in msgList, viewList and the cells of the NewRefreshScrollView, with the oldest message at index
 * 0. loadMsgs builds views for older history on a worker thread and prepends them on the UI
 * thread. addMsg and addMsgs append newer messages and skip any that equal one already shown,
 * while getView chooses a view class from the received flag, message type and app subtype.
 * checkNeedShowTime marks which messages show a time header, and two single-permit semaphores
 * guard scans and edits of the paired lists.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.view.View;

import com.quaviro.sled.activity.NewChatActivity;
import com.quaviro.sled.apns.processor.GroupProcessor;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.msgctr.chatview.ChatAppAutoAnswerView;
import com.quaviro.sled.msgctr.chatview.ChatAppDiskSharedView;
import com.quaviro.sled.msgctr.chatview.ChatAppFormatView;
import com.quaviro.sled.msgctr.chatview.ChatAppHtmlView;
import com.quaviro.sled.msgctr.chatview.ChatAppLinearView;
import com.quaviro.sled.msgctr.chatview.ChatAppRichTxtView;
import com.quaviro.sled.msgctr.chatview.ChatAppTxtView;
import com.quaviro.sled.msgctr.chatview.ChatBaseView;
import com.quaviro.sled.msgctr.chatview.ChatControlView;
import com.quaviro.sled.msgctr.chatview.ChatOtherCommon1View;
import com.quaviro.sled.msgctr.chatview.ChatOtherFileView;
import com.quaviro.sled.msgctr.chatview.ChatOtherLocationView;
import com.quaviro.sled.msgctr.chatview.ChatOtherMixView;
import com.quaviro.sled.msgctr.chatview.ChatOtherNewDiskSharedView;
import com.quaviro.sled.msgctr.chatview.ChatOtherPictureView;
import com.quaviro.sled.msgctr.chatview.ChatOtherSharedView;
import com.quaviro.sled.msgctr.chatview.ChatOtherTxtView;
import com.quaviro.sled.msgctr.chatview.ChatOtherVideoView;
import com.quaviro.sled.msgctr.chatview.ChatOtherVoiceView;
import com.quaviro.sled.msgctr.chatview.ChatSelfCommon1View;
import com.quaviro.sled.msgctr.chatview.ChatSelfFileView;
import com.quaviro.sled.msgctr.chatview.ChatSelfIvrInputView;
import com.quaviro.sled.msgctr.chatview.ChatSelfLocationView;
import com.quaviro.sled.msgctr.chatview.ChatSelfMixView;
import com.quaviro.sled.msgctr.chatview.ChatSelfNewDiskSharedView;
import com.quaviro.sled.msgctr.chatview.ChatSelfPictureView;
import com.quaviro.sled.msgctr.chatview.ChatSelfSharedView;
import com.quaviro.sled.msgctr.chatview.ChatSelfTxtView;
import com.quaviro.sled.msgctr.chatview.ChatSelfVideoView;
import com.quaviro.sled.msgctr.chatview.ChatSelfVoiceView;
import com.quaviro.sled.msgctr.chatview.ChatTipsView;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.ui.NewRefreshScrollView;
import com.quaviro.sled.util.LogPrint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewChatMsgAdapter {
	private Context context;
	private NewRefreshScrollView scrollView;
	/**
	 * Index i here always matches index i in viewList and the scroll view's cells, so every insert
	 * or remove must touch all three.
	 */
	private ArrayList<MessageModel> msgList;

	private ArrayList<ChatBaseView> viewList;
	
	/**
	 * Set by a running loadMsgs thread; a second loadMsgs that starts while it is true returns at
	 * once and never calls its callback.
	 */
	private boolean isLoadingMsg = false;
	/**
	 * Both semaphores start with one permit and act as mutexes; refreshMsg takes both, addMsgs and
	 * the voice listener take only addMsgLock, and loadMsgs takes only loadMsgLock.
	 */
	private Semaphore addMsgLock;
	private Semaphore loadMsgLock;
	
	private OnNotifyDataSetChanged notify;
	private NewChatManager chatMgr;
	

	/**
	 * 对话的语音播放监听：播放完后自动播放下一条未播放的接收语音
	 */
	protected ChatOtherVoiceView.Listener  otherVoiceListener = new ChatOtherVoiceView.Listener() {

		
		// Returns true only when it has queued playback of the next voice message; the caller gets
		// false when nothing was started.
		@Override
		public boolean onPlayComplete(final MessageModel msg) {

			// Nothing is chained once the chat screen is gone or closing.
			if(chatMgr.getActivityInstance() == null || chatMgr.getActivityInstance().isFinishing())
				return false;
			// A finished message from another conversation must not trigger playback in this one.
			if(!msg.getTalkWithId().equals(chatMgr.getTalkWithId()))
				return false;
			try{
				// Held while both lists are scanned, so addMsgs, which takes the same permit on
				// the UI thread, cannot shift indexes in between.
				addMsgLock.acquire();
				
				int index = -1;
				int len = msgList.size();

				for(int i = 0 ; i < len ; i++){
					MessageModel msgModel = msgList.get(i);

					if(msgModel.getMsgId().equals(msg.getMsgId())){
						index = i;
						break;
					}
				}
				// The finished message is no longer listed; this return still passes through the
				// finally block, so the permit is released.
				if(index == -1) return false;

				ChatBaseView v = null;
				len = viewList.size();
				// Stops at the first later received message of any type; for example, if the next
				// received message is text, nothing plays even when a voice message follows it.
				for(int i = index + 1 ; i < len ; i++){
					ChatBaseView baseView = viewList.get(i);

					if(baseView.getMsgModel().getIsReceived() != 0){
						v = baseView;
						break;
					}
				}

				if(v != null && v instanceof ChatOtherVoiceView){
					
					final ChatOtherVoiceView voiceView = (ChatOtherVoiceView)v;
					if(!voiceView.isPlayed()){
						// clickHandle runs on a later turn of the view's message queue, after this
						// method has returned and released the lock.
						voiceView.post(new Runnable() {
							
							@Override
							public void run() {
								voiceView.clickHandle();
							}
						});
						return true;
					}
				}
				return false;
			}catch(Exception e){
				e.printStackTrace();
				return false;
			} finally {
				addMsgLock.release();
			}
		}
	};

	public NewChatMsgAdapter(Context context, NewChatManager chatMgr, NewRefreshScrollView scrollView) {
		this.context = context;
		this.chatMgr = chatMgr;
		this.scrollView = scrollView;
		this.msgList = new ArrayList<>();
		this.viewList = new ArrayList<ChatBaseView>();
		addMsgLock = new Semaphore(1);
		loadMsgLock = new Semaphore(1);
	}
	 
	public OnNotifyDataSetChanged getNotify() {
		return notify;
	} 

	public void setNotify(OnNotifyDataSetChanged notify) {
		this.notify = notify;
	}
	/**
	 * Returns the oldest loaded message, or null before anything is loaded or after clearMsg.
	 */
	public MessageModel getFirstMsg(){
		return msgList == null || msgList.size() == 0 ? null : msgList.get(0);
	}

	public void onResume() {
		// Iterates a shallow copy so a view whose callback changes viewList does not break the
		// loop.
		ArrayList<ChatBaseView> cloneList = (ArrayList<ChatBaseView>)viewList.clone();
		for(ChatBaseView v : cloneList){
			v.onActivityResume();
		}
	}

	public void onPause() {
		ArrayList<ChatBaseView> cloneList = (ArrayList<ChatBaseView>)viewList.clone();
		for(ChatBaseView v : cloneList){
			v.onActivityPause();
		}
	}
	/**
	 * Empties all three collections together to keep their indexes aligned.
	 */
	public void clearMsg(){
		msgList.clear();
		viewList.clear();
		scrollView.clearAllCell();
	}
	/**
	 * Prepends an older page of messages; list must be ordered oldest first, and entries for which
	 * getView gives null (only null entries) are removed from the caller's list.
	 */
	public void loadMsgs(final List<MessageModel> list, final NewRefreshScrollView.LoadFinishCallback callback){
		LogPrint.debug("load msgs");
		// Content height before the prepend; the scroll restore below subtracts it from the new
		// height.
		final int oldListHeight = this.scrollView.scrollView.itemContainer.getHeight();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(isLoadingMsg){

					return;
				}
				isLoadingMsg = true;

				try{
					loadMsgLock.acquire();

					// Flags are set before setData so each new view is built with its final
					// time-header state; mode 1 may also change the current first message's flag.
					checkNeedShowTime(list, 1);
					
					final ArrayList<ChatBaseView> newViewList = new ArrayList<ChatBaseView>();

					for(int i = 0 ; i < list.size() ; i++){
						MessageModel msg = list.get(i);

						final ChatBaseView v = getView(msg);

						if(v != null){
							try{
								v.setData(msg);
							}catch(Throwable exception){
								exception.printStackTrace();
							}
							newViewList.add(v);
						}else{
							list.remove(i);

						}
					}
					// Views and lists are changed only on the UI thread; the worker thread only
					// builds the views.
					chatMgr.runOnUiThread(new Runnable() {
						@Override
						public void run() {	
							if(viewList.size() > 0)	{
								// checkNeedShowTime may have changed the old first message's time
								// flag, so its view refreshes before it stops being first.
								viewList.get(0).updateMsgTime();
							}
							
							// addAll at 0 keeps the page's order, so newViewList index i becomes
							// position i in viewList, msgList and the cells.
							viewList.addAll(0, newViewList);
							msgList.addAll(0, list);
							scrollView.loadCellStart();
							for(int i = 0 ; i < newViewList.size() ; i++){
								ChatBaseView v = newViewList.get(i);
								
								scrollView.addCell(v,i);
								v.addedToUi();
							}
							// The callback gets the number of views actually added.
							callback.loadFinish(newViewList.size());
							if(notify != null)
								notify.notifyDataSetChange();

							// keep the previously visible messages in place after prepending
							scrollView.scrollView.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									// Example: the old height was 2000 and is now 3200, so it
									// scrolls to 1200 and the message that was at the top stays in
									// view.
									scrollView.scrollView.scrollTo(0, scrollView.scrollView.itemContainer.getHeight() - oldListHeight);
								}
							}, 1);
						}
					});

					// Cleared as soon as the UI work is queued, not when it finishes.
					isLoadingMsg = false;
				}catch(Throwable e){
					e.printStackTrace();
				}finally{
					loadMsgLock.release();
				}
			}
		}).start();
	}
	/**
	 * Inserts one message at a given position; it does nothing for null or for a message that
	 * equals one already listed.
	 */
	public void addMsg(MessageModel msg, int index){
		if(msg == null)
			return; 
		for(int i = msgList.size() - 1 ; i >= 0 ; i--){
			MessageModel m = msgList.get(i);
			if(m.equals(msg))
				return;
		}
		ChatBaseView v = getView(msg);
		if(v != null){
			// The time flag is compared with the last listed message, even when index is not the
			// end.
			checkNeedShowTime(msg, 0);

			v.setData(msg);

			// The same index is used in all three collections to keep them aligned.
			viewList.add(index, v);
			msgList.add(index, msg);
			scrollView.addCell(v, index);
			v.addedToUi();
			if(notify != null)
				notify.notifyDataSetChange();
		}
	}
	/**
	 * Appends one message at the end, with the same duplicate and time-flag rules as the indexed
	 * overload.
	 */
	public void addMsg(MessageModel msg){
		if(msg == null)
			return; 
		for(int i = msgList.size() - 1 ; i >= 0 ; i--){
			MessageModel m = msgList.get(i);
			if(m.equals(msg))
				return;
		}
		ChatBaseView v = getView(msg);
		if(v != null){
			checkNeedShowTime(msg, 0);

			v.setData(msg);

			viewList.add(v);
			msgList.add(msg);
			scrollView.addCell(v);
			v.addedToUi();
			if(notify != null)
				notify.notifyDataSetChange();
		}
	}
	public void addMsgs(final List<MessageModel> list){
		addMsgs(list, null);
	}
	/**
	 * Time flags are computed on a worker thread against the current last message, then views are
	 * inserted on the UI thread; listener.initComplete runs whether or not anything was added, but
	 * not if an exception is thrown.
	 */
	public void addMsgs(final List<MessageModel> list, final NewChatActivity.MenuInitCompleteListener listener){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					checkNeedShowTime(list, 0);

					chatMgr.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								addMsgLock.acquire();	
								
								// Both scroll decisions are read before any cell is added, because
								// adding cells changes the answers.
								boolean needScroll = scrollView.needScrollToBottom();
								boolean needShowNewMsgTipFinal = scrollView.needShowNewMsgTip();
								final ArrayList<ChatBaseView> newViewList = new ArrayList<ChatBaseView>();
								
								for(int i = 0 ; i < list.size() ; i++){
									MessageModel msgModel = list.get(i);
									
									// Appends by default; offline mode can lower this below.
									int toIndex = msgList.size();

									// skip duplicates; while offline, insert before newer messages
									for(int j = msgList.size() - 1 ; j >= 0 ; j--){
										// Scanning down from the end, every newer message lowers
										// toIndex, which ends at the lowest such index; example:
										// listed times 10, 20, 30 and new time 15 give 2, then 1,
										// so the message is inserted at index 1.
										MessageModel tmpMsgModel = msgList.get(j);
										if(tmpMsgModel.equals(msgModel)){
											toIndex = -1; 
											// Removes the duplicate from the caller's list and
											// steps i back so the entry that slides into place is
											// not skipped; the later read-state check relies on
											// this pruned list.
											list.remove(i--);
											break;
										}else if(MessageService.getClient().isOffLine() && tmpMsgModel.getSendTime() > msgModel.getSendTime()){
											toIndex = j;
										}
									}
									if(toIndex == -1)
										continue;

									final ChatBaseView v = getView(msgModel);
									if(v != null){
										try{
											v.setData(msgModel);
										}catch(Throwable exception){
											exception.printStackTrace();
										}

										newViewList.add(v);
										// Insertion at toIndex keeps all three collections
										// aligned, even when it is not at the end.
										msgList.add(toIndex, msgModel);
										viewList.add(toIndex, v);
										scrollView.addCell(v, toIndex);
										v.addedToUi();
									}
								}
								// With nothing new there is no notify, tip or scroll, but the
								// listener is still told.
								if(newViewList.size() == 0){
									if(listener != null)
										listener.initComplete();
									return;
								}
								
								boolean needShowNewMsgTip = needShowNewMsgTipFinal;
								
								boolean lastMsgIsReadMsg = false;
								// The tip stays possible only if at least one new view is visible,
								// since hidden control views should not raise it.
								for(ChatBaseView view:newViewList) {
									if(view.getVisibility() != View.GONE){
										lastMsgIsReadMsg = true;
										break;
									}
								}
								
								if(lastMsgIsReadMsg)
								for(MessageModel msgModel:list) {
									if(msgModel.getIsRead() == 0){
										lastMsgIsReadMsg = true;	
									}
									else{
										lastMsgIsReadMsg = false;
									    break;
									}
								}

								// The tip shows only if the scroll view wanted it before
								// insertion, a new view is visible and all the new messages are
								// unread.
								needShowNewMsgTip &= lastMsgIsReadMsg;
								
								if(notify != null){
									notify.notifyDataSetChange();
								}
								if(needShowNewMsgTip){
									scrollView.showNewMsgTip();
								} 
								if(needScroll){
									scrollView.scrollToBottom(200);
								}
								if(listener != null)
									listener.initComplete(); 
							}catch(Exception e){
								e.printStackTrace();
							}finally{
								addMsgLock.release();

							}
						}
					});
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Replaces a message's view with a fresh one built from the stored copy; if no stored copy is
	 * found, the message is only removed.
	 */
	public void refreshMsg(final String msgId){
		chatMgr.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					// Both permits are taken on the UI thread, so this blocks until any holder of
					// either one lets go.
					addMsgLock.acquire();	
					loadMsgLock.acquire();
					
					int len = msgList.size();
					for(int i = 0 ; i < len ; i++){
						MessageModel msgModel = msgList.get(i);
						
						if(msgModel.getMsgId().equals(msgId)){
							scrollView.removeCellAt(i);
							viewList.remove(i);
							msgList.remove(i);
							
							MessageModel newMsgModel = MessageOperateApi.getMessageByMsgId(msgId);
							if(newMsgModel != null){
								ChatBaseView newView = getView(newMsgModel);
								scrollView.addCell(newView, i);
								viewList.add(i, newView);
								msgList.add(i, newMsgModel);
								newView.setData(newMsgModel);
							}
						}
					}								
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					addMsgLock.release();
					loadMsgLock.release();
				}
			}
		});
	}
	/**
	 * Removes the newest matching message from all three collections; with no match, nothing
	 * changes.
	 */
	public void delMsg(MessageModel msg){
		for(int i = msgList.size() - 1 ; i >= 0 ; i--){
			MessageModel m = msgList.get(i);
			if(m.equals(msg)){
				scrollView.removeCellAt(i);
				viewList.remove(i);
				msgList.remove(i);
				// A new first message has no earlier message to compare with, so it is forced to
				// show its time.
				if(i == 0 && viewList.size() > 0)
				{
					ChatBaseView v = viewList.get(0);
					MessageModel nextMsg = msgList.get(0);
					nextMsg.setNeedShowTime(true);
					v.updateMsgTime();
				}
				break;
			}
		}
	}
	public interface OnNotifyDataSetChanged{
		public void notifyDataSetChange();
	}

	
	/**
	 * Returns null only for a null message; every other message gets a view, with a hidden
	 * placeholder for unmapped types and subtypes.
	 */
	public ChatBaseView getView(MessageModel msg){
		
		ChatBaseView v = null;
		if(checkMsgInvalid(msg) == false)  {

			return v; 
		}
		// Only getIsReceived() == 1 counts as received; every other value takes the sent-side
		// branch.
		if(msg.getIsReceived() == 1){
			
			switch(msg.getMsgType())
			{
			case BaseMessageModel.MSG_TYPE_CTRL: { //控制消息
				boolean keepMsg = true;
				try{
					// On the received side, only group conversations run the control processor; a
					// false result hides the view, while an exception leaves it visible.
					if(msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP){
						keepMsg = GroupProcessor.processGroupCtrCore(context, msg);
					}
				}catch(Exception e){}
				v = new ChatControlView(context, chatMgr, msg);
				if(!keepMsg){
					v.setVisibility(View.GONE);
				}
			} break;
			case BaseMessageModel.MSG_TYPE_TEXT: {//文本消息
				v = new ChatOtherTxtView(context, chatMgr, msg);
			} break;
			case BaseMessageModel.MSG_TYPE_IMAGE: {//图片消息
				// content that is not JSON is shown as mixed content
				try {
					// Parsed only to test that the content is JSON; the object is thrown away.
					new JSONObject(msg.getContent());
					v = new ChatOtherPictureView(context, chatMgr, msg);
				} catch (Exception e) {
					e.printStackTrace();
					v = new ChatOtherMixView(context, chatMgr, msg);
				}
			} break;				
			case BaseMessageModel.MSG_TYPE_FILE: {// 文件消息
				// Received files whose name ends with a listed image ending are shown as pictures;
				// sent files always use the file view.
				String[] imgEndings = context.getResources().getStringArray(R.array.fileEndingImage);
				if(FileUtil.checkEndsWithInStringArray(msg.getFileName(), imgEndings)) {
					v = new ChatOtherPictureView(context, chatMgr, msg);
				}
				else {
					v = new ChatOtherFileView(context, chatMgr, msg);
				}
			} break;				
			case BaseMessageModel.MSG_TYPE_VIDEO: {
				v = new ChatOtherVideoView(context, chatMgr, msg);
			}  break;	
			case BaseMessageModel.MSG_TYPE_VOICE: {//语音消息
				ChatOtherVoiceView voiceView = new ChatOtherVoiceView(context, chatMgr, msg);
				
				
				// This listener lets a finished voice message start the next unplayed received
				// one.
				voiceView.setListener(otherVoiceListener);
				v = voiceView;
			}  break;				
			case BaseMessageModel.MSG_TYPE_LOCATION: {
				v = new ChatOtherLocationView(context, chatMgr, msg);
			}  break;
			case BaseMessageModel.MSG_TYPE_SHARED: {
				v = new ChatOtherSharedView(context, chatMgr, msg);
			} break; 
			case BaseMessageModel.MSG_TYPE_NEW_DISK_SHARE: {
				v = new ChatOtherNewDiskSharedView(context, chatMgr, msg);
			} break;
			case BaseMessageModel.MSG_TYPE_COMMON_1: {
				v = new ChatOtherCommon1View(context, chatMgr, msg);
			}  break;
			case BaseMessageModel.MSG_TYPE_MIX: { 
				v = new ChatOtherMixView(context, chatMgr, msg);
			}  break;
			case BaseMessageModel.MSG_TYPE_ERROR: {
				v = new ChatOtherTxtView(context, chatMgr, msg);
			} break;
			case BaseMessageModel.MSG_TYPE_COMPLEX: {
				// Subtypes not listed here leave v null and fall through to the hidden
				// placeholder.
				switch(msg.getAppMsgType()){
					case BaseMessageModel.MSG_TYPE_APP_TXT: v = new ChatAppTxtView(context, chatMgr, msg);break;
					case BaseMessageModel.MSG_TYPE_APP_HTML: v = new ChatAppHtmlView(context, chatMgr, msg);break;
					case BaseMessageModel.MSG_TYPE_APP_FORMAT: v = new ChatAppFormatView(context, chatMgr, msg);break;
					case BaseMessageModel.MSG_TYPE_APP_LINEAR: v = new ChatAppLinearView(context, chatMgr, msg);break;
					case BaseMessageModel.MSG_TYPE_APP_DISK_SHARED: v = new ChatAppDiskSharedView(context, chatMgr, msg);break;
					case BaseMessageModel.MSG_TYPE_APP_RICHTTXT: v = new ChatAppRichTxtView(context, chatMgr, msg);break;
					case BaseMessageModel.MSG_TYPE_APP_AUTO_ANSWER: v = new ChatAppAutoAnswerView(context, chatMgr, msg);break;
				}
			} break;
			}
		}else{
			
			switch(msg.getMsgType())
			{
			case BaseMessageModel.MSG_TYPE_CTRL: { //控制消息
				boolean keepMsg = true;
				try{
					// On the sent side, control messages are processed whatever the conversation
					// type.
					keepMsg = GroupProcessor.processGroupCtrCore(context, msg);
				}catch(Exception e){}
				v = new ChatControlView(context, chatMgr, msg);
				if(!keepMsg){
					v.setVisibility(View.GONE);
				}
			} break;
			// Pull-load tip rows are only handled in the sent-side branch.
			case BaseMessageModel.MSG_TYPE_PULL_LOAD_DATA:
			case BaseMessageModel.MSG_TYPE_PULL_LOAD_DATA_END: {
				v = new ChatTipsView(context, chatMgr, msg);
			}  break;
			case BaseMessageModel.MSG_TYPE_TEXT: {//文本消息
				v = new ChatSelfTxtView(context, chatMgr, msg);
			} break;
			case BaseMessageModel.MSG_TYPE_IMAGE: {//图片消息
				// content that is not JSON is shown as mixed content
				try {
					new JSONObject(msg.getContent());
					v = new ChatSelfPictureView(context, chatMgr, msg);
				} catch (Exception e) {
					e.printStackTrace();
					v = new ChatSelfMixView(context, chatMgr, msg);
				}
			} break;				
			case BaseMessageModel.MSG_TYPE_FILE: {// 文件消息
				v = new ChatSelfFileView(context, chatMgr, msg);
			} break;				
			case BaseMessageModel.MSG_TYPE_VIDEO: {//视频消息
				v = new ChatSelfVideoView(context, chatMgr, msg);
			}  break;	
			case BaseMessageModel.MSG_TYPE_VOICE: {//语音消息
				v = new ChatSelfVoiceView(context, chatMgr, msg);
			}  break;				
			case BaseMessageModel.MSG_TYPE_LOCATION: {
				v = new ChatSelfLocationView(context, chatMgr, msg);
			}  break;
			case BaseMessageModel.MSG_TYPE_NEW_DISK_SHARE: {
				v = new ChatSelfNewDiskSharedView(context, chatMgr, msg);
			} break;
			case BaseMessageModel.MSG_TYPE_SHARED: {
				v = new ChatSelfSharedView(context, chatMgr, msg);
			} break; 
			case BaseMessageModel.MSG_TYPE_COMMON_1: {
				v = new ChatSelfCommon1View(context, chatMgr, msg);
			}  break;
			case BaseMessageModel.MSG_TYPE_MIX: {
				v = new ChatSelfMixView(context, chatMgr, msg);
			}  break;
			case BaseMessageModel.MSG_TYPE_ERROR: {
				v = new ChatSelfTxtView(context, chatMgr, msg);
			}  break;
			case BaseMessageModel.MSG_TYPE_EVENT_WITH_UI: {
				v = new ChatSelfIvrInputView(context, chatMgr, msg);
			}  break;
			case BaseMessageModel.MSG_TYPE_COMPLEX: {
				switch(msg.getAppMsgType()){
					case BaseMessageModel.MSG_TYPE_APP_TXT: v = new ChatAppTxtView(context, chatMgr, msg);break;
					case BaseMessageModel.MSG_TYPE_APP_HTML: v = new ChatAppHtmlView(context, chatMgr, msg);break;
					case BaseMessageModel.MSG_TYPE_APP_FORMAT: v = new ChatAppFormatView(context, chatMgr, msg);break;
					case BaseMessageModel.MSG_TYPE_APP_LINEAR: v = new ChatAppLinearView(context, chatMgr, msg);break;
					case BaseMessageModel.MSG_TYPE_APP_DISK_SHARED: v = new ChatAppDiskSharedView(context, chatMgr, msg);break;
					case BaseMessageModel.MSG_TYPE_APP_RICHTTXT: v = new ChatAppRichTxtView(context, chatMgr, msg);break; 
				}
			}  break;
			}
		}
		// unknown types get a hidden placeholder view
		if(v == null){
			v = new ChatControlView(context, chatMgr, msg);
			v.setVisibility(View.GONE);
		}
		return v;
	}
	
	/**
	 * 测试用的 用来看视图效果
	 */
	protected MessageModel getTestMsg(MessageModel msg){
		// Overwrites the given model in place with a fixed id, rich-text content and complex type,
		// then returns the same object; if JSON building fails, the model may be only partly
		// changed.
		try {
			JSONArray contents = new JSONArray();
			JSONObject item = new JSONObject();
			item.put("action_type", 1);
			item.put("action_param", "www.baidu.com");
			JSONObject content = new JSONObject();
			content.put("title", "欢迎使用示例Link 2.0版");
			content.put("brief", "Link迎来产品诞生以来的重大升级--社交化与私密性并重的企业动态。Link诚邀各位披挂上线，关注他、@她、制造各类#话题#、穿梭动态的时空，亲身织入企业社交化协作的大网。");
			content.put("more", "点击查看全文");
			item.put("content", content);
			contents.put(item);
			
			JSONObject msgContent = new JSONObject();
			msgContent.put("contents", contents);
			msgContent.put("type", BaseMessageModel.MSG_TYPE_APP_RICHTTXT);
			msg.setMsgId("MSG_CTR_LOCAL_SYS_MSG");
			msg.setContent(msgContent.toString());
			msg.setMsgType(BaseMessageModel.MSG_TYPE_COMPLEX);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg;
	}
	
	/**
	 * Returns true if the message can be shown.
	 */
	private boolean checkMsgInvalid(MessageModel msg) {
		// Despite the method name, true means usable; the only unusable input is null.
		if(msg == null)
			return false;
		return true;
	}
		
	/**
	 * Wraps one message so it goes through the list rules.
	 */
	private void checkNeedShowTime(MessageModel msg, int msgAddOrLoad) {
		
		if(msg == null)
			return;
		
		List<MessageModel> list = new ArrayList<>();
		list.add(msg);
		checkNeedShowTime(list, msgAddOrLoad);
	}
	
	/**
	 * Mode 0 compares each new message with the one before it, starting from the last listed
	 * message; mode 1 compares within a loaded page and then re-checks the current first message;
	 * any other mode does nothing.
	 */
	private void checkNeedShowTime(List<MessageModel> list, int msgAddOrLoad) {
		
		if(list == null || list.size() <= 0)
			return;
		
		if(msgAddOrLoad == 0) {	//0:addMsg, 1: loadMsg
			// With nothing listed the baseline is 0, so the first message shows its time whenever
			// its send time is over 60000.
			long lastMsgSendTime = 0;
			if(msgList != null && msgList.size() > 0) {
				lastMsgSendTime = msgList.get(msgList.size() - 1).getSendTime();
			}
			
			for(int i = 0; i < list.size(); i++) {
				MessageModel msg = list.get(i);
				// Gaps over 60 seconds show the time; example: last 100000, then 150000 (gap
				// 50000, hidden unless exempt), then 230000 (gap 80000, shown).
				if(msg.getSendTime() - lastMsgSendTime > 60 * 1000)
					msg.setNeedShowTime(true);
				else{
					// Account conversations keep whatever flag they already had when the gap is
					// short.
					if(msg.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
						msg.setNeedShowTime(false);
				}
				lastMsgSendTime = msg.getSendTime();
			}
		}
		else if(msgAddOrLoad ==1) {
			// The page's first message keeps its existing flag; only later ones are recomputed.
			long lastMsgSendTime = list.get(0).getSendTime();
			
			for(int i = 1; i < list.size(); i++) {
				MessageModel msg = list.get(i);
				if(msg.getSendTime() - lastMsgSendTime > 60 * 1000)
					msg.setNeedShowTime(true);
				else {
					if(msg.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
						msg.setNeedShowTime(false);
				}
				lastMsgSendTime = msg.getSendTime();
			}
			
			if(msgList.size() > 0) {
				// Here the account exemption does not apply; example: the page ends at 500000 and
				// the listed first is at 530000, so the flag is cleared.
				if(msgList.get(0).getSendTime() - lastMsgSendTime > 60 * 1000)
					msgList.get(0).setNeedShowTime(true);
				else
					msgList.get(0).setNeedShowTime(false);
			}
		}
	}
	
	/**
	 * Maps progress to file status: negative means failed, 0 to 99 means in progress, exactly 100
	 * means completed, and above 100 stores the progress but leaves the status unchanged.
	 */
	public void updateFileProgress(final MessageModel newMsg, final int progress, final boolean isDownload){
		LogPrint.debug("prog: " + progress + "; isDownload: " + isDownload);
		chatMgr.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(newMsg == null)
					return;
				for(int i = msgList.size() - 1 ; i >= 0 ; i--){
					MessageModel msg = msgList.get(i);
					
					LogPrint.debug("update file progress");
					if(msg.equals(newMsg)){
						msg.setLoadProg(progress);	
						LogPrint.debug("update file progress " + msg.getMsgId());
						if(progress < 0){
							if(isDownload)
								msg.setFileStatus(BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED);
							else
								msg.setFileStatus(BaseMessageModel.FILE_STATUS_UPLOAD_FAILED);
						}
						else if(progress < 100){
							if(isDownload)
								msg.setFileStatus(BaseMessageModel.FILE_STATUS_DOWNLOADING);
							else
								msg.setFileStatus(BaseMessageModel.FILE_STATUS_UPLOADING);
						}
						else if(progress == 100){
							msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
						}
						
						// The view at the same index as the matched message belongs to it, because
						// of the alignment rule.
						final ChatBaseView v = viewList.get(i);	
						chatMgr.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								v.updateFileProgress(newMsg, progress, isDownload);
							}
						});
						break;
					}
				}
			}
		});
	}
	
	/**
	 * Every matching id gets the new send time; only an own message (getIsReceived() == 0) gets
	 * the status and ends the scan.
	 */
	public void updateSendStatus(final String msgId, final int status, final long sendTime){
		chatMgr.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(msgId == null|| msgId.trim().equals(""))
					return;

				LogPrint.debug("response id: " + msgId);
				for(int i = msgList.size() - 1 ; i >= 0 ; i--){
					MessageModel msg = msgList.get(i);
					if(msg.getMsgId().equals(msgId)){
						msg.setSendTime(sendTime);
						if(msg.getIsReceived() == 0){
							msg.setSendStatus(status);
						
							final ChatBaseView v = viewList.get(i);
							chatMgr.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									v.setSendStatus(status);
								}
							});
							break;
						}
					}
				}
			}
		});
	}
	
	/**
	 * Returns the live list, so a caller that changes it breaks its alignment with the views.
	 */
	public ArrayList<MessageModel> getMsgList(){
		return msgList;
	}
}
