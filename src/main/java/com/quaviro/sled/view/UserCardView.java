package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quaviro.sled.model.DUserModel;

/**
 * Caller card shown over the phone screen while a known contact calls: avatar, name and post,
 * in a window near the top. showWindow puts it on screen, hide takes it away; a tap hides it too.
 */
public class UserCardView extends LinearLayout {

	protected final WindowManager windowManager;
	protected final AvatarRowView rowView;
	protected boolean showing;

	public UserCardView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		setBackgroundColor(Color.argb(0xee, 0xff, 0xff, 0xff));
		rowView = new AvatarRowView(context, false);
		addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	public void setUserModel(DUserModel userModel) {
		rowView.nameView.setText(userModel.getName());
		rowView.setDescription(userModel.getPostDescription());
		com.quaviro.sled.module.ModuleApiManager.getContactApi().setAvatar(rowView.photoView, 1, userModel.getUserId(), userModel.getName());
	}

	@SuppressWarnings("deprecation")
	public void showWindow() {
		if (showing)
			return;
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		lp.format = PixelFormat.TRANSLUCENT;
		lp.gravity = Gravity.TOP;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.y = (int) (80 * getResources().getDisplayMetrics().density);
		try {
			windowManager.addView(this, lp);
			showing = true;
		} catch (RuntimeException e) {
			// no permission to draw over other apps: the card is not shown
		}
	}

	public void hide() {
		if (!showing)
			return;
		showing = false;
		try {
			windowManager.removeView(this);
		} catch (RuntimeException e) {
			// already removed
		}
	}
}
