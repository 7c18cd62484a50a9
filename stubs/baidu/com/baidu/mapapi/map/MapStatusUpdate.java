// Stand-in for the Baidu map SDK's MapStatusUpdate (com.baidu.mapapi.map), written from the app's
// calls (LocationActivity, BDLocationView). Not served; see README.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A change of map status: a new centre, a new zoom, or both (null / NaN = keep). */
public class MapStatusUpdate {
	final LatLng target;
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus status) {
		return new MapStatus(target != null ? target : status.target, Float.isNaN(zoom) ? status.zoom : zoom);
	}
}
