/*
 * Classifies the active connection as none, Wi-Fi or mobile. The boolean checks and the
 * toast-showing check all derive from this single query.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkUtil {

	public enum NetworkState {
		/** no usable network */
		UNABLE,
		WIFI,
		MOBILE
	}

	public static NetworkState getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service, no active network, or a network that is not connected
		// all count as UNABLE.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetworkState.UNABLE;
		}
		// Every connected type other than Wi-Fi is reported as MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.WIFI : NetworkState.MOBILE;
	}

	public static boolean networkIsAvailable(Context context) {
		return getNetworkState(context) != NetworkState.UNABLE;
	}

	public static boolean networkIsWifi(Context context) {
		return getNetworkState(context) == NetworkState.WIFI;
	}

	/**
	 * Whether a network is available; when none is, the user is told so.
	 */
	public static boolean checkNetwork(Context context) {
		boolean available = networkIsAvailable(context);
		if (!available) {
			Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
		return available;
	}
}
