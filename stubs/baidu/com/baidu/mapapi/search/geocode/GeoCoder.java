// Stand-in for the Baidu map SDK's GeoCoder (com.baidu.mapapi.search.geocode), written from the
// app's calls (LocationActivity, BDLocationView). Not served; see README.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.ReverseGeocode;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

/**
 * Reverse geocoding through the platform's Geocoder (with the context SDKInitializer was given):
 * the answer is the address it knows for the point, or RESULT_NOT_FOUND. Answers come on the main
 * thread.
 */
public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** False when there is no point to look up. */
	public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
		if (option == null || option.location == null) return false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				ReverseGeoCodeResult result = new ReverseGeoCodeResult();
				Address a = ReverseGeocode.lookup(SDKInitializer.getContext(), option.location.latitude, option.location.longitude);
				String text = a == null ? null : ReverseGeocode.text(a);
				if (text != null) {
					result.address = text;
					result.error = SearchResult.ERRORNO.NO_ERROR;
				}
				if (listener != null) listener.onGetReverseGeoCodeResult(result);
			}
		});
		return true;
	}

	/** Answers still on their way are dropped. */
	public void destroy() {
		listener = null;
	}
}
