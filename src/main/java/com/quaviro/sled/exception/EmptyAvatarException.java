package com.quaviro.sled.exception;

import java.io.IOException;

/**
 * The server has no avatar image for the id (404 with an empty avatar header).
 */
public class EmptyAvatarException extends IOException {

	private static final long serialVersionUID = 1L;

	public EmptyAvatarException() {
		super("empty avatar");
	}
}
