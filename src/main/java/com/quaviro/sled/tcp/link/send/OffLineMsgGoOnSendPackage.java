/*
 * Requests offline messages from startSendTime onward, 50 per page, as a single JSON data content
 * assigned directly to dataContents.
 */
package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;

import org.json.JSONException;
import org.json.JSONObject;

public class OffLineMsgGoOnSendPackage extends SendPackage {
    public OffLineMsgGoOnSendPackage(long startSendTime) throws JSONException {
        super(MessageClient.CMD_OFF_LINE_MSG_GOON, MessageClient.OPT_EMPTY);
        JSONObject json = new JSONObject();
        json.put("startSendTime", startSendTime);
        json.put("pageSize", 50);
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        DataContent dataContent = new DataContent(json.toString().getBytes());
        this.dataContents = new DataContent[]{dataContent};
    }
}
