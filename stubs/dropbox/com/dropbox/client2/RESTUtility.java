/*
 * Stand-in for the maker's fork of the old Dropbox Android SDK (com.dropbox.client2), written from the app's calls:
 * the request methods DropboxAPI.streamRequest takes.
 */
package com.dropbox.client2;

public class RESTUtility {
    public enum RequestMethod {
        GET
    }
}
