/*
 * Sends HTTP requests described by a RequestContext through Apache HttpClient and returns a
 * ResponseContext, which may come from or be saved to CacheManager. request picks the cache mode.
 * remoteRequest builds a fresh client, turns the context's data into a query string or body, and
 * executes the request. It then follows 302s and retries failed GETs by calling itself again with
 * the same, updated context. A static cookie store and a static cache mode are shared by every
 * instance, and the static helpers normalise and classify URLs and choose per-host certificates
 * for https.
 */
package com.quaviro.sled.http;

import android.text.TextUtils;

import com.quaviro.sled.LogNetworkInfo;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.http.ssl.SSLSocketFactoryCreator;
import com.quaviro.sled.util.ConvertUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.PathUtil;
import com.quaviro.sled.util.ProgressListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class HttpRequest {

    public static final String TAG = "HTTP";
    /**
     * Only GET gets its data encoded into the query string and gets automatic retries; FORM is
     * sent as an HttpPost exactly like POST, because the body is chosen from the data's type and
     * not from this value.
     */
    public enum HttpType
    {
        GET,
        POST,
        PUT,
        DELETE,
        FORM
    }

    /**
     * Shared by all instances: remoteRequest hands it to each new client when the context includes
     * cookies, so cookies set by one response go out with later requests.
     */
    protected static CookieStore cookieStore;
    public static void setCookieStore(CookieStore cookieStore)
    {
        HttpRequest.cookieStore = cookieStore;
    }

    public static CookieStore getCookieStore()
    {
        return cookieStore;
    }

    public enum CacheMode
    {
        LOAD_NO_CACHE,
        LOAD_CACHE_ELSE_NETWORK,
        LOAD_CACHE_ONLY
    }

    /**
     * Applies whenever a RequestContext leaves its own cache mode null.
     */
    protected static CacheMode cacheMode = CacheMode.LOAD_NO_CACHE;
    public static void setCacheMode(CacheMode cacheMode)
    {
        HttpRequest.cacheMode = cacheMode;
    }

    /**
     * Returns a network response, a cached one or a made-up one, depending on the effective cache
     * mode; exceptions from the network call propagate to the caller.
     */
    public ResponseContext request(RequestContext requestContext) throws Exception
    {
        ResponseContext responseContext = null;
        final CacheMode cacheMode = requestContext.getCacheMode() == null ? HttpRequest.cacheMode : requestContext.getCacheMode();
        switch (cacheMode)
        {
            case LOAD_NO_CACHE:
            {
                responseContext = remoteRequest(requestContext);
                break;
            }
            case LOAD_CACHE_ELSE_NETWORK:
            {
                responseContext = CacheManager.getCache(requestContext);
                if(responseContext == null)
                {
                    responseContext = remoteRequest(requestContext);
                    // Only a 200 response is written to the cache; for any other status, the next
                    // call goes to the network again.
                    if(responseContext.statusCode == 200)
                    {
                        CacheManager.insertCache(requestContext, responseContext);
                    }
                }
                else{
                    // Marks the response as served from the cache, so callers can tell it apart
                    // from a fresh one.
                    responseContext.setCache(true);
                }
                break;
            }
            case LOAD_CACHE_ONLY:
            {
                responseContext = CacheManager.getCache(requestContext);
                if(responseContext == null)
                {
                    // On a cache miss the network is never tried; the caller gets status 901 with
                    // this text instead of an exception.
                    responseContext = new ResponseContext();
                    responseContext.setStatusCode(901);
                    responseContext.setResponseText("has not any cache");
                }
                break;
            }
        }

        return responseContext;
    }

    /**
     * Performs one HTTP exchange and may recurse: a followed 302 or a retried GET calls this
     * method again with the same context, after its url, redirectCount or retryCount has been
     * updated, and the nested result replaces this one.
     */
    protected ResponseContext remoteRequest(RequestContext requestContext) throws Exception {
        try {
            if (TextUtils.isEmpty(requestContext.getUrl()))
                throw new IllegalArgumentException("Url is Required");

            LogPrint.warning(TAG, "URL:" + requestContext.getUrl());

            final ProgressListener progressListener = requestContext.getProgressListener();

            final BasicHttpParams httpParams = new BasicHttpParams();
            // Automatic redirects are off so that 302 responses reach the redirect counting and
            // handler logic below.
            httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
            // A timeout of 0 in the context means unset and falls back to 90000 ms; the socket
            // timeout below follows the same rule.
            if (requestContext.getConnectionTimeout() != 0)
                HttpConnectionParams.setConnectionTimeout(httpParams, requestContext.getConnectionTimeout());
            else
                HttpConnectionParams.setConnectionTimeout(httpParams, 90000);

            if (requestContext.getSoTimeout() != 0) {
                HttpConnectionParams.setSoTimeout(httpParams, requestContext.getSoTimeout());
            } else
                HttpConnectionParams.setSoTimeout(httpParams, 90000);

            // A new connection manager and client are built on every call, and the scheme registry
            // comes from the current URL's host, so a redirect to another host gets that host's
            // certificate setup.
            final ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, createSchemeRegistry(requestContext.getUrl()));
            final DefaultHttpClient httpClient = new DefaultHttpClient(ccm, httpParams);

            if (requestContext.isIncludeCookies() && cookieStore != null)
                httpClient.setCookieStore(cookieStore);

            HttpRequestBase httpRequest = null;
            // The context's type must not be null; the constructor defaults it to GET.
            switch (requestContext.getType()) {
                case GET: {
                    httpRequest = new HttpGet();
                    String url = requestContext.getUrl();

                    Object data = requestContext.getData();
                    if (data instanceof Map) {
                        Map<String, String> params = (Map<String, String>) data;
                        url = RequestContext.makeQueryUrl(url, params);
                        params.clear();
                        requestContext.setUrl(url);
                    } else if (data instanceof JSONObject) {
                        url = RequestContext.makeQueryUrl(url, (JSONObject) data);
                        // JSON parameters are removed key by key through the iterator for the same
                        // reason.
                        Iterator<String> keys = ((JSONObject) data).keys();
                        while (keys.hasNext()) {
                            keys.next();
                            keys.remove();
                        }
                        requestContext.setUrl(url);
                    }
                    ((HttpGet) httpRequest).setURI(new URI(url));
                    break;
                }
                case POST: {
                    httpRequest = new HttpPost(requestContext.getUrl());
                    break;
                }
                case PUT: {
                    httpRequest = new HttpPut(requestContext.getUrl());
                    break;
                }
                case DELETE: {
                    httpRequest = new HttpDelete(requestContext.getUrl());
                    break;
                }
                case FORM: {
                    httpRequest = new HttpPost(requestContext.getUrl());
                    break;
                }
            }
            // POST, PUT and FORM take a body built from the data: an HttpEntity is sent as given,
            // a non-empty List starting with a FormItem becomes a FormEntity, any other List sends
            // no body, and anything else is sent as its toString text in the request charset.
            if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
                HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase = (HttpEntityEnclosingRequestBase) httpRequest;
                HttpEntity httpEntity = null;
                Object data = requestContext.getData();
                if (data != null) {
                    if (data instanceof HttpEntity)
                        httpEntity = (HttpEntity) data;
                    else if (data instanceof List) {
                        final List formParams = (List) data;
                        if (formParams.size() > 0 && formParams.get(0) instanceof FormItem) {
                            httpEntity = new FormEntity(formParams, requestContext.getRequestCharset());
                            // This header is set before the context headers are copied, and the
                            // copy below skips names already present, so the form entity's
                            // Content-Type wins over one from the context.
                            httpRequest.setHeader(httpEntity.getContentType());
                        }
                    } else
                        httpEntity = new StringEntity(data.toString(), requestContext.getRequestCharset());
                }
                if (httpEntity != null) {

                    if (progressListener != null) {
                        httpEntity = new HttpRequestProgressHttpEntity(httpEntity, progressListener);
                    }

                    httpEntityEnclosingRequestBase.setEntity(httpEntity);
                }
            }

            // Context headers are copied only where the request lacks that name; each value must
            // be a String, or the cast throws ClassCastException.
            Map<String, Object> headersMap = ConvertUtil.jsonObjectToMap(requestContext.getHeaders());
            for (Map.Entry<String, Object> entry : headersMap.entrySet()) {
                String key = entry.getKey();
                if (!httpRequest.containsHeader(key))
                    httpRequest.setHeader(key, (String) entry.getValue());
            }

            HttpResponse httpResponse = httpClient.execute(httpRequest);
            HttpEntity entiy = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();

            // The client's store replaces the shared one only when includeCookies is set.
            if (requestContext.isIncludeCookies())
                cookieStore = httpClient.getCookieStore();
            // The response records the final request URI (for GET, including the query string
            // added above), every header, the status and the still unread entity.
            ResponseContext responseContext = new ResponseContext();
            responseContext.setRequestUrl(httpRequest.getURI().toString());
            for (Header header : httpResponse.getAllHeaders())
                responseContext.addHeader(header.getName(), header.getValue());
            responseContext.setStatusCode(statusLine.getStatusCode());
            responseContext.setCharset(requestContext.getResponseCharset());
            responseContext.setHttpEntity(entiy);

            int statusCode = responseContext.getStatusCode();
            boolean delegated = false;
            // Only 302 is handled as a redirect; other statuses, 3xx included, go through the
            // failure and retry branch.
            if(statusCode == 302)
            {
                // The count is checked before it is incremented, so with MAX_REDIRECT_COUNT 10 the
                // counts 0 through 10 pass and the twelfth 302 in one chain throws.
                if(requestContext.getRedirectCount() > RequestContext.MAX_REDIRECT_COUNT)
                    throw new Exception("重定向过多！");

                requestContext.setRedirectCount(requestContext.getRedirectCount() + 1);
                // A redirect handler that returns true takes over, and the 302 response itself is
                // returned; a null handler or false lets the Location header be followed.
                if(requestContext.getRedirectHandler() == null || !requestContext.getRedirectHandler().invoke(requestContext, responseContext))
                {
                    Header locationHeader = httpResponse.getFirstHeader("Location");
                    if (locationHeader != null) {
                        // Location is resolved against the current URI, so a relative value such
                        // as /login keeps the request's scheme and host; without a Location header
                        // the 302 response is returned as it is.
                        String redirectUrl = httpRequest.getURI().resolve(locationHeader.getValue()).toString();
                        requestContext.setUrl(redirectUrl);
                        // Consuming the unread body releases the connection before the nested
                        // request runs.
                        if (entiy != null)
                            entiy.consumeContent();
                        delegated = true;
                        responseContext = remoteRequest(requestContext);
                    }
                }
            }
            else{
                // Failed GETs retry while retryCount is above 0, and other methods have their
                // count zeroed so the listener below still fires. With the default of 3, a GET
                // that keeps failing is sent 4 times: the calls that see 3, 2 and 1 each decrement
                // the count and recurse, and the call that sees 0 reports the failure.
                if(!responseContext.isSuccess())
                {
                    if(requestContext.getType() == HttpType.GET)
                    {
                        if(requestContext.getRetryCount() > 0)
                        {
                            requestContext.setRetryCount(requestContext.getRetryCount() - 1);
                            // A retry handler returning true skips the retry, and this failed
                            // response is returned.
                            if(requestContext.getRetryHandler() == null || !requestContext.getRetryHandler().invoke(requestContext, responseContext))
                            {
                                if (entiy != null)
                                    entiy.consumeContent();
                                delegated = true;
                                responseContext = remoteRequest(requestContext);
                            }
                        }
                    }
                    else
                        requestContext.setRetryCount(0);
                }
            }

            // A success zeroes the count so that the listener check below passes.
            if(responseContext.isSuccess())
                requestContext.setRetryCount(0);

            // Only the innermost call of a redirect or retry chain reports (delegated marks the
            // calls that passed the work on), and only once no retries remain, so onSuccess or
            // onFail and then onComplete fire at most once per chain.
            if(!delegated && progressListener != null && requestContext.getRetryCount() == 0)
            {
                if(responseContext.isSuccess())
                    progressListener.onSuccess();
                else
                    progressListener.onFail();

                progressListener.onComplete();
            }

            return responseContext;
        } catch (Exception e) {
            // Every failure, including the empty-URL check, is printed, logged when the flag is
            // on, and rethrown; in a recursive chain, each level's catch handles the same
            // exception.
            e.printStackTrace();

            if (ATCompileUtil.LOG_NETWORK_ERROR) {
                LogNetworkInfo.log(e);
            }

            throw e;
        }
    }

    /**
     * One leading slash is dropped from serverUrl; an http or https address in any letter case is
     * kept rather than joined to rootUrl, and backslashes become forward slashes. serverUrl must
     * be non-null and non-empty, because its first character is read.
     */
    public static String packUrl(String rootUrl, String serverUrl)
    {
        if(serverUrl.charAt(0) == '/')
            serverUrl = serverUrl.substring(1, serverUrl.length());

        if(!isStartWithHTTP(serverUrl))
            serverUrl = PathUtil.combine(rootUrl, serverUrl);

        return serverUrl.replace("\\", "/");
    }

    public static boolean isStartWithHTTP(String url)
    {
        boolean isStart = false;
        if(!TextUtils.isEmpty(url))
        {
            String lowerUrl = url.toLowerCase();
            isStart = lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");
        }

        return isStart;
    }

    /**
     * Compares a bare scheme name such as http, without the colon and slashes, ignoring case; null
     * or empty gives false.
     */
    public static boolean isHttpScheme(String scheme)
    {
        boolean isHttpScheme = false;
        if(!TextUtils.isEmpty(scheme))
        {
            scheme = scheme.toLowerCase();
            isHttpScheme = scheme.equals("http") || scheme.equals("https");
        }

        return isHttpScheme;
    }

    /**
     * True for an http(s) address on a host of the app's own servers (the hosts of ATCompileUtil's
     * SSO, UAM, disk and file storage addresses), the only ones the user's token and login tickets
     * go to. An address that doesn't parse is not the app's own.
     */
    public static boolean isAppServerUrl(String url)
    {
        // Relative and non-http addresses are rejected before any parsing.
        if(!isStartWithHTTP(url))
            return false;
        try {
            String host = new URI(url).getHost();
            for (String serverUrl : new String[]{ATCompileUtil.SSO_URL, ATCompileUtil.UAM_URL, ATCompileUtil.DISK_URL,
                    ATCompileUtil.ORIGINAL_DISK_URL, ATCompileUtil.FILE_STORAGE_URL})
            {
                // Hosts are compared ignoring case; a URL that has no host, or a configured
                // address that is null, never matches.
                if(host != null && serverUrl != null && host.equalsIgnoreCase(new URI(serverUrl).getHost()))
                    return true;
            }
        } catch (URISyntaxException e) {
            // Reached when the given url or any configured address fails to parse, which ends the
            // search.
            return false;
        }
        return false;
    }

    /**
     * Registers plain http on port 80 and https on 443; these are the defaults used when a URL
     * names no port.
     */
    public static SchemeRegistry createSchemeRegistry(String url) throws Exception
    {
        SchemeRegistry schemeRegistry;

        // URI.create throws IllegalArgumentException for a URL that does not parse; the host
        // becomes the key into the per-host certificate map.
        URI uri = URI.create(url);
        String cerPath =  ATCompileUtil.HTTPS_CERS.get(uri.getHost());//该host配置的证书路径

        SSLSocketFactory sslSocketFactory = null;

        if(TextUtils.isEmpty(cerPath)) {
            //默认使用系统信任的证书
            sslSocketFactory = SSLSocketFactory.getSocketFactory();
        } else {
            //SSLSocketFactoryCreator 根据自定义证书创建工厂
            SSLSocketFactoryCreator sslSocketFactoryCreator = new SSLSocketFactoryCreator();
            // Certificate paths in the map are relative to the cer/ folder.
            sslSocketFactory = sslSocketFactoryCreator.create("cer/" + cerPath);
        }

        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        return  schemeRegistry;
    }
}
