/*
 * Holds one delegate, set at construction, and passes each of its nine callbacks on with the same
 * arguments. It keeps no state of its own, so the delegate sees exactly the calls the wrapper
 * receives.
 */
package com.quaviro.sled.util;

/**
 * Hands every report on to another listener; subclasses override the events they also want to
 * act on (and call super).
 */
public class ProgressListenerWrapper extends ProgressListener {

	/**
	 * Must not be null, because every callback dereferences it.
	 */
	protected final ProgressListener progressListener;

	public ProgressListenerWrapper(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public void onProgress(long transferred, long total) {
		progressListener.onProgress(transferred, total);
	}

	@Override
	public void progress(int len, long total) {
		progressListener.progress(len, total);
	}

	@Override
	public void progressTransferred(long transferred, long total) {
		progressListener.progressTransferred(transferred, total);
	}

	@Override
	public void setOffset(long off) {
		// Only the delegate stores the offset; a subclass that needs it must track it itself.
		progressListener.setOffset(off);
	}

	@Override
	public void onSuccess() {
		progressListener.onSuccess();
	}

	@Override
	public void onFail() {
		progressListener.onFail();
	}

	@Override
	public void onCancel() {
		progressListener.onCancel();
	}

	@Override
	public void onComplete() {
		progressListener.onComplete();
	}

	@Override
	public void onSpeed(long speed) {
		progressListener.onSpeed(speed);
	}
}
