/*
 * Sends the app's JSON requests to the UAM server and signs the user in through the SSO server.
 * Any caller that reaches doRequestCore is logged in first through createHttpClient. Login runs
 * one of two SSO flows, stores the access and refresh tokens in SharedPrefManager, copies the SSO
 * cookie store into HttpRequest and broadcasts ACTION_UPDATE_TOKEN. Each request then gets a
 * bearer header, a retry handler and a redirect handler, and its JSON reply is unwrapped from "d".
 * The static flags isAuthed and isServerRefuse and the preventConcurrent counter are shared by all
 * threads; refreshTokenLock serializes the login paths that use it.
 */
package com.quaviro.sled.httpclient;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import bingo.sso.client.android.Authentication;
import bingo.sso.client.android.AuthenticationException;
import bingo.sso.client.android.AuthenticationFailModeException;
import bingo.sso.client.android.SSOClient;
import bingo.sso.client.android.SSOClientBuilder;
import bingo.sso.client.android.Token;
import bingo.sso.client.android.UserNamePasswordCredentials;
import bingo.sso.client.android.login.LoginHandler;
import bingo.sso.client.android.utils.HttpClientUtils;
import bingo.sso.client.android.utils.HttpUtils;
import bingo.sso.client.android.utils.OpenIdUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.DefaultCreateSchemeRegistryFunction;
import com.quaviro.sled.LogNetworkInfo;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ByteArrayFormItem;
import com.quaviro.sled.http.FormItem;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.HttpRequest.HttpType;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;

