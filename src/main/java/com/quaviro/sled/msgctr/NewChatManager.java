/*
 * Runs one chat screen's conversation logic for an Android activity. It holds the current target
 * (company, id, name and type), builds outgoing message models stamped with the logged-in user and
 * that target, and passes them to local storage and to APNSManager for sending. History is loaded
 * from the local database or from an HTTP endpoint on AsyncTasks, and each result reaches an
 * OnLoadMessagesListener from onPostExecute. Server history is parsed into MessageModel objects,
 * control messages go to the private or group processors, and unseen messages are saved and queued
 * for download. Attachment transfer state is read from the NewChatDiskFileLoader singleton, and
 * static helpers build local paths, file types, disk-content JSON and navigation to cards.
 */
package com.quaviro.sled.msgctr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.apns.APNSManager;
import com.quaviro.sled.apns.processor.GroupProcessor;
import com.quaviro.sled.apns.processor.PrivateProcessor;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.CompressMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.Base64Util;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.MD5Util;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.ProgressDialog;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewChatManager implements IChatManager {

    /**
     * Activity used for the clipboard, toasts, dialogs, UI-thread posting and as the context for
     * APNSManager and the contact and disk APIs.
     */
    private Activity actInstance;

    /**
     * Current conversation target: generateMsg copies these four values into both the to* and
     * talkWith* fields of every new message, so they must be set before messages are generated.
     */
    private String currTalkWithId;
    private String currTalkWithCompany;
    private String currTalkWithName;
    private int talkWithType;

    /**
     * Created in the constructor with no Looper argument, so it binds to the constructing thread's
     * Looper; runOnUiThread posts through it.
     */
    private Handler handler;
    /**
     * Holds the message most recently passed to forwardMessage; it is overwritten on each call and
     * never cleared here.
     */
    private MessageModel forwardMsg;

    /**
     * Maps a message id to a send status; a repeated put for the same id replaces the old status,
     * and the getter hands out this same map.
     */
    private HashMap<String,Integer> msgIdRepCache;

    /**
     * Replaces the whole target and re-runs initCompany, so an empty company is looked up again
     * for the new id; the status cache is kept as it is.
     */
    public void updateTolkTarget(String talkWithCompany,String talkId, String talkName, int targetType){
        currTalkWithCompany = talkWithCompany;
        currTalkWithId = talkId;
        currTalkWithName = talkName;
        talkWithType = targetType;

        initCompany();
    }

    /**
     * Must run on a thread that has a Looper, because the Handler is bound to the calling thread.
     */
    public NewChatManager(Activity act, String talkCompany , String talkId, String talkName, int targetType) {
        handler = new Handler();
        actInstance = act;

        currTalkWithCompany = talkCompany;
        currTalkWithId = talkId;
        currTalkWithName = talkName;
        talkWithType = targetType;
        msgIdRepCache = new HashMap<>();

        initCompany();
    }

    /**
     * Fills the company only when it is null or empty: private targets read it from the user table
     * and group targets from the group table. Other target types, or a lookup that returns null,
     * leave it empty.
     */
    protected void initCompany(){
        if (TextUtils.isEmpty(currTalkWithCompany)){
            if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE){
                DUserModel userModel = DUserModel.getUserById(currTalkWithId);
                if (userModel != null){
                    currTalkWithCompany = userModel.getECode();
                }
            }else if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP){
                DGroupModel groupModel = DGroupModel.getById(currTalkWithId);
                if (groupModel != null){
                    currTalkWithCompany = groupModel.getECode();
                }
            }
        }
    }


    public void updateTalkWithName(String talkName) {
        currTalkWithName = talkName;
    }

    /**
     * Records a send status for a message id; nothing in this class reads it back except through
     * getMsgRepStatusMap.
     */
    public void setMsgRepStatus(String msgId, int sendStatus){
        msgIdRepCache.put(msgId,sendStatus);
    }

    public HashMap<String,Integer> getMsgRepStatusMap(){
        return msgIdRepCache;
    }

    @Override
    public int getTalkTargetType() {
        return talkWithType;
    }

    @Override
    public String getTalkWithCompany() {
        return currTalkWithCompany;
    }

    @Override
    public String getTalkWithId() {
        return currTalkWithId;
    }

    @Override
    public String getTalkWithName() {
        return currTalkWithName;
    }

    @Override
    public void downloadMessage(MessageModel msg) {
        // Delegates to the shared loader, which also tracks the progress that isMessageDownloading
        // reports back.
        NewChatDiskFileLoader.getInstance().downloadFile(msg);
    }

    @Override
    public void playVoice(MessageModel msg) {

    }

    @Override
    public void startActivity() {

    }

    @Override
    public void startActivityForResult() {

    }

    @Override
    public void isPlayingVoice(MessageModel msg) {

    }

    @Override
    public int isMessageDownloading(MessageModel msg) {
        return NewChatDiskFileLoader.getInstance().isMessageDownloading(msg);
    }

    @Override
    public int isMessageUploading(MessageModel msg) {
        return NewChatDiskFileLoader.getInstance().isMessageUploading(msg);
    }

    /**
     * Checks download progress first and falls back to upload progress when that value is -1 or
     * lower. Example: download -1 and upload 40 gives 40; if neither transfer is tracked, the
     * upload value (-1 or lower) is returned.
     */
    @Override
    public int isMessageLoading(MessageModel msg) {
        int prog = NewChatDiskFileLoader.getInstance().isMessageDownloading(msg);
        if (prog <= -1) {
            prog = NewChatDiskFileLoader.getInstance().isMessageUploading(msg);
        }
        return prog;
    }

    /**
     * Uses the same download-then-upload lookup as isMessageLoading, so both return the same
     * number for the same message.
     */
    @Override
    public int getMessageLoadingProgress(MessageModel msg) {
        int prog = NewChatDiskFileLoader.getInstance().isMessageDownloading(msg);
        if (prog <= -1) {
            prog = NewChatDiskFileLoader.getInstance().isMessageUploading(msg);
        }

        return prog;
    }

    @Override
    public void deleteMessage(MessageModel msg)
    {
        MessageOperateApi.deleteMessage(msg);
    }

    /**
     * Returns null; the activity itself is exposed through getActivityInstance.
     */
    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public Activity getActivityInstance() {
        return actInstance;
    }

    @Override
    public MessageModel generateMsg(String content, int msgType) {
        // Uses image definition 0 when the caller gives none.
        return generateMsg(content, msgType, 0);
    }

    /**
     * Builds an outgoing CompressMessageModel with a random UUID id and the logged-in user as
     * sender with fromType 1. It marks the message as sent by this user (isReceived 0), already
     * read and still sending. It expects login info with a user model to be present.
     */
    public CompressMessageModel generateMsg(String content, int msgType, int imageDefinition) {
        CompressMessageModel msg = new CompressMessageModel();
        msg.setMsgId(UUID.randomUUID().toString());
        msg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        msg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
        msg.setFromType(1);

        msg.setToCompany(currTalkWithCompany);
        msg.setToId(currTalkWithId);
        msg.setToName(currTalkWithName);
        msg.setToType(talkWithType);

        msg.setIsReceived(0);
        msg.setTalkWithCompany(currTalkWithCompany);
        msg.setTalkWithId(currTalkWithId);
        msg.setTalkWithName(currTalkWithName);
        msg.setTalkWithType(talkWithType);
        msg.setContent(content);
        msg.setMsgType(msgType);

        // Send and created times come from two separate clock reads, so they can differ by a
        // millisecond.
        msg.setSendTime(System.currentTimeMillis());
        msg.setCreatedTime(System.currentTimeMillis());
        msg.setIsRead(1);
        msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);

        // The keyword is computed after the content and target fields are set because
        // generateKeyword reads the model it is given.
        msg.setKeyword(MessageModel.generateKeyword(msg, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
        msg.setImageDefinition(imageDefinition);
        return msg;
    }

    /**
     * Guards the local history load: it is set before the task starts and cleared only in
     * onPostExecute, so a call made while a load runs is dropped and its listener is never called.
     */
    private boolean isLoading = false;
    @Override
    public void loadLocalHistoryMsgs(final String talkWithId, long beforeTime, final OnLoadMessagesListener listener) {
        if (!isLoading) {
            isLoading = true;
            AsyncTask<Void,Void,Integer> loadMsgTask = new AsyncTask<Void, Void, Integer>() {
                List<MessageModel> msgList = null;
                @Override
                protected Integer doInBackground(Void... params) {
                    // Fetches stored messages of the given conversation relative to beforeTime; a
                    // null or empty list maps to LOAD_STATES_EMPTY and the list is still passed
                    // through.
                    msgList = MessageOperateApi.getMoreMessage(talkWithId, beforeTime);
                    if (msgList != null && msgList.size() != 0) {
                        return OnLoadMessagesListener.LOAD_STATES_SUCCESS;
                    }
                    return OnLoadMessagesListener.LOAD_STATES_EMPTY;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // Cleared before the listener runs so that the listener can start the next
                    // page load straight away without being dropped.
                    isLoading = false;
                    super.onPostExecute(result);
                    listener.loadFinish(msgList, result);
                }
            };
            loadMsgTask.execute();
        }
    }

    /**
     * Unlike the local loader there is no in-flight guard here, so overlapping network loads each
     * run and each call back.
     */
    @Override
    public void loadNetworkHistoryMsgs(final String talkWithId, final int targetType, final long beforeTime, final OnLoadMessagesListener listener)
    {
        AsyncTask<Void,Void,Integer> loadMsgTask = new AsyncTask<Void, Void, Integer>()
        {
            List<MessageModel> msgList = null;

            @Override
            protected Integer doInBackground(Void... params) {
                // Starts as FAILED and stays so when talkWithId is null or the response has no
                // getHistoryMsgs key.
                int state = OnLoadMessagesListener.LOAD_STATES_FAILED;

                if(talkWithId != null)
                {
                    // Always asks for the first 20 messages; paging relies on dateTime instead of
                    // skip. Example: targetId abc, type 2 and beforeTime 1700 give
                    // ...targetId=abc&targetType=2&skip=0&limit=20&$format=json&dateTime=1700,
                    // while beforeTime -1 leaves dateTime off.
                    String url = String.format("odata/getHistoryMsgs?targetId=%s&targetType=%d&skip=0&limit=20&$format=json",talkWithId,targetType);

                    if(beforeTime != -1)
                    {
                        url += "&dateTime=" + beforeTime;
                    }

                    try
                    {
                        // Spaces are the only characters escaped here; other reserved characters
                        // in the id pass through unchanged.
                        url = url.trim().replace(" ", "%20");
                        LogPrint.debug("url: " + url);
                        JSONObject dJson = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET,null,null);
                        LogPrint.debug("getHistoryMsgs: "+ dJson.toString());
                        if (dJson.has("getHistoryMsgs"))
                        {
                            // The getHistoryMsgs value is itself a JSON string that holds an
                            // object, so it is parsed a second time.
                            String getHistoryMsgsStr = dJson.getString("getHistoryMsgs");
                            JSONObject getHistoryMsgsJson = new JSONObject(getHistoryMsgsStr);

                            int total = getHistoryMsgsJson.getInt("total");
                            JSONArray msgListArr = getHistoryMsgsJson.getJSONArray("messages");

                            // A negative total gives FAILED and zero gives EMPTY; in both cases
                            // msgList stays null when the listener is called.
                            if (total < 0)
                            {
                                state = OnLoadMessagesListener.LOAD_STATES_FAILED;
                            }
                            else if (total == 0)
                            {
                                state = OnLoadMessagesListener.LOAD_STATES_EMPTY;
                            }
                            else
                            {
                                msgList = new ArrayList<MessageModel>();
                                // Walks the array from its last element to its first, so msgList
                                // holds messages in the reverse of the server's array order.
                                for (int i = msgListArr.length() - 1; i >= 0; i --)
                                {
                                    JSONObject msgJson = msgListArr.getJSONObject(i);
                                    MessageModel msg = parseHistoryMsgJson(msgJson,targetType);

                                    // Entries that fail to parse (null) and bulletin messages are
                                    // skipped entirely.
                                    if (msg != null && msg.getMsgType() != BaseMessageModel.MSG_TYPE_BULLETIN)
                                    {
                                        // Control messages first go to the matching processor;
                                        // when it returns false, the continue inside the switch
                                        // moves on to the next array element, so the message is
                                        // neither saved nor returned. Control messages of other
                                        // talk types fall through and are kept.
                                        if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL)
                                        {
                                            boolean keepMsg = true;
                                            int talkWithType = msg.getTalkWithType();
                                            switch (talkWithType)
                                            {
                                                case BaseMessageModel.TALK_WITH_TYPE_PRIVATE:
                                                    keepMsg = PrivateProcessor.processPrivateCtr(actInstance, msg, false);
                                                    if (!keepMsg) {
                                                        continue;
                                                    }

                                                    break;
                                                case BaseMessageModel.TALK_WITH_TYPE_GROUP:
                                                    keepMsg = GroupProcessor.processGroupCtr(actInstance, msg);
                                                    if (!keepMsg) {
                                                        continue;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        // Only messages not yet stored are saved, returned and
                                        // queued, so a page of already-known messages still ends
                                        // as SUCCESS with an empty list.
                                        if (!MessageOperateApi.isMsgExist(msg.getMsgId()))
                                        {
                                            ModuleApiManager.getMsgCenterApi().saveMessage(msg);

                                            // Every new message is saved, but only those that
                                            // belong to the current target (currTalkWithId, not
                                            // the talkWithId argument) are added to the returned
                                            // list.
                                            if (msg.getTalkWithId().equals(currTalkWithId))
                                            {
                                                msgList.add(msg);
                                            }

                                            // Image and voice messages are queued so their files
                                            // are fetched in the background.
                                            if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_IMAGE || msg.getMsgType() == BaseMessageModel.MSG_TYPE_VOICE){
                                                NewChatDiskFileLoader.getInstance().addToDownloadMsgList(msg);
                                            }
                                        }
                                    }
                                }
                                // Reports SUCCESS whenever total is positive, even if every entry
                                // was filtered out.
                                state = OnLoadMessagesListener.LOAD_STATES_SUCCESS;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        state = OnLoadMessagesListener.LOAD_STATES_FAILED;
                    }
                }

                return state;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // The listener is called for every network load, whatever the outcome.
                listener.loadFinish(msgList, result);
            }
        };
        loadMsgTask.execute();
    }

    /**
     * Maps one server history entry to a MessageModel and returns null when the object is null or
     * a required field is missing or of the wrong type. The conversation side is the receiver when
     * the sender is the logged-in user and the sender otherwise. Example: me to B gives talkWith
     * B, and B to me also gives talkWith B.
     */
    private MessageModel parseHistoryMsgJson(JSONObject msgJson, int targetType)
    {
        try
        {
            MessageModel model = null;

            if(msgJson != null)
            {
                model = new MessageModel();

                String msgId = msgJson.getString("msg_id");
                int msgType = msgJson.getInt("msg_type");
                String fromId = msgJson.getString("from_id");
                String fromName = msgJson.getString("from_name");
                int fromType = msgJson.getInt("from_type");
                String toId = msgJson.getString("to_id");
                String toName = msgJson.getString("to_name");
                int toType = msgJson.getInt("to_type");
                String content = msgJson.getString("content");
                long sendTime = msgJson.getLong("send_time");

                // Company fields are read through JsonUtil rather than the throwing getters, so
                // they are treated as optional.
                String fromCompany = JsonUtil.getString(msgJson, "from_company");
                String toCompany = JsonUtil.getString(msgJson, "to_company");

                model.setMsgId(msgId);
                model.setMsgType(msgType);
                model.setFromCompany(fromCompany);
                model.setFromId(fromId);
                model.setFromName(fromName);
                model.setFromType(fromType);
                model.setToCompany(toCompany);
                model.setToId(toId);
                model.setToName(toName);
                model.setToType(toType);
                // The talk type is derived by the model from the from and to types set just above,
                // so it has to come after them.
                int talkWithType = model.getTalkWithTypeByFromAndToType();
                model.setTalkWithType(talkWithType);
                String talkWithCompany = model.getFromCompany();
                String talkWithId = model.getFromId();
                String talkWithName = model.getFromName();

                if(talkWithId.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())){
                    talkWithCompany = model.getToCompany();
                    talkWithId = model.getToId();
                    talkWithName = model.getToName();
                }
                model.setTalkWithCompany(talkWithCompany);
                model.setTalkWithId(talkWithId);
                model.setTalkWithName(talkWithName);

                // Content arrives Base64-encoded; new String(byte[]) decodes the bytes with the
                // platform default charset.
                String msgContent = new String(Base64Util.de(content));
                model.setContent(msgContent);

                // Messages sent by the logged-in user are marked as not received (0), and all
                // others as received (1).
                if(fromId.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()))
                {
                    model.setIsReceived(0);
                }
                else
                {
                    model.setIsReceived(1);
                }

                // For group and organization messages the conversation is always the recipient
                // (the group or organization), whoever sent it; talkWithCompany keeps the value
                // chosen above.
                if (talkWithType != BaseMessageModel.TALK_WITH_TYPE_PRIVATE && talkWithType != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
                {
                    if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP)
                    {
                        model.setTalkWithId(model.getToId());
                        model.setTalkWithName(model.getToName());
                    }
                    else if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_ORG)
                    {
                        model.setTalkWithId(model.getToId());
                        model.setTalkWithName(model.getToName());
                    }
                }

                // The keyword is built only after the talkWith fields are final, because
                // generateKeyword reads them.
                model.setKeyword(MessageModel.generateKeyword(model, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));

                model.setTalkWithType(talkWithType);
                model.setSendTime(sendTime);
                model.setCreatedTime(System.currentTimeMillis());
                model.setIsRead(1);

                // History entries are stored as already sent and read, with a sent receipt status,
                // since they come from the server.
                model.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
                model.setReceiptStatus(BaseMessageModel.RECEIPT_STATUS_SENDED);

                model.initVisible();
            }

            return model;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            try
            {
                return null;
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Builds a placeholder message with the fixed id CONTENT_TYPE_PULL_LOAD_DATA to show at the
     * top of a chat; it is not saved here. Returns null when targetType is 2 and shared
     * preferences mark that group id as invalid. Types 1, 2, 4 and 5 map to private, group, org
     * and account, and any other value leaves talkWithType unset.
     */
    public static MessageModel getPullToLoadNetworkHistoryMsgsTips(int msgType, String talkId, int targetType, String content)
    {
        MessageModel msgTips = null;
        boolean isGroupInvalid = false;
        if(targetType == 2){
            isGroupInvalid = SharedPrefManager.getInstance(CMBaseApplication.Instance).isGroupIdInvalid(talkId);
        }
        if(!isGroupInvalid){
            msgTips = new MessageModel();
            msgTips.setMsgId("CONTENT_TYPE_PULL_LOAD_DATA");
            msgTips.setContent(content);
            msgTips.setMsgType(msgType);

            msgTips.setNeedShowTime(false);
            msgTips.setSendTime(System.currentTimeMillis());
            msgTips.setTalkWithId(talkId);
            msgTips.setIsReceived(0);
            if (targetType == 2){
                msgTips.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_GROUP);
            }else if (targetType == 1){
                msgTips.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
            }else if (targetType == 4){
                msgTips.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_ORG);
            }else if (targetType == 5){
                msgTips.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_ACCOUNT);
            }

        }
        return msgTips;
    }


    @Override
    public void copyMessage(MessageModel msg)
    {
        ClipboardManager cm = (ClipboardManager)actInstance.getSystemService(Context.CLIPBOARD_SERVICE);
        // Text copies its content and images copy their local file path; any other type leaves the
        // clipboard as it was, but the toast is still shown.
        switch (msg.getMsgType())
        {
            case BaseMessageModel.MSG_TYPE_TEXT:
                cm.setText(msg.getContent());
                break;
            case BaseMessageModel.MSG_TYPE_IMAGE:
                cm.setText(msg.getFilePath());
                break;
        }

        Toast.makeText(actInstance, "已复制到粘贴板", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the given string as is; a null or empty string is passed straight to the clipboard.
     */
    public void copyMessage(String  msgContent)
    {
        ClipboardManager cm = (ClipboardManager)actInstance.getSystemService(Context.CLIPBOARD_SERVICE);

        cm.setText(msgContent);

        Toast.makeText(actInstance, "已复制到粘贴板", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void resendMessage(MessageModel msg)
    {
        // The stored send status is updated before sending so the local record reflects the new
        // attempt.
        MessageOperateApi.updateMessageSendStatus(msg);

        sendMessage(msg);
    }

    /**
     * Recalls a message on a new thread and reports exactly one outcome: whichever of success,
     * fail or the 10-second timeout comes first. Callbacks run on whichever thread invokes them
     * and are not posted to the UI thread here.
     */
    public void cancelMessage(MessageModel msg, Method.Action cbSuccess, final Method.Action1<String> cbFail){
        new Thread(){
            Boolean result = null;
            @Override
            public void run() {
                try {
                    MessageService.getClient().cancelMessage(msg, new Method.Action() {
                        @Override
                        public void invoke() {
                            success();
                        }
                    }, new Method.Action1<String>() {
                        @Override
                        public void invoke(String p) {
                            fail(p);
                        }
                    });
                    // Waits 10 seconds and then throws, so the catch reports a timeout through
                    // fail when no callback has arrived; if one already has, that fail call is
                    // ignored. The thread always lives for the full 10 seconds.
                    Thread.sleep(1000 * 10);
                    throw new CustomException("操作超时，请重试！");
                }catch (Exception e){
                    e.printStackTrace();
                    // Uses the exception's formatted message, with the given fallback text when it
                    // has none.
                    fail(CustomException.formatMessage(e, "撤回失败！"));
                }

            }

            // A null result means no outcome yet; it is set before the callback runs, so any later
            // success or fail call does nothing.
            protected void success(){
                if (result == null) {
                    result = true;
                    if (cbSuccess != null) {
                        cbSuccess.invoke();
                    }
                }
            }

            protected void fail(String errorMsg){
                if (result == null) {
                    result = false;
                    if (cbFail != null) {
                        cbFail.invoke(errorMsg);
                    }
                }
            }
        }.start();
    }

    /**
     * Sends without saving; callers that need a local record should use saveAndSendMessage.
     */
    @Override
    public void sendMessage(MessageModel msg) {
        APNSManager.getInstance(actInstance).sendMessage(msg);
    }

    @Override
    public void saveAndSendMessage(MessageModel msg) {
        // Saved first so the message exists locally before the send path updates it.
        ModuleApiManager.getMsgCenterApi().saveMessage(msg);
        sendMessage(msg);
    }

    /**
     * On a new thread, marks the current conversation as read, sends a hidden receipt message
     * listing the ids of read messages whose receipt_status is 1, then sets each of those to 2.
     * Example: ids a and b give the content "a,b" in a message of type 97. A local broadcast
     * announcing the unread change follows in every case.
     */
    public void setTargetTalkWithIdDataReaded(){
        new Thread(){
            @Override
            public void run() {
                ModuleApiManager.getMsgCenterApi().setTargetTalkWithIdMessageReaded(currTalkWithId);

                // Queried after marking read so that messages just marked are included in the
                // receipt.
                final List<MessageModel> sendReadedData = new Select().from(MessageModel.class).where("talk_with_id=? and is_read=? and receipt_status=?",
                        currTalkWithId, 1 ,1).execute();

                if (sendReadedData.size() > 0) {
                    //告诉发送者自己已经阅读
                    try {
                        ArrayList<String> msgIds = new ArrayList<>();
                        for (MessageModel msgModel : sendReadedData) {
                            msgIds.add(msgModel.getMsgId());
                        }
                        String idString = ArrayUtil.join(msgIds, ",");

                        // generateMsg addresses the receipt to the current target, the same
                        // conversation the ids were read from.
                        MessageModel msg = NewChatManager.this.generateMsg(idString, 97);
                        msg.setIsVisible(false);
                        NewChatManager.this.saveAndSendMessage(msg);
                        // Statuses change only after the send call returns; if anything in this
                        // block throws, the rest of the ids keep status 1 and are picked up by the
                        // next call.
                        for (String msgId : msgIds){
                            new Update(MessageModel.class).set("receipt_status=?",2)
                                    .where("msg_id=?", msgId).execute();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Sent whether or not a receipt went out, so unread counts refresh even when
                // nothing new was read.
                Intent intent = new Intent(CommonStatic.ACTION_BT_BROADCAST);
                intent.putExtra("key", "link_unreadMessageChanged");
                intent.putExtra("talkWithType", talkWithType);
                intent.putExtra("talkWithId", currTalkWithId);
                CMBaseApplication.Instance.sendLocalBroadcast(intent);

            }
        }.start();

    }

    /**
     * Stores the message, then opens a single-choice contact picker limited to users and groups.
     * Confirming the dialog returns the chosen target to the picker's caller, closes the picker,
     * and builds, saves and sends a copy addressed to that target.
     */
    @Override
    public void forwardMessage(final MessageModel msg)
    {
        this.forwardMsg = msg;
        ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(actInstance, 6, "选择联系人", IContactApi.DATATYPE_USER | IContactApi.DATATYPE_GROUP, new IContactApi.OnSingleSelectedListener()
        {
            @Override
            public boolean onSelected(final Activity selectorActivity, final String id, final String name, final Object model)
            {
                LogPrint.debug("onSelected");

                AlertDialog.Builder builder = new AlertDialog.Builder(selectorActivity);
                builder.setTitle("信息转发");
                builder.setMessage("是否转发给" + name + "?");

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent newIntent = new Intent();
                        String toCompany = null;
                        // A user gives type 1 and a group type 2; any other model keeps type 1
                        // with a null company.
                        int type = 1;

                        if (model instanceof DUserModel)
                        {
                            type = 1;

                            DUserModel userModel =  (DUserModel) model;
                            toCompany = userModel.getECode();
                        }
                        else if (model instanceof DGroupModel)
                        {
                            type = 2;

                            DGroupModel groupModel = (DGroupModel)model;
                            toCompany = groupModel.getECode();
                        }

                        newIntent.putExtra("target_type", type);
                        newIntent.putExtra("id", id);
                        newIntent.putExtra("name", name);
                        newIntent.putExtra("isForceRefresh", true);
                        // The chosen target is set as the picker's RESULT_OK data before it
                        // finishes, so the activity that opened it can switch to that chat.
                        selectorActivity.setResult(Activity.RESULT_OK, newIntent);
                        selectorActivity.finish();
                        dialog.dismiss();

                        MessageModel newMsg = generateForwardMessage(msg, toCompany, id, name, type);

                        // Looks up the newest stored message of the chosen conversation. When one
                        // exists, the copy's send time becomes that time plus 1 ms, even if the
                        // clock is later. Example: last at 5000 and now 9000 gives 5001.
                        MessageModel lastMsg = new Select().from(MessageModel.class).where("talk_with_id=?", id).orderBy("send_time desc").executeSingle();
                        if(lastMsg != null)
                        {
                            newMsg.setSendTime(lastMsg.getSendTime() + 1);
                        }
                        ModuleApiManager.getMsgCenterApi().saveMessage(newMsg);
                        APNSManager.getInstance(actInstance).sendMessage(newMsg);

                        try
                        {
                            Thread.sleep(100/2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
                return true;
            }
        });
    }

    /**
     * Builds a new outgoing message for the chosen target, copying only content, type and file
     * path from the original. Its id comes from RandomGUID's MD5 value, and it starts as read and
     * still sending, from the logged-in user with fromType 1.
     */
    private MessageModel generateForwardMessage(MessageModel origMsg, String toCompany, String id, String name, int talkWithType)
    {
        RandomGUID randomGUID = new RandomGUID();

        MessageModel newMsg = new MessageModel();

        newMsg.setMsgId( randomGUID.valueAfterMD5);
        newMsg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        newMsg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
        newMsg.setFromType(1);

        newMsg.setIsReceived(0);

        newMsg.setToCompany(toCompany);
        newMsg.setToId(id);
        newMsg.setToName(name);
        newMsg.setToType(talkWithType);

        newMsg.setTalkWithCompany(toCompany);
        newMsg.setTalkWithId(id);
        newMsg.setTalkWithName(name);
        newMsg.setTalkWithType(talkWithType);
        newMsg.setContent(origMsg.getContent());
        newMsg.setMsgType(origMsg.getMsgType());
        newMsg.setSendTime(System.currentTimeMillis());

        newMsg.setCreatedTime(System.currentTimeMillis());
        newMsg.setIsRead(1);
        newMsg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);

        // The keyword is computed after the target and content fields are set, since
        // generateKeyword reads them.
        newMsg.setKeyword(MessageModel.generateKeyword(newMsg, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));

        newMsg.setFilePath(origMsg.getFilePath());

        newMsg.setToCompany(toCompany);

        return newMsg;
    }

    public MessageModel getForwardMessage()
    {
        return forwardMsg;
    }

    /**
     * Every message type takes the default branch: user root dir, "/", the MD5 of the disk id,
     * "_", and the base name of the file name. Example: file name docs/a.pdf ends in _a.pdf, and a
     * null file name ends in _null through string concatenation.
     */
    public static String createLocalPathForDisk(MessageModel msg){
        switch (msg.getMsgType()) {
            default:
                String md5OfDiskPath = MD5Util.strToMd5(msg.getDiskId());
                String fileDir = DirectoryUtil.getUserRootDir();
                String diskName = msg.getFileName();
                if (diskName != null) {
                    diskName = new File(diskName).getName();
                }
                return fileDir + "/" + md5OfDiskPath + "_" + diskName;
        }
    }

    /**
     * Maps attachment message types to file-type codes; any other type returns 0.
     */
    public static int getFileType(MessageModel msg){
        int fileType = 0;
        switch (msg.getMsgType()){
            case BaseMessageModel.MSG_TYPE_IMAGE:
                fileType = CommonStatic.FILE_TYPE_IM_ORIG_IMG;
                break;
            case BaseMessageModel.MSG_TYPE_FILE:
                fileType = CommonStatic.FILE_TYPE_IM_FILE;
                break;
            case BaseMessageModel.MSG_TYPE_AUDIO:
                fileType = CommonStatic.FILE_TYPE_IM_AUDIO;
                break;
            case BaseMessageModel.MSG_TYPE_VIDEO:
                fileType = CommonStatic.FILE_TYPE_IM_VIDEO;
                break;
            case BaseMessageModel.MSG_TYPE_VOICE:
                fileType = CommonStatic.FILE_TYPE_IM_VOICE;
                break;
            default:
                break;
        }
        return fileType;
    }

    /**
     * Type 2 opens the group post screen unless the group is marked invalid, in which case a toast
     * is shown; type 1 opens the personal post screen; other types do nothing.
     */
    public static void gotoActivityTweetWb(Activity activity,int targetType,String talkWithId,String talkWithName){
        if(targetType == 2){
            if(SharedPrefManager.getInstance(activity).isGroupIdInvalid(talkWithId)){
                Toast.makeText(activity,R.string.msgctr_chat_group_invalid,Toast.LENGTH_LONG).show();
            }else{
                ModuleApiManager.getMicroblogApi().tweetGroupMicroblog(activity, talkWithId, talkWithName);
            }
        }else if(targetType == 1){
            ModuleApiManager.getMicroblogApi().tweetMicroblog(activity);
        }
    }

    /**
     * Shows the chat button on the card by default.
     */
    public static void gotoActivityContactCard(Activity activity,int targetType,final String talkWithId){
        gotoActivityContactCard(activity,targetType,talkWithId,true);
    }

    /**
     * Type 1 opens the user card directly. Types 2, 4 and 5 open their card only when the record
     * is stored locally. Otherwise a toast asks the user to try later: groups and accounts start a
     * background sync first, while organizations do not. Any other type is only logged.
     */
    public static void gotoActivityContactCard(Activity activity,int targetType,final String talkWithId,boolean isShowChatButton){
        if(targetType == 1){
            ModuleApiManager.getContactApi().startContactUserCardActivity(activity, talkWithId,isShowChatButton);
        }else if(targetType == 2){
            if(DGroupModel.isExists(talkWithId)){
                ModuleApiManager.getContactApi().startContactGroupCardActivity(activity, talkWithId,isShowChatButton);
            }else{
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ModuleApiManager.getContactApi().syncGroupData(talkWithId);
                    }
                }).start();
                Toast.makeText(activity, "正在加载，请稍后打开。", Toast.LENGTH_LONG).show();
            }


        }else if(targetType == 4){
            if(DOrganizationModel.isExists(talkWithId)){
                ModuleApiManager.getContactApi().startContactOrganizationCardActivity(activity, talkWithId,isShowChatButton);
            }else{
                Toast.makeText(activity, "正在加载，请稍后打开。", Toast.LENGTH_LONG).show();
            }

        }else if(targetType == 5){

            if(DAccountModel.getById(talkWithId) != null){
                ModuleApiManager.getContactApi().startContactAccountCardActivity(activity, talkWithId,isShowChatButton);
            }else{
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
							ModuleApiManager.getContactApi().syncAccountData(talkWithId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                Toast.makeText(activity, "正在加载，请稍后打开。", Toast.LENGTH_LONG).show();
            }

        }else{
            LogPrint.error("名片类型出错");
        }
    }

    @Override
    public void showTxtFullScreen(SpannableStringBuilder content) {
    }

    /**
     * Posting through the handler with delay 0 means the runnable never runs during this call,
     * even when called on the UI thread; it runs on a later turn of the handler's Looper.
     */
    @Override
    public void runOnUiThread(final Runnable runnable) {
        this.handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                actInstance.runOnUiThread(runnable);

            }
        },0);
    }

    /**
     * Same as the single-argument version, but the post happens after delayMillis.
     */
    @Override
    public void runOnUiThread(final Runnable runnable,long delayMillis) {
        this.handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                actInstance.runOnUiThread(runnable);
            }
        },delayMillis);
    }

    @Override
    public void startActivity(Intent intent) {
        actInstance.startActivity(intent);
    }

    /**
     * With the new disk enabled, opens a directory picker on the current BaseActivity and, on
     * RESULT_OK, uploads on a worker thread behind a non-cancelable progress dialog.
     * requireNonNull throws if there is no current activity, although the picker intent is already
     * built by then. Otherwise the message's local file must exist before the old disk save screen
     * opens.
     */
    @Override
    public void saveToDisk(final MessageModel msg) {
        if (ATCompileUtil.IS_NEW_DISK){
            final BaseActivity activity = BaseActivity.currentActivity;
            Intent intent = ModuleApiManager.getDisk2Api().makeSelectDirectoryIntent(BaseActivity.currentActivity);
            Objects.requireNonNull(activity).startActivityForResult(intent, activity.new ActivityResultAction(){
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The picked directory arrives in the fullPath extra and becomes the
                        // upload's target directory.
                        final String finalDir = data.getStringExtra("fullPath");
                        final ProgressDialog progressDialog = new ProgressDialog(activity);
                        progressDialog.setMessage("上传中...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        new Thread() {
                            Exception ex;
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    uploadNewDisk(msg, finalDir);
                                } catch (Exception e) {
                                    ex = e;
                                    e.printStackTrace();
                                }

                                // The outcome is posted to the UI handler because the progress
                                // dialog must be updated on the main thread.
                                BaseApplication.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ex == null) {
                                            progressDialog.success("上传成功！", null);
                                        } else {
                                            progressDialog.error(CustomException.formatMessage(ex, "上传失败！"), null);
                                        }
                                    }
                                });
                            }
                        }.start();
                    }
                }
            });
        }else{
            msg.getDiskId();
            File localFile = null;
            String localPath = msg.getFilePath();
            // An empty path leaves localFile null, which takes the same branch as a missing file.
            if(!TextUtils.isEmpty(localPath))localFile = new File(localPath);
            if(localFile==null || !localFile.exists()){
                Toast.makeText(actInstance, "请先下载文件", Toast.LENGTH_LONG).show();
            }else{
                ModuleApiManager.getDiskApi().goDiskSave(actInstance,2, 0, localPath, msg.getFileName());
            }
        }
    }

    /**
     * 上传新云盘
     *
     * @param dir 上传到网盘目录
     */
    protected void uploadNewDisk(MessageModel msg, String dir) throws Exception {
        //1.如果是网络图片或云盘文件
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(msg.getDiskId());
        // Any recognized scheme other than UNKNOWN and STORE means the file is already remote: the
        // scheme prefix is cropped off to get the file id, which is shared to dir/fileName with no
        // local upload.
        if (scheme != ImageDownloader.Scheme.UNKNOWN && scheme != ImageDownloader.Scheme.STORE) {
            String fileId = scheme.crop(msg.getDiskId());
            String s = dir + '/' + msg.getFileName();
            FileStorageClient.getInstance().shareToNewDisk(fileId, s);
            return;
        }

        //2.先在数据库里创建或得到上传实例
        if (TextUtils.isEmpty(msg.getFilePath())) {
            // The local path is required from here on; a missing path or file throws, and the
            // worker thread shows that message in the dialog.
            throw new CustomException("请确认文件是否已被删除");
        }

        File file = new File(msg.getFilePath());
        if (!file.exists()) {
            throw new CustomException("请确认文件是否已被删除");
        }
        String name = msg.getFileName();
        // Reuses the upload record for the same absolute path and directory, so saving the same
        // file to the same folder again updates one row instead of adding another.
        UploadDiskModel uploadDiskModel = UploadDiskModel.getSingle(file.getAbsolutePath(), dir);
        if (uploadDiskModel == null) {
            uploadDiskModel = new UploadDiskModel();
            uploadDiskModel.setLocalPath(file.getAbsolutePath());
            uploadDiskModel.setTargetDir(dir);
        }
        // Name and size are refreshed on every attempt, and the record is saved before the upload
        // call receives it.
        uploadDiskModel.setName(name);

        uploadDiskModel.setSize(file.length());
        uploadDiskModel.save();
        DiskSdkClient.getInstance().upload(uploadDiskModel, null);
    }

    /**
     * Returns a JSON object string with extension, download_url and file_name, or null only if a
     * JSONException occurs. Example: pdf, u, a.pdf gives
     * {"extension":"pdf","download_url":"u","file_name":"a.pdf"}. With org.json a null value
     * removes its key instead of storing null.
     */
    public static String generateMsgDiskContent(String extension, String url, String fileName) {
        String s = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extension", extension);
            jsonObject.put("download_url", url);
            jsonObject.put("file_name", fileName);

            s = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Same as the three-argument form with a numeric size key added.
     */
    public static String generateMsgDiskContent(String extension, String url, String fileName, long size) {
        String s = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extension", extension);
            jsonObject.put("download_url", url);
            jsonObject.put("file_name", fileName);
            jsonObject.put("size", size);

            s = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;

    }


    /**
     * Result codes for history loads, delivered from onPostExecute; the network loader passes a
     * null list with EMPTY or FAILED unless an error happened partway through parsing.
     */
    public interface OnLoadMessagesListener{
        int LOAD_STATES_EMPTY  = 0;//获取的数据为0
        int LOAD_STATES_FAILED = 1;//获取数据失败
        int LOAD_STATES_SUCCESS = 2;//获取数据成功

        void loadFinish(List<MessageModel> msgList , int state);
    }
}
