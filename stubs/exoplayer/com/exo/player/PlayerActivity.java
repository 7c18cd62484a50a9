// Stand-in for the maker's ExoPlayer demo activity (com.exo.player.PlayerActivity), written from
// the app's call (BuiltInActionInvoker: extras uri_array, content_id). ExoPlayer's demo is not a
// served library; this one plays the first address with the platform's VideoView. See README.
package com.exo.player;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/** Full-screen player of the video at the first address of the "uri_array" extra. */
public class PlayerActivity extends Activity {
	public static final String URI_LIST_EXTRA = "uri_array";
	public static final String CONTENT_ID_EXTRA = "content_id";

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(this);
		root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);

		String[] uris = getIntent().getStringArrayExtra(URI_LIST_EXTRA);
		if (uris == null || uris.length == 0) {
			finish();
			return;
		}
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(uris[0]));
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoView != null)
			videoView.pause();
	}

	@Override
	protected void onDestroy() {
		if (videoView != null)
			videoView.stopPlayback();
		super.onDestroy();
	}
}
