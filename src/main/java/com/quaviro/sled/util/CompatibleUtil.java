package com.quaviro.sled.util;

import android.os.Build;
import android.view.ViewTreeObserver;

/**
 * Calls whose name changed between Android versions.
 */
public class CompatibleUtil {

	/**
	 * removeOnGlobalLayoutListener from API 16, removeGlobalOnLayoutListener before.
	 */
	@SuppressWarnings("deprecation")
	public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			observer.removeOnGlobalLayoutListener(listener);
		else
			observer.removeGlobalOnLayoutListener(listener);
	}
}
