/*
 * Shows a video file as a thumbnail with a play badge, and on tap plays it inline in a VideoView
 * that is created only when first needed. init() binds a FileModel. play() takes one of two paths:
 * if the file is absent it downloads it on a background thread, shows progress in processView and
 * calls play() again once the file exists; otherwise it creates the player through
 * checkVideoView() and starts or resumes it on the UI thread. The player's container stays
 * invisible until the player is prepared. After a playback that does not loop ends, the player is
 * released 3 s later unless play() runs first.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.VideoPlayActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.file.FileUnityUtil;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.util.PercentProgressListener;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.extension.BGImageLoader;
import com.nostra13.universalimageloader.extension.ImageLoaderExtraHelper;
import com.nostra13.universalimageloader.extension.ThumbObject;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.VideoView;

public class MyVideoView  extends FrameLayout {

	protected ImageView thumbView;
	protected VideoView videoView;
	protected View playStatusView;
	protected CircleProcessView processView;
	protected View downloadView;
	protected ViewGroup videoContainerLayout;

	protected LayoutInflater layoutInflater;
	
	protected File videoFile;
	protected FileModel fileModel;
	
	protected boolean isRunLoop = false;
	protected boolean hasPlayButton = true;
	protected boolean isDownloading = false;
	
	protected static Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();

	public MyVideoView(Context context) {
		super(context);
		initialize();
	}

	public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * Inflates the layout into this frame and caches its children. The video container starts
	 * invisible, so only the thumbnail and badge show. A tap anywhere on the frame goes to the
	 * overridable onClick().
	 */
	protected void initialize() {
		layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		layoutInflater.inflate(R.layout.my_video_view, this);
		thumbView = (ImageView) findViewById(R.id.thumb_view);
		playStatusView = findViewById(R.id.play_status_view);
		processView = (CircleProcessView) findViewById(R.id.process_view);
		downloadView = findViewById(R.id.download_view);
		videoContainerLayout = (ViewGroup) findViewById(R.id.video_container_layout);
		
		processView.setColor(Color.WHITE);
		playStatusView.setVisibility(View.VISIBLE);
		videoContainerLayout.setVisibility(View.INVISIBLE);
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyVideoView.this.onClick();
			}
		});
	}
	
	/**
	 * Builds the model from a path through FileModel.loadFile and hands it to init(FileModel),
	 * which ignores a null result.
	 */
	public void init(String videoFile) {
		FileModel fileModel = FileModel.loadFile(new File(videoFile));
		init(fileModel);
	}
	
	/**
	 * A null model is ignored, so any earlier binding stays. The thumbnail is posted to the UI
	 * handler only when the file is already on disk; a file that is not yet downloaded keeps
	 * whatever thumbView shows.
	 */
	public void init(FileModel fileModel) {
		if(fileModel != null) {
			this.fileModel = fileModel;
			this.videoFile = fileModel.getFile();
			
			updateButtonStatus();
			
			if(videoFile.exists()) {
				CMBaseApplication.uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						VideoPlayActivity.setVideoThumb(videoFile.getAbsolutePath(), thumbView);
					}
				});
			}
		}
	}
	
	/**
	 * Does nothing without a model. The first tap, before any player exists, plays; later taps
	 * pause a playing video and play otherwise.
	 */
	public void onClick() {
		if(fileModel != null) {
			if(videoView == null)
				play();
			else {
				if(videoView.isPlaying())
					pause();
				else
					play();
			}
		}
	}
	
	/**
	 * Creates the player at most once per view; release() keeps the reference, so a later play()
	 * reuses the same instance.
	 */
	protected void checkVideoView() {
		if(videoView == null) {
			videoView = new VideoView(getContext()) {
				@Override
				public void setThumb() {
					// Paints the cached thumbnail, stretched to the whole surface, before the
					// superclass's own thumb step. Any decode or lock failure is printed, and the
					// canvas is unlocked only if it was locked.
					File thumbFile = VideoPlayActivity.getThumbFile(videoFile.getAbsolutePath());
					if(thumbFile.exists()) {
						Canvas canvas = null;
						try {
							 canvas = mSurfaceHolder.lockCanvas(null);
							 Bitmap bm = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
							 canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
						} catch (Throwable e) {
							e.printStackTrace();
						} finally {
							if (canvas != null)
								mSurfaceHolder.unlockCanvasAndPost(canvas);
						}
					}
					super.setThumb();
				}
			};
			videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(IMediaPlayer mp) {
					// The container appears only once the player is prepared, so the thumbnail
					// underneath covers the time before the first frame.
					videoContainerLayout.setVisibility(VISIBLE);
				}
			});
			videoContainerLayout.addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(IMediaPlayer mp) {
					// In loop mode playback restarts at once. Otherwise the badge returns and the
					// player is released after 3000 ms; play() cancels that pending release.
					if(isRunLoop)
						videoView.start();
					else {
						if(hasPlayButton)
							playStatusView.setVisibility(View.VISIBLE);
						postDelayed(releaseRunnable, 3000);
					}
				}
			});
			videoViewCreated();
		}
	}
	
	/**
	 * Hook for subclasses, called once right after the player is built and wired into the
	 * container.
	 */
	protected void videoViewCreated() {
		
	}
	
	/**
	 * Hides the progress ring and download icon. The badge is shown only if the view has a play
	 * button.
	 */
	protected void updateButtonStatus() {
		processView.setVisibility(View.INVISIBLE);
		downloadView.setVisibility(View.INVISIBLE);
		if(hasPlayButton)
			playStatusView.setVisibility(View.VISIBLE);
	}
	
	public void play() {
		// Cancels a release scheduled by onCompletion, so replaying within the 3 s window does not
		// tear the new playback down.
		removeCallbacks(releaseRunnable);
		if(!videoFile.exists()) {
			// The flag stops a second tap from starting another download thread; it is cleared on
			// the UI thread in the finally block below, whether or not the download succeeded.
			if(isDownloading)
				return;
			isDownloading = true;
			new Thread() {
				@Override
				public void run() {
					try {
						super.run();
						post(new Runnable() {
							
							@Override
							public void run() {
								processView.setVisibility(View.VISIBLE);
								playStatusView.setVisibility(View.INVISIBLE);
							}
						});
						// The downloader is built from the model's disk id, name and size and
						// writes to the model's own file path, which is the same file that
						// videoFile points to.
						FileUnityUtil fileUnityUtil = FileUnityUtil.create(getContext(), fileModel.getDiskId(), fileModel.getFilename(), fileModel.getFileSize());
						fileUnityUtil.downloadFile(fileModel.getFile().getAbsolutePath(), new PercentProgressListener() {
							
							@Override
							public void onPercentProgress(final int percent) {
								// Progress arrives off the UI thread, so each update is posted
								// before it touches processView.
								post(new Runnable() {
									
									@Override
									public void run() {
										processView.setVisibility(View.VISIBLE);
										processView.setProcess(percent);
									}
								});
							}
							
							public void onComplete() {
								super.onComplete();
								post(new Runnable() {
									
									@Override
									public void run() {
										processView.setVisibility(View.INVISIBLE);
										updateButtonStatus();
										// Calls play() again only if the download really produced
										// the file; otherwise the view is left with its badge and
										// the next tap retries.
										if(videoFile.exists())
											play();
									}
								});
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						post(new Runnable() {
							
							@Override
							public void run() {
								isDownloading = false;
							}
						});
					}
				}
			}.start();
		} else {
			checkVideoView();
			playStatusView.setVisibility(View.INVISIBLE);
			// Runs on a later UI-thread pass, after checkVideoView() has added the player to the
			// container.
			post(new Runnable() {
				
				@Override
				public void run() {
					// state 4: paused, resume playback
					if(videoView.getState() == 4)
						videoView.start();
					else {
						// The thumbnail is drawn before the path is set, so the surface is not
						// blank while the new source loads.
						videoView.setThumb();
						videoView.setVideoPath(videoFile.getAbsolutePath());
					}
				}
			});
		}
	}
	
	/**
	 * Shows the thumbnail again without restarting playback; the player was released in
	 * onActivityPause().
	 */
	public void onActivityResume() {
		if(hasPlayButton)
			playStatusView.setVisibility(VISIBLE);
		videoContainerLayout.setVisibility(INVISIBLE);
	}
	
	public void onActivityPause() {
		release();
	}
	
	/**
	 * A no-op until the player has been created. The videoView reference is kept, so onClick()
	 * then takes the isPlaying() branch.
	 */
	public void release() {
		if(videoView != null) {
			videoView.release2(true);
		}
	}
	
	public void pause() {
		// Pauses only a running player; the badge is shown in either case.
		if(videoView.isPlaying())
			videoView.pause();
		if(hasPlayButton)
			playStatusView.setVisibility(VISIBLE);
	}
	
	/**
	 * Releases the player and restores the idle look: badge shown if enabled and video container
	 * hidden.
	 */
	public void reset() {
		release();
		if(hasPlayButton)
			playStatusView.setVisibility(VISIBLE);
		videoContainerLayout.setVisibility(INVISIBLE);
	}
	
	public boolean isPlaying() {
		// Reports false until the first play() has created the player.
		return videoView == null ? false : videoView.isPlaying();
	}
	
	/**
	 * The release runs on the main thread, so it cannot race with play() on the player state.
	 */
	protected Runnable releaseRunnable = new Runnable() {
		
		@Override
		public void run() {
			release();
		}
	};

	public boolean isRunLoop() {
		return isRunLoop;
	}

	public void setIsRunLoop(boolean isRunLoop) {
		this.isRunLoop = isRunLoop;
	}

	public boolean isHasPlayButton() {
		return hasPlayButton;
	}

	public void setHasPlayButton(boolean hasPlayButton) {
		this.hasPlayButton = hasPlayButton;
		// Applies to the badge at once, as well as to later state changes.
		playStatusView.setVisibility(hasPlayButton ? VISIBLE : INVISIBLE);
	}
	
	public void setThumb(String filepath) {
		// A null or empty path is ignored. Otherwise the image is loaded asynchronously into
		// thumbView, with a ThumbObject passed as the downloader extra.
		if(!TextUtils.isEmpty(filepath)) {
			DisplayImageOptions options = ImageLoaderExtraHelper.createDisplayImageOption(null);
			options.setExtraForDownloader(new ThumbObject(0, 140));
			BGImageLoader.getInstance().displayImage(filepath, thumbView, options);
		}
	}
}
