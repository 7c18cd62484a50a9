// Stand-in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map), written from the app's
// calls (LocationActivity). Not served; see README.
package com.baidu.mapapi.map;

/** A marker image: the drawable resource it was made from. */
public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
