// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), written from the
// app's calls (LocationPlugin, LocationActivity, BDLocationView). Not served; see README.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Delivers position fixes to its listeners on the main thread while started: one soon after
 * start(), then one every scanSpan ms (scanSpan of 1000 or more). The position comes from the
 * setting "baidu.location" (a system property "latitude,longitude[,address]") when it is set,
 * else from the newest last-known location of the platform's LocationManager (under Robolectric,
 * what its location shadow was given). No position gives a null fix. The address, when the
 * options ask for one and the setting gave none, comes from the platform's Geocoder.
 */
public class LocationClient {
	public static final String LOCATION_SETTING = "baidu.location";

	protected final Context context;
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	protected LocationClientOption option = new LocationClientOption();
	protected boolean started;

	protected final Runnable fixRunnable = new Runnable() {
		@Override
		public void run() {
			if (!started) return;
			BDLocation location = locate();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option == null ? new LocationClientOption() : option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		if (started) return;
		started = true;
		handler.post(fixRunnable);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(fixRunnable);
	}

	public boolean isStarted() {
		return started;
	}

	public String getVersion() {
		return "stand-in";
	}

	protected BDLocation locate() {
		BDLocation bd = fromSetting();
		if (bd == null) bd = fromLocationManager();
		if (bd == null) return null;
		if (bd.addrStr == null && option.needsAddress()) fillAddress(bd);
		return bd;
	}

	protected BDLocation fromSetting() {
		String s = System.getProperty(LOCATION_SETTING);
		if (s == null || s.trim().length() == 0) return null;
		String[] parts = s.split(",", 3);
		try {
			BDLocation bd = new BDLocation();
			bd.latitude = Double.parseDouble(parts[0].trim());
			bd.longitude = Double.parseDouble(parts[1].trim());
			if (parts.length > 2 && parts[2].trim().length() > 0) bd.addrStr = parts[2].trim();
			bd.locType = BDLocation.TypeNetWorkLocation;
			bd.time = format(System.currentTimeMillis());
			return bd;
		} catch (RuntimeException e) {
			return null;
		}
	}

	protected BDLocation fromLocationManager() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return null;
		Location newest = null;
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
		for (String p : providers) {
			try {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
			} catch (RuntimeException e) {
				// no permission or no such provider: try the next one
			}
		}
		if (newest == null) return null;
		BDLocation bd = new BDLocation();
		bd.latitude = newest.getLatitude();
		bd.longitude = newest.getLongitude();
		bd.radius = newest.getAccuracy();
		bd.speed = newest.getSpeed() * 3.6f;
		boolean gps = LocationManager.GPS_PROVIDER.equals(newest.getProvider());
		bd.locType = gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		if (newest.getExtras() != null) bd.satelliteNumber = newest.getExtras().getInt("satellites", 0);
		bd.time = format(newest.getTime() > 0 ? newest.getTime() : System.currentTimeMillis());
		return bd;
	}

	protected void fillAddress(BDLocation bd) {
		Address a = ReverseGeocode.lookup(context, bd.latitude, bd.longitude);
		if (a == null) return;
		bd.addrStr = ReverseGeocode.text(a);
		bd.province = a.getAdminArea();
		bd.city = a.getLocality();
		bd.district = a.getSubLocality();
	}

	protected static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
