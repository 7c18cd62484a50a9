/*
 * Reads and writes per-user settings held by UserSettingModel, each addressed by a setting type, a
 * key and a string value. Boolean flags are stored as "1" or "0" and read back by comparing with
 * "1", with a fallback value passed to each lookup. setValue writes locally first and then posts
 * the same triple to the server on a background thread. syncUserSetting fills the local store from
 * the server only while it holds no rows.
 */
package com.quaviro.sled.util;

import com.activeandroid.query.Select;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.UserSettingModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户设置工具类
 */
public class UserSettingUtil {

    /**
     * 免打扰
     **/
    public static boolean isNoDisturbing() {
        // Any stored value other than "1" reads as disabled; "0" is only the fallback handed to
        // the lookup.
        return UserSettingModel.getValue("NoDisturbing", "Enable", "0").equals("1");
    }

    /**
     * 免打扰
     **/
    public static void setNoDisturbing(boolean isNoDisturbing) {
        UserSettingModel.setValue("NoDisturbing", "Enable", isNoDisturbing ? "1" : "0");
    }

    /**
     * 免打扰开始时间
     **/
    public static String getNoDisturbingStartTime() {
        // Times are plain strings; the fallbacks "23:00" and "08:00" give a default window that
        // crosses midnight.
        return UserSettingModel.getValue("NoDisturbing", "StartTime", "23:00");
    }

    /**
     * 免打扰开始时间
     **/
    public static void setNoDisturbingStartTime(String startTime) {
        UserSettingModel.setValue("NoDisturbing", "StartTime", startTime);
    }

    /**
     * 免打扰结束时间
     **/
    public static String getNoDisturbingEndTime() {
        return UserSettingModel.getValue("NoDisturbing", "EndTime", "08:00");
    }

    /**
     * 免打扰结束时间
     **/
    public static void setNoDisturbingEndTime(String endTime) {
        UserSettingModel.setValue("NoDisturbing", "EndTime", endTime);
    }

    /**
     * 开发者模式
     **/
    public static boolean isDevelopMode() {
        return UserSettingModel.getValue("DevelopMode", "Enable", "0").equals("1");
    }

    /**
     * 开发者模式
     **/
    public static void setDevelopMode(boolean value) {
        UserSettingModel.setValue("DevelopMode", "Enable", value ? "1" : "0");
    }


    /**
     * The local write happens before the request, so readers see the new value at once; if the
     * upload fails the error is only printed and the local value is kept.
     */
    public static void setValue(final String dataType, final String dataKey, final String value){
        UserSettingModel.setValue(dataType, dataKey, value);
        // Each call starts its own thread, so two quick calls for the same key may reach the
        // server in either order.
        new Thread() {
            @Override
            public void run() {
                try{
                    JSONObject params = new JSONObject();
                    params.put("settType", dataType);
                    params.put("key", dataKey);
                    params.put("value", value);
                    HttpRequestClient.doRequest("odata/setUserSetts?$format=json", HttpRequest.HttpType.POST, params, null, 3, null, true);}catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }



    /**
     * Returns true when rows already exist or the download succeeds, and false on any exception;
     * any existing row at all skips the server.
     */
    public static boolean syncUserSetting(){
        try{
            boolean hasData = new Select().from(UserSettingModel.class).count() > 0;
            if(hasData)
                return true;
            // Only the NoDisturbing setting type is requested.
            JSONObject result = HttpRequestClient.doRequest("odata/getUserSetts?$format=json&settType=NoDisturbing", HttpRequest.HttpType.GET, null, null);
            // The payload is a string under getUserSetts; when isS is false, getM becomes an
            // exception message so control lands in the catch and false is returned.
            DataResult<String> dataResult = new DataResult<>(result.getString("getUserSetts"));
            if(!dataResult.isS()) throw new Exception(dataResult.getM());
            JSONArray contractArray = new JSONArray(dataResult.getR());
            int len = contractArray.length();
            // Each element becomes a newly saved row; rows saved before a failing element remain,
            // so a later call sees data and returns true without downloading again.
            for(int i = 0; i < len; i++){
                JSONObject jsonObject = contractArray.getJSONObject(i);
                UserSettingModel m = new UserSettingModel();
                m.loadFromJSONObject(jsonObject);
                m.save();
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

}
