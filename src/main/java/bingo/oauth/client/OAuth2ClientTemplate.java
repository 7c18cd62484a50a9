package bingo.oauth.client;

import bingo.oauth.client.exception.OAuth2Exception;
import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.HttpSessionCredentialStore;
import bingo.oauth.client.token.IAccessTokenProvider;
import bingo.oauth.client.util.Charsets;
import bingo.oauth.client.util.IO;
import bingo.oauth.client.util.JsonHttpContent;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Convenient base class for implementing code that invokes operations on an OAuth 2 protected resource (aka a 'remote
 * resource') and automatically include a {@link Credential} with the request.
 *
 * @see IAccessTokenProvider
 */
public abstract class OAuth2ClientTemplate {
    private CredentialStore credentialStore;
    private IAccessTokenProvider accessTokenProvider;
    /**
     * By default a failed first token lookup yields a null credential, and the request is sent
     * without authorization.
     */
    private boolean          canAnonymous = true;
    private OAuth2ProtectedResourceDetails resource;

    public void setCanAnonymous(boolean canAnonymous) {
        this.canAnonymous = canAnonymous;
    }

    /**
     * Creates a new template, in which the HTTP session will be used to store the current access token.
     *
     * @param resource The client details.
     */
    public OAuth2ClientTemplate(OAuth2ProtectedResourceDetails resource) {
        this(resource, new HttpSessionCredentialStore(resource));
    }

    /**
     * Creates a new template, with a custom {@link CredentialStore} to store the current access token.
     * @param resource The resource.
     * @param credentialStore The credential Store.
     */
    public OAuth2ClientTemplate(OAuth2ProtectedResourceDetails resource, CredentialStore credentialStore) {
        assert resource != null;
        assert credentialStore != null;
        this.resource = resource;
        this.credentialStore = credentialStore;
        // Called from the constructor before any subclass field is initialized, so an
        // implementation must rely only on its arguments.
        this.accessTokenProvider = initAccessTokenProvider(this.resource, this.credentialStore);
        // Construction fails if the provider does not accept this resource.
        if (!this.accessTokenProvider.supportsResource(this.resource)) {
            throw new IllegalArgumentException("cuurent AccessTokenProvider not support!");
        }
    }

    protected abstract IAccessTokenProvider initAccessTokenProvider(OAuth2ProtectedResourceDetails resource, CredentialStore store);

    /**
     * Performs a simple GET request to a protected resource, retrieving the raw response as a string.
     *
     * @param url  The URL.
     * @return The response as a string.
     */
    public String getForString(String url,String uri) {
        return executeForString(HttpMethod.GET, url ,uri, null);
    }

    /**
     * Performs a simple POST request to a protected resource, posting the given content,
     * and returning the raw response as a string.
     *
     * @param url   The URL.
     * @return The response as a string.
     */
    public String postForString(String url,String uri, Object parameters) {
        return executeForString(HttpMethod.POST, url ,uri, parameters);
    }

    /**
     * Performs a simple PUT request to a protected resource, sending the given content,
     * and returning the raw response as a string.
     *
     * @param url   The URL.
     * @param parameters
     * @return The response.
     */
    public String putForString(String url,String uri, Object parameters) {
        return executeForString(HttpMethod.PUT, url ,uri, parameters);
    }

    /**
     * Performs a simple DELETE request to a protected resource.
     *
     * @param url    The URL.
     * @param parameters
     * @return The response.
     */
    public String deleteForString(String url,String uri, Object parameters) {
        return executeForString(HttpMethod.DELETE, url ,uri,parameters);
    }


    /**
     * Reads the whole body as UTF-8 and always closes the stream. A failure on close replaces an
     * exception thrown while reading.
     */
    public String executeForString(HttpMethod method, String url ,String uri, Object parameters) {
        InputStream response = execute(method, url ,uri, parameters);
        try {
            return toString(response);
        } finally {
            try {
                response.close();
            } catch (IOException e) {
                throw new OAuth2Exception(e);
            }
        }
    }

    /**
     * Performs a simple GET request to a protected resource and returns the raw response stream.  Should be called
     * within a try-with-resources or in a finally block to ensure the stream is closed.
     *
     * @param url The url.
     * @return The raw response stream.
     */
    public InputStream get(String url,String uri) {
        return execute(HttpMethod.GET, url ,uri, null);
    }

    /**
     * Performs a simple POST request to a protected resource, posting the given content,
     * and returning the raw response stream.  Should be called within a try-with-resources or in a finally block to
     * ensure the stream is closed.
     *
     * @param url   The URL.
     * @return The raw response stream.
     */
    public InputStream post(String url,String uri, Object parameters) {
        return execute(HttpMethod.POST, url ,uri, parameters);
    }

    /**
     * Performs a simple PUT request to a protected resource, putting the given content,
     * and returning the raw response stream.  Should be called within a try-with-resources or in a finally block to
     * ensure the stream is closed.
     *
     * @param url   The URL.
     * @return The raw response stream.
     */
    public InputStream put(String url, String uri,Object parameters) {
        return execute(HttpMethod.PUT, url ,uri, parameters);
    }

    /**
     * Performs a simple DELETE request to a protected resource and returns the raw response stream.  Should be called
     * within a try-with-resources or in a finally block to ensure the stream is closed.
     *
     * @param url    The URL.
     * @return The raw response stream.
     */
    public InputStream delete(String url, String uri,Object parameters) {
        return execute(HttpMethod.DELETE, url ,uri, parameters);
    }

    /**
     * Executes a request for the specified URL using the specified method.
     *
     * @param url        The URL.
     * @param method     The HTTP method.
     * @return The raw response stream. Should be closed by the caller.
     */
    public InputStream execute(HttpMethod method, String url, String uri, Object parameters) {

        // The first attempt tolerates a missing token when anonymous access is allowed.
        Credential accessToken = tryGetCredential(false);
        HttpResponse x  =  executeInternal(accessToken, method, url,uri, parameters);

        //判断http response status,如果token错误，则重头开始
        if(HttpStatusCodes.STATUS_CODE_UNAUTHORIZED == x.getStatusCode() || HttpStatusCodes.STATUS_CODE_FORBIDDEN == x.getStatusCode()){
            release(x);
            if(accessToken == null){
                accessToken = tryGetCredential(true);
            }else{
                accessToken.setExpirationTimeMilliseconds(System.currentTimeMillis() - 1000);
                //refresh
            }
            x  =  executeInternal(accessToken, method, url,uri, parameters);
            // If the retry is still rejected, a token is obtained again for a third and final
            // attempt. Whatever status that returns is used below.
            if(HttpStatusCodes.STATUS_CODE_UNAUTHORIZED == x.getStatusCode() || HttpStatusCodes.STATUS_CODE_FORBIDDEN == x.getStatusCode()){
                release(x);
                accessToken = tryGetCredential(true);
                x  =  executeInternal(accessToken, method, url,uri, parameters);
            }
        }
        // Any non-2xx status left after the retries throws, and the response is released unread.
        if (!HttpStatusCodes.isSuccess(x.getStatusCode())) {
            int statusCode = x.getStatusCode();
            release(x);
            throw new OAuth2Exception("remote rest return code:" + statusCode);
        }
        try {
            // The caller owns this stream and must close it.
            return x.getContent();
        } catch (IOException e) {
            throw new OAuth2Exception(e);
        }
    }


    public <T> T getForObject(Class<T> responseType,String url,String uri) {
        return execute(responseType, HttpMethod.GET,url ,uri, null);
    }

    public <T> T postForObject(Class<T> responseType,String url, String uri,Object parameters) {
        return execute(responseType, HttpMethod.POST,url ,uri, parameters);
    }


    public <T> T putForObject(Class<T> responseType, String url,String uri, Object parameters) {
        return execute(responseType, HttpMethod.PUT, url,uri, parameters);
    }

    public <T> T deleteForObject( Class<T> responseType,String url,String uri, Object parameters) {
        return execute(responseType, HttpMethod.DELETE, url,uri,parameters);
    }


    public <T> T execute( Class<T> responseType, HttpMethod method,String url,String uri, Object parameters) {
        InputStream response = execute(method, url,uri, parameters);
        try {
            ObjectMapper mapper =  new ObjectMapper();
            // Unknown JSON properties are ignored rather than failing the mapping.
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return  mapper.readValue(response,responseType);
        }catch (Exception e){
            throw new OAuth2Exception(e);
         } finally {
            try {
                response.close();
            } catch (IOException e) {
                throw new OAuth2Exception(e);
            }
        }

    }

    public <T> T getForObject(TypeReference<T> responseType,String url,String uri) {
        return execute(responseType, HttpMethod.GET,url,uri,null);
    }

    public <T> T postForObject(TypeReference<T> responseType,String url, String uri,Object parameters) {
        return execute(responseType, HttpMethod.POST,url, uri,parameters);
    }


    public <T> T putForObject(TypeReference<T> responseType,String url, String uri,Object parameters) {
        return execute(responseType, HttpMethod.PUT,url, uri, parameters);
    }

    public <T> T deleteForObject( TypeReference<T> responseType,String url,String uri, Object parameters) {
        return execute(responseType, HttpMethod.DELETE,url, uri,parameters);
    }


    public <T> T execute( TypeReference<T> responseType, HttpMethod method,String url,String uri, Object parameters) {
        InputStream response = execute(method, url, uri, parameters);
        try {
            ObjectMapper mapper =  new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return  mapper.readValue(response,responseType);
        }catch (Exception e){
            throw new OAuth2Exception(e);
        } finally {
            try {
                response.close();
            } catch (IOException e) {
                throw new OAuth2Exception(e);
            }
        }

    }

    private HttpResponse executeInternal(Credential accessToken,HttpMethod method,String url,String uri,Object parameters){

        // A new transport is created for each call, and the credential, possibly null, is
        // installed as the request initializer.
        HttpTransport httpTransport = new NetHttpTransport();
        HttpRequestFactory requestFactory =  httpTransport.createRequestFactory(accessToken);
        GenericUrl requestUrl = new GenericUrl(url+uri);

        try {
            HttpRequest request = null;
            // Every request is built with a body, either JSON from parameters or an empty form.
            // setMethod then applies the real verb, so GET and DELETE also carry this content.
            if(parameters != null){
                JsonHttpContent content = new JsonHttpContent(parameters);
                request =  requestFactory.buildPostRequest(requestUrl, content);
            }else{
                UrlEncodedContent content = new UrlEncodedContent(Collections.emptyMap());
                request =  requestFactory.buildPostRequest(requestUrl, content);
            }
            request.setMethod(method);
            // Error statuses come back as responses instead of exceptions, so execute can inspect
            // 401/403 and retry.
            request.setThrowExceptionOnExecuteError(false);
            HttpResponse x = request.execute();

            return x;
        }catch(IOException e){
            throw new OAuth2Exception(e);
        }
    }

    /**
     * A missing context throws IllegalStateException whatever canAnonymous is, because only
     * OAuth2Exception is caught below.
     */
    private Credential tryGetCredential(boolean newToken){
        Credential accessToken = null;
        try{
            OAuth2ClientContext<Credential> oAuth2Context = OAuth2ClientContextHolder.getContext();
            if (oAuth2Context == null) {
                throw new IllegalStateException("No OAuth 2 security context has been established. Unable to access resource '" + resource.getId() + "'.");
            }

            accessToken = accessTokenProvider.obtainAccessToken(resource);
            if (accessToken == null ) {
                throw new OAuth2Exception("No OAuth 2 Access Token has been established. Unable to access resource '" + resource.getId() + "'.");
            }
        }catch(OAuth2Exception e){
            // An OAuth2Exception is swallowed, giving a null token, only when anonymous access is
            // allowed and a new token was not demanded.
            if(!canAnonymous || newToken){
                throw e;
            }
        }
        return accessToken;
    }


    private void release(HttpResponse response){
        try {
            response.disconnect();
        } catch (IOException e) {
            // best effort; the response is no longer needed
        }
    }

    private String toString(InputStream result){
        try {
            return IO.toString(result, Charsets.UTF_8);
        } catch (IOException e) {
            throw new OAuth2Exception(e);
        }
    }
}
