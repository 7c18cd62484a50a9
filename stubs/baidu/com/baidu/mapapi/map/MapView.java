// Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map), written from the app's calls
// (LocationActivity, BDLocationView; a layout inflates it). Not served; see README.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A map without tiles: a plain placeholder (child 0) that names the centre and the number of
 * markers its BaiduMap was given, with the info window's view, when one is shown, above the
 * centre.
 */
public class MapView extends ViewGroup {
	private BaiduMap map;
	private TextView placeholder;
	private InfoWindow infoWindow;
	private boolean zoomControlsShown = true;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		map = new BaiduMap(this);
		placeholder = new TextView(getContext());
		placeholder.setBackgroundColor(0xFFD8E4C8);
		placeholder.setTextColor(Color.BLACK);
		placeholder.setGravity(Gravity.CENTER);
		addView(placeholder);
		showStatus(map.getMapStatus(), 0);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Only records the flag; no zoom buttons exist here, whereas the Baidu MapView shows or hides
	 * its zoom controls.
	 */
	public void showZoomControls(boolean show) {
		zoomControlsShown = show;
	}

	/**
	 * Empty, as are onPause and onSaveInstanceState; the Baidu MapView needs these lifecycle calls
	 * to pause, resume and save its map.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		removeAllViews();
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	void showStatus(MapStatus status, int markers) {
		StringBuilder sb = new StringBuilder("地图");
		if (status.target != null) sb.append('\n').append(status.target.latitude).append(", ").append(status.target.longitude);
		if (markers > 0) sb.append("\n标记 ").append(markers);
		placeholder.setText(sb.toString());
	}

	void showInfoWindow(InfoWindow window) {
		if (infoWindow != null && infoWindow.view != null) removeView(infoWindow.view);
		infoWindow = window;
		if (window != null && window.view != null) {
			if (window.view.getParent() instanceof ViewGroup) ((ViewGroup) window.view.getParent()).removeView(window.view);
			addView(window.view);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);
		placeholder.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		if (infoWindow != null && infoWindow.view != null && infoWindow.view.getParent() == this) {
			infoWindow.view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t;
		placeholder.layout(0, 0, w, h);
		if (infoWindow != null && infoWindow.view != null && infoWindow.view.getParent() == this) {
			View v = infoWindow.view;
			int left = (w - v.getMeasuredWidth()) / 2;
			int bottom = Math.max(v.getMeasuredHeight(), h / 2 - infoWindow.yOffset);
			v.layout(left, bottom - v.getMeasuredHeight(), left + v.getMeasuredWidth(), bottom);
		}
	}
}
