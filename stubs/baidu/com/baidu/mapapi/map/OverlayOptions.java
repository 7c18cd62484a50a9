// Stand-in for the Baidu map SDK's OverlayOptions (com.baidu.mapapi.map), written from the app's
// calls (LocationActivity). Not served; see README.
package com.baidu.mapapi.map;

/** What to draw on a map (BaiduMap.addOverlay). */
public abstract class OverlayOptions {
}
