/*
 * Stand-in for the maker's fork of the old Dropbox Android SDK (com.dropbox.client2), written from the app's calls:
 * the session of the maker's own disk server, signed with the SSO access token. The app sets the API and content
 * servers (DISK_URL + "/openapi") and the OAuth server (SSO_URL), and overrides handleResponseBefore to refresh the
 * token on a 401.
 */
package com.dropbox.client2.session;

public class BingoSSOAuthSession extends AbstractSession {
    private String apiServer;
    private String contentServer;
    private String oauthServer;

    public BingoSSOAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        super(appKeyPair, accessType);
    }

    public void setAPIServer(String apiServer) {
        this.apiServer = apiServer;
    }

    public void setContentServer(String contentServer) {
        this.contentServer = contentServer;
    }

    public void setOauthServer(String oauthServer) {
        this.oauthServer = oauthServer;
    }

    public String getAPIServer() {
        return apiServer;
    }

    public String getContentServer() {
        return contentServer;
    }
}
