/*
 * Builds outgoing chat messages (text, image, file, video) and hands each one to NewChatActivity
 * inside an Intent, together with the company, id, name and target_type extras. The sender fields
 * come from the logged-in user through ModuleApiManager's auth API. sendMsg routes by content and
 * MIME type into sendTxtMessage/sendMessage, sendImgMessage/sendImageMsg, or sendFileMessage, and
 * sendDiskMessage reuses sendFileMessage with no local path. The read-state methods update
 * MessageOperateApi storage first, then ChatConversationManager, and finally send the
 * ACTION_MESSAGE_READED local broadcast.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NewChatActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.apns.APNSManager;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.EmailInboxModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.RandomGUID;

import java.io.File;
import java.util.List;

import javax.activation.MimeType;

/**
 * 消息接口
 */
public class MessageCenterApi implements IMessageCenterApi {
    /**
     * 跳转到聊天界面
     */
    @Override
    public void goToActivityChat(Activity activity, String company, String id, String name, int targetType) {
        // Every launch in this class uses the same extra keys (company, id, name, target_type), so
        // renaming one means changing all of them.
        Intent intent = new Intent();
        intent.setClass(activity, NewChatActivity.class);
        intent.putExtra("company", company);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("target_type", targetType);
        activity.startActivity(intent);
    }

    @Override
    public boolean syncAppMessageData() {
        return true;
    }

    @Override
    public void setAppMsgIcon(ImageView iv, String msg_code) {

    }

    @Override
    public void emailNotify(Context context, List<EmailInboxModel> emails) {
        for (int i = 0; i < emails.size(); i++) {

        }
    }

    /**
     * When the text is blank, only the first path is used and routing follows the MIME primary
     * type: "image" goes to sendImgMessage, "text" does nothing, and anything else is sent as a
     * file if it exists on disk.
     */
    @Override
    public void sendMsg(Activity activity, String talkCompany, String talkId, String talkName, int talkType, String content, List<String> pathArr, MimeType mimeType) {
        // Non-blank text wins, and any attachments are then ignored. Blank or null text falls
        // through to the attachments.
        if (content != null && !content.trim().equals("")) {
            sendTxtMessage(activity, talkCompany, talkId, talkName, talkType, content);
        } else if (mimeType != null && pathArr != null && pathArr.size() > 0) {
            // MimeType splits "type/subtype", so for example "application/pdf" yields
            // "application" and falls into the file branch below.
            String type = mimeType.getPrimaryType();
            if (type != null) {
                LogPrint.debug("type: " + type);
                if (type.equals("image")) {
                    sendImgMessage(activity, talkCompany, talkId, talkName, talkType, pathArr.get(0));
                }
                else if (type.equals("text"))
                {

                } else {
                    // Any paths after the first are ignored, and a path with no file behind it is
                    // dropped without sending anything.
                    String path = pathArr.get(0);
                    File file = new File(path);
                    if (file.exists()) {
                        // The disk id is null because the file is local; the extension comes from
                        // the path and the size from File.length().
                        sendFileMessage(activity, talkCompany, talkId, talkName, talkType, null, path, FileUtil.getFileExtentions(path),
                                file.getName(), file.length());
                    }
                }
            }
        }
    }


    @Override
    public void sendTxtMessage(Activity activity, String talkCompany, String talkId, String talkName, int talkType,
                               String content) {
        // Text messages always go through sendMessage with message type 1.
        sendMessage(activity, talkCompany, talkId, talkName, talkType, content, 1);
    }

