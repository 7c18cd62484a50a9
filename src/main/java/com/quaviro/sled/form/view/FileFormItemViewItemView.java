/*
 * Shows one file row with an icon, a name and a size, plus an option button whose role depends on
 * the file's state. New files get a delete button. Remote files that are not yet stored locally
 * get a download button that toggles to stop. Remote files that are already local get an
 * open/details menu. setModel chooses the state. download runs downloadCore on a background
 * thread, and each progress or result callback posts its UI change back through post. After
 * success, downloadComplete calls setModel again so the now-present local file switches the button
 * to the menu.
 */
package com.quaviro.sled.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.file.FileUnityUtil;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.util.DiskFileDownloader;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PercentProgressListener;
import com.quaviro.sled.view.ActionSheet;

import java.io.File;

public class FileFormItemViewItemView extends FrameLayout{

	protected ImageView iconView;
	protected TextView nameView;
	protected TextView sizeView;
	protected ImageView optionView;
	/**
	 * Holds either a DiskFileModel or a File; any other type leaves the icon, name and size unset.
	 */
	protected Object model;

	protected View progressBarLayout;
	protected View progressBarMaxView;
	protected View progressBarView;
	protected View itemView;
	protected boolean isCancel;

	protected FileUnityUtil fileUnityUtil;

	public FileFormItemViewItemView(Context context) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = layoutInflater.inflate(R.layout.form_item_file_view_item_view, this);

		iconView = (ImageView) itemView.findViewById(R.id.icon_view);
		nameView = (TextView) itemView.findViewById(R.id.name_view);
		sizeView = (TextView) itemView.findViewById(R.id.size_view);
		optionView = (ImageView) itemView.findViewById(R.id.option_view);
		progressBarLayout = itemView.findViewById(R.id.progress_bar_layout);
		progressBarMaxView = itemView.findViewById(R.id.progress_bar_max_view);
		progressBarView = itemView.findViewById(R.id.progress_bar_view);

		// INVISIBLE rather than GONE keeps the bar's space in the layout, so the row does not jump
		// when a download starts.
		progressBarLayout.setVisibility(View.INVISIBLE);

