package com.quaviro.sled;

import bingo.sso.client.android.utils.HttpUtils;

import com.quaviro.sled.http.HttpRequest;

import org.apache.http.conn.scheme.SchemeRegistry;

/**
 * Gives the SSO client's HTTP connections the same schemes as the app's own requests (a host's own
 * certificate from HTTPS_CERS, else the system's trust).
 */
public class DefaultCreateSchemeRegistryFunction implements HttpUtils.CreateSchemeRegistryFunction {

    @Override
    public SchemeRegistry createSchemeRegistry(String url) throws Exception {
        return HttpRequest.createSchemeRegistry(url);
    }
}
