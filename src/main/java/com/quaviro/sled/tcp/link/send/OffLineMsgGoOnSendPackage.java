package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.tcp.send.SendPackage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests offline messages from startSendTime, in pages of 50.
 */
public class OffLineMsgGoOnSendPackage extends SendPackage {
    public OffLineMsgGoOnSendPackage(long startSendTime) throws JSONException {
        super((byte)0x066, (byte)0x0);
        JSONObject json = new JSONObject();
        json.put("startSendTime", startSendTime);
        json.put("pageSize", 50);
        // The body bytes use the platform default charset.
        DataContent dataContent = new DataContent(json.toString().getBytes());
        this.dataContents = new DataContent[]{dataContent};
    }
}
