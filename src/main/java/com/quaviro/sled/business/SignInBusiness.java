/*
 * Builds and submits check-ins carrying images, location, text and two receiver lists, then caches
 * the returned record and posts local control messages to the checked-in groups. sendSignIn turns
 * DiskFileModel hashes into file and thumbnail URLs through FileStorageClient and posts to
 * saveCheckin. On success it fills a DSignInModel for SignInListMainFragment's cache and then
 * calls trySendGroupMsg. getSiginInDetail fetches a single check-in and prefers the cached
 * response, and getDiskThumbSize computes a thumbnail size string from an image file's bounds. The
 * thumbnail limits are computed from dp when the class loads, through CMBaseApplication.Instance,
 * so that instance must exist first.
 */
package com.quaviro.sled.business;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.fragment.SignInListMainFragment;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DSignInModel;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.UnitConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInBusiness {
    /**
     * These are 70 dp wide by 100 dp high, converted to pixels for the current display.
     */
    public final static int SIGNIN_IMAGE_MAX_IMAGE_WIDTH = (int) UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 70);
    public final static int SIGNIN_IMAGE_MAX_IMAGE_HEIGHT = (int) UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 100);

    public static String sendSignIn(Context context, List<DiskFileModel> imageList, double latitude, double longitude, String address, String description, ArrayList<String> checkInUserList, ArrayList<String> checkInGroupList, ArrayList<String> messageUserList, ArrayList<String> messageGroupList) throws Exception {
        String url = "odata/saveCheckin?$format=json";
        CommonStatic.getDiskPublicGroupId();
        JSONArray images = new JSONArray();
        JSONArray checkinReceivers = new JSONArray();
        JSONArray messageReceivers = new JSONArray();
        // imageList is iterated without a null check, so callers must pass a list, even an empty
        // one; the receiver lists may be null.
        for (DiskFileModel file : imageList) {
            String diskUrl = FileStorageClient.getInstance().makeGetFileUrl(file.getHash());
            // The thumbnail URL takes the height limit before the width limit.
            String thumb = FileStorageClient.getInstance().makeGetFileUrl(file.getHash(), SIGNIN_IMAGE_MAX_IMAGE_HEIGHT, SIGNIN_IMAGE_MAX_IMAGE_WIDTH);
            JSONObject fileJson = new JSONObject();
            fileJson.put("name", file.getName());
            fileJson.put("size", file.getSize());
            fileJson.put("diskId", file.getHash());
            fileJson.put("url", diskUrl);
            fileJson.put("thumb", thumb);
            images.put(fileJson);
        }
        if (checkInUserList != null) {
            for (String id : checkInUserList) {
                // User ids and group ids share one flat checkinReceivers array, with users first
                // and nothing marking which is which.
                checkinReceivers.put(id);
            }
        }
        if (checkInGroupList != null) {
            for (String id : checkInGroupList) {
                checkinReceivers.put(id);
            }
        }
        if (messageUserList != null) {
            for (String id : messageUserList) {
                JSONObject receiveObject = new JSONObject();
                receiveObject.put("userId", id);
                // Message receivers carry the id under "userId" for both kinds and are told apart
                // by type: 0 for users, 1 for groups.
                receiveObject.put("type", 0);
                messageReceivers.put(receiveObject);
            }
        }
        if (messageGroupList != null) {
            for (String id : messageGroupList) {
                JSONObject receiveObject = new JSONObject();
                receiveObject.put("userId", id);
                receiveObject.put("type", 1);
                messageReceivers.put(receiveObject);
            }
        }
        JSONObject params = new JSONObject();
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("address", address);
        params.put("description", description);
        // Each array is serialized to a string here, and the whole params object is serialized
        // again under "checkin", so the server receives nested JSON strings.
        params.put("images", images.toString());
        params.put("checkinReceivers", checkinReceivers.toString());
        params.put("messageReceivers", messageReceivers.toString());
        params.put("publishToBlog", 0);
        JSONObject paramsWrapper = new JSONObject();
        paramsWrapper.put("checkin", params.toString());
        DataResult<JSONObject> dataResult = new DataResult<JSONObject>();
        // A fallback message is preset for the failure exception in case init sets none.
        dataResult.setM("操作失败！");
        JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, paramsWrapper, null);
        dataResult.init(d.getString("saveCheckin"));

        if (!dataResult.isS()) {
            throw new Exception(dataResult.getM());
        } else {
            JSONObject r = dataResult.getR();
            DSignInModel newSignInModel = new DSignInModel();
            // The returned record is copied into a new DSignInModel and added to the list
            // fragment's cache without another fetch.
            ModelHelper.fill(newSignInModel, r);
            SignInListMainFragment.addForCache(context, newSignInModel);
            // Group messages are posted only after the server accepts the check-in.
            trySendGroupMsg(checkInGroupList);
            // The caller receives the raw result JSON, not the filled model.
            return r.toString();
        }
    }

    protected static void trySendGroupMsg(ArrayList<String> checkInGroupList){
        // A null or empty list sends no messages and no broadcast.
        if(checkInGroupList != null && checkInGroupList .size() > 0){
            List<String> msgIdList = new ArrayList<String>();
            for(int i = 0, len = checkInGroupList.size(); i < len; i++)
            {
                String groupId = checkInGroupList.get(i);
                DGroupModel groupModel = DGroupModel.getById(groupId);
                // Groups that are not cached locally are skipped, yet the broadcast below still
                // fires, possibly with an empty id array.
                if(groupModel != null){
                    MessageModel msg = new MessageModel();
                    RandomGUID randomGUID = new RandomGUID();
                    // Each message gets a fresh id from RandomGUID's MD5 value.
                    msg.setMsgId(randomGUID.valueAfterMD5);
                    msg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                    msg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
                    msg.setFromType(1);
                    msg.setToCompany(groupModel.getECode());
                    msg.setToId(groupId);
                    msg.setToName(groupModel.getName());
                    msg.setToType(2);
                    // The message is stored as outgoing, already read, and still in the sending
                    // state.
                    msg.setIsReceived( 0);
                    msg.setTalkWithCompany(groupModel.getECode());
                    msg.setTalkWithId(groupId);
                    msg.setTalkWithName(groupModel.getName());
                    msg.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_GROUP);
                    msg.setContent("发送签到成功！");
                    msg.setMsgType(BaseMessageModel.MSG_TYPE_CTRL);
                    msg.setSendTime(System.currentTimeMillis());
                    msg.setCreatedTime(System.currentTimeMillis());
                    msg.setIsRead( 1);
                    msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
                    msg.setKeyword("发送签到成功！");
                    // Each message is saved through the message center, and its id is collected
                    // for the broadcast.
                    ModuleApiManager.getMsgCenterApi().saveMessage(msg);
                    msgIdList.add(msg.getMsgId());
                }
            }
            String[] msgIdArray = new String[msgIdList.size()];
            msgIdArray = msgIdList.toArray(msgIdArray);
            // One local broadcast carries all new message ids under "msg_list".
            Intent intent = new Intent(CommonStatic.ACTION_RECEIVE_ONE_MSG);
            intent.putExtra("msg_list", msgIdArray);
            CMBaseApplication.Instance.sendLocalBroadcast(intent);
        }
    }


    public static DSignInModel getSiginInDetail(String checkedInfoId) {
        DSignInModel signInModel = new DSignInModel();
        DataResult<JSONObject> dataResult = new DataResult<JSONObject>();
        dataResult.setM("获取签到详情失败！");
        // Any exception is caught and logged, so callers see only null on failure and never an
        // exception.
        try {
            String url = "odata/getCheckin?$format=json";
            JSONObject params = new JSONObject();
            params.put("checkinId", checkedInfoId);
            dataResult.init(HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, params.toString(), new Method.Action1E<RequestContext>(){
                @Override
                public void invoke(RequestContext p) {
                    // Cache mode LOAD_CACHE_ELSE_NETWORK means a cached getCheckin response is
                    // used when present, instead of a fresh request.
                    p.setCacheMode(HttpRequest.CacheMode.LOAD_CACHE_ELSE_NETWORK);
                }
            }).getString("getCheckin"));
            JSONObject signinJsonObject = dataResult.getR();
            // The model is filled before the success check. When the server reports failure, the
            // method still returns null.
            ModelHelper.fill(signInModel, signinJsonObject);
            if (dataResult.isS()) {
                return signInModel;
            } else {
                dataResult.setM("该签到不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据原图大小的尺寸限制不同，获得缩略图的大小
     */
    public static String getDiskThumbSize(String filePath, int maxWidth, int maxHeight) {
        String size = null;
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height, so no pixel memory is allocated.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        // With both sides under the limits, the real size is kept; 300x200 against 400x400 gives
        // "300x200".
        if (opts.outHeight < maxHeight && opts.outWidth < maxWidth) {
            size = opts.outWidth + "x" + opts.outHeight;
        } else if (opts.outWidth > maxWidth && opts.outHeight < maxHeight) {
            size = maxWidth + "x" + 0;
        } else if (opts.outWidth < maxWidth && opts.outHeight > maxHeight) {
            size = 0 + "x" + maxHeight;
        } else if (opts.outWidth > maxWidth && opts.outHeight > maxHeight) {
            // When both sides exceed the limits, the side that overshoots most is capped. For
            // 800x600 against 400x400, 2.0 is at least 1.5, so the result is "400x0".
            if (((float) opts.outWidth / maxWidth) >= ((float) opts.outHeight / maxHeight)) {
                size = maxWidth + "x" + 0;
            } else {
                size = 0 + "x" + maxHeight;
            }
        }
        // Every test is strict, so a side exactly equal to its limit matches no branch and the
        // result is null. A file that fails to decode reports -1x-1 and takes the first branch.
        return size;
    }

}
