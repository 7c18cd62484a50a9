// Stand-in for the Baidu map SDK's MarkerOptions (com.baidu.mapapi.map), written from the app's
// calls (LocationActivity). Not served; see README.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A marker at a point, drawn with an image. */
public class MarkerOptions extends OverlayOptions {
	LatLng position;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
