// Stand-in for the Baidu map SDK's InfoWindow (com.baidu.mapapi.map), written from the app's calls
// (LocationActivity, BDLocationView). Not served; see README.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

/** A view shown on the map at a point, yOffset pixels above it. */
public class InfoWindow {
	final View view;
	final LatLng position;
	final int yOffset;

	public InfoWindow(View view, LatLng position, int yOffset) {
		this.view = view;
		this.position = position;
		this.yOffset = yOffset;
	}
}