import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DeviceModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.setting.ServerSetting;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.PathUtil;
import com.quaviro.sled.util.SharedPrefManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestClient {
    /**
     * Log tag used for the parameter, status-code and response lines written by doRequestCore.
     */
    public static String TAG = "HTTP";

    /**
     * Set after a successful login or updateRefreshToken and cleared only by logout; while it is
     * true, login returns at once without contacting the server.
     */
    public static boolean isAuthed;
    /**
     * Set by logoutWithServerRefuse; once true, GetTokenWithoutLock and updateRefreshToken throw
     * before any network call, and nothing in this class resets it.
     */
    public static boolean isServerRefuse;
    public static boolean isUpdating = false;

    public static String serverToken;
    /**
     * Read from ServerSetting once, when the class loads; the URL fields below concatenate the
     * value at that moment, so changing WEB_BASE_URL later does not change them.
     */
    public static String WEB_BASE_URL = ServerSetting.UAMServerUrl;
    public static String WEB_BASE_URL_SSO = ServerSetting.SSOServerUrl;
    /**
     * redirectHandler compares a redirect's Location header against this prefix to detect that the
     * session has ended.
     */
    public static String WEB_LOGIN_URL = WEB_BASE_URL + "/themes/default/modules/common/login/login_sso2.jsp";
    /**
     * getFileUrl appends a file path, and optionally fileId and name, to this prefix.
     */
    public static String WEB_FILEPATH_DOWNLOAD = WEB_BASE_URL + "/ui/upload?action=download&filepath=";
    public static String WEB_FILEPATH_UPLOAD = WEB_BASE_URL + "/ui/upload";

    public static String SSO_BASE_ENDPOINT = ServerSetting.SSOServerUrl;

    public static String WEB_APP_MESSAGE_DATA_DOWNLOAD_ALL = WEB_BASE_URL + "/odata/$query?q=message.getAppMessages&$inlinecount=allpages&x$verbose=1";
    public static String WEB_APP_MESSAGE_DATA_DOWNLOAD_ONE = WEB_BASE_URL
            + "/odata/$query?q=message.getAppMessages&$inlinecount=allpages&x$verbose=1&msgId=?";
    public final static String WEB_APP_MESSAGE_ICON_DOWNLOAD_ALL = WEB_BASE_URL
            + "/odata/$query?q=message.getAppMessageIcons&$inlinecount=allpages&x$verbose=1";
    public final static String WEB_APP_MESSAGE_ICON_DOWNLOAD_ONE = WEB_BASE_URL
            + "/odata/$query?q=message.getAppMessageIcons&$inlinecount=allpages&x$verbose=1&msgId=?";
    public static Authentication mAuthentication;

    /**
     * Guards login, updateRefreshToken and GetToken with sync set to true; Java monitors are
     * reentrant, so login() can hold it and still reach GetToken's synchronized block on the same
     * thread.
     */
    protected static final Object refreshTokenLock = new Object();

    static {
        // Runs when the class is first used, so the scheme registry and error hook are in place
        // before any SSO call made through HttpUtils.
        HttpUtils.createSchemeRegistryFunction = new DefaultCreateSchemeRegistryFunction();
        HttpUtils.onNetworkErrorFunction = new HttpUtils.OnNetworkErrorFunction() {
            @Override
            public void onError(Throwable e) {
                // Network errors are passed to LogNetworkInfo only when this compile-time flag is
                // on; otherwise they are dropped.
                if (ATCompileUtil.LOG_NETWORK_ERROR) {
                    LogNetworkInfo.log(e);
                }
            }
        };
    }

    /**
     * Checks isAuthed inside the lock, so a thread that waited while another thread logged in
     * returns true without a second server login.
     */
    public static boolean login() throws Exception{
        synchronized (refreshTokenLock) {
            if (isAuthed)
                return true;
            LoginInfo info = ModuleApiManager.getAuthApi().getLoginInfo();
            return login(info.getLoginId(), info.getPassWord());
        }
    }

    /**
     * Performs a full password login with the stored credentials; unlike login() it ignores
     * isAuthed, so it always contacts the server unless the account was refused. Returns false
     * when the auth module has no login info.
     */
    public  static boolean updateRefreshToken() throws Exception
    {
        synchronized (refreshTokenLock) {
            try {
                if(isServerRefuse)
                {
                    throw new AuthException("账号被拒绝");
                }
                LoginInfo info = ModuleApiManager.getAuthApi().getLoginInfo();
                if(info==null) return false;
                String result = GetToken(info.getLoginId(), info.getPassWord());
                // Only the exact mode string "ok" counts as success; any other mode, including
                // null, is thrown as an AuthException carrying that mode.
                if ((result != null) && (result.equals("ok"))) {
                    isAuthed = true;
                    // The SSO client's cookie store is handed to HttpRequest so that later
                    // requests carry the session cookies set during login.
                    CookieStore copyStore = HttpClientUtils.cookieStore;
                    HttpRequest.setCookieStore(copyStore);
                } else {
                    throw new AuthException(result);
                }
                return true;
            }catch (AuthException e) {
                e.printStackTrace();
                String message = e.getMessage();
                if (message != null && message.contains("密码不正确")) {
                    logoutWithServerRefuse(e.getMessage());
                }
                else if(message != null && message.contains("用户帐号已被锁定")){
                    logoutWithServerRefuse(e.getMessage());
                }
                throw e;
            }
        }
    }

    public static boolean login(String username, String password) throws Exception {
        return login(username, password, true);
    }

    /**
     * The isAuthed check here runs outside refreshTokenLock; withLock only decides whether
     * GetToken takes the lock around the SSO call.
     */
    public static boolean login(String username, String password, boolean withLock) throws Exception {
        if (isAuthed)
            return true;

        String result = GetToken(username, password, withLock);
        if ((result != null) && (result.equals("ok"))) {
            // Disk account info is fetched only when the disk feature is enabled and the new disk
            // is not in use.
            if(ATCompileUtil.DISK_ENABLED&&!ATCompileUtil.IS_NEW_DISK) {
                ModuleApiManager.getDiskApi().accountInfo(CMBaseApplication.Instance);
            }
            CookieStore copyStore = HttpClientUtils.cookieStore;
            HttpRequest.setCookieStore(copyStore);
            isAuthed = true;
        } else {
            throw new AuthException(result);
        }
        return isAuthed;
    }

    /**
     * Sends the request through doRequest, so login, the bearer header, packing against
     * WEB_BASE_URL and unwrapping of "d" all apply.
     */
    public static JSONObject updatePwdPost(String oldPpw, String newPwd) throws Exception {
        JSONObject param = new JSONObject();
        param.put("oldPassword", oldPpw);
        param.put("newPassword", newPwd);
        String url = "odata/resetpassword?$format=json";
        return doRequest(url, HttpRequest.HttpType.POST, param, null);
    }

    /**
     * Builds its own DefaultHttpClient instead of using HttpRequest, so the Authorization header
     * from requestContextInitDefault is not attached. Returns the "d" object when present,
     * otherwise the whole reply, and null on any failure.
     */
    public static JSONObject updatePwd(String oldPwd, String newPwd)
            throws KeyStoreException,
            KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException,
            IOException {
        String url = HttpRequestClient.WEB_BASE_URL + "/odata/resetpassword?$format=json";
        HttpClient httpClient = new DefaultHttpClient();
        String result = "";
        StringBuilder builder = new StringBuilder();
        HttpPost httpPost = new HttpPost(url);
        try {
            JSONObject param = new JSONObject();
            param.put("oldPassword", oldPwd);
            param.put("newPassword", newPwd);
            httpPost.setEntity(new StringEntity(param.toString(), "UTF-8"));
            httpPost.setHeader("Content-Type", "application/json");
            HttpResponse response = httpClient.execute(httpPost);
            // Lines are joined without separators, which is harmless for a JSON body.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = reader.readLine();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            result = builder.toString();
            LogPrint.debug("MyTest", "updatePwd:result->" + result);
            JSONObject json = new JSONObject(result);
            return json.has("d") ? json.getJSONObject("d") : json;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shutting down the connection manager in finally releases the client's connections on
            // both the success path and the failure path.
            httpClient.getConnectionManager().shutdown();
        }
        return null;

    }

    /**
     * Sends an unauthenticated GET through a private client that has its own http and https scheme
     * registry on ports 80 and 443. Returns the reply's "d" object, or null when the request, the
     * parsing or the "d" lookup fails.
     */
    public static JSONObject getNewPwd(String loginId, String email)
            throws KeyStoreException,
            KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException,
            IOException {
        String url = HttpRequestClient
                .packUrl("odata/getpassword?loginId=" + URLEncoder.encode(loginId) + "&email="
                        + URLEncoder.encode(email) + "&$format=json");
        BasicHttpParams param = new BasicHttpParams();
        // Redirects are not followed, so the body of a redirect response is parsed as if it were
        // the answer.
        param.setParameter("http.protocol.handle-redirects", false);
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", sf, 443));
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(param, schemeRegistry);
        DefaultHttpClient httpclient = new DefaultHttpClient(ccm, param);
        StringBuilder builder = new StringBuilder();
        HttpGet httpGet = new HttpGet(url);
        // The "version" header carries ATCompileUtil.TAG to the server.
        httpGet.setHeader("version", ATCompileUtil.TAG);
        BufferedReader reader = null;
        try {
            HttpResponse response = httpclient.execute(httpGet);
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = reader.readLine();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            JSONObject json = new JSONObject(builder.toString());
            if (json != null) {
                return json.getJSONObject("d");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(reader);
            httpclient.getConnectionManager().shutdown();
        }
        return null;

    }

    /**
     * Returns -1 when the request fails, the field is missing or empty, or the value is not a
     * number; a reply of {"getDeviceStatus":"2"} gives 2.
     */
    public static int getDeviceStatus() {
        int ret = -1;
        String url = "odata/getDeviceStatus?$format=json&deviceId="
                + DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
        try {
            JSONObject result = doRequest(url);
            LogPrint.debug("getDeviceStatus:" + result.toString());
            if (result.getString("getDeviceStatus") != null && !result.getString("getDeviceStatus").equals("")) {
                ret = Integer.valueOf(result.getString("getDeviceStatus"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * The device id and the phone model are URL-encoded into the query. Returns the server's
     * boolean, or false when the key is missing or the request fails.
     */
    public static boolean bindDevice() {
        boolean ret = false;
        String deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
        String deviceType = DeviceUniqueIdFactory.getPhoneModel();
        String url = "odata/bindDevice?$format=json&deviceId=" + URLEncoder.encode(deviceId) + "&deviceType="
                + URLEncoder.encode(deviceType);
        try {
            JSONObject result = doRequest(url);
            LogPrint.debug("bindDevice:" + result.toString());
            if (result.has("bindDevice")) {
                ret = result.getBoolean("bindDevice");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * POSTs the device id, model and IMEI as JSON. On success it stores DataResult's R value in
     * bindFlagObject and returns true; on a server-reported failure the message is only logged and
     * the method returns false.
     */
    public static boolean bindDeviceWithStatus(OObject<String> bindFlagObject) {
        boolean ret = false;
        String deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
        String deviceType = DeviceUniqueIdFactory.getPhoneModel();
        String url = "odata/bindDeviceWithStatus?$format=json";
        try {
            JSONObject param = new JSONObject();
            param.put("deviceId", deviceId);
            param.put("deviceType", deviceType);
            param.put("deviceIMEI", CMBaseApplication.getDeviceInfo().get("imei"));
            JSONObject result = doRequest(url, HttpRequest.HttpType.POST, param, null);
            LogPrint.debug("bindDevice:" + result.toString());
            // The server returns this field as a JSON string, so it is parsed a second time before
            // DataResult reads it.
            JSONObject obj = new JSONObject(result.getString("bindDeviceWithStatus"));
            DataResult<String> dataResult = new DataResult<String>();
            dataResult.init(obj);
            // Throwing here sends control to the catch below, so bindFlagObject is left unchanged
            // and ret stays false.
            if (!dataResult.isS())
                throw new CustomException(dataResult.getM());
            bindFlagObject.set(dataResult.getR());
            ret = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean unbindDevice() {
        boolean ret = false;
        String url = "odata/unbindDevice?$format=json&deviceId="
                + DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
        try {
            JSONObject result = doRequest(url);
            LogPrint.debug("unbindDevice:" + result.toString());
            if (result.has("unbindDevice")) {
                ret = result.getBoolean("unbindDevice");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Saves every device the server lists with status 1 through DeviceModel.saveDeviceModel.
     * Returns true even when the reply has no "listDevice" key, and false on any exception.
     */
    public static boolean getBindDeviceList() {
        boolean ret = false;
        try {
            String url = "odata/listDevice?$format=json&status=1";
            JSONObject result = doRequest(url);
            LogPrint.debug("getBindDeviceList:" + result.toString());
            if (result.has("listDevice")) {
                // "listDevice" arrives as a string that holds a JSON array, hence the second
                // parse.
                JSONArray array = new JSONArray(result.getString("listDevice"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemJson = array.getJSONObject(i);
                    DeviceModel device = new DeviceModel();
                    device.set_Id(itemJson.getString("id"));
                    device.setUser_id(itemJson.getString("userId"));
                    device.setUser_name(itemJson.getString("userName"));
                    device.setDevice_id(itemJson.getString("deviceId"));
                    device.setDevice_type(itemJson.getString("deviceType"));
                    device.setBind_date(itemJson.getString("bindDate"));
                    // A non-numeric status throws and ends the loop, but the devices saved before
                    // that point stay saved.
                    device.setStatus(Integer.valueOf(itemJson.getString("status")));
                    DeviceModel.saveDeviceModel(device);
                }
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Uses the OAuth refresh-token grant. Returns false when no refresh token is stored, the reply
     * is empty or the reply has no refresh_token. An "invalid_grant" error falls back to a full
     * re-login through updateRefreshToken, and any other error is thrown with its
     * error_description.
     */
    public static boolean updateToken() throws Exception
    {
        SharedPrefManager.LinkToken token = SharedPrefManager.getInstance(CMBaseApplication.Instance).getRefreshToken();
        String refreshToken = token.token;
        if (refreshToken != null) {
            String refreshURL = WEB_BASE_URL_SSO + "/oauth/2/token?client_id=clientId&grant_type=refresh_token&refresh_token=" + refreshToken;
            DefaultHttpClient httpClient = HttpUtils.getHttpClient(refreshURL);
            String result = HttpUtils.doGetRequest(httpClient, refreshURL);
            if ((result != null) && (!result.equals(""))) {
                JSONObject json = new JSONObject(result);
                if(json.has("error")) {
                    String error = json.getString("error");
                    if(error.equals("invalid_grant"))
                    {
                        return updateRefreshToken();
                    }
                    throw new AuthException(json.getString("error_description"));
                }
                if (json.has("refresh_token")) {
                    refreshToken = json.getString("refresh_token");
                    // The new refresh token gets a fixed lifetime of 15 days: 15*24*3600*1000 =
                    // 1,296,000,000 ms. The long cast makes the product long arithmetic.
                    SharedPrefManager.getInstance(CMBaseApplication.Instance).saveRefreshToken(refreshToken, (long) 15 * 24 * 3600 * 1000);
                    String newToken  = json.getString("access_token");
                    // expires_in is passed to saveAccessToken exactly as the server sent it.
                    long expires =json.getLong("expires_in");
                    SharedPrefManager.getInstance(CMBaseApplication.Instance).saveAccessToken(newToken, expires);
                    Intent intent = new Intent(CommonStatic.ACTION_UPDATE_TOKEN);
                    // Here the "accessToken" extra is a String, while GetTokenWithoutLock puts a
                    // Token object under the same key, so receivers of ACTION_UPDATE_TOKEN see
                    // both types.
                    intent.putExtra("accessToken",newToken);
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
                    return  true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the unwrapped "d" object, or null when the server sends an empty body.
     */
    public static JSONObject getContextUser() throws Exception {
        JSONObject result = null;
        String url = "odata/$query?q=getContextUser&$inlinecount=allpages&x$verbose=1";

        result = doRequest(url);
        return result;
    }

    /**
     * Clears the login flag and HttpRequest's cookie store, then removes WebView session cookies.
     * Stored tokens and isServerRefuse are left as they are.
     */
    public static void logout() {
        isAuthed = false;
        HttpRequest.setCookieStore(null);
        try {
            // 剔除cookie
            CookieSyncManager.createInstance(CMBaseApplication.Instance);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static RequestContext createRequestContext()
    {
        RequestContext context = new RequestContext();
        requestContextInitDefault(context);
        return  context;
    }
    /**
     * Installs the shared retry and redirect handlers and, when an access token is stored, a
     * bearer Authorization header. A failure while reading the token is only logged, and the
     * request goes out without the header.
     */
    public static void requestContextInitDefault( RequestContext context)
    {
        context.setRetryHandler(retryHandler);
        context.setRedirectHandler(redirectHandler);
        try {
            String accessToken = SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token;
            if (!TextUtils.isEmpty(accessToken)) {
                context.addHeader("Authorization", "Bearer " + accessToken);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs in before returning a client; a failed login throws, so no request is built for a user
     * who is not authenticated.
     */
    public static HttpRequest createHttpClient() throws Exception {
        login();
        return new HttpRequest();
    }

    public static class AuthException extends Exception
    {
        public AuthException(String mes) {
            super(mes);
        }
    }

    protected static String GetToken(String username, String password) throws AuthException {
        return GetToken(username, password, true);
    }

    /**
     * With sync set to true the SSO call runs under refreshTokenLock; because the lock is
     * reentrant, callers that already hold it, such as login(), do not deadlock.
     */
    protected static String GetToken(String username, String password, boolean sync) throws AuthException {
        LogPrint.debug("GetToken");
        if(sync) {
            synchronized (refreshTokenLock) {
                return GetTokenWithoutLock(username, password);
            }
        }
        else
        {
            return GetTokenWithoutLock(username, password);
        }
    }
    // Incremented on every login attempt so that a superseded attempt can detect it is stale.
    static long preventConcurrent = 0;
    /**
     * Chooses the SSO flow from ATCompileUtil.AUTH_TYPE and returns its mode string. On an "ok"
     * mode it stores the tokens and eCode and broadcasts them. Every exception leaves here as an
     * AuthException.
     */
    protected static String GetTokenWithoutLock(String username,String password) throws AuthException
    {
        try {
            // The refusal check comes before the counter is bumped, so a refused attempt does not
            // make a concurrent attempt stale.
            if(isServerRefuse)
            {
                throw new AuthException("账号被拒绝");
            }
            preventConcurrent++;
            long curPreventConcurrent = preventConcurrent;

            Authentication obj;
            if(ATCompileUtil.AUTH_TYPE == ATCompileUtil.AuthType.DEFAULT) {
                obj = ssoLogin(username, password);
            }
            else {
                // The non-default flow does not use the username and password passed in.
                obj = ssoLogin2();
            }
            String ret = obj.getMode();
            // The mode is trimmed and searched for "ok", so " ok" passes this branch; the caller
            // still requires the exact string "ok" to count the login as successful.
            if ((ret != null) && ret.trim().contains("ok")) {
                // Another attempt bumped the counter while this one waited on the SSO server, so
                // this result is discarded. The generic catch below rewraps the exception with the
                // same message.
                if (curPreventConcurrent != preventConcurrent) {
                    throw new AuthException("本次登录已超时!");
                }
                Token token = obj.getAccessToken();
                Intent intent = new Intent (CommonStatic.ACTION_UPDATE_TOKEN);
                if(token!=null)
                {
                    intent.putExtra("accessToken",token);
                    SharedPrefManager.getInstance(CMBaseApplication.Instance).saveAccessToken(token.getId(), token.getExpires());
                }
                token = obj.getRefreshToken();
                if(token!=null)
                {
                    intent.putExtra("refreshToken",token);
                    SharedPrefManager.getInstance(CMBaseApplication.Instance).saveRefreshToken(token.getId(), token.getExpires());
                    // The TGT id and the cleared refresh-token-invalid flag are saved only when
                    // the login returned a refresh token.
                    SharedPrefManager.getInstance(CMBaseApplication.Instance).saveTgtToken(obj.getToken().getId());
                    SharedPrefManager.getInstance(CMBaseApplication.Instance).setRefreshTokenInvalid(false);
                }

                String eCode = obj.geteCode();
                // A null eCode leaves any previously saved eCode in place.
                if(eCode!=null)
                    SharedPrefManager.getInstance(CMBaseApplication.Instance).saveECode(eCode);

                // The broadcast is sent even when neither token came back; the intent then has no
                // extras.
                CMBaseApplication.Instance.sendLocalBroadcast(intent);

            }
            // The exact mode "fail" is treated as a refusal from the server: the user is logged
            // out and auto-login is turned off.
            if ("fail".equals(obj.getMode())) {
                logoutWithServerRefuse("账号出现异常！");
                throw new AuthException("账号出现异常！");
            }
            return obj.getMode();
        } catch (AuthenticationFailModeException e) {
            e.printStackTrace();
            logoutWithServerRefuse(e.getMessage());
            throw new AuthException(e.getMessage());
        }catch (Exception e) {
            e.printStackTrace();
            throw new AuthException(e.getMessage());
        }
    }
    /**
     * Blocks further logins, turns off auto-login by saving "0", and posts the module logout and a
     * toast to the UI thread. The toast is skipped when there is no current activity or when its
     * simple class name is LoginActivity.
     */
    protected static void logoutWithServerRefuse(final String message)
    {
        // The flag is set on the calling thread before the UI runnable is posted, so login
        // attempts on other threads stop at once, even before that runnable has run.
        isServerRefuse =true;
        SharedPrefManager.getInstance(CMBaseApplication.Instance).setLoginAutoLogin("0");
        CMBaseApplication.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ModuleApiManager.getAuthApi().logout();
                    if (CMBaseApplication.currentActivity != null&&!CMBaseApplication.currentActivity.getClass().getSimpleName().equals("LoginActivity")) {
                        CMBaseApplication.Instance.postToast(message, Toast.LENGTH_LONG);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a new SSOClient on every call, with the client id and secret set below. The login
     * also asks for a service ticket, an app-specific secret and an OAuth access token.
     */
    protected static Authentication ssoLogin(String userName, String password) {

        SSOClientBuilder builder = new SSOClientBuilder();
        builder.setClientId("clientId").setClientSecret("clientSecret").setSsoBaseEndpoint(SSO_BASE_ENDPOINT);
        SSOClient client = builder.build();
        return client.login(new UserNamePasswordCredentials(userName, password)
                .markGetServiceTicket(true).markGetAppSpecifiedSecret(true).markGetOauthAccessToken(true));
    }

    protected static Authentication ssoLogin2() throws Exception {
        String serviceUrl = PathUtil.combine(SSO_BASE_ENDPOINT, "v2?");
        // Any backslashes left by PathUtil.combine become forward slashes before the query
        // parameters are appended.
        serviceUrl=serviceUrl.replace("\\", "/");
        serviceUrl = serviceUrl + "credential_type=password";
        serviceUrl = serviceUrl + "&openid.ex.client_id=clientId";
        serviceUrl = serviceUrl + "&openid.ex.get_spec_secret=y";
        serviceUrl = serviceUrl + "&openid.ex.get_service_ticket=y";
        serviceUrl = serviceUrl + "&openid.mode=checkid_setup";
        serviceUrl = serviceUrl + "&openid.ex.client_secret=clientSecret";
        serviceUrl = serviceUrl + "&openid.ex.get_oauth_access_token=y";

        // Uses a bare RequestContext rather than createRequestContext, so no bearer header and no
        // retry or redirect handler applies to this call.
        HttpRequest httpClient = new HttpRequest();
        RequestContext context = new RequestContext();
        context.setType(HttpRequest.HttpType.GET);
        context.setUrl(serviceUrl);
        context.addHeader("X-Requested-With", "XMLHttpRequest");

        ResponseContext response = httpClient.request(context);

        // The response body is parsed into an OpenID-style map, which LoginHandler turns into the
        // same Authentication type that ssoLogin returns.
        Map map = OpenIdUtils.parseResult(response.getData());

        Authentication authentication = LoginHandler.staticParseAuthentication(LoginHandler.staticCreateAuthentication(), map);

        return authentication;

    }

    public static String getDiskUrl(String filePath) {
        if(!TextUtils.isEmpty(filePath) && !filePath.startsWith("http://")
                && !filePath.startsWith("https://")){
            filePath = ATCompileUtil.DISK_URL+filePath;
        }
        return filePath;
    }
    /**
     * Accepts either a JSON array whose first object has filePath, diskId and name, or a plain
     * string of the form "path||rest". When the input is not such an array, the parse exception is
     * ignored and the string form is tried.
     */
    public static String getFileUrl(String fileInfo){
        try{
            JSONArray ja = new JSONArray(fileInfo);
            JSONObject jo = ja.getJSONObject(0);
            String _filepath = URLEncoder.encode(JsonUtil.getString(jo,"filePath",""));
            String _diskId = URLEncoder.encode(JsonUtil.getString(jo, "diskId", ""));
            String _name = URLEncoder.encode(JsonUtil.getString(jo, "name", ""));
            fileInfo = HttpRequestClient.WEB_FILEPATH_DOWNLOAD + _filepath + "&fileId=" + _diskId + "&name=" + _name;
        }catch (Exception e){
        }
        // Input containing "://" is treated as a complete URL and returned as it is; the URL built
        // from the JSON form skips this step whenever WEB_BASE_URL contains a scheme.
        if(!TextUtils.isEmpty(fileInfo) && fileInfo.indexOf("://") == -1)
            fileInfo = HttpRequestClient.WEB_FILEPATH_DOWNLOAD + fileInfo.split("\\|\\|")[0];
        return fileInfo;
    }



    /**
     * Resolves the URL against WEB_BASE_URL through RequestContext.packUrl; doRequestCore calls
     * this on every URL it is given.
     */
    public static String packUrl(String url) {
        return packUrl(WEB_BASE_URL, url);
    }

    public static String packUrl(String rootUrl, String url) {
        return RequestContext.packUrl(rootUrl, url);
    }

    public static JSONObject doRequest(String url) throws Exception {
        return doRequest(url, HttpRequest.HttpType.GET, null, null);
    }

    /**
     * Uses three retries and no HttpRetry recording, which are the defaults for callers that do
     * not choose their own.
     */
    public static JSONObject doRequest(String url, HttpType type, Object param,
                                       Method.Action1E<RequestContext> initRequest) throws Exception {
        return doRequest(url, type, param, initRequest, 3, null, false);
    }

    public static String doRequestCore(String url) throws Exception {
        return doRequestCore(url, HttpRequest.HttpType.GET, null, null);
    }

    public static String doRequestCore(String url, HttpType type, Object param,
                                       Method.Action1E<RequestContext> initRequest) throws Exception {
        return doRequestCore(url, type, param, initRequest, 3, null, false, null);
    }

    /**
     * Thrown by doRequestCore when it is called on the main looper; being a RuntimeException, it
     * is caught by doRequestCore's generic catch and reaches the caller wrapped in
     * HttpRequestClientException.
     */
    public static class NetworkOnMainThreadException extends RuntimeException{
    }

    /**
     * httpCode stays -1 unless the exception was built from an HTTP response; getMessage returns
     * the inner exception's message, and responseText holds the body of a failed response.
     */
    public static class HttpRequestClientException extends Exception{
        public int httpCode = -1;
        public String responseText;
        public Exception innerException;

        public HttpRequestClientException(int httpCode, String responseText, Exception ex){
            this.httpCode = httpCode;
            this.responseText = responseText;
            this.innerException = ex;
        }
        public HttpRequestClientException(Exception ex){
            this.innerException = ex;
        }
        @Override
        public String getMessage() {
            return innerException.getMessage();
        }

    }

    /**
     * Runs doRequest on a background thread and reports the outcome on the UI thread. Subclasses
     * override the empty handleSuccess, handleFail and handleComplete hooks.
     */
    public static class HttpRequestClientAsyncTask
            extends AsyncTask<Void, Void, JSONObject> {

        protected HttpRequest.HttpType type;
        protected String serverUrl;
        protected Object param;
        protected Method.Action1E<RequestContext> initRequest;
        /**
         * Written in doInBackground and read in onPostExecute to decide which hook runs; a
         * successful call can still deliver a null result when the body is empty.
         */
        protected Exception ex;

        public HttpRequestClientAsyncTask(String serverUrl,
                                          HttpRequest.HttpType type, Object param) {
            this(serverUrl,type,param,null);
        }
        public HttpRequestClientAsyncTask(String serverUrl,
                                          HttpRequest.HttpType type, Object param,
                                          Method.Action1E<RequestContext> initRequest) {
            this.serverUrl = serverUrl;
            this.type = type;
            this.param = param;
            this.initRequest = initRequest;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                return HttpRequestClient.doRequest(serverUrl, type, param, initRequest);
            } catch (Exception e) {
                e.printStackTrace();
                this.ex = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if(this.ex==null) {
                handleSuccess(result);
            }
            else
            {
                handleFail(this.ex);
            }
            // handleComplete runs after either outcome, always after handleSuccess or handleFail.
            this.handleComplete();
        }

        public void handleSuccess(JSONObject result) {

        }

        public void handleFail(final Exception ex) {

        }

        public void handleComplete()
        {

        }
    }
    public static JSONObject doRequest(String serverUrl, HttpType type,
                                       Object param, Method.Action1E<RequestContext> initRequest, int tryCount,
                                       String retryCode, boolean retry) throws HttpRequestClientException, JSONException {
        return doRequest(serverUrl, type, param, initRequest, tryCount, retryCode, retry, null);
    }
    /**
     * Empty text yields null, and text that is not JSON throws JSONException. A "d" member is
     * unwrapped, so {"d":{"x":1}} returns {"x":1}; a "d" that is not an object throws.
     */
    public static JSONObject doRequest(String serverUrl, HttpType type,
                                       Object param, Method.Action1E<RequestContext> initRequest, int tryCount,
                                       String retryCode, boolean retry, OObject<ResponseContext> OOresponse) throws HttpRequestClientException, JSONException {
        JSONObject result = null;
        String ret = doRequestCore(serverUrl, type, param, initRequest, tryCount, retryCode, retry, OOresponse);
        if (!TextUtils.isEmpty(ret)) {
            result = new JSONObject(ret);
            if (result.has("d"))
                result = result.getJSONObject("d");
        }
        return result;
    }
    /**
     * Refuses to run on the main thread, logs in, builds the request context, sends the request
     * with one local retry, refreshes tokens when the server flags them as expired, and returns
     * the body text. It throws when the status is not a success, and wraps every failure in
     * HttpRequestClientException.
     */
    public static String doRequestCore(String serverUrl, HttpType type,
                                       Object param, Method.Action1E<RequestContext> initRequest, int tryCount,
                                       String retryCode, boolean retry, OObject<ResponseContext> OOresponse) throws HttpRequestClientException {
        try {
            if(Looper.myLooper()==Looper.getMainLooper()){
                throw new NetworkOnMainThreadException();
            }
            String result = null;
            IAuthApi authApi = ModuleApiManager.getAuthApi();
            serverUrl = packUrl(serverUrl);
            if (param != null) {
                // Only the parameter type is logged: request bodies may carry passwords.
                LogPrint.warning(TAG,  "PARAM:"+ param.getClass().getSimpleName());
            }
            // Logging in before the context is created means the bearer header that
            // requestContextInitDefault reads reflects the tokens just stored by this login.
            HttpRequest httpClient = createHttpClient();
            RequestContext reqContext = createRequestContext();
            reqContext.setRetryCount(tryCount);
            reqContext.setUrl(serverUrl);
            reqContext.setType(type);
            reqContext.setData(param);
            if(authApi.isLogin()) {
                // The logged-in user's id is set as the extra cache key.
                reqContext.setCacheExtraKey(authApi.getLoginInfo().getUserId());
            }
            // PUT and POST get an application/json Content-Type; other request types get text/json
            // only when no Content-Type header is present.
            if ((type == HttpType.PUT) || (type == HttpType.POST)) {
                reqContext.addHeader("Content-Type",
                        "application/json");
            } else if (!reqContext.getHeaders().has("Content-Type")) {
                reqContext.addHeader("Content-Type",
                        "text/json");
            }
            // initRequest runs last, so a caller can override any header or setting applied above.
            if (initRequest != null) {
                initRequest.invoke(reqContext);
            }
            ResponseContext resContext = null;
            try {
                resContext = httpClient.request(reqContext);
            } catch (Exception e) {
                // A thrown request is resent once if the retry count is above zero, with the count
                // lowered by one first; if the second attempt fails, that exception propagates.
                if(reqContext.getRetryCount()>0) {
                    reqContext.setRetryCount(reqContext.getRetryCount() - 1);
                    resContext = httpClient.request(reqContext);
                }
                else
                {
                    throw e;
                }
            }
            // The response is handed out before the status check, so callers can inspect failed
            // responses as well.
            if (OOresponse != null) {
                OOresponse.set(resContext);
            }
            try {
                // A "token_expired" response header triggers a refresh for later requests, and any
                // failure in that refresh is swallowed; the current response is not sent again.
                if (JsonUtil.getBoolean(resContext.getHeaders(), "token_expired")) {
                    updateToken();
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            int statusCode = resContext.getStatusCode();
            LogPrint.debug(TAG, "STATUSCODE:" + statusCode);
            try {
                // If reading the body fails, result stays null and only the status decides whether
                // the call succeeds.
                result = resContext.getResponseText();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(result)) {
                LogPrint.debug(TAG, "RESPONSE:" + result);
            }
            if (!resContext.isSuccess()) {
                // The exception carries the status code and the body; its message is a fixed text
                // that includes the status code.
                throw new HttpRequestClientException(statusCode, result, new Exception("返回代码："+statusCode+"，请联系管理员。"));
            }
            return result;
        } catch (AuthenticationException e) {
            e.printStackTrace();
            throw new HttpRequestClientException(e);
        }catch (OutOfMemoryError e) {
            String printError = "内存不足，请关闭其他应用再试...";
            e.printStackTrace();
            CMBaseApplication.Instance.postToast(printError, Toast.LENGTH_LONG);
            throw new HttpRequestClientException(new Exception(printError));
        } catch (Exception e) {
            e.printStackTrace();
            // When retry is set, the failed request's retryCode, URL, type and param are recorded
            // with HttpRetry before the exception is rethrown.
            if (retry) {
                HttpRetry.record(retryCode, serverUrl, type, param);
            }
            // A HttpRequestClientException from the status check is rethrown as it is, so its code
            // and body are kept.
            if (e instanceof HttpRequestClientException) {
                throw (HttpRequestClientException) e;
            }
            throw new HttpRequestClientException(e);
        }
    }

    /**
     * On a 401 it refreshes the tokens and puts the new bearer header on the request; if the
     * refresh returns false it throws. Returns false on every path.
     */
    public static final Method.Func2E<RequestContext,ResponseContext,Boolean> retryHandler = new Method.Func2E<RequestContext, ResponseContext, Boolean>() {
        @Override
        public Boolean invoke(RequestContext requestContext, ResponseContext responseContext) throws Exception {
            if(responseContext.getStatusCode()==401) {
                if(updateToken())
                {
                    String accessToken = SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token;
                    if (!TextUtils.isEmpty(accessToken)) {
                        requestContext.addHeader("Authorization", "Bearer " + accessToken);
                    }
                }
                else
                {
                    throw new Exception("尝试验证失败。");
                }
            }
            return false;
        }

    };

    // Logs in again when the server redirects to its login page.
    public static final Method.Func2E<RequestContext,ResponseContext,Boolean> redirectHandler = new Method.Func2E<RequestContext, ResponseContext, Boolean>() {
        @Override
        public Boolean invoke(RequestContext requestContext, ResponseContext responseContext) throws Exception {
            String locationUrl = responseContext.getHeaders().optString("Location");
            // A response without a Location header gives "", which never matches because
            // WEB_LOGIN_URL is never empty.
            if (locationUrl.startsWith(WEB_LOGIN_URL)) {
                // logout clears isAuthed first, so the login that follows actually contacts the
                // SSO server instead of returning at once.
                HttpRequestClient.logout();
                HttpRequestClient.login();
                return true;
            }
            return false;
        }

    };

    /**
     * Uploads the bytes as a single multipart "file" field with usefileserver=1. Returns the
     * server's filePath when "success" is true and null when it is false; a reply without
     * "success" throws.
     */
    public static String uploadFile(byte[] bytes) throws Exception {
        List<FormItem> formItems = new ArrayList<FormItem>();
        ByteArrayFormItem item = new ByteArrayFormItem("file", bytes);
        formItems.add(item);
        LogPrint.debug("MyTest",TAG+"->"+WEB_FILEPATH_UPLOAD);
        JSONObject json = HttpRequestClient.doRequest(WEB_FILEPATH_UPLOAD + "?usefileserver=1",
                HttpRequest.HttpType.FORM, formItems, null);
        LogPrint.debug("MyTest",TAG+"->"+json.toString());

        if(json.getBoolean("success"))
            return json.getString("filePath");
        return null;
    }


    public static boolean isStartWithHTTP(String content) {
        return (content.toLowerCase().startsWith("http://") || content
                .toLowerCase().startsWith("https://"));
    }

}
