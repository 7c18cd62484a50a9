/*
 * Shows another user's video message and keeps its download state, progress ring and player in
 * step with the file on disk. setData decides the file state: in-flight downloads come from
 * chatManager, and otherwise the local file's length is checked against the expected size. It then
 * refreshes the UI and posts initVideo to load the player. Later progress callbacks drive the ring
 * and animation through updateFileProgress, and a completed download re-initialises the player.
 * Activity resume and pause are forwarded to the video view.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.CircleProcessView;
import com.quaviro.sled.view.MyVideoView2;

import java.io.File;

public class ChatOtherVideoView extends ChatBaseView {

	View sendStatus; // 发送状态标签
	boolean needPlayDownloadAnim = false;

	/**
	 * Field initializers run after the super constructor returns, so the layout it inflates is
	 * already in place when these lookups happen.
	 */
	protected CircleProcessView processView = (CircleProcessView) findViewById(R.id.chat_process_view);
	protected ImageView downuploadTag = (ImageView) findViewById(R.id.cell_file_downupload_tag);
	protected MyVideoView2 videoView = (MyVideoView2)findViewById(R.id.video_view);
	
	public ChatOtherVideoView(Context context, NewChatManager chatMgr,
			MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_other_video, 21);

		videoView.setVisibility(View.INVISIBLE);
		// Opaque white in ARGB.
		processView.setColor(0xFFFFFFFF);
		videoView.setOnLongClickListener(new DefaultLongClickListener());
		
		processView.setVisibility(View.INVISIBLE);
		downuploadTag.setVisibility(View.INVISIBLE);
		downuploadTag.setImageDrawable(null);
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		long size = msg.getFileLength();
		String localPath = msg.getFilePath();
		int fileState = msg.getFileStatus();
		
		// Reset on every rebind so that a recycled view does not replay an animation left over
		// from an earlier message.
		needPlayDownloadAnim = false;
		// Returns -1 when this message is not downloading, otherwise its current progress.
		int prog = chatManager.isMessageDownloading(msg);
		if (prog != -1) { // 正在下载
			LogPrint.debug("正在下载。。。");
			fileState = BaseMessageModel.FILE_STATUS_DOWNLOADING;
			msg.setFileStatus(fileState);
			msg.setLoadProg(prog);
			updateLoadProg();
			// The animation is only started once the view is attached, in addedToUi.
			needPlayDownloadAnim = true;
		}
		else{
			// If the path is null, the stored file status is kept as it is.
			if (localPath != null) {
				File file = new File(localPath);
				if (file != null && file.exists()) {
					// The file counts as complete only when its byte length equals the expected
					// size; any other length is treated as a partial download and deleted.
					if(file.length() == size) {
						fileState= BaseMessageModel.FILE_STATUS_COMPLETED;
						initVideo();
					}
					else {
						fileState= BaseMessageModel.FILE_STATUS_DESTROY;
						file.delete();
					}
				} else {
					fileState= BaseMessageModel.FILE_STATUS_DESTROY;
				}
			}
			
			msg.setFileStatus(fileState);
			updateUIByFileState(msg);
			// Posted to the UI handler, so the player is set up after the current layout pass;
			// this happens for every non-downloading state, including missing files.
			BaseApplication.uiHandler.post(new Runnable(){
				@Override
				public void run() {
					initVideo();
				}
				
			});
			
		}
		
	}
	protected void initVideo(){
		videoView.setVisibility(View.VISIBLE);
		FileModel fileModel;
		// With a local copy the model is loaded from that file; otherwise a storage-backed model
		// is built from the disk id, with the extension fixed to mp4.
		if(FileUtil.isExists(msg.getFilePath())) {
			File localFile = new File(msg.getFilePath());
			fileModel = FileModel.loadFile(localFile);
		} else {
			fileModel = new FileModel();
			fileModel.setDiskId(msg.getDiskId());
			fileModel.setExtension("mp4");
			fileModel.setLocatedType(FileModel.FILE_STORAGE);
		}
		videoView.init(fileModel);
		videoView.setThumb(msg.getThumbDiskId());
	}
	@Override
	protected void updateUIByFileState(MessageModel msg) {
		super.updateUIByFileState(msg);
		
	}
	@Override
	public void updateFileProgress(final MessageModel msg, int progress, boolean isDownload) {
		super.updateFileProgress(msg, progress, isDownload);
		LogPrint.debug("progress: " + progress + "; isDownload: " + isDownload);
		if (msg != null) {
			this.msg.setLoadProg(progress);
			// Progress below zero marks a failure, 0 marks the start, 100 marks completion, and
			// any value in between only moves the ring.
			if (progress < 0) {
				setFileStateFailed();
			} else if (progress == 0) {
				startDownUpAnimate(msg);
			} else if (progress == 100) {
				msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
				updateUIByFileState(msg);
				// On completion the player is initialised again so that it picks up the newly
				// downloaded file.
				initVideo();
			} else {
				updateLoadProg();
			}
		}
	}

	@Override
	public void addedToUi() {
		super.addedToUi();
		// Deferred from setData because the download was already running when the view was bound.
		if(needPlayDownloadAnim){
			startDownUpAnimate(msg);
			updateLoadProg();
		}
	}
	private void setFileStateFailed() {
		processView.setVisibility(View.INVISIBLE);
		downuploadTag.setVisibility(View.VISIBLE);
		downuploadTag.setImageResource(R.drawable.chat_msg_disk_failed_ic);
	}
	
	private void updateLoadProg(){
		// The tag is only animated while the message is in sending status, and any failure to
		// start it, such as a drawable that is not an AnimationDrawable, is swallowed.
		try {
			if(msg.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING)
				((AnimationDrawable)(downuploadTag.getDrawable())).start();
		}
		catch(Exception ex) {}
		processView.setVisibility(View.VISIBLE);
		downuploadTag.setVisibility(View.INVISIBLE);
		processView.setProcess(msg.getLoadProg());
	}
	
	private void startDownUpAnimate(final MessageModel msg){
		startDownUpAnimate(msg, 0);
	}
	
	private void startDownUpAnimate(final MessageModel msg, long delay){
		processView.setVisibility(View.VISIBLE);
		downuploadTag.setVisibility(View.INVISIBLE);
		processView.setProcess(0);
		downuploadTag.setImageResource(R.drawable.chat_file_download_anim);
		// The animation is started in a runnable posted through chatManager after the given delay,
		// once the new drawable is in place.
		chatManager.runOnUiThread(new Runnable(){
			public void run(){
				try{
					AnimationDrawable animDrawable = (AnimationDrawable)(downuploadTag.getDrawable());
					animDrawable.start();
				}catch(Exception ex){
				}
			}
		}, delay);
		
	}
	
	/**
	 * Click handling keyed on file status: missing or failed files are first looked for on disk, a
	 * download in progress shows a toast, and completed or uploading files are opened.
	 */
	class FileClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (msg.getFileStatus()) {
			case BaseMessageModel.FILE_STATUS_NULL:
			case BaseMessageModel.FILE_STATUS_DESTROY:
			case BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED:
		          String path = msg.getFilePath();
		          // A blank stored path falls back to the path the message store derives for this
		          // message.
		          if(path == null || path.trim().equals(""))
		        	  path = MessageOperateApi.getLocalPath(msg);
		          if(path != null && !path.equals("")){
		        	  File file = new File(path);
		        	  // A local file of the expected length is adopted as complete and the
		        	  // download is skipped.
		        	  if(file.exists() && file.length() == msg.getFileLength()) {
		        		  msg.setFilePath(path);
		        		  msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
		        		  updateUIByFileState(msg);
		        		  return;  
		        	  }
		          }
					chatManager.downloadMessage(msg);
				break;
			case BaseMessageModel.FILE_STATUS_DOWNLOADING:
				Toast.makeText(CMBaseApplication.Instance, R.string.msgctr_chat_file_is_downloading, Toast.LENGTH_LONG).show();
				break;
				
			case BaseMessageModel.FILE_STATUS_COMPLETED:
			case BaseMessageModel.FILE_STATUS_UPLOADING:
				try {
					FileUtil.openFile(CMBaseApplication.Instance, msg.getFilePath());
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(CMBaseApplication.Instance, R.string.msgctr_chat_can_not_open_this_file, Toast.LENGTH_LONG).show();
				}
			default:
				break;
			}

		}
	}
	
	@Override
	public void onActivityResume() {
		super.onActivityResume();
		videoView.onActivityResume();
	}
	
	@Override
	public void onActivityPause() {
		super.onActivityPause();
		videoView.onActivityPause();
	}
	
}
