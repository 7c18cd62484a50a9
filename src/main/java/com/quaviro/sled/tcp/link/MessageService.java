/*
 * Android service that owns one static LinkMessageClient, created and started by getClient when
 * missing or stopped. Start commands are posted to a static background HandlerThread and
 * dispatched on the intent action. The stop action stops and clears the client, the keep-alive
 * action does nothing, and other actions, only while logged in, send a message, heartbeat,
 * reconnect or send a receipt. Screen-on broadcasts trigger a heartbeat on any existing client. A
 * listener installed in the static initializer forwards read instructions to a second handler
 * thread that sends them through getClient.
 */
package com.quaviro.sled.tcp.link;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.MessageReadedInstructModel;
import com.quaviro.sled.tcp.Client;
import com.quaviro.sled.tcp.link.send.ReceiveReceiptSendPackage;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;

public class MessageService extends Service {
    public static LinkMessageClient getClient() {
        synchronized (LOCK){
            // Under LOCK, a new client is built and started only when none exists or the current
            // one is in Stop state.
            if(client == null || client.getClientState() == Client.State.Stop){
                client = new LinkMessageClient(ATCompileUtil.APNS_IP, ATCompileUtil.APNS_PORT);
                client.start();
            }
        }
        return client;
    }

    /**
     * volatile so the broadcast receiver and worker threads see the latest instance without taking
     * LOCK.
     */
    protected static volatile LinkMessageClient client;
    protected final static Object LOCK = new Object();

    protected static Handler messageReadedInstructHandler;
    /**
     * Lazily starts a dedicated looper thread; each message's obj must be a
     * MessageReadedInstructModel, and cast or send errors are printed and dropped.
     */
    public static Handler getMessageReadedInstructHandleThread(){
        if(messageReadedInstructHandler == null){
            HandlerThread thread = new HandlerThread("MessageReadedInstructHandleThread");
            thread.start();
            messageReadedInstructHandler = new Handler(thread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try{
                        MessageReadedInstructModel messageReadedInstructModel = (MessageReadedInstructModel)msg.obj;
                        MessageService.getClient().sendMessageReadedInstruct(messageReadedInstructModel);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
        }
        return messageReadedInstructHandler;
    }

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null){
                String action = intent.getAction();
                LogPrint.debug("action: " + action);
                // Screen-on sends a heartbeat only on an existing client and never creates one;
                // connectivity changes are only logged.
                if(action.equals(Intent.ACTION_SCREEN_ON)){
                    LogPrint.debug("receive action Intent.ACTION_SCREEN_ON");
                    LinkMessageClient current = client;
                    if(current != null){
                        current.sendHeartbeat();
                    }
                }else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    boolean hasConnectivity = info != null && info.isConnected() ? true : false;
                    LogPrint.debug("hasConnectivity: " + hasConnectivity);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter=new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, filter);

        // The client is created here only when the user is logged in.
        startKeepAliveAlarm();

        if(LoginInfo.isLogin()){
            getClient();
        }
    }

    /**
     * Started during class initialization and shared by all service instances; onStartCommand
     * posts all its work here, so actions run one at a time in arrival order.
     */
    protected static HandlerThread handlerThread = new HandlerThread("MessageService");
    protected static Looper looper;
    protected static Handler handler ;
    static {
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new Handler(looper);

        // Installed when the class is first loaded; each read instruction is posted to the
        // separate thread, so the caller never waits for the send.
        MessageOperateApi.messageReadedInstructAddedListener = new Method.Action1<MessageReadedInstructModel>() {
            @Override
            public void invoke(MessageReadedInstructModel p) {
                Handler handler = getMessageReadedInstructHandleThread();
                Message handlerMessage = handler.obtainMessage();
                handlerMessage.obj = p;
                handler.sendMessage(handlerMessage);

            }
        };
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // Intents without an action are ignored, but START_STICKY is still returned.
        if(intent != null && intent.getAction() != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String action = intent.getAction();
                    if(action != null){
                        LogPrint.debug("TCP", "service recieve action: " + action);
                        if(action.equals(CommonStatic.ACTION_APNS_STOP_SERVICE)){
                            LogPrint.debug("action stop service");
                            // Clearing the field makes the next getClient build a fresh client;
                            // the stop itself completes about 3000 ms later inside MessageClient.
                            if(client != null){
                                client.stopRun();
                                client = null;
                            }
                            stopSelf();
                        }
                        else if(action.equals(CommonStatic.ACTION_APNS_KEEP_ALIVE_SERVICE)){
                            // keep-alive wake-up only, nothing to do
                        }
                        else{
                            if(LoginInfo.isLogin()){
                                boolean isNew = false;
                                LinkMessageClient previous = MessageService.client;
                                // Computed before getClient, so a client that getClient has just
                                // created is not also told to reconnect.
                                if(previous == null || previous.getClientState() == Client.State.Stop){
                                    isNew = true;
                                }
                                LinkMessageClient client = getClient();
                                // The start action only ensures a client exists; because this if
                                // wraps the whole chain below, none of those branches runs for it.
                                if(!action.equals(CommonStatic.ACTION_APNS_START_SERVICE))
                                if(action.equals(CommonStatic.ACTION_APNS_SEND_MSG)) {
                                    MessageModel msg = (MessageModel) intent.getParcelableExtra("msg");
                                    LogPrint.debug("TCP", "发送消息：" + msg);
                                    client.sendMessage(msg);
                                }else if(action.equals(CommonStatic.ACTION_APNS_HEARTBEAT_SERVICE)){
                                    client.sendHeartbeat();
                                }else if(action.equals(CommonStatic.ACTION_APNS_RECONNECT_SERVICE)){
                                    if(isNew == false) {
                                        client.reconnect();
                                    }
                                }else if(action.equals(CommonStatic.ACTION_APNS_SEND_RPNTF_SERVICE)){
                                    // Sends a receipt for the message id carried in the "msgId"
                                    // extra.
                                    SendPackage pkg = new ReceiveReceiptSendPackage(intent.getStringExtra("msgId"));
                                    client.sendPackage(pkg);
                                }
                            }else{
                                LogPrint.debug("server nothing to do !  " + intent);
                            }
                        }
                    }
                }
            });
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        stopKeepAliveAlarm();
        if(client != null) {
            client.stopRun();
        }
    }

    protected void startKeepAliveAlarm(){
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        intent.setAction(CommonStatic.ACTION_APNS_KEEP_ALIVE_SERVICE);
        PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        // A one-shot alarm 60000 ms ahead that restarts the service with the keep-alive action; it
        // is armed again only when onCreate runs.
        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, pi);
    }

    protected void stopKeepAliveAlarm(){
        // Builds an intent equal to the one in startKeepAliveAlarm, so the PendingIntent matches
        // and cancel removes that alarm.
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        intent.setAction(CommonStatic.ACTION_APNS_KEEP_ALIVE_SERVICE);
        PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }
}
