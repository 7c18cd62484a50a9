/*
 * Runs settings actions as static calls that share no state: posting feedback, changing the
 * password, wiping chat, desktop-app and cache data, and updating the user's profile and avatar.
 * Each call goes to the server through HttpRequestClient or clears local stores, and most let
 * exceptions reach the caller. clearCacheData touches the UI only by posting to
 * CMBaseApplication.uiHandler.
 */
package com.quaviro.link.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.dao.ChatMsgDraftManager;
import com.quaviro.sled.dao.ChatMsgHintManager;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.tcp.link.send.CleanServerMsgSendPackage;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.LogPrint;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONObject;

public class SettingBusiness {

    /**
     * Builds the feedback record with the user id as creator and the current time from DateUtil.
     * The body is passed through StrChange, so slashes that JSONObject.toString escapes reach the
     * server as a plain '/'.
     */
    public static void sendAdvice(String userId ,  String doc)throws Exception{
        String url = "odata/Feedback?$format=json";
        JSONObject params = new JSONObject();
        params.put("fbType",1);
        params.put("fbSource","BingoLink");
        params.put("fbInfo",doc);
        params.put("fbStatus",1);
        params.put("createdBy",userId);
        params.put("createdDate", DateUtil.getCurrentTime());

        String content = params.toString();
        content = StrChange(content);

        LogPrint.debug("MyTest","content:"+content);
        HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, content, null);
    }

    /**
     * The order of the two steps changes the result: the three characters \\/ become \/ after the
     * first step and / after the second, whereas the reverse order would leave \/.
     */
    public static String StrChange(String cont){
        String showContent = cont;

        //先处理"\\"
        showContent = showContent.replace("\\\\", "\\");
        //处理"\/"
        showContent = showContent.replace("\\/", "/");

        return showContent;
    }

    /**
     * The server nests the outcome in a 'resetpassword' field holding JSON text, so that text is
     * parsed a second time. A null response is returned as null, and a missing field throws
     * JSONException.
     */
    public static JSONObject changePassword(String oldPwd, String newPwd) throws Exception {
        JSONObject resultJson = HttpRequestClient.updatePwdPost( oldPwd,newPwd);
        if(resultJson != null){
            resultJson = new JSONObject(resultJson.getString("resetpassword"));
        }
        return resultJson;
    }

    public static int clearCacheData(Context context, boolean deleteChatRecord,
            boolean deleteDesktopApp, boolean deleteSystemCache) {
        boolean chatSucc = true;
        boolean messageSucc = true;
        boolean desktopSucc = true;
        boolean systemSucc = true;
        if(deleteChatRecord) {
            // The server is told to drop its copy of the messages before the local messages,
            // conversations, drafts and hints are wiped.
            MessageService.getClient().sendPackage(new CleanServerMsgSendPackage());
            MessageOperateApi.deleteAllMsgData();
            DChatConversationModel.clear();
            ChatMsgDraftManager.clear();
            ChatMsgHintManager.clear();

            // The message tab badge is reset on the UI thread. The fragment class is looked up by
            // name, and a failure there is only printed, so the clearing still completes.
            CMBaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        TabActivity.setMenuNotifyStatic(Class.forName("com.quaviro.sled.fragment.MessageCenterFragment"), "");
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
        if(deleteDesktopApp) {
            AppModel.deleteData();
        }
        if(deleteSystemCache) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiscCache();
            DataCleanManagerUtil.cleanExternalCache(context);
            DataCleanManagerUtil.cleanInternalCache(context);
            DataCleanManagerUtil.deleteFilesByDirectory(new File(DirectoryUtil.getImageDirectory()));
            DataCleanManagerUtil.deleteFilesByDirectory(new File(DirectoryUtil.getTempDirectory()));
            DataCleanManagerUtil.deleteFilesByDirectory(new File(DirectoryUtil.getDiskPreviewDir()));
        }
        return chatSucc && messageSucc && desktopSucc && systemSucc ? 1 : 0;
    }


    /**
     * headIcon may be null to keep the current avatar. The model is written locally only after
     * postUser accepts it, with the extension fields merged in by ModelHelper.fill.
     */
    public static void changePersonInfo(Bitmap headIcon , DUserModel model,JSONObject extendChangedData) throws Exception{
        if(headIcon != null) {
            byte[] buffer = GraphicsHelper.bitmap2Bytes(headIcon);
            // Any upload failure, including an empty returned path, is rethrown as one
            // CustomException with a user-facing message. The profile post below is then skipped.
            try {
                String imgPath = HttpRequestClient.uploadFile(buffer);
                if (TextUtils.isEmpty(imgPath)) {
                    throw new Exception("photo filepath empty when after submit!");
                }
                model.setAvatar(imgPath);
                ModuleApiManager.getContactApi().removeImageCache(1, model.getUserId());
            }catch(Exception e){
                e.printStackTrace();
                throw new CustomException("修改头像失败！");
            }
        }
        if(ModuleApiManager.getContactApi().postUser(model, extendChangedData)){
            if(extendChangedData != null) {
                JSONObject extra = model.getExtraData();
                ModelHelper.fill(model, extendChangedData, extra);

            }
            model.save();
        }else{
            // The model is not saved here, but its avatar field may already hold the newly
            // uploaded path.
            throw new Exception("post user fail!");
        }
    }

}
