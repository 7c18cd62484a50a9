package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;

public class StartEmailActionInvoker extends BaseActionInvoker {

	public StartEmailActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		// The ACTION_SEND intent carries an email MIME type and no extras. The chooser lets the user
		// pick which app receives it.
		Intent email= new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		Intent it = Intent.createChooser(email, "选择邮件客户端");
		context.startActivity(it);
	}
}
