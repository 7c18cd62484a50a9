// Stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map), written from the app's calls
// (LocationActivity, BDLocationView). Not served; see README.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: its status (centre and zoom), the overlays added to it and the info window
 * it shows. There are no tiles; the MapView shows the centre it was given.
 */
public class BaiduMap {
	private final MapView mapView;
	private MapStatus status = new MapStatus.Builder().build();
	private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	private boolean myLocationEnabled;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.applyTo(status);
		mapView.showStatus(status, overlays.size());
	}

	/** Returns the overlay as added; the stand-in keeps the options themselves. */
	public Object addOverlay(OverlayOptions options) {
		overlays.add(options);
		mapView.showStatus(status, overlays.size());
		return options;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		mapView.showInfoWindow(infoWindow);
	}
}
