// Stand-in for ActiveAndroid, written from the app's calls.
package com.activeandroid.util;

public final class ReflectionUtils {
	private ReflectionUtils() {
	}

	public static boolean isSubclassOf(Class<?> type, Class<?> superClass) {
		return type != null && superClass.isAssignableFrom(type);
	}
}
