/*
 * Marks a View as already measured by setting its private measured-dimension flag through
 * reflection, once enough measure passes have been counted or a time window has passed. skip is
 * meant to be called on each measure pass and returns true only when it set the flag; any error is
 * printed and gives false.
 */
package com.quaviro.sled.util;

import android.view.View;

import com.quaviro.sled.reflect.Reflector;

public class SkipMeasure {
	protected View view;
	protected int measureCount = 0;
	protected int needMeasureCount = 0;
	
	protected long firstMeasureTime;
	protected long timeInterval = 0;
	
	public SkipMeasure(View view) {
		this.view = view;
	}
	
	public void setNeedMeasureCount(int count) {
		this.needMeasureCount = count;
	}
	
	public void setTimeInterval(long timeMs) {
		this.timeInterval = timeMs;
	}
	
	public boolean skip() {
		try {
			if(canSkip()) {
				skipCore();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	protected boolean canSkip() {
		boolean canSkip = false;
		
		// Counting comes first: until measureCount reaches needMeasureCount, each call only
		// increments the count and returns false. With a time interval, the first eligible call
		// only records the start time, and later calls return true once timeInterval ms have
		// passed. Example: with needMeasureCount 2 and no interval, the third call returns true.
		if(needMeasureCount == 0 || measureCount == needMeasureCount) {
			if(timeInterval != 0) {
				if(firstMeasureTime == 0) {
					firstMeasureTime = System.currentTimeMillis();
				} else if((System.currentTimeMillis() - firstMeasureTime) >= timeInterval) {
					canSkip = true;
				}
			} else {
				canSkip = true;
			}
		} else {
			measureCount++;
		}
		
		return canSkip;
	}
	
	protected void skipCore() throws Exception {
		int mPrivateFlags = (Integer)Reflector.get(view, "mPrivateFlags");
        // Two field names are tried for the flag mask. If both lookups give null, the exception
        // thrown below is caught in skip, which then returns false.
        Integer PFLAG_MEASURED_DIMENSION_SET_OBJECT = (Integer)Reflector.get(view, "MEASURED_DIMENSION_SET");
        if(PFLAG_MEASURED_DIMENSION_SET_OBJECT == null) {
        	PFLAG_MEASURED_DIMENSION_SET_OBJECT = (Integer)Reflector.get(view, "PFLAG_MEASURED_DIMENSION_SET");
        }
        if(PFLAG_MEASURED_DIMENSION_SET_OBJECT == null) {
        	throw new Exception("PFLAG_MEASURED_DIMENSION_SET_OBJECT is null");
        }
        int PFLAG_MEASURED_DIMENSION_SET = PFLAG_MEASURED_DIMENSION_SET_OBJECT;
        mPrivateFlags |= PFLAG_MEASURED_DIMENSION_SET;
        Reflector.set(view, mPrivateFlags, "mPrivateFlags");
	}
}
