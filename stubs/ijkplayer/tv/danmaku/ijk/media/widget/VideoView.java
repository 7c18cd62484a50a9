// Stand-in for the app's customized ijkplayer VideoView (tv.danmaku.ijk.media.widget), written
// from the app's calls (view/MyVideoView, MyVideoView2). ijkplayer is not served; this one plays
// through the platform's MediaPlayer. See README.
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Surface that plays a video file: setVideoPath opens it and starts playing once prepared.
 * getState() gives STATE_* (4 is paused). setThumb is a hook called before a new file opens, for
 * subclasses to draw a still on the surface (mSurfaceHolder).
 */
public class VideoView extends SurfaceView implements IMediaPlayer {
	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;

	protected SurfaceHolder mSurfaceHolder;
	protected MediaPlayer mediaPlayer;
	protected String path;
	protected int state = STATE_IDLE;
	protected OnPreparedListener onPreparedListener;
	protected OnCompletionListener onCompletionListener;

	public VideoView(Context context) {
		super(context);
		initialize();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				mSurfaceHolder = holder;
				if (mediaPlayer != null)
					mediaPlayer.setDisplay(holder);
				else if (path != null)
					open();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				mSurfaceHolder = null;
				release2(false);
			}
		});
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		onCompletionListener = l;
	}

	/** Hook run before a file opens; the stand-in draws nothing itself. */
	public void setThumb() {
	}

	public void setVideoPath(String path) {
		this.path = path;
		release2(false);
		if (mSurfaceHolder != null)
			open();
	}

	protected void open() {
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					state = STATE_PREPARED;
					if (onPreparedListener != null)
						onPreparedListener.onPrepared(VideoView.this);
					start();
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					state = STATE_PLAYBACK_COMPLETED;
					if (onCompletionListener != null)
						onCompletionListener.onCompletion(VideoView.this);
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					state = STATE_ERROR;
					return true;
				}
			});
			mediaPlayer.setDataSource(path);
			mediaPlayer.setDisplay(mSurfaceHolder);
			mediaPlayer.prepareAsync();
			state = STATE_PREPARING;
		} catch (Exception e) {
			state = STATE_ERROR;
		}
	}

	public int getState() {
		return state;
	}

	@Override
	public void start() {
		if (mediaPlayer != null && (state == STATE_PREPARED || state == STATE_PAUSED || state == STATE_PLAYBACK_COMPLETED)) {
			mediaPlayer.start();
			state = STATE_PLAYING;
		}
	}

	@Override
	public void pause() {
		if (mediaPlayer != null && state == STATE_PLAYING) {
			mediaPlayer.pause();
			state = STATE_PAUSED;
		}
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && state == STATE_PLAYING;
	}

	/** Stops and frees the player; with clearPath the file is forgotten too. */
	public void release2(boolean clearPath) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		state = STATE_IDLE;
		if (clearPath)
			path = null;
	}
}
