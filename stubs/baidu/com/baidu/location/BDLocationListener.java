// Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location), written from the
// app's calls (LocationPlugin, LocationActivity, BDLocationView). Not served; see README.
package com.baidu.location;

public interface BDLocationListener {
	/** A fix, or null when no position could be had. Called on the main thread. */
	void onReceiveLocation(BDLocation location);
}
