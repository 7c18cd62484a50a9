package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.MenuAcivity;

import java.util.HashMap;

/**
 * [OpenSubMenu] module=..., key=...: shows that child menu of the config XML (MenuAcivity reads
 * module and key from the "params" map).
 */
public class SubMenuActionInvoker extends BaseActionInvoker {

	public SubMenuActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		HashMap<String, String> menuParams = new HashMap<String, String>();
		menuParams.put("module", params.getProperty("module"));
		menuParams.put("key", params.getProperty("key"));
		Intent intent = new Intent(context, MenuAcivity.class);
		intent.putExtra("params", menuParams);
		context.startActivity(intent);
	}
}
