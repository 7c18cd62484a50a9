/*
 * Records a short video while the user holds a button, then processes it on a background thread
 * and hands the result to a listener. openCamera, called from onViewCreated or surfaceCreated,
 * picks a preview size near 640x480 and records it in width and height. The SurfaceHolder.Callback
 * methods bind the preview to the surface, and surfaceDestroyed releases the camera. Pressing
 * startView runs startRecord, which writes TMP_FILE and starts the check timer. Releasing the
 * press either cancels or goes through finishRecord into compress, which leaves the result in
 * TMP_THUMB_FILE and calls the listener on the UI thread. A tap on the preview shows an animated
 * focus marker and asks the camera to autofocus.
 */
package com.quaviro.sled.fragment;

import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quaviro.mynative.MediaJNI;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.ProgressDialog;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoRecordFragment extends CMBaseFragment implements SurfaceHolder.Callback {
	
	/**
	 * Times are in milliseconds, so recordings are capped at 7000 ms and must last at least 2000
	 * ms.
	 */
	public static long MAX_DURATION = 7 * 1000;
	public static long MIN_DURATION = 2 * 1000;
	/**
	 * The paths are fixed, so each recording overwrites the previous one; startRecord deletes both
	 * files first.
	 */
	public static final File TMP_FILE = new File(DirectoryUtil.getGlobalDirectory() + "/tmp.mp4");
	public static final File TMP_THUMB_FILE = new File(DirectoryUtil.getGlobalDirectory() + "/tmp_thumb.mp4");
	
	protected Camera camera;
	protected MediaRecorder mediaRecorder;
	protected long startTime;
	protected boolean isStarted;
	/**
	 * These defaults are replaced by the preview size that openCamera picks and are reused as the
	 * recorder's video size.
	 */
	protected int width = 640;
	protected int height = 480;
	
	protected SurfaceView surfaceView;
	protected SurfaceHolder surfaceHolder;
	protected View startView;
	protected View startTextView;
	protected View cameraLayout;
	protected View upCancelTipView;
	protected View cancelTipView;
	protected View durationView;
	protected View focusView;
	
	protected VideoRecordListener listener;
	
	public interface VideoRecordListener{
		boolean onCompressBefore();
		
		boolean onCompressed(File thumbFile, ProgressDialog dialog);
	}
	
	/**
	 * Polls every 50 ms to shrink the duration bar; at 3500 ms elapsed the scale is 1 - 3500 /
	 * 7000 = 0.5. Past MAX_DURATION it finishes the recording itself, and stopRecord removes any
	 * pending run.
	 */
	protected Runnable check = new Runnable() {
		
		@Override
		public void run() {
			long distance = System.currentTimeMillis() - startTime;
			if(distance > MAX_DURATION){
				distance = MAX_DURATION;
				ViewHelper.setScaleX(durationView, 0f);
				finishRecord();
			}else{
				ViewHelper.setScaleX(durationView, 1 - distance * 1f / MAX_DURATION);
				startView.postDelayed(check, 50);
			}
		}
	};
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.video_record_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		openCamera();
	}
	
	protected void openCamera(){
		try {
			camera = Camera.open();
			Camera.Parameters params = camera.getParameters();
			List<Camera.Size> sizeList = params.getSupportedPreviewSizes();
			Camera.Size size = getOptimalSize(sizeList, 640, 480);
			params.setPreviewSize(size.width, size.height);
			camera.setParameters(params);
			width = size.width;
			height = size.height;
		} catch (Throwable e) {
			e.printStackTrace();
			if(camera != null){
				camera.release();
				camera = null;
			}
			CMBaseApplication.Instance.postToast("打开摄像头失败", Toast.LENGTH_SHORT);
			finish();
			return;
		}
		camera.setDisplayOrientation(90); //设置预览画面方向，否则默认是横着的
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		surfaceView = (SurfaceView)findViewById(R.id.surfaceview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		cameraLayout = findViewById(R.id.camera_layout);
		cancelTipView = findViewById(R.id.cancel_tip_view);
		upCancelTipView = findViewById(R.id.up_cancel_tip_view);
		durationView = findViewById(R.id.duration_view);
		startView = findViewById(R.id.start_view);
		startTextView = findViewById(R.id.start_text_view);
		focusView = findViewById(R.id.focus_view);
		durationView.setVisibility(View.INVISIBLE);
		cancelTipView.setVisibility(View.INVISIBLE);
		upCancelTipView.setVisibility(View.INVISIBLE);
		focusView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		surfaceHolder.addCallback(this);
		startView.setOnTouchListener(new View.OnTouchListener() {
			
			// The cancel threshold is 100 px above the raw Y of the press; a press at 1500 gives
			// 1400, so moving to 1380 enters the cancel zone.
			int upCancelTipViewTop;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					upCancelTipViewTop = (int)event.getRawY() - 100;
					upCancelTipView.setVisibility(View.VISIBLE);
					cancelTipView.setVisibility(View.INVISIBLE);
					startRecord();
					break;
				case MotionEvent.ACTION_MOVE:
					// Move and up events before recording has started return false, so they are
					// not consumed.
					if (isStarted) {
						int startX = (int)event.getRawY();
						if (startX < upCancelTipViewTop) {
							upCancelTipView.setVisibility(View.INVISIBLE);
							cancelTipView.setVisibility(View.VISIBLE);
							durationView.setBackgroundColor(Color.RED);
						} else {
							upCancelTipView.setVisibility(View.VISIBLE);
							cancelTipView.setVisibility(View.INVISIBLE);
							durationView.setBackgroundColor(Color.GREEN);
						}
					} else {
						return false;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (isStarted) {
						int startX = (int)event.getRawY();
						if (startX < upCancelTipViewTop) {
							cancelRecord();
						} else {
							finishRecord();
						}
					} else {
						return false;
					}
					break;
				// Any other action, such as a cancelled gesture, only stops the recording, so
				// neither compress nor the preview restart runs.
				default:
					if (camera != null) {
						stopRecord();
					}
					break;
				}
				return true;
			}
		});
		cameraLayout.setOnTouchListener(new View.OnTouchListener() {
			
			float downX;
			float downY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:{
					downX = event.getX();
					downY = event.getY();
					break;
				}
				case MotionEvent.ACTION_UP:{
					float x = event.getX();
					float y = event.getY();
					int move = ViewConfiguration.getTouchSlop();
					float dx = Math.abs(x - downX);
					float dy = Math.abs(y - downY);
					// A release within the touch slop of the press counts as a tap and focuses
					// there; a drag does nothing.
					if(Math.max(dx, dy) < move){
						cameraFocusAt((int)x, (int)y);
					}
					break;
				}
				}
				return true;
			}
		});
	}
	
	protected void startRecord(){
		// Old output is removed so that the listener never receives a file from an earlier
		// recording.
		if (TMP_FILE.exists()) {
			TMP_FILE.delete();
		}
		if (TMP_THUMB_FILE.exists()) {
			TMP_THUMB_FILE.delete();
		}
		startTextView.setVisibility(View.INVISIBLE);
		mediaRecorder = new MediaRecorder();//创建mediarecorder对象
		try {
			// MediaRecorder can only use the camera after it is unlocked; a failure here is logged
			// and recording is still attempted.
			camera.unlock();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		//设置录制视频源为Camera(相机)
		mediaRecorder.setCamera(camera);  
		//压缩率
        mediaRecorder.setVideoEncodingBitRate(700000);
		// MediaRecorder requires the video and audio sources before setOutputFormat, and the
		// encoders and video size after it.
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		//设置视频录制的输出格式
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		//设置视频图像的编码格式
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		
		mediaRecorder.setVideoSize(width, height);
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface()); //设置预览   
		//设置音频的编码格式
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		//设置输出文件的路径
		mediaRecorder.setOutputFile(TMP_FILE.getAbsolutePath());
		try {
			mediaRecorder.prepare();//准备
			mediaRecorder.start();//开始
			durationView.setVisibility(View.VISIBLE);
			durationView.setBackgroundColor(Color.GREEN);
			ViewHelper.setScaleX(durationView, 1);
			startTime = System.currentTimeMillis();
			// Removing any pending check before posting keeps a single timer chain running.
			startView.removeCallbacks(check);
			startView.postDelayed(check, 50);
			isStarted = true;
		} catch (Throwable e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			try {
				camera.lock();
			} catch (Throwable e2) {
				e2.printStackTrace();
			}
			CMBaseApplication.Instance.postToast("请检查是否没有开启录制视频的权限", Toast.LENGTH_SHORT);
		}
	}
	
	protected void finishRecord(){
		// A release before 2000 ms, for example at 1500 ms, posts a toast and discards the
		// recording.
		if(System.currentTimeMillis() - startTime < MIN_DURATION){
			CMBaseApplication.Instance.postToast("录制时间太短", Toast.LENGTH_SHORT);
			cancelRecord();
			return;
		}
		stopRecord();
		
		boolean compress = true;
		// When the listener returns true from onCompressBefore, compress is skipped and TMP_FILE
		// is left in place for the listener.
		if(listener != null && listener.onCompressBefore()){
			compress = false;
		}
		
		if(compress)
			compress();
	}
	
	public void cancelRecord(){
		stopRecord();
		// stopRecord always stops the preview, so a cancel has to restart it.
		camera.startPreview();
	}
	
	public void stopRecord(){
		startTextView.setVisibility(View.VISIBLE);
		if(mediaRecorder != null){
			try{
				mediaRecorder.setOnErrorListener(null);
				// Errors from stop are caught so that release still runs and mediaRecorder is
				// cleared.
				mediaRecorder.stop();
			}catch (Throwable e) {
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
		camera.stopPreview();
		startView.removeCallbacks(check);
		durationView.setVisibility(View.INVISIBLE);
		upCancelTipView.setVisibility(View.INVISIBLE);
		cancelTipView.setVisibility(View.INVISIBLE);
		// Once this is false, later move and up events are ignored until the next press.
		isStarted = false;
	}
	
	public void compress(){
		// The dialog cannot be cancelled by the user; it is dismissed on the UI thread unless
		// onCompressed returns true, which leaves the dismissal to the listener.
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(false);
		dialog.setTitle("提示");
		dialog.setMessage("视频处理中...");
		dialog.show();
		new Thread(){
			@Override
			public void run() {
				try {
					// Passes both paths to MediaJNI.compress on this worker thread, off the UI
					// thread.
					MediaJNI.compress(TMP_FILE.getAbsolutePath(), TMP_THUMB_FILE.getAbsolutePath());
				} catch (Throwable e) {
					e.printStackTrace();
					// fall back to the uncompressed recording
					FileUtil.copyFile(getActivity(), TMP_FILE.getAbsolutePath(), TMP_THUMB_FILE.getAbsolutePath());
				}finally{
					// TMP_FILE is deleted whether or not compression succeeded, so only
					// TMP_THUMB_FILE remains.
					if(TMP_FILE.exists())
						TMP_FILE.delete();
					// The listener and the dialog are touched on the UI thread through uiHandler,
					// not on this worker thread.
					CMBaseApplication.uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							boolean flag = false;
							if(listener != null){
								flag = listener.onCompressed(TMP_THUMB_FILE, dialog);
							}
							if(!flag){
								dialog.dismiss();
							}
						}
					});
				}
			};
		}.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if(camera == null)
			return;
		// Restarts the preview so that it uses the changed surface.
		camera.stopPreview();
		this.surfaceHolder = holder;
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		try {
			// A surface created again after surfaceDestroyed released the camera reopens the
			// camera here.
			if(camera == null){
				openCamera();
				if(camera == null)
					return;
			}
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera == null)
			return;
		// The recorder is stopped and released before the camera it uses is released.
		stopRecord();
		camera.stopPreview();
		camera.release();
		camera = null;
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		surfaceView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		// Hiding the SurfaceView lets its surface be destroyed, which releases the camera; showing
		// it again leads to surfaceCreated reopening the camera.
		surfaceView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * First keeps sizes within 0.1 of the target ratio and picks the height closest to h. For
	 * 640x480 and the sizes 1280x720, 800x600 and 640x480, the 1.78 ratio is skipped and 640x480
	 * wins with a difference of 0. The second pass ignores the ratio. Ties keep the earlier size,
	 * and a null list gives null.
	 */
	private Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h){
		double targetRatio = (double)w / h;
		if(sizes == null)
			return null;
		
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = h;
		// Try to find an size match aspect ratio and size
		for(Camera.Size size : sizes){
			double ratio = (double)size.width / size.height;
			if(Math.abs(ratio - targetRatio) > 0.1) continue;
			if(Math.abs(size.height - targetHeight) < minDiff){
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		
		if(optimalSize == null){
			minDiff = Double.MAX_VALUE;
			for(Camera.Size size : sizes){
				if(Math.abs(size.height - targetHeight) < minDiff){
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}
	
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			LogPrint.debug("auto focus result:" + success);
		}
	};
	
	protected void cameraFocusAt(int x, int y){
		// Clearing the running animation and the pending hide lets a repeated tap restart the
		// marker cleanly.
		focusView.clearAnimation();
		focusView.removeCallbacks(hideFocusViewRunnable);
		focusView.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) focusView.getLayoutParams();
		// Centres the marker on the tap; an 80 px wide marker at x = 300 gets a left margin of
		// 260. The parent must be a FrameLayout for this cast.
		flp.leftMargin = x - focusView.getWidth() / 2;
		flp.topMargin = y - focusView.getHeight() / 2;
		focusView.setLayoutParams(flp);
		
		// The marker grows to 1.5x around its centre over 150 ms, shrinks back over 150 ms, then
		// hides 700 ms later.
		ScaleAnimation startAnimation = new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		startAnimation.setDuration(150);
		startAnimation.setAnimationListener(new EmptyAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				super.onAnimationEnd(animation);
				
				ScaleAnimation endAnimation = new ScaleAnimation(1.5f, 1, 1.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				endAnimation.setDuration(150);
				endAnimation.setAnimationListener(new EmptyAnimationListener(){
					@Override
					public void onAnimationEnd(Animation animation) {
						super.onAnimationEnd(animation);
						focusView.postDelayed(hideFocusViewRunnable, 700);
					}
				});
				focusView.startAnimation(endAnimation);
			}
		});
		focusView.startAnimation(startAnimation);
		if(camera != null){
			try {
				// Autofocus can throw, for example while the camera is in use for recording, so
				// errors are only logged.
				camera.autoFocus(autoFocusCallback);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	Runnable hideFocusViewRunnable = new Runnable() {
		@Override
		public void run() {
			focusView.clearAnimation();
			focusView.setVisibility(View.INVISIBLE);
		}
	};

	public void setListener(VideoRecordListener l) {
		this.listener = l;
	}
}
