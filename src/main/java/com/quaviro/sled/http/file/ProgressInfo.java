/*
 * Holds transferred and total counts; getPercent truncates, so 999 of 1000 gives 99.
 */
package com.quaviro.sled.http.file;

public class ProgressInfo {
	public long transferred;
	public long total;
	
	public int getPercent() {
		return (int) (this.transferred * 100 / this.total);
	}
}
