/*
 * Handles account and device-binding calls: requesting a password reset, binding and unbinding
 * this device, checking bind status before login, and caching the user's bound-device list. The
 * password path builds its own Apache HTTP client on each call, while the device calls go through
 * HttpRequestClient and identify the device by DeviceUniqueIdFactory.generateDeviceUniqueId.
 * Server replies are read through DataResult or by key. Most device methods log and swallow
 * failures and report them only as a false return. bindDeviceStatus is the instance entry point
 * that decides from the server's status code whether to bind, pass or throw a CustomException.
 */
package com.quaviro.link.business;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.ssl.SSLSocketFactoryEx;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DeviceModel;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.OObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationBusiness {
    
    /**
     * Returns true on success and otherwise always throws: a null reply throws with the default
     * message, an unsuccessful DataResult throws with the server's message, and any of the caught
     * checked exceptions is printed and then ends in the default message.
     */
    public static boolean applyForgetPassward(String phone, String email) throws Exception {
        String message = "请求失败，请重试！";

        try {
            JSONObject s = getNewPwd(phone, email);
            if (s == null)
                throw new Exception(message);
            // The "getpassword" value is read as a string and given to DataResult's constructor; a
            // missing key raises JSONException, which ends in the default message.
            DataResult<String> result = new DataResult<String>(s.getString("getpassword"));
            if (result.isS()) {
                String resultstr = result.getR();
                return true;
            } else {
                message = result.getM();
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        throw new Exception(message);
    }
    
    public static JSONObject getNewPwd(String phone, String email) throws KeyStoreException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
        String url = HttpRequestClient.packUrl("odata/getpassword?loginId=" + URLEncoder.encode(phone)  + "&email=" + URLEncoder.encode(email) + "&$format=json");
        BasicHttpParams localBasicHttpParams = new BasicHttpParams();
        // Redirects are not followed, so a redirect reply is read as the final response.
        localBasicHttpParams.setParameter("http.protocol.handle-redirects", false);
        // A new socket factory, connection manager and client are built on every call and shut
        // down in finally, so no connection is reused between calls.
        SSLSocketFactory localObject = new SSLSocketFactoryEx();
        localObject.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        SchemeRegistry localSchemeRegistry = new SchemeRegistry();
        localSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        localSchemeRegistry.register(new Scheme("https", localObject, 443));
        ClientConnectionManager localClientConnectionManager = new ThreadSafeClientConnManager(
                localBasicHttpParams, localSchemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(localClientConnectionManager, localBasicHttpParams);
        StringBuilder builder = new StringBuilder();
        HttpGet httpGet = new HttpGet(url);
        // Sends ATCompileUtil.TAG in a version header.
        httpGet.setHeader("version", ATCompileUtil.TAG);
        BufferedReader r = null;
        try {
            HttpResponse response = httpClient.execute(httpGet);
            String temp;
            r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            temp=r.readLine();
            // Lines are joined without separators, which does not affect JSON parsing.
            while(temp!=null){
                builder.append(temp);
                temp=r.readLine();
            }
            JSONObject js = new JSONObject(builder.toString());
            // Returns the object under "d"; a missing "d", bad JSON or a network error is printed
            // and ends in a null return.
            if(js!=null)
                return js.getJSONObject("d");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(r);
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * 绑定设备
     * 
     * @param bindFlagObject 绑定造成用户解绑其他设备时的提示消息
     * @return
     */
    public static boolean bindDeviceWithStatus(OObject<String> bindFlagObject) {
        // Never throws: any failure, including the CustomException raised for an unsuccessful
        // result, is caught and printed, so callers see only false and bindFlagObject is left
        // unset.
        boolean ret = false;
        String deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
        String deviceType = DeviceUniqueIdFactory.getPhoneModel();
        String url = "odata/bindDeviceWithStatus?$format=json";
        try {
            JSONObject parames = new JSONObject();
            parames.put("deviceId", deviceId);
            parames.put("deviceType", deviceType);
            // The IMEI is taken from the application's device-info map under the key "imei".
            parames.put("deviceIMEI",CMBaseApplication.getDeviceInfo().get("imei"));
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, parames, null);
            LogPrint.debug("bindDevice:" + d.toString());
            // The reply carries the result as a JSON string under "bindDeviceWithStatus", so it is
            // parsed a second time before DataResult.init reads it.
            JSONObject json = new JSONObject(d.getString("bindDeviceWithStatus"));
            DataResult<String> result = new DataResult<>();
            result.init(json);
            if (result.isS()) {
                // The result string goes back through bindFlagObject because the return value
                // carries only success or failure.
                bindFlagObject.set(result.getR());
                ret = true;
            } else {
                throw new CustomException(result.getM());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 检验设备绑定状态，以便确定是否阻止登录，必要时先尝试绑定。
     * 
     * @param bindFlags
     * @throws CustomException
     */
    protected void bindDeviceStatus(OObject<String> bindFlags) throws CustomException {
        // When this compile-time flag is off, the method returns without any network call.
        if (ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY) {
            int bind = HttpRequestClient.getDeviceStatus();
            // Codes 0 and 2 both try to bind and throw if that fails, 1 passes, and every other
            // value throws a CustomException, so login proceeds only on 1, or on 0 or 2 with a
            // successful bind.
            switch (bind) {
                case 0: {//设备未绑定
                    boolean bindDevice = bindDevice(bindFlags);
                    if (!bindDevice)
                        throw new CustomException("绑定设备失败。");
                    break;
                }
                case 1: {//无需处理
                    break;
                }
                // Handled the same way as 0: bind, and throw on failure.
                case 2: {
                    boolean bindDeviceResult = bindDevice(bindFlags);
                    if (!bindDeviceResult) {
                        throw new CustomException("绑定设备失败。");
                    }
                    break;
                }
                case 3: {//用户被禁止在此设备上登录
                    throw new CustomException("当前用户已被禁止在此设备上登录，请联系管理员解决此问题。");
                }
                case 4: {//设备遗失
                    throw new CustomException("设备遗失");
                }
                case 5: {//超出绑定数量限制
                    throw new CustomException("当前用户绑定的设备已超出限制数量，请解除已有的设备绑定后再尝试登录。");
                }
                case 6: {//用户不存在
                    throw new CustomException("用户不存在。");
                }
                case 7: {//服务异常
                    throw new CustomException("服务出现异常！");
                }
                // Covers any code outside 0 to 7, e.g. a status of -1.
                default:
                    throw new CustomException("获取设备数据失败！");
            }
        }
    }

    /**
     * Instance wrapper that passes bindFlag to the static bind call and returns its result
     * unchanged.
     */
    private boolean bindDevice(OObject<String> bindFlag) {
        boolean bindResult = bindDeviceWithStatus(bindFlag);
        if (bindResult) {
            return true;
        }
        return false;
    }

    public static boolean unbindDevice() {
        boolean ret = false;
        // Uses the same generated device id as binding, so both calls address this device.
        String url = "odata/unbindDevice?$format=json&deviceId="
                + DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
        try {
            JSONObject d = HttpRequestClient.doRequest(url);
            LogPrint.debug("unbindDevice:" + d.toString());
            // A reply without "unbindDevice" leaves the result false, and so does any exception.
            if (d.has("unbindDevice")) {
                ret = d.getBoolean("unbindDevice");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean getBindDeviceList() {
        // Starts as true, so a reply lacking "listDevice" still reports success with nothing
        // saved.
        boolean ret = true;
        try {
            String url = "odata/listDevice?$format=json&status=1";
            JSONObject d = HttpRequestClient.doRequest(url);
            LogPrint.debug("getBindDeviceList:" + d.toString());
            if (d.has("listDevice")) {
                String resultData = d.getString("listDevice");
                // "listDevice" holds the array as a JSON string, which is parsed again here.
                JSONArray jsonarray = new JSONArray(resultData);

                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    DeviceModel device = new DeviceModel();

                    device.set_Id(jsonobject.getString("id"));
                    device.setUser_id(jsonobject.getString("userId"));
                    device.setUser_name(jsonobject.getString("userName"));
                    device.setDevice_id(jsonobject.getString("deviceId"));
                    device.setDevice_type(jsonobject.getString("deviceType"));
                    device.setBind_date(jsonobject.getString("bindDate"));
                    // status arrives as a string; a non-numeric value throws
                    // NumberFormatException, which lands in the catch and makes the method return
                    // false.
                    device.setStatus(Integer.valueOf(jsonobject.getString("status")));

                    // Each device is saved as soon as it is built, so a failure midway leaves the
                    // earlier entries saved while the method returns false.
                    DeviceModel.saveDeviceModel(device);
                }

            }

        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }
}
