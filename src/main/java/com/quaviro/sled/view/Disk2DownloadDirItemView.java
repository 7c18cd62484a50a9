/*
 * Shows one directory download task as a list row and keeps it live while the directory's files
 * download. setModel binds a task: it first unregisters the shared progressListener from the
 * previous task's lists, then picks the error, finished or in-progress layout. For an in-progress
 * task it collects each ProgressListenerList in DiskSdkClient.downloadProgressMap whose key
 * matches one of the task's children ids. It attaches the same listener to every one of them, so
 * any child's progress or speed event refreshes the whole row. Tapping the row opens the
 * directory's file list.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sdk.disk.ProgressListenerList;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.fragment.Disk2DownloadFileListFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Disk2DownloadDirItemView extends FrameLayout {
	protected ImageView iconView;
	protected TextView nameView;
	protected TextView speedView;
	protected View sizeLayout;
	protected TextView downloadSizeView;
	protected TextView sizeView;
	protected TextView hintView;
	protected ImageView optionView;
	
	/**
	 * The bound task. It is null until the first setModel call, which is why setModel unregisters
	 * only when it is non-null.
	 */
	protected DownloadDiskTaskModel model;
	
	/**
	 * Child tasks, fetched once per setModel. onProgress walks this list on every event, so
	 * setModel assigns it before the listener is attached.
	 */
	protected List<DownloadDiskTaskModel> getTaskChildrenHierarchy;
	
	/**
	 * Posted 3 seconds after each speed event and cancelled by the next one, so if no child
	 * reports speed for 3 seconds the row falls back to 0/s.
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
			// Every child's list reports only its own bytes, so the row shows the directory's total
			// instead: each file child's finished file, or else its partial .tmp file, on disk.
			long downloaded = 0;
			for(DownloadDiskTaskModel child : getTaskChildrenHierarchy){
				downloaded += child.getFile().exists() ? child.getFile().length() : child.getTmpFile().length();
			}
			final long finalDownloaded = downloaded;
			// File sizes are read on the calling thread; only the text change is posted to the
			// view's thread.
			post(new Runnable() {
				
				@Override
				public void run() {
					downloadSizeView.setText(FileUtil.getFileSize(finalDownloaded));
				}
			});
		}
		
		@Override
		public void onSpeed(long speed) {
			super.onSpeed(speed);
			// Ignores the single reported value and shows the sum over all matched children lists;
			// for example, two active files at 100 and 250 bytes/s give 350/s.
			final long finalSpeed = calcSpeed(getDownloadProgressListeners());
			Handler uiHandler = BaseApplication.uiHandler;
			uiHandler.removeCallbacks(zeroSpeedRunnable);
			uiHandler.postDelayed(zeroSpeedRunnable, 3000);
			post(new Runnable() {
				
				@Override
				public void run() {
					setSpeedView(finalSpeed);
				}
			});
		}
	};
	
	public Disk2DownloadDirItemView(Context context) {
		super(context);
		initialize();
	}

	public Disk2DownloadDirItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public Disk2DownloadDirItemView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	protected void initialize(){
		inflate(getContext(), R.layout.disk2_download_dir_item_view, this);
		iconView = (ImageView) findViewById(R.id.icon_view);
		nameView = (TextView) findViewById(R.id.name_view);
		speedView = (TextView) findViewById(R.id.speed_view);
		sizeLayout = findViewById(R.id.size_layout);
		downloadSizeView = (TextView) findViewById(R.id.download_size_view);
		sizeView = (TextView) findViewById(R.id.size_view);
		hintView = (TextView) findViewById(R.id.hint_view);
		optionView = (ImageView) findViewById(R.id.option_view);
		
		setOnClickListener(gotoChildrenListener);
	}
	
	public void setModel(DownloadDiskTaskModel model){
		// Rows are rebound when recycled, so the listener must be removed from the old task's
		// lists, or that task would keep updating this row.
		if(this.model != null){
			removeDownloadProgress();
		}
		
		// Drops a pending zero-speed reset left over from the previous task.
		BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);
		this.model = model;
		this.getTaskChildrenHierarchy = model.getTaskChildrenHierarchy("F");
		iconView.setImageResource(FileUtil.getFileIconByName(".dir", "file_ic1_"));
		nameView.setText(model.getName());
		sizeView.setText(FileUtil.getFileSize(model.getSize()));
		speedView.setVisibility(View.INVISIBLE);
		if(model.getState() == DownloadDiskModel.STATE_ERROR){
			setError("下载失败");
		}
		else if(model.getState() == DownloadDiskModel.STATE_FINISHED){
			setHint("已下载");
			optionView.setImageResource(R.drawable.disk2_transport_state_finished);
		}
		else{
			sizeLayout.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.INVISIBLE);
			
			List<ProgressListenerList> downloadProgressList = getDownloadProgressListeners();
			// Both null (no children ids) and an empty list mean nothing is attached, so the
			// restart icon is shown instead of pause.
			if(downloadProgressList != null && downloadProgressList.size() > 0){
				for(ProgressListenerList pll : downloadProgressList){
					pll.add(progressListener);
				}
				speedView.setVisibility(View.VISIBLE);
				setSpeedView(calcSpeed(downloadProgressList));
				optionView.setImageResource(R.drawable.disk2_transport_state_pause);
			} 
			else{
				optionView.setImageResource(R.drawable.disk2_transport_state_restart);
			}
		}
	}
	
	/**
	 * Mirrors the registration in setModel. With no children ids nothing was attached, so there is
	 * nothing to remove.
	 */
	protected void removeDownloadProgress(){
		if(!TextUtils.isEmpty(model.getChildrenIds())){
			for(ProgressListenerList progressListeners : getDownloadProgressListeners()){
				progressListeners.remove(progressListener);
			}
		}
	}
	
	/**
	 * Returns null when the task has no children ids; otherwise it returns a list, which may be
	 * empty.
	 */
	protected List<ProgressListenerList> getDownloadProgressListeners(){
		if(TextUtils.isEmpty(model.getChildrenIds())){
			return null;
		}
		List<ProgressListenerList> result = new ArrayList<ProgressListenerList>();
		DiskSdkClient.getInstance();
		for(Map.Entry<String, ProgressListenerList> progress : DiskSdkClient.downloadProgressMap.entrySet()){
			// The part of each key before the first underscore is tested with String.contains
			// against the whole children-id string.
			String diskId = progress.getKey().split("_")[0];
			if(model.getChildrenIds().contains(diskId))
				result.add(progress.getValue());
		}
		return result;
	}
	
	/**
	 * A null input gives 0, so callers can pass the result of getDownloadProgressListeners
	 * straight through.
	 */
	protected long calcSpeed(List<ProgressListenerList> pll){
		if(pll == null){
			return 0;
		}
		long speed = 0;
		for(ProgressListenerList pl : pll){
			speed += pl.getSpeed();
		}
		return speed;
	}
	
	protected void setSpeedView(long speed){
		speedView.setVisibility(View.VISIBLE);
		speedView.setText(FileUtil.getFileSize(speed) + "/s");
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
	
	/**
	 * Hands the bound task to the file list screen as the "model" extra.
	 */
	protected OnClickListener gotoChildrenListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = NormalFragmentActivity.makeIntent(getContext(), Disk2DownloadFileListFragment.class);
			intent.putExtra("model", model);
			getContext().startActivity(intent);
		}
	};
}
