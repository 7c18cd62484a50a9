/*
 * Builds the socket login packet. Its JSON data content holds the device name, the device unique
 * id (sent as both token and UID), app version, access token, force flag, first-login state and
 * protocol version 1.0.
 */
package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.DeviceUniqueIdFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketVerifySendPackage extends SendPackage {
    public SocketVerifySendPackage(String accessToken, boolean force) throws JSONException {
        // Command and option are given as byte literals here rather than MessageClient constants.
        super((byte)(0x0b),(byte)0x0);
        String devId = DeviceUniqueIdFactory.generateDeviceUniqueId(BaseApplication.Instance);
        String appVersion = AppGlobal.versionName;
        JSONObject data = new JSONObject();
        data.put("DeviceName", "android");
        data.put("DeviceToken", devId);
        data.put("DeviceUID", devId);
        data.put("Version", appVersion);
        data.put("AccessToken", accessToken);
        data.put("Force", force);
        // The value is read at construction, so ServerOkHandler's setFirstLogin(false) affects
        // only packages built afterwards.
        data.put("isFirstLogin", MessageClient.isFirstLogin());
        data.put("protocolVersion", 1.0);
        DataContent dataContent = new DataContent(data.toString().getBytes());
        this.dataContents = new DataContent[]{dataContent};
    }
}
