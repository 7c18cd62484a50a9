/*
 * Handles two bridge actions: "ajax" sends an HTTP GET or POST through the HttpRequest helper, and
 * "ajaxWSDL" calls a SOAP method through ksoap2. A boolean argument chooses whether the call runs
 * on Cordova's thread pool or on the calling thread. When a request succeeds or fails, the request
 * methods call stopProgress, then report through the CallbackContext, then call WakeupMessage,
 * which writes a new random number into window.callbackWakeUp on the current web view. An HTTP 401
 * refreshes the SSO token and resends the request, up to RETRY_TIME extra attempts.
 */
package bingo.touch.newcore.plugins;

import android.util.Log;

import bingo.touch.newcore.ExCordovaPlugin;
import bingo.touch.newcore.utils.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class HttpRequestPlugin extends ExCordovaPlugin {
    private String TAG = "HttpRequestPlugin";
    /**
     * Number of extra sends allowed after a 401; with 3, one request can be sent up to four times
     * before the 401 is reported as an error.
     */
    public static int RETRY_TIME = 3;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext cc) throws JSONException {
        boolean ret = false;
        if(action.equals("ajax")){
            ret = true;

            // Argument positions: 0 URL, 1 data object, 2 method, 3 async flag, 4 content type, 5
            // header object, 6 timeout in the units HttpRequest expects.
            final String url =  args.getString(0);
            final JSONObject data = args.getJSONObject(1);
            final String method = args.getString(2);
            boolean doasync = args.getBoolean(3);
            JSONObject header = args.getJSONObject(5);
            final String contentType = args.getString(4);
            final int timeout = args.getInt(6);
            // The headers are copied into a mutable map so sendHttpRequest can add Authorization
            // and applyHeaders can iterate them.
            Iterator headers = header.keys();
            final Map<String, String> headers2 = new HashMap<String, String>();
            while (headers.hasNext()) {
                String key = (String) headers.next();
                String value = header.getString(key);
                headers2.put(key, value);
            }

            if (doasync) {
                // On the thread pool, execute returns at once; a JSONException raised while
                // reading the data object is reported to the page as a plain message string.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            sendHttpRequest(url, data, method, contentType, headers2, timeout, cc, RETRY_TIME);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            cc.error(e.getMessage());
                        }
                    }
                });
            } else {
                // On this path a JSONException from sendHttpRequest propagates out of execute to
                // the bridge.
                sendHttpRequest(url, data, method, contentType, headers2, timeout, cc, RETRY_TIME);
            }
        } else if (action.equals("ajaxWSDL")) {
            ret = true;

            CallWSDL(args, cc);
        }

        return ret;
    }

    /**
     * Argument positions: 0 method name, 1 parameter object, 2 target namespace, 3 service URL, 4
     * async flag, 5 timeout; the SOAP action is the namespace directly followed by the method
     * name, so "ns/" and "Echo" give "ns/Echo".
     */
    private void CallWSDL(JSONArray args, final CallbackContext cc) throws JSONException {
        final String methodName =  args.getString(0);
        final String targetNameSpace = args.getString(2);
        final String WSDL_URL = args.getString(3);
        final String soapAction = targetNameSpace+methodName;
        final SoapObject rpc = new SoapObject(targetNameSpace, methodName);
        final JSONObject params = args.getJSONObject(1);
        if(!params.equals(null)){
            Iterator data = params.keys();
            while (data.hasNext()) {
                String key = (String) data.next();
                String value = params.getString(key);
                rpc.addProperty(key, value);
            }
        }
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);
        envelope.bodyOut = rpc;
        // ksoap2's dotNet flag changes how the body is serialized, to suit ASP.NET services, which
        // are recognised here only by ".asmx" in the URL.
        if (WSDL_URL.contains(".asmx")) {
            envelope.dotNet = true;
        }
        envelope.setOutputSoapObject(rpc);
        int timeout = args.getInt(5);
        final HttpTransportSE transport = new HttpTransportSE(WSDL_URL, timeout);
        boolean doasync = args.getBoolean(4);

        if (doasync) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        transport.call(soapAction, envelope);
                        // The reply text is the first property of the response body; a body that
                        // is not a SoapObject or has no properties throws, and the catch below
                        // reports that exception as an error.
                        SoapObject result = (SoapObject) envelope.bodyIn;
                        String message = result.getProperty(0).toString();
                        Log.i(TAG, message);
                        stopProgress();
                        Log.i(TAG, "开始执行回调...");
                        cc.success(message);
                        WakeupMessage();
                        Log.i(TAG, "结束执行回调...");

                    } catch (Exception e) {
                        e.printStackTrace();
                        stopProgress();
                        cc.error(e.getMessage());
                        WakeupMessage();
                    }
                }
            });
        } else {
            try {
                transport.call(soapAction, envelope);
                SoapObject result = (SoapObject) envelope.bodyIn;
                String message = result.getProperty(0).toString();
                Log.i(TAG, message);
                Log.i(TAG, "开始执行回调。。。");
                stopProgress();
                cc.success(message);
                WakeupMessage();
            } catch (Exception e) {
                e.printStackTrace();
                stopProgress();
                cc.error(e.getMessage());
                WakeupMessage();
            }
        }
    }

    /**
     * Writes a debug log line with the given prefix (Start, End, Callback) and the current local
     * time.
     */
    private void logReq(String url, String prefix){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LOG.d(TAG, prefix+" Request:"+url+" at :"+df.format(new Date()));
    }


    /**
     * Flattens the data object into a string map for GET and form bodies, while JSON bodies use
     * the object's own text; the callback always gets an object holding "code" and "returnValue".
     */
    private void sendHttpRequest(final String url, final JSONObject data, final String method, String contentType, Map<String, String> headers, int timeout, final CallbackContext cc, int retryTime) throws JSONException {
        logReq(url, "Start");
        HttpRequest request = null;
        int code =0;
        JSONObject jo = new JSONObject();

        Map<String, String> data2 = new HashMap<String, String>();
        Iterator datakeys = data.keys();
        while (datakeys.hasNext()) {
            String key = (String) datakeys.next();
            String value = data.getString(key);
            data2.put(key, value);
        }

        // The token is read again on every attempt, so a retry after refreshSSOToken overwrites
        // the Authorization header with whatever token is stored by then.
        Object accessToken = exCordova.getImplCordova().getRuntimeVariable("SSO_ACCESSTOKEN", null);
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }

        try {
            if (method.equalsIgnoreCase("GET")) {
                // The same timeout value is used for both connecting and reading.
                request = applyHeaders(HttpRequest.get(url, data2, true), headers).connectTimeout(timeout).readTimeout(timeout);
            } else if (method.equalsIgnoreCase("POST")) {
                // A data field "orgin" equal to "stream" forces a JSON body whatever content type
                // was passed.
                if(data.optString("orgin", "").equals("stream")){
                    contentType = "application/json";
                }
                // Form encoding uses the flattened string map; "application/json" sends the bytes
                // of data.toString() in the platform default charset; any other type is still
                // labelled application/json and sent as a string.
                if (contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
                    request = applyHeaders(HttpRequest.post(url), headers).connectTimeout(timeout).readTimeout(timeout).contentType("application/x-www-form-urlencoded", "UTF-8").form(data2, "UTF-8");
                } else if (contentType.equalsIgnoreCase("application/json")) {
                    request = applyHeaders(HttpRequest.post(url), headers).connectTimeout(timeout).readTimeout(timeout).contentType("application/json", "UTF-8").send(new ByteArrayInputStream(data.toString().getBytes()));
                } else {
                    request = applyHeaders(HttpRequest.post(url), headers).connectTimeout(timeout).readTimeout(timeout).contentType("application/json", "UTF-8").send(data.toString());
                }
            } else {
                // No request was made, so the code stays 0.
                jo.put("code", code);
                jo.put("returnValue", "Unsupported method: " + method);
                stopProgress();
                cc.error(jo);
                WakeupMessage();
                return;
            }

            code = request.code();
            String str = request.body();
            jo.put("code", code);
            jo.put("returnValue", str);

            if (code >= 200 && code < 300) {
                stopProgress();
                logReq(url, "End");

                cc.success(jo);
                logReq(url, "Callback");

                WakeupMessage();

            } else if(code == 401 && retryTime > 0){
                //token过期，重新申请access_token
                exCordova.refreshSSOToken();
                // Recursion counts down the budget: sends with 3, 2, 1 and 0; a 401 on the last
                // send falls through to the error branch.
                sendHttpRequest(url, data, method, contentType, headers, timeout, cc, retryTime - 1);
            } else {
                stopProgress();
                cc.error(jo);
                WakeupMessage();
            }

        } catch (HttpRequest.HttpRequestException e) {
            // If the exception happened before code() returned, code is still 0; returnValue
            // carries the full stack trace text.
            jo.put("code", code);
            jo.put("returnValue", getStackMessage(e));
            e.printStackTrace();

            stopProgress();
            cc.error(jo);
            WakeupMessage();
        }
    }

    /**
     * Returns the same request so the call can stay in a builder chain.
     */
    private HttpRequest applyHeaders(HttpRequest request, Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            request.header(entry.getKey(), entry.getValue());
        }
        return request;
    }

    /**
     * Does nothing here; it is protected so a subclass can override it.
     */
    protected void stopProgress(){

    }

    protected String getStackMessage(Throwable ex){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return sw.toString();
    }

    protected void WakeupMessage(){
        // Math.random makes successive calls assign different values to window.callbackWakeUp.
        exCordova.getImplCordova().currWebViewWrapper.getWebView().sendJavascript("window.callbackWakeUp="+Math.random());
    }
}
