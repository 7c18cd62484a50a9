/*
 * Displays a received file message with its name, size and type icon, and an overlay
 * (downuploadLayer plus downuploadTag) that shows the file's state. setData first asks chatManager
 * whether a download is running. If not, it judges the state by whether the local file exists with
 * the expected length. updateFileProgress applies later progress callbacks. addedToUi starts the
 * download animation that setData deferred. A tap downloads, opens or reports progress depending
 * on the state, and the context menu can add a save-to-disk entry.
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

public class ChatOtherFileView extends ChatBaseView {
	TextView fileName;
	TextView fileSize;
	View fileIcon;
	View sendStatus;
	/**
	 * Set by setData and consumed by addedToUi, which starts the animation once the view is on
	 * screen.
	 */
	boolean needPlayDownloadAnim = false;
	/**
	 * Full progress height in pixels; updateLoadProg scales it by percent to position the overlay.
	 */
	final int fileIconHeight;

	ImageView downuploadTag;
	ImageView downuploadLayer;

	public ChatOtherFileView(Context context, NewChatManager chatMgr,
			MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_other_file, 3);
		downuploadLayer = (ImageView) findViewById(R.id.cell_file_downupload_layer);
		downuploadTag = (ImageView) findViewById(R.id.cell_file_downupload_tag);
		fileName = (TextView) findViewById(R.id.cell_file_name);
		fileSize = (TextView) findViewById(R.id.cell_file_size);
		fileIcon = findViewById(R.id.cell_file_icon);

		// getDimension returns pixels as a float; the cast truncates it.
		fileIconHeight = (int) context.getResources().getDimension(
				R.dimen.chat_msg_cell_file_icon_height);

		bubbleLayout.setOnClickListener(new FileClickListener());
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		String name = msg.getFileName();

		fileName.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_COMMON_TITLE_COLOR);
		fileSize.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_COMMON_DESC_COLOR);

		fileName.setText(name);
		long size = msg.getFileLength();
		fileSize.setText("<" + FileUtil.getFileSize(size) + ">");
		int resId = FileUtil.getFileIconByName(msg.getFileName());
		fileIcon.setBackgroundResource(resId);

		String localPath = msg.getFilePath();
		int fileState = msg.getFileStatus();
		needPlayDownloadAnim = false;
		// -1 means the message is not being downloaded; any other value is used as a percentage.
		int prog = chatManager.isMessageDownloading(msg);
		if (prog != -1) {
			LogPrint.debug("正在下载。。。");
			fileState = BaseMessageModel.FILE_STATUS_DOWNLOADING;
			msg.setFileStatus(fileState);
			msg.setLoadProg(prog);
			updateLoadProg();
			// The animation itself is not started here; addedToUi starts it because this flag is
			// set.
			needPlayDownloadAnim = true;
		} else {
			// With a null localPath, the status stored on the message is kept as is.
			if (localPath != null) {
				File file = new File(localPath);
				if (file != null && file.exists()) {
					// A file whose length differs from the expected size, such as a partial
					// download, is deleted and marked as destroyed, so the next tap downloads it
					// again.
					if (file.length() == size) { // 文件有效
						fileState = BaseMessageModel.FILE_STATUS_COMPLETED;
					} else {
						fileState = BaseMessageModel.FILE_STATUS_DESTROY;
						file.delete();
					}
				} else {
					fileState = BaseMessageModel.FILE_STATUS_DESTROY;
				}
			}
			msg.setFileStatus(fileState);
			updateUIByFileState(msg);
		}
	}

	@Override
	protected void updateUIByFileState(MessageModel msg) {
		super.updateUIByFileState(msg);
		int fileState = msg.getFileStatus();
		// States not listed here leave the overlay untouched.
		switch (fileState) {
		case BaseMessageModel.FILE_STATUS_NULL:
		case BaseMessageModel.FILE_STATUS_DESTROY: {
			downuploadLayer.setVisibility(View.VISIBLE);
			downuploadTag.setVisibility(View.VISIBLE);
			downuploadTag.setImageResource(R.drawable.file_download_00);
			break;
		}

		case BaseMessageModel.FILE_STATUS_DOWNLOADING:
		case BaseMessageModel.FILE_STATUS_UPLOADING: {
			updateLoadProg();
			break;
		}

		case BaseMessageModel.FILE_STATUS_COMPLETED: {
			downuploadLayer.setVisibility(View.GONE);
			downuploadTag.setVisibility(View.GONE);
			downuploadTag.setImageDrawable(null);
			break;
		}
		case BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED: {
			// Scrolling back to 0 clears the progress fill before the failure icon is shown.
			downuploadLayer.scrollTo(0, 0);
			downuploadTag.setImageDrawable(null);
			downuploadTag.setImageResource(R.drawable.chat_msg_disk_failed_ic);
			break;
		}
		}
	}

	@Override
	public void updateFileProgress(MessageModel msg, int progress,
			boolean isDownload) {
		// Progress below 0 marks failure, 0 starts the animation, 100 re-renders from the
		// message's status, and anything else moves the fill. If the status is still DOWNLOADING
		// at 100, updateUIByFileState calls updateLoadProg, which shows a full bar.
		super.updateFileProgress(msg, progress, isDownload);
		LogPrint.debug("progress: " + progress + "; isDownload: " + isDownload);
		if (msg != null) {
			// Progress is stored on this view's own message; the parameter is only null-checked
			// and passed on.
			this.msg.setLoadProg(progress);
			if (progress < 0)
				setFileStateFailed();
			else if (progress == 0) {
				startDownUpAnimate(msg);
			} else if (progress == 100)
				updateUIByFileState(msg);
			else
				updateLoadProg();
		}
	}

	@Override
	public void addedToUi() {
		super.addedToUi();
		if (needPlayDownloadAnim) {
			startDownUpAnimate(msg);
			updateLoadProg();
		}
	}

	class FileClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The branch depends on the status stored on this view's message, which setData and
			// the click handling keep up to date.
			switch (msg.getFileStatus()) {
			case BaseMessageModel.FILE_STATUS_NULL:
			case BaseMessageModel.FILE_STATUS_DESTROY:
			case BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED: {	
				String path = msg.getFilePath();
				if (path == null || path.trim().equals("")) {
					// Without a stored path, the path MessageOperateApi gives for this message is
					// tried instead.
					path = MessageOperateApi.getLocalPath(msg);
				}
				if (path != null && !path.equals("")) {
					File f = new File(path);
					// A file already on disk with the expected length is accepted without
					// downloading; its path and COMPLETED status are saved on the message.
					if (f != null && f.exists()
							&& f.length() == msg.getFileLength()) {
						msg.setFilePath(path);
						msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
						updateUIByFileState(msg);
						break;
					}
				}
				chatManager.downloadMessage(msg);
				break;
			}
			case BaseMessageModel.FILE_STATUS_COMPLETED:
			// An uploading file is opened from its local path, the same as a completed one.
			case BaseMessageModel.FILE_STATUS_UPLOADING: {
				try {
					FileUtil.openFile(CMBaseApplication.Instance, msg.getFilePath());
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(CMBaseApplication.Instance,
							R.string.msgctr_chat_can_not_open_this_file, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case BaseMessageModel.FILE_STATUS_DOWNLOADING: {
				Toast.makeText(CMBaseApplication.Instance,
						R.string.msgctr_chat_file_is_downloading, Toast.LENGTH_LONG).show();
				break;
			}
			}
		}
	}

	private void setFileStateFailed() {
		downuploadLayer.scrollTo(0, 0);
		downuploadTag.setImageDrawable(null);
		downuploadTag.setImageResource(R.drawable.chat_msg_disk_failed_ic);
	}

	private void updateLoadProg() {
		try {
			// The tag's animation is only started while the message send status is SENDING. A
			// drawable that is not an AnimationDrawable fails the cast, and that failure is
			// swallowed.
			if (msg.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING) {
				AnimationDrawable ad = (AnimationDrawable) downuploadTag
						.getDrawable();
				ad.start();
			}
		} catch (Exception e) {
		}

		downuploadLayer.setVisibility(View.VISIBLE);
		downuploadTag.setVisibility(View.VISIBLE);
		// The multiplication is done before the division so that integer division does not lose
		// the fraction. For example, a height of 120 at 40% gives 48, and the layer is scrolled to
		// y = -48.
		int currHeight = fileIconHeight * msg.getLoadProg() / 100;
		downuploadLayer.scrollTo(0, -currHeight);
	}

	private void startDownUpAnimate(MessageModel msg) {
		startDownUpAnimate(msg, 0);
	}

	private void startDownUpAnimate(MessageModel msg, long delayMillis) {
		downuploadTag.setVisibility(View.VISIBLE);
		downuploadLayer.setVisibility(View.VISIBLE);
		downuploadLayer.scrollTo(0, 0);
		downuploadTag.setImageResource(R.drawable.chat_file_download_anim);
		// The animation start is posted through chatManager with the given delay instead of being
		// called directly; a cast failure there is ignored.
		chatManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					final AnimationDrawable duAnimation = (AnimationDrawable) downuploadTag
							.getDrawable();
					duAnimation.start();
				} catch (Exception e) {

				}
			}
		}, delayMillis);
	}

	@Override
	protected List<String> getContextMenuItemList() {
		// This adds to the list returned by the base class, so that list must be non-null and
		// mutable.
		List<String> items = super.getContextMenuItemList();
		// The save entry appears only when the disk feature is enabled and the sender's company
		// matches the logged-in user's.
		if(ATCompileUtil.DISK_ENABLED)
		{
			boolean diskEnabled = true;
			if(!LoginInfo.isSameCompany(msg.getFromCompany()))
				diskEnabled = false;
			if(diskEnabled)
				items.add("保存到" + getResources().getString(R.string._str_disk_name));
		}
			
		return items;
	}

	@Override
	protected void onContextMenuItemClick(String text) {
		// The entry is matched by rebuilding the same label string, so this must stay identical to
		// the text added in getContextMenuItemList.
		if(text.equals("保存到" + getResources().getString(R.string._str_disk_name))){
			chatManager.saveToDisk(msg);
		}else{
			super.onContextMenuItemClick(text);
		}
	}
}
