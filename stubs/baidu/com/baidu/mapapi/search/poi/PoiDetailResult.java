// Stand-in for the Baidu map SDK's PoiDetailResult (com.baidu.mapapi.search.poi), written from the
// app's calls (LocationActivity). Not served; see README.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
	String address;

	public String getAddress() {
		return address;
	}
}
