/*
 * Runs when the server confirms the socket login. It marks the client ready and clears the
 * first-login flag. If a loginFlag is stored in the current user's preferences, it posts that flag
 * with the device id and model to loginSuccessNotification on a background thread. The stored flag
 * is removed only when the result reports success, so a failed post leaves it for the next
 * server-ok.
 */
package com.quaviro.sled.tcp.link.receive;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.util.DeviceUniqueIdFactory;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class ServerOkHandler extends BaseHandler {
    public ServerOkHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    /**
     * Static with one permit, so it is shared by every ServerOkHandler and allows at most one
     * notification thread at a time.
     */
    protected static Semaphore lock = new Semaphore(1);

    @Override
    public void handle() throws Exception {
        client.serverOk();
        // SocketVerifySendPackage reads MessageClient.isFirstLogin() when building its payload, so
        // packages built after this point see the new value.
        MessageClient.setFirstLogin(false);
        // The preferences name includes the user id, so each account keeps its own pending flag.
        final SharedPreferences sp = CMBaseApplication.Instance.getSharedPreferences("LoginFlag_"+ ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), Context.MODE_PRIVATE);
        if(sp.contains("loginFlag")){
            final String loginFlag = sp.getString("loginFlag", null);
            // contains alone does not guarantee a usable value; a null or empty flag sends
            // nothing.
            if(!TextUtils.isEmpty(loginFlag)){
                try{
                    // released by the worker thread once the notification is done
                    lock.acquire();
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            try{
                                String deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
                                String deviceType = DeviceUniqueIdFactory.getPhoneModel();

                                String url = "odata/loginSuccessNotification?$format=json";
                                JSONObject postData = new JSONObject();
                                postData.put("deviceId", deviceId);
                                postData.put("deviceType", deviceType);
                                postData.put("loginFlag", loginFlag);
                                JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, postData, null);
                                // The loginSuccessNotification field holds a JSON string, which is
                                // parsed a second time into the result object.
                                JSONObject resultObj = new JSONObject(d.getString("loginSuccessNotification"));
                                DataResult<String> dataResult = new DataResult<>();
                                dataResult.init(resultObj);
                                if(dataResult.isS()){
                                    sp.edit().remove("loginFlag").commit();
                                }else{
                                    // The throw only routes getM() to the catch below for
                                    // printing, and the flag stays stored.
                                    throw new CustomException(dataResult.getM());
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }finally {
                                lock.release();
                            }
                        }
                    }.start();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
