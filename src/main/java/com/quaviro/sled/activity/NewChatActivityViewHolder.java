/*
 * Owns the chat screen's views for NewChatActivity. The constructor binds views and adds a
 * NewPageChat to the main layout, and most calls forward to that page. initData sets the target
 * id, type and name, then updates the title, background and contact card icon and checks the
 * target. onResume repeats initData only when the id changed or a refresh is forced, and both
 * paths send a pending send_msg extra from the intent. When a group or account record is missing
 * locally, checkTalkTargetIsValidForUI syncs it on a background thread and re-runs itself on the
 * UI thread with one less retry.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatDiskFileLoader;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.ui.NewPageChat;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.MarqueeTextView;

/**
 * 聊天窗口
 */
public class NewChatActivityViewHolder implements View.OnClickListener {
	/**
	 * Set by initData and by onResume's reload; chooses the branch in checkTalkTargetIsValidForUI
	 * and the contact card target.
	 */
	int targetType;
	/**
	 * Only TAB_CHAT is checked in onBackPressed, and tabIndex keeps that value in this class.
	 */
	private static final int TAB_CHAT = 0, TAB_WB = 1,TAB_NUM = 2;
	//根view
	private View rootLayout,btnTitle;
	NewChatActivity activity;
	NewChatManager chatManager;
	private ImageView btnContactCard;
	private ViewGroup mainLayout;
	private View arrowLeft,arrowRight,icNoDisturbingView;
	private TextView txtFullScreen;
	private MarqueeTextView uiTopTitle;
	int tabIndex = TAB_CHAT;
	private LinearLayout voiceTipsLayout; //听筒模式提示
	private NewPageChat pageChat;
	/**
	 * Current target id; onResume compares against it, so initData must set it before the first
	 * onResume, as onCreate does.
	 */
	String talkWithId;
	String talkWithName;
	/**
	 * Maps loader events to a progress value for the page: 0 on start, the reported value during
	 * transfer, 100 on success and -1 on failure.
	 */
	NewChatDiskFileLoader.OnFileLoaderListener listener = new NewChatDiskFileLoader.OnFileLoaderListener (){
		
		@Override
		public void loadSuccess(MessageModel msg, String localPath, boolean isDownLoad) {
			pageChat.updateFileProgress(msg, 100, isDownLoad);
		}
		
		@Override
		public void loadStarted(MessageModel msg, boolean isDownLoad) {
			pageChat.updateFileProgress(msg, 0, isDownLoad);
		}
		
		@Override
		public void loadProgress(MessageModel msg, int progress, boolean isDownLoad) {
			pageChat.updateFileProgress(msg, progress, isDownLoad);
		}
		
		@Override
		public void loadFailed(MessageModel msg, String error, boolean isDownLoad) {
			pageChat.updateFileProgress(msg, -1, isDownLoad);
		}
	};

