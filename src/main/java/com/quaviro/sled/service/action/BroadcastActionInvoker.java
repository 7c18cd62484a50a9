/*
 * Sends an app-local broadcast whose action is the "key" parameter. Every other parameter,
 * including those merged in from the caller, is copied as a string extra.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.CMBaseApplication;

import java.util.Map;

public class BroadcastActionInvoker extends BaseActionInvoker {

	public BroadcastActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() throws Exception {
		String key = params.getProperty("key");
		Intent i = new Intent(key);
		// Extras are converted with toString, so every extra value arrives as a String.
		for (Map.Entry<Object, Object> e : params.entrySet()) {
			if (!e.getKey().equals("key")) {
				i.putExtra(e.getKey().toString(), e.getValue().toString());
			}
		}
		CMBaseApplication.Instance.sendLocalBroadcast(i);
	}

}
