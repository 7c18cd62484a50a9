// Stand-in for the Baidu map SDK's PoiResult (com.baidu.mapapi.search.poi), written from the app's
// calls (LocationActivity). Not served; see README.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiResult extends SearchResult {
}
