/*
 * Shows one upload as a row and lets the user pause or restart it. setModel draws the row from the
 * model's state and, when an upload is running, registers progressListener on the client. An
 * upload counts as running when BaseDiskSdkClient.uploadProgressMap has an entry for the model's
 * key, and the option button and setModel both test this. upload starts the transfer on a new
 * thread, and the listener callbacks update size, speed and final state through posts to the view.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sdk.disk.BaseDiskSdkClient;
import com.quaviro.sdk.disk.ProgressListenerList;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.ProgressListener;

import java.io.File;

public class Disk2UploadItemView extends FrameLayout
{
	protected ImageView iconView;
	protected TextView nameView;
	protected TextView speedView;
	protected View sizeLayout;
	protected TextView downloadSizeView;
	protected TextView sizeView;
	protected TextView hintView;
	protected ImageView optionView;

	/**
	 * The local file for the current model, created again on each setModel and checked with exists
	 * before any upload starts.
	 */
	protected File file;

	protected UploadDiskModel model;

	public Disk2UploadItemView(Context context)
	{
		super(context);

		initialize();
	}

	public Disk2UploadItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initialize();
	}

	public Disk2UploadItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		initialize();
	}

	protected void initialize()
	{
		inflate(getContext(), R.layout.disk2_download_file_item_view, this);

		iconView = (ImageView)findViewById(R.id.icon_view);
		nameView = (TextView)findViewById(R.id.name_view);
		speedView = (TextView)findViewById(R.id.speed_view);
		sizeLayout = findViewById(R.id.size_layout);
		downloadSizeView = (TextView)findViewById(R.id.download_size_view);
		sizeView = (TextView)findViewById(R.id.size_view);
		hintView = (TextView)findViewById(R.id.hint_view);
		optionView = (ImageView)findViewById(R.id.option_view);

		optionView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// 90: upload finished
					if(model.getState() != UploadDiskModel.STATE_FINISHED && file.exists())
					{
						// A map entry for the key means an upload is running, so a tap cancels it
						// and shows the restart icon; without an entry the tap starts a new upload
						// and shows the pause icon.
						ProgressListenerList progressListenerList = BaseDiskSdkClient.uploadProgressMap.get(model.getKey());

						if(progressListenerList != null)
						{
							DiskSdkClient.getInstance().cancelUpload(model);
							speedView.setVisibility(View.INVISIBLE);
							optionView.setImageResource(R.drawable.disk2_transport_state_restart);
						}
						else
						{
							upload();
							setSpeedView(0);
							optionView.setImageResource(R.drawable.disk2_transport_state_pause);
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public void setModel(UploadDiskModel model)
	{
		// Detaches the listener from the previous model first, so progress from an upload this
		// view no longer shows cannot change its text.
		if(this.model != null)
		{
			DiskSdkClient.getInstance().removeUploadProgress(this.model, progressListener);
		}

		this.model = model;
		file = new File(model.getLocalPath());

		iconView.setImageResource(FileUtil.getFileIconByName(model.getName(), "file_ic1_"));
		nameView.setText(model.getName());

		sizeView.setText(FileUtil.getFileSize(model.getSize()));

		speedView.setVisibility(View.INVISIBLE);
		
		// 80: upload failed, 90: upload finished
		if(model.getState() == UploadDiskModel.STATE_ERROR)
		{
			// A state message is appended after "上传出错：" when present; with an empty or null
			// message the fixed text "上传失败" is shown instead.
			if(TextUtils.isEmpty(model.getStateMessage()))
				setError("上传失败");
			else
				setError("上传出错：" + model.getStateMessage());
		}
		else if(model.getState() == UploadDiskModel.STATE_FINISHED)
		{
			setHint("已上传");
			optionView.setImageResource(R.drawable.disk2_transport_state_finished);
		}
		else
		{
			// For any state other than error or finished, a missing local file shows an error and
			// stops, so the size line and option icon are not set up.
			if(!file.exists())
			{
				setError("文件不存在");
				return;
			}

			sizeLayout.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.INVISIBLE);
			// The uploaded size always starts at 0 here; the running size arrives later through
			// onProgress.
			downloadSizeView.setText(FileUtil.getFileSize(0));

			ProgressListenerList progressListenerList = BaseDiskSdkClient.uploadProgressMap.get(model.getKey());
			if(progressListenerList != null)
			{
				// Registers progressListener only while an upload is running, so the row shows
				// live progress and the last known speed right away.
				DiskSdkClient.getInstance().putUploadProgress(model, progressListener);
				setSpeedView(progressListenerList.getSpeed());

				optionView.setImageResource(R.drawable.disk2_transport_state_pause);
			}
			else
			{
				optionView.setImageResource(R.drawable.disk2_transport_state_restart);
			}
		}
	}

	/**
	 * Resets the speed text to 0 when no speed update has come for 3 seconds, because onSpeed
	 * reschedules it on each call.
	 */
	protected Runnable zeroSpeedRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			setSpeedView(0);
		}
	};

	protected ProgressListener progressListener = new ProgressListener()
	{
		@Override
		public void onProgress(final long current, long total)
		{
			// Progress callbacks can come from the upload thread, so the text change is posted to
			// the view's UI thread.
			Disk2UploadItemView.this.post(new Runnable() {
				@Override
				public void run()
				{
					downloadSizeView.setText(FileUtil.getFileSize(current));
				}
			});
		}

		@Override
		public void onSpeed(final long speed)
		{
			super.onSpeed(speed);

			Handler handler = BaseApplication.uiHandler;
			handler.removeCallbacks(zeroSpeedRunnable);
			// Removing and posting again keeps one pending reset, 3000 ms after the latest speed
			// report.
			handler.postDelayed(zeroSpeedRunnable, 3000);

			Disk2UploadItemView.this.post(new Runnable()
			{
				@Override
				public void run()
				{
					setSpeedView(speed);
				}
			});
		}

		@Override
		public void onComplete()
		{
			super.onComplete();
			
			BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);

			Disk2UploadItemView.this.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Rebinds with the same model so the row is drawn again from the model's
					// current state once the upload completes.
					setModel(model);
				}
			});
		}

		@Override
		public void onCancel()
		{
			super.onCancel();

			BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);

			setError("上传终止");
		}
	};
	
	public void upload()
	{
		ProgressListenerList listenerList = BaseDiskSdkClient.uploadProgressMap.get(model.getKey());

		// Does nothing when an upload for this key is already running, so repeated taps do not
		// start a second transfer.
		if(listenerList == null)
		{
			// The state goes back to normal and is saved before the transfer starts, so a rebind
			// draws the row as in progress and not as failed or finished.
			model.setState(UploadDiskModel.STATE_NORMAL);
			model.save();
			new Thread()
			{
				@Override
				public void run()
				{
					super.run();
					
					try
					{
						// The transfer runs on its own thread, and progressListener gets its
						// callbacks; an exception is only printed, and the row is not changed.
						DiskSdkClient.getInstance().upload(model, progressListener);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}.start();

			Disk2UploadItemView.this.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Posted so the rebind runs on the UI thread after the thread has started; it
					// shows the normal state with speed 0 and the pause icon.
					setModel(model);
					setSpeedView(0);
					optionView.setImageResource(R.drawable.disk2_transport_state_pause);
				}
			});
		}
	}
	
	protected void setSpeedView(long speed)
	{
		speedView.setVisibility(View.VISIBLE);
		speedView.setText(FileUtil.getFileSize(speed) + "/s");
	}
	
	protected void setError(String errorMessage)
	{
		sizeLayout.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.VISIBLE);
		// Errors use opaque red text, hide the size line and set the restart icon so the user can
		// try again.
		hintView.setTextColor(0xffff0700);
		hintView.setText(errorMessage);
		optionView.setImageResource(R.drawable.disk2_transport_state_restart);
	}

	protected void setHint(String hintMessage)
	{
		sizeLayout.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.VISIBLE);
		// Hints use opaque grey text and leave the option icon as it is, so callers set it
		// themselves.
		hintView.setTextColor(0xff808080);
		hintView.setText(hintMessage);
	}
}
