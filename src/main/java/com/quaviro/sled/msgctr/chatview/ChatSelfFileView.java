/*
 * Renders a file message sent by the current user as a chat cell, showing the file name, size,
 * type icon and an overlay for transfer progress, animation or a failed marker. setData works out
 * the file state by asking the chat manager about an active download, then an active upload, and
 * then checking the local file on disk. It stores that state on the message and draws it through
 * updateUIByFileState, and later transfer callbacks arrive through updateFileProgress. Tapping the
 * bubble downloads, opens or reports the file according to the stored state.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.LogPrint;

import java.io.File;
import java.util.List;

public class ChatSelfFileView extends ChatBaseView {
	ImageView downuploadLayer;
	ImageView downuploadTag;
	TextView fileName;
	TextView fileSize;
	View fileIcon;
	/**
	 * Full icon height in pixels, used as the scroll distance of the progress overlay at 100
	 * percent.
	 */
	final int fileIconHeight;
	/**
	 * Set by setData when a transfer is in progress so that addedToUi starts the animation only
	 * once the view is attached.
	 */
	boolean needPlayDownloadAnim = false;
	View sendStatus;

	public ChatSelfFileView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_self_file, 4);
		downuploadLayer = (ImageView) findViewById(R.id.cell_file_downupload_layer);
		downuploadTag = (ImageView) findViewById(R.id.cell_file_downupload_tag);
		fileName = (TextView) findViewById(R.id.cell_file_name);
		fileSize = (TextView) findViewById(R.id.cell_file_size);
		fileIcon = findViewById(R.id.cell_file_icon);
		fileIconHeight = (int) context.getResources().getDimension(R.dimen.chat_msg_cell_file_icon_height);
		bubbleLayout.setOnClickListener(new FileClickListener());
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);

		fileName.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_COMMON_TITLE_COLOR);
		fileSize.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_COMMON_DESC_COLOR);

		String name = msg.getFileName();
		fileName.setText(name);
		long size = msg.getFileLength();
		fileSize.setText("<" + FileUtil.getFileSize(size) + ">");
		int resId = FileUtil.getFileIconByName(msg.getFileName());
		fileIcon.setBackgroundResource(resId);

		String localPath = msg.getFilePath();
		int fileState = msg.getFileStatus();
		// Reset on every bind because the same view can be bound to another message.
		needPlayDownloadAnim = false;
		// A result of -1 means not downloading; any other value is the current percent, which is
		// copied onto the message before updateLoadProg reads it.
		int prog = chatManager.isMessageDownloading(msg);
		if (prog != -1) {
			fileState = BaseMessageModel.FILE_STATUS_DOWNLOADING;
			msg.setLoadProg(prog);
			updateLoadProg();
			needPlayDownloadAnim = true;
		} else {
			prog = chatManager.isMessageUploading(msg);
			if (prog != -1) {
				LogPrint.debug("msg uploading!!!");
				fileState = BaseMessageModel.FILE_STATUS_UPLOADING;
				msg.setLoadProg(prog);
				updateLoadProg();
				needPlayDownloadAnim = true;
			} else {

				// With no active transfer, the disk decides: a file whose length equals the
				// message length is completed, while a file of another length is deleted and
				// marked destroyed, as is a missing file. A null path keeps the stored status.
				if (localPath != null) {
					File file = new File(localPath);
					if (file != null && file.exists()) {
						if (file.length() == size)
							fileState = BaseMessageModel.FILE_STATUS_COMPLETED;
						else {
							fileState = BaseMessageModel.FILE_STATUS_DESTROY;
							file.delete();// 删除文件
						}
					} else
						fileState = BaseMessageModel.FILE_STATUS_DESTROY;
				}

			}
		}

		LogPrint.debug("self file state: " + fileState);
		msg.setFileStatus(fileState);
		updateUIByFileState(msg);
		setSendStatus(msg.getSendStatus());
	}

	@Override
	protected void updateUIByFileState(MessageModel msg) {
		super.updateUIByFileState(msg);
		int fileState = msg.getFileStatus();
		// Null and destroyed states show the download marker, completed hides the overlay,
		// transfer states redraw progress, and a failed download shows the failed icon; any other
		// state gets only the base class handling.
		switch (fileState) {
		case BaseMessageModel.FILE_STATUS_NULL:
		case BaseMessageModel.FILE_STATUS_DESTROY:
			downuploadLayer.setVisibility(View.VISIBLE);
			downuploadTag.setVisibility(View.VISIBLE);
			downuploadTag.setImageResource(R.drawable.file_download_00);
			break;
		case BaseMessageModel.FILE_STATUS_COMPLETED:
			downuploadLayer.setVisibility(View.GONE);
			downuploadTag.setVisibility(View.GONE);
			downuploadTag.setImageDrawable(null);
			break;
		case BaseMessageModel.FILE_STATUS_DOWNLOADING:
		case BaseMessageModel.FILE_STATUS_UPLOADING:
			LogPrint.debug("msg uploading!!!");
			updateLoadProg();
			break;
		case BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED:
			downuploadLayer.scrollTo(0, 0);
			downuploadTag.setImageDrawable(null);
			downuploadTag.setImageResource(R.drawable.chat_msg_disk_failed_ic);
			break;
		default:
			break;
		}

	}

	/**
	 * A negative progress means failure: a failed download shows the failed icon, while a failed
	 * upload hides the overlay and leaves the outcome to the send status. Progress 0 starts the
	 * animation, 100 marks the file completed, and values in between move the overlay.
	 */
	@Override
	public void updateFileProgress(MessageModel msg, int progress, boolean isDownload) {
		super.updateFileProgress(msg, progress, isDownload);
		if (msg != null) {
			// The progress is stored on the bound message, not on the parameter.
			this.msg.setLoadProg(progress);
			if (progress < 0) {
				if (isDownload)
					setFileStateFailed();
				else {
					downuploadLayer.setVisibility(View.GONE);
					downuploadTag.setVisibility(View.GONE);
					setSendStatus(msg.getSendStatus());
				}
			} else if (progress == 0)
				startDownUpAnimate(msg);
			else if (progress == 100) {
				msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);// 文件操作成功
										// 需要更新状态
				updateUIByFileState(msg);// 更新整个ui，显示到手机
			} else
				updateLoadProg();
		}
	}

	@Override
	public void addedToUi() {
		super.addedToUi();
		// The animation was deferred by setData until the view is attached.
		if (needPlayDownloadAnim) {
			startDownUpAnimate(msg);
			updateLoadProg();
		}
	}

	private void setFileStateFailed() {
		downuploadLayer.scrollTo(0, 0);

		downuploadTag.setImageDrawable(null);
		downuploadTag.setImageResource(R.drawable.chat_msg_disk_failed_ic);// 下载失败状态
	}

	private void updateLoadProg() {
		downuploadLayer.setVisibility(View.VISIBLE);
		downuploadTag.setVisibility(View.VISIBLE);
		// Multiplying before dividing keeps small percents. With a 60 px icon at 50 percent,
		// 60*50/100 gives 30, whereas 50/100 first would give 0.
		int currHeight = fileIconHeight * msg.getLoadProg() / 100;// 得到的是百分比的数值，[0, 100)
		// Direction comes from asking the chat manager again: downloading scrolls the overlay to
		// -30 in the example above, and uploading scrolls it to +30.
		if (chatManager.isMessageDownloading(msg) > -1)
			downuploadLayer.scrollTo(0, -currHeight);// 下载中
		else
			downuploadLayer.scrollTo(0, currHeight);// 上传中
	}

	private void startDownUpAnimate(MessageModel msg) {
		startDownUpAnimate(msg, 0);
	}

	/**
	 * Resets the overlay to no scroll and picks the download or upload animation drawable. The
	 * start is posted to the UI thread after delayMillis, and the cast failure is swallowed when
	 * the drawable is not an AnimationDrawable.
	 */
	private void startDownUpAnimate(MessageModel msg, long delayMillis) {
		downuploadTag.setVisibility(View.VISIBLE);
		downuploadLayer.setVisibility(View.VISIBLE);
		downuploadLayer.scrollTo(0, 0);

		if (chatManager.isMessageDownloading(msg) > -1) {
			downuploadTag.setImageResource(R.drawable.chat_file_download_anim);// 下载动画
		} else
			downuploadTag.setImageResource(R.drawable.chat_file_upload_anim);// 上传动画

		chatManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					((AnimationDrawable) downuploadTag.getDrawable()).start();
				} catch (Exception ex) {
				}
			}
		}, delayMillis);
	}

	@Override
	protected List<String> getContextMenuItemList() {
		List<String> itemList = super.getContextMenuItemList();
		// The save-to-disk item is offered only when the disk feature is enabled and the sender's
		// company matches the logged-in user's.
		if (ATCompileUtil.DISK_ENABLED) {
			boolean sameCompany = LoginInfo.isSameCompany(msg.getFromCompany());
			if (sameCompany)
				itemList.add("保存到" + getResources().getString(R.string._str_disk_name));
		}
		return itemList;
	}

	@Override
	protected void onContextMenuItemClick(String item) {
		// The label is rebuilt exactly as in getContextMenuItemList, so the two must change
		// together.
		if (item.equals("保存到" + getResources().getString(R.string._str_disk_name)))
			chatManager.saveToDisk(msg);
		else
			super.onContextMenuItemClick(item);
	}

	class FileClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (msg.getFileStatus()) {
			case BaseMessageModel.FILE_STATUS_NULL:
			case BaseMessageModel.FILE_STATUS_DESTROY:
			case BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED:
				String path = msg.getFilePath();
				// A blank stored path falls back to the path MessageOperateApi derives for the
				// message.
				if (path == null || path.trim().equals(""))
					path = MessageOperateApi.getLocalPath(msg);
				if (path != null && !path.equals("")) {
					File file = new File(path);
					// An existing file of the expected length is adopted as completed without
					// downloading again; otherwise the download starts.
					if (file.exists() && file.length() == msg.getFileLength()) {
						msg.setFilePath(path);
						msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);// 文件操作成功
												// 需要更新状态
						updateUIByFileState(msg);// 更新整个ui，显示到手机
						break;
					}
				}

				chatManager.downloadMessage(msg);
				break;
			case BaseMessageModel.FILE_STATUS_COMPLETED:
			case BaseMessageModel.FILE_STATUS_UPLOADING:
			case BaseMessageModel.FILE_STATUS_UPLOAD_FAILED:
				try {
					// Completed, uploading and upload-failed states all open the local file; any
					// exception shows a cannot-open toast.
					FileUtil.openFile(CMBaseApplication.Instance, msg.getFilePath());
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(CMBaseApplication.Instance, R.string.msgctr_chat_can_not_open_this_file, Toast.LENGTH_LONG).show();
				}
				break;
			case BaseMessageModel.FILE_STATUS_DOWNLOADING:
				Toast.makeText(CMBaseApplication.Instance, R.string.msgctr_chat_file_is_downloading, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	}

}
