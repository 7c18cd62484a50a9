/*
 * Describes one item of a composite message: display text, an image, an action type code and its
 * parameter. The static parsers read a DMessageModel's content as JSON, take its contents array
 * and build one item per element, keeping the array's order. getFromMsg returns only the first
 * parsed item.
 */
package com.quaviro.sled.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class ComplexMessageContentItemModel {

    /**
     * Codes for actionType; the parser stores action_type as given, without checking it against
     * these values.
     */
    public static final int ACTIONTYPE_NONE = 0;
    public static final int ACTIONTYPE_URL = 1;
    public static final int ACTIONTYPE_HTML = 2;
    public static final int ACTIONTYPE_APP = 3;

    protected String content;
    protected String img;
    protected int actionType;
    protected String actionParam;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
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
     * Parses the whole array and returns element 0; an empty contents array makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public static ComplexMessageContentItemModel getFromMsg(DMessageModel msg) {
        List<ComplexMessageContentItemModel> list = getListFromMsg(msg);
        return list.get(0);
    }


    public static List<ComplexMessageContentItemModel> getListFromMsg(DMessageModel msg) {
        String content = msg.getContent();
        List<ComplexMessageContentItemModel> appList = new ArrayList<ComplexMessageContentItemModel>();
        // Content must be a JSON object holding a contents array, for example
        // {"contents":[{"content":"a","img":"b","action_type":1,"action_param":"c"}]}, which
        // yields one item with actionType 1, ACTIONTYPE_URL.
        JsonArray array = new JsonParser().parse(content).getAsJsonObject().getAsJsonArray("contents");
        int len = array.size();
        for (int i = 0; i < len; i++) {
            ComplexMessageContentItemModel bean = new ComplexMessageContentItemModel();
            JsonObject app_json = array.get(i).getAsJsonObject();
            // All four keys must be present in each element, because a missing key makes get
            // return null and the chained call throws.
            bean.setContent(app_json.get("content").getAsString());
            bean.setImg(app_json.get("img").getAsString());
            bean.setActionType(app_json.get("action_type").getAsInt());
            bean.setActionParam(app_json.get("action_param").getAsString());
            appList.add(bean);
        }
        return appList;
    }
}
