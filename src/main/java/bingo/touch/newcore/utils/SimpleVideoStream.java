package bingo.touch.newcore.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the stream at the extra "mediaUrl" full screen with playback controls, in the screen
 * orientation given by the extra "orientation". Ends with RESULT_OK when playback ends or the user
 * leaves, RESULT_CANCELED with the extra "message" when the stream can't be played.
 */
public class SimpleVideoStream extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	protected VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle extras = getIntent().getExtras();
		setRequestedOrientation(extras == null ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				: extras.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(this);
		root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(root);

		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setVideoURI(Uri.parse(extras == null ? "" : extras.getString("mediaUrl", "")));
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Intent data = new Intent();
		data.putExtra("message", "播放失败(" + what + "," + extra + ")");
		setResult(RESULT_CANCELED, data);
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		videoView.stopPlayback();
		setResult(RESULT_OK);
		super.onBackPressed();
	}
}
