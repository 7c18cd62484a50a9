package com.quaviro.sled.exception;

/**
 * A service account setting (message notify) was refused by the server; the message says why.
 */
public class ServiceSMRException extends CustomException {

	private static final long serialVersionUID = 1L;

	public ServiceSMRException(String detailMessage) {
		super(detailMessage);
	}
}
