/*
 * Hosts one chat conversation. The target type, id, name and company come from the launching
 * intent and go to a NewChatManager subclass and to a NewChatActivityViewHolder, which owns the
 * views. Lifecycle callbacks forward to the view holder. onNewIntent only swaps the intent and
 * fields; the following onResume re-reads the intent, retargets the manager and lets the view
 * holder reload when the id changed or a refresh is forced. A local broadcast receiver registered
 * at creation shows the earpiece/speaker tip, shows the offline tip once, and refreshes the title
 * when the shown group changes.
 */
package com.quaviro.sled.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.utils.ChatVoicePlayer;

public class NewChatActivity extends CMBaseActivity {
	/**
	 * Static, so one manager is shared by every instance; each onCreate replaces it with one bound
	 * to that activity.
	 */
	public static NewChatManager chatMgr;
	
	NewChatActivityViewHolder viewHolder;
	
	int talkWithType;
	String talkWithId, talkWithName,talkWithCompany;
	/**
	 * Cleared in onCreate and set at the end of every onResume, so the view holder can tell the
	 * first resume (where initData's callback already handles the pending send) from later ones.
	 */
	boolean enterChatBefore = false; //是否已进入过该ACTIVITY
	
	/**
	 * Icon and title arrays are parallel by index: this pair has five entries, and the ...1 pair
	 * is the four-entry variant without the entry whose title comes from a string resource.
	 */
	public static final int[] MENU_ICON_RES_ARR = new int[] { R.drawable.chat_menu_item_local_pic_selector,
			R.drawable.chat_menu_item_take_photo_selector,
			R.drawable.chat_menu_item_location_selector,
			R.drawable.chat_menu_item_disk_selector,
			R.drawable.chat_menu_item_local_file_selector };

	/**
	 * Built during class initialisation, so BaseApplication.Instance must already be set before
	 * this class is first used.
	 */
	public static final String[] MENU_TITLE_RES_ARR = new String[] { "图片", "拍照", "位置", BaseApplication.Instance.getString(R.string._str_disk_name), "文件" };

	public static final int[] MENU_ICON_RES_ARR1 = new int[] { R.drawable.chat_menu_item_local_pic_selector,
			R.drawable.chat_menu_item_take_photo_selector,
			R.drawable.chat_menu_item_location_selector, R.drawable.chat_menu_item_local_file_selector };

