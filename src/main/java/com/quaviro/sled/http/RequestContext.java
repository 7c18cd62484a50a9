/*
 * Holds everything one HTTP call through HttpRequest needs: URL, method, body or parameters,
 * headers, charsets, timeouts, cache settings, retry and redirect counters with optional handlers,
 * and a progress listener. HttpRequest.remoteRequest also writes to it, updating url, retryCount
 * and redirectCount and emptying GET parameters, so one instance describes a whole chain of
 * retries and redirects, and reusing it carries those changes over. The static helpers build,
 * split and parse query strings and URLs.
 */
package com.quaviro.sled.http;

import android.os.Build;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.http.HttpRequest.CacheMode;
import com.quaviro.sled.http.HttpRequest.HttpType;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.Method.Func2E;
import com.quaviro.sled.util.PathUtil;
import com.quaviro.sled.util.ProgressListener;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestContext {
    /**
     * remoteRequest compares redirectCount with this before incrementing it, so up to 11 redirects
     * are followed in one chain.
     */
    public static final int MAX_REDIRECT_COUNT = 10;
    /**
     * Computed once, when the class is first used, from BaseApplication.Instance, so the
     * application object must exist by then; every request sends it in the devieceId header.
     */
    protected static String devieceId;

    static {
        devieceId = DeviceUniqueIdFactory.generateDeviceUniqueId(BaseApplication.Instance);
    }

    protected String url;
    /**
     * Connection and socket timeouts in milliseconds; 0 means HttpRequest's 90000 ms default.
     */
    protected int connectionTimeout;
    protected int soTimeout;
    protected Date cacheExpire;
    /**
     * Null defers to the global HttpRequest cache mode.
     */
    protected CacheMode cacheMode;
    protected HttpType type = HttpType.GET;
    protected String contentType;
    protected JSONObject headers;
    protected String requestCharset;
    protected String responseCharset;
    /**
     * For GET, a Map or JSONObject of query parameters; for other methods, an HttpEntity, a
     * FormItem list, or any object sent as its text.
     */
    protected Object data;
    protected String cachePrimaryKey;
    protected String cacheExtraKey;
    /**
     * Retries left for a failed GET: 3 by default, decremented on each retry, and zeroed by
     * remoteRequest on success or for non-GET methods.
     */
    protected int retryCount;
    /**
     * Consulted before a retry or redirect is followed; returning true stops HttpRequest from
     * following it.
     */
    protected Func2E<RequestContext, ResponseContext, Boolean> retryHandler;
    protected int redirectCount;
    protected Func2E<RequestContext, ResponseContext, Boolean> redirectHandler;
    protected boolean skipSSL;
    protected boolean includeCookies;
    protected ProgressListener progressListener;

    /**
     * Every request starts with gzip Accept-Encoding, version set to ATCompileUtil.TAG, the device
     * id and Build.MODEL headers, and a UTF-8 request charset.
     */
    public RequestContext()
    {
        headers = new JSONObject();
        requestCharset = "UTF-8";
        retryCount = 3;
        redirectCount = 0;
        skipSSL = false;
        includeCookies = true;

        try{
            addHeader("Accept-Encoding", "gzip");
            addHeader("version", ATCompileUtil.TAG);
            addHeader("devieceId", devieceId);
            addHeader("deviceName", Build.MODEL);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Going through addHeader also records the content type when none was set.
     */
    public void addHeadContentTypeJson() throws JSONException{
        addHeader("Content-Type", "application/json");
    }

    /**
     * Drops the default gzip header, so the request no longer asks for a compressed response.
     */
    public void removeHeadEncoding() throws JSONException{
        if(getHeaders().has("Accept-Encoding")){
            getHeaders().remove("Accept-Encoding");
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public Date getCacheExpire() {
        return cacheExpire;
    }

    public void setCacheExpire(Date cacheExpire) {
        this.cacheExpire = cacheExpire;
    }

    public HttpType getType() {
        return type;
    }

    public void setType(HttpType type) {
        this.type = type;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * A Content-Type header already present is kept; the request charset is derived from the
     * content type only after it has been emptied, because the constructor sets UTF-8.
     */
    public void setContentType(String contentType) throws JSONException
    {
        this.contentType = contentType;
        // addHeader calls back here when contentType is empty; the header is already stored by
        // then, so has() is true and the recursion ends after one round.
        if(!headers.has("Content-Type"))
            addHeader("Content-Type", contentType);

        if(TextUtils.isEmpty(requestCharset))
            setRequestCharset(HttpUtil.getcharsetFromContenttype(contentType));
    }

    public JSONObject getHeaders() {
        return headers;
    }

    public String getRequestCharset() {
        return requestCharset;
    }

    public void setRequestCharset(String requestCharset) {
        this.requestCharset = requestCharset;
    }

    public String getResponseCharset() {
        return responseCharset;
    }

    public void setResponseCharset(String responseCharset) {
        this.responseCharset = responseCharset;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getCachePrimaryKey() {
        return cachePrimaryKey;
    }

    public void setCachePrimaryKey(String cachePrimaryKey) {
        this.cachePrimaryKey = cachePrimaryKey;
    }

    public String getCacheExtraKey() {
        return cacheExtraKey;
    }

    public void setCacheExtraKey(String cacheExtraKey) {
        this.cacheExtraKey = cacheExtraKey;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Func2E<RequestContext, ResponseContext, Boolean> getRetryHandler() {
        return retryHandler;
    }

    public void setRetryHandler(Func2E<RequestContext, ResponseContext, Boolean> retryHandler) {
        this.retryHandler = retryHandler;
    }

    public int getRedirectCount() {
        return redirectCount;
    }

    public void setRedirectCount(int redirectCount) {
        this.redirectCount = redirectCount;
    }

    public Func2E<RequestContext, ResponseContext, Boolean> getRedirectHandler() {
        return redirectHandler;
    }

    public void setRedirectHandler(Func2E<RequestContext, ResponseContext, Boolean> redirectHandler) {
        this.redirectHandler = redirectHandler;
    }

    public boolean isSkipSSL() {
        return skipSSL;
    }

    public void setSkipSSL(boolean skipSSL) {
        this.skipSSL = skipSSL;
    }

    public boolean isIncludeCookies() {
        return includeCookies;
    }

    public void setIncludeCookies(boolean includeCookies) {
        this.includeCookies = includeCookies;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void addHeader(String name, String value) throws JSONException
    {
        headers.put(name, value);
        // Only the first Content-Type header fills contentType; later ones replace the header but
        // leave the field alone.
        if(name.equals("Content-Type") && TextUtils.isEmpty(contentType))
            setContentType(value);
    }

    /**
     * Only for GET with Map data: returns the URL with the parameters appended and empties the
     * map, without storing the URL back; any other type or data returns the URL unchanged.
     */
    public String makeQueryUrl()
    {
        String url = getUrl();
        if(getType() == HttpType.GET)
        {
            Object data = getData();
            if(data instanceof Map)
            {
                Map<String, String> params = (Map<String, String>)data;
                url = makeQueryUrl(url, params);
                params.clear();
            }
        }
        return url;
    }
    public static String makeQueryUrl(String url, Map<String, String> params)
    {
        if(params != null && params.size() > 0)
        {
            ArrayList<String> paramsStringList = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet())
                paramsStringList.add(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()));
            String urlParams = ArrayUtil.join(paramsStringList, "&");
            url = appendQueryParam(url, urlParams);
        }
        return url;
    }

    public static String makeQueryUrl(String url, JSONObject params)
    {
        if(params != null && params.length() > 0)
        {
            ArrayList<String> paramsStringList = new ArrayList<>();
            Iterator<String> keys = params.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                try {
                    // Each value is read with getString; a key whose read throws is skipped, and
                    // the remaining keys are still appended.
                    paramsStringList.add(key + "=" + URLEncoder.encode(params.getString(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String urlParams = ArrayUtil.join(paramsStringList, "&");
            url = appendQueryParam(url, urlParams);
        }
        return url;
    }

    public static String appendQueryParam(String url, String key, String value)
    {
        // Only the value is encoded, not the key.
        String urlParam = key + "=" + URLEncoder.encode(value);
        return appendQueryParam(url, urlParam);
    }

    public static String appendQueryParam(String url, String urlParam)
    {
        if(url.indexOf("?") == -1)
            url += "?" + urlParam;
        else
            url += "&" + urlParam;
        return url;
    }

    public static String getRawUrl(String url)
    {
        // Everything before the first ?; a URL without one is returned whole.
        return url.split("[?]")[0];
    }

    public static Map<String, String> getUrlParams(String url)
    {
        Map<String, String> params = null;
        String[] ss = url.split("[?]");
        // Returns null, not an empty map, when the URL has no ?.
        if(ss.length < 2)
            return null;

        params = new HashMap<>();
        ss = ss[1].split("[&]");
        for (String s : ss)
        {
            // Only pieces that split into exactly two parts are kept: a=1 stays, while a=, flag
            // and a=b=c are dropped. Values are decoded and keys are not, so ?a=1&b=x%20y gives
            // {a=1, b=x y}.
            String[] p = s.split("[=]");
            if(p.length == 2)
                params.put(p[0], URLDecoder.decode(p[1]));
        }

        return params;
    }

    /**
     * Same steps as HttpRequest.packUrl: one leading slash is removed, non-http addresses are
     * joined to rootUrl, and backslashes become slashes; serverUrl must not be empty.
     */
    public static String packUrl(String rootUrl, String serverUrl)
    {
        if(serverUrl.charAt(0) == '/')
            serverUrl = serverUrl.substring(1, serverUrl.length());

        if(!HttpRequest.isStartWithHTTP(serverUrl))
            serverUrl = PathUtil.combine(rootUrl, serverUrl);

        return serverUrl.replace("\\", "/");
    }
}
