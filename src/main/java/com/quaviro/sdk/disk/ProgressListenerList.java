/*
 * Holds the listeners of one shared download, with the cancel flag the download loop polls and the
 * bytes-per-second speed it last measured.
 */
package com.quaviro.sdk.disk;

import com.quaviro.sled.util.ProgressListener;

import java.util.Vector;

public class ProgressListenerList extends Vector<ProgressListener> {
	protected volatile boolean isCancel;
	protected long speed;

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}
}
