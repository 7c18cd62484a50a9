package com.quaviro.sled.service.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * [SendSms] tel=..., content=...: opens the SMS app with the number and the text filled in.
 */
public class SendSmsActionInvoker extends BaseActionInvoker {

	public SendSmsActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		Uri uri = Uri.parse("smsto:" + params.getProperty("tel", ""));
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", params.getProperty("content", ""));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "该设备无法发送短信", Toast.LENGTH_LONG).show();
		}
	}
}
