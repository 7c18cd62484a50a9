// Stand-in for the Baidu map SDK's MapStatus (com.baidu.mapapi.map), written from the app's calls
// (LocationActivity, BDLocationView). Not served; see README.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Where a map looks: its centre (null until one is set) and zoom level. */
public class MapStatus {
	public final LatLng target;
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static class Builder {
		private LatLng target;
		private float zoom = 12;

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom);
		}
	}
}