    /**
     * Null or blank content returns without saving or launching anything; otherwise the message is
     * built, saved with save(), and then passed to the chat screen.
     */
    @Override
    public void sendMessage(Activity activity, String talkCompany, String talkId, String talkName, int talkType, String content, int msgType) {
        if (content != null && !content.trim().equals("")) {
            MessageModel msg = new MessageModel();
            // A fresh RandomGUID is created per message, and its MD5 value becomes the message id.
            RandomGUID randomGUID = new RandomGUID();
            msg.setMsgId(randomGUID.valueAfterMD5);
            // The two timestamps come from separate currentTimeMillis calls, so they can differ by
            // a millisecond.
            msg.setSendTime(System.currentTimeMillis());
            msg.setCreatedTime(System.currentTimeMillis());
            // Outgoing messages start as not received, already read, and in the sending state.
            msg.setIsReceived(0);
            msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
            msg.setIsRead(1);
            // The login-info chain is dereferenced without null checks, so a logged-in user is
            // required.
            msg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
            msg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
            msg.setFromType(1);
            msg.setToCompany(talkCompany);
            msg.setToId(talkId);
            msg.setToName(talkName);
            msg.setToType(talkType);
            // For an outgoing message the conversation partner is the recipient, so the talk-with
            // fields mirror the to fields.
            msg.setTalkWithCompany(talkCompany);
            msg.setTalkWithId(talkId);
            msg.setTalkWithName(talkName);
            msg.setTalkWithType(talkType);
            msg.setContent(content);
            msg.setMsgType(msgType);
            // The keyword is set last because generateKeyword receives the otherwise filled
            // message.
            msg.setKeyword(MessageModel.generateKeyword(msg, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
            // This saves directly, not through saveMessage, so ChatConversationManager is not told
            // about the message here.
            msg.save();
            Intent intent = new Intent();
            intent.setClass(activity, NewChatActivity.class);
            intent.putExtra("company", talkCompany);
            intent.putExtra("id", talkId);
            intent.putExtra("name", talkName);
            intent.putExtra("target_type", talkType);
            // Putting the model in an extra requires MessageModel to be Serializable or
            // Parcelable.
            intent.putExtra("send_msg", msg);
            activity.startActivity(intent);
        }
    }

    /**
     * A local file is recompressed into a new JPEG copy, an http URL is sent as is, and a null or
     * missing non-http path sends nothing.
     */
    @Override
    public void sendImgMessage(Activity activity, String company, String talkId, String talkName, int talkType, String imgPath) {
        if (imgPath != null) {
            if (new File(imgPath).exists()) {
                // The saved copy always gets a ".jpeg" name in this directory, whatever the source
                // format was.
                String pathOfImg = DirectoryUtil.getMsgFileDir(2);
                String savePath = pathOfImg + "/" + DateUtil.generateFileName() + ".jpeg";
                Bitmap bitmap = BitmapUtils.getBitmap(imgPath, activity.getWindowManager().getDefaultDisplay());
                // If compression or saving fails, nothing is sent and no error is reported to the
                // caller.
                if (BitmapUtils.compressionBitmapAndSave(bitmap, savePath)) {
                    File imgFile = new File(savePath);
                    // The content uses the three-argument overload: extension "jpeg", no disk id,
                    // and the copy's file name.
                    String content = NewChatManager.generateMsgDiskContent("jpeg", null, imgFile.getName());
                    sendImageMsg(activity, company, talkId, talkName, talkType, content, savePath);
                }
            } else if (imgPath.startsWith("http")) {
                // For a remote image the URL serves as the second content argument, the file path
                // and the thumbnail path, while the extension and name are taken from the URL.
                String content = NewChatManager.generateMsgDiskContent(FileUtil.getFileExtentions(imgPath), imgPath, FileUtil.getFileName(imgPath));
                sendImageMsg(activity, company, talkId, talkName, talkType, content, imgPath);
            }
        }
    }

    /**
     * Fills the same sender and recipient fields as sendMessage but uses the fixed keyword "图片"
     * and the image path for both file and thumbnail. Nothing is saved here; the model travels
     * only in the Intent.
     */
    private void sendImageMsg(Activity activity, String company, String talkId, String talkName, int talkType, String content, String imgPath) {
        MessageModel msg = new MessageModel();
        RandomGUID randomGUID = new RandomGUID();
        msg.setMsgId(randomGUID.valueAfterMD5);
        msg.setSendTime(System.currentTimeMillis());
        msg.setCreatedTime(System.currentTimeMillis());
        msg.setIsReceived(0);
        msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
        msg.setIsRead(1);
        msg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
        msg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
        msg.setFromType(1);
        msg.setToCompany(company);
        msg.setToId(talkId);
        msg.setToName(talkName);
        msg.setToType(talkType);
        msg.setTalkWithCompany(company);
        msg.setTalkWithId(talkId);
        msg.setTalkWithName(talkName);
        msg.setTalkWithType(talkType);

        msg.setContent(content);
        msg.setFilePath(imgPath);
        msg.setThumbnailPath(imgPath);
        msg.setKeyword("图片");
        msg.setMsgType(BaseMessageModel.MSG_TYPE_IMAGE);
        // 处理消息
        Intent intent = new Intent();
        intent.setClass(activity, NewChatActivity.class);
        intent.putExtra("company", company);
        intent.putExtra("id", talkId);
        intent.putExtra("name", talkName);
        intent.putExtra("target_type", talkType);
        intent.putExtra("send_msg", msg);
        activity.startActivity(intent);
    }

    @Override
    public void sendDiskMessage(Activity activity, String talkCompany, String talkId, String talkName, int talkType, String diskId, String extension, String name, long size) {
        // A disk file has an id but no local path.
        sendFileMessage(activity, talkCompany, talkId, talkName, talkType, diskId, null, extension, name, size);
    }

    @Override
    public void sendFileMessage(Activity activity, String talkCompany, String talkId, String talkName, int talkType, String diskId, String localPath, String extension, String name, long size) {
        // Callers in this class pass either a disk id or a local path, and the other is null.
        String content = NewChatManager.generateMsgDiskContent(extension, diskId, name, size);
        MessageModel msg = new MessageModel();
        RandomGUID myGUID = new RandomGUID();
        msg.setMsgId(myGUID.valueAfterMD5);
        msg.setSendTime(System.currentTimeMillis());
        msg.setCreatedTime(System.currentTimeMillis());
        msg.setIsReceived(0);
        msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
        msg.setIsRead(1);
        msg.setMsgId(myGUID.valueAfterMD5);
        msg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
        msg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
        msg.setFromType(1);
        msg.setToCompany(talkCompany);
        msg.setToId(talkId);
        msg.setToName(talkName);
        msg.setToType(talkType);
        msg.setTalkWithCompany(talkCompany);
        msg.setTalkWithId(talkId);
        msg.setTalkWithName(talkName);
        msg.setTalkWithType(talkType);

        msg.setContent(content);
        msg.setFilePath(localPath);
        msg.setKeyword("文件");
        msg.setMsgType(BaseMessageModel.MSG_TYPE_FILE);
        // extension must be non-null, and the check is case-sensitive, so "MP4" stays a plain file
        // message.
        if (extension.equals("mp4")) {
            msg.setMsgType(BaseMessageModel.MSG_TYPE_VIDEO);
        }
        // 保存消息到数据库
        ModuleApiManager.getMsgCenterApi().saveMessage(msg);
        // 处理消息
        Intent intent = new Intent();
        intent.setClass(activity, NewChatActivity.class);
        intent.putExtra("company", talkCompany);
        intent.putExtra("id", talkId);
        intent.putExtra("name", talkName);
        intent.putExtra("target_type", talkType);
        intent.putExtra("send_msg", msg);
        // Only file messages add the "type" extra, with value 0.
        intent.putExtra("type", 0);
        activity.startActivity(intent);
    }

    @Override
    public void sendImMsg(Context context, MessageModel sendMsg) {
        APNSManager.getInstance(context).sendMessage(sendMsg);
    }

    @Override
    public MessageModel generateMsg(String content, int msgType) {
        // Returns null whenever the static NewChatActivity.chatMgr is unset.
        return NewChatActivity.chatMgr == null ? null : NewChatActivity.chatMgr.generateMsg(content, msgType);
    }

    @Override
    public void gotoGroupBlog(Activity activity, String company, String id, String name) {
        Intent intent = new Intent();
        intent.setClass(activity, NewChatActivity.class);
        intent.putExtra("company", company);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        // The group entry fixes page_index at 1 and target_type at 2.
        intent.putExtra("page_index", 1);
        intent.putExtra("target_type", 2);
        activity.startActivity(intent);
    }

    @Override
    public void gotoMessageMain(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, MessageCenterFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void gotoMessageMain(Context context, boolean isShowService) {
        Intent intent = NormalFragmentActivity.makeIntent(context, MessageCenterFragment.class);
        // Only this overload sets isShowService; the other overload leaves it absent.
        intent.putExtra("isShowService", isShowService);
        context.startActivity(intent);
    }

    @Override
    public boolean saveMessage(MessageModel msg) {
        // The conversation is notified only after a successful save; on failure this returns false
        // and leaves the conversation untouched.
        boolean success = MessageOperateApi.saveMessage(msg);
        if (success) {
            ChatConversationManager.getInstance().receiveMessage(msg.toDModel());
        }
        return success;
    }

    @Override
    public void setTargetTalkWithIdMessageReadedWithTime(String talkWithId, long currentTimeMillis) {
        // Storage is marked first, so the unread count below is recomputed from storage rather
        // than forced to zero. Anything still counted after the update stays unread.
        MessageOperateApi.setTargetTalkWithIdDataReadedWithTime(talkWithId, currentTimeMillis);
        DChatConversationModel model = ChatConversationManager.getInstance().find(talkWithId);
        // With no cached conversation the count update is skipped, but the broadcast is still
        // sent.
        if (null != model) {
            model.setUnreadCount(MessageOperateApi.getUnreadByTalkWithId(talkWithId));
            model.save();
        }
        // All three read methods send this broadcast only after storage and the conversation state
        // are updated.
        BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_MESSAGE_READED));
    }

    @Override
    public void setTargetTalkWithIdMessageReaded(String talkWithId) {
        MessageOperateApi.setTargetTalkWithIdDataReaded(talkWithId);
        ChatConversationManager.getInstance().setTargetTalkWithIdMessageReaded(talkWithId);
        BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_MESSAGE_READED));
    }

    @Override
    public void setMessageReaded() {
        // Marks every stored message as read, not just those of one partner.
        MessageOperateApi.setDataReaded();
        ChatConversationManager.getInstance().setMessageReaded();
        BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_MESSAGE_READED));
    }

    @Override
    public void setMessageVisible(MessageModel messageModel, boolean isVisible) {
        messageModel.setIsVisible(isVisible);
        messageModel.save();
        // Reloading the partner's conversation after save() lets the new visibility show.
        ChatConversationManager.getInstance().reloadMsg(messageModel.getTalkWithId());
    }

}
