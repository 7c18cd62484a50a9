// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location), written from
// the app's calls (LocationPlugin, LocationActivity, BDLocationView). Not served; see README.
package com.baidu.location;

/**
 * Options of a LocationClient. The stand-in acts on scanSpan (repeat interval) and isNeedAddress
 * / addrType (whether fixes carry an address); the others are kept only.
 */
public class LocationClientOption {
	protected boolean openGps;
	protected String addrType = "";
	protected boolean isNeedAddress;
	protected String coorType = "gcj02";
	protected int scanSpan;
	protected boolean disableCache;
	protected boolean locationNotify;
	protected String serviceName;
	protected int priority;
	protected int timeOut;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between fixes while started; below 1000 gives one fix per start. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}

	public void setLocationNotify(boolean locationNotify) {
		this.locationNotify = locationNotify;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	boolean needsAddress() {
		return isNeedAddress || "all".equals(addrType);
	}
}
