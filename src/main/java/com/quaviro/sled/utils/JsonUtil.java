/*
 * Converts between Java objects and JSON text, and builds and reads the small JSON records that
 * describe a file or image message and the receipts sent for public-account messages. Object
 * mapping goes through an instance-held Jackson mapper. All other helpers are static and use
 * org.json. sendMsgImageCustom writes the download_url, extension, file_name and is_from_disk
 * keys, and the Json* readers pull those same keys back out one at a time. The two receipt methods
 * post a msgId list to the same server path; one returns the raw response and the other reduces it
 * to a status check.
 */
package com.quaviro.sled.utils;

import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.util.LogPrint;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *this is a utils for java object and json data
 **/
public class JsonUtil {

    //单据收据消息类型
    public static final int SINGLE_RECEIPT_TYPE = 1;
    //双收据消息类型
    public static final int DOUBLE_RECEIPT_TYPE = 2;
    /**
     * Each JsonUtil instance owns its own mapper; the static helpers below never touch it.
     */
    ObjectMapper mapper = new ObjectMapper();

    //serialization JAVA object to JSON
    public String aSerialization(Object object){
        // On any write failure the exception is only printed, and the method returns whatever the
        // writer already holds, which may be partial text or an empty string.
        StringWriter sw = new StringWriter();
        try {
            mapper.writeValue(sw,object);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (sw != null)
            try {
                sw.flush();
                sw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return sw.toString();
    }

    //deSerialization JSON data to JAVA object
    public <T> T aDeSerialization(String jsonStr,Class<T> tClass){
        try {
            // Jackson's parse and mapping failures are IOExceptions, so any unreadable input or
            // type mismatch ends in the null return below.
            return mapper.readValue(jsonStr,tClass);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //拼接自定义类型json字符串
    public static String sendMsgImageCustom(String diskpath, String filename, String type, int isFromDisk){
        // Starts as an empty string, so a failure while building the object returns "" rather than
        // null.
        String StrJson = "";
        try {
            JSONObject object = new JSONObject();
            object.put("extension",type);
            object.put("download_url", diskpath);
            object.put("file_name",filename);
            object.put("is_from_disk",isFromDisk);
            StrJson = object.toString();
            // The JSON text is passed through StrChange so that escaped slashes in the URL read as
            // plain slashes.
            StrJson = StrChange(StrJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return StrJson;
    }

    //转换图片文件url
    public static String JsonDownLoadUrl(String sMessageInfo){
        String sReturn = null;
        try{
            // Each reader parses the whole text again and returns null when the text is not JSON
            // or the key is absent.
            JSONObject fromObject = new JSONObject(sMessageInfo);
            sReturn = fromObject.getString("download_url");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return sReturn;
    }
    //转换图片文件type
    public static String JsonFileType(String sMessageInfo){
        String sReturn = null;
        try{
            JSONObject fromObject = new JSONObject(sMessageInfo);
            sReturn = fromObject.getString("extension");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return sReturn;
    }

    //解析is_from_disk字段
    public static int JsonSendType(String sMessageInfo){
        String sReturn = null;
        try{
            JSONObject fromObject = new JSONObject(sMessageInfo);
            LogPrint.debug("MyTest",sMessageInfo);
            // The flag is read as a string and converted to an int at the return.
            sReturn = fromObject.getString("is_from_disk");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return Integer.valueOf(sReturn);
    }

    //转换图片文件name
    public static String JsonFileName(String sMessageInfo){
        String sReturn = null;
        try{
            JSONObject fromObject = new JSONObject(sMessageInfo);
            sReturn = fromObject.getString("file_name");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return sReturn;
    }

    //解析key为download_url字段
    public static String JsonMessageInfo(String sMessageInfo){
        String message = null;
        try {
            JSONObject fromObject = new JSONObject(sMessageInfo);
            message = fromObject.getString("download_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    //解析公众号的字段信息
    public static String JsonAppMessageInfo(String sMessageInfo, String key){
        String appmessage = null;
        try{
            JSONObject fromObject = new JSONObject(sMessageInfo);
            // isNull is true both for a missing key and for an explicit JSON null, and both cases
            // leave the result null instead of throwing.
            if(!fromObject.isNull(key))
                appmessage = fromObject.getString(key);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return appmessage;
    }

    //向服务器发送此用户已读的公众号群发消息,与谁的会话框上下文中的未读消息
    //本地系统消息不计入回执
    public static JSONObject sendMsgReceipt(String userid){
        JSONObject authJson = null;
        // Same endpoint as sendMsgReceiptResult; both send the ids under msgId.
        String URL = "/odata/addPublicMsgReceipt?$format=json";
        // Collects this user's unread app messages from the local store; their publicMsgId values
        // form the receipt.
        List<MessageModel> messages = MessageOperateApi.getNotReadAppMsg(userid);
        JSONObject sendObject = new JSONObject();
        JSONArray sendPubArray = new JSONArray();
        try {
            for(int i=0; i<messages.size(); ++i){
                MessageModel item = messages.get(i);
                // Local system messages carry this fixed id and are left out of the receipt.
                if(item.getMsgId().equals("MSG_CTR_LOCAL_SYS_MSG"))
                    continue;
                // The public message id sits inside the message content JSON; a message without it
                // adds a null entry.
                String newstr = JsonUtil.JsonAppMessageInfo(item.getContent(),"publicMsgId");
                // Entries are appended, so a skipped message leaves no entry in the array.
                sendPubArray.put(newstr);
            }
            // The array is stored as its string form, so the body nests JSON in a string, for
            // example {"msgId":"[\"p1\",\"p2\"]"}.
            sendObject.put("msgId", sendPubArray.toString());
            // Returns the server's JSON reply; any exception while building or sending leaves the
            // result null.
            authJson = HttpRequestClient.doRequest(URL, HttpRequest.HttpType.POST,sendObject.toString(),null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authJson;
    }

    //发送单条公众号消息回执，服务器返回status为1时返回true
    public static boolean sendMsgReceiptResult(String apppubmsgId){
        String URL = "/odata/addPublicMsgReceipt?$format=json";
        JSONObject sendObject = new JSONObject();
        JSONArray sendPubArray = new JSONArray();
        try{
            // Sets slot 0 so the list holds exactly this one id.
            sendPubArray.put(0,apppubmsgId);
            sendObject.put("msgId", sendPubArray.toString());
            JSONObject result = HttpRequestClient.doRequest(URL, HttpRequest.HttpType.POST,sendObject.toString(),null);
            LogPrint.debug("MyTest","result->" + result.toString());
            // The addPublicMsgReceipt field is itself JSON text and is parsed a second time to
            // reach status.
            JSONObject jsonresult = new JSONObject(result.getString("addPublicMsgReceipt"));
            if (jsonresult != null){
                LogPrint.debug("MyTest", "status:" + jsonresult.toString());
                LogPrint.debug("MyTest","result->status:" + jsonresult.getInt("status"));
                // Only status 1 means success; a null reply, a missing field or any other status
                // all end in false.
                if(jsonresult.getInt("status") == 1)
                    return true;
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return false;
    }

    //将url中的  \\  -> \   \/  -> /
    public static String StrChange(String Str){
        String result = Str.replace("\\\\", "\\");
        result = result.replace("\\/", "/");
        return  result;
    }

    //将JSONObject转成HashMap
    public static HashMap<String,String> jsonToMap(JSONObject jsonObject){
        HashMap<String,String> resultMap = new HashMap<String,String>();
        // Each value is stored as its toString() text, so numbers and nested objects come back as
        // strings.
        HashMap<String, Object> jsonMap = com.quaviro.sled.util.JsonUtil.toMap(jsonObject);
        for (Map.Entry<String, Object> entry : jsonMap.entrySet())
            resultMap.put(entry.getKey(), entry.getValue().toString());
        return resultMap;
    }

}
