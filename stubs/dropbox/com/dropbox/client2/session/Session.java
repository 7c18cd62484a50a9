/*
 * Stand-in for the maker's fork of the old Dropbox Android SDK (com.dropbox.client2), written from the app's calls:
 * where the disk server is and how a request to it is signed.
 */
package com.dropbox.client2.session;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface Session {
    enum AccessType {
        DROPBOX
    }

    AccessType getAccessType();

    String getAPIServer();

    String getContentServer();

    void sign(HttpRequest request);

    /**
     * Sees each answer before the API reads it. Returning null drops the answer; the API then sends the (re-signed)
     * request once more.
     */
    HttpResponse handleResponseBefore(Session session, HttpRequest request, HttpResponse response);
}
