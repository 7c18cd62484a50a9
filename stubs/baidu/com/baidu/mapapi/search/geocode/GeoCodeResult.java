// Stand-in for the Baidu map SDK's GeoCodeResult (com.baidu.mapapi.search.geocode), written from
// the app's calls (LocationActivity, BDLocationView). Not served; see README.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/** An address-to-point answer; the app never asks for one. */
public class GeoCodeResult extends SearchResult {
}
