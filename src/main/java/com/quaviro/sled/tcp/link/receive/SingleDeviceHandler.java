/*
 * Handles the server's single-device notice: it parses device and time from the first data
 * content's JSON and broadcasts them locally under ACTION_SINGLE_DEVICE.
 */
package com.quaviro.sled.tcp.link.receive;

import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;

import java.util.Date;

import org.json.JSONObject;

public class SingleDeviceHandler extends BaseHandler {
    public SingleDeviceHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        String str = new String(pkg.getDataContents()[0].getData());
        // An empty payload sends no broadcast.
        if(!TextUtils.isEmpty(str)){
            LogPrint.debug("TCP", "单设备:" + str);
            JSONObject obj = new JSONObject(str);
            String device = JsonUtil.getString(obj, "device");
            String timeString = JsonUtil.getString(obj, "time");
            // timeString must match AppGlobal.sdf1's pattern. A ParseException propagates out of
            // handle, and no broadcast is sent.
            Date time = AppGlobal.sdf1.parse(timeString);
            Intent intent = new Intent(CommonStatic.ACTION_SINGLE_DEVICE);
            intent.putExtra("device", device);
            // Date is Serializable, so it is carried as a serializable extra.
            intent.putExtra("time", time);
            CMBaseApplication.Instance.sendLocalBroadcast(intent);
        }
    }
}
