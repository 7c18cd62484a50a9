/*
 * Computes and sets the badge text for blog tabs in TabActivity, finding fragment classes by name
 * with Class.forName and skipping any that cannot be loaded. A positive unread blog message count
 * for the logged-in user replaces any other text; otherwise the existing text is kept, or the
 * empty string is used when there is none.
 */
package com.quaviro.sled.util;

import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.model.BlogMessageModel;
import com.quaviro.sled.module.ModuleApiManager;

public class NotifyUtil {

	public static String getDcDynamicText(){
		String text = null;
		Class<?> clz = getClazz("com.quaviro.sled.fragment.DcMainFragment");
		if(clz != null)
			text = TabActivity.getMenuNotifyStatic(clz);
		
		int num = 0;
		if(ModuleApiManager.getAuthApi().isLogin())
			num = BlogMessageModel.getUnreadMessageCount(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
		// Example: 3 unread gives "3"; 0 unread with no menu text gives "".
		if(num > 0)
			text = "" + num;
		else if(text == null)
			text = "";
		return text;
	}
	
	public static void refreshDcDynamicText(String tempContent){
		String text = tempContent;
		// The count is read for the logged-in user, and tempContent is shown only when that count
		// is zero.
		int num = BlogMessageModel.getUnreadMessageCount(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
		if(num > 0)
			text = "" + num;
		else if(text == null)
			text = "";
		setDcDynamicText(text);
	}
	
	/**
	 * Both blog tab classes get the same text.
	 */
	public static void setDcDynamicText(String text){
		Class<?> clz = getClazz("com.quaviro.sled.fragment.BlogMainTabFragment");
		if(clz != null)
			TabActivity.setMenuNotifyStatic(clz, text);
		
		clz = getClazz("com.quaviro.sled.fragment.BlogMainFragment");
		if(clz != null)
			TabActivity.setMenuNotifyStatic(clz, text);
	}
	
	
	/**
	 * Returns null when the class cannot be loaded, after printing the stack trace.
	 */
	private static Class getClazz(String name){
		Class clz = null;
		try {
			clz = Class.forName(name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return clz;
	}
	
}
