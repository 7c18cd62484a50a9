package com.quaviro.sled.bt;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Light apps being installed: app code → progress in percent. An app is in the map from the start of
 * its install until the install ends; views poll it to show the progress.
 */
public class BtInstallingMap extends ConcurrentHashMap<String, Integer> {
	private static final BtInstallingMap instance = new BtInstallingMap();

	public static BtInstallingMap getInstance() {
		return instance;
	}
}
