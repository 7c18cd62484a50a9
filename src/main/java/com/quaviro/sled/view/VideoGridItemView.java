package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Cell of the short-video grid: the video's thumbnail; the active cell plays its video in a loop,
 * silently replacing the thumbnail. In edit mode a red ✖ marks that a tap deletes it.
 */
public class VideoGridItemView extends MyVideoView {

	protected String localPath;
	protected TextView deleteMarkView;

	public VideoGridItemView(Context context) {
		super(context);
		setUp();
	}

	public VideoGridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp();
	}

	protected void setUp() {
		isRunLoop = true;
		hasPlayButton = false;
		playStatusView.setVisibility(INVISIBLE);
		deleteMarkView = new TextView(getContext());
		deleteMarkView.setText("\u2716");
		deleteMarkView.setTextColor(Color.WHITE);
		deleteMarkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		deleteMarkView.setGravity(Gravity.CENTER);
		deleteMarkView.setBackgroundColor(Color.rgb(0xf0, 0x3c, 0x3c));
		deleteMarkView.setVisibility(GONE);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
		addView(deleteMarkView, new LayoutParams(size, size, Gravity.RIGHT | Gravity.TOP));
	}

	public void setLocalPath(String localPath) {
		if (localPath != null && localPath.equals(this.localPath))
			return;
		cancel();
		this.localPath = localPath;
		init(localPath);
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setEditMode(boolean editMode) {
		deleteMarkView.setVisibility(editMode ? VISIBLE : GONE);
		if (editMode)
			cancel();
	}

	/** Starts the looping preview. */
	public void active() {
		play();
	}

	/** Stops the preview and shows the thumbnail again. */
	public void deactive() {
		cancel();
	}

	public void cancel() {
		release();
		videoContainerLayout.setVisibility(INVISIBLE);
	}
}
