/*
 * Runs a named action described by INI-style text. invoke parses the text with IniReader and
 * treats the first section as the action: its name selects a class in ACTION_INVOKER_MAP, and its
 * properties become the parameters, with caller params added. The chosen class is built by
 * reflection from the Context, given the name, properties and extra through init, and then run
 * through tryInvoke. The result is read from the invoker's invokeResult. An optional listener can
 * take over the action before it runs and is told when it has finished. isAction only checks
 * whether any section names a registered action.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.IDiscoveryApi;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.LogPrint;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ActionInvokerManager {
	/**
	 * Every class here must extend BaseActionInvoker and have a public constructor that takes a
	 * Context, because invoke finds it with getConstructor(Context.class) and casts the new
	 * instance. A key can share a class with another key, as FriendApply and FriendApprove do.
	 */
	public static Map<String, Class<?>> ACTION_INVOKER_MAP = new HashMap<String, Class<?>>();
	static {
		ACTION_INVOKER_MAP.put("BlogMessage", BlogDetailActionInvoker.class);
		ACTION_INVOKER_MAP.put("StartChat", StartChatActionInvoker.class);
		ACTION_INVOKER_MAP.put("OpenUrl", OpenUrlActionInvoker.class);
		ACTION_INVOKER_MAP.put("StartCheckin", StartCheckinActionInvoker.class);
		ACTION_INVOKER_MAP.put("OpenApp", OpenAppActionInvoker.class);
		ACTION_INVOKER_MAP.put("OpenProcess", OpenProcessActionInvoker.class);
		ACTION_INVOKER_MAP.put("AffairTodo", AffairTodoActionInvoker.class);
		ACTION_INVOKER_MAP.put("Message", MessageActionInvoker.class);
		ACTION_INVOKER_MAP.put("Data", DataInvoker.class);
		ACTION_INVOKER_MAP.put("BingoTouch", RemoteBingoTouchActionInvoker.class);
		ACTION_INVOKER_MAP.put("StartEmail", StartEmailActionInvoker.class);
		ACTION_INVOKER_MAP.put("SendSms", SendSmsActionInvoker.class);
		ACTION_INVOKER_MAP.put("OpenChat", OpenChatActionInvoker.class);
		ACTION_INVOKER_MAP.put("OpenBuiltIn", BuiltInActionInvoker.class);
		ACTION_INVOKER_MAP.put("OpenSubMenu", SubMenuActionInvoker.class);
		ACTION_INVOKER_MAP.put("RequestAnswer", RequestAnswerActionInvoker.class);
		ACTION_INVOKER_MAP.put("StartUserCard", StartUserCardActionInvoker.class);
		ACTION_INVOKER_MAP.put("StartBulletinVoice", StartBulletinVoiceActionInvoker.class);
		ACTION_INVOKER_MAP.put("OpenBulitinApp", OpenBuiltinAppActionInvoker.class);
		ACTION_INVOKER_MAP.put("OpenBuiltinApp", OpenBuiltinAppActionInvoker.class);
		ACTION_INVOKER_MAP.put("VideoRecordStart", VideoRecordStartActionInvoker.class);
		ACTION_INVOKER_MAP.put("Share", ShareActionInvoker.class);
		ACTION_INVOKER_MAP.put("Broadcast", BroadcastActionInvoker.class);
		ACTION_INVOKER_MAP.put("StartAddFriend", StartAddFriendActionInvoker.class);
		ACTION_INVOKER_MAP.put("FriendApply", FriendApplyListActionInvoker.class);
		ACTION_INVOKER_MAP.put("FriendApprove", FriendApplyListActionInvoker.class);
		ACTION_INVOKER_MAP.put("EnterpriseInvite", EnterpriseInviteActionInvoker.class);
	}

    /**
     * Wraps the raw body in a section header and then parses it like any other action string. For
     * example, "OpenUrl" with the body "url=x" becomes "[OpenUrl]\nurl=x". No listener is passed.
     */
    public static Object invoke(Context context, String actionName, String paramString, Map<String, String> params, Object extra) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(actionName).append("]").append("\n");
        sb.append(paramString);
        return invoke(context, sb.toString(), params, extra, null);
    }

    public static Object invoke(Context context, String actionParamString, Map<String, String> params, Object extra, IDiscoveryApi.onActionInvokeListener listener) throws Exception {
		LogPrint.debug(actionParamString);
    	IniReader reader = new IniReader(actionParamString);
    	Object invokeResult = null;
    	Iterator<Map.Entry<String, Properties>> itor = reader.getSections().entrySet().iterator();
		// Only the first section the iterator returns is run; any later sections are ignored. If
		// the text has no sections, nothing runs and null is returned.
		if (itor.hasNext()) {
			Map.Entry<String, Properties> entry = itor.next();
			String actionName = entry.getKey();
			Properties properties = entry.getValue();
			// Caller params only fill in keys the action text does not already set, so values in
			// the text win. Null values are skipped, because Properties cannot hold a null value.
			if (params != null) {
				for (Map.Entry<String, String> item : params.entrySet()) {
					String key = item.getKey();
					if (!properties.containsKey(key)) {
						if (item.getValue() != null) {
							properties.setProperty(item.getKey(), item.getValue());
						}
					}
				}
			}
			if (ACTION_INVOKER_MAP.containsKey(actionName)) {
				Class<?> cls = ACTION_INVOKER_MAP.get(actionName);
				Constructor<?> constractor = cls.getConstructor(Context.class);
				BaseActionInvoker invoker = (BaseActionInvoker)constractor.newInstance(context);
				invoker.init(actionName, properties, extra);
				// init has already run, so the listener sees the final merged properties. If
				// onInvokeBefore returns true, the invoker is never run, onInvokeAfter is not
				// called, and null is returned.
				if (listener != null) {
					boolean isDeal = listener.onInvokeBefore(actionName, properties);
					if (isDeal) {
						return invokeResult;
					}
				}
				// Exceptions from tryInvoke are printed and then swallowed, while onInvokeAfter
				// still runs. When needVerify is "1", tryInvoke only shows a dialog, so
				// invokeResult may still be null when it is read below.
				try {
					invoker.tryInvoke();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (listener != null) {
						listener.onInvokeAfter(actionName, properties);
					}
				}
				invokeResult = invoker.invokeResult;
			}else{
				// An unknown section name throws, and the message carries the full action string.
				throw new Exception("can not find actionName! >>>>>>>>> actionParamString : "+actionParamString);
			}
		}
		return invokeResult;
	}



	/**
	 * Unlike invoke, this looks at every section and returns true as soon as any section name is
	 * registered.
	 */
	public static boolean isAction(String paramString) throws Exception {
		IniReader reader = new IniReader(paramString);
		Iterator<Map.Entry<String, Properties>> itor = reader.getSections().entrySet().iterator();
		while(itor.hasNext()) {
			Map.Entry<String, Properties> entry = itor.next();
			String actionName = entry.getKey();
			if(ACTION_INVOKER_MAP.containsKey(actionName)) {
				return true;
			}
		}
		return false;
	}

}
