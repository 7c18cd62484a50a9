package com.quaviro.sled.util;

/**
 * A ProgressListener that reports progress as a whole percent of the total (0-100).
 */
public abstract class PercentProgressListener extends ProgressListener {

	public abstract void onPercentProgress(int percent);

	/**
	 * For example 512000 of 1024000 bytes gives 50. Nothing is reported while the total is unknown
	 * (0 or less).
	 */
	@Override
	public void onProgress(long transferred, long total) {
		if (total > 0)
			onPercentProgress((int) (transferred * 100 / total));
	}
}
