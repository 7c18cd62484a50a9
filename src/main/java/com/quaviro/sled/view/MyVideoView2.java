/*
 * Variant of MyVideoView where tapping a video that is playing opens VideoPlayActivity for the
 * same FileModel. It then releases the inline player and returns the view to its thumbnail state.
 * In every other state a tap behaves as in the base class.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.quaviro.sled.activity.VideoPlayActivity;

public class MyVideoView2 extends MyVideoView {

	public MyVideoView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyVideoView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyVideoView2(Context context) {
		super(context);
	}

	@Override
	public void onClick() {
		if(fileModel != null) {
			if(videoView == null)
				play();
			else {
				if(videoView.isPlaying()) {
					Intent intent = new Intent(getContext(), VideoPlayActivity.class);
					intent.putExtra("fileModel", fileModel);
					getContext().startActivity(intent);
					// Releases the inline player once the full-screen activity is started, so the
					// video is not decoded twice, and then restores the badge and thumbnail.
					if(videoView != null) {
						videoView.release2(true);
						playStatusView.setVisibility(View.VISIBLE);
						videoContainerLayout.setVisibility(View.INVISIBLE);
					}
				} else
					play();
			}
		}
	}
}