		// For a remote file that has not been downloaded, openFile finds no local copy, so tapping
		// the row does nothing.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openFile();
			}
		});
	}

	/**
	 * Empty here; the delete button of a new file calls it with this row, so any removal has to
	 * come from an override.
	 */
	protected void delete(View view){

	}

	public void setModel(Object model)
	{
		this.model = model;

		if (model instanceof DiskFileModel) {
			DiskFileModel file = (DiskFileModel) model;
			iconView.setImageResource(FileUtil.getFileIconByName(file.getName()));
			nameView.setText(file.getName());
			sizeView.setText(FileUtil.getFileSize(file.getBytes()));
		} else if (model instanceof File) {
			File file = (File) model;
			iconView.setImageResource(FileUtil.getFileIconByName(file.getName()));
			nameView.setText(file.getName());
			sizeView.setText(FileUtil.getFileSize(file.length()));
		}

		// Any model that is not new is cast to DiskFileModel, so a non-new File model would throw
		// ClassCastException here.
		if (AbstractFileItemView.isNewFile(model)) {
			optionView.setImageResource(R.drawable.ic_form_item_file_del);
			optionView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					delete(FileFormItemViewItemView.this);
				}
			});
		} else {
			final DiskFileModel diskFileModel = (DiskFileModel) model;
			final DiskFileDownloader downloader = new DiskFileDownloader(diskFileModel.getHash(), diskFileModel.getName());

			// Replaced on every setModel call, including the one from downloadComplete; the stop
			// button and onDetachedFromWindow cancel whichever instance is current.
			fileUnityUtil = FileUnityUtil.create(getContext(), diskFileModel.getHash(), diskFileModel.getName(), diskFileModel.getSize());

			//如果文件已经存在于本地，则直接显示打开
			if (downloader.getFile().exists()) {
				optionView.setImageResource(R.drawable.ic_form_item_file_more);
				optionView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final ActionSheet actionSheet = new ActionSheet(getContext());
						// Index 0 opens the cached local copy; index 1 builds a fresh
						// FileUnityUtil just to show the details.
						actionSheet.show(new String[]{"打开", "详情"}, new Method.Action1<Integer>() {
							@Override
							public void invoke(Integer index) {
								actionSheet.hide();
								switch (index) {
									case 0:
										FileFormItemViewItemView.this.openFile();
										break;
									case 1:
										FileUnityUtil fileUnityUtil = FileUnityUtil.create(getContext(), diskFileModel.getHash(), diskFileModel.getName(), diskFileModel.getSize());
										fileUnityUtil.openDetail();
										break;
								}
							}
						});
					}
				});
			} else {
				optionView.setImageResource(R.drawable.ic_form_item_file_download);
				optionView.setOnClickListener(downloadListener);
			}
		}
	}

	/**
	 * Reads model at click time, so it acts on whatever setModel last stored. The button becomes
	 * stop at once, before the background thread makes any progress.
	 */
	protected OnClickListener downloadListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			final DiskFileModel diskFileModel = (DiskFileModel) model;
			final DiskFileDownloader downloader = new DiskFileDownloader(diskFileModel.getHash(), diskFileModel.getName());
			download(diskFileModel, downloader);
			optionView.setImageResource(R.drawable.ic_form_item_file_stop);
			optionView.setOnClickListener(stopListener);
		}
	};

	/**
	 * A DiskFileModel opens only through its local cached path; if that file is absent, nothing
	 * happens and no message is shown.
	 */
	protected void openFile()
	{
		if (model instanceof File)
		{
			File file = (File) model;
			FileUtil.openFile(getContext(), file.getAbsolutePath());
		}
		else if(model instanceof DiskFileModel)
		{
			DiskFileModel diskFileModel = (DiskFileModel) model;
			DiskFileDownloader downloader = new DiskFileDownloader(diskFileModel.getHash(), diskFileModel.getName());
			final File file = downloader.getFile();
			if (file.exists()) {
				FileUtil.openFile(getContext(), file.getAbsolutePath());
			}
		}
	}

	/**
	 * The bar is shown on the calling UI thread before the blocking download moves to a plain
	 * Thread. The arguments are copied into final locals so the anonymous thread can capture them.
	 */
	protected void download(DiskFileModel diskFileModel, DiskFileDownloader downloader)
	{
		progressBarLayout.setVisibility(View.VISIBLE);

		final DiskFileModel diskFileModel_ = diskFileModel;
		final DiskFileDownloader downloader_ = downloader;

		new Thread(){
			public void run() {
				downloadCore(diskFileModel_, downloader_);
			};
		}.start();
	}

	/**
	 * Only asks fileUnityUtil to cancel. The listener's onCancel later hides the progress bar and
	 * also resets the button.
	 */
	protected OnClickListener stopListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			fileUnityUtil.cancel();
			optionView.setImageResource(R.drawable.ic_form_item_file_download);
			optionView.setOnClickListener(downloadListener);
		}
	};

	/**
	 * Runs on the worker thread. Exceptions from downloadFile are only printed; just the listener
	 * callbacks reset the UI.
	 */
	protected void downloadCore(DiskFileModel diskFileModel, DiskFileDownloader downloader)
	{
		try
		{
			fileUnityUtil.downloadFile(downloader.getFile().getAbsolutePath(), new PercentProgressListener() {
				@Override
				public void onPercentProgress(int percent) {
					// Called off the UI thread; setProgress does its own post to resize the bar.
					setProgress(percent);
				}

				@Override
				public void onCancel() {
					super.onCancel();

					// Views may only be touched on the UI thread, so the reset to the download
					// state is posted.
					post(new Runnable() {
						@Override
						public void run() {
							progressBarLayout.setVisibility(View.INVISIBLE);
							optionView.setImageResource(R.drawable.ic_form_item_file_download);
							optionView.setOnClickListener(downloadListener);
						}
					});
				}

				@Override
				public void onSuccess() {
					super.onSuccess();

					downloadComplete();
				}

				@Override
				public void onFail() {
					super.onFail();

					// The toast goes through the application's postToast, which is called here
					// from the worker thread.
					CMBaseApplication.Instance.postToast("下载失败！", Toast.LENGTH_LONG);

					post(new Runnable() {
						@Override
						public void run() {
							progressBarLayout.setVisibility(View.INVISIBLE);
							optionView.setImageResource(R.drawable.ic_form_item_file_download);
							optionView.setOnClickListener(downloadListener);
						}
					});
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stays null for new files, which never create it. Cancelling on detach stops a download
		// whose row has left the window.
		if (fileUnityUtil != null)
			fileUnityUtil.cancel();
		super.onDetachedFromWindow();
	}

	protected void setProgress(final int percent)
	{
		post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams vlp = progressBarView.getLayoutParams();
				// The 100d keeps the division in floating point; an integer percent/100 would be 0
				// for every value below 100. Example: a max view 400 px wide at 25 percent gives
				// 400 × 0.25 = 100 px.
				vlp.width = (int) (progressBarMaxView.getWidth() * (percent/100d));
				progressBarView.setLayoutParams(vlp);
			}
		});
	}

	protected void downloadComplete()
	{
		post(new Runnable() {
			@Override
			public void run() {
				// Rerunning setModel with the same model finds the downloaded file now exists and
				// swaps the button to the more menu.
				FileFormItemViewItemView.this.setModel(model);
				progressBarLayout.setVisibility(View.INVISIBLE);
			}
		});
	}
}
