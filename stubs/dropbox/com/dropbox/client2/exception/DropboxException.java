/*
 * Stand-in for the maker's fork of the old Dropbox Android SDK (com.dropbox.client2), written from the app's calls:
 * a failed call to the disk server (network error, error status or unreadable answer).
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
