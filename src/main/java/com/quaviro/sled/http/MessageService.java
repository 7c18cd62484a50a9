/*
 * Fetches a chat target's message history from the UAM server through Retrofit and turns the reply
 * into a stream of DMessageModel objects. The Retrofit service is created once, when the class
 * loads. getHistoryMsgs parses a JSON string nested in each reply, adjusts every message and emits
 * it.
 */
package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResultWithD2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Base64Util;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.extension.GsonFactory;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class MessageService {

    public static MessageService.IMessageService Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, MessageService.IMessageService.class);

    public interface IMessageService {
        /**
         * skip and $format are fixed in the path; the four arguments become query parameters, and
         * Retrofit leaves a null dateTime out.
         */
        @GET("odata/getHistoryMsgs?skip=0&$format=json")
        Observable<DataResultWithD2<JsonObject>> getHistoryMsgs(@Query("targetType") int targetType ,@Query("targetId")String targetId,@Query("dateTime")Long dateTime, @Query("limit") int limit);
    }

    public static Observable<DMessageModel> getHistoryMsgs(int targetType , String targetId, Long dateTime, int limit){
        return Instance.getHistoryMsgs(targetType,targetId,dateTime,limit).flatMap(new Func1<DataResultWithD2<JsonObject>, Observable<DMessageModel>>() {
            @Override
            public Observable<DMessageModel> call(DataResultWithD2<JsonObject> jsonObjectDataResultWithD2) {
                // The d object's getHistoryMsgs field holds the history as a JSON string, so it is
                // parsed a second time to reach the messages array.
                String getHistoryMsgsJsonString = jsonObjectDataResultWithD2.getD().get("getHistoryMsgs").getAsString();
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonElement = jsonParser.parse(getHistoryMsgsJsonString).getAsJsonObject();
                JsonArray jsonArray = jsonElement.getAsJsonArray("messages");
                TypeToken<List<DMessageModel>> typeToken = new TypeToken<List<DMessageModel>>() {};
                List<DMessageModel> messageModelList = GsonFactory.createGsonBuilder().create().fromJson(jsonArray , typeToken.getType());

                for(DMessageModel messageModel : messageModelList){
                    // Content is replaced by its Base64Util.dests result; each message is then
                    // marked read, successfully sent and RECEIPT_STATUS_SENDED, and is given the
                    // logged-in user's id through initTalkWith and generateKeyword, so a logged-in
                    // user is required.
                    messageModel.setContent(Base64Util.dests(messageModel.getContent()));
                    messageModel.initTalkWith(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                    messageModel.setRead(true);
                    messageModel.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
                    messageModel.setReceiptStatus(BaseMessageModel.RECEIPT_STATUS_SENDED);
                    messageModel.setKeyword(MessageModel.generateKeyword(messageModel.toAAModel(), ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
                }
                // Messages are emitted one at a time in array order; an exception thrown above
                // reaches the subscriber as an error.
                return Observable.from(messageModelList);
            }
        });
    }
}
