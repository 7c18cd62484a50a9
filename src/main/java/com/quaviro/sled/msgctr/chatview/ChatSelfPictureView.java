/*
 * Renders an outgoing picture message in a chat cell, choosing a thumbnail, reconciling the stored
 * file status with any live transfer the chat manager reports, and showing either the bitmap or a
 * circular progress bar. setData works out the status and passes it to updateUIByFileState, while
 * updateFileProgress reacts to transfer callbacks with the same progress bar. When no usable local
 * image exists, tryLoadOriImage fetches the file from storage on a background thread and posts the
 * result back to the view. Because the cell can be rebound, background results are compared
 * against the current msg field and dropped if it changed. Taps and context menu items branch on
 * the same file status.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.ui.CircleProgressBar;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.PercentProgressListener;
import com.quaviro.sled.view.SizeChangeFrameLayout;

import java.io.File;
import java.util.List;

public class ChatSelfPictureView extends ChatBaseView
{
	SizeChangeFrameLayout bubbleLayout;
	SizeChangeImageView picture;
	CircleProgressBar circlePb;
	/**
	 * Overlay that is resized to match the bubble's measured size each time the bubble changes
	 * size.
	 */
	View bubbleBorderView;
	public ChatSelfPictureView(Context context, NewChatManager chatMgr, MessageModel msg)
	{
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_self_picture, 6);
		// The base class inflates the layout; its bubble is narrowed to the resizable frame type
		// here so a size listener can be attached.
		bubbleLayout = (SizeChangeFrameLayout) super.bubbleLayout;
		picture = (SizeChangeImageView) findViewById(R.id.cell_picture);
		circlePb = (CircleProgressBar) findViewById(R.id.cell_loading_progbar);
		bubbleBorderView = findViewById(R.id.bubble_border_view);
		
		bubbleLayout.setOnClickListener(new PictureClickListener());
		bubbleLayout.setListener(new SizeChangeFrameLayout.OnSizeChangedListener() {
			
			public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
				// The border's layout params are applied in a posted runnable rather than inside
				// the size callback itself, and the border only becomes visible once the bubble
				// has reported a size.
				postDelayed(new Runnable() {
					
					public void run() {
						bubbleBorderView.setVisibility(View.VISIBLE);
						ViewGroup.LayoutParams vlp = bubbleBorderView.getLayoutParams();
						vlp.width = w;
						vlp.height = h;
						bubbleBorderView.setLayoutParams(vlp);
					}
				}, 1);
			}
		});
		
	}
	
	public void setData(MessageModel msg)
	{
		super.setData(msg);

		// Path fallback order: the stored thumbnail path, then the full file path, then a path
		// computed by MessageOperateApi, which is cached on the message when found.
		String thumbnailPath = msg.getThumbnailPath();
		if(thumbnailPath == null)
			thumbnailPath = msg.getFilePath();
		if(thumbnailPath == null)
		{
			thumbnailPath = MessageOperateApi.getThumbnailPath(msg);
			if(thumbnailPath != null)
				msg.setThumbnailPath(thumbnailPath);
		}
		
		int fileState = msg.getFileStatus();
		// isMessageDownloading and isMessageUploading return -1 when no transfer is active,
		// otherwise its progress; a live transfer overrides the stored status, and download is
		// checked first.
		int prog = chatManager.isMessageDownloading(msg);
		if(prog != -1)
		{
			fileState = BaseMessageModel.FILE_STATUS_DOWNLOADING;
			msg.setLoadProg(prog);
		}else
		{
			prog = chatManager.isMessageUploading(msg);
			if(prog != -1)
			{
				fileState = BaseMessageModel.FILE_STATUS_UPLOADING;
				msg.setLoadProg(prog);
				
				File file = new File(thumbnailPath);
				// While uploading, a decodable local thumbnail sets the status to COMPLETED so the
				// picture is shown instead of the spinner; the upload progress is still kept in
				// loadProg.
				if(file != null && file.exists())
				{
					Bitmap bm = BitmapUtils.getChatThumbnailBitmap(thumbnailPath);
					if(bm != null)
					{
						fileState = BaseMessageModel.FILE_STATUS_COMPLETED;
						picture.setImageBitmap(bm);
					}
				}
			}else if(thumbnailPath != null)
			{
				File file = new File(thumbnailPath);
				if(file != null && file.exists())
				{
					Bitmap bm = BitmapUtils.getChatThumbnailBitmap(thumbnailPath);
					if(bm != null)
					{
						fileState = BaseMessageModel.FILE_STATUS_COMPLETED;
						picture.setImageBitmap(bm);
					}else
						fileState = BaseMessageModel.FILE_STATUS_DESTROY;
				}
			}
		}
		
		// Written back first because updateUIByFileState reads the status from the message, not
		// from a parameter.
		msg.setFileStatus(fileState);
		updateUIByFileState(msg);
		
		setSendStatus(msg.getSendStatus());
	}
	
	protected void updateUIByFileState(MessageModel msg)
	{
		super.updateUIByFileState(msg);
		int fileState = msg.getFileStatus();
		switch (fileState)
		{
		case BaseMessageModel.FILE_STATUS_NULL:
		case BaseMessageModel.FILE_STATUS_DESTROY:
			// No usable local image, so fall back to downloading from file storage by disk id.
			tryLoadOriImage();
			break;
		
		case BaseMessageModel.FILE_STATUS_COMPLETED:
			/************************************
			 * 删除菊花*/
			circlePb.setVisibility(View.GONE);
			break;
			
		case BaseMessageModel.FILE_STATUS_DOWNLOADING:
		case BaseMessageModel.FILE_STATUS_UPLOADING:
			/************************************
			 * 转菊花*/
			circlePb.setVisibility(View.VISIBLE);
			circlePb.setProgress(msg.getLoadProg());
			break;
			
		}
	}
	
	/**
	 * Progress convention: negative means the transfer failed, 0 means it started, 100 means it
	 * finished, and any other value is ongoing progress.
	 */
	public void updateFileProgress(MessageModel msg, int progress, boolean isDownload)
	{
		super.updateFileProgress(msg, progress, isDownload);
		
		if(msg != null)
		{
			this.msg.setLoadProg(progress);
			
			if(progress < 0)
			{
				/*********************** 
				 * 删除菊花*/
				circlePb.setVisibility(View.GONE);
				// A failed download falls back to a storage fetch, while a failed upload marks the
				// message send as failed and refreshes the send indicator.
				if(isDownload)
					tryLoadOriImage();
				else
				{
					msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_FAIL);
					setSendStatus(msg.getSendStatus());
				}
			}else if(progress == 0)
			{
				/*****************************
				 * 转菊花*/
				circlePb.setVisibility(View.VISIBLE);
				circlePb.setProgress(progress);
			}else if(progress == 100)
			{
				/************************************
				 * 删除菊花*/
				circlePb.setVisibility(View.GONE);
				msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
				// Only a finished download needs a new bitmap; after an upload the picture already
				// shown is kept.
				if(isDownload)
				{
					Bitmap bm = BitmapUtils.getChatThumbnailBitmap(msg.getThumbnailPath());
					if(bm != null)
						picture.setImageBitmap(bm);
					else
						picture.setImageResource(R.drawable.chat_msg_default_failed_img_bg);
				}
			}else
			{
				circlePb.setVisibility(View.VISIBLE);
				circlePb.setProgress(progress);
			}
		}
	}
	
	/**
	 * Handles taps on the bubble according to the current message's file status.
	 */
	class PictureClickListener implements View.OnClickListener
	{
		
		public void onClick(View view)
		{
			switch (msg.getFileStatus())
			{
			case BaseMessageModel.FILE_STATUS_NULL:
			case BaseMessageModel.FILE_STATUS_DESTROY:
			case BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED:
				// Before starting a download, an existing local thumbnail (stored or computed) is
				// tried; if it decodes, the break below skips the download and the message is
				// marked COMPLETED.
				String path = msg.getThumbnailPath();
				if(path == null || path.trim().equals(""))
					path = MessageOperateApi.getThumbnailPath(msg);
				if(path != null && !path.equals(""))
				{
					File file = new File(path);
					if(file.exists())
					{
						Bitmap bm = BitmapUtils.getChatThumbnailBitmap(path);
						if(bm != null)
						{
							
							circlePb.setVisibility(View.GONE);
							picture.setImageBitmap(bm);
							msg.setThumbnailPath(path);
							msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
							break;
						}
					}
				}
				// No local image could be used, so show the placeholder and ask the chat manager
				// to download the message.
				picture.setImageResource(R.drawable.chat_msg_default_img_bg);
				chatManager.downloadMessage(msg);
				break;
				
			case BaseMessageModel.FILE_STATUS_COMPLETED:
			case BaseMessageModel.FILE_STATUS_UPLOADING:
			case BaseMessageModel.FILE_STATUS_UPLOAD_FAILED:
				// Any state with a local image opens the full-screen viewer shared with the
				// incoming picture cell.
				ChatOtherPictureView.openImage(chatManager.getActivityInstance(), msg);
				break;
			case BaseMessageModel.FILE_STATUS_DOWNLOADING:
				Toast.makeText(chatManager.getActivityInstance(), R.string.msgctr_chat_file_is_downloading, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	
	protected void tryLoadOriImage()
	{
		// The image is cached at a per-message local disk path, so a later call can decode it
		// directly instead of downloading again.
		final String localPath = NewChatManager.createLocalPathForDisk(msg);
		// Captures the message being loaded; since setData can rebind this view, each posted
		// runnable compares msg with loadMsg and ignores results for a message no longer shown.
		final MessageModel loadMsg = msg;
		
		Bitmap bm = BitmapUtils.getChatThumbnailBitmap(localPath);
		if(bm != null)
		{
			
			circlePb.setVisibility(View.GONE);
			picture.setImageBitmap(bm);
		}else
		{
			new Thread()
			{
				Bitmap bm = null;
				public void run() {
					
					try
					{
						FileStorageClient.getInstance().getFile(loadMsg.getDiskId(), localPath, 300, 0, new PercentProgressListener()
						{
							
							public void onPercentProgress(final int percent)
							{
								post(new Runnable()
								{
									
									public void run() {
										if(msg == loadMsg)
											circlePb.setProgress(percent);
									}
								});
							}
						});
						
						// Decodes only after getFile returns; an exception leaves bm null, so the
						// failure branch below shows the failed placeholder.
						bm = BitmapUtils.getChatThumbnailBitmap(localPath);
					} catch(Exception e)
					{
						e.printStackTrace();
					}
					// The result is posted back because views may only be changed on the UI
					// thread.
					post(new Runnable()
					{
						
						public void run() {
							if(msg != loadMsg)
								return;
							if(bm != null)
							{
								
								circlePb.setVisibility(View.GONE);
								picture.setImageBitmap(bm);
								msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
							}else
							{
								
								circlePb.setVisibility(View.GONE);
								LogPrint.debug("set img failed");
								picture.setImageResource(R.drawable.chat_msg_default_failed_img_bg);
							}
						}
					});
				}
			}.start();
		}
	}

	protected List<String> getContextMenuItemList()
	{
		int fileState = msg.getFileStatus();
		
		// The forward item is removed from the base list and re-added at the end only for
		// COMPLETED or UPLOAD_FAILED, when a local image exists.
		List<String> list = super.getContextMenuItemList();
		list.remove("转发");
		
		if(ATCompileUtil.DISK_ENABLED)
			list.add("保存到" + getResources().getString(R.string._str_disk_name));
		
		if(fileState == BaseMessageModel.FILE_STATUS_COMPLETED || fileState == BaseMessageModel.FILE_STATUS_UPLOAD_FAILED)
			list.add("转发");
		
		// The QR-decode item is always offered, last in the list.
		list.add("尝试识别二维码");
		return list;
	}
	
	protected void onContextMenuItemClick(String item)
	{
		// The disk label is built the same way as in getContextMenuItemList, so string equality
		// matches the item that was added; anything unmatched goes to the base class.
		if(("保存到" + getResources().getString(R.string._str_disk_name)).equals(item))
			chatManager.saveToDisk(msg);
		else if("尝试识别二维码".equals(item))
		{
			ChatOtherPictureView.tryDecodeImage(getContext(), ((BitmapDrawable)picture.getDrawable()).getBitmap());
		}else
			super.onContextMenuItemClick(item);
	}
}
