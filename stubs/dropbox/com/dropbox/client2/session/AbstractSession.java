/*
 * Stand-in for the maker's fork of the old Dropbox Android SDK (com.dropbox.client2), written from the app's calls:
 * a session holding the app key and the access token; sign() puts the token on a request as a Bearer header.
 */
package com.dropbox.client2.session;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public abstract class AbstractSession implements Session {
    protected final AppKeyPair appKeyPair;
    protected final AccessType accessType;
    protected AccessTokenPair accessTokenPair;

    protected AbstractSession(AppKeyPair appKeyPair, AccessType accessType) {
        this.appKeyPair = appKeyPair;
        this.accessType = accessType;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public void sign(HttpRequest request) {
        request.removeHeaders("Authorization");
        if (accessTokenPair != null && accessTokenPair.secret != null)
            request.addHeader("Authorization", "Bearer " + accessTokenPair.secret);
    }

    public HttpResponse handleResponseBefore(Session session, HttpRequest request, HttpResponse response) {
        return response;
    }
}
