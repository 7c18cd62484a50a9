/*
 * Gets one location fix from the Baidu location client and falls back to Android's last known
 * location when Baidu fails. initialize creates the client and registers the listener, execute
 * saves the callback and starts the client on the UI thread, and the listener stops the client on
 * its first result and answers the saved callback. One result object is reused across calls, so
 * fields from an earlier fix stay unless they are overwritten.
 */
package bingo.touch.newcore.plugins;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import bingo.touch.newcore.ExCordovaPlugin;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPlugin extends ExCordovaPlugin{
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * Holds only the latest callback; a second execute before a fix arrives replaces the first.
	 */
	public CallbackContext cc = null;
	private JSONObject result = new JSONObject();

	@Override
	public void onDestroy() {
		// Assumes initialize has already created the client.
		mLocationClient.stop();
		mLocationClient.unRegisterLocationListener(myListener);
		super.onDestroy();
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		mLocationClient = new LocationClient(cordova.getActivity());
		mLocationClient.registerLocationListener(myListener);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Every action name gets the same handling.
		cc = callbackContext;

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				setLocationOption();
				mLocationClient.start();
			}
		});

		return true;
	}

	/**
	 * Requests bd09ll coordinates with full address data, a 3000 ms scan interval and the cache
	 * turned off.
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setAddrType("all");
		option.setScanSpan(3000);
		option.setPriority(1);
		option.disableCache(true);
		mLocationClient.setLocOption(option);
	}
	
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// The client is stopped at once, so only the first fix reaches the callback despite
			// the scan interval.
			mLocationClient.stop();
			if (location == null) {
				cc.error("定位失败，请检查定位服务是否开启");
			} else {
				int code = location.getLocType();
				Log.w("Location", "location type:" + code);
				
				// 百度定位成功，使用百度定位结果
				if (161 == code || 61 == code || 65 == code) {
					try {
						result.put("longitude", location.getLongitude());
						result.put("latitude", location.getLatitude());
						result.put("locFrom", "baidu");
						// Clears any locType left from an earlier call; code 65 sets none, so its
						// result has no locType.
						result.remove("locType");
						if (61 == code) {
							// GPS定位
							result.put("locType", "gps");
						} else if (161 == code) {
							// 网络定位
							result.put("locType", "network");
						}
						
						cc.success(result);
					} catch (JSONException e) {
						cc.error(e.getMessage());
						e.printStackTrace();
					}
				} else if (code >= 162 && code <= 167) {
					// 百度定位失败时，使用Android提供的定位信息
					Log.w("Location", "Baidu locate failed.");
					
					// The fallback prefers GPS over network; the last known location may be old,
					// and null means an error.
					LocationManager locManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
					if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						Location locGPS = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (locGPS != null) {
							try {
								result.put("longitude", locGPS.getLongitude());
								result.put("latitude", locGPS.getLatitude());
								result.put("locFrom", "native");
								result.put("locType", "gps");
								cc.success(result);
							} catch (JSONException e) {
								cc.error(e.getMessage());
								e.printStackTrace();
							}
						} else {
							cc.error("定位失败，请检查定位服务是否开启");
						}
					} else if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						Location locNet = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (locNet != null) {
							try {
								result.put("longitude", locNet.getLongitude());
								result.put("latitude", locNet.getLatitude());
								result.put("locFrom", "native");
								result.put("locType", "network");
								cc.success(result);
							} catch (JSONException e) {
								cc.error(e.getMessage());
								e.printStackTrace();
							}
						} else {
							cc.error("定位失败，请检查定位服务是否开启");
						}
					} else {
						cc.error("定位失败，请检查定位服务是否开启");
					}
				} else {
					// Any other location type code is treated as failure.
					cc.error("定位失败，请检查定位服务是否开启");
				}
			}
		}
		
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
