/*
 * Starts a phone call to the stored number through an ACTION_CALL intent when the bound view is
 * clicked, and shows a toast if the system refuses with a SecurityException.
 */
package com.quaviro.sled.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

/**
 * 打电话点击事件监听器
 */
public class OnCallClickListener implements View.OnClickListener {
	protected Context context;
	protected String telNum;
	
	public OnCallClickListener(Context context, String telNum) {
		this.context = context;
		this.telNum = telNum;
	}
	
	@Override
	public void onClick(View v) {
		// Empty numbers, "-1" and any number containing "*" are skipped silently, so no dialer is
		// started for them.
		if (TextUtils.isEmpty(telNum)
				|| "-1".equals(telNum)
				|| telNum.contains("*"))
			return ;
		try {
			// 激活系统的拨号组件
			Intent call = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + telNum)); 
			context.startActivity(call); 
		} catch (SecurityException e) {
			e.printStackTrace();
			Toast.makeText(context, "获取执行权限失败！", Toast.LENGTH_LONG).show();
		}
	} 
}
