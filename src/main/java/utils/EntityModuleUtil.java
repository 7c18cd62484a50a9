/*
 * Keeps a process-wide cached list of module JSON objects and answers lookups on it.
 * getServiceConfig fetches the config over HTTP and stores the raw array text in ServiceConfig. It
 * then replaces the cache through setModules, which broadcasts GET_SERVICE_CONFIG_ACTION, and
 * reports success or failure to a callback as a GET_SERVICE_CONFIG_FLAG boolean. getModules lazily
 * parses ServiceConfig when nothing is cached yet. The cache is read and replaced under the class
 * monitor. getModuleInFilterPage builds a filter list of shown, enabled modules, headed by a fixed
 * "all categories" entry.
 */
package utils;

import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.httpclient.AsyncHttpRequestClient;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityModuleUtil {
    private final static String TAG = "EntityModuleUtil";
    /**
     * Raw JSON array text of the module config. getServiceConfig writes it, and getModules parses
     * it when the cache is empty.
     */
    public static String ServiceConfig;
    /**
     * Stays null until a non-empty list is first set. setModules ignores empty input, so this
     * field never goes back to null or empty.
     */
    private static List<JSONObject> mModules;

    public static JSONObject getModule(String entityName){
        synchronized (EntityModuleUtil.class) {
            JSONObject object = null;
            // Returns null for an empty name or an empty cache. This lookup reads the field
            // directly, so it never triggers the lazy parse of ServiceConfig.
            if (TextUtils.isEmpty(entityName) || mModules == null || mModules.isEmpty())
                return object;

            // Linear scan that returns the first exact entityName match, so later duplicates are
            // never returned.
            for (JSONObject obj : mModules) {
                String oEntityName = JsonUtil.getString(obj, "entityName");
                if (entityName.equals(oEntityName)) {
                    object = obj;
                    break;
                }
            }
            return object;
        }
    }

    /**
     * Returns null for an empty name or when no module matches. Otherwise it returns whatever
     * JsonUtil.getString yields for "icon".
     */
    public static String getModuleIcon(String entityName){
        String icon = null;
        if(TextUtils.isEmpty(entityName)){
            return icon;
        }else{
            JSONObject entityObj = getModule(entityName);
            if(entityObj != null){
                icon = JsonUtil.getString(entityObj,"icon");
            }
        }
        return icon;
    }

    public static List<JSONObject> getModules() {
        synchronized (EntityModuleUtil.class) {
            // Parses only while nothing is cached. If ServiceConfig is missing or malformed, the
            // failure is caught and logged and null is returned. The nested setModules call
            // re-enters the same monitor, which Java locks allow.
            if (mModules == null) {
                try {
                    String jsonArrayStr = ServiceConfig;
                    JSONArray jsonArray = new JSONArray(jsonArrayStr);
                    setModules(jsonArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return mModules;
        }
    }

    public static void setModules(JSONArray moduleArray) {
        // Null or empty arrays are ignored, so an existing cache survives them. Elements for which
        // JsonUtil returns null are skipped.
        if (moduleArray == null || moduleArray.length() <= 0)
            return;
        List<JSONObject> moduleList = new ArrayList<JSONObject>();
        for (int i = 0; i < moduleArray.length(); i++) {
            JSONObject object = JsonUtil.getJSONObject(moduleArray, i);
            if (object != null)
                moduleList.add(object);
        }
        setModules(moduleList);
    }

    public static void setModules(List<JSONObject> modules) {
        if (modules == null || modules.size() <= 0){
            return;
        }
        synchronized (EntityModuleUtil.class) {
            mModules = modules;
            // Each replacement sends GET_SERVICE_CONFIG_ACTION through the application instance
            // while the class lock is still held.
            if (mModules != null && !mModules.isEmpty()) {
                Intent intent = new Intent(GET_SERVICE_CONFIG_ACTION);
                BaseApplication.Instance.sendBroadcast(intent);
                LogPrint.debug(TAG,"");
            }
        }
    }
    /*
    * 获取全部分类中的固定数组格式
    *
    * */
    public static JSONArray getModuleInFilterPage(JSONArray jsonArray){
        JSONArray array = null;
        if(jsonArray != null && jsonArray.length() > 0){
            List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
            for(int i = 0; i < jsonArray.length() ; i++){
                JSONObject jsonObject = JsonUtil.getJSONObject(jsonArray,i);
                if(jsonObject != null){
                    jsonObjects.add(jsonObject);
                }
            }
            // Delegates to the list overload. A null or empty input array returns null.
            array = getModuleInFilterPage(jsonObjects);
        }
        return array;
    }
    /*
    * 获取全部分类中的固定数组格式
    *
    * */
    public static JSONArray getModuleInFilterPage(List<JSONObject> jsonObjects){
        JSONArray array =  null;
        if(jsonObjects != null && jsonObjects.size() > 0){
            array = new JSONArray();
            try {
                // Fixed leading entry with key "0" and an empty entityName. The array is returned
                // with this entry even when no module qualifies.
                JSONObject obj = new JSONObject("{\"key\":\"0\",    \"value\":\"全部分类\",  \"entityName\":\"\"}");
                array.put(obj);
            }catch (Exception e){
                e.printStackTrace();
            }
            for(int i = 0; i < jsonObjects.size();i++){
                JSONObject oldObj = jsonObjects.get(i);
                boolean isShowInCenter = false;

                // Status defaults to "0", so a module whose status is missing or is neither
                // Integer nor String is left out.
                String status = "0";

                if(oldObj != null){
                    isShowInCenter = JsonUtil.getBoolean(oldObj,"isShowInCenter");
                    Object obj = JsonUtil.get(oldObj,"status");

                    if(oldObj.has("status")) {
                        if (obj instanceof Integer)
                            status = String.valueOf(JsonUtil.getInteger(oldObj, "status"));
                        else if (obj instanceof String)
                            status = JsonUtil.getString(oldObj, "status");
                    }
                }
                if (oldObj != null && isShowInCenter){
                    // A status string that is not an integer makes Integer.valueOf throw
                    // NumberFormatException outside the try block.
                    if(Integer.valueOf(status) > 0){
                        try {
                            // The caller's object is modified in place rather than copied. The key
                            // is displayOrderNo plus 2, so displayOrderNo 3 gives key "5".
                            JSONObject obj = oldObj;
                            obj.put("key", String.valueOf(JsonUtil.getInteger(oldObj,"displayOrderNo") + 2));
                            obj.put("value",JsonUtil.getString(oldObj,"name"));
                            array.put(obj);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
        return array;
    }

    /**
     * The class argument is never used, so the cast is unchecked and a wrong type only fails where
     * the caller uses the value as T.
     */
    public static <T> T getJsonAttr(Class<T> tClass, JSONObject jsonObj, String attr) {
        T attrValue = (T)JsonUtil.get(jsonObj,attr);
        if(attrValue == null){
            attrValue = null;
        }

        return attrValue;
    }

    public static final String GET_SERVICE_CONFIG_ACTION = "GET_SERVICE_CONFIG_ACTION_webWidget_getServiceConfigList";
    public static final String GET_SERVICE_CONFIG_FLAG = "GET_SERVICE_CONFIG_FLAG";


    public static final String GET_SERVICE_CONFIG = ATCompileUtil.UAM_URL + "/webWidget/getAllServiceConfigByCache";

    public static void getServiceConfig(final Method.Action1<JSONObject> requestCallBack){
        // Runs the request asynchronously with no extra data and handles the outcome in
        // onPostExecute.
        AsyncHttpRequestClient.runNetAsyncTask(GET_SERVICE_CONFIG,null,new AsyncHttpRequestClient.OnBackgroundListener() {
            // A single result object per request, filled by whichever callback path runs.
            JSONObject resultJsonObj = new JSONObject();

            @Override
            public void onPreExecute(String url, JSONObject extraData) {

            }

    @Override
    public void onPostExecute(String url, JSONObject resultObject, JSONObject extraData) {
        LogPrint.debug(TAG,"onPostExecute:"+resultObject);
        String catchContent = ServiceConfig;

        // Reports false only when there is no response, no cached list and no stored config text.
        // Calling getModules here may first try to parse ServiceConfig.
        if (resultObject == null && EntityModuleUtil.getModules() == null && TextUtils.isEmpty(catchContent)) {
            try{
                resultJsonObj.put(GET_SERVICE_CONFIG_FLAG,false);
                requestCallBack.invoke(resultJsonObj);
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            JSONArray array = null;
            // ServiceConfig is overwritten only when the response has a data array. A response
            // without one does not fall back to the stored text.
            if (resultObject != null) {
                array = JsonUtil.getJSONArray(resultObject, "data");
                if (array != null)
                    ServiceConfig = array.toString();
            } else if (!TextUtils.isEmpty(catchContent)) {
                try {
                    array = new JSONArray(catchContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A fresh non-empty array replaces the cache and reports true.
            if (array != null && array.length() > 0) {
                List<JSONObject> moduleList = new ArrayList<JSONObject>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = JsonUtil.getJSONObject(array, i);
                    if (object != null)
                        moduleList.add(object);
                }
                // Stored through setModules, which takes the class lock and sends the broadcast.
                setModules(moduleList);

                try{
                    resultJsonObj.put(GET_SERVICE_CONFIG_FLAG,true);
                    requestCallBack.invoke(resultJsonObj);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else if(EntityModuleUtil.getModules() != null && EntityModuleUtil.getModules().size() > 0) {
                try{
                    resultJsonObj.put(GET_SERVICE_CONFIG_FLAG,true);
                    requestCallBack.invoke(resultJsonObj);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                // Reached when there is no usable array and nothing is cached, so the callback
                // gets false.
                try{
                    resultJsonObj.put(GET_SERVICE_CONFIG_FLAG,false);
                    requestCallBack.invoke(resultJsonObj);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    }
});
    }

}
