/*
 * Turns a view's JSON into a chat action: it reads the integer action_type and string action_param
 * and passes both to ChatActionInvoker. A missing or mistyped key is printed, and nothing runs.
 */
package com.quaviro.sled.ui.linear;

import android.content.Context;

import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.utils.ChatActionInvoker;

import org.json.JSONObject;

public class BaseLinearItemView {
    public static void invokeAction(Context context, MessageModel msgModel, JSONObject data){
        try{
            int actionType = data.getInt("action_type");
            String actionParam = data.getString("action_param");
            ChatActionInvoker.invoke(context, msgModel, actionType, actionParam);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
