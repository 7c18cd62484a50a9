/*
 * Provides an abstract TCP message client on top of Client<SendPackage>, sharing that class's
 * pkgList queue and locking on it for every scan. Each connect resets offline-sync state, puts a
 * socket-verify package at the head of pkgList and queues the reused heartbeat package. Incoming
 * packages are routed by command code through handlerClassMap to handler classes built by
 * reflection. Those handlers then call back into receiveMessage, receiveOffLineMsgSection and
 * receiveOffLineMsgEnd to page through offline messages. Outgoing messages and cancels are wrapped
 * in MessageSendPackage subclasses whose success and fail hooks run the caller's callbacks, while
 * subclasses supply model cloning, parsing and result reporting.
 */
package com.quaviro.sled.tcp.link;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.tcp.Client;
import com.quaviro.sled.tcp.link.receive.BaseHandler;
import com.quaviro.sled.tcp.link.receive.HeartbeatReceiptHandler;
import com.quaviro.sled.tcp.link.receive.MessageReceiptHandler;
import com.quaviro.sled.tcp.link.receive.ReceiveMsgHandler;
import com.quaviro.sled.tcp.link.receive.ReceiveOffLineMsgEndHandler;
import com.quaviro.sled.tcp.link.receive.ReceiveOffLineMsgSectionHandler;
import com.quaviro.sled.tcp.link.receive.TokenInvalidHandler;
import com.quaviro.sled.tcp.link.send.HeartbeatSendPackage;
import com.quaviro.sled.tcp.link.send.MessageSendPackage;
import com.quaviro.sled.tcp.link.send.OffLineMsgGoOnSendPackage;
import com.quaviro.sled.tcp.link.send.SocketVerifySendPackage;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public abstract class MessageClient extends Client<SendPackage> {

    /**
     * Only codes placed in handlerClassMap by initHandlerMap can be handled on receipt; any other
     * code makes receivePackage raise its "can not find" exception, which it catches and prints.
     */
    public static final byte CMD_RQ_JOIN = 0x01; // 请求加入
    public static final byte CMD_RQ_ECHO = 0x02; // 请求回显
    public static final byte CMD_RQ_NTY  = 0x03; // 请求通知
    public static final byte CMD_RQ_LMT  = 0x04; // 请求限制
    public static final byte CMD_RQ_RDRECT  = 0x05; // 请求重定向
    public static final byte CMD_HEART_BEAT = 0x06;
    public static final byte CMD_SINGLE_DEVICE = (byte)0xC9; // 单设备

    public static final byte CMD_CLEAN_SERVER_MSG = 0x14;

    public static final byte CMD_RP_JOIN = 0x0B;  // 响应已加入
    public static final byte CMD_RP_ECHO = 0x0C;  // 响应回显
    public static final byte CMD_RP_NTY  = 0x0D;  // 响应通知

    public static final byte CMD_HEART_BEAT_REP = 0x10;
    public static final byte CMD_SERVER_OK = (byte)0xC8; // 服务确认OK

    public static final byte CMD_READED =   0x0E;
    public static final byte CMD_READED_RP =   0x13;

    public static final byte CMD_OFF_LINE_MSG_END =   0x61;
    public static final byte CMD_RP_TOKEN_INVALID=   0x63;

    public static final byte CMD_OFF_LINE_MSG_SECTION =   0x65;
    public static final byte CMD_OFF_LINE_MSG_GOON =   0x66;
    public static final byte CMD_RP_SYS_TIME =   0x62;

    // general
    public static final byte OPT_EMPTY = 0x00;// 无参数

    // rp nty opt
    public static final int CMD_RP_NTY_TYPE_UNREGIST = 0; // 未登记设备
    public static final int CMD_RP_NTY_TYPE_SUCCESS = 1; //登记成功
    public static final int CMD_RP_NTY_TYPE_MSGRPT_SUCCESS = 2;
    public static final int CMD_RP_NTY_TYPE_MSGRPT_CANCEL = 3;

    /**
     * Created lazily by getHeartbeatPackage and then reused, which lets outStreamWrite recognise
     * the heartbeat by identity.
     */
    protected SendPackage heartbeatPackage;
    protected SendPackage socketVerifyPackage;

    /**
     * Command code to handler class; each class needs a public constructor taking (MessageClient,
     * ReceivePackage), because receivePackage looks it up with getConstructor.
     */
    protected Map<Byte, Class<?>> handlerClassMap = new HashMap<>();

    /**
     * Milliseconds handed to HeartbeatSendPackage only when it is first created; changing this
     * afterwards does not affect the existing package.
     */
    protected long sendHeartbeatInterval = 30000;

    protected boolean isRunning = true;

    /**
     * True from each connect until receiveOffLineMsgEnd; while true, receiveMessage keeps the
     * latest message so the next section request can resume from its send time.
     */
    protected boolean isOffLine = false;
    protected BaseMessageModel lastOffLineReceiveMsg = null;

    protected String curUserId;

    /**
     * Writes synchronously with commit into the "MessageClient" preferences file; isFirstLogin
     * reads it back and yields true when the flag was never written.
     */
    public static void setFirstLogin(boolean isFirstLogin){
        SharedPreferences sharedPreferences = BaseApplication.Instance.getSharedPreferences("MessageClient", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isFirstLogin", isFirstLogin).commit();
    }

    public static boolean isFirstLogin(){
        return BaseApplication.Instance.getSharedPreferences("MessageClient", Context.MODE_PRIVATE).getBoolean("isFirstLogin", true);
    }

    public MessageClient(String apnsIp, int apnsport) {
        super(apnsIp, apnsport);
        // A subclass override of initHandlerMap runs here, before that subclass's own field
        // initializers have run.
        initHandlerMap();
    }

    protected void initHandlerMap(){
        handlerClassMap.put(CMD_HEART_BEAT_REP, HeartbeatReceiptHandler.class);
        handlerClassMap.put(CMD_OFF_LINE_MSG_END, ReceiveOffLineMsgEndHandler.class);
        handlerClassMap.put(CMD_RP_TOKEN_INVALID, TokenInvalidHandler.class);
        handlerClassMap.put(CMD_RQ_NTY, ReceiveMsgHandler.class);
        handlerClassMap.put(CMD_RP_NTY, MessageReceiptHandler.class);
        handlerClassMap.put(CMD_OFF_LINE_MSG_SECTION, ReceiveOffLineMsgSectionHandler.class);
    }

    @Override
    protected void doConnectCore() throws Exception {
        // Order matters: the socket connects first, offline sync is then restarted, then
        // verification is queued ahead of everything else, and finally the shared heartbeat
        // instance is reset before being queued again for the new connection.
        super.doConnectCore();
        isOffLine = true;
        lastOffLineReceiveMsg = null;
        socketVerify();
        SendPackage pkg = getHeartbeatPackage();
        pkg.reset();
        sendHeartbeat();
    }

    @Override
    public void stopRun() {
        // Returns at once; the superclass stop happens on a new thread about 3000 ms later, and
        // any exception there, including interruption, is only printed.
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    MessageClient.super.stopRun();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public SendPackage getHeartbeatPackage(){
        if(heartbeatPackage == null){
            heartbeatPackage = new HeartbeatSendPackage(sendHeartbeatInterval);
        }
        return heartbeatPackage;
    }

    protected void sendHeartbeat(){
        SendPackage pkg = getHeartbeatPackage();
        sendPackage(pkg);
    }

    /**
     * Linear scan under the pkgList lock that returns the first queued MessageSendPackage whose
     * model id equals msgId, or null; packages without a model are skipped.
     */
    public MessageSendPackage findPackageByMsgId(String msgId){
        MessageSendPackage result = null;
        synchronized (pkgList){
            for(SendPackage tmpPkg : pkgList){
                if(!(tmpPkg instanceof MessageSendPackage)) continue;

                MessageSendPackage msgPkg = (MessageSendPackage)tmpPkg;
                if(msgPkg.getMsgModel() != null && msgPkg.getMsgModel().getMsgId().equals(msgId)){
                    result = msgPkg;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Queues nothing when there is no login user id or no token. Otherwise any older verify
     * package is removed and the new one is inserted at index 0, so at most one is queued and it
     * precedes pending messages.
     */
    public void socketVerify() throws JSONException {
        String currUserId = SharedPrefManager.getInstance(BaseApplication.Instance).getLoginUserId();
        if(currUserId != null) {
            String accessToken = SharedPrefManager.getInstance(BaseApplication.Instance).getAccessToken().token;
            if( accessToken != null) {
                LogPrint.debug("TCP", "user:" + SharedPrefManager.getInstance(BaseApplication.Instance).getLoginName());

                SendPackage pkg = new SocketVerifySendPackage(accessToken, SharedPrefManager.getInstance(BaseApplication.Instance).getIsApnsForceLogin());
                synchronized (pkgList) {
                    for (Iterator<SendPackage> iterator = pkgList.iterator(); iterator.hasNext(); ) {
                        SendPackage t = iterator.next();
                        if (t instanceof SocketVerifySendPackage) {
                            iterator.remove();
                        }
                    }

                    pkgList.add(0, pkg);
                }
            }
        }
    }

    /**
     * Drops every queued verify package so it is not sent again.
     */
    public void serverOk(){
        synchronized (pkgList) {
            for (Iterator<SendPackage> iterator = pkgList.iterator(); iterator.hasNext(); ) {
                SendPackage t = iterator.next();
                if (t instanceof SocketVerifySendPackage) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void sendFail(SendPackage pkg) {
        super.sendFail(pkg);
        // After the superclass failure handling, only message packages are reported to the
        // subclass, with MSG_SEND_STATUS_FAIL.
        if(pkg instanceof MessageSendPackage){
            MessageSendPackage msgPkg = (MessageSendPackage)pkg;
            sendedResult(msgPkg.getMsgModel(), BaseMessageModel.MSG_SEND_STATUS_FAIL);
        }
    }

    public void sendMessage(final BaseMessageModel msg){
        sendMessage(msg, null, null);
    }

    /**
     * If building or queuing the package throws, the exception is printed and neither callback
     * ever runs. On success, a receipt that exists, is not successful and has content is shown to
     * the user as a short toast.
     */
    public void sendMessage(final BaseMessageModel msg, final Method.Action cbSuccess, final Method.Action cbFail){
        try {
            SendPackage pkg = new MessageSendPackage(msg){
                @Override
                protected void success() {
                    super.success();

                    if(cbSuccess != null){
                        cbSuccess.invoke();
                    }

                    if (receiptModel != null && !receiptModel.success && !TextUtils.isEmpty(receiptModel.content)) {
                        BaseApplication.Instance.postToast(receiptModel.content, Toast.LENGTH_SHORT);
                    }
                }

                @Override
                protected void fail() {
                    super.fail();

                    if(cbFail != null){
                        cbFail.invoke();
                    }
                }
            };
            sendPackage(pkg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void cancelMessage(BaseMessageModel msg, final Method.Action cbSuccess, final Method.Action1<String> cbFail){
        try {
            // Removes still-queued packages of the original message first, so it is not sent after
            // its own cancel.
            synchronized (pkgList) {
                for (Iterator<SendPackage> iterator = pkgList.iterator(); iterator.hasNext(); ) {
                    SendPackage t = iterator.next();
                    if (t instanceof MessageSendPackage) {
                        MessageSendPackage pkg = (MessageSendPackage) t;
                        if (pkg.getMsgModel().getMsgId().equals(msg.getMsgId())) {
                            iterator.remove();
                        }
                    }
                }
            }

            BaseMessageModel cancelMsg = cloneMsgModel(msg);
            cancelMsg.setMsgId(UUID.randomUUID().toString());
            cancelMsg.setMsgType(BaseMessageModel.MSG_TYPE_CANCEL);
            cancelMsg.setContent(msg.getMsgId());
            SendPackage pkg = new MessageSendPackage(cancelMsg) {
                @Override
                protected void success() {
                    super.success();

                    // Callbacks run on a new thread. Success needs a receipt whose success is
                    // true; otherwise cbFail gets the receipt content, or the fixed text when no
                    // receipt exists. Since fail is not overridden, a package that fails to send
                    // calls neither callback.
                    if(cbSuccess != null || cbFail != null)
                    new Thread(){
                        @Override
                        public void run() {
                            if(receiptModel != null && receiptModel.success == true){
                                if(cbSuccess != null) cbSuccess.invoke();
                            }else{
                                String msg = receiptModel == null ? "消息回执为空,未知错误!" : receiptModel.content;
                                if (cbFail != null) cbFail.invoke(msg);
                            }
                        }
                    }.start();
                }
            };
            sendPackage(pkg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void outStreamWrite(SendPackage sendPackage, long doTime) throws Exception {
        // Each write of the heartbeat sets its retry interval to 15000 ms.
        if(sendPackage == getHeartbeatPackage()){
            sendPackage.setTryInterval(15000);
        }
        super.outStreamWrite(sendPackage, doTime);
    }

    @Override
    protected void receivePackage(ReceivePackage pkg){
        super.receivePackage(pkg);
        try {
            // Dispatch path: handler class by command code, reflected constructor, then handle.
            // Only if that succeeds is every MessageSendPackage or SocketVerifySendPackage still
            // in Sending state reset, after any handled incoming package.
            Class<?> handlerClass = handlerClassMap.get(pkg.getCommandCode());
            if(handlerClass == null){
                throw new Exception("receive handler can not find! cmd code is " + pkg.getCommandCode());
            }
            Constructor<?> constructor = handlerClass.getConstructor(MessageClient.class, ReceivePackage.class);
            BaseHandler handler = (BaseHandler)constructor.newInstance(this, pkg);
            handler.handle();
            synchronized (pkgList) {
                Iterator<SendPackage> iterator = pkgList.iterator();
                while (iterator.hasNext()) {
                    SendPackage t = iterator.next();
                    if (t.getState() == SendPackage.State.Sending && (t instanceof MessageSendPackage || t instanceof SocketVerifySendPackage)) {
                        t.reset();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void receiveMessage(BaseMessageModel msg) throws Exception{
        // Only records the message while offline sync is running; otherwise it does nothing.
        if(isOffLine){
            lastOffLineReceiveMsg = msg;
        }
    }

    public void receiveOffLineMsgSection() throws Exception{
        // When no message arrived in the section, no continuation is requested.
        if(lastOffLineReceiveMsg != null) {
            sendPackage(new OffLineMsgGoOnSendPackage(lastOffLineReceiveMsg.getSendTime()));
        }
    }

    public void receiveOffLineMsgEnd(){
        // Ends offline sync, so later receiveMessage calls no longer record messages.
        isOffLine = false;
        lastOffLineReceiveMsg = null;
    }

    public boolean isOffLine(){
        return isOffLine;
    }

    public abstract BaseMessageModel cloneMsgModel(BaseMessageModel msg);
    public abstract BaseMessageModel createMsgModel(String fromUserId, String toUserId, String content, int msgType, int sendType, String sendName);
    public abstract BaseMessageModel generateUnregistMsg(BaseMessageModel msg);
    public abstract void sendedResult(BaseMessageModel msg, int result);
    public abstract BaseMessageModel parseJsonToMessage(String json) throws Exception;
    public abstract void updateToken() throws Exception;
    public abstract void offLine(BaseMessageModel msg);
}