	public static final String[] MENU_TITLE_RES_ARR1 = new String[] { "图片", "拍照", "位置", "文件" };
	/**
	 * The offline tip is shown at most once per activity instance. The flag is set only when the
	 * broadcast is for the current chat, so an offline broadcast for another chat is ignored.
	 */
	boolean hasShowOffLine = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		talkWithType = getIntent().getIntExtra("target_type", BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
		talkWithId = getIntent().getStringExtra("id");
		talkWithName = getIntent().getStringExtra("name");
		talkWithCompany = getIntent().getStringExtra("company");
		// The overrides route full-screen text and message deletion to viewHolder, which they read
		// only when called; it is assigned on the next statement.
		chatMgr = new NewChatManager(this, talkWithCompany, talkWithId, talkWithName, talkWithType)
		{
			@Override
			public void showTxtFullScreen(SpannableStringBuilder content) {
				viewHolder.showTxtFullScreen(content);
			}
			@Override
			public void deleteMessage(MessageModel msg) {
				// Deletes through the manager first, then removes the message from the page.
				super.deleteMessage(msg);
				viewHolder.deleMessage(msg);
			}
		};
		viewHolder = new NewChatActivityViewHolder(this, chatMgr);
		// Needs viewHolder to exist; the completion callback sends any message carried in the
		// intent's send_msg extra.
		initData();
		initListener();
		enterChatBefore = false;
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Publishes the foreground conversation to MessageCenterFragment; the "_onresume" suffix
		// differs from the "_onStop" one written when the activity stops.
		MessageCenterFragment.currTalkWithId = talkWithId + "_onresume";
		Intent intent = getIntent();
		if(intent != null)
		{
			// Read from getIntent(), which onNewIntent replaces, so a relaunch with another target
			// is picked up here.
			int type = getIntent().getIntExtra("target_type", BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
			String talkId = getIntent().getStringExtra("id");
			String talkName = getIntent().getStringExtra("name");
			String talkWithCompany = getIntent().getStringExtra("company");
			boolean isForceRefresh = getIntent().getBooleanExtra("isForceRefresh", false);//启动是否刷新消息
			chatMgr.updateTolkTarget(talkWithCompany, talkId, talkName, type);
			LogPrint.debug("name: "+talkName);
			viewHolder.onResume(type, talkId, talkName, isForceRefresh);
			chatMgr.setTargetTalkWithIdDataReaded();
			// Clears the flag so a later resume with the same intent does not force another
			// reload.
			getIntent().putExtra("isForceRefresh", false);
		}
		enterChatBefore = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		viewHolder.onPause();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only stores the new intent and fields; the view switch happens in the onResume that
		// follows.
		setIntent(intent);
		talkWithType = intent.getIntExtra("target_type", BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
		talkWithId = intent.getStringExtra("id");
		talkWithName = intent.getStringExtra("name");
		talkWithCompany = intent.getStringExtra("company");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LogPrint.debug("onStop");
		// Stops any voice message playback once the chat is no longer visible.
		ChatVoicePlayer.getInstance(getApplicationContext()).stopVoice();
		MessageCenterFragment.currTalkWithId = talkWithId+ "_onStop";
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		viewHolder.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		viewHolder.onActivityResult(requestCode, resultCode, data);
	}
	protected void initData()
	{
		viewHolder.initData(talkWithType, talkWithId, talkWithName, new MenuInitCompleteListener() {
			@Override
			public void initComplete() {
				// Runs when the page signals completion and consumes a send_msg extra from the
				// current intent.
				viewHolder.getSendMessage(getIntent());
			}
		});
	}
	public interface MenuInitCompleteListener
	{
		public void initComplete();
	}
	private void initListener()
	{
		viewHolder.initListener();
		IntentFilter voicePlayTypeChangedFilter = new IntentFilter();
		voicePlayTypeChangedFilter.addAction(ChatVoicePlayer.ACTION_VOICE_SPEAKERPHONE);
		voicePlayTypeChangedFilter.addAction(ChatVoicePlayer.ACTION_VOICE_EAR);
		
		voicePlayTypeChangedFilter.addAction(DGroupModel.GROUP_SINGLE_CHANGED);
		voicePlayTypeChangedFilter.addAction(CommonStatic.ACTION_CHAT_TARGET_OFF_LINE);
		
		// One receiver handles all four actions, dispatching on the action string.
		registerLocalBroadcastReceiver(voicePlayTypeChangeReceiver, voicePlayTypeChangedFilter);
	}
	
	private BroadcastReceiver voicePlayTypeChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ChatVoicePlayer.ACTION_VOICE_EAR)) {
				// Earpiece maps to style 0 and speakerphone to style 1, matching setVoiceStyle.
				viewHolder.setVoiceStyle(0);
			} else if (intent.getAction().equals(ChatVoicePlayer.ACTION_VOICE_SPEAKERPHONE)) {
				viewHolder.setVoiceStyle(1);
			}
			else if (intent.getAction().equals(CommonStatic.ACTION_CHAT_TARGET_OFF_LINE))
			{
				if(!hasShowOffLine)
				{
					String talkId = intent.getStringExtra("talk_id");
					LogPrint.debug("talkId: "+talkId);
					if(talkId != null && talkId.equals(talkWithId))
					{
						hasShowOffLine = true;
						viewHolder.showOffLineTips();
					}
				}
			} 
			else if (intent.getAction().equals(DGroupModel.GROUP_SINGLE_CHANGED)) {
				String groupId = intent.getStringExtra("groupId");
				// Acts only for the group this chat shows; a missing or empty groupId is ignored.
				if(groupId != null && !groupId.equals("") && groupId.equals(talkWithId)){
					DGroupModel model = DGroupModel.getById(groupId);
					if(model != null){
						talkWithName = model.getName();
						viewHolder.updateTalkWithName(talkWithName);
					}
					
					// Retry count 0 allows one background group sync if the model is still
					// missing; the retried call gets -1 and does nothing.
					viewHolder.checkTalkTargetIsValidForUI(0);
				}
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// The view holder returns false when it consumed the press (hiding full-screen text, or
		// the page handled it), so the activity stays open.
		if(viewHolder.onBackPressed())
			super.onBackPressed();
	}
}
