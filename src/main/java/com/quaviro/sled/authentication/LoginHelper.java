/*
 * Handles QR-code login against the SSO server. `LoginByQcode` checks the scanned key and shows a
 * progress dialog. A background thread then gets a login ticket from the stored TGT token, posts
 * the key and ticket to the "create" endpoint and, on status "0", hands the reply to the caller's
 * action through the dialog's success callback. `doLogin` posts a key and nonce to the URL of any
 * action type and compares the returned status with the one that type expects. `LoginActionType`
 * pairs each action with its expected status code and its URL path.
 */
package com.quaviro.sled.authentication;

import android.content.Context;
import android.widget.Toast;

import bingo.sso.client.android.AuthenticationException;
import bingo.sso.client.android.SSOClient;
import bingo.sso.client.android.SSOClientBuilder;
import bingo.sso.client.android.utils.HttpClientUtils;
import bingo.sso.client.android.utils.OpenIdUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class LoginHelper {

    /**
     * A null, empty or blank key shows a toast and returns before any dialog or thread is created.
     * Otherwise the network work runs on a new thread, and every outcome ends the dialog with
     * success or error.
     */
    public static void LoginByQcode(Context context, String key, Method.Action1<Map<String, String>> loginAction) {
        if ((StringUtil.isNullOrWhiteSpace(key))) {
            BaseApplication.Instance.postToast("无效的二维码，请刷新重试！", Toast.LENGTH_SHORT);
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("登录信息校验中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // `tryTime` 2 allows two token refreshes, so at most three ticket attempts are
                    // made.
                    Map<String, String> res = startLogin(key, getLoginTicket(2));
                    if (res != null) {
                        // "0" is the status that `CREATE` expects. `loginAction` may be null, and
                        // it runs only once the dialog's success step invokes the callback.
                        if ("0".equals(res.get("status"))) {
                            progressDialog.success("尝试验证身份..", new Method.Action() {
                                @Override
                                public void invoke() {
                                    if (loginAction != null)
                                        loginAction.invoke(res);
                                }
                            });
                            return;
                        } else if (res.containsKey("error")) {
                            progressDialog.error(res.get("error"), null);
                            return;
                        }
                    }
                    // Reached when `startLogin` returned null (a status other than 200, 400 or
                    // 500), or when a 200 reply had neither status "0" nor an error.
                    progressDialog.error("登录信息校验失败..", null);
                } catch (Exception ex) {
                    // Covers a failed ticket and 400/500 replies, whose server error text becomes
                    // the message.
                    progressDialog.error(ex.getMessage(), null);
                }
            }
        };
        thread.start();
    }

    /**
     * On `AuthenticationException` the refresh token is updated and the call recurses with one
     * fewer try. With 2: fail, refresh, try with 1; fail, refresh, try with 0; fail, throw. The
     * outer catch also wraps that final throw and any other failure, so callers get the same
     * message in every failure case.
     */
    protected static String getLoginTicket(int tryTime) throws Exception {
        try {
            SSOClientBuilder builder = new SSOClientBuilder();
            builder.setClientId("clientId").setClientSecret("clientSecret").setSsoBaseEndpoint(ATCompileUtil.SSO_URL);
            SSOClient ssoClient = builder.build();
            try{
               return ssoClient.issueLoginTicket(SharedPrefManager.getInstance(BaseApplication.Instance).getTgtToken());
            }
            catch (AuthenticationException e){
                e.printStackTrace();
                if (tryTime > 0) {
                    HttpRequestClient.updateRefreshToken();
                    return getLoginTicket(tryTime - 1);
                }
                else {
                    throw new Exception("获取Token失败，请重试！");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("获取Token失败，请重试！");
        }
    }

    /**
     * The body is parsed before the status is checked. A 200 reply returns the parsed map, 400 or
     * 500 throws the server's "error" value, and any other status returns null.
     */
    protected static Map<String, String> startLogin(String key, String loginTicket) throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        data.put("key", key);
        data.put("loginTicket", loginTicket);
        HttpResponse httpResponse = HttpClientUtils.post(LoginActionType.CREATE.getURL(), data);
        int status = httpResponse.getStatusLine().getStatusCode();
        Map<String, String> res = OpenIdUtils.parseResponse(httpResponse.getEntity().getContent());
        if (status == 200) {
            LogPrint.debug(res);
        } else if (status == 400 || status == 500) {
            throw new Exception(res.get("error"));
        } else {
            res = null;
        }
        return res;
    }

    /**
     * Returns true only for a 200 reply with no "error" whose "status" equals the action's code.
     * For `CONFIRM`, the reply must carry "1". A 400 or 500 reply throws; other statuses return
     * false.
     */
    public static boolean doLogin(LoginActionType actionType, String key, String nonce) throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        data.put("key", key);
        data.put("nonce", nonce);
        HttpResponse httpResponse = HttpClientUtils.post(actionType.getURL(), data);
        int status = httpResponse.getStatusLine().getStatusCode();
        Map<String, String> res = OpenIdUtils.parseResponse(httpResponse.getEntity().getContent());
        boolean stat = false;
        if (status == 200) {
            LogPrint.debug(res);
            if (res.containsKey("error")) {
                throw new Exception(res.get("error"));
            }
            stat = actionType.getStatus().equals(res.get("status"));
        } else if (status == 400 || status == 500) {
            throw new Exception(res.get("error"));
        }
        return stat;
    }

    /**
     * Each constant holds the status the server should return and the path segment of its
     * endpoint. For example, `CANCEL` expects "10" and posts to `SSO_URL` + "/qrcode/cancel".
     */
    public enum LoginActionType {
        CREATE(0, "create"),
        CONFIRM(1, "confirm"),
        CANCEL(10, "cancel");

        int status;
        String url;

        private LoginActionType(int status, String url) {
            this.status = status;
            this.url = url;
        }

        public String getStatus() {
            return this.status + "";
        }

        public String getURL() {
            return ATCompileUtil.SSO_URL + "/qrcode/" + this.url;
        }
    }
}
