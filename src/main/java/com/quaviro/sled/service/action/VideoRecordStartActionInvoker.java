/*
 * Short-video action: opens VideoRecordStartActivity through an explicit Intent, using the context
 * kept by BaseActionInvoker.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.VideoRecordStartActivity;

/**
 * [VideoRecordStart]: opens the short-video recorder.
 */
public class VideoRecordStartActionInvoker extends BaseActionInvoker {

	public VideoRecordStartActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		context.startActivity(new Intent(context, VideoRecordStartActivity.class));
	}
}