	public NewChatActivityViewHolder(NewChatActivity activity, NewChatManager chatManager)
	{
		this.activity = activity;
		this.chatManager = chatManager;
		btnContactCard = (ImageView) activity.findViewById(R.id.chat_btn_contact_card);
		btnTitle = activity.findViewById(R.id.chat_btn_title);
		arrowLeft = activity.findViewById(R.id.chat_arrow_left);
		arrowRight = activity.findViewById(R.id.chat_arrow_right);
		chatActionView = activity.findViewById(R.id.chat_action_view);
		rootLayout = activity.findViewById(R.id.chat_root_layout);
		mainLayout = (ViewGroup) activity.findViewById(R.id.chat_main_layout);
		txtFullScreen = (TextView) activity.findViewById(R.id.chat_txt_full_screen);
		txtFullScreen.setMovementMethod(LinkMovementMethod.getInstance());
		uiTopTitle = (MarqueeTextView) activity.findViewById(R.id.head_bar_title_view);
		icNoDisturbingView = activity.findViewById(R.id.ic_no_disturbing_view);
		voiceTipsLayout = (LinearLayout)activity.findViewById(R.id.chat_tips_ear_speakerphone);
		// Created before the loader listener is registered, because the listener's callbacks write
		// to pageChat.
		pageChat = new NewPageChat(activity, chatManager);	
		// Registers on the loader singleton; onDestroy sets the listener back to null.
		NewChatDiskFileLoader.getInstance().setMsgDownUploadListener(listener);
		mainLayout.addView(pageChat);
	}
	public void onResume(int targetType, String talkId, String talkName, boolean forceRefresh)
	{
		// A null id finishes the activity without touching the page.
		if(talkId == null)
		{
			LogPrint.error("talkId is null");
			activity.finish();
			return;
		}
		else
		{
			activity.getIntent().getIntExtra("page_index", -1);
			
			pageChat.onResume();
			
			// Reload path. Example: resuming with id B while A is shown lands here, and the
			// pending message is sent once initComplete fires; id A again with isForceRefresh
			// false goes to the else branch.
			if(forceRefresh || !talkWithId.equals(talkId))
			{
				LogPrint.error("talkId change");
				this.targetType = targetType;
				this.talkWithId = talkId;
				this.talkWithName = talkName;
				initData(targetType, talkId, talkName, new NewChatActivity.MenuInitCompleteListener() {
					public void initComplete() {
						getSendMessage(activity.getIntent());
					}
				});
			}
			else
			{
				LogPrint.error("talkId no change");
				// On the first resume, the initData callback from onCreate already handles
				// send_msg, so only later resumes send it here.
				if(activity.enterChatBefore)
					getSendMessage(activity.getIntent());
			}
		}
	}
	public void onPause()
	{
		pageChat.onPause();
	}
	public void getSendMessage(Intent intent)
	{
		if(intent != null && intent.hasExtra("send_msg"))
		{
			MessageModel sendMsg = (MessageModel)intent.getParcelableExtra("send_msg");
			if(sendMsg != null)
			{
				// The extra is removed and the intent stored back, so the same message is not sent
				// again on the next resume.
				intent.removeExtra("send_msg");
				activity.setIntent(intent);
				pageChat.addAndSendMessage(sendMsg);
			}
		}
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			activity.finish();
		}
		else if(v.getId() == btnContactCard.getId())
		{
			// Opens the contact card for the current target; only service accounts also log an
			// analytics event.
			NewChatManager.gotoActivityContactCard(activity, targetType, talkWithId, false);
			if(targetType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT){
				EventLogHelper.onEvent(Event.ModuleCategory.ServiceAccount, "服务号", "查看名片", "消息中心",talkWithId,talkWithName);
			}
		}
		else if(v.getId() == btnTitle.getId())
		{
		}
		else if(v.getId() == R.id.chat_txt_full_screen_layout || v.getId() == R.id.chat_txt_full_screen)
		{
			// Tapping the full-screen text or its container hides the overlay.
			activity.findViewById(R.id.chat_txt_full_screen_layout).setVisibility(View.GONE);
		}
	}
	/**
	 * Hidden at the start of every target check and shown only for groups whose model has action
	 * params.
	 */
	protected View chatActionView;
	public void initData(int targetType, String talkWithId, String talkWithName, NewChatActivity.MenuInitCompleteListener listener)
	{
		this.talkWithId = talkWithId;
		this.targetType = targetType;
		this.talkWithName = talkWithName;
		// The listener is handed to the page, which decides when initComplete runs.
		pageChat.initPageChat(targetType, talkWithId, talkWithName, listener);
		uiTopTitle.setText(talkWithName);
		if(targetType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
		{
			rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.chat_bg_color_app));
		}
		else
		{
			rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.chat_bg_color_nor));
		}
		// Retry count 1 permits up to two background syncs, 1 to 0 to -1, where -1 does nothing;
		// for groups each retry follows only a successful sync.
		checkTalkTargetIsValidForUI(1);
		
		// Private chats and any other type keep the user icon; groups and orgs get the group icon.
		int contactCardIconResId = R.drawable.head_ic_contact_card_user_n;
		switch (targetType) {
		case BaseMessageModel.TALK_WITH_TYPE_PRIVATE:
			contactCardIconResId = R.drawable.head_ic_contact_card_user_n;
			break;
		case BaseMessageModel.TALK_WITH_TYPE_GROUP:
		case BaseMessageModel.TALK_WITH_TYPE_ORG:
			contactCardIconResId = R.drawable.head_ic_contact_card_group_n;
			break;
		}
		btnContactCard.setImageResource(contactCardIconResId);
	}
	

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		pageChat.onActivityResult(requestCode, resultCode, data);
	}
	
	public void initListener()
	{
		activity.findViewById(R.id.btn_back).setOnClickListener(this);
		activity.findViewById(R.id.chat_txt_full_screen_layout).setOnClickListener(this);
		txtFullScreen.setOnClickListener(this);
		btnContactCard.setOnClickListener(this);
		btnTitle.setOnClickListener(this);
	}
	public void updateTalkWithName(String talkWithName)
	{
		this.talkWithName = talkWithName;
		uiTopTitle.setText(talkWithName);
		// Keeps the holder's name, the header title and the page in step.
		pageChat.updateTalkWithName(talkWithName);
	}
	/**
	 * 添加新消息进聊天页并发送
	 */
	public void addAndSendMessage(MessageModel msgModel)
	{
		pageChat.addAndSendMessage(msgModel);
	}
	public void checkTalkTargetIsValidForUI(final int retryCount)
	{
		// A negative count makes the call a no-op, which ends the sync-and-retry chain.
		if(retryCount >= 0)
		{
			// Resets the background, do-not-disturb icon and action view first, so each type
			// branch only turns on what applies.
			rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.chat_bg_color_nor));
			icNoDisturbingView.setVisibility(View.GONE);
			chatActionView.setVisibility(View.GONE);
			switch (targetType) {
			case BaseMessageModel.TALK_WITH_TYPE_PRIVATE:
				btnContactCard.setVisibility(View.VISIBLE);
				pageChat.showBottomBar();
				break;
			
			case BaseMessageModel.TALK_WITH_TYPE_GROUP:
				pageChat.showBottomBar();
				// Groups flagged invalid in shared preferences hide the card and remove the
				// pull-to-load tips.
				if(SharedPrefManager.getInstance(activity).isGroupIdInvalid(talkWithId))
				{
					btnContactCard.setVisibility(View.GONE);
					pageChat.delPullToLoadNetworkMsgTips();
				}
				else
				{
					btnContactCard.setVisibility(View.VISIBLE);
					final DGroupModel groupModel = DGroupModel.getById(talkWithId);
					if(groupModel == null)
					{
						// No local record: sync in the background, and re-check with one less
						// retry only if the sync reported success and this activity is still the
						// current one.
						new Thread(){
							public void run() {
								try {
									boolean syncResult = ModuleApiManager.getContactApi().syncGroupData(talkWithId);
									if(syncResult && CMBaseActivity.currentActivity == activity)
									{
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												checkTalkTargetIsValidForUI(retryCount-1);
											}
										});
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							};
						}.start();
						// The card stays hidden until a retry finds the model.
						btnContactCard.setVisibility(View.GONE);
					}
					else
					{
						if(DGroupModel.isNoDisturbing(groupModel.getGroupId()))
							icNoDisturbingView.setVisibility(View.VISIBLE);
						// Empty action params hide the view and drop its click handler; otherwise
						// a click passes the params to the discovery API.
						if(TextUtils.isEmpty(groupModel.getActionParams()))
						{
							chatActionView.setVisibility(View.GONE);
							chatActionView.setOnClickListener(null);
						}
						else
						{
							chatActionView.setVisibility(View.VISIBLE);
							chatActionView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										ModuleApiManager.getDiscoveryApi().invoke(activity, groupModel.getActionParams(), null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				}
				break;
			case BaseMessageModel.TALK_WITH_TYPE_ORG:
				btnContactCard.setVisibility(View.VISIBLE);
				break;
			case BaseMessageModel.TALK_WITH_TYPE_ACCOUNT:
				// Without the account feature compiled in, the card is hidden.
				if(ATCompileUtil.ATContact.HAS_ACCOUNT)
				{
					DAccountModel accountModel = DAccountModel.getById(talkWithId);
					if(accountModel == null)
					{
						// Unlike the group branch, the retry runs whatever syncAccountData
						// returns, as long as this activity is current.
						new Thread(){
							public void run() {
								try {
									ModuleApiManager.getContactApi().syncAccountData(talkWithId);
									if(CMBaseActivity.currentActivity == activity)
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												checkTalkTargetIsValidForUI(retryCount-1);
											}
										});
								} catch (Exception e) {
									e.printStackTrace();
								}
							};
						}.start();
						
						btnContactCard.setVisibility(View.GONE);
					}
					else
					{
						// The title comes from the stored account name rather than the name passed
						// in the intent.
						uiTopTitle.setText(accountModel.getName());
						btnContactCard.setVisibility(View.VISIBLE);
						if(DAccountModel.isNoDisturbing(accountModel.getAccountId()))
							icNoDisturbingView.setVisibility(View.VISIBLE);
					}
					
				}
				else
				{
					btnContactCard.setVisibility(View.GONE);
				}
				// Accounts always get the app background, overriding the reset above.
				rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.chat_bg_color_app));
				break;
			}
		}
	}
	public void showTxtFullScreen(SpannableStringBuilder ssb)
	{
		activity.findViewById(R.id.chat_txt_full_screen_layout).setVisibility(View.VISIBLE);
		txtFullScreen.setText(ssb);
		
	}
	public void showOffLineTips()
	{
		// Shown for 2 seconds, then hidden by a delayed post on the page view.
		activity.findViewById(R.id.msgctr_chat_offline_tips).setVisibility(View.VISIBLE);
		pageChat.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				activity.findViewById(R.id.msgctr_chat_offline_tips).setVisibility(View.GONE);
			}
		}, 2000);
	}
	public void deleMessage(MessageModel msgModel)
	{
		pageChat.deleMessage(msgModel);
	}
	public void onDestroy() {
		pageChat.onDestroy();
		// Detaches from the loader singleton so its events no longer reach this page.
		NewChatDiskFileLoader.getInstance().setMsgDownUploadListener(null);
	}
	public boolean onBackPressed() {
		// True means the activity may close: false when the full-screen overlay was open and is
		// now hidden, otherwise the page's answer.
		boolean retValue = true;
		if (activity.findViewById(R.id.chat_txt_full_screen_layout).getVisibility() == View.VISIBLE) {
			activity.findViewById(R.id.chat_txt_full_screen_layout).setVisibility(View.GONE);
			retValue = false;
		} 
		else {
			int pageIndex = tabIndex;
			if(pageIndex == TAB_CHAT)
				retValue = pageChat.onBackPressed();
		}
		return retValue;
	}
	
	//听筒模式，扬声器模式UI提示
	public void setVoiceStyle(int style) {
		// Each call posts its own 2.5-second hide, so a second call at 2 s is hidden at 2.5 s by
		// the first timer. The tips layout's first child must be an ImageView and its second a
		// TextView; styles other than 0 or 1 keep the previous icon and text.
		voiceTipsLayout.setVisibility(View.VISIBLE);
		voiceTipsLayout.postDelayed(new Runnable() {
			public void run() {
				voiceTipsLayout.setVisibility(View.GONE);
			}
		}, 2500);

		// 0听筒模式1扬声器模式
		if (style == 0) {
			((ImageView) voiceTipsLayout.getChildAt(0)).setImageResource(R.drawable.icon_tips_ear);
			((TextView) voiceTipsLayout.getChildAt(1)).setText(R.string.msgctr_chat_tips_ear);
		} else if (style == 1) {
			((ImageView) voiceTipsLayout.getChildAt(0)).setImageResource(R.drawable.icon_tips_speakerphone);
			((TextView) voiceTipsLayout.getChildAt(1)).setText(R.string.msgctr_chat_tips_speakerphone);
		}
	}
}
