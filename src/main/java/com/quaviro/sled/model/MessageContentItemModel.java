/*
 * Turns a message whose content is a JSON object with a "contents" array into a list of items.
 * Each item carries text, image, action type and an action parameter string. The item's accessors
 * parse actionParam on each call to pull out appCode, appUrl or the params map. Parse failures are
 * printed and swallowed. getListFromMsg returns the items collected before the failure, and each
 * accessor returns null.
 */
package com.quaviro.sled.model;

import com.quaviro.sled.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageContentItemModel {
    public static final int ACTIONTYPE_NONE = 0;   //无动作
    public static final int ACTIONTYPE_URL = 1;    //打开URL
    public static final int ACTIONTYPE_HTML = 2;   //打开本地HTML
    public static final int ACTIONTYPE_APP = 3;    //打开本地app

    public String appContent;   // 标题
    public String appImg;       // 图片
    public int actionType;      // 0：无动作，1：打开URL，2：打开本地HTML，3：打开本地app
    public String actionParam;  // "{"appCode":"小应用标识","appUrl":"小应用地址",
                                                        // "params":"{"aa":"111","bb":"222"}"}"


    public String getAppContent() {
        return appContent;
    }

    public void setAppContent(String appContent) {
        this.appContent = appContent;
    }

    public String getAppImg() {
        return appImg;
    }

    public void setAppImg(String appImg) {
        this.appImg = appImg;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getActionParam() {
        return actionParam;
    }

    public void setActionParam(String actionParam) {
        this.actionParam = actionParam;
    }


    /**
     * 从消息中获得看板消息格式
     * @param msgModel
     * @return
     */
    public static List<MessageContentItemModel> getListFromMsg(MessageModel msgModel) {

        String mContent = msgModel.getContent();
        List<MessageContentItemModel> mMessageContentItemModelList = new ArrayList<MessageContentItemModel>();
        try {
            // Malformed content or a missing "contents" key throws before any item is added, so
            // the list comes back empty. A bad element midway keeps the items parsed before it.
            JSONObject contentJson = new JSONObject(mContent);
            JSONArray contentArray = contentJson.getJSONArray("contents");
            for (int i = 0; i < contentArray.length(); i++) {
                MessageContentItemModel formatBean = new MessageContentItemModel();
                JSONObject appJson = contentArray.getJSONObject(i);
                // Text is trimmed; an absent "content" key leaves null rather than an empty
                // string.
                formatBean.setAppContent(appJson.has("content") ? appJson.getString("content").trim() : null);
                formatBean.setAppImg(JsonUtil.getString(appJson, "img"));
                formatBean.setActionType(JsonUtil.getInteger(appJson, "action_type"));
                formatBean.setActionParam(JsonUtil.getString(appJson, "action_param"));
                mMessageContentItemModelList.add(formatBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mMessageContentItemModelList;
    }


    // 从action_param中获得AppCode
    public String getAppCode() {
        // A missing "appCode" key or unparsable actionParam makes this return null; the JSON is
        // parsed anew on each call.
        try {
            String paramString = this.getActionParam();
            JSONObject actionParamJsonObject = new JSONObject(paramString);
            return actionParamJsonObject.getString("appCode");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 从action_param中获得AppUrl
    public String getAppUrl() {
        try {
            String paramString = this.getActionParam();
            JSONObject actionParamJsonObject = new JSONObject(paramString);
            // Same parse as getAppCode, reading the "appUrl" key instead.
            return actionParamJsonObject.getString("appUrl");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 从action_param中获得AppParam
    public  HashMap<String, String> getAppParam() {
        try {
            String paramString = this.getActionParam();
            JSONObject actionParamJsonObject = new JSONObject(paramString);
            // "params" must be a nested JSON object; any other value makes getJSONObject throw,
            // and the method returns null.
            JSONObject appParamsJsonObject =  actionParamJsonObject.getJSONObject("params");
            // Fully qualified because the JsonUtil imported at the top is a different class, in
            // the util package.
            return com.quaviro.sled.utils.JsonUtil.jsonToMap(appParamsJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
