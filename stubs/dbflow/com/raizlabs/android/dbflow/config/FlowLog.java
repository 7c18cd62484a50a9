// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: the log level setting (the stand-in logs nothing).
package com.raizlabs.android.dbflow.config;

public final class FlowLog {
	public enum Level {
		V, D, I, W, E, WTF
	}

	private static Level minimumLevel = Level.E;

	private FlowLog() {
	}

	public static void setMinimumLoggingLevel(Level level) {
		minimumLevel = level;
	}
}
