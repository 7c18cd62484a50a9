/*
 * Forwards a broadcast to APNSBroadcastReceiver.handle unless an earlier receiver in an ordered
 * broadcast set RESULT_CANCELED, as APNSBroadcastReceiver does, so the same intent is not
 * processed twice.
 */
package com.quaviro.sled.apns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.util.LogPrint;

public class APNSBroadcastReceiverForManifest extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			if(getResultCode() != Activity.RESULT_CANCELED) {
				LogPrint.debug("APNSBroadcastReceiverForManifest onReceive: " + intent);
				APNSBroadcastReceiver.handle(context, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
