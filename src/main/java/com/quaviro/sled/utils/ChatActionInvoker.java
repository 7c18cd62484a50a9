/*
 * Runs the action attached to a chat message or to one of its content items. The action param
 * string is parsed as INI text. A "BingoTouch" section starts a debug app, and a "BlogMessage"
 * section opens a blog detail page. Any other string goes to the discovery module, and only when
 * that call throws does the action type choose between starting an app, a link web view and an
 * HTML page. Errors are caught and printed, so a bad action shows nothing.
 */
package com.quaviro.sled.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.activity.AppMessageWebActivity;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.model.MessageContentItemModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.IniReader;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Properties;

public class ChatActionInvoker {
    /**
     * 响应聊天内容的action事件
     * @param context
     * @param msgModel
     */
    public static void invoke(Context context, MessageModel msgModel) {
        // Takes the action type and param from the message itself, while the next overload takes
        // them from a content item.
        invoke(context, msgModel, msgModel.getActionType(), msgModel.getActionParam());
    }

    /**
     * 响应聊天内容的action事件
     * @param context
     * @param msgModel
     * @param item
     */
    public static void invoke(Context context, MessageModel msgModel, MessageContentItemModel item) {
        invoke(context, msgModel, item.getActionType(), item.getActionParam());
    }

    /**
     * 响应聊天内容的action事件
     * @param context
     * @param msgModel
     * @param actionType
     * @param actionParamString
     */
    public static void invoke(Context context, MessageModel msgModel, int actionType, String actionParamString) {
        try {
            // The BingoTouch check runs before the BlogMessage one, so a param holding both
            // sections starts the debugger.
            if (tryStartBingotouchDebuger(context, actionParamString)) {
                // 启动本地调试
            } else if (tryStartBlogMessage(context, actionParamString)) {
                // 启动博客
            } else {
                // 发现模块
                try {
                    // The discovery module gets every remaining action first. The type-based
                    // fallbacks below run only when this call throws.
                    ModuleApiManager.getDiscoveryApi().invoke(context, actionParamString, null, msgModel);
                } catch (Exception e) {
                    e.printStackTrace();

                    if (actionType == MessageContentItemModel.ACTIONTYPE_APP) {
                        startApp(context, actionParamString);
                    } else if(actionType == MessageContentItemModel.ACTIONTYPE_URL && !msgModel.getMsgId().equals("MSG_CTR_LOCAL_SYS_MSG")){
                        LinkWebviewActivity.startActivity(context, msgModel.getTalkWithName(), actionParamString);
                    } else if(actionType == MessageContentItemModel.ACTIONTYPE_HTML || msgModel.getMsgId().equals("MSG_CTR_LOCAL_SYS_MSG")){
                        Intent intent = new Intent(context, AppMessageWebActivity.class);
                        intent.putExtra("title", msgModel.getTalkWithName());
                        intent.putExtra("msg_id", msgModel.getMsgId());
                        intent.putExtra("action_param", actionParamString);
                        // The same param string is sent under both "action_param" and "content".
                        intent.putExtra("content", actionParamString);
                        intent.putExtra("action_type",actionType);
                        context.startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 尝试启动bingotouch调试模块
     * @param context
     * @param paramString
     * @return
     */
    public static boolean tryStartBingotouchDebuger(Context context, String paramString) {
        try {
            // A parse error or a missing section returns false, which lets invoke try the next
            // handler.
            IniReader iniReader = new IniReader(paramString);
            if (iniReader.containSection("BingoTouch")) {
                String url = iniReader.getValue("BingoTouch", "url");
                Properties section = iniReader.getValue("BingoTouch");
                HashMap<String, String> appParam = new HashMap<String, String>();
                // Every key except url becomes an app param. "[BingoTouch] url=x user=a" gives the
                // URL x and the params {user=a}.
                for(Entry<Object, Object> entry : section.entrySet()) {
                    if (!"url".equals(entry.getKey())) {
                        appParam.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                }

                // The model exists only in memory, with the fixed code "bingotouch" and the
                // BingoTouch type.
                AppModel appModel = new AppModel();
                appModel.setAppType(AppModel.BINGO_TOUCH);
                appModel.setAppCode("bingotouch");
                appModel.setAppUrl(url);
                ModuleApiManager.getAppApi().startApp(context, appModel, appParam);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 尝试启动某条博客信息
     * @param context
     * @param actionParamString
     * @return
     */
    public static boolean tryStartBlogMessage(Context context, String actionParamString) {
        try {
            IniReader iniReader = new IniReader(actionParamString);
            if (iniReader.containSection("BlogMessage")) {
                String blogId = iniReader.getValue("BlogMessage", "blogId");
                String msgType = iniReader.getValue("BlogMessage", "msgType");
                Intent intent = ModuleApiManager.getMicroblogApi().getBlogDetailIntent(context);
                intent.putExtra("blogId", blogId);
                // msgType is added only when present, while blogId is always put, even when it is
                // null.
                if (!TextUtils.isEmpty(msgType))
                {
                    intent.putExtra("msgType", msgType);
                }
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void startApp(Context context, String actionParamString) {
        try {
            IniReader iniReader = new IniReader(actionParamString);
            // Each section name is an app code. Because of the break, only the first section the
            // map yields is started.
            for(Entry<String, Properties> entry : iniReader.getSections().entrySet()) {
                String appCode = entry.getKey();
                String appUrl = null;
                Properties section = entry.getValue();
                HashMap<String, String> appParam = new HashMap<String, String>();
                for(Entry<Object, Object> appEntry : section.entrySet()) {
                    // The "appUrl" key is taken out as the URL, and every other key becomes a
                    // launch param.
                    if ("appUrl".equals(appEntry.getKey())) {
                        appUrl = appEntry.getValue().toString();
                    } else {
                        appParam.put(appEntry.getKey().toString(), appEntry.getValue().toString());
                    }
                }
                AppMsgPopupWindowUtil.goStartApp(context, appCode, appUrl, appParam);
                break;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
