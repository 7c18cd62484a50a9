/*
 * Renders an outgoing video message. setData works out the file status from live transfer
 * progress, or else from whether the local file's length matches the expected size, updates a
 * circular progress view and a download/upload tag icon, then posts initVideo to set up the
 * embedded player. updateFileProgress applies the same negative/0/100/other progress convention as
 * the picture cell. needPlayDownloadAnim carries state from setData to addedToUi, where the
 * transfer animation starts once the cell is attached. Activity resume and pause are forwarded to
 * the player.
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

public class ChatSelfVideoView extends ChatBaseView
{
	protected View sendStatus;
	protected CircleProcessView processView;
	protected ImageView downuploadTag;
	/**
	 * Set in setData when a transfer is active and reset on every bind; addedToUi reads it to
	 * start the animation.
	 */
	protected boolean needPlayDownloadAnim = false;
	protected MyVideoView2 videoView;
	
	public ChatSelfVideoView(Context context, NewChatManager chatMgr, MessageModel msg)
	{
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_self_video, 22);
		processView = (CircleProcessView)findViewById(R.id.chat_process_view);
		downuploadTag = (ImageView)findViewById(R.id.cell_file_downupload_tag);
		videoView = (MyVideoView2)findViewById(R.id.video_view);
		videoView.setVisibility(View.INVISIBLE);
		processView.setColor(0xFFFFFFFF);
		videoView.setOnLongClickListener(new DefaultLongClickListener());
	}
	
	public void setData(MessageModel msg)
	{
		super.setData(msg);
		int fileState = msg.getFileStatus();
		long size = msg.getFileLength();
		String localPath = msg.getFilePath();
		needPlayDownloadAnim = false;
		int prog = chatManager.isMessageDownloading(msg);
		if(prog != -1)
		{
			fileState = BaseMessageModel.FILE_STATUS_DOWNLOADING;
			msg.setLoadProg(prog);
			updateLoadProg();
			// Progress is shown immediately, but the animation waits for addedToUi.
			needPlayDownloadAnim = true;
		}else
		{
			prog = chatManager.isMessageUploading(msg);
			if(prog != -1)
			{
				LogPrint.debug("msg uploading!!!");
				fileState = BaseMessageModel.FILE_STATUS_UPLOADING;
				msg.setLoadProg(prog);
				updateLoadProg();
				needPlayDownloadAnim = true;
			}else if(localPath != null)
			{
				File file = new File(localPath);
				
				if(file != null && file.exists())
				{
					// A local file counts as complete only when its length equals the expected
					// size; for example, with 1,048,576 bytes expected and 524,288 on disk, the
					// partial file is deleted and the status becomes DESTROY.
					if(file.length() == size)
						fileState = BaseMessageModel.FILE_STATUS_COMPLETED;
					else
					{
						fileState = BaseMessageModel.FILE_STATUS_DESTROY;
						file.delete();
					}
				}else
					fileState = BaseMessageModel.FILE_STATUS_DESTROY;
			}
		}
		LogPrint.debug("self file state: " + fileState);
		msg.setFileStatus(fileState);
		updateUIByFileState(msg);
		
		setSendStatus(msg.getSendStatus());
		// These run after updateUIByFileState, so setData leaves both the progress view and the
		// tag hidden whatever the status; for active transfers they are shown again in addedToUi.
		processView.setVisibility(View.INVISIBLE);
		downuploadTag.setVisibility(View.INVISIBLE);
		downuploadTag.setImageDrawable(null);
		
		// Player setup is queued on the UI handler, so it runs after setData returns rather than
		// during the bind.
		BaseApplication.uiHandler.post(new Runnable()
		{
			
			public void run() {
				initVideo();
			}
		});
	}
	
	protected void updateUIByFileState(MessageModel msg)
	{
		super.updateUIByFileState(msg);
		int fileState = msg.getFileStatus();
		switch (fileState)
		{
		case BaseMessageModel.FILE_STATUS_NULL:
		case BaseMessageModel.FILE_STATUS_DESTROY:
			processView.setVisibility(View.INVISIBLE);
			downuploadTag.setVisibility(View.VISIBLE);
			downuploadTag.setImageResource(R.drawable.file_download_00);
			break;
		case BaseMessageModel.FILE_STATUS_DOWNLOADING:
		case BaseMessageModel.FILE_STATUS_UPLOADING:
			LogPrint.debug("msg uploading!!!");
			updateLoadProg();
			break;
		case BaseMessageModel.FILE_STATUS_COMPLETED:
			processView.setVisibility(View.INVISIBLE);
			downuploadTag.setVisibility(View.INVISIBLE);
			downuploadTag.setImageDrawable(null);
			break;
		// DOWNLOAD_FAILED swaps the tag icon without changing the tag's visibility.
		case BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED:
			processView.setVisibility(View.INVISIBLE);
			downuploadTag.setImageDrawable(null);
			downuploadTag.setImageResource(R.drawable.chat_msg_disk_failed_ic);
			break;
		}
	}
	
	protected void initVideo()
	{
		
		videoView.setVisibility(View.VISIBLE);
		FileModel fileModel;
		// A local copy gives the player a FileModel loaded from that file; otherwise it gets a
		// storage descriptor built from the disk id with an mp4 extension. The thumbnail comes
		// from the thumb disk id either way.
		if(FileUtil.isExists(msg.getFilePath()))
		{
			File localFile = new File(msg.getFilePath());
			fileModel = FileModel.loadFile(localFile);
		}
		else
		{
			fileModel = new FileModel();
			fileModel.setDiskId(msg.getDiskId());
			fileModel.setExtension("mp4");
			fileModel.setLocatedType(FileModel.FILE_STORAGE);
		}
		videoView.init(fileModel);
		videoView.setThumb(msg.getThumbDiskId());
	}
	
	public void updateFileProgress(MessageModel msg, int progress, boolean isDownload)
	{
		super.updateFileProgress(msg, progress, isDownload);
		if(msg != null)
		{
			this.msg.setLoadProg(progress);
			
			if(progress < 0)
			{
				// A failed download shows the failure icon; a failed upload hides both indicators
				// and refreshes the send status from the message without changing it here.
				if(isDownload)
				{
					setFileStateFailed();
				}
				else
				{
					processView.setVisibility(View.INVISIBLE);
					downuploadTag.setVisibility(View.INVISIBLE);
					setSendStatus(msg.getSendStatus());
				}
			}else if(progress == 0)
			{
				startDownUpAnimate(msg);
			}else if(progress == 100)
			{
				// Completion goes through updateUIByFileState, which hides the progress view and
				// clears the tag.
				msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
				updateUIByFileState(msg);
			}else
			{
				updateLoadProg();
			}
				
		}
	}
	
	public void addedToUi()
	{
		super.addedToUi();
		if(needPlayDownloadAnim)
		{
			startDownUpAnimate(msg);
			updateLoadProg();
			
		}
	}
	
	private void setFileStateFailed()
	{
		processView.setVisibility(View.INVISIBLE);
		downuploadTag.setVisibility(View.VISIBLE);
		downuploadTag.setImageDrawable(null);
		downuploadTag.setImageResource(R.drawable.chat_msg_disk_failed_ic);
	}
	
	class FileClickListener implements View.OnClickListener
	{
		
		public void onClick(View view)
		{
			switch (msg.getFileStatus())
			{
			case BaseMessageModel.FILE_STATUS_NULL:
			case BaseMessageModel.FILE_STATUS_DESTROY:
			case BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED:
				String path = msg.getFilePath();
				if(path == null || path.trim().equals(""))
					path = MessageOperateApi.getLocalPath(msg);
				if(path != null && !path.equals(""))
				{
					File file = new File(path);
					if(file.exists() && file.length() == msg.getFileLength())
					{
						msg.setFilePath(path);
						msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
						updateUIByFileState(msg);
						break;
					}
				}
				chatManager.downloadMessage(msg);
				break;
				
			case BaseMessageModel.FILE_STATUS_COMPLETED:
			case BaseMessageModel.FILE_STATUS_UPLOADING:
			case BaseMessageModel.FILE_STATUS_UPLOAD_FAILED:
				try
				{
					FileUtil.openFile(CMBaseApplication.Instance, msg.getFilePath());
				} catch(Exception e)
				{
					e.printStackTrace();
					Toast.makeText(CMBaseApplication.Instance, R.string.msgctr_chat_can_not_open_this_file, Toast.LENGTH_LONG).show();
				}
				break;
			case BaseMessageModel.FILE_STATUS_DOWNLOADING:
				Toast.makeText(CMBaseApplication.Instance, R.string.msgctr_chat_file_is_downloading, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	
	/**
	 * Shows the ring at the message's stored load progress and hides the tag.
	 */
	private void updateLoadProg()
	{
		processView.setVisibility(View.VISIBLE);
		downuploadTag.setVisibility(View.INVISIBLE);
		processView.setProcess(msg.getLoadProg());
	}
	
	private void startDownUpAnimate(MessageModel msg)
	{
		startDownUpAnimate(msg, 0);
	}
	
	private void startDownUpAnimate(MessageModel msg, long delayMillis)
	{
		processView.setVisibility(View.VISIBLE);
		downuploadTag.setVisibility(View.INVISIBLE);
		processView.setProcess(0);
		// A value above -1 means a download is active; otherwise the upload animation is assumed.
		if(chatManager.isMessageDownloading(msg) > -1)
			downuploadTag.setImageResource(R.drawable.chat_file_download_anim);
		else
			downuploadTag.setImageResource(R.drawable.chat_file_upload_anim);
		
		// The animation starts from a runnable after delayMillis; the cast is inside try, so a tag
		// drawable that is not an AnimationDrawable is ignored.
		chatManager.runOnUiThread(new Runnable()
		{
			
			public void run()
			{
				try
				{
					AnimationDrawable anim = (AnimationDrawable)downuploadTag.getDrawable();
					anim.start();
				} catch(Exception e)
				{
				}
			}
		}, delayMillis);
	}
	
	/**
	 * The embedded player follows the activity's lifecycle through these two forwards.
	 */
	@Override
	public void onActivityResume()
	{
		super.onActivityResume();
		videoView.onActivityResume();
	}
	
	@Override
	public void onActivityPause()
	{
		super.onActivityPause();
		videoView.onActivityPause();
	}
}
