package com.quaviro.sled.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts between dimension units with the display metrics of a context.
 */
public class UnitConverter {

	/**
	 * The value in the given TypedValue unit (COMPLEX_UNIT_DIP …) in pixels.
	 */
	public static float applyDimension(Context context, int unit, float value) {
		return TypedValue.applyDimension(unit, value, getDisplayMetrics(context));
	}

	public static int dip2px(Context context, float dipValue) {
		return (int) (dipValue * getDisplayMetrics(context).density + 0.5f);
	}

	/**
	 * dip2px, at least minPx.
	 */
	public static int dip2px(Context context, float dipValue, int minPx) {
		return Math.max(minPx, dip2px(context, dipValue));
	}

	public static int px2dip(Context context, float pxValue) {
		return (int) (pxValue / getDisplayMetrics(context).density + 0.5f);
	}

	/**
	 * px2dip, at least minDip.
	 */
	public static int px2dip(Context context, float pxValue, int minDip) {
		return Math.max(minDip, px2dip(context, pxValue));
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int getDisplayWidth(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	/**
	 * Height of the system status bar in pixels (0 when the system does not say).
	 */
	public static int getStatuBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
