// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location), written from the app's
// calls (LocationPlugin, LocationActivity, BDLocationView, BlogEditFragment). Not served; see README.
package com.baidu.location;

/**
 * One position fix as LocationClient delivers it. Coordinates are taken as they come from the
 * position source; no datum conversion is made.
 */
public class BDLocation {
	/** A fix from a GPS provider. */
	public static final int TypeGpsLocation = 61;
	/** A fix from the network or any other provider. */
	public static final int TypeNetWorkLocation = 161;
	/** A fix from the offline data (this stand-in makes none). */
	public static final int TypeOffLineLocation = 66;

	protected double latitude;
	protected double longitude;
	protected float radius;
	protected float speed;
	protected int locType;
	protected int satelliteNumber;
	protected String addrStr;
	protected String province;
	protected String city;
	protected String district;
	protected String time;
	protected boolean cellChangeFlag;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public float getSpeed() {
		return speed;
	}

	public int getLocType() {
		return locType;
	}

	public int getSatelliteNumber() {
		return satelliteNumber;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getTime() {
		return time;
	}

	public boolean isCellChangeFlag() {
		return cellChangeFlag;
	}
}
