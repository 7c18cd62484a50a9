package com.quaviro.sled.exception;

/**
 * Thrown from a transfer's progress callback to stop a transfer that was cancelled.
 */
public class CancelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CancelException() {
		super("cancelled");
	}
}
