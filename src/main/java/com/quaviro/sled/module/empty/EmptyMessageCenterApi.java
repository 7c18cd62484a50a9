/*
 * Stands in for the message center module behind IMessageCenterApi. Each interface method calls
 * the inherited doNothing() and then returns, returns false or returns null. No chat is opened, no
 * message is saved, sent or generated, and no read state changes. Boolean results are always
 * false, so callers see every save or sync as unsuccessful. generateMsg yields null, so a
 * generateMsg-then-sendImMsg sequence has nothing to send.
 */
package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.quaviro.sled.model.EmailInboxModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.IMessageCenterApi;

import java.util.List;

import javax.activation.MimeType;

public class EmptyMessageCenterApi extends EmptyApi implements IMessageCenterApi {
    @Override
    String getModuleName() {
        // A fixed literal is returned, not a string resource, so this name does not change with
        // the app locale.
        return "消息";
    }

    @Override
    public void gotoMessageMain(Context context) {
        doNothing();
    }

    @Override
    public boolean saveMessage(MessageModel message) {
        doNothing();
        return false;
    }

    @Override
    public void setMessageReaded() {
        doNothing();
    }

    @Override
    public void goToActivityChat(Activity activity, String companyId, String talkId, String talkName, int talkType) {
        doNothing();
    }

    @Override
    public void sendMessage(Activity activity, String companyId, String talkId, String talkName, int talkType, String content, int contentType) {
        doNothing();
    }

    @Override
    public void sendTxtMessage(Activity activity, String companyId, String talkId, String talkName, int talkType, String content) {
        doNothing();
    }

    @Override
    public void sendImgMessage(Activity activity, String companyId, String talkId, String talkName, int talkType, String filePath) {
        doNothing();
    }

    @Override
    public void sendDiskMessage(Activity activity, String companyId, String talkId, String talkName, int talkType, String remoteUrl, String contentType, String shotMessage, long size) {
        doNothing();
    }

    @Override
    public void sendFileMessage(Activity activity, String companyId, String talkId, String talkName, int talkType, String remoteUrl, String id, String contentType, String shotMessage, long size) {
        doNothing();
    }

    @Override
    public void emailNotify(Context context, List<EmailInboxModel> inboxModels) {
        doNothing();
    }

    @Override
    public void setTargetTalkWithIdMessageReaded(String talkId) {
        doNothing();
    }

    @Override
    public void gotoMessageMain(Context context, boolean afterLogin) {
        doNothing();
    }

    @Override
    public boolean syncAppMessageData() {
        doNothing();
        return false;
    }

    @Override
    public void setAppMsgIcon(ImageView imageView, String appClassName) {
        doNothing();
    }

    @Override
    public void setTargetTalkWithIdMessageReadedWithTime(String id, long time) {
        doNothing();
    }

    @Override
    public void setMessageVisible(MessageModel messageModel, boolean visible) {
        doNothing();
    }

    @Override
    public void gotoGroupBlog(Activity activity, String companyId, String groupId, String groupName) {
        doNothing();
    }

    @Override
    public void sendMsg(Activity activity, String targetCompany, String targetId, String targetName, int targetType, String content, List<String> pathArr, MimeType mime_type) {
        doNothing();
    }

    @Override
    public void sendImMsg(Context context, MessageModel msgModel) {
        doNothing();
    }

    @Override
    public MessageModel generateMsg(String content, int sendMsgType) {
        doNothing();
        return null;
    }

}
