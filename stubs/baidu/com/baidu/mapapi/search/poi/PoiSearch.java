// Stand-in for the Baidu map SDK's PoiSearch (com.baidu.mapapi.search.poi), written from the app's
// calls (LocationActivity). Not served; see README.
package com.baidu.mapapi.search.poi;

/**
 * Place search. The app only sets its listener and starts no search, so nothing is ever answered.
 */
public class PoiSearch {
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
	}
}
