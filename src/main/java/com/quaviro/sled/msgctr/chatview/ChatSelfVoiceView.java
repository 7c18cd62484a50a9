/*
 * Renders an outgoing voice-message bubble in the chat list and lets the user play it. setData
 * works out the file state and stores it on the message. The state comes from the chat manager's
 * download or upload progress, or else from whether the local audio file exists.
 * updateUIByFileState then maps that state to the progress ring and the bubble background.
 * updateFileProgress pushes later transfer progress into the same widgets. A click on the bubble
 * re-finds the file, starts a download or toggles playback through the shared ChatVoicePlayer, and
 * records the message as played.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.ui.CircleProgressBar;
import com.quaviro.sled.utils.ChatVoicePlayer;

import java.io.File;
import java.util.List;

public class ChatSelfVoiceView extends ChatBaseView{

	TextView voiceDuration;
	ImageView voiceWave;
	CircleProgressBar circlePb;
	
	public ChatSelfVoiceView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_self_voice, 8);
		
		voiceDuration = (TextView)findViewById(R.id.cell_voice_duration);
		voiceWave = (ImageView)findViewById(R.id.cell_voice_wave);
		circlePb = (CircleProgressBar)findViewById(R.id.cell_loading_progbar);
		
		// Clicks go to the bubble rather than the whole cell, and the listener's isPlaying toggle
		// belongs to this view instance.
		bubbleLayout.setOnClickListener(new VoiceClickListener());
	}
	
	@Override
	public void setData(MessageModel msg)
	{
		super.setData(msg);
		
		String localPath = msg.getFilePath();
		int fileState = msg.getFileStatus();
		
		// A running download takes precedence over an upload; any value other than -1 is taken as
		// the percentage and copied onto the message so updateUIByFileState can draw it.
		int prog = chatManager.isMessageDownloading(msg);
		if(prog != -1)
		{
			fileState = BaseMessageModel.FILE_STATUS_DOWNLOADING;
			msg.setLoadProg(prog);
		}
		else
		{
			prog = chatManager.isMessageUploading(msg);
			if(prog != -1)
			{
				fileState = BaseMessageModel.FILE_STATUS_UPLOADING;
				msg.setLoadProg(prog);
			}
			else
			{
				// Only when neither transfer is running does the file on disk decide the state; a
				// path missing from the message is looked up and written back so later clicks and
				// duration reads use it.
				if(localPath == null)
				{
					localPath = MessageOperateApi.getLocalPath(msg);
					if(localPath != null)
					{
						msg.setFilePath(localPath);
					}
				}
				// If no path can be found at all, fileState keeps the value already stored on the
				// message.
				if(localPath != null)
				{
					File file = new File(localPath);
					if(file != null && file.exists())
					{
						fileState = BaseMessageModel.FILE_STATUS_COMPLETED;
					}
					else
					{
						fileState = BaseMessageModel.FILE_STATUS_DESTROY;
					}
				}
			}
		}
		// The duration is read before the status is stored; showVoiceDuration may hide the
		// progress ring, and updateUIByFileState then sets its final visibility.
		showVoiceDuration(msg);
		msg.setFileStatus(fileState);
		updateUIByFileState(msg);
		setSendStatus(msg.getSendStatus());
	}
	
	@Override
	protected void updateUIByFileState(MessageModel msg)
	{
		super.updateUIByFileState(msg);
		
		// COMPLETED only hides the ring and keeps whatever background was set earlier; any status
		// not listed leaves these widgets as the base class left them.
		switch (msg.getFileStatus()) {
			case BaseMessageModel.FILE_STATUS_NULL:
			case BaseMessageModel.FILE_STATUS_DESTROY:
				circlePb.setVisibility(View.INVISIBLE);
				bubbleLayout.setBackgroundResource(R.drawable.chat_voice_failed_self_selector);
				break;
			case BaseMessageModel.FILE_STATUS_DOWNLOADING:
			case BaseMessageModel.FILE_STATUS_UPLOADING:
				circlePb.setVisibility(View.VISIBLE);
				circlePb.setProgress(msg.getLoadProg());
		        bubbleLayout.setBackgroundResource(R.drawable.chat_msg_cell_self_selector);
		        break;
			case BaseMessageModel.FILE_STATUS_COMPLETED:
				circlePb.setVisibility(View.INVISIBLE);
				break;
		}
	}
	
	@Override
	public void updateFileProgress(MessageModel msg, int progress, boolean isDownload)
	{
		super.updateFileProgress(msg, progress, isDownload);
		if(msg != null){
			// The progress is stored on the view's own message, while the status changes below go
			// to the msg passed in.
			this.msg.setLoadProg(progress);
			// A negative value marks a failed transfer: a failed download shows the failed bubble,
			// a failed upload marks the message as not sent and redraws the send status.
			if(progress < 0)
			{
				circlePb.setVisibility(View.INVISIBLE);
				if(isDownload)
				{
					bubbleLayout.setBackgroundResource(R.drawable.chat_voice_failed_self_selector);
				}
				else
				{
					msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_FAIL);
					setSendStatus(msg.getSendStatus());
				}
			}
			else if(progress == 0)
			{
				circlePb.setVisibility(View.VISIBLE);
		        bubbleLayout.setBackgroundResource(R.drawable.chat_msg_cell_self_selector);
		        circlePb.setProgress(0);
			}
			else if(progress == 100)
			{
				msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
				circlePb.setVisibility(View.INVISIBLE);
				showVoiceDuration(msg);
				bubbleLayout.setBackgroundResource(R.drawable.chat_msg_cell_self_selector);
			}
			else
			{
				bubbleLayout.setBackgroundResource(R.drawable.chat_msg_cell_self_selector);
				circlePb.setVisibility(View.VISIBLE);
		        circlePb.setProgress(progress);
			}
		}
	}
	
	private void startVoiceWave(MessageModel msg)
	{
		Drawable drawable = voiceWave.getDrawable();
		if(drawable != null)
		{
			((AnimationDrawable)drawable).start();
		}
	}
	
	private void stopVoiceWave(MessageModel msg)
	{
		// Replacing the image with the static wave frame also drops the running AnimationDrawable,
		// which is how the playback animation ends.
		voiceWave.setImageResource(R.drawable.chat_voice_wave3_self);
	}
	
	private void showVoiceDuration(MessageModel msg)
	{
		int duration = ChatVoicePlayer.getAudioDuration(msg.getFilePath());
		
		// The label shows whole seconds followed by a double quote, so 12 becomes 12".
		voiceDuration.setText(String.valueOf(duration) + "\"");
		
		// 气泡左侧留白随语音时长变化
		int voiceViewLength = caculateViewLength(duration);
		// getAudioDuration can yield -1, which the click handler tests for, so zero or negative
		// durations hide the label and the ring and leave the padding as it was.
		if(duration > 0)
		{
			voiceDuration.setVisibility(View.VISIBLE);
			bubbleLayout.setPadding(voiceViewLength, 0, bubbleLayout.getPaddingRight(), 0);
		}
		else
		{
			circlePb.setVisibility(View.INVISIBLE);
			voiceDuration.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps seconds to the bubble's left padding in pixels, piecewise: 1 to 10 gives 5 per second
	 * (4 gives 20); 11 to 15 gives 50 plus the seconds over 10 (12 gives 52); 16 to 25 gives 110
	 * plus the seconds over 15 (20 gives 115); 26 to 50 gives 140 plus the seconds over 25 (30
	 * gives 145); above 50 is fixed at 150; zero or less gives 0.
	 */
	public int caculateViewLength(int duration)
	{
		 int ret = 0;
		 if(duration > 50)
		 {
			 ret += 150;
		 }
		 else if(duration > 25)
		 {
			 ret = (int) (140 + (duration - 25)/10.0f * 10.0f);
		 }
		 else if(duration > 15)
		 {
			 ret = (int) (110 + (duration - 15)/30.0f * 30.0f);
		 }
		 else if(duration > 10)
		 {
			 ret = (int) (50 + (duration - 10)/60.0f * 60.0f);
		 }
		 else if(duration > 0)
		 {
			 ret += (int) (50 * (duration/10.0f));
		 }
		 else
		 {
			 ret = 0;
		 }
		 return ret;
	}
	
	class VoiceClickListener implements View.OnClickListener
	{
		/**
		 * Playback state lives in the listener, so it only tracks clicks on this bubble and the
		 * completion callback below.
		 */
		boolean isPlaying = false;
		@Override
		public void onClick(View v)
		{
			try {
				// The status is read from the view's current message at click time, so it follows
				// whatever setData or updateFileProgress last stored.
				switch (msg.getFileStatus()) {
				case BaseMessageModel.FILE_STATUS_NULL:
				case BaseMessageModel.FILE_STATUS_DESTROY:
				case BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED:
					String path = msg.getFilePath();
					if(path == null || path.trim().equals(""))
					{
						path = MessageOperateApi.getLocalPath(msg);
					}
					// If the file exists and its duration is not -1, the message is marked
					// COMPLETED and the click ends there, so playback needs a second click;
					// otherwise the bubble is reset and a download is requested.
					if(path != null && !path.equals(""))
					{
						File file = new File(path);
						if(file.exists())
						{
							int duration = ChatVoicePlayer.getAudioDuration(path);
							msg.setFilePath(path);
							showVoiceDuration(msg);
							
							if(duration != -1)
							{
								msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
								break;
							}
						}
					}
					bubbleLayout.setBackgroundResource(R.drawable.chat_msg_cell_self_selector);
					chatManager.downloadMessage(msg);
					break;
				case BaseMessageModel.FILE_STATUS_DOWNLOADING:
					Toast.makeText(chatManager.getActivityInstance(), R.string.msgctr_chat_file_is_downloading, Toast.LENGTH_LONG).show();
					break;
				case BaseMessageModel.FILE_STATUS_COMPLETED:
				case BaseMessageModel.FILE_STATUS_UPLOADING:
				case BaseMessageModel.FILE_STATUS_UPLOAD_FAILED:
					
					// Toggling needs an image in voiceWave; with none, the message is still marked
					// played below.
					Drawable drawable = voiceWave.getDrawable();
					if(drawable != null)
					{
						if(isPlaying)
						{
							isPlaying = false;
							stopVoiceWave(msg);
							ChatVoicePlayer.getInstance(getContext()).stopVoice();
						}
						else
						{
							isPlaying = true;
							voiceWave.setImageResource(R.drawable.chat_voice_wave_anim_self);
							((AnimationDrawable)voiceWave.getDrawable()).start();
							
							if(TextUtils.isEmpty(msg.getFilePath()))
							{
								// An empty stored path is replaced by the disk path the manager
								// derives, and that path is saved through MessageOperateApi only
								// when the file exists.
								String localPath = NewChatManager.createLocalPathForDisk(msg);
								File file = new File(localPath);
								if(file.exists())
								{
									msg.setFilePath(localPath);
									MessageOperateApi.updateLocFilePath(msg);
								}
							}
							ChatVoicePlayer.getInstance(getContext()).playVoice(msg.getFilePath(), new ChatVoicePlayer.OnVoicePlayCompleteListener() {
								@Override
								public void voicePlayComplete(String filePath)
								{
									isPlaying = false;
									stopVoiceWave(msg);
									MediaPlayer biPlayer = MediaPlayer.create(getContext(), R.raw._bi);
									biPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp)
										{
											mp.release();
										}
									});
									biPlayer.start();
								}
							});
						}
					}
					
					// Reached on every click in these three states, stop clicks included, so the
					// played flag is set and persisted each time.
					msg.setIsVoicePlayed(1);
					MessageOperateApi.updateVoicePlayStatus(msg);
					break;
				}
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				// Any exception is logged and the wave reset to its static image, but isPlaying
				// keeps whatever value it had.
				stopVoiceWave(msg);
			}
		}
	}
	
	@Override
	protected String getMenuDeleteText() {
		return "删除语音";
	}
	
	@Override
	protected List<String> getContextMenuItemList() {
		List<String> items = super.getContextMenuItemList();
		// Drops the "转发" item from the inherited menu list for voice messages.
		items.remove("转发");
		return items;
	}
}
