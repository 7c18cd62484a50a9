/*
 * Shows another user's voice message and plays it on tap, tracking whether it has been heard and
 * whether the audio file is present or downloading. setData works out the file state, shows the
 * duration and the unheard marker, and sizes the bubble from the duration. clickHandle then either
 * recovers or downloads a missing file, or toggles playback through the shared ChatVoicePlayer.
 * When playback ends, the optional Listener can take over; if it does not, a short completion
 * sound plays. Playing also marks the message as heard and stores that.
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

public class ChatOtherVoiceView extends ChatBaseView{

	/**
	 * Local toggle flag; one tap starts playback and the next stops it, and the completion
	 * callback resets it.
	 */
	boolean isPlaying = false;
	
	/**
	 * Optional hook called when playback finishes; returning true suppresses the default
	 * completion sound.
	 */
	protected Listener listener;
	
	View voicePlayedStatus = findViewById(R.id.cell_voice_played_status);
	TextView voiceDuration = (TextView) findViewById(R.id.cell_voice_duration);
	ImageView voiceWave = (ImageView) findViewById(R.id.cell_voice_wave);
	CircleProgressBar circlePb = (CircleProgressBar) findViewById(R.id.cell_loading_progbar);
	
	public ChatOtherVoiceView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_other_voice, 7);
		bubbleLayout.setOnClickListener(new VoiceClickListener());
	}
	

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		String localPath = msg.getFilePath();
		int fileState = msg.getFileStatus();
		// -1 means no download is running for this message.
		int prog = chatManager.isMessageDownloading(msg);
		
		if(prog != -1){
			fileState = BaseMessageModel.FILE_STATUS_DOWNLOADING;
			msg.setLoadProg(prog);
		} else {
			
			// When there is no stored path, the derived local path is tried and saved on the
			// message if one exists.
			if (localPath == null) {
				localPath = MessageOperateApi.getLocalPath(msg);
	  			if(localPath!=null) msg.setFilePath(localPath);
			}
			// Unlike video, only existence is checked here, not the file length.
			if (localPath != null) {
				File file = new File(localPath);
				if (file != null && file.exists()) {
					fileState= BaseMessageModel.FILE_STATUS_COMPLETED;
				} else {
					fileState= BaseMessageModel.FILE_STATUS_DESTROY;
				}
			}
		}
		
		// Runs before the status is written back, so a zero or unreadable duration hides the
		// progress bar before updateUIByFileState sets it.
		showVoiceDuration(msg);
		 
		msg.setFileStatus(fileState);
		updateUIByFileState(msg);		 
	}
	@Override
	protected void updateUIByFileState(MessageModel msg) {
		super.updateUIByFileState(msg);
		// FILE_STATUS_DOWNLOAD_FAILED and any other status hit no case and leave the bar and
		// background as they were.
		switch(msg.getFileStatus()){
		case BaseMessageModel.FILE_STATUS_COMPLETED:
			circlePb.setVisibility(View.INVISIBLE);
			break;
		case BaseMessageModel.FILE_STATUS_DOWNLOADING:
		case BaseMessageModel.FILE_STATUS_UPLOADING:
			circlePb.setVisibility(View.VISIBLE);
			circlePb.setProgress(msg.getLoadProg());
			bubbleLayout.setBackgroundResource(R.drawable.chat_msg_cell_other_selector);
			break;
		case BaseMessageModel.FILE_STATUS_NULL:
		case BaseMessageModel.FILE_STATUS_DESTROY:
			circlePb.setVisibility(View.INVISIBLE);
			bubbleLayout.setBackgroundResource(R.drawable.chat_voice_failed_other_selector);
			 break;
		}
	}
	@Override
	public void updateFileProgress(MessageModel msg, int progress, boolean isDownload) {
		super.updateFileProgress(msg, progress, isDownload);
		if(msg != null){
			this.msg.setLoadProg(progress);
			// Only a failed download switches the bubble to the failed background; a failed upload
			// just hides the ring.
			if(progress < 0){//失败
				circlePb.setVisibility(View.INVISIBLE);
				if(isDownload)
					bubbleLayout.setBackgroundResource(R.drawable.chat_voice_failed_other_selector);
			}
			else if(progress == 0){//进行中
				circlePb.setVisibility(View.VISIBLE);
				bubbleLayout.setBackgroundResource(R.drawable.chat_msg_cell_other_selector);
				circlePb.setProgress(0);
			}
			else if(progress == 100){//完成
					msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
					circlePb.setVisibility(View.INVISIBLE);
					showVoiceDuration(msg);
					bubbleLayout.setBackgroundResource(R.drawable.chat_msg_cell_other_selector);
			}
			else {
				circlePb.setVisibility(View.VISIBLE);
				circlePb.setProgress(progress);
				bubbleLayout.setBackgroundResource(R.drawable.chat_msg_cell_other_selector);
			}
		}
	}
		
	/**
	 * Starts the wave animation if the image has a drawable, which is assumed to be an
	 * AnimationDrawable.
	 */
	private void startVoiceWave(MessageModel msg){
		
		Drawable drawable = voiceWave.getDrawable();
		if(drawable != null){
			((AnimationDrawable)drawable).start();
		}
	}
	
	/**
	 * Replacing the animated drawable with a static frame is how the wave is stopped.
	 */
	private void stopVoiceWave(MessageModel msg){
		voiceWave.setImageResource(R.drawable.chat_voice_wave3_other);
	}
	
	/**
	 * The unheard dot is shown unless isVoicePlayed equals 1; the duration label is set from the
	 * file even when it is not shown.
	 */
	private void showVoiceDuration(MessageModel msg){
		//是否显示未听标志
		if (msg.getIsVoicePlayed() == 1) {
  			voicePlayedStatus.setVisibility(View.GONE);
  		}else {
  			voicePlayedStatus.setVisibility(View.VISIBLE);
  		}
		//语音内容
		int duration = ChatVoicePlayer.getAudioDuration(msg.getFilePath());
		// Shows whole seconds followed by a double quote, e.g. 12".
		voiceDuration.setText(duration + "\"");
		int voiceViewLength = caculateViewLength(duration);
		
		// A positive duration pads the bubble's right side by the computed length in pixels, which
		// widens longer clips.
		if(duration > 0){
			voiceDuration.setVisibility(View.VISIBLE);
			bubbleLayout.setPadding(bubbleLayout.getPaddingLeft(), 
				0, voiceViewLength, 0);
		} else {
			
			circlePb.setVisibility(View.INVISIBLE);
			voiceDuration.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Maps seconds to extra pixels: 5 gives 25, 12 gives 52, 20 gives 115, 30 gives 145, and
	 * anything above 50 gives 150. Since each /n*n pair cancels, each band adds one pixel per
	 * second above its lower bound; zero or negative gives 0.
	 */
	public int caculateViewLength(int duration){
		int ret = 0;
		if(duration > 50){
			ret += 150;
		}
		else if(duration > 25){
			ret = (int) (140 + ((duration -25)/10f)*10);
		}
		else if(duration > 15){
			ret = (int) (110 + ((duration - 15)/30f)*30);
		}
		else if(duration > 10) {
			ret = (int) (50 +  ((duration - 10)/60f)*60);
		}
		else if(duration > 0){
			ret += (50)*(duration/10f);
		}else{
			ret =0;
		}
		
		return ret;
	}
	
	/**
	 * The whole switch is wrapped so that any failure while locating, downloading or playing
	 * resets the wave image.
	 */
	public void clickHandle(){
		try {
			switch (msg.getFileStatus()) {
			case BaseMessageModel.FILE_STATUS_NULL:
			case BaseMessageModel.FILE_STATUS_DESTROY:
			case BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED:
		          // A blank stored path falls back to the derived local path before a download is
		          // considered.
		          String path = msg.getFilePath();
		          if(path == null || path.trim().equals(""))
		        	  path = MessageOperateApi.getLocalPath(msg);
		          if(path != null && !path.equals("")){
		        	  File file = new File(path);
		        	  // An existing file is adopted and its duration shown; if the duration reads
		        	  // as -1, the download still goes ahead.
		        	  if(file.exists()){
		        		  int duration = ChatVoicePlayer.getAudioDuration(path);
		        		  msg.setFilePath(path);
		        		  showVoiceDuration(msg);
		        		  // A readable file is marked complete and the switch is left, so this tap
		        		  // neither downloads nor plays and the message is not marked as heard.
		        		  if(duration != -1){
		        			  msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
			        		  break;
		        		  }
		        	  }
		          }
		          // The failed background is cleared before the download starts so the bubble
		          // looks normal while it runs.
		          bubbleLayout.setBackgroundResource(R.drawable.chat_msg_cell_other_selector);
					chatManager.downloadMessage(msg);
				break;
			case BaseMessageModel.FILE_STATUS_DOWNLOADING:
				Toast.makeText(chatManager.getActivityInstance(), R.string.msgctr_chat_file_is_downloading, Toast.LENGTH_LONG).show();
				break;
			case BaseMessageModel.FILE_STATUS_COMPLETED:
			case BaseMessageModel.FILE_STATUS_UPLOADING:
				// The toggle only acts when the wave image has a drawable; the heard marking below
				// happens either way.
				Drawable drawable = voiceWave.getDrawable();
				if(drawable != null){
					if (isPlaying) {
						isPlaying = false;
						stopVoiceWave(msg);
						ChatVoicePlayer.getInstance(getContext()).stopVoice();
					} else {
						isPlaying = true;
						// The animated wave resource is set before starting so that the cast below
						// finds an AnimationDrawable.
						voiceWave.setImageResource(R.drawable.chat_voice_wave_anim_other);
						((AnimationDrawable) voiceWave.getDrawable()).start();

						// With no stored path, the path chatManager derives for the disk file is
						// used, and it is saved to the store only if that file exists.
						if(TextUtils.isEmpty(msg.getFilePath())) {
							String localPath = NewChatManager.createLocalPathForDisk(msg);
							File file = new File(localPath);
							if(file.exists()) {
								msg.setFilePath(localPath);
								MessageOperateApi.updateLocFilePath(msg);
							}
						}

						ChatVoicePlayer.getInstance(getContext()).playVoice(
								msg.getFilePath(),
								new ChatVoicePlayer.OnVoicePlayCompleteListener() {

									@Override
									public void voicePlayComplete(String path) {
										// Runs when the player reports the end of this clip; it
										// resets the toggle and the wave before consulting the
										// listener.
										boolean otherHandled = false;
						    			isPlaying = false;
						    			stopVoiceWave(msg);
						    			
						    			if(listener != null){
						    				otherHandled = listener.onPlayComplete(msg);
						    			}
						    			
						    			if(!otherHandled){
						    				// The completion sound uses its own MediaPlayer, which
						    				// is released in its own completion callback.
						    				MediaPlayer biPlayer = MediaPlayer.create(getContext(), R.raw._bi);
						    				biPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						    					@Override
						    					public void onCompletion(MediaPlayer mp) {
						    						mp.release();
						    					}
						    				});
						    				biPlayer.start();
						    			}
									}
								});
					}
					
				}
				
				// Reached on both start and stop taps; the heard flag is stored and the unheard
				// dot hidden.
				msg.setIsVoicePlayed(1);
				MessageOperateApi.updateVoicePlayStatus(msg);
				voicePlayedStatus.setVisibility(View.GONE);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			stopVoiceWave(msg);
		}
	}
	
	/**
	 * Derived from the unheard dot's visibility, not from the message field.
	 */
	public boolean isPlayed(){
		return voicePlayedStatus.getVisibility() != View.VISIBLE;
	}
	class VoiceClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			clickHandle();
		}
	}
	
	@Override
	protected String getMenuDeleteText() {
		return "删除语音";
	}
	
	@Override
	protected List<String> getContextMenuItemList() {
		List<String> itemList = super.getContextMenuItemList();
		// Removes the forward item by its label, so voice messages cannot be forwarded from this
		// menu.
		itemList.remove("转发");
		return itemList;
	}
	
	public Listener getListener() {
		return listener;
	}
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * Implemented by the host to take over when playback ends; returning true means the completion
	 * sound is not played.
	 */
	public interface Listener {
		boolean onPlayComplete(MessageModel msg);
	}
}
