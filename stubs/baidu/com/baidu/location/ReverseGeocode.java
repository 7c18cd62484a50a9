// Stand-in helper for the Baidu location and search stand-ins (not part of the Baidu API): the
// platform Geocoder lookup both use, written for LocationClient and GeoCoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;

public final class ReverseGeocode {
	private ReverseGeocode() {
	}

	/** The platform geocoder's first address for the point, or null when it has none. */
	public static Address lookup(Context context, double latitude, double longitude) {
		if (context == null) return null;
		try {
			List<Address> list = new Geocoder(context).getFromLocation(latitude, longitude, 1);
			return list == null || list.isEmpty() ? null : list.get(0);
		} catch (Exception e) {
			return null;
		}
	}

	/** The address lines joined; the feature name when there are none. */
	public static String text(Address a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
			if (a.getAddressLine(i) != null) sb.append(a.getAddressLine(i));
		}
		if (sb.length() == 0 && a.getFeatureName() != null) sb.append(a.getFeatureName());
		return sb.length() == 0 ? null : sb.toString();
	}
}
