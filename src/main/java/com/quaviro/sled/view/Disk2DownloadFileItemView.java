/*
 * Shows one file download as a list row and lets the user pause it, resume it or open it. setModel
 * binds a DownloadDiskModel, unregistering progressListener from the previous model, and picks a
 * layout from the saved state and from whether the final file exists on disk. An unfinished model
 * whose file already exists is promoted to finished and saved. When a download for the model's key
 * is active, progressListener is registered through DiskSdkClient, and its callbacks post size and
 * speed updates to the row. The option button pauses an active download, starts one when none is
 * running, or opens the detail screen once the file exists.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sdk.disk.BaseDiskSdkClient;
import com.quaviro.sdk.disk.Downloader;
import com.quaviro.sdk.disk.ProgressListenerList;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.fragment.Disk2DetailFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.ProgressListener;

import java.io.File;

public class Disk2DownloadFileItemView extends FrameLayout{
	protected ImageView iconView;
	protected TextView nameView;
	protected TextView speedView;
	protected View sizeLayout;
	protected TextView downloadSizeView;
	protected TextView sizeView;
	protected TextView hintView;
	protected ImageView optionView;
	
	protected DownloadDiskModel model;
	/**
	 * The final and partial download files, cached from the model in setModel. The row shows the
	 * partial file's length as progress until progress events arrive.
	 */
	protected File file;
	protected File tmpFile;
	
	/**
	 * The same 3 second fallback as the directory row: each speed event cancels and re-posts it,
	 * so 3 seconds without a report shows 0/s.
	 */
	protected Runnable zeroSpeedRunnable = new Runnable() {
		@Override
		public void run() {
			setSpeedView(0);
		}
	};
	
	protected ProgressListener progressListener = new ProgressListener(){

		@Override
		public void onProgress(final long totalTransferred, final long total) {
			// The view change is posted to the view's thread. The size layout is made visible
			// again in case an error or hint had hidden it.
			post(new Runnable() {
				
				@Override
				public void run() {
					sizeLayout.setVisibility(View.VISIBLE);
					downloadSizeView.setText(FileUtil.getFileSize(totalTransferred));
				}
			});
		}
		
		@Override
		public void onSpeed(final long speed) {
			super.onSpeed(speed);
			Handler uiHandler = BaseApplication.uiHandler;
			uiHandler.removeCallbacks(zeroSpeedRunnable);
			uiHandler.postDelayed(zeroSpeedRunnable, 3000);
			post(new Runnable() {
				
				@Override
				public void run() {
					setSpeedView(speed);
				}
			});
		}
	};
	
	public Disk2DownloadFileItemView(Context context) {
		super(context);
		initialize();
	}

	public Disk2DownloadFileItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public Disk2DownloadFileItemView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	protected void initialize(){
		inflate(getContext(), R.layout.disk2_download_file_item_view, this);
		iconView = (ImageView) findViewById(R.id.icon_view);
		nameView = (TextView) findViewById(R.id.name_view);
		speedView = (TextView) findViewById(R.id.speed_view);
		sizeLayout = findViewById(R.id.size_layout);
		downloadSizeView = (TextView) findViewById(R.id.download_size_view);
		sizeView = (TextView) findViewById(R.id.size_view);
		hintView = (TextView) findViewById(R.id.hint_view);
		optionView = (ImageView) findViewById(R.id.option_view);
		optionView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// An existing file means the download is done, so the button acts as open.
					if(file.exists()){
						gotoDetailListener.onClick(Disk2DownloadFileItemView.this);
					}
					else{
						// A list under the download key means a download is running, and setting
						// cancel on it pauses the download. No list means none is running, so a
						// new download is started with this row's listener.
						ProgressListenerList progressListenerList = BaseDiskSdkClient.downloadProgressMap.get(model.getDownloadKey());
						if(progressListenerList != null){
							progressListenerList.setCancel(true);
							speedView.setVisibility(View.INVISIBLE);
							optionView.setImageResource(R.drawable.disk2_transport_state_restart);
						}
						else{
							Disk2Util.download(getContext(), model, progressListener);
							setSpeedView(0);
							optionView.setImageResource(R.drawable.disk2_transport_state_pause);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		setOnClickListener(gotoDetailListener);
	}
	
	public void setModel(DownloadDiskModel model){
		BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);
		// Unregisters from the previously bound model so a recycled row stops receiving that
		// model's updates.
		if(this.model != null){
			DiskSdkClient.getInstance().removeDownloadProgress(this.model, this.progressListener);
		}

		this.model = model;
		this.file = model.getFile();
		this.tmpFile = model.getTmpFile();
		iconView.setImageResource(FileUtil.getFileIconByName(model.getName(), "file_ic1_"));
		nameView.setText(model.getName());
		sizeView.setText(FileUtil.getFileSize(model.getSize()));
		speedView.setVisibility(View.INVISIBLE);
		if(model.getState() == DownloadDiskModel.STATE_ERROR){
			setError("下载失败");
		}
		else if(model.getState() == DownloadDiskModel.STATE_FINISHED){
			// A finished record whose file is no longer on disk is shown as an error with the
			// restart icon.
			if(!file.exists()){
				setError("文件不存在");
			}
			else{
				setHint("已下载");
				optionView.setImageResource(R.drawable.disk2_transport_state_finished);
			}
		}
		else{
			// The file exists although the state is unfinished. The state is corrected and saved,
			// and the recursive call rebinds through the finished branch, which ends the
			// recursion.
			if(file.exists()){
				model.setState(DownloadDiskModel.STATE_FINISHED);
				model.save();
				setModel(model);
			}
			else{
				sizeLayout.setVisibility(View.VISIBLE);
				hintView.setVisibility(View.INVISIBLE);
				downloadSizeView.setText(FileUtil.getFileSize(tmpFile.length()));
				
				// The listener is attached only when a download for this key is in progress;
				// otherwise the row offers restart.
				ProgressListenerList listenerList = Downloader.downloadProgressMap.get(model.getDownloadKey());
				if(listenerList != null){
					DiskSdkClient.getInstance().putDownloadProgress(model, progressListener);
					speedView.setVisibility(View.VISIBLE);
					setSpeedView(listenerList.getSpeed());
					optionView.setImageResource(R.drawable.disk2_transport_state_pause);
				} 
				else{
					optionView.setImageResource(R.drawable.disk2_transport_state_restart);
				}
			}
		}
	}
	
	protected void setSpeedView(long speed){
		speedView.setVisibility(View.VISIBLE);
		speedView.setText(FileUtil.getFileSize(speed) + "/s");
		// Hides the hint so a speed reading replaces any hint text.
		hintView.setVisibility(View.INVISIBLE);
	}
	
	protected void setError(String text){
		sizeLayout.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.VISIBLE);
		hintView.setTextColor(0xFFFF0700);
		hintView.setText(text);
		optionView.setImageResource(R.drawable.disk2_transport_state_restart);
	}
	
	protected void setHint(String text){
		sizeLayout.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.VISIBLE);
		hintView.setTextColor(0xFF808080);
		hintView.setText(text);
	}
	
	protected OnClickListener gotoDetailListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = NormalFragmentActivity.makeIntent(getContext(), Disk2DetailFragment.class);
			// Turns off download and delete on the bound model itself before passing it to the
			// detail screen as "diskModel".
			model.setDownloadAble(false);
			model.setDeleteAble(false);
			intent.putExtra("diskModel", model);
			getContext().startActivity(intent);
		}
	};
}
