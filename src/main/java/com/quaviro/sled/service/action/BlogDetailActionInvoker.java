/*
 * Opens the blog detail screen, always passing blogId, even when it is null, and passing msgType
 * only when it is non-empty.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.module.ModuleApiManager;

public class BlogDetailActionInvoker extends BaseActionInvoker {

	public BlogDetailActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		String blogId = params.getProperty("blogId");
		String msgType = params.getProperty("msgType");

		Intent intent=ModuleApiManager.getMicroblogApi().getBlogDetailIntent(context);
		intent.putExtra("blogId", blogId);
		if (!TextUtils.isEmpty(msgType)) {
			intent.putExtra("msgType", msgType);
		}
		context.startActivity(intent);
	}

}
